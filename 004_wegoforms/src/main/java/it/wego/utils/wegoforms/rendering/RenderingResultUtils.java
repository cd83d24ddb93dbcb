/*
 * Turns any value into a rendering result. Existing results pass through, byte arrays become byte
 * results, JsonBean values become JSON, strings become string results, null becomes an empty
 * string result, and anything else goes through its toString.
 */
package it.wego.utils.wegoforms.rendering;

import it.wego.utils.json.JsonBean;

import javax.annotation.Nullable;

public class RenderingResultUtils {

    public static RenderingResult fromObject(@Nullable Object object) {
        if (object instanceof RenderingResult) {
            return (RenderingResult) object;
        }
        if (object instanceof byte[]) {
            return new ByteArrayRenderingResult((byte[]) object);
        }
        if (object instanceof JsonBean) {
            return new GsonRenderingResult(object);
        }
        if (object instanceof String) {
            return new StringRenderingResult((String) object);
        }
        if(object == null) {
            return fromObject("");
        }
        return fromObject(object.toString());
    }
}
