/*
 * Serves two actions for the inline component editor. Localization requests go to a
 * LocalizedMessageEditorService, and editor requests go to a ComponentEditorService. Both services
 * are read from the current form context as attributes keyed by class. They must be registered
 * there before an action arrives, or checkNotNull throws NullPointerException. The URL getters
 * build links for the same action codes the handlers are bound to, keeping templates and handlers
 * in step.
 */
package it.wego.utils.wegoforms.editor;

import com.google.common.base.Preconditions;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.base.FtlHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.localization.LocalizedMessageEditorService;
import it.wego.utils.wegoforms.rendering.GsonRenderingResult;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.util.Map;

@WgfComponentHandler("it.wego.utils.wegoforms.editor.InlineComponentEditor")
public class ComponentEditorHandler extends FtlHandler {

	private static final String EDITOR_SERVICE_ACTION_CODE = "editorServiceAction";

	@WgfActionHandler("localization")
	public RenderingResult handleAction() throws Exception {
		LocalizedMessageEditorService localizedMessageEditorService = FormContext.getFormContext().getAttribute(LocalizedMessageEditorService.class);
		Preconditions.checkNotNull(localizedMessageEditorService);
		// The current instance data is passed as the request map, and the service's answer is
		// wrapped in a GsonRenderingResult.
		return new GsonRenderingResult(localizedMessageEditorService.handleLocalizationRequest((Map) FormContext.getFormContext().getInstanceData()));
	}


	@WgfActionHandler(EDITOR_SERVICE_ACTION_CODE)
	public Object handleEditorServiceAction() throws Exception {
		ComponentEditorService componentEditorService = FormContext.getFormContext().getAttribute(ComponentEditorService.class);
		Preconditions.checkNotNull(componentEditorService);
		return componentEditorService.getEditorRequestResult(getFormEngine());
	}

	public String getLocalizationUrl() {
		return buildActionUrl("localization");
	}

	public String getEditorServiceUrl() {
		return buildActionUrl(EDITOR_SERVICE_ACTION_CODE);
	}

}
