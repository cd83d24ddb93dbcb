/*
 * Exercises the actions and renderings of the components in the ResourcesActions form, using the
 * engine, action, map and context helpers of ResourcesTestSupport. It covers select and
 * autocomplete data, file upload and download, the refusal of bad uploads, captcha reloads,
 * redirect, script and text blocks, ajax submits, and a component that fails to render. Each call
 * builds a new engine, so no test depends on another.
 */
package it.wego.utils.wegoforms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Suppliers;

import it.wego.utils.wegoforms.base.FileUploadHandler;
import it.wego.utils.wegoforms.data.FiltrableSupplier;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ResourcesActionsTest extends ResourcesTestSupport {

	@Override
	protected String formFile() {
		// Names the form definition the support class loads; the component ids passed to engine
		// are relative to it, as "ResourcesActions.ajax" in the ajax test shows.
		return "ResourcesActions";
	}

	@Test
	public void selectAndAutocompleteAnswerTheirData() {
		// The query "tw" keeps only the "Two" record, and total counts the matching records.
		assertEquals("{\"success\":true,\"total\":1,\"data\":[{\"value\":\"2\",\"label\":\"Two\"}]}", action(engine("pick"), "getSelectData", "query", "tw"));
		assertTrue(action(engine("pick"), "getSelectData", "value", "1").contains("\"total\":1,\"data\":[{\"value\":\"1\""));
		// With pageSize 1, page 2 returns the second record, while total still counts both
		// records.
		assertTrue(action(engine("pick"), "getSelectData", "page", "2", "pageSize", "1").contains("\"total\":2,\"data\":[{\"value\":\"2\""));
		// The supplier name is the component id followed by "_data".
		FormEngine auto = engine("auto").withDataSupplier("auto_data", Suppliers.ofInstance(Arrays.asList("k")));
		assertEquals("{\"success\":true,\"data\":[\"k\"]}", action(auto, "remoteAutocomplete", "term", "k"));
		// a filtrable supplier's record for the current value, with no blank option before it
		String html = engine("fauto").withInstanceDataValue("fauto", "1").withDataSupplier("fauto_data", new FiltrableSupplier<List<String>>() {
			public List<String> get() {
				return Arrays.asList("1", "2");
			}

			public List<String> getBy(Map data) {
				return get();
			}

			public List<String> getByValue(String value) {
				return Arrays.asList(value);
			}
		}).getResult();
		assertTrue(html, html.contains("name=\"fauto_text\" type=\"text\" value=\"1\""));
	}

	@Test
	public void fileUploadStoresTheFileAndDownloadsItBack() {
		// The uploaded name "C:/dir/a.txt" comes back as "a.txt", with the directory part dropped.
		String upload = action(engine("doc"), "fileUpload", "file", "hello".getBytes(), "file_file_name", "C:/dir/a.txt");
		Matcher fileId = Pattern.compile("\"fileId\":\"([^\"]+)\",\"fileName\":\"a.txt\"").matcher(upload);
		assertTrue(upload, fileId.find());
		// The download takes the fileId and fileName from instance data rather than from request
		// parameters.
		byte[] data = engine("doc").withInstanceData(map("fileId", fileId.group(1), "fileName", "a.txt"))
				.withActionCode("fileDownload").getActionResult().getData();
		assertArrayEquals("hello".getBytes(), data);
		String html = engine("doc").withInstanceDataValue("doc", new FileUploadHandler.FileDataImpl("a b.txt", data)).getResult();
		assertTrue(html, html.contains("name=\"doc_file_name\" value=\"a b.txt\"") && html.contains("wgfActionCode=fileUpload"));
		// The backreference \1 requires the download link to carry the same file id as the hidden
		// field; the name "a b.txt" appears in the link URL-encoded as a%20b.txt, with & escaped
		// as &amp;.
		assertTrue(html.matches("(?s).*name=\"doc_file_id\" value=\"([^\"]+)\".*wgfActionCode=fileDownload&amp;fileId=\\1&amp;fileName=a%20b.txt.*"));
		// an allowed type with a plus sign in it
		assertTrue(action(engine("svg"), "fileUpload", "file", "<?xml version=\"1.0\"?><svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(), "file_file_name", "a.svg").contains("\"fileId\""));
	}

	@Test
	public void fileUploadRefusesTooLargeWrongTypeAndTooWideImage() throws Exception {
		// The 13 bytes of "more than ten" exceed the size limit of "doc".
		assertEquals("The file exceeds the maximum size allowed", uploadError("doc", "more than ten".getBytes()));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// Even the first 10 bytes of the PNG are still detected as image/png, a type "doc" does
		// not allow.
		assertEquals("Unsupported file type = image/png", uploadError("doc", Arrays.copyOf(png.toByteArray(), 10)));
		// The image is 2 pixels wide, while "pic" allows a width of at most 1.
		assertEquals("The image is too wide, maximum width = 1", uploadError("pic", png.toByteArray()));
	}

	/**
	 * Returns the localized message of the IllegalArgumentException the upload throws; processText
	 * resolves the message keys in it, and an accepted upload fails the test.
	 */
	private String uploadError(String id, byte[] data) {
		try {
			action(engine(id), "fileUpload", "file", data, "file_file_name", "f");
		} catch (IllegalArgumentException ex) {
			return context.getLocalizationContext().processText(ex.getMessage());
		}
		throw new AssertionError("upload accepted");
	}

	@Test
	public void captchaReloadAnswersANewCaptcha() {
		String captcha = action(engine("cap"), "reloadCaptcha");
		assertTrue(captcha.startsWith("<div class=\" wf-captchawrapper\"><img src=\"data:image/jpg;base64,"));
		assertTrue(captcha.contains("name=\"cap-captchaId\""));
		assertTrue(engine("cap").getResult().contains("wgfActionCode=reloadCaptcha"));
	}

	@Test
	public void rendersRedirectScriptAndTextBlocks() {
		assertTrue(engine("redirect").getResult().contains("window.location.href = url;"));
		assertTrue(engine("redirect").getResult().contains("var url = 'http://localhost/next?a=a';"));
		String js = engine("js").getResult();
		// The backreference requires the script's init call to receive the same id as the div that
		// wraps it.
		assertTrue(js, js.matches("(?s)<div [^>]*id=\"(\\w+)\"><script type=\"text/javascript\">\\s*init\\('\\1'\\);.*"));
		assertTrue(engine("text").getResult().contains(">Hello</div>"));
		assertTrue(engine("html").getResult().contains("><b>bold</b></div>"));
	}

	@Test
	public void ajaxFormSubmitAnswersSuccessOrTheErrorMessage() {
		assertTrue(engine("ajax").getResult().contains("action=\"/act?a=a&amp;wgfActionComponentId=ResourcesActions.ajax&amp;wgfActionCode=ajaxFormSubmit\""));
		assertEquals("{\"success\":true}", action(engine("ajax"), "ajaxFormSubmit", "q", "1"));
		// The failure message is returned with its key unresolved, as
		// "$wgf.error.missingMandatoryField Q", followed by the field label.
		assertEquals("{\"success\":false,\"message\":\"$wgf.error.missingMandatoryField Q\"}", action(engine("ajax"), "ajaxFormSubmit", "q", ""));
	}

	@Test
	public void renderingErrorShowsTheMessageInPlaceOfTheComponent() {
		// The malformed JSON of component "bad" is reported in its place, and the rest of the
		// form, "still here", is still rendered.
		String html = engine("broken").getResult();
		assertTrue(html, html.contains("<div class=\"wgf-renderingErrorMessage\" data-wgf-originalcomponentid=\"ResourcesActions.bad\">"));
		assertTrue(html.contains("MalformedJsonException"));
		assertTrue(html.contains("still here"));
	}
}
