/*
 * Renders a submit button: an input of type submit named after the component, with the display
 * label as its value, the wgf-submitButton class plus the component's HTML classes, and the
 * component signature.
 */
package it.wego.utils.wegoforms.base;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import org.w3c.dom.Element;

/**
 * Handler per pulsante di submit.
 */
@WgfComponentHandler("it.wego.utils.wegoforms.base.Submit")
public class SubmitHandler extends AbstractHtmlBuilder implements ComponentRenderer, ComponentHandler {

	@Override
	public RenderingResult doRender() throws Exception {
		Element element = buildElement("input", "submit", getComponent().getName(), getComponent().getDisplayLabel());
		// The component's own HTML classes are added alongside the fixed wgf-submitButton class.
		addClassToElement(element, "wgf-submitButton", getComponent().getHtmlClasses());
		return addComponentSignatureToResult(new BuilderDomRenderingResult(element));
	}

}
