package it.wego.utils.wegoforms.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.handling.WgfHandlerImpl;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * SpringFormsContext.xml declares a FormContext and registers a component and a handler repository with the builders.
 */
public class SpringContextTest {

	public static class Welcome extends WgfHandlerImpl {

		@WgfActionHandler(component = "spring.Greeting", action = "welcome")
		public String welcome() {
			return "Welcome " + getParameter("who");
		}
	}

	private static ClassPathXmlApplicationContext applicationContext;

	@BeforeClass
	public static void startApplicationContext() {
		applicationContext = new ClassPathXmlApplicationContext("SpringFormsContext.xml");
	}

	@AfterClass
	public static void closeApplicationContext() {
		applicationContext.close();
	}

	@Test
	public void formContextOfTheApplicationContextRunsTheDeclaredRepositorysHandlerOnItsComponent() throws Exception {
		FormContext formContext = (FormContext) new ApplicationContextBeanProvider(applicationContext).apply(FormContext.class);
		assertSame(applicationContext.getBean("formContext"), formContext);
		assertNotNull(formContext.getComponentRepository().findComponentById("it.wego.utils.wegoforms.base.Form"));

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter(FormContext.ACTION_COMPONENT_PARAM, "spring.LoudGreeting");
		request.addParameter(FormContext.ACTION_CODE_PARAM, "welcome");
		request.addParameter("who", "Ann");
		MockHttpServletResponse response = new MockHttpServletResponse();
		formContext.newFormEngine().printActionResult(request, response);
		assertEquals("Welcome Ann", response.getContentAsString());
	}
}
