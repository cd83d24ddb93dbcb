/*
 * Renders any object as JSON with a default Gson instance on each getResult call, and marks the
 * result as application/json.
 */
package it.wego.utils.wegoforms.rendering;

import com.google.gson.Gson;

public class GsonRenderingResult extends RenderingResultImpl implements RenderingResult {

    private final Object result;
    private final Gson gson = new Gson();

    @Override
    public String getResult() {
        return gson.toJson(result);
    }

    public GsonRenderingResult(Object result) {
        this.result = result;
        setContentType("application/json");
    }

}
