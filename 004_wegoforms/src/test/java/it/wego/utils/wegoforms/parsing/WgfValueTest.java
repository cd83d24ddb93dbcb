/*
 * Builds one nested WgfValue from the WgfValueUtils factories and reads it back by dotted keys, as
 * a map of strings, and as nested MapBeans.
 */
package it.wego.utils.wegoforms.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import it.wego.utils.wegoforms.data.MapBean;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * A submitted person as the form parsing builds it: a scalar, a named map and a named list of rows.
 */
public class WgfValueTest {

	/**
	 * Each factory takes a leading null, then the value or children, then the name; phones holds
	 * one map row, which is reached by its index.
	 */
	private static final WgfValue PERSON = WgfValueUtils.newMapWgfValue(null, Arrays.asList(
			WgfValueUtils.newSimpleWgfValue(null, "Ann", "name"),
			WgfValueUtils.newSimpleWgfValue(null, null, "nickname"),
			WgfValueUtils.newMapWgfValue(null, ImmutableMap.of("city", WgfValueUtils.newSimpleWgfValue(null, "Rome", "city")), "address"),
			WgfValueUtils.newListWgfValue(null, Collections.<WgfValue> singletonList(WgfValueUtils.newMapWgfValue(null,
					ImmutableMap.of("number", WgfValueUtils.newSimpleWgfValue(null, "123", "number")), "phones")), "phones")));

	@Test
	public void compoundKeysReachMapEntriesAndListRowsAndMissingPartsGiveNull() {
		assertEquals("Rome", PERSON.getString("address.city"));
		assertEquals("123", PERSON.getString("phones.0.number"));
		// Index 1 is past the only row, and city is not a top-level key, so both give null.
		assertNull(PERSON.get("phones.1.number"));
		assertNull(PERSON.getString("city"));
	}

	@Test
	public void asStringMapGivesTextsAndToMapBeanGivesNestedMapBeans() {
		assertEquals("Ann", PERSON.asStringMap().get("name"));
		// A null scalar reads as the empty string in asStringMap.
		assertEquals("", PERSON.asStringMap().get("nickname"));
		MapBean person = PERSON.toMapBean();
		assertEquals("Ann", person.get("name"));
		assertEquals(ImmutableMap.of("city", "Rome"), person.get("address"));
		// List rows become a MapBean keyed by each row's index as a string.
		assertEquals(ImmutableMap.of("0", ImmutableMap.of("number", "123")), person.get("phones"));
		assertTrue(person.get("address") instanceof MapBean && person.get("phones") instanceof MapBean);
		// a named scalar becomes a map of its own name
		assertEquals(ImmutableMap.of("name", "Ann"), PERSON.get("name").toMapBean());
	}
}
