/*
 * Checks that a brick repository read from JSON through a Gson pond resolves a child brick against
 * a parent held in a base repository. The child keeps its own values and takes unset ones from the
 * parent, with JSON numbers turned into BigDecimal or Integer.
 */
package it.wego.utils.wegoforms.bricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.wego.utils.wegoforms.bricks.gson.GsonMudPond;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;

import org.junit.Test;

public class BrickRepositoryGsonTest {

	private static GsonMudPond pond(String json) {
		// Wraps an inline JSON string as the stream that a repository reads its bricks from.
		return new GsonMudPond(new ByteArrayInputStream(json.getBytes()));
	}

	@Test
	public void brickInheritsUnsetPropertiesFromParentWithNumbersConverted() {
		BrickRepository base = new BrickRepository("brickbase", pond(
				"[{\"id\": \"parent\", \"label\": \"P\", \"min\": 1.5, \"reusable\": true, \"attributes\": {\"row\": 2}}]"), null);
		BrickRepository repository = new BrickRepository("bricktest", pond(
				"[{\"id\": \"child\", \"parentId\": \"brickbase.parent\", \"label\": \"C\", \"max\": 10}]"), base);
		// The child is looked up by its full id, which is made of the repository name, a dot and
		// the JSON id.
		Brick child = repository.requireBrick("bricktest.child");
		assertEquals("bricktest.child", child.getBrickId());
		assertEquals("brickbase.parent", child.getParentId());
		assertEquals("C", child.getLabel());
		assertEquals(new BigDecimal("1.5"), child.getMin());
		assertEquals(new BigDecimal("10"), child.getMax());
		assertEquals(Integer.valueOf(2), child.getRow());
		// The parent sets reusable to true, yet the child reports null, so this flag is not among
		// the values the child takes from its parent.
		assertNull(child.getReusable());
	}
}
