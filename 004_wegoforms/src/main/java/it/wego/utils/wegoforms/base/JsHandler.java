/*
 * Renders a JsBlock component as an empty signed div and appends the component's js template to
 * the page script stream. The div's id is passed as placeholderId so the script can find its
 * placeholder.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.collect.ImmutableMap;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import org.w3c.dom.Element;

@WgfComponentHandler(value = "it.wego.utils.wegoforms.base.JsBlock")
public class JsHandler extends FtlHandler {

	@Override
	public RenderingResult doRender() throws Exception {
		Element element = addComponentSignatureToElement(getDocument().createElement("div"));
		final String placeholderId = getIdForElement(element);
		getJsStream().append(renderTemplate(requireTemplate(getComponent(), null, "js"),
				ImmutableMap.<String, Object> of("placeholderId", placeholderId)));
		// Only the div goes into the result; the script travels separately in the stream.
		return new AbstractHtmlBuilder.BuilderDomRenderingResult(element);
	}

}
