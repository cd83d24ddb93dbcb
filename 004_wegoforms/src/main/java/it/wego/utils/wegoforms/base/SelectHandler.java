/*
 * Renders a select field and serves its options to client-side widgets. buildInputFieldElement
 * turns each record from getFieldData into an option. When the select2-remote attribute is set, it
 * emits only a hidden input holding the current value, and options are fetched later through the
 * getSelectData action. getSelectData filters the same field data, either by label text or by
 * exact value, and can page it into a store response. doRender wraps the parent's rendering and
 * appends a chosen or select2 setup script to the "js" stream, depending on component attributes.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.base.abstracts.ListBasedFieldHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Handler per Select. Utilizzato per rappresentare liste a tendina.
 */
@WgfComponentHandler("it.wego.utils.wegoforms.base.Select")
public class SelectHandler extends ListBasedFieldHandler {

	@Override
	protected Element buildInputFieldElement() {
        Element select;
        
        // The current value is used twice: to mark the selected option and, in read-only mode, to
        // pick the only option that is kept.
        String currentValue = getStringValueFromDataOrForm();        
        if(!isSelect2Remote()) {
            select = buildElement("select", null, getComponent().getName(), null);
        	for(Map<String, String> record : getFieldData()) {
                final String value = record.get(VALUE);
                final String label = record.get(LABEL);
                Element option = buildElement("option", null, null, value);
                option.setTextContent(label);
                // Objects.equal treats two nulls as equal, so a record with no VALUE is marked
                // selected when there is no current value.
                if(Objects.equal(currentValue, value)) {
                    option.setAttribute("selected", "selected");
                }
                // Every record key other than LABEL and VALUE becomes a data- attribute. For
                // example, {value:"1", label:"One", group:"A"} gives data-group="A" on the option.
                for(String key : Sets.difference(record.keySet(), Sets.newHashSet(LABEL, VALUE))) {
                    option.setAttribute("data-" + key, record.get(key));
                }
                // A read-only select keeps just the matching option and the loop stops at the
                // first match. A repeated value therefore yields one option, and no match leaves
                // the select empty.
                if(getComponent().isReadonly()) {
                    if(Objects.equal(currentValue, value)) {
                        select.appendChild(option);
                        break;
                    }
                } else {
                    select.appendChild(option);
                }
        	}
        } else {
            select = buildElement("input", "hidden", getComponent().getName(), currentValue);
        }
        // The class and the input constraints are applied to whichever element was built, either
        // the select or the hidden input.
        addClassToElement(select, "wgf-select");
        addConstraintsToInputElement(select);
        return select;
    } 
 
    private boolean isSelect2() {
        // Only a result that is the Boolean.TRUE instance enables select2; null or false leave it
        // off.
        return getComponent().getAttributeBoolean("select2") == Boolean.TRUE;
    }
    
    protected boolean isSelect2Remote() {
        return getComponent().getAttributeBoolean("select2-remote") == Boolean.TRUE;
    }
    
    /**
     * Client-callable action that reads the request parameters query, value, page and pageSize.
     */
    @WgfActionHandler
    public Object getSelectData() {
        // A missing query becomes an empty string before it is passed to the label filter.
        String query = Strings.nullToEmpty((String) getParameter("query"));
        
        final String value = Strings.emptyToNull( (String) getParameter("value") );
        String pageSize = Strings.emptyToNull( (String) getParameter("pageSize") );
        String page = Strings.emptyToNull( (String) getParameter("page") );

        JsonBuilder jsonBuilder = JsonBuilder.newInstance().withData(getFieldData());
        // When value is present it wins over query. Only records whose VALUE equals it are
        // returned, and the query text is ignored.
        if(value == null) {
            jsonBuilder.withFilter(query, LABEL);
        } else {
            jsonBuilder.withFilter(new Predicate<Map<String, String>>() { public boolean apply(Map<String, String> record) {
                return Objects.equal(record.get(VALUE), value);
            }});
        }
        // Paging happens only when both page and pageSize are given. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if(pageSize != null && page != null) {
            jsonBuilder.withPage(Integer.valueOf(page), Integer.valueOf(pageSize));
        }
        return jsonBuilder.buildStoreResponse();
    }    

    @Override
    public RenderingResult doRender() {
        // The anonymous subclass copies the parent's rendering result, and its instance
        // initializer decorates that copy.
        return new BuilderDomRenderingResult((BuilderDomRenderingResult) super.doRender()) {
            {
                // chosen is checked first, so when both chosen and select2 are set, only the
                // chosen script is added.
                if(getComponent().getAttributeBoolean("chosen") == Boolean.TRUE) {
                    addClassToElement(getHtmlDomElement(), "wgf-chosen-wrapper");
                    // Attributes with the chosen- prefix are copied into a HashMap and serialized
                    // to JSON as the widget options.
                    Map<String, Object> attributesByPrefix = Maps.newHashMap(getComponent().getAttributesByPrefix("chosen-"));
                    getStringBuilderForStream("js").append(renderTemplate("js/select_chosen.js",
                        ImmutableMap.of("chosenOptions", JsonBuilder.getGson().toJson(attributesByPrefix), "fieldId", getAttribute("mainSelector"))));
                } else if(isSelect2()) {
                    addClassToElement(getHtmlDomElement(), "wgf-select2-wrapper");
                    // The select2- attributes become the JSON options, passed together with the
                    // main selector and the remote flag.
                    getStringBuilderForStream("js").append(renderTemplate("js/select_select2.js",
                        ImmutableMap.of(
                        "select2Options", JsonBuilder.getGson().toJson(getComponent().getAttributesByPrefix("select2-")),
                        "fieldId", getAttribute("mainSelector"), "isRemote", isSelect2Remote())
                    ));
                }
            }
        };
    }
 
}
