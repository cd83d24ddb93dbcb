/*
 * Renders a container component as a DOM element holding an optional title element and a nested
 * "wgf-container-childs" div into which the rendered results of its child components go, and turns
 * a form submit into a map value built from the children's parsed values. Rendering flows doRender
 * → buildContainerElementWithLabel → buildContainerElement/buildContainerTitleElement, then
 * addComponentsAndRender for the children. Subclasses change the markup by overriding the
 * element-type and builder hooks while keeping this flow.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.HandlerUtils;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.handling.repository.WgfHandlerRepository;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.parsing.MapWgfValue;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Container")
public class ContainerHandler extends AbstractHtmlBuilder {

    /**
     * Pairs the given element with the rendering results of every child component, so the children
     * end up inside that element in the final DOM result.
     */
    public AbstractHtmlBuilder.BuilderDomRenderingResult addComponentsAndRender(Element containerElement) throws Exception {
        return new AbstractHtmlBuilder.BuilderDomRenderingResult(containerElement, getComponentsRenderingResults());
    }

    /**
     * The title element is appended first, so it comes before any child content. The null check
     * lets an override of buildContainerTitleElement return null to leave the container without a
     * title.
     */
    protected Element buildContainerElementWithLabel() {
        Element ret = buildContainerElement();
        Element titleElement = buildContainerTitleElement();
        if (titleElement != null) {
            ret.appendChild(titleElement);
        }
        return ret;
    }

    @Override
    public RenderingResult doRender() throws Exception {
        logger.debug("rendering container {}", getComponent());

        Element containerElement = buildContainerElementWithLabel();

        // A separate children div keeps the title and the children apart: the final structure is
        // container > [title, div.wgf-container-childs > children].
        Element childsElement = getDocument().createElement("div");
        addClassToElement(childsElement, "wgf-container-childs");
        // The children result is nested as the single sub-result of the container result, and the
        // component signature is added only to this outer result.
        return addComponentSignatureToResult(new AbstractHtmlBuilder.BuilderDomRenderingResult(containerElement,
                addComponentsAndRender(childsElement)));
    }

    protected Element buildContainerElement() {
        Element ret = getDocument().createElement(getContainerElementType());
        addClassToElement(ret, "wgf-container", getComponent().getHtmlClasses());
        return ret;
    }

    @Nullable
    protected Element buildContainerTitleElement() {

        Element ret = getDocument().createElement(getContainerTitleElementType());
        addClassToElement(ret, "wgf-container-title");
        // A missing label gives an empty title element rather than no element, so the title is
        // always present with the default implementation.
        String label = Strings.nullToEmpty(getComponent().getDisplayLabel());
        ret.setTextContent(label);
        return ret;

    }

    /**
     * Each child is parsed through whatever handler the repository registers for it under
     * "PARSING_ACTION". Children with no such handler add nothing, so the list can be shorter than
     * the child list.
     */
    protected MapWgfValue parseComponents(Iterable<Component> components) {
        List<Object> values = Lists.newArrayList();
        for (Component component : components) {
            WgfHandlerRepository.Handler handler = getFormContext().getHandlerRepository()
                    .findHandler(component, "PARSING_ACTION");
            if (handler != null) {
                Object value = HandlerUtils.safeHandler(handler).handle();
                values.add(value);
            }
        }
        return WgfValueUtils.newMapWgfValue(getComponent(), values);
    }

    @WgfActionHandler("PARSING_ACTION")
    public Object parseValue() {
        // When linking is disabled the children are not parsed at all, and the container yields a
        // simple value with both arguments null.
        if (isLinkedEnabled()) {
            return parseComponents(getComponent().getComponentList());
        } else {
            return WgfValueUtils.newSimpleWgfValue(getComponent(), null, null);
        }
    }

    protected String getContainerElementType() {
        return "div";
    }

    protected String getContainerTitleElementType() {
        return "div";
    }
}
