/*
 * Drives a FormEngine with spring-test mock requests and responses, as a servlet would. One case
 * renders a form from a FormHandler's data into a response and then parses a submit into a
 * MapBean. Another exposes request cookies, method, body, content type and locale as parameters. A
 * third parses multipart uploads and prints action results through either the writer or the output
 * stream. Every test builds fresh engines from one static FormContext, which is loaded once before
 * any test runs.
 */
package it.wego.utils.wegoforms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import it.wego.utils.wegoforms.data.MapBean;
import it.wego.utils.wegoforms.localization.ResourceBundleLocalizationContext;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

/**
 * Servlet requests and responses (spring-test mocks) handed to the engine as a servlet would.
 */
public class FormEngineRequestResponseTest {

	/**
	 * Shared by every test and filled only in loadPersonForm. Each test takes new engines from it
	 * through newFormEngine, so engine state does not carry between tests.
	 */
	private static FormContext context;

	@BeforeClass
	public static void loadPersonForm() throws Exception {
		context = new FormContext();
		// its own, so request locales stay off the shared default
		context.setLocalizationContext(new ResourceBundleLocalizationContext());
		// Loads the component ids in the JSON with the "request." prefix, which is why the tests
		// address them as "request.Person" and "request.photo".
		context.addComponentRepository(ComponentRepository.newComponentRepository("request.",
				FormEngineRequestResponseTest.class.getResource("/RequestHandlingForm.json")));
	}

	/**
	 * Its form data uses the flat key "address.city", while saveFormSubmit reads nested maps, so
	 * the handler shows both shapes the engine deals with.
	 */
	private static final FormHandler<String> PERSON_HANDLER = new FormHandler<String>() {
		public String getFormId() {
			return "request.Person";
		}

		public Object getFormData() {
			return ImmutableMap.of("name", "Ann", "address.city", "Milan");
		}

		public String saveFormSubmit(MapBean formBean) {
			// Raw casts: a submit without "phones" or "address" would make this line throw
			// NullPointerException rather than fail an assertion.
			Map<String, Map> phones = (Map) formBean.get("phones");
			// With name=Bob, address.city=Rome and phones.0.number=123, "phones" is a map keyed by
			// row "0" holding {number: 123}, so the result is "Bob Rome 123".
			return formBean.get("name") + " " + ((Map) formBean.get("address")).get("city") + " " + phones.get("0").get("number");
		}
	};

	/**
	 * The two parameters tell the engine which component's action to run and which action code to
	 * call on it.
	 */
	private static MockHttpServletRequest actionRequest(String componentId, String actionCode) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/person");
		request.addParameter(FormContext.ACTION_COMPONENT_PARAM, componentId);
		request.addParameter(FormContext.ACTION_CODE_PARAM, actionCode);
		return request;
	}

	@Test
	public void formOfACallersFormHandlerIsPrintedWithItsDataAndTheSubmittedRequestIsSaved() throws Exception {
		MockHttpServletResponse page = new MockHttpServletResponse();
		context.newFormEngine().withFormHandler(PERSON_HANDLER).printRenderingResult(page);
		assertTrue(page.getContentAsString().contains("name=\"name\" type=\"text\" value=\"Ann\""));
		assertTrue(page.getContentAsString().contains("name=\"address.city\" type=\"text\" value=\"Milan\""));

		MockHttpServletRequest submit = new MockHttpServletRequest("POST", "/person");
		submit.addParameter("name", "Bob");
		submit.addParameter("address.city", "Rome");
		submit.addParameter("phones.0.number", "123");
		// The parsed MapBean goes straight to saveFormSubmit, so the assertion checks the nesting
		// parseSubmit produces rather than any saving done by the engine.
		MapBean saved = context.newFormEngine().withFormHandler(PERSON_HANDLER).withRequest(submit).parseSubmit().toMapBean();
		assertEquals("Bob Rome 123", PERSON_HANDLER.saveFormSubmit(saved));
	}

	@Test
	public void requestParametersCookiesLocaleMethodAndBodyBecomeInstanceData() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("PUT", "/person");
		request.addParameter("name", "Ann");
		// The cookies are added as b then a, yet the expected value is "a=1; b=2", so they come
		// back sorted by name and joined with "; ".
		request.setCookies(new Cookie("b", "2"), new Cookie("a", "1"));
		request.addPreferredLocale(Locale.ITALY);
		request.setContentType("application/json");
		request.setContent("{\"x\":1}".getBytes(Charsets.UTF_8));
		FormEngine engine = context.newFormEngine().withRequest(request);
		assertEquals("Ann", engine.getParameter("name"));
		assertEquals("a=1; b=2", engine.getParameter(FormEngine.REQUEST_COOKIE));
		assertEquals("PUT", engine.getParameter(FormEngine.REQUEST_METHOD));
		assertEquals("{\"x\":1}", engine.getParameter(FormEngine.REQUEST_PAYLOAD));
		assertEquals("application/json", engine.getParameter(FormEngine.REQUEST_CONTENT_TYPE));
		// The request's preferred locale becomes the engine's localization locale, which is why
		// the context was given its own localization context.
		assertEquals(Locale.ITALY, engine.getLocalizationContext().getLocale());
	}

	@Test
	public void multipartUploadIsParsedIntoMultipartFileAndResultsGoToTheWriterOrTheOutputStream() throws Exception {
		MockHttpServletRequest upload = actionRequest("request.photo", "fileUpload");
		upload.setContentType("multipart/form-data; boundary=XyZ");
		upload.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.txt\"\r\n\r\nhello\r\n--XyZ--\r\n")
				.getBytes(Charsets.UTF_8));
		FormEngine engine = context.newFormEngine().withRequest(upload);
		assertArrayEquals("hello".getBytes(Charsets.UTF_8), (byte[]) engine.getParameter(FormEngine.MULTIPART_FILE));
		assertEquals("p.txt", engine.getParameter(FormEngine.MULTIPART_FILE_NAME));
		// a part above the in-memory size leaves no temporary file behind
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// Counts the existing upload_*.tmp files instead of expecting none, because other files in
		// the system temp directory may match.
		int tmpUploads = FileUtils.listFiles(tmp, new WildcardFileFilter("upload_*.tmp"), null).size();
		MockHttpServletRequest big = actionRequest("request.photo", "fileUpload");
		big.setContentType("multipart/form-data; boundary=XyZ");
		big.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"b.txt\"\r\n\r\n"
				+ Strings.repeat("x", 20000) + "\r\n--XyZ--\r\n").getBytes(Charsets.UTF_8));
		assertEquals(20000, ((byte[]) context.newFormEngine().withRequest(big).getParameter(FormEngine.MULTIPART_FILE)).length);
		assertEquals(tmpUploads, FileUtils.listFiles(tmp, new WildcardFileFilter("upload_*.tmp"), null).size());

		// JSON through the writer
		MockHttpServletResponse uploaded = new MockHttpServletResponse();
		// Forbidding the output stream makes any write to it fail, so the assertions below prove
		// that JSON goes through the writer.
		uploaded.setOutputStreamAccessAllowed(false);
		context.newFormEngine().printActionResult(upload, uploaded);
		assertEquals("application/json", uploaded.getContentType());
		// Pulls the fileId out of the JSON; if the pattern finds nothing, replaceFirst returns the
		// whole body unchanged and the download below gets a wrong id.
		String fileId = uploaded.getContentAsString().replaceFirst(".*\"fileId\":\"([^\"]+)\".*", "$1");

		// raw bytes through the output stream, with their detected content type
		MockHttpServletRequest download = actionRequest("request.photo", "fileDownload");
		download.addParameter("fileId", fileId);
		MockHttpServletResponse downloaded = new MockHttpServletResponse();
		// The reverse of the upload: here the writer is forbidden, so the downloaded bytes must go
		// through the output stream.
		downloaded.setWriterAccessAllowed(false);
		context.newFormEngine().printActionResult(download, downloaded);
		assertEquals("text/plain", downloaded.getContentType());
		assertEquals("hello", downloaded.getContentAsString());

		// Spring's multipart request brings its files already parsed
		MockMultipartHttpServletRequest springUpload = new MockMultipartHttpServletRequest();
		// The file is added under the field name "file", the same part name the raw multipart
		// bodies above use.
		springUpload.addFile(new MockMultipartFile("file", "q.txt", "text/plain", "hi".getBytes(Charsets.UTF_8)));
		engine = context.newFormEngine().withRequest(springUpload);
		assertArrayEquals("hi".getBytes(Charsets.UTF_8), (byte[]) engine.getParameter(FormEngine.MULTIPART_FILE));
		// The file name is read under the field name plus "_file_name".
		assertEquals("q.txt", engine.getParameter("file_file_name"));
	}
}
