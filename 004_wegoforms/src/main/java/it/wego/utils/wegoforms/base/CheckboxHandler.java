/*
 * Renders a checkbox input whose value is the component's value, and marks it checked when that
 * value equals the stored data value or the component's defaultValue attribute.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Objects;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Checkbox")
public class CheckboxHandler extends InputFieldHandler implements ComponentRenderer, ComponentHandler {

    public void setCheckboxFieldValue(Element element) {
        String dataValue = getStringValueFromData();
        String fieldValue = getComponent().getValue();
        // With no component value, neither the value attribute nor the checked flag is set,
        // whatever the data holds.
        if (fieldValue != null) {
            element.setAttribute("value", fieldValue);
            if (Objects.equal(fieldValue, dataValue) || Objects.equal(fieldValue, getComponent().getAttribute("defaultValue"))) {
                element.setAttribute("checked", "checked");
            }
        }
    }

    @Override
    protected Element buildInputFieldElement() {
        Element input = buildElement("input", "checkbox",
                getComponent().getName(), getComponent().getValue());
        addClassToElement(input, "wgf-checkboxField");
        addConstraintsToInputElement(input);
        setCheckboxFieldValue(input);
        return input;
    }
}
