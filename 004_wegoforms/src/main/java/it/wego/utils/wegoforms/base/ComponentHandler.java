/*
 * Declares one accessor that supplies a ComponentRenderer; the checkbox and captcha handlers
 * implement it.
 */
package it.wego.utils.wegoforms.base;

import it.wego.utils.wegoforms.rendering.ComponentRenderer;

public interface ComponentHandler {

    ComponentRenderer getComponentRenderer();
}
