/*
 * Wraps a byte array as a raw rendering result, optionally with starting HTTP headers or a content
 * type. When no type is given, the superclass detects one from the bytes.
 */
package it.wego.utils.wegoforms.rendering;

import java.util.Map;

public class ByteArrayRenderingResult extends RawRenderingResultImpl {

    private byte[] data;

    public ByteArrayRenderingResult(byte[] data) {
        this.data = data;
    }

    public ByteArrayRenderingResult(byte[] data, Map<String, String> httpHeaders) {
        super(httpHeaders);
        this.data = data;
    }

    public ByteArrayRenderingResult(byte[] data, String contentType) {
        this(data);
        setContentType(contentType);
    }

    protected void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
