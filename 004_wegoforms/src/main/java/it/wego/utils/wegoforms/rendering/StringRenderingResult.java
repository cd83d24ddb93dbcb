/*
 * Wraps an already rendered string as a rendering result, with the headers either passed to the
 * base class or reduced to a content type set after construction.
 */
package it.wego.utils.wegoforms.rendering;

import java.util.Map;

public class StringRenderingResult extends RenderingResultImpl implements RenderingResult {
    private final String result;

    public StringRenderingResult(String result, Map<String, String> httpHeaders) {
        super(httpHeaders);
        this.result = result;
    }

    public StringRenderingResult(String result, String contentType) {
        this.result = result;
        setContentType(contentType);
    }

    /**
     * Defaults the content type to text/html.
     */
    public StringRenderingResult(String result) {
        this(result, "text/html");
    }

    @Override
    public String getResult() {
        return result;        
    }
   
}
