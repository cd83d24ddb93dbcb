/*
 * Renders HiddenField components as an input of type hidden, reusing the shared input field flow
 * with its value and constraint attributes but no label.
 */
package it.wego.utils.wegoforms.base;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;

import org.w3c.dom.Element;

@WgfComponentHandler(value = "it.wego.utils.wegoforms.base.HiddenField")
public class HiddenFieldHandler extends InputFieldHandler {

	@Override
	protected Element buildLabelElement() {
		// Null tells doRender to append no label to the wrapper.
		return null;
	}

	@Override
	protected Element buildInputFieldElement() {
		Element inputElement = buildElement("input", "hidden", getComponent().getName(), getComponent().getValue());
		addClassToElement(inputElement, "wgf-hiddenField", getComponent().getHtmlClasses());
		setInputFieldValue(inputElement);
		addConstraintsToInputElement(inputElement);
		return inputElement;
	}

}
