/*
 * Handler for the form builder link component. It can build an editor URL from another handler's
 * result, with the host rewritten. Its renderOrbeonFormBuilder action builds a temporary child of
 * the OrbeonForm component, pointed at the builder path of the form named in this handler's
 * parameters. It then renders that component with a new form engine and returns the result as a
 * JSON response.
 */
package it.wego.utils.wegoforms.editor;

import com.google.common.base.Preconditions;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.base.FtlHandler;
import it.wego.utils.wegoforms.base.OrbeonFormHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentBuilder;

@WgfComponentHandler(value = "it.wego.utils.wegoforms.editor.OrbeonFormEditorFormBuilderLink")
public class OrbeonFormEditorFormBuilderLinkHandler extends FtlHandler {

  protected String replaceLocalhostWithRequestServerNameInUrl(String url) {
    String requestServerName = getStringParameter("REQUEST_SERVER_NAME");
    if (requestServerName != null && url != null) {
      url = url.replace("localhost", requestServerName);
    }
    return url;
  }

  public String getFormEditorLink() throws Exception {
    Component thisComponent = (Component) getParameter("thisComponent");
    // The URL comes from whatever handler is registered for this component under the
    // "ORBEON_FORM_EDITOR_URL" action. Its result must be a String, or the cast throws
    // ClassCastException.
    String url = (String) getFormEngine().getHandlerRepository().requireHandler(thisComponent, "ORBEON_FORM_EDITOR_URL").handle();
    return replaceLocalhostWithRequestServerNameInUrl(url);
  }

  /**
   * The value has no dot, so the scanner uses it as the action name. The component id comes from
   * the class annotation, "it.wego.utils.wegoforms.editor.OrbeonFormEditorFormBuilderLink".
   */
  @WgfActionHandler("renderOrbeonFormBuilder")
  public Object renderOrbeonFormBuilder() throws Exception {

    // reads the orbeon settings from this handler's parameters
    OrbeonFormHandler orbeonFormHandler = new OrbeonFormHandler() {
      @Override
      public String getOrbeonUrl() {
        // The qualified this makes the call read the enclosing handler's parameters, not any
        // getParameter the anonymous instance itself inherits.
        return (String) OrbeonFormEditorFormBuilderLinkHandler.this.getParameter("orbeon-url");
      }

      @Override
      public String getOrbeonForm() {
        return (String) OrbeonFormEditorFormBuilderLinkHandler.this.getParameter("orbeon-form");
      }

      @Override
      public String getOrbeonApp() {
        return (String) OrbeonFormEditorFormBuilderLinkHandler.this.getParameter("orbeon-app");
      }
    };

    String builderPath = orbeonFormHandler.getOrbeonBuilderPathForThisForm();


    // A missing builder path throws NullPointerException here, before any component is built or
    // registered.
    Preconditions.checkNotNull(builderPath);
    // The new component inherits from the registered OrbeonForm component. Only the app, form, url
    // and path attributes are set here.
    Component builderComponent = ComponentBuilder.newComponentBuilder()
            .withParent(getFormContext().getComponentRepository().requireComponentById("it.wego.utils.wegoforms.base.OrbeonForm"))
            .withAttribute("orbeon-app", "orbeon")
            .withAttribute("orbeon-form", "builder")
            .withAttribute("orbeon-url", orbeonFormHandler.getOrbeonUrl())
            .withAttribute("orbeon-path", builderPath)
            .buildComponent();

    getFormContext().getTemporaryComponentRepository().registerAnonymousComponent(builderComponent, true);

    return JsonBuilder.newInstance().withData(getFormContext()
            .newFormEngine().withComponent(builderComponent)
            .getResult()).buildResponse();
  }

}
