/*
 * Gives spring-test portlet mocks to PortletUtils and checks what a FormEngine gets from them.
 * parsePortletEnvironment supplies the component action URL, render URL building, the server name
 * and a Guice binding of the response. parsePortletResponse routes a rendering result to the
 * writer or the output stream, with its content type and headers. Each mock response throws from
 * the stream it should not be asked for.
 */
package it.wego.utils.wegoforms.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.google.inject.Guice;
import com.google.inject.Module;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.rendering.ByteArrayRenderingResult;
import it.wego.utils.wegoforms.rendering.StringRenderingResult;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.portlet.MimeResponse;
import javax.portlet.WindowStateException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceResponse;

/**
 * A portlet's render request and response (spring-test mocks) given to PortletUtils as FormEngine gives a portal's own.
 */
public class PortletUtilsTest {

	/**
	 * Shared by all tests, and each test makes its own engine from it.
	 */
	private static FormContext context;

	@BeforeClass
	public static void createContext() {
		context = new FormContext();
	}

	@Test
	public void portletEnvironmentGivesResourceActionUrlRenderUrlsServerNameAndTheResultsWriter() throws Exception {
		FormEngine engine = context.newFormEngine();
		MockRenderRequest request = new MockRenderRequest();
		request.setServerName("portal.example");
		MockRenderResponse response = new MockRenderResponse() {
			@Override
			public OutputStream getPortletOutputStream() {
				throw new IllegalStateException("the writer was expected");
			}
		};
		List<Module> injectionModules = Lists.newArrayList();
		PortletUtils.parsePortletEnvironment(engine, injectionModules, response);
		// The environment is passed one object per call, the response first and then the request.
		PortletUtils.parsePortletEnvironment(engine, injectionModules, request);

		assertEquals("http://localhost/mockportlet?resourceID=componentAction", engine.getAttribute(FormContext.COMPONENT_ACTION_URL));
		// A mode alone yields windowState normal, while mode:state such as view:maximized sets
		// both.
		assertEquals("http://localhost/mockportlet?urlType=render;windowState=normal;portletMode=edit", engine.buildRenderUrl("edit"));
		assertEquals("http://localhost/mockportlet?urlType=render;windowState=maximized;portletMode=view", engine.buildRenderUrl("view:maximized"));
		assertEquals("portal.example", engine.getParameter(FormEngine.REQUEST_SERVER_NAME));
		// The modules added while parsing bind MimeResponse to the same response object.
		assertSame(response, Guice.createInjector(injectionModules).getInstance(MimeResponse.class));

		StringRenderingResult json = new StringRenderingResult("{}", "application/json");
		json.setHttpHeader("Cache-Control", "no-cache");
		// It returns true for a portlet response, and printData then writes the string through the
		// writer with its content type and Cache-Control header.
		assertTrue(PortletUtils.parsePortletResponse(engine, json, response));
		engine.printData(json);
		assertEquals("application/json", response.getContentType());
		assertEquals("no-cache", response.getProperty("Cache-Control"));
		assertEquals("{}", response.getContentAsString());
	}

	@Test
	public void actionUrlAlreadySetIsKeptAndAnUnsupportedWindowStateFails() {
		FormEngine engine = context.newFormEngine().withComponentActionUrl("/act");
		PortletUtils.parsePortletEnvironment(engine, Lists.<Module> newArrayList(), new MockRenderResponse());
		// An action URL already set on the engine is not overwritten by parsing.
		assertEquals("/act", engine.getAttribute(FormContext.COMPONENT_ACTION_URL));
		try {
			engine.buildRenderUrl("view:huge");
			fail();
		} catch (RuntimeException ex) {
			// An unknown state such as huge is turned down by the portlet API, and its
			// WindowStateException comes back as the cause of a RuntimeException.
			assertTrue(ex.getCause() instanceof WindowStateException);
		}
	}

	@Test
	public void rawResultsGoToThePortletOutputStreamWithTheirHeadersAndNonPortletResponsesAreLeftAlone() throws Exception {
		FormEngine engine = context.newFormEngine();
		MockResourceResponse response = new MockResourceResponse() {
			@Override
			public PrintWriter getWriter() {
				throw new IllegalStateException("the output stream was expected");
			}
		};
		ByteArrayRenderingResult png = new ByteArrayRenderingResult(new byte[] { 1, 2 }, "image/png") {
			{
				putAttribute("html_header_Content-Disposition", "attachment");
				putAttribute("html_header_X-Kind", "picture");
				setHttpHeader("X-Kind", "image");
			}
		};
		assertTrue(PortletUtils.parsePortletResponse(engine, png, response));
		engine.printData(png);
		assertEquals("image/png", response.getContentType());
		assertEquals("attachment", response.getProperty("Content-Disposition"));
		// For X-Kind the setHttpHeader value wins over the attribute, while Content-Disposition
		// comes from the attribute alone.
		assertEquals("image", response.getProperty("X-Kind"));
		assertEquals(2, response.getContentAsByteArray().length);

		// A servlet response is not a portlet response, so parsePortletResponse declines it with
		// false.
		assertFalse(PortletUtils.parsePortletResponse(engine, png, new MockHttpServletResponse()));
	}
}
