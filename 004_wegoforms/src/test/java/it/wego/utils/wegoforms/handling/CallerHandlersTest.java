/*
 * Shows how a caller adds its own handlers to a FormContext. Components come from
 * CallerComponents.json under the callers prefix, and a Greeter bean registered with addHandlers
 * renders and answers actions for them. Handlers are found through class and method annotations
 * and method names. A BeanScanningHandlerRepository built from a bean reuses that bean, while one
 * built from a class makes a new instance for each lookup. The context is built once, in
 * @BeforeClass, for all tests.
 */
package it.wego.utils.wegoforms.handling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.common.base.Supplier;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.handling.repository.BeanScanningHandlerRepository;
import it.wego.utils.wegoforms.handling.repository.BeanScanningHandlerRepository.DelegateHandler;
import it.wego.utils.wegoforms.handling.repository.WgfHandlerRepository.Handler;
import it.wego.utils.wegoforms.localization.ResourceBundleLocalizationContext;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;
import it.wego.utils.wegoforms.rendering.RenderingResult;
import it.wego.utils.wegoforms.rendering.StringRenderingResult;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Handlers of the caller's own components (CallerComponents.json), added with FormContext.addHandlers.
 */
public class CallerHandlersTest {

	/**
	 * The class annotation ties Greeter to callers.Greeting; the test below also renders
	 * callers.LoudGreeting with it.
	 */
	@WgfComponentHandler("callers.Greeting")
	public static class Greeter extends WgfHandlerImpl implements ComponentRenderer {

		/**
		 * Set per instance, so Greeters built with different words answer differently.
		 */
		private final String word;

		public Greeter(String word) {
			this.word = word;
		}

		@WgfActionHandler("greet")
		public String greet() {
			// getParameter reads the request's who parameter and getIdShort drops the prefix: for
			// callers.Greeting with who=Bob this gives "Ciao Bob from Greeting".
			return word + " " + getParameter("who") + " from " + getComponent().getIdShort();
		}

		/**
		 * Requested as action shout on callers.LoudGreeting it answers, while for callers.Greeting
		 * a repository built on a Greeter finds no shout handler.
		 */
		@WgfActionHandler("callers.LoudGreeting")
		public String shout() {
			return word.toUpperCase();
		}

		@Override
		public RenderingResult doRender() {
			return new StringRenderingResult(word);
		}
	}

	// no class annotation: the default repository scans test classes too, and takes only annotated ones
	public static class CounterHandler {

		/**
		 * With no class annotation, component and action on the method name the target; count
		 * returns the handler bean itself so the test can compare instances.
		 */
		@WgfActionHandler(component = "callers.Greeting", action = "count")
		public Object count() {
			return this;
		}
	}

	public static class MixedHandler {

		/**
		 * value and action are both set, and the repository constructor rejects this with
		 * IllegalArgumentException.
		 */
		@WgfActionHandler(value = "greet", action = "greet")
		public void greet() {
		}
	}

	/**
	 * Shared by every test and built once in loadCallerComponentsAndHandlers.
	 */
	private static FormContext context;

	@BeforeClass
	public static void loadCallerComponentsAndHandlers() throws Exception {
		context = new FormContext();
		context.setLocalizationContext(new ResourceBundleLocalizationContext());
		// "callers." is the prefix under which this file's components are registered.
		context.addComponentRepository(ComponentRepository.newComponentRepository("callers.",
				CallerHandlersTest.class.getResource("/CallerComponents.json")));
		context.addHandlers(new Greeter("Ciao"));
	}

	private static Component component(String id) {
		return context.getComponentRepository().requireComponentById(id);
	}

	@Test
	public void callersActionOnCallersComponentRunsThroughPrintActionResult() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter(FormContext.ACTION_COMPONENT_PARAM, "callers.Greeting");
		request.addParameter(FormContext.ACTION_CODE_PARAM, "greet");
		request.addParameter("who", "Bob");
		MockHttpServletResponse response = new MockHttpServletResponse();
		context.newFormEngine().printActionResult(request, response);
		// printActionResult writes the handler's String result straight into the response body.
		assertEquals("Ciao Bob from Greeting", response.getContentAsString());
	}

	@Test
	public void rendererAndActionsAreFoundByAnnotationMethodNameAndParentComponent() throws Exception {
		assertEquals("Ciao", context.newFormEngine().withComponentId("callers.LoudGreeting").getResult());
		assertEquals("CIAO", context.newFormEngine().withComponentId("callers.LoudGreeting").withActionCode("shout").getActionResult().getResult());
		BeanScanningHandlerRepository repository = new BeanScanningHandlerRepository(new Greeter("Hi"));
		// null: a fresh repository on a Greeter has no shout handler for callers.Greeting.
		assertNull(repository.findHandlerSupplier(component("callers.Greeting"), "shout"));
		try {
			new BeanScanningHandlerRepository(MixedHandler.class);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void beanIsSharedWhileClassGivesANewInstanceForEachLookup() throws Exception {
		CounterHandler bean = new CounterHandler();
		Supplier<Handler> fromBean = new BeanScanningHandlerRepository(bean).findHandlerSupplier(component("callers.Greeting"), "count");
		// Two lookups through the same supplier both hand back the bean that was passed in.
		assertSame(bean, ((DelegateHandler) fromBean.get()).getBean());
		assertSame(bean, ((DelegateHandler) fromBean.get()).getBean());
		Supplier<Handler> fromClass = new BeanScanningHandlerRepository(CounterHandler.class).findHandlerSupplier(component("callers.Greeting"), "count");
		// When built from a class, each get creates a new handler instance.
		assertNotSame(((DelegateHandler) fromClass.get()).getBean(), ((DelegateHandler) fromClass.get()).getBean());
	}
}
