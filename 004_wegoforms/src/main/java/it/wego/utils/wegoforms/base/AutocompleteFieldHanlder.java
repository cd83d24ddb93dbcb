/*
 * Renders an autocomplete field as a hidden code input plus a visible text input, and parses them
 * back into a map value. When a filtrable supplier exists, suggestions come from a remote action
 * backed by the component's data supplier; otherwise the field's full data is serialized into the
 * page script. The code input carries the component name, so the chosen code submits under that
 * name, while the visible text travels under the name with the _text suffix.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.base.abstracts.ListBasedFieldHandler;
import it.wego.utils.wegoforms.data.FiltrableSupplier;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;
import it.wego.utils.wegoforms.rendering.GsonRenderingResult;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.AutocompleteField")
public class AutocompleteFieldHanlder extends ListBasedFieldHandler {

    /**
     * The first two are suffixes for the text input name and for the parsed sub-values; the third
     * is the action name that buildActionUrl targets.
     */
    public static final String TEXT_VALUE_SUFFIX = "_text", CODE_VALUE_SUFFIX = "_code", REMOTE_AUTOCOMPLETE_ACTION = "remoteAutocomplete";
    private final Gson gson = new Gson();

    @Override
    protected Element buildInputFieldElement() {
        // Without a match, the stored value is kept as plain text and the code stays empty. For
        // example, a stored "ROM" that the labels-by-code map knows as "Rome" gives code "ROM" and
        // text "Rome".
        String currentValue = getStringValueFromDataOrForm();
        String textValue, codeValue;
        if (Strings.isNullOrEmpty(currentValue)) {
            codeValue = "";
            textValue = "";
        } else {
            textValue = currentValue;
            codeValue = "";
            if (hasFiltrableSupplier()) {
                //ok lets see if we can get some filtered value :)
                List<Map<String, String>> recordForValue = getRecordForValue(currentValue);
                // Only the first matching record is used, and its label replaces the text shown.
                if (!recordForValue.isEmpty()) {
                    Map<String, String> record = recordForValue.iterator().next();
                    codeValue = currentValue;
                    textValue = record.get(LABEL);
                }
            } else {
                Map<String, String> fieldLabelsByCode = getFieldLabelsByCode();
                if (fieldLabelsByCode.containsKey(currentValue)) {
                    codeValue = currentValue;
                    textValue = fieldLabelsByCode.get(codeValue);
                }
            }
        }
        Element textInput = buildElement("input", "text", getComponent().getName() + TEXT_VALUE_SUFFIX, textValue);
        Element codeInput = buildElement("input", "hidden", getComponent().getName(), codeValue);
        Element wrapper = getDocument().createElement("span");
        wrapper.appendChild(codeInput);
        wrapper.appendChild(textInput);
        addClassToElement(textInput, "wgf-autocomplete-label");
        addClassToElement(codeInput, "wgf-autocomplete-value");
        addConstraintsToInputElement(textInput);
        return wrapper;
    }

    @Override
    public RenderingResult doRender() {
        final ImmutableMap.Builder<Object, Object> builder = ImmutableMap.builder();
        // With a filtrable supplier, the script gets the action URL and, when a value is already
        // set and found, its records as JSON for the initial selection. Otherwise all field data
        // is embedded as JSON.
        if (hasFiltrableSupplier()) {
            builder.put("autocompleteUrl", buildActionUrl(REMOTE_AUTOCOMPLETE_ACTION));
            String value = Strings.emptyToNull(getStringValueFromDataOrForm());
            if (value != null) {
                List<Map<String, String>> recordForValue = getRecordForValue(value);
                if (recordForValue != null && !recordForValue.isEmpty()) {
                    builder.put("initialData", gson.toJson(recordForValue));
                }
            }
        } else {
            List<Map<String, String>> fieldData = getFieldData();
            String gsonFieldData = gson.toJson(fieldData);
            builder.put("gsonFieldData", gsonFieldData);
            String valueForEmptyData = getComponent().getAttributeString("autocomplete-filter-default-value");
            if (valueForEmptyData != null) {
                builder.put("valueForEmptyData", valueForEmptyData);
            }
        }

        // Wraps the parent's rendering so that its mainSelector attribute can be passed to the
        // script template as fieldId.
        return new AbstractHtmlBuilder.BuilderDomRenderingResult((AbstractHtmlBuilder.BuilderDomRenderingResult) super.doRender()) {

            {
                getStringBuilderForStream("js").append(AutocompleteFieldHanlder.this.renderTemplate("js/autocompleteField.js",
                        builder
                                .put("fieldId", getAttribute("mainSelector"))
                                .build()));
            }
        };

    }

    @Override
    @WgfActionHandler("PARSING_ACTION")
    public Object parseValue() {
        final String name = getComponent().getOwnName();
        // The code wins when present; otherwise the typed text is the value, so free text is still
        // accepted. For example, code "" and text "abc" yield a main value "abc" plus a _text
        // entry, with no _code entry.
        final String textValue = (String) getParameter(getComponent().getName() + TEXT_VALUE_SUFFIX);
        final String codeValue = Strings.emptyToNull((String) getParameter(getComponent().getName()));
        final String value = codeValue == null ? textValue : codeValue;
        List values = Lists.newArrayList();
        if (value != null) {
            values.add(WgfValueUtils.newSimpleWgfValue(getComponent(), value));
        }
        if (textValue != null) {
            values.add(WgfValueUtils.newSimpleWgfValue(getComponent(), textValue, name + TEXT_VALUE_SUFFIX));
        }
        if (codeValue != null) {
            values.add(WgfValueUtils.newSimpleWgfValue(getComponent(), codeValue, name + CODE_VALUE_SUFFIX));
        }
        return WgfValueUtils.newMapWgfValue(getComponent(), values, "");
    }

    @WgfActionHandler(REMOTE_AUTOCOMPLETE_ACTION)
    public Object handleAutocompleteAction() throws Exception {
        // The supplier is looked up by the component's processed data parameter. A filtrable
        // supplier is queried with the current instance data; any other supplier returns its full
        // content. A missing supplier yields an empty list, and the result is wrapped in the JSON
        // response.
        final Supplier<Iterable> dataSupplier = FormContext.getFormContext().getDataProvider().getDataSupplier(getComponent().getProcessedDataParameter());
        List data;
        if (dataSupplier != null) {
            if (dataSupplier instanceof FiltrableSupplier) {
                data = Lists.newArrayList((Iterable) ((FiltrableSupplier) dataSupplier).getBy(FormContext.getFormContext().getInstanceData()));
            } else {
                data = Lists.newArrayList(dataSupplier.get());
            }
        } else {
            logger.warn("missing data for component = {}", getComponent());
            data = Collections.emptyList();
        }
        logger.debug("autocomplete data = '{}'", data);
        return new GsonRenderingResult(JsonBuilder.newInstance().withData(data).buildResponse());

    }
}
