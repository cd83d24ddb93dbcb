/*
 * Holds a result's attributes and HTTP headers in two hash maps, with the content type kept as the
 * Content-Type header. Subclasses supply getResult, and the default getData and toString are
 * derived from it.
 */
package it.wego.utils.wegoforms.rendering;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class RenderingResultImpl implements RenderingResult {

    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    /**
     * A raw Map stores attributes of any value type. getAttribute casts to the caller's type
     * unchecked, so a wrong type fails only where the value is used.
     */
    private final Map attributesMap = Maps.newHashMap();
    private final Map<String, String> httpHeaders = Maps.newHashMap();

    public RenderingResultImpl() {
    }

    public RenderingResultImpl(Map<String, String> httpHeaders) {
        this.httpHeaders.putAll(httpHeaders);
    }

    protected void putAttribute(String key, String value) {
        attributesMap.put(key, value);
    }

    /**
     * This is a read-only view, not a copy, so later putAttribute calls show up in it.
     */
    @Override
    public <T> Map<String, T> getAttributes() {
        return Collections.unmodifiableMap(attributesMap);

    }

    @Override
    public <T> T getAttribute(String key) {
        return (T) attributesMap.get(key);
    }

    protected void putAttributes(Map newAttrs) {
        putAttributes(newAttrs, true);
    }

    /**
     * With shouldOverwrite false, existing keys win: merging new {a=1,b=2} into {a=9} gives
     * {a=9,b=2}.
     */
    protected void putAttributes(Map newAttrs, boolean shouldOverwrite) {
        if (shouldOverwrite) {
            attributesMap.putAll(newAttrs);
        } else {
            Map map = Maps.newHashMap(newAttrs);
            map.putAll(attributesMap);
            attributesMap.putAll(map);
        }
    }
    
    protected void setContentType(String contentType) {
        setHttpHeader(HTTP_HEADER_CONTENT_TYPE, contentType);
    }
    
    @Override
    public String getContentType() {
        return getHttpHeader(HTTP_HEADER_CONTENT_TYPE);
    }
    
    public void setHttpHeader(String key, String value) {
        httpHeaders.put(key, value);
    }

    @Nullable
    public String getHttpHeader(String key) {
        return httpHeaders.get(key);
    }

    /**
     * Returns the live map, so callers can add or change headers directly.
     */
    @Override
    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * Encodes the result string with the platform default charset.
     */
    @Override
    public byte[] getData() {
        return getResult().getBytes();
    }
    
    @Override
    public String toString() {
        return getResult();
    }
}
