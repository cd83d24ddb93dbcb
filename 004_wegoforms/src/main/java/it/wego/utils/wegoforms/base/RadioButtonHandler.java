/*
 * Renders a single-choice field as a span of radio inputs, one per record of the field data. Each
 * input takes the record's value and label, and the one whose value equals the current data or
 * form value is checked.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Objects;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.base.abstracts.ListBasedFieldHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.util.Map;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.RadioButton")
public class RadioButtonHandler extends ListBasedFieldHandler {

	@Override
	protected Element buildInputFieldElement() {

		Element radioContainer = buildElement("span", null, null, null);
		addClassToElement(radioContainer, "wgf-radio-container");

		String currentValue = getStringValueFromDataOrForm();
		String name = getComponent().getName();

		for (Map<String, String> record : getFieldData()) {
			String value = record.get(VALUE);
			String label = record.get(LABEL);
			Element option = buildElement("input", "radio", name, value);
			addClassToElement(option, "wgf-radio-option");
			// The label becomes the text content of the input element itself.
			option.setTextContent(label);

			// Objects.equal makes a null current value match a record whose value is also null.
			if (Objects.equal(currentValue, value)) {
				option.setAttribute("checked", "checked");
			}

			radioContainer.appendChild(option);
			addConstraintsToInputElement(option);
		}

		return radioContainer;
	}

	@Override
	public RenderingResult doRender() {
		// Wraps the parent's result in an anonymous subclass with no added behavior; the cast
		// requires the parent to return a BuilderDomRenderingResult.
		return new AbstractHtmlBuilder.BuilderDomRenderingResult((AbstractHtmlBuilder.BuilderDomRenderingResult) super.doRender()) {

		};

	}
}
