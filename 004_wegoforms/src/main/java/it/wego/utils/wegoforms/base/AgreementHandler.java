/*
 * Renders an agreement checkbox as a wrapper holding, in order, either a download link or a
 * read-only textarea with the agreement text, then the optional label, then the checkbox itself.
 * The checkbox id is exposed as the mainSelector attribute of the result.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Strings;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Agreement")
public class AgreementHandler extends CheckboxHandler {

    @Override
    public RenderingResult doRender() {
        Element checkbox = buildInputFieldElement();
        final String fieldId = getIdForElement(checkbox);
        Element wrapper = buildInputFieldWrapper();
        addClassToElement(wrapper, "wgf-agreement wgf-component");
        // Empty text is turned to null, so a blank attribute falls back to the localized error
        // message below instead of showing an empty textarea.
        String agreementText = Strings.emptyToNull(getComponent().getLocalizedAttribute("data"));
        if (agreementText == null) {
            logger.warn("null agreement text for component = {}", getComponent());
            agreementText = FormContext.getFormContext().getLocalizationContext().processText("$wgf.error.agreementEmpty");
        }
        if (agreementText.matches("^http[s]?://.*")) {
            //url
            Element href = getDocument().createElement("a");
            href.setAttribute("href", agreementText);
            href.appendChild(getDocument().createTextNode(FormContext.getFormContext().getLocalizationContext().processText("$wgf.agreement.fileDownloadLabel")));
            wrapper.appendChild(href);
        } else {
            Element textArea = getDocument().createElement("textarea");
            textArea.setAttribute("readonly", "readonly");
            textArea.appendChild(getDocument().createTextNode(agreementText));
            wrapper.appendChild(textArea);
        }

        Element label = buildLabelElement();
        if (label != null) {
            wrapper.appendChild(label);
        }
        wrapper.appendChild(checkbox);
        return addComponentSignatureToResult(new AbstractHtmlBuilder.BuilderDomRenderingResult(wrapper) {
            {
                putAttribute("mainSelector", fieldId);
            }
        });
    }
}
