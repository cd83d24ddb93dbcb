/*
 * Contract for rendering one form component into a rendering result; rendering may throw any
 * exception.
 */
package it.wego.utils.wegoforms.rendering;

import it.wego.utils.wegoforms.object.Component;

public interface ComponentRenderer {

    public Component getComponent();

    public RenderingResult doRender() throws Exception;

}
