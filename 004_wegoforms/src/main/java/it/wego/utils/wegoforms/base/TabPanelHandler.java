/*
 * Turns the container rendered by ContainerHandler into a tab panel. It marks the root with
 * wgf-tabPanel and builds a ul header with one link per child that passes the
 * conditional-component predicate. Each link points at the rootId attribute of that child's
 * rendering result. The header is placed first inside the root, and tabPanel.js is appended with
 * the root's id.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentUtils;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.TabPanel")
public class TabPanelHandler extends ContainerHandler {

    @Override
    public RenderingResult doRender() throws Exception {
        return new BuilderDomRenderingResult((BuilderDomRenderingResult) super.doRender()) {{
        	Element rootElement = getHtmlDomElement();
        	
        	addClassToElement(rootElement, "wgf-tabPanel");
        	String rootId = getIdForElement(rootElement);
        	Element headerElement = getDocument().createElement("ul");
            // Children rejected by the conditional predicate get no header entry.
            for(Component tab : Iterables.filter(getComponent().getComponentList(), ComponentUtils.getConditionalComponentPredicate())) {
            	Element liElement = getDocument().createElement("li");
            	addClassToElement(liElement, "wgf-tabHeader-li");
            	headerElement.appendChild(liElement);
            	
            	Element aElement = getDocument().createElement("a");
            	addClassToElement(aElement, "wgf-tabHeader-a");
            	liElement.appendChild(aElement);
            	// The child's rendering result is fetched from the form engine, and its rootId
            	// becomes the anchor target; for example, rootId "t1" gives href "#t1".
            	String tabId = (String) getFormEngine().getRenderingResult(tab).getAttribute("rootId");
				aElement.setAttribute("href", "#" + tabId);
            	String label = tab.getDisplayLabel();
				if(Strings.isNullOrEmpty(label)) {
					// A null or empty label falls back to a fixed placeholder text.
					label = "Descrizione non trovata";
				}
            	aElement.setTextContent(label);
            }
            // If the root has no children, getFirstChild is null, and DOM insertBefore then
            // appends the header at the end.
            rootElement.insertBefore(headerElement, rootElement.getFirstChild());
            getStringBuilderForStream("js").append(renderTemplate("js/tabPanel.js", ImmutableMap.of("rootId", rootId)));
		}};
    }

}
