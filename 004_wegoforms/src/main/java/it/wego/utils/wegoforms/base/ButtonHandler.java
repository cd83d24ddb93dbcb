/*
 * Renders the component as a plain button element carrying the wgf-button class plus the
 * component's own classes, with its display label as text, or empty text when no label is set. Any
 * other behavior is inherited from SubmitHandler.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Strings;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Button")
public class ButtonHandler extends SubmitHandler {

    @Override
    public RenderingResult doRender() throws Exception {
        Element element = getDocument().createElement("button");
        addClassToElement(element, "wgf-button", getComponent().getHtmlClasses());
        element.setTextContent(Strings.nullToEmpty(getComponent().getDisplayLabel()));
        return addComponentSignatureToResult(new AbstractHtmlBuilder.BuilderDomRenderingResult(element));
    }
}
