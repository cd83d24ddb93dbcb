/*
 * Builds DomRenderingResult values from other results, from elements of a fresh DOM document and
 * from strings, and checks the HTML each one gives back.
 */
package it.wego.utils.wegoforms.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.wego.utils.wegoforms.FormContext;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomRenderingResultTest {

	private static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	@Test
	public void domResultsFromOtherDocumentsAreWrapped() {
		// The two inner results, each built on its own document, end up as sibling divs in the
		// outer one.
		String html = new DomRenderingResult(new DomRenderingResult(new StringRenderingResult("a")), new DomRenderingResult()).getFormHtml();

		assertTrue(html, html.contains("a</div><div"));
	}

	@Test
	public void rawFragmentIsAppendedToElementOfCallersDocument() throws Exception {
		String html = new DomRenderingResult(newDocument().createElement("p"), new StringRenderingResult("<b>x</b>")).getFormHtml();

		assertTrue(html, html.endsWith("><b>x</b></p>"));
	}

	@Test
	public void cssAndJsAreAddedOnceToElementOfCallersDocument() throws Exception {
		DomRenderingResult result = new DomRenderingResult(newDocument().createElement("p"));
		result.getJsStream().append("f();");

		String html = result.getFormHtmlIncludeCssAndJs();

		// A second call gives the same text, and the script element appears only once.
		assertEquals(html, result.getFormHtmlIncludeCssAndJs());
		assertEquals(1, html.split("<script").length - 1);
	}

	@Test
	public void unencodedJavascriptKeepsScriptBodyForLaterRendering() throws Exception {
		FormContext context = new FormContext();
		context.putAttribute(FormContext.OUTPUT_UNENCODED_JAVASCRIPT_ATTR, "true");
		Element div = newDocument().createElement("div");
		div.appendChild(div.getOwnerDocument().createElement("script")).setTextContent("a < b");

		// The first conversion must leave the script text intact, because the second still shows a
		// < b unescaped.
		DomRenderingResult.convertElementToHtmlString(div, context);

		assertEquals("<div><script>a < b</script></div>", DomRenderingResult.convertElementToHtmlString(div, context));
	}
}
