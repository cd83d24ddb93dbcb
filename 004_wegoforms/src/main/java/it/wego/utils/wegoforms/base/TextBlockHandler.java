/*
 * Renders plain text: the display label, or the component value when the label is null or empty.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;
import it.wego.utils.wegoforms.rendering.RenderingResult;
import it.wego.utils.wegoforms.rendering.StringRenderingResult;

/**
 * Handler per TextBlock. Rappresenta semplicemente una stringa.
 */
@WgfComponentHandler("it.wego.utils.wegoforms.base.TextBlock")
public class TextBlockHandler extends AbstractHtmlBuilder implements ComponentRenderer {

	@Override
	public RenderingResult doRender() throws Exception {
		// For example, label "" with value "x" gives "x". A null value becomes "", so firstNonNull
		// never receives two nulls.
		return addComponentSignatureToResult(
			new BuilderDomRenderingResult(
			new StringRenderingResult(
					Objects.firstNonNull(Strings.emptyToNull(getComponent().getDisplayLabel()), Strings.nullToEmpty(getComponent().getValue())))));
	}

}
