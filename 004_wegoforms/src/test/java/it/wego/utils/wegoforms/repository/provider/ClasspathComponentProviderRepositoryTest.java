package it.wego.utils.wegoforms.repository.provider;

import static it.wego.utils.wegoforms.repository.provider.ProviderComponentRepository.buildId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Inject;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentBuilder;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import org.junit.Test;

public class ClasspathComponentProviderRepositoryTest {

	private static final String PACKAGE = "it.wego.utils.wegoforms.repository.provider.";

	public static class GreetingProvider {

		@Inject
		private FormContext formContext;

		@WgfComponentProvider
		public Component greeting(String name, String label) {
			return ComponentBuilder.newComponentBuilder()
					.withParent(formContext.getComponentRepository().requireComponentById("#base.TextField"))
					.withAttribute("name", name).withAttribute("label", label).buildComponent();
		}

		@WgfComponentProvider("Farewell")
		public Component bye(String name) {
			return greeting(name, "Bye");
		}
	}

	private static FormContext newFormContextWithProviders() {
		FormContext formContext = new FormContext();
		formContext.addComponentRepository(new ClasspathComponentProviderRepository(PACKAGE));
		return formContext;
	}

	@Test
	public void builtProviderIdRendersTheComponentTheMethodReturnsForTheArguments() {
		String html = newFormContextWithProviders().newFormEngine()
				.withComponentId(buildId(PACKAGE + "Greeting", "town", "Home town")).getResult();
		assertTrue(html, html.contains("name=\"town\"") && html.contains("Home town"));
	}

	@Test
	public void providerIdsComeFromTheAnnotationOrTheMethodNameAndNeedAFormEngine() {
		FormContext formContext = newFormContextWithProviders();
		ComponentRepository repository = formContext.getComponentRepository();
		FormEngine formEngine = formContext.newFormEngine();
		formEngine.enableContext();
		try {
			assertEquals("Bye", repository.requireComponentById(buildId(PACKAGE + "Farewell", "x")).getLabel());
			try {
				repository.findComponentById(buildId(PACKAGE + "Bye", "x"));
				fail("no provider has that id");
			} catch (NullPointerException expected) {
			}
		} finally {
			formEngine.disableContext();
		}
		try {
			repository.findComponentById(buildId(PACKAGE + "Farewell", "x"));
			fail("providers run with a FormEngine on the thread");
		} catch (IllegalArgumentException expected) {
		}
	}
}
