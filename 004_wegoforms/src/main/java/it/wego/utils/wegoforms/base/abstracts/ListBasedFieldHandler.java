/*
 * Turns a component's option data into a list of label/value maps for list-based input fields.
 * Data comes from the component's own data string or from form-context data under the processed
 * data parameter. processData normalizes JSON text, separated strings, maps and iterables,
 * localizes labels, sorts by label unless sortData is false, and can prepend a blank option.
 * getRecordForValue and getFieldLabelsByCode build lookups on that list, preferring a
 * FiltrableSupplier's getByValue when the data supplier is one.
 */
package it.wego.utils.wegoforms.base.abstracts;

import static com.google.common.base.Objects.equal;
import static com.google.common.base.Strings.emptyToNull;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.json.JsonMapTransformer;
import it.wego.utils.json.JsonSortInfo;
import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.base.InputFieldHandler;
import it.wego.utils.wegoforms.data.FiltrableSupplier;
import it.wego.utils.wegoforms.localization.LocalizationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nullable;

public abstract class ListBasedFieldHandler extends InputFieldHandler {

	public static final String LABEL = "label";
	public static final String VALUE = "value";

	private List<Map<String, String>> processList(Iterable<String> list) {
		List<Map<String, String>> res = Lists.newArrayList();

		// Map items are taken as they are. Any other item becomes label and value from toString,
		// e.g. "a" gives {label=a, value=a}; a Gson-parsed number 1 gives "1.0".
		for (Object record : list) {
			if (record instanceof Map) {
				res.add((Map) record);
			} else {
				res.add(ImmutableMap.of(LABEL, record.toString(), VALUE, record.toString()));
			}
		}

		return res;
	}

	private List<Map<String, String>> processMap(Map map) {

		return Lists.newArrayList(Iterables.transform(map.entrySet(), new JsonMapTransformer<Entry>() {

			@Override
			public void transformToMap(Entry entry) {
				// Entry values become labels and keys become values, e.g. {"IT":"Italy"} gives
				// label Italy and value IT.
				put(LABEL, entry.getValue().toString());
				put(VALUE, entry.getKey().toString());
			}
		}));
	}

	private final Gson gson = new Gson();

	protected boolean hasFiltrableSupplier() {
		Supplier dataSupplier = getDataSupplier();

		return dataSupplier != null && dataSupplier instanceof FiltrableSupplier;
	}

	protected Supplier getDataSupplier() {
		return FormContext.getLocalFormContext().getDataSupplier(getComponent().getProcessedDataParameter());
	}

	protected List<Map<String, String>> getRecordForValue(final String value) {
		if (hasFiltrableSupplier()) {
			// The supplier's result goes through processData, so it is localized and sorted like
			// the full list.
			List<Map<String, String>> records = processData(((FiltrableSupplier) getDataSupplier()).getByValue(value));
			// the blank option that processData puts first is no record of this value
			records.remove(ImmutableMap.of(LABEL, "", VALUE, ""));
			return records;
		} else {
			// Without a filtrable supplier, the whole field data is filtered by value, which can
			// yield several records or none.
			return Lists.newArrayList(Iterables.filter(getFieldData(), new Predicate<Map<String, String>>() {

				@Override
				public boolean apply(Map<String, String> input) {
					return equal(value, input.get(VALUE));
				}
			}));
		}
	}

	protected List<Map<String, String>> processData(@Nullable Object data) {
		if (data instanceof String) {
			String dataStr = (String) data;

			if (!Strings.isNullOrEmpty(dataStr)) {
				// Text starting with "{" is parsed as a JSON object and text starting with "[" as
				// a JSON array. Anything else is split on commas and pipes without trimming, e.g.
				// "a,b|c" gives [a, b, c] and "a, b" gives "a" and " b".
				if (dataStr.startsWith("{")) {
					data = gson.fromJson(dataStr, Map.class);
				} else if (dataStr.startsWith("[")) {
					data = gson.fromJson(dataStr, List.class);
				} else {
					data = Arrays.asList(dataStr.split("[,|]"));
				}
			}
		}

		if (data == null) {
			logger.warn("no data for multiple field, component = {} , dataParameter = {}", getComponent(), getComponent().getProcessedDataParameter());

			// Returns the shared immutable empty list, so callers must not add to it.
			return Collections.EMPTY_LIST;
		} else {
			List<Map<String, String>> res;

			if (data instanceof Map) {
				res = processMap((Map) data);
			} else if (data instanceof Iterable) {
				res = processList((Iterable) data);
			} else {
				throw new IllegalArgumentException("unsupported data object : " + data);
			}

			// Each map is copied before its label is localized, so the input maps, which may be
			// immutable, are left unchanged.
			res = Lists.newArrayList(Lists.transform(res, new Function<Map<String, String>, Map<String, String>>() {
				LocalizationContext localization = FormContext.getFormContext().getLocalizationContext();

				@Override
				public Map<String, String> apply(Map<String, String> input) {
					Map<String, String> map = Maps.newHashMap(input);
					map.put(LABEL, localization.processText(input.get(LABEL)));

					return map;
				}
			}));

			// Sorting is skipped only when sortData is explicitly false; an unset attribute still
			// sorts.
			if (!equal(getComponent().getAttributeBoolean("sortData"), false)) {
				Collections.sort(res, JsonBuilder.buildComparator(new JsonSortInfo[] {
					new JsonSortInfo(LABEL)
				}));
			}

			// The blank option is inserted after sorting so it stays first. It is added only when
			// the attribute is exactly true.
			if (equal(getComponent().getAttributeBoolean("chosen-allow_single_deselect"), true)) {
				res.add(0, ImmutableMap.of(LABEL, "", VALUE, ""));
			}

			return res;
		}
	}

	protected List<Map<String, String>> getFieldData() {
		String key = getComponent().getProcessedDataParameter();
		String dataStr = emptyToNull(getComponent().getData());
		Object data = FormContext.getLocalFormContext().getData(key);

		// The component's own data string takes precedence over form-context data.
		return processData(dataStr == null ? data : dataStr);
	}

	protected Map<String, String> getFieldLabelsByCode() {
		// uniqueIndex throws IllegalArgumentException when two records share a value and fails on
		// a null value. The blank option, if present, maps code "" to label "". The result is a
		// mutable copy.
		return Maps.newHashMap(
				Maps.transformValues(
						Maps.uniqueIndex(getFieldData(), new Function<Map<String, String>, String>() {
							@Override
							public String apply(Map<String, String> input) {
								return input.get(VALUE);
							}
						}), new Function<Map<String, String>, String>() {

							@Override
							public String apply(Map<String, String> input) {
								return input.get(LABEL);
							}
						}));
	}

}
