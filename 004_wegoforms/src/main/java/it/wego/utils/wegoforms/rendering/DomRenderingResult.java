/*
 * Builds an HTML rendering result around a DOM element and serializes it to an HTML string on
 * demand. Child DOM results are adopted as child nodes, along with their streams and raw
 * fragments. Any other child is inserted as a UUID placeholder text node, and its string is kept
 * in a map and substituted after serialization, so raw HTML passes through without being parsed or
 * escaped. Child attributes are merged without overriding existing ones, and the root element's id
 * is published as the rootId attribute.
 */
package it.wego.utils.wegoforms.rendering;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import it.wego.utils.wegoforms.FormContext;

import java.io.StringWriter;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomRenderingResult extends HtmlRenderingResultImpl implements RenderingResult {

    private static final Logger logger = LoggerFactory.getLogger(DomRenderingResult.class);
    public static final String ROOT_ID = "rootId";
    private Element element;
    /**
     * Maps each placeholder key in the DOM to the raw string that replaces it in the serialized
     * HTML. It is filled from child results so their placeholders still resolve once their nodes
     * sit in this tree.
     */
    private final Map<String, String> rawElements = Maps.newHashMap();
    /**
     * Created lazily by getDocument; only the constructor without an element uses it, for the root
     * div. It is transient, so Java serialization skips it.
     */
    private transient Document document;
    /**
     * Script and style elements added by getHtmlDomElementIncludeCssAndJs. A later call refills
     * and reuses them, so they are not appended twice.
     */
    private Element jsWrapper;
    private Element cssWrapper;

    /**
     * Creates one empty document per instance on first use; a parser configuration failure becomes
     * an unchecked exception.
     */
    protected Document getDocument() {
        if (document == null) {
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException ex) {
                throw new RuntimeException(ex);
            }
        }

        return document;
    }

    /**
     * An existing id is reused; otherwise the first six characters of a random UUID are written
     * onto the element, so later calls return the same id.
     */
    public String getIdForElement(Element element) {
        String elementId = element.getAttribute(HTML_ID);
        if (Strings.isNullOrEmpty(elementId)) {
            element.setAttribute(HTML_ID, elementId = UUID.randomUUID().toString().substring(0, 6));
        }
        return elementId;
    }

    /**
     * Copy constructor: it shares the same root element and script and style elements with the
     * source, so DOM changes made through either result show in both. Attributes, streams and raw
     * elements are copied into this result's own maps.
     */
    public DomRenderingResult(DomRenderingResult domRenderingResult) {
        super(domRenderingResult);
        element = domRenderingResult.element;
        rawElements.putAll(domRenderingResult.rawElements);
        jsWrapper = domRenderingResult.jsWrapper;
        cssWrapper = domRenderingResult.cssWrapper;
    }

    /**
     * Roots the result in a new div made by this instance's own document and appends the given
     * results under it.
     */
    public DomRenderingResult(RenderingResult... renderingResults) {
        initWithElement(getDocument().createElement(HTML_DIV));
        appendRenderingResults(renderingResults);
    }

    public DomRenderingResult(Element element, RenderingResult... renderingResults) {
        initWithElement(element);
        appendRenderingResults(renderingResults);
    }

    public DomRenderingResult(Element element, Iterable<RenderingResult> renderingResults) {
        this(element, Iterables.toArray(renderingResults, RenderingResult.class));
    }

    public DomRenderingResult(Element element) {
        this(element, (Map) null);
    }

    /**
     * No children are appended. The map lets a caller supply placeholder keys already present in
     * the element's text.
     */
    public DomRenderingResult(Element element, @Nullable Map<String, String> rawElements) {
        initWithElement(element);
        if (rawElements != null) {
            this.rawElements.putAll(rawElements);
        }
    }

    /**
     * Gives the root an id and records it as rootId so callers can locate the element in the
     * rendered page.
     */
    private void initWithElement(Element element) {
        this.element = element;
        putAttribute(ROOT_ID, getIdForElement(element));
    }

    protected final void appendRenderingResults(RenderingResult... renderingResults) {
        appendRenderingResultsTo(element, renderingResults);
    }

    /**
     * adoptNode moves each child element into this tree rather than copying it, so the child
     * result's element now belongs here. Attributes are merged with overwrite off, so a value
     * already set here, such as rootId, is kept.
     */
    protected final void appendRenderingResultsTo(Element element, RenderingResult... renderingResults) {
        for (RenderingResult renderingResult : renderingResults) {
            if (renderingResult instanceof DomRenderingResult) {
                DomRenderingResult domRenderingResult = (DomRenderingResult) renderingResult;
                element.appendChild(element.getOwnerDocument().adoptNode(domRenderingResult.getHtmlDomElement()));
                rawElements.putAll(domRenderingResult.rawElements);
                appendAllStreams(domRenderingResult.getAllStreams());
            } else {
                // A non-DOM result contributes only its getResult string, through a placeholder;
                // its streams are not merged.
                appendRawElementTo(element, renderingResult.getResult());
            }

            putAttributes(renderingResult.getAttributes(), false);
        }

    }

    public boolean hasRawElements() {
        return !rawElements.isEmpty();
    }

    @Override
    public Element getHtmlDomElement() {
        return element;
    }

    /**
     * The element is serialized first and placeholders are replaced afterwards, so the transformer
     * never escapes raw fragments.
     */
    @Override
    public String getFormHtml() {
        return integrateWithRawElements(convertElementToHtmlString(getHtmlDomElement()));
    }

    protected String convertElementToHtmlString(Element htmlDomElement) {
        return convertElementToHtmlString(htmlDomElement, null);
    }

    /**
     * Output uses the HTML method with no XML declaration. Four-space indentation is switched on
     * only while debug logging is enabled, so output whitespace depends on the log level. A null
     * formContext means the current FormContext is consulted.
     */
    public static String convertElementToHtmlString(Element element, @Nullable FormContext formContext) {
        try {
            logger.debug("rendering element {} to html string", element);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "html");

            if (logger.isDebugEnabled()) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            }

            StringWriter stringWriter = new StringWriter();

            Map<String, String> toReplace = Maps.newLinkedHashMap();

            // When the context attribute outputUnencodedJavascript is "true" (any case), each
            // script body of a copy of the element is swapped for a UUID key before transforming
            // and restored in the string afterwards, so the element itself keeps its scripts.
            // Script text is then emitted as written instead of being escaped.
            if (Boolean.valueOf(String.valueOf(Objects.firstNonNull(formContext, FormContext.getFormContext()).<Object>getAttribute("outputUnencodedJavascript")))) {
                logger.debug("using raw javascript");
                element = (Element) element.cloneNode(true);
                XPath xPath = XPathFactory.newInstance().newXPath();
                NodeList nodes = (NodeList) xPath.evaluate("//script", element, XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    // A random key per script cannot clash with text already in the page, so the
                    // later replacement restores only that script's body.
                    String key = UUID.randomUUID().toString();
                    toReplace.put(key, node.getTextContent());
                    node.setTextContent(key);
                }
            }

            transformer.transform(new DOMSource(element),
                    new StreamResult(stringWriter));

            String html = stringWriter.toString();

            // Restoration is a plain string search, so each key is replaced wherever it appears in
            // the output.
            for (Map.Entry<String, String> entry : toReplace.entrySet()) {
                html = html.replace(entry.getKey(), entry.getValue());
            }

            return html;
        } catch (TransformerConfigurationException ex) {
            throw new RuntimeException(ex);
        } catch (TransformerException ex) {
            throw new RuntimeException(ex);
        } catch (XPathExpressionException ex) {
            throw new RuntimeException(ex);
        }
    }
    

    /**
     * Script and style elements go inside the root element, padded with blank lines. An empty JS
     * or CSS stream adds no element. Calling again moves the same elements to the end with the
     * current streams instead of adding new ones.
     */
    public Element getHtmlDomElementIncludeCssAndJs() {
        Element wrapperElement = element;
        String js = getFormJs();
        if (!Strings.isNullOrEmpty(js)) {
            if (jsWrapper == null) {
                jsWrapper = element.getOwnerDocument().createElement("script");
            }
            jsWrapper.setAttribute("type", "text/javascript");
            jsWrapper.setTextContent("\n\n" + js + "\n\n");
            wrapperElement.appendChild(jsWrapper);
        }

        String css = getFormCss();
        if (!Strings.isNullOrEmpty(css)) {
            if (cssWrapper == null) {
                cssWrapper = element.getOwnerDocument().createElement("style");
            }
            cssWrapper.setAttribute("type", "text/css");
            cssWrapper.setTextContent("\n\n" + css + "\n\n");
            wrapperElement.appendChild(cssWrapper);
        }


        if (wrapperElement != element) {
            wrapperElement.appendChild(getHtmlDomElement());
        }

        return wrapperElement;

    }

    /**
     * Unlike getFormHtml, this inserts script and style children into the root element before
     * serializing, and those children stay in the DOM afterwards.
     */
    @Override
    public String getFormHtmlIncludeCssAndJs() {
        return integrateWithRawElements(convertElementToHtmlString(getHtmlDomElementIncludeCssAndJs()));
    }

    protected Map<String, String> getRawElements() {
        return rawElements;
    }

    /**
     * A UUID contains only hex digits and hyphens, which HTML output does not escape, so the key
     * survives serialization unchanged until integrateWithRawElements swaps it.
     */
    protected void appendRawElementTo(Element element, String rawElement) {
        String key = UUID.randomUUID().toString();
        element.appendChild(element.getOwnerDocument().createTextNode(key));
        rawElements.put(key, rawElement);
    }

    protected void appendRawElement(String rawElement) {
        appendRawElementTo(element, rawElement);
    }

    /**
     * Each known key is swapped for its raw string. A key that does not occur in html leaves the
     * text unchanged.
     */
    protected String integrateWithRawElements(String html) {
        for (Map.Entry<String, String> entry : rawElements.entrySet()) {
            html = html.replace(entry.getKey(), entry.getValue());
        }

        return html;
    }
}
