/*
 * Renders and parses the containers of the ResourcesContainers form: fieldsets, tabs, steps,
 * tables, repeated rows, named items and linked place fields. It also tests the actions that add a
 * row and check a remote constraint through a data function.
 */
package it.wego.utils.wegoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Function;

import it.wego.utils.wegoforms.parsing.WgfValue;

import java.util.Arrays;

import org.junit.Test;

public class ResourcesContainersTest extends ResourcesTestSupport {

	@Override
	protected String formFile() {
		return "ResourcesContainers";
	}

	@Test
	public void rendersEachContainerWithItsScripts() {
		// "grid" is given a one-row list, which is what renders the field named grid.0.y.
		String html = engine("form").withInstanceData(map("grid", Arrays.asList("r0"))).getResult();
		for (String expected : Arrays.asList("<legend class=\" wgf-container-title\">Person</legend>",
				"data-rule-regexp=\"[0-9]+\"", "data-wgf-condition=\"a=1\"", "wgfActionCode=remoteConstraintAction",
				"class=\" wgf-tabHeader-a\" href=\"#", "').tabs();", "\"collapsible\":true", "\"active\":false",
				"_tabId_", "<span class=\"stepDesc\">Step 2</span>", "<tr><th>X</th><th>Y</th></tr>",
				"name=\"rows.0.x\"", "Add row", "Remove row", "wgfActionCode=renderNewFieldRow&additionalRowIndex=",
				"{ display: table; border-spacing: 4px; }", "<th>Y</th>", "name=\"grid.0.y\"",
				"name=\"place.provincia\"", "name=\"place.comune\"", "'provincia');")) {
			assertTrue(expected, html.contains(expected));
		}
		// A single "</script" means the scripts of all containers are gathered into one script
		// element.
		assertEquals(html.indexOf("</script"), html.lastIndexOf("</script"));
	}

	@Test
	public void parsesContainersRowsNamedItemsAndConditions() {
		WgfValue value = engine("form").parseSubmit(map("a", "1", "b", "x", "rows.0.x", "r0", "rows.3.x", "r3",
				"named.k1.z", "v1", "place.comune", "001"));
		assertEquals("x", value.getString("b"));
		// Rows 0 and 3 give a two-item list, so row 3 ends up at index 1 and the gap is closed.
		assertEquals(2, value.getList("rows").size());
		assertEquals("r3", value.get("rows").get(1).getString("x"));
		assertEquals("v1", value.get("named").get("k1").getString("z"));
		assertEquals("001", value.get("place").getString("comune"));
		// b is linked to a=1
		assertEquals(null, engine("form").parseSubmit(map("a", "2", "b", "x")).get("b").value());
		// The value "x" for "a" breaks its digits-only rule.
		assertEquals("digits only", submitError("form", "a", "x"));
	}

	@Test
	public void addRowActionAnswersOneNewRow() {
		// With additionalRowIndex 4, exactly one row is rendered, named with index 4, and none of
		// the existing rows.
		String row = action(engine("rows"), "renderNewFieldRow", "additionalRowIndex", "4");
		assertTrue(row.contains("name=\"rows.4.x\""));
		assertFalse(row.contains("rows.0.x"));
		assertEquals(1, row.split("wgf-multipleFieldTableRow\"").length - 1);
	}

	@Test
	public void remoteConstraintAsksItsDataFunction() {
		// The function answers Boolean.TRUE to accept a value, or any other object as the refusal;
		// the action writes these as JSON true or as the quoted string "taken".
		Function<Object, Object> checkB = new Function<Object, Object>() {
			@Override
			public Object apply(Object input) {
				return "ok".equals(input) ? Boolean.TRUE : "taken";
			}
		};
		assertEquals("true", action(engine("b").withDataSupplier("checkB", checkB), "remoteConstraintAction", "b", "ok"));
		assertEquals("\"taken\"", action(engine("b").withDataSupplier("checkB", checkB), "remoteConstraintAction", "b", "no"));
	}
}
