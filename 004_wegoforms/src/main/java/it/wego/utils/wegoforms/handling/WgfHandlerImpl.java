/*
 * Base class for handlers. Guice injects the instance data map and the component into it.
 * getParameter reads from that map, and getComponentEnvironment parses its "formEnv" entry.
 */
package it.wego.utils.wegoforms.handling;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.object.Component;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class WgfHandlerImpl {

  @Inject
  @Named("INSTANCE_DATA")
  private Map parameters;

  @Inject
  private Component component;

  public Component getComponent() {
    return component;
  }

  @Nullable
  protected String getParameter(String key) {
    return getParameters().get(key);
  }

  protected Map<String, String> getParameters() {
    return parameters;
  }

  protected FormContext.ComponentEnvironment getComponentEnvironment() {
    return FormContext.parseComponentEnvironment(getParameter("formEnv"));
  }
}
