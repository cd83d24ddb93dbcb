/*
 * Renders a step wizard inside the component's labeled container. The container wraps a div with
 * class swMain. That div holds a tab list produced from a template, followed by one div per child
 * component that contains the child's rendering. A random namespace is passed to the tab template
 * and also used to build each step div's id. The smartWizard.js script is then given the swMain
 * div's id.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.collect.ImmutableMap;

import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import org.w3c.dom.Element;

/**
 * Gestione Smart Wizard. L'elemento radice del componente sarà
 * un div di classe "swMain".
 */
@WgfComponentHandler("it.wego.utils.wegoforms.base.SmartWizard")
public class SmartWizardHandler extends ContainerHandler {

	@Override
	public RenderingResult doRender() throws Exception {
		Element wizardContainer = getDocument().createElement("div");
		// The id is obtained before the anonymous result is built, because the script template
		// needs it.
		final String wizardContainerId = getIdForElement(wizardContainer);
		addClassToElement(wizardContainer, "swMain");
		
		// The namespace is new on every render, so two wizards on one page get different step ids.
		final String componentNs = getRandomId();

		// the whole main div
		return addComponentSignatureToResult(new BuilderDomRenderingResult(
				buildContainerElementWithLabel(),

				// ul + container div
				new BuilderDomRenderingResult(wizardContainer) {
					{
						// ul for tabs
						appendRawElement(renderTemplate("ftl/smartWizardTabs.ftl", 
								ImmutableMap.of("components", getComponent().getComponentList(), "componentNs", componentNs)));

						// div per ogni elemento dello stepped
						for(Component component : getComponent().getComponentList()) {
							Element componentWrapper = getDocument().createElement("div");
							// For example, namespace "abc" and order 2 give "abc_tabId_2". Two
							// children with the same order would get the same id.
							componentWrapper.setAttribute("id", componentNs + "_tabId_" + component.getOrder());
							
							// Each child is rendered through the form engine and appended in
							// component-list order.
							appendRenderingResultsTo(componentWrapper, FormEngine.getFormEngine().getRenderingResult(component));
							
							getHtmlDomElement().appendChild(componentWrapper);
						}

						getStringBuilderForStream("js").append(renderTemplate("js/smartWizard.js", 
								ImmutableMap.of("wizardContainerId", wizardContainerId)));
						
					}
				}));
	}

}
