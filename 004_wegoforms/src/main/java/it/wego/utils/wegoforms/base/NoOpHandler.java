/*
 * Handles Root components by rendering an empty string, so the root contributes no markup of its
 * own.
 */
package it.wego.utils.wegoforms.base;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;
import it.wego.utils.wegoforms.rendering.StringRenderingResult;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Root")
public class NoOpHandler extends AbstractHtmlBuilder
{
    @Override
    public RenderingResult doRender()
            throws Exception
    {
        return new StringRenderingResult("");
    }
}
