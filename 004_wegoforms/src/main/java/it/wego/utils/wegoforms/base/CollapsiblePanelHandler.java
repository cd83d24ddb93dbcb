/*
 * Renders a container as an accordion. A random lowercase class is added to the title element and
 * used as the accordion header selector, and the component's accordion- prefixed attributes are
 * merged into the accordion config passed to the script.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.util.UUID;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.CollapsiblePanel")
public class CollapsiblePanelHandler extends ContainerHandler {

    /**
     * A new random value per handler instance; the same value serves as both the title class and
     * the header selector.
     */
    private final String collapsibleSpecialClass = UUID.randomUUID().toString().toLowerCase();

    @Override
    public RenderingResult doRender() throws Exception {

        return new AbstractHtmlBuilder.BuilderDomRenderingResult((AbstractHtmlBuilder.BuilderDomRenderingResult) super.doRender()) {

            {
                getStringBuilderForStream("js").append(CollapsiblePanelHandler.this.renderTemplate("collapsiblePanel.js", ImmutableMap.of(
                        "rootId", getAttribute("rootId"),
                        "accordionConfig", JsonBuilder.getGson().toJson(ImmutableMap.builder()
                        .putAll(CollapsiblePanelHandler.this.getComponent().getAttributesByPrefix("accordion-"))
                        .put("header", "." + collapsibleSpecialClass).build()
                        )
                )));
            }
        };
    }

    @Override
    protected Element buildContainerTitleElement() {
        Element element = super.buildContainerTitleElement();
        // The title must exist, since the accordion locates its headers through this class.
        Preconditions.checkNotNull(element);
        addClassToElement(element, collapsibleSpecialClass);
        return element;
    }
}
