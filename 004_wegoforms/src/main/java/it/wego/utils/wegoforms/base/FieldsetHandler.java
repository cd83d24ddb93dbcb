/*
 * Renders a container as an HTML fieldset with a legend for its title, adding the class
 * "wgf-fieldset" to the ones the base container already sets.
 */
package it.wego.utils.wegoforms.base;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Fieldset")
public class FieldsetHandler extends ContainerHandler implements ComponentRenderer, ComponentHandler {

    @Override
    protected String getContainerElementType() {
        return "fieldset";
    }

    @Override
    protected String getContainerTitleElementType() {
        return "legend";
    }

    @Override
    protected Element buildContainerElement() {
        Element ret = super.buildContainerElement();
        // The base class has already applied "wgf-container" and the component's own classes, and
        // this one is added on top of them.
        addClassToElement(ret, "wgf-fieldset");
        return ret;
    }

}
