/*
 * Drives JsonBuilder end to end and compares Gson output or data lists with expected values. The
 * tests cover the order of filtering, sorting and transforming, paging set directly or from grid
 * request parameters, error responses and parameter cleanup. Each test builds its own builder from
 * fresh rows.
 */
package it.wego.utils.json;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class JsonBuilderTest {
	private final Gson gson = new Gson();

	/**
	 * Each row has an id and the label "Item <id>", which the text filters search.
	 */
	private static List<Map<String, String>> rows(String... ids) {
		List<Map<String, String>> rows = Lists.newArrayList();
		for (String id : ids) {
			rows.add(ImmutableMap.of("id", id, "label", "Item " + id));
		}
		return rows;
	}

	/**
	 * The expected output shows each row reduced to a map that holds only its id under the value
	 * key.
	 */
	private static JsonMapTransformer<Map<String, String>> idToValue() {
		return new JsonMapTransformer<Map<String, String>>() {
			@Override
			public void transformToMap(Map<String, String> row) {
				put(VALUE, row.get("id"));
			}
		};
	}

	@Test
	public void buildsStoreAndJQGridResponsesFromFilteredSortedTransformedPagedData() {
		// Trace: the filters run early on the raw rows, because label and id exist only there;
		// they drop x and leave b, a, c. The sorter reads value, which exists only after the
		// transformer, so it runs late and gives a, b, c. Page 1 of size 2 keeps a, b.
		JsonBuilder builder = JsonBuilder.newInstance().withData(rows("b", "x", "a", "c")).filterEarly().withFilter("item", "label")
				.withFilter(new com.google.common.base.Predicate<Map<String, String>>() {
					public boolean apply(Map<String, String> row) {
						return !row.get("id").equals("x");
					}
				}).withSorter(new JsonSortInfo(JsonMapTransformer.VALUE)).withTransformer(idToValue()).withPage(1, 2);
		assertEquals("{\"success\":true,\"total\":3,\"data\":[{\"value\":\"a\"},{\"value\":\"b\"}]}", gson.toJson(builder.buildStoreResponse()));
		// Three records at size 2 give two pages.
		assertEquals("{\"page\":1,\"total\":2,\"records\":3,\"rows\":[{\"value\":\"a\"},{\"value\":\"b\"}]}", gson.toJson(builder.buildJQGridStoreResponse()));
	}

	@Test
	public void createRecordAndApplyProduceRecordsThroughWithTransformer() {
		// A one-element list goes through getRecords, so the transformer runs per element and data
		// stays a list.
		Object response = JsonBuilder.newInstance().withData(Collections.singletonList("it"))
				.withTransformer(new JsonMapTransformer<String>() {
					@Override
					public void transformToMap(String code) {
						put("record", createRecord("Italiano", code));
					}
				}).buildResponse();
		assertEquals("{\"success\":true,\"data\":[{\"record\":{\"label\":\"Italiano\",\"value\":\"it\"}}]}", gson.toJson(response));
	}

	@Test
	public void textFilterMatchesIgnoringCaseAndEmptyQueryKeepsAll() {
		// Lowercased, "item b" matches only "Item B".
		assertEquals(1, JsonBuilder.newInstance().withData(rows("a", "B")).withFilter("item b", "label").buildStoreResponse().getData().size());
		assertEquals(2, JsonBuilder.newInstance().withData(rows("a", "B")).withFilter("", "label").buildStoreResponse().getData().size());
	}

	@Test
	public void filterEarlyAndSortEarlyRunBeforeTransformer() {
		// Locales are read as beans: the filter uses getLanguage and the sorter getCountry. Early
		// filtering keeps de and en, which contain e; descending country puts GB before DE;
		// toString is applied only after that.
		JsonBuilder early = JsonBuilder.newInstance().withData(Lists.newArrayList(Locale.ITALY, Locale.GERMANY, Locale.UK))
				.withTransformer(Functions.toStringFunction()).sortEarly().filterEarly()
				.withSorter(new JsonSortInfo("country", JsonSortInfo.Direction.DESC)).withFilter("E", "language");
		assertEquals(Lists.newArrayList("en_GB", "de_DE"), early.buildStoreResponse().getData());
	}

	@Test
	public void pagingIsOneBasedFromPageOrRequestParametersAndEmptyPastTheEnd() {
		// Page 3 of size 2 covers indexes 4 and 5, and only e exists.
		assertEquals(rows("e"), JsonBuilder.newInstance().withData(rows("a", "b", "c", "d", "e")).withPage(3, 2).buildStoreResponse().getData());
		assertEquals(0, JsonBuilder.newInstance().withData(rows("a", "b")).withPage(5, 2).buildStoreResponse().getData().size());
		// start 2 with limit 2 gives page 2; descending id orders d, c, b, a, so page 2 is b, a.
		assertEquals(rows("b", "a"), JsonBuilder.newInstance().withData(rows("a", "b", "c", "d"))
				.withParameters(ImmutableMap.of("start", "2", "limit", "2", "sort", "[{\"property\":\"id\",\"direction\":\"DESC\"}]"))
				.buildStoreResponse().getData());
		// With the jqGrid keys the rows sort to c, b, a, and page 2 of size 2 holds only a; three
		// records make two pages.
		assertEquals("{\"page\":2,\"total\":2,\"records\":3,\"rows\":[{\"id\":\"a\",\"label\":\"Item a\"}]}", gson.toJson(JsonBuilder.newInstance()
				.withData(rows("a", "b", "c")).withParameters(ImmutableMap.of("rows", "2", "page", "2", "sidx", "id", "sord", "desc"))
				.buildJQGridStoreResponse()));
	}

	@Test
	public void errorResponseWithRecordsAndValuesIsWrittenToWriter() {
		StringWriter writer = new StringWriter();
		JsonBuilder.newInstance().withWriter(writer).withRecord("fileId", 7).withValue("componentId", "x")
				.withError(new IllegalStateException("boom")).buildResponse();
		// The withRecord map becomes data, and the value follows it.
		assertEquals("{\"success\":false,\"message\":\"boom\",\"data\":{\"fileId\":7},\"componentId\":\"x\"}", writer.toString());
	}

	@Test
	public void cleanParametersMapUnwrapsOneValueListsSeveralAndKeepsOthers() {
		Map<String, Object> cleaned = JsonBuilder.cleanParametersMap(ImmutableMap.of("a", new String[] { "1" }, "b", new String[] { "1", "2" }, "c", "x"));
		assertEquals(ImmutableMap.of("a", "1", "b", Lists.newArrayList("1", "2"), "c", "x"), cleaned);
		// A cleaned map holds no String arrays, so cleaning it again changes nothing.
		assertEquals(cleaned, JsonBuilder.cleanParametersMap(cleaned));
	}
}
