/*
 * Marker for results that are written as bytes through the portlet output stream.
 */
package it.wego.utils.wegoforms.rendering;

public interface RawRenderingResult extends RenderingResult {

    @Deprecated
    public static final String HTML_HEADER_ATTR_PREFIX = "html_header_";
    
}
