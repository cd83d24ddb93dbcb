/*
 * Runs a servlet through service with mock request and response objects. Its handler echoes the
 * cleaned parameters back, or throws when a fail parameter is present.
 */
package it.wego.utils.json.servlet;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class JsonServletTest {
	private final JsonServlet servlet = new JsonServlet() {
		@Override
		protected Object handleJsonRequest(Map<String, Object> parameters) throws Exception {
			if (parameters.containsKey("fail")) {
				throw new IllegalArgumentException("bad request");
			}
			return parameters;
		}
	};

	private MockHttpServletResponse call(String method, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/json");
		// params alternate name and value; adding the same name twice gives it two values.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	public void answersRequestParametersAsJson() throws Exception {
		MockHttpServletResponse response = call("POST", "name", "è", "tag", "a", "tag", "b");
		assertEquals("application/json UTF-8", response.getContentType() + " " + response.getCharacterEncoding());
		// The single name value stays a plain string while the two tag values become a list; the è
		// checks that the body is UTF-8.
		assertEquals("{\"success\":true,\"data\":{\"name\":\"è\",\"tag\":[\"a\",\"b\"]}}", response.getContentAsString());
	}

	@Test
	public void exceptionBecomesErrorResponse() throws Exception {
		// The thrown message becomes message, and no data key is written.
		assertEquals("{\"success\":false,\"message\":\"bad request\"}", call("GET", "fail", "1").getContentAsString());
	}
}
