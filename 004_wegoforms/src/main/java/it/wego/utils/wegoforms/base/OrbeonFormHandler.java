/*
 * Renders an iframe that opens an Orbeon page for the component, and finds the Form Builder page
 * that edits the component's form. The lookup posts an XML search to Orbeon's persistence service
 * and parses the XML reply. It picks the first document whose two summary details equal the app
 * and form names. getOrbeonFormEditorUrl turns that document's path into a full URL. The three
 * attribute getters read the component on each call.
 */
package it.wego.utils.wegoforms.base;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Renders an Orbeon form in an iframe. The settings come from the component attributes
 * orbeon-url, orbeon-app and orbeon-form; orbeon-path, when set, replaces the Form Runner page.
 */
@WgfComponentHandler("it.wego.utils.wegoforms.base.OrbeonForm")
public class OrbeonFormHandler extends AbstractHtmlBuilder {

	/**
	 * The form definitions Form Builder edits are the documents of app "orbeon", form "builder".
	 */
	private static final String BUILDER_SEARCH_PATH = "fr/service/persistence/search/orbeon/builder";
	private static final String BUILDER_EDIT_PATH = "fr/orbeon/builder/edit/";
	/**
	 * Ends in a slash so that a metadata element name, such as application-name, can be appended
	 * to form the query path.
	 */
	private static final String METADATA_PATH = "xh:head/xf:model[@id = 'fr-form-model']/xf:instance[@id = 'fr-form-metadata']/*/";

	public String getOrbeonUrl() {
		return getComponent().getAttributeString("orbeon-url");
	}

	public String getOrbeonForm() {
		return getComponent().getAttributeString("orbeon-form");
	}

	public String getOrbeonApp() {
		return getComponent().getAttributeString("orbeon-app");
	}

	/**
	 * Joins a path relative to orbeon-url, with or without a trailing slash, to it.
	 */
	protected static String resolveUrl(String orbeonUrl, String path) {
		// Exactly one slash joins the parts: base/ with /fr/x gives base/fr/x, and base with fr/x
		// gives the same.
		return StringUtils.removeEnd(orbeonUrl, "/") + "/" + StringUtils.removeStart(path, "/");
	}

	@Override
	public RenderingResult doRender() throws Exception {
		String path = getComponent().getAttributeString("orbeon-path");
		Element iframe = getDocument().createElement("iframe");
		// Without orbeon-path, the src is the new-form page fr/<app>/<form>/new under orbeon-url.
		iframe.setAttribute("src", resolveUrl(getOrbeonUrl(),
				path != null ? path : "fr/" + getOrbeonApp() + "/" + getOrbeonForm() + "/new"));
		addClassAndStyleToElement(iframe, "wgf-orbeonForm");
		return addComponentSignatureToResult(new BuilderDomRenderingResult(iframe));
	}

	/**
	 * Asks Orbeon's persistence search service for the Form Builder document of this app and form;
	 * null when there is none.
	 */
	@Nullable
	public String getOrbeonBuilderPathForThisForm() throws Exception {
		// The names are escaped because they go into XML text; the raw names are used when
		// matching the reply.
		String app = StringEscapeUtils.escapeXml10(getOrbeonApp());
		String form = StringEscapeUtils.escapeXml10(getOrbeonForm());
		String search = "<search><query/>"
				+ "<query path=\"" + METADATA_PATH + "application-name\" match=\"exact\" summary-field=\"true\">" + app + "</query>"
				+ "<query path=\"" + METADATA_PATH + "form-name\" match=\"exact\" summary-field=\"true\">" + form + "</query>"
				+ "<page-size>100</page-size><page-number>1</page-number></search>";

		// A POST with an XML body; an HTTP error status makes getInputStream throw, and the
		// exception reaches the caller.
		HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(getOrbeonUrl(), BUILDER_SEARCH_PATH)).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/xml");
		byte[] response;
		try {
			OutputStream outputStream = connection.getOutputStream();
			IOUtils.write(search, outputStream, "UTF-8");
			outputStream.close();
			InputStream inputStream = connection.getInputStream();
			response = IOUtils.toByteArray(inputStream);
			inputStream.close();
		} finally {
			// disconnect runs even when writing or reading fails.
			connection.disconnect();
		}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// External entities are turned off and entity references are not expanded, so parsing the
		// reply does not fetch outside content.
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		Document document = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(response));

		// The details follow the summary queries: application name, then form name.
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList documents = (NodeList) xpath.evaluate("/documents/document", document, XPathConstants.NODESET);
		for (int i = 0; i < documents.getLength(); i++) {
			Node node = documents.item(i);
			// detail[1] and detail[2] are compared as text; the first document that matches both
			// wins, even if more follow.
			if (getOrbeonApp().equals(xpath.evaluate("./details/detail[1]", node))
					&& getOrbeonForm().equals(xpath.evaluate("./details/detail[2]", node))) {
				// Example: a document named abc gives fr/orbeon/builder/edit/abc.
				return BUILDER_EDIT_PATH + xpath.evaluate("./@name", node);
			}
		}
		return null;
	}

	@Nullable
	@WgfActionHandler("ORBEON_FORM_EDITOR_URL")
	public String getOrbeonFormEditorUrl() throws Exception {
		String builderPath = getOrbeonBuilderPathForThisForm();
		// A null path passes straight through instead of producing a URL.
		return builderPath == null ? null : resolveUrl(getOrbeonUrl(), builderPath);
	}

}
