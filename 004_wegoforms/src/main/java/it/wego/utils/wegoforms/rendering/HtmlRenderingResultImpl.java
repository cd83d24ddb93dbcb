/*
 * Stream-based HTML result: markup, CSS and JS build up in the html, css and js streams. getResult
 * returns the markup followed by a style block and a script block, each only when that part is
 * non-empty. getHtmlDomElement returns null here; a DOM element comes only from subclasses that
 * override it.
 */
package it.wego.utils.wegoforms.rendering;

import com.google.common.base.Strings;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

public class HtmlRenderingResultImpl extends AbstractMultipleStreamRenderingResult implements HtmlRenderingResult {

    public static final String HTML_DIV = "div";
    public static final String HTML_ID = "id";
    public static final String CSS_STREAM = "css";
    public static final String JS_STREAM = "js";
    public static final String HTML_STREAM = "html";
    public static final String ROOT_SELECTOR = "rootSelector";
    public static final String FIELD_ID = "mainSelector";

    public HtmlRenderingResultImpl() {
    }

    /**
     * Attributes are copied only from RenderingResultImpl sources, and streams only from
     * multi-stream sources. Any other result adds nothing, not even its getResult text.
     */
    public HtmlRenderingResultImpl(RenderingResult renderingResult) {
        if (renderingResult instanceof RenderingResultImpl) {
            putAttributes(renderingResult.getAttributes());
            if (renderingResult instanceof AbstractMultipleStreamRenderingResult) {
                appendAllStreams(((AbstractMultipleStreamRenderingResult) renderingResult).getAllStreams());
            }
        }



    }

    /**
     * Reading a part creates its empty stream if absent, so these getters return an empty string
     * for a missing part, never null.
     */
    @Override
    public String getFormCss() {
        return getStreamData(CSS_STREAM);
    }

    @Override
    public String getFormJs() {
        return getStreamData(JS_STREAM);
    }

    @Override
    public String getFormHtml() {
        return getStreamData(HTML_STREAM);
    }

    public StringBuilder getHtmlStream() {
        return getStringBuilderForStream(HTML_STREAM);
    }

    public StringBuilder getJsStream() {
        return getStringBuilderForStream(JS_STREAM);
    }

    public StringBuilder getCssStream() {
        return getStringBuilderForStream(CSS_STREAM);
    }

    /**
     * With html "<p/>", css "p{}" and empty js, the result is "<p/>", a blank line, then a style
     * element holding p{} between blank lines. A non-empty script body is wrapped in a
     * JS-commented CDATA section.
     */
    @Override
    public String getFormHtmlIncludeCssAndJs() {
        String html = getFormHtml();

        String css = getFormCss();
        String js = getFormJs();

        StringBuilder stringBuilder = new StringBuilder(Strings.nullToEmpty(html));

        if (!Strings.isNullOrEmpty(css)) {
            stringBuilder.append("\n\n<style type=\"text/css\">\n\n").append(css).append("\n\n</style>");
        }

        if (!Strings.isNullOrEmpty(js)) {
            stringBuilder.append("\n\n<script type=\"text/javascript\"> //<![CDATA[\n\n").append(js).append("\n\n//]]> </script>");
        }

        return stringBuilder.toString();
    }

    @Override
    public String getResult() {
        return getFormHtmlIncludeCssAndJs();
    }

    @Nullable
    @Override
    public Element getHtmlDomElement() {
        return null;
    }
}
