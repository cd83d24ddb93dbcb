/*
 * Answers the localization action on the Root component by passing the request parameters to the
 * LocalizedMessageEditorService held in the form context, returning its result as JSON.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Preconditions;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.handling.WgfHandlerImpl;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.localization.LocalizedMessageEditorService;
import it.wego.utils.wegoforms.rendering.GsonRenderingResult;
import it.wego.utils.wegoforms.rendering.RenderingResult;

@WgfComponentHandler(value = "it.wego.utils.wegoforms.base.Root")
public class LocalizationRequestHandler extends WgfHandlerImpl {

	@WgfActionHandler(value = "localization")
	public RenderingResult handleAction() throws Exception {
		LocalizedMessageEditorService localizedMessageEditorService = FormContext.getFormContext().getAttribute(
				LocalizedMessageEditorService.class);
		// Fails with NullPointerException when no such service is in the form context, so it must
		// be registered before localization requests arrive.
		Preconditions.checkNotNull(localizedMessageEditorService);
		return new GsonRenderingResult(localizedMessageEditorService.handleLocalizationRequest(getParameters()));
	}

}
