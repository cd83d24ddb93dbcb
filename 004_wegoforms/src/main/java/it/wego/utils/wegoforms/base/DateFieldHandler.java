/*
 * Renders a date component as a text input marked with the "wgf-dateField" class and appends a
 * JavaScript snippet that attaches a jQuery UI datepicker to it. On submit, the text parsed by the
 * text-field parent is converted to a Date using the component's date format. Empty input gives a
 * null value.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.DateField")
public class DateFieldHandler extends TextFieldHandler implements ComponentRenderer, ComponentHandler {

    @Override
    protected Element buildInputFieldElement() {
        Element inputElement = buildElement("input", "text", getComponent().getName(), getComponent().getValue());
        addClassToElement(inputElement, "wgf-dateField");
        setInputFieldValue(inputElement);
        addConstraintsToInputElement(inputElement);
        return inputElement;
    }

    @Override
    public RenderingResult doRender() {
        // The anonymous subclass copies the parent's DOM result and, in its instance initializer,
        // appends the datepicker script to the result's "js" stream. The "mainSelector" attribute
        // must already have been set by the parent's rendering.
        return new AbstractHtmlBuilder.BuilderDomRenderingResult((AbstractHtmlBuilder.BuilderDomRenderingResult) super.doRender()) {
            {
                String mainSelector = (String) getAttribute("mainSelector");
                String format = DateFieldHandler.this.getComponent().getFormat();
                // The component must define a format, otherwise rendering fails with
                // IllegalArgumentException.
                Preconditions.checkArgument(!Strings.isNullOrEmpty(format));
                // The Java-style format is converted for the datepicker by lower-casing it and
                // then halving runs of y, e.g. "dd/MM/yyyy" → "dd/mm/yyyy" → "dd/mm/yy".
                getStringBuilderForStream("js").append("\n\n$(function(){ $('#").append(mainSelector).append("')")
                        .append(".datepicker({dateFormat:'")
                        .append(format.toLowerCase().replace("yy", "y"))
                        .append("'}); });\n\n");
            }
        };

    }

    @WgfActionHandler("PARSING_ACTION")
    @Override
    public Object parseValue() {
        String str = WgfValueUtils.fromObject(super.parseValue()).asString();
        // Blank or missing text is not an error here: it becomes a null date value.
        if (Strings.isNullOrEmpty(str)) {
            return WgfValueUtils.newSimpleWgfValue(getComponent(), null);
        } else {
            Date date;
            try {
                date = getDateFormat().parse(str);
            } catch (ParseException ex) {
                // The checked ParseException is rethrown unchecked, so a malformed date fails the
                // parsing action with both the text and the format in the message.
                throw new IllegalArgumentException("unable to parse date '" + str + "' with format '" + getDateFormat() + "'", ex);
            }
            return WgfValueUtils.newSimpleWgfValue(getComponent(), date);
        }
    }

}
