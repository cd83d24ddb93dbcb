/*
 * Renders a password input carrying the component's name, a null value, autocomplete switched off,
 * the password field class plus the component's own classes, and its input constraints.
 */
package it.wego.utils.wegoforms.base;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Password")
public class PasswordFieldHandler extends InputFieldHandler implements ComponentRenderer, ComponentHandler {

	@Override
	protected Element buildInputFieldElement() {

		Element input = buildElement("input", "password",
				getComponent().getName(),
				null);
		input.setAttribute("autocomplete", "off");
		addClassToElement(input, "wgf-passwordField", getComponent().getHtmlClasses());

		addConstraintsToInputElement(input);
		return input;
	}
}
