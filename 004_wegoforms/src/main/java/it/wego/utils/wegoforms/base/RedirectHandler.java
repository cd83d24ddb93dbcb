/*
 * Renders a div showing the component's label and feeds its id and a target URL to the redirect JS
 * template. The URL comes from the data or form value, with a fixed placeholder when that is empty
 * or null.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Redirect")
public class RedirectHandler extends AbstractHtmlBuilder {

	@Override
	public RenderingResult doRender() throws Exception {
		final Element anchor = getDocument().createElement("div");
		addClassToElement(anchor, "wgf-component wgf-redirect");
		addComponentSignatureToElement(anchor);
		anchor.setTextContent(Strings.nullToEmpty(getComponent().getDisplayLabel()));
		return new BuilderDomRenderingResult(anchor) {

			{
				// Empty strings are turned into null so the placeholder applies to them too.
				String redirectUrl = Objects.firstNonNull(
						Strings.emptyToNull(RedirectHandler.this.getStringValueFromDataOrForm()), "http://noRedirectUrlConfigured");
				// A URL without '?' gets "?a=a", so a URL such as "/done" becomes "/done?a=a" and
				// carries a query string.
				if(!redirectUrl.contains("?")){
					redirectUrl += "?a=a";
				}
				getStringBuilderForStream("js").append(
						RedirectHandler.this.renderTemplate("redirect.js",
								ImmutableMap.of("anchorId", getIdForElement(anchor),
										"redirectUrl", redirectUrl)));
			}
		};
	}
}
