/*
 * Rendering result whose HTML, CSS and JS can be read separately or combined, plus an optional DOM
 * element of the markup.
 */
package it.wego.utils.wegoforms.rendering;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

public interface HtmlRenderingResult extends RenderingResult {

    /**
     * This could return null
     */
    @Nullable
    Element getHtmlDomElement();

    @Nullable
    String getFormCss();

    @Nullable
    String getFormJs();

    @Nullable
    String getFormHtml();

    @Nullable
    String getFormHtmlIncludeCssAndJs();


}
