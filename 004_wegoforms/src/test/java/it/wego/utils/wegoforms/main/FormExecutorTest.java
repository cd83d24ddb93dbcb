/*
 * Starts the launcher's Jetty server on port 0 with a form from a JSON test resource and talks to
 * it through HttpURLConnection. GET / renders the form, POST /submit validates the fields into a
 * JSON answer, and /action runs a component action. Paths the form handler leaves go to a mounted
 * webapp, or otherwise answer 404. The last test calls main with arguments it rejects.
 */
package it.wego.utils.wegoforms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

/**
 * The launcher's Jetty server on a free port, and the argument rules of main that run before it
 * binds its fixed port.
 */
public class FormExecutorTest {

	/**
	 * Each test sets this from the connector's actual port, because port 0 lets the system choose
	 * a free one; request builds every URL from it.
	 */
	private static String baseUrl;

	/**
	 * Status and body, "404 ..." for example.
	 */
	private static String request(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(Charsets.UTF_8));
			out.close();
		}
		int status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream for statuses of 400 and above, so the body
		// is read from the error stream instead.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return status + " " + IOUtils.toString(in, Charsets.UTF_8);
	}

	private static String resourcePath(String name) throws Exception {
		// Turns the classpath resource URL into a file path, the form that main's -R argument is
		// given.
		return new File(FormExecutorTest.class.getResource(name).toURI()).getPath();
	}

	@Test
	public void serverRendersThePageParsesSubmitsAnswersActionsAndLeavesLibToTheNextHandler() throws Exception {
		FormContext context = new FormContext();
		context.addComponentRepository(ComponentRepository.newComponentRepository("test",
				FormExecutorTest.class.getResource("/FormExecutorForm.json")));
		context.putInstanceDataValue("name", "alice");
		Component form = context.getComponentRepository().requireComponentById("test.FormExecutorForm");
		Server server = FormExecutor.startJettyServer(0, form, context, false);
		try {
			baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();

			String page = request("GET", "/", null);
			assertTrue(page, page.startsWith("200 <form"));
			// The field is rendered as required, and it is filled with the instance value put on
			// the context.
			assertTrue(page, page.contains("name=\"name\" required=\"required\" type=\"text\" value=\"alice\""));
			assertTrue(page, page.contains("<option id=\"colour-"));
			assertTrue(page, page.contains(">Name \u540d\u524d (*)"));

			assertEquals("200 {\"success\":true}", request("POST", "/submit", "name=bob&colour=Red"));
			// A missing mandatory value still answers 200, with success false and the error key
			// followed by the field label.
			assertEquals("200 {\"success\":false,\"message\":\"$wgf.error.missingMandatoryField Name \u540d\u524d\"}",
					request("POST", "/submit", "name="));

			// getSelectData with query "re" returns the options containing it, Green then Red,
			// together with their total.
			assertEquals("200 {\"success\":true,\"total\":2,\"data\":[{\"value\":\"Green\",\"label\":\"Green\"},"
					+ "{\"value\":\"Red\",\"label\":\"Red\"}]}",
					request("GET", "/action?wgfActionComponentId=test.FormExecutorColour&wgfActionCode=getSelectData&query=re", null));

			// The form handler leaves /lib paths alone, and in this setup no later handler answers
			// them.
			assertTrue(request("GET", "/lib/jquery.js", null).startsWith("404 "));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aMountedWebappGetsOnlyWhatTheFormHandlerLeaves() throws Exception {
		File webapp = Files.createTempDir();
		Files.write("webapp", new File(webapp, "index.html"), Charsets.UTF_8);
		new File(webapp, "lib").mkdir();
		Files.write("lib", new File(webapp, "lib/x.txt"), Charsets.UTF_8);
		FormContext context = new FormContext();
		context.addComponentRepository(ComponentRepository.newComponentRepository("test",
				FormExecutorTest.class.getResource("/FormExecutorForm.json")));
		Server server = FormExecutor.startJettyServer(0, context.getComponentRepository().requireComponentById("test.FormExecutorForm"),
				context, webapp.toURI().toURL());
		try {
			baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			assertEquals("200 {\"success\":true}", request("POST", "/submit", "name=bob"));
			String page = request("GET", "/", null);
			// The form handler still owns / and /submit, so the webapp's index.html is not served
			// there, while /lib/x.txt falls through to the webapp.
			assertTrue(page, page.startsWith("200 <form") && !page.contains("webapp"));
			assertEquals("200 lib", request("GET", "/lib/x.txt", null));
		} finally {
			server.stop();
		}
	}

	@Test
	public void mainLoadsTheRepositoryAndTakesTheLastComponentIdBeforeBinding() throws Exception {
		try {
			// Of the three -C options the last one wins, so the error names test.Missing2 and not
			// test.Missing1.
			FormExecutor.main("-R=test:" + resourcePath("/FormExecutorForm.json"),
					"-C=test.Missing1", "-D=formUrl=http://localhost/submit", "-C=test.FormExecutorName", "-C=test.Missing2");
			fail("main started with a missing component");
		} catch (NullPointerException expected) {
			assertEquals("form component not found for id test.Missing2", expected.getMessage());
		}
		// -D and -A need a separator after the key.
		try {
			FormExecutor.main("-D=name");
			fail("-D without a value was accepted");
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}
}
