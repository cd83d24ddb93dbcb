package it.wego.utils.wegoforms.rendering;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Contract for anything a renderer produces: a body as text or bytes, attributes, HTTP headers and
 * a content type.
 */
public interface RenderingResult {

    @Nullable
    public String getResult();

    /**
     * Qualsiasi attributo potenzialmente utilissimo al rendering
     *
     * @param key la chiave
     * @return il valore o null se non c'è
     */
    @Nullable
    public <T> T getAttribute(String key);

    public <T> Map<String, T> getAttributes();

    public Map<String, String> getHttpHeaders();

    public String getContentType();

    /**
     * The body as bytes, text or binary depending on the implementation.
     */
    public byte[] getData();
}
