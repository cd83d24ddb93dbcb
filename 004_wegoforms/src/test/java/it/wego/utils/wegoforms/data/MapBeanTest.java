/*
 * Checks MapBean's key helpers and views. It covers splitting a dotted key at its first dot,
 * recognizing row indexes, and grouping flat compound keys into nested maps. It also covers
 * copying a bean's readable properties into the map.
 */
package it.wego.utils.wegoforms.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class MapBeanTest {

	@Test
	public void parseKeyPatternSplitsFirstKeyFromRest() {
		// Only the first dot splits, so "items.0.x" gives "items" and "0.x", and a key with no dot
		// gives a single element.
		assertArrayEquals(new String[] { "items", "0.x" }, MapBean.parseKeyPattern("items.0.x"));
		assertArrayEquals(new String[] { "name" }, MapBean.parseKeyPattern("name"));
	}

	@Test
	public void isNumberAcceptsRowIndexesOnly() {
		assertTrue(MapBean.isNumber("12"));
		// Only plain digit strings count as row indexes, so a minus sign or a letter makes it
		// false.
		assertFalse(MapBean.isNumber("-1"));
		assertFalse(MapBean.isNumber("x1"));
	}

	@Test
	public void getAsMapReturnsStoredMapOrGroupsCompoundKeys() {
		// "items.a.x" and "items.a.y" nest under a, "items[b]" gives b directly, and "itemsx.c" is
		// left out because its first key is itemsx, not items.
		MapBean bean = new MapBean(ImmutableMap.<String, Object> of("items.a.x", 1, "items.a.y", 2, "items[b]", 3, "itemsx.c", 4));
		assertEquals(ImmutableMap.of("a", ImmutableMap.of("x", 1, "y", 2), "b", 3), bean.getAsMap("items"));
		Map<String, Object> stored = Collections.<String, Object> singletonMap("k", "v");
		bean.put("stored", stored);
		// A map stored under the key itself comes back as the same instance, not a rebuilt one.
		assertSame(stored, bean.getAsMap("stored"));
		assertTrue(bean.getAsMap("missing").isEmpty());
	}

	public static class Bean {
		public String getName() {
			return "n";
		}

		public String getBroken() {
			throw new IllegalStateException();
		}
	}

	@Test
	public void addBeanCopiesReadablePropertiesButClassAndThrowingGetters() {
		MapBean bean = new MapBean();
		bean.addBean(new Bean());
		// Only name remains: class is skipped, and the exception from getBroken drops that
		// property instead of failing addBean.
		assertEquals(ImmutableMap.of("name", "n"), bean);
	}
}
