/*
 * Builds a text input field. buildInputFieldElement calls the overridable buildTextInputElement
 * and then adds the placeholder and constraints, so subclasses that swap the element keep both.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Strings;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;

import org.w3c.dom.Element;

/**
 * Handler per campo di input text.
 */
@WgfComponentHandler("it.wego.utils.wegoforms.base.TextField")
public class TextFieldHandler extends InputFieldHandler
	implements ComponentRenderer, ComponentHandler {

	/**
	 * Subclasses override this hook to change the element type.
	 */
	protected Element buildTextInputElement()  {
		Element input = buildElement("input", "text", getComponent().getName(), null);
		addClassToElement(input, "wgf-textField");
		setInputFieldValue(input);
		return input;
	}

	@Override
	protected Element buildInputFieldElement() {
		Element input = buildTextInputElement();
		String placeholderLabel = getComponent().getPlaceholderLabel();
		// The placeholder attribute is set only for a non-empty label.
		if(!Strings.isNullOrEmpty(placeholderLabel)) {
			input.setAttribute("placeholder", placeholderLabel);
		}
		addConstraintsToInputElement(input);
		return input;
	}
}
