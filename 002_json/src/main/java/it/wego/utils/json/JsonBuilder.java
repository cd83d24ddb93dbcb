/*
 * Collects data and options through chained calls and turns them into one of three response
 * shapes: a generic map, a store response with a total and one page, or a jqGrid response with a
 * page count and one page. The two store builds run getRecords, which filters, sorts and
 * transforms, and then getPage cuts out the page. buildResponse runs getRecords only for list data
 * and never pages. Filters and sorters accumulate, and the early flags cannot be cleared. A
 * builder may be built more than once; each build reruns the transformer and writes to the writer
 * again.
 */
package it.wego.utils.json;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Costruttore mutabile delle risposte JSON: ogni with* modifica il builder e lo restituisce.
 * 
 * I record di withData passano per filtri, ordinamento, transformer e paginazione. Filtri e
 * ordinamento agiscono sui record gia' trasformati, oppure sui record originali dopo filterEarly() e
 * sortEarly().
 */
public class JsonBuilder {
	/**
	 * Generic Map type token for Gson, which cannot recover Map<String, Object> from the erased
	 * Map.class.
	 */
	public final static Type MAP_OF_OBJECTS = new TypeToken<Map<String, Object>>() {
	}.getType();

	/**
	 * Shared by every builder and used by write; the pretty-printing instance is only handed out
	 * through its getter.
	 */
	private final static Gson GSON = new Gson();
	private final static Gson GSON_PRETTY_PRINTING = new GsonBuilder().setPrettyPrinting().create();

	private Object data;
	/**
	 * Combined with AND when filtering; with none, Predicates.and accepts every record.
	 */
	private final List<Predicate<Object>> filters = Lists.newArrayList();
	/**
	 * Compounded in insertion order, so the sorter added first decides and later ones only break
	 * its ties.
	 */
	private final List<Comparator<Object>> sorters = Lists.newArrayList();
	private Function<Object, Object> transformer;
	private boolean filterEarly = false;
	private boolean sortEarly = false;
	/**
	 * Null means no paging; withPage sets both together, so getPage checks only pageSize.
	 */
	private Integer page;
	private Integer pageSize;
	private final Map<String, Object> records = Maps.newLinkedHashMap();
	private final Map<String, Object> values = Maps.newLinkedHashMap();
	/**
	 * A non-null error makes success false and supplies the message in buildResponse and
	 * buildStoreResponse.
	 */
	private Exception error;
	private Writer writer;

	public static JsonBuilder newInstance() {
		return new JsonBuilder();
	}

	public static Gson getGson() {
		return GSON;
	}

	public static Gson getGsonPrettyPrinting() {
		return GSON_PRETTY_PRINTING;
	}

	/**
	 * Parametri servlet (String[]) in Map di valori: un solo valore diventa la sua String, piu'
	 * valori una List; ogni altro valore passa invariato.
	 */
	public static Map<String, Object> cleanParametersMap(Map parameters) {
		Map<String, Object> res = Maps.newLinkedHashMap();
		for (Object entryObject : parameters.entrySet()) {
			Map.Entry entry = (Map.Entry) entryObject;
			Object value = entry.getValue();
			if (value instanceof String[]) {
				String[] array = (String[]) value;
				// An empty array is not length 1, so it becomes an empty list; already cleaned
				// values pass through unchanged, so a second pass changes nothing.
				value = array.length == 1 ? array[0] : Lists.newArrayList(array);
			}
			res.put((String) entry.getKey(), value);
		}
		return res;
	}

	/**
	 * Ordina Map per chiave o bean per proprieta', in ordine di sortInfos; i null vengono prima.
	 */
	public static <T> Comparator<T> buildComparator(JsonSortInfo... sortInfos) {
		List<Comparator<T>> comparators = Lists.newArrayList();
		for (final JsonSortInfo sortInfo : sortInfos) {
			Ordering<T> ordering = new Ordering<T>() {
				@Override
				public int compare(T left, T right) {
					return compareValues(getProperty(left, sortInfo.getProperty()), getProperty(right, sortInfo.getProperty()));
				}
			};
			// reverse() flips the null rule too: nulls come first ascending and last descending.
			comparators.add(sortInfo.getDirection() == JsonSortInfo.Direction.DESC ? ordering.reverse() : ordering);
		}
		// compound tries the comparators in order and moves to the next only on a tie; with no
		// sortInfos every pair compares equal.
		return Ordering.compound(comparators);
	}

	private static int compareValues(Object left, Object right) {
		if (left == null || right == null) {
			// Example: null against "a" gives -1, so records missing the property sort before the
			// others; two nulls are equal.
			return left == null ? (right == null ? 0 : -1) : 1;
		}
		if (left instanceof Comparable) {
			// Comparable values use their natural order, so Integer 9 sorts before 10, while the
			// toString fallback below would put "10" first.
			return ((Comparable) left).compareTo(right);
		}
		return left.toString().compareTo(right.toString());
	}

	private static Object getProperty(Object record, String property) {
		if (record instanceof Map) {
			// A Map is read by key, so a missing key reads as null rather than failing.
			return ((Map) record).get(property);
		}
		try {
			return PropertyUtils.getProperty(record, property);
		} catch (Exception ex) {
			// Bean lookup failures, such as an unknown property, surface as unchecked exceptions
			// from inside comparators and filters.
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * Un Iterable viene copiato in una lista di record; Map, String o bean restano un solo oggetto.
	 */
	public JsonBuilder withData(Object data) {
		// The copy gives the builder its own list, which sortEarly may later reorder in place
		// without touching the caller's collection.
		this.data = data instanceof Iterable ? Lists.newArrayList((Iterable) data) : data;
		return this;
	}

	public JsonBuilder withFilter(Predicate<?> filter) {
		// The cast is unchecked, so the predicate's declared type is not checked against the
		// records until it runs.
		filters.add((Predicate<Object>) filter);
		return this;
	}

	/**
	 * Tiene i record il cui campo contiene query, senza distinguere maiuscole; una query vuota li
	 * tiene tutti.
	 */
	public JsonBuilder withFilter(String query, final String field) {
		if (Strings.isNullOrEmpty(query)) {
			return this;
		}
		// Both sides are lowercased, here once and below per value, so "item b" matches "Item B".
		final String lowerQuery = query.toLowerCase();
		return withFilter(new Predicate<Object>() {
			@Override
			public boolean apply(Object record) {
				Object value = getProperty(record, field);
				// A null property never matches, so a non-empty query drops records without the
				// field.
				return value != null && value.toString().toLowerCase().contains(lowerQuery);
			}
		});
	}

	public JsonBuilder withSorter(JsonSortInfo... sortInfos) {
		// Each call adds one compound comparator after those already added.
		return withSorter(JsonBuilder.<Object>buildComparator(sortInfos));
	}

	public JsonBuilder withSorter(Comparator<?> sorter) {
		sorters.add((Comparator<Object>) sorter);
		return this;
	}

	public JsonBuilder withTransformer(Function<?, ?> transformer) {
		// Only one transformer is kept; a second call replaces the first.
		this.transformer = (Function<Object, Object>) transformer;
		return this;
	}

	public JsonBuilder filterEarly() {
		filterEarly = true;
		return this;
	}

	public JsonBuilder sortEarly() {
		sortEarly = true;
		return this;
	}

	/**
	 * page parte da 1.
	 */
	public JsonBuilder withPage(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
		return this;
	}

	/**
	 * Legge paginazione e ordinamento dai parametri ExtJS (start, limit, page, sort come array JSON
	 * di {property, direction}) e jqGrid (rows, page, sidx, sord).
	 */
	public JsonBuilder withParameters(Map<String, String> parameters) {
		String limit = Strings.emptyToNull(parameters.get(ExtjsConst.PARAM_LIMIT));
		if (limit == null) {
			limit = Strings.emptyToNull(parameters.get(JQGridConst.PARAM_ROWS));
		}
		if (limit != null) {
			int size = Integer.parseInt(limit);
			String start = Strings.emptyToNull(parameters.get(ExtjsConst.PARAM_START));
			String pageStr = Strings.emptyToNull(parameters.get(ExtjsConst.PARAM_PAGE));
			// start takes precedence over page. Example: start 2 with limit 2 gives 2/2+1 = 2;
			// page alone is used as given; with neither the page is 1. Both grids use this same
			// page key.
			int pageNumber = start != null ? Integer.parseInt(start) / size + 1 : pageStr != null ? Integer.parseInt(pageStr) : 1;
			withPage(pageNumber, size);
		}
		String sort = Strings.emptyToNull(parameters.get(ExtjsConst.PARAM_SORT));
		if (sort != null) {
			// The sort value is a JSON array parsed with the shared Gson; each entry appends a
			// sorter in array order.
			List<Map<String, String>> sortList = getGson().fromJson(sort, new TypeToken<List<Map<String, String>>>() {
			}.getType());
			for (Map<String, String> sortMap : sortList) {
				withSorter(new JsonSortInfo(sortMap.get("property"), toDirection(sortMap.get("direction"))));
			}
		}
		String sortBy = Strings.emptyToNull(parameters.get(JQGridConst.PARAM_SORT_BY));
		if (sortBy != null) {
			// The jqGrid sort is appended after any ExtJS sorts, so it only breaks their ties.
			withSorter(new JsonSortInfo(sortBy, toDirection(parameters.get(JQGridConst.PARAM_SORT_ORDER))));
		}
		return this;
	}

	private static JsonSortInfo.Direction toDirection(String direction) {
		// Anything but desc in any case, including a missing value, sorts ascending.
		return "desc".equalsIgnoreCase(direction) ? JsonSortInfo.Direction.DESC : JsonSortInfo.Direction.ASC;
	}

	public JsonBuilder withRecord(String key, Object value) {
		// Whenever at least one record is present, the keyed records replace the data in
		// buildResponse; a repeated key overwrites the earlier value.
		records.put(key, value);
		return this;
	}

	public JsonBuilder withValue(String key, Object value) {
		// Values become top-level response keys, put after success, message and data.
		values.put(key, value);
		return this;
	}

	public JsonBuilder withError(Exception error) {
		this.error = error;
		return this;
	}

	/**
	 * Ogni build scrive anche il JSON sul writer e ne fa il flush.
	 */
	public JsonBuilder withWriter(Writer writer) {
		this.writer = writer;
		return this;
	}

	private List<Object> getRecords() {
		if (data == null) {
			return Lists.newArrayList();
		}
		// A single non-list object becomes a one-element list, so store responses still report
		// total 1.
		List<Object> list = data instanceof List ? (List<Object>) data : Lists.newArrayList(data);
		if (filterEarly) {
			list = filter(list);
		}
		if (sortEarly) {
			sort(list);
		}
		if (transformer != null) {
			// Lists.transform is a lazy view; copying it runs the transformer once per record here
			// and gives the later sort a list it can reorder.
			list = Lists.newArrayList(Lists.transform(list, transformer));
		}
		if (!filterEarly) {
			list = filter(list);
		}
		if (!sortEarly) {
			sort(list);
		}
		return list;
	}

	private List<Object> filter(List<Object> list) {
		// Returns a new list, so filtering never changes its input.
		return Lists.newArrayList(Iterables.filter(list, Predicates.and(filters)));
	}

	private void sort(List<Object> list) {
		if (!sorters.isEmpty()) {
			// Sorts in place; with no sorters the existing order is kept.
			Collections.sort(list, Ordering.compound(sorters));
		}
	}

	private List<Object> getPage(List<Object> list) {
		if (pageSize == null) {
			return list;
		}
		// Example: page 3, size 2 and five records give from 4 and to 5, one record. Page 5 of two
		// records clamps from to 2 and returns an empty list. Page 0 or below clamps to the first
		// page.
		int from = Math.min(Math.max(0, (page - 1) * pageSize), list.size());
		int to = Math.max(from, Math.min(list.size(), from + pageSize));
		// The copy keeps the response from holding a view into the full list.
		return Lists.newArrayList(list.subList(from, to));
	}

	private <T> T write(T response) {
		if (writer != null) {
			try {
				// Uses the compact Gson, never the pretty-printing one; an IOException is rethrown
				// unchecked.
				getGson().toJson(response, writer);
				writer.flush();
			} catch (IOException ex) {
				throw Throwables.propagate(ex);
			}
		}
		return response;
	}

	/**
	 * {success, message?, data?, ...values}: data sono i record di withRecord se presenti,
	 * altrimenti i dati di withData (una lista se erano un Iterable).
	 */
	public JsonResponse buildResponse() {
		JsonResponse response = new JsonResponse();
		// success is put first, so it leads the serialized map; the message key is put only for an
		// error.
		response.put("success", error == null);
		if (error != null) {
			response.put("message", error.getMessage());
		}
		if (!records.isEmpty()) {
			// A copy, so later withRecord calls do not change a response already built.
			response.put("data", Maps.newLinkedHashMap(records));
		} else if (data instanceof List) {
			// List data is filtered, sorted and transformed here but never paged.
			response.put("data", getRecords());
		} else if (data != null) {
			response.put("data", transformer == null ? data : transformer.apply(data));
		}
		// putAll replaces existing keys, so a value named success, message or data overrides that
		// entry in its original position.
		response.putAll(values);
		return write(response);
	}

	/**
	 * {success, total, data}: total conta i record prima della paginazione.
	 */
	public JsonStoreResponse buildStoreResponse() {
		List<Object> list = getRecords();
		// total is counted before getPage; on success message stays null, and Gson omits null
		// fields by default.
		return write(new JsonStoreResponse(error == null, error == null ? null : error.getMessage(), list.size(), getPage(list)));
	}

	/**
	 * {page, total, records, rows}: total e' il numero di pagine.
	 */
	public JsonJQGridStoreResponse buildJQGridStoreResponse() {
		List<Object> list = getRecords();
		// Ceiling division: 3 records at size 2 give (3+1)/2 = 2 pages, and no records give 0;
		// without paging, or with a size of 0 or below, the count is 1.
		int pages = pageSize == null || pageSize <= 0 ? 1 : (list.size() + pageSize - 1) / pageSize;
		// page defaults to 1 when no paging was set.
		return write(new JsonJQGridStoreResponse(page == null ? 1 : page, pages, list.size(), getPage(list)));
	}

	/**
	 * A LinkedHashMap keeps keys in the order they were put, which is the order Gson writes them.
	 */
	public static class JsonResponse extends LinkedHashMap<String, Object> implements JsonBean {
	}

	public static class JsonStoreResponse implements JsonBean {
		/**
		 * Gson serializes these private fields by reflection, so their names are the JSON keys.
		 */
		private final boolean success;
		private final String message;
		private final int total;
		private final List<Object> data;

		public JsonStoreResponse(boolean success, String message, int total, List<Object> data) {
			this.success = success;
			this.message = message;
			this.total = total;
			this.data = data;
		}

		public List<Object> getData() {
			return data;
		}
	}

	public static class JsonJQGridStoreResponse implements JsonBean {
		/**
		 * The field names are the jqGrid JSON keys: total is the page count and records the record
		 * count.
		 */
		private final int page;
		private final int total;
		private final int records;
		private final List<Object> rows;

		public JsonJQGridStoreResponse(int page, int total, int records, List<Object> rows) {
			this.page = page;
			this.total = total;
			this.records = records;
			this.rows = rows;
		}
	}
}
