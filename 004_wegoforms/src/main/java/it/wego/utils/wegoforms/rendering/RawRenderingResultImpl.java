/*
 * Base for byte-backed results. The result string is the data decoded with the platform default
 * charset. A missing content type is detected from the bytes by Apache Tika on first request and
 * then stored as the Content-Type header.
 */
package it.wego.utils.wegoforms.rendering;

import java.util.Map;

import org.apache.tika.Tika;

public abstract class RawRenderingResultImpl extends RenderingResultImpl implements RawRenderingResult {

    @Override
    public abstract byte[] getData();

    public RawRenderingResultImpl() {
    }

    public RawRenderingResultImpl(Map<String, String> httpHeaders) {
        super(httpHeaders);
    }

    @Override
    public String getContentType() {
        String contentType = super.getContentType();
        if(contentType == null) {
            setContentType(contentType = new Tika().detect(getData()));
        }
        return contentType;
    }

    @Override
    public String getResult() {
        return new String(getData());
    }
}
