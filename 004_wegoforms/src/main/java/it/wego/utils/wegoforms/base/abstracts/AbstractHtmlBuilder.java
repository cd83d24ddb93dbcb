/*
 * Renders form components to HTML. It creates DOM elements in one Document shared through the form
 * context and decorates them with generated ids, CSS classes, merged inline styles, tooltips and
 * component signature attributes. It also renders FreeMarker templates against a model assembled
 * from the form context. Template lookup derives a name from the component, normalizes its
 * extension and folder, and loads it through a per-component cached Configuration, retrying on the
 * parent component when the file is missing. BuilderDomRenderingResult copies the builder's
 * accumulated JavaScript into each result when it is constructed, so script must be appended to
 * getJsStream before that.
 */
package it.wego.utils.wegoforms.base.abstracts;

import static com.google.common.base.Functions.toStringFunction;
import static com.google.common.base.Objects.equal;
import static com.google.common.base.Objects.firstNonNull;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.notNull;
import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;
import static com.google.common.collect.Maps.transformValues;
import static java.lang.Boolean.FALSE;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.base.ComponentHandler;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentUtils;
import it.wego.utils.wegoforms.object.beans.LinkedConstraint;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;
import it.wego.utils.wegoforms.rendering.ComponentRendererImpl;
import it.wego.utils.wegoforms.rendering.DomRenderingResult;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractHtmlBuilder extends ComponentRendererImpl implements ComponentHandler {

	/**
	 * Built from getClass(), so log lines carry the concrete subclass name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The key uses AbstractHtmlBuilder's name rather than getClass(), so every subclass reads and
	 * writes the same form-context attribute and therefore shares one Document.
	 */
	protected final String FORM_CONTEXT_DOCUMENT_ATTR = AbstractHtmlBuilder.class.getName() + ".document";

	/**
	 * Form-context boolean; when true, addComponentSignatureToElement adds neither the
	 * wgf-component class nor the data-wgf attributes.
	 */
	protected final String SKIP_COMPONENT_SIGNATURE = AbstractHtmlBuilder.class.getName() + ".SKIP_COMPONENT_SIGNATURE";

	/**
	 * Cached per builder instance after the first getDocument call.
	 */
	private Document document;

	protected @Nullable
	Object getParameter(String key) {
		return getFormContext().getInstanceDataValue(key);
	}

	protected @Nullable
	String getStringParameter(String key) {
		Object param = getParameter(key);
		// Non-null values are turned into text with String.valueOf, e.g. Integer 5 gives "5"; a
		// missing value stays null instead of becoming "null".
		return param == null ? null : String.valueOf(param);
	}

	protected Element buildTooltipIconElement() {
		Element element = getDocument().createElement("span");

		addClassToElement(element, "wgf-tooltip");

		// An empty string replaces a missing tooltip, so the title attribute is always present
		// here, unlike addTitleToElement, which skips components without a tooltip.
		String tooltip = nullToEmpty(getComponent().getDisplayTooltip());

		element.setAttribute("title", tooltip);

		return element;
	}

	public String createTooltipIcon() {
		return convertElementToHtmlString(buildTooltipIconElement());
	}

	/**
	 * Merges the existing style, the customStyle attribute and all css-* attributes into the style attribute.
	 */
	protected void addCustomStyleToElement(Element element) {
		StringBuilder stringBuilder = new StringBuilder();

		// Order is existing style, then customStyle, then each css- entry as "key:value". Each
		// part ends with "; ", e.g. style "color:red" and customStyle "margin:0" give "color:red;
		// margin:0; ".
		if (element.hasAttribute("style")) {
			stringBuilder.append(element.getAttribute("style")).append("; ");
		}

		String customStyle = getComponent().getAttributeString("customStyle");

		if (!Strings.isNullOrEmpty(customStyle)) {
			stringBuilder.append(customStyle).append("; ");
		}

		for (Entry<String, Object> entry : getComponent().getAttributesByPrefix("css-").entrySet()) {
			stringBuilder.append(entry.getKey()).append(":").append(entry.getValue().toString()).append("; ");
		}

		String style = stringBuilder.toString();

		// The style attribute is only written when something was collected, so unstyled elements
		// get no empty attribute.
		if (!style.isEmpty()) {
			element.setAttribute("style", style);
		}
	}

	protected Iterable<RenderingResult> getComponentsRenderingResults() {
		// Iterables.transform is a lazy view: components are rendered on each iteration, so
		// iterating the result twice renders them twice.
		return Iterables.transform(Iterables.filter(getComponent().getComponentList(), ComponentUtils.getConditionalComponentPredicate()),
				getFormEngine().getRenderingFunction());
	}

	public boolean isLinkedEnabled() {
		return isLinkedEnabled(getFormEngine(), getComponent());
	}

	/**
	 * Every linked constraint must be enabled, and the loop stops at the first disabled one; a
	 * component without constraints counts as enabled.
	 */
	public static boolean isLinkedEnabled(FormEngine formEngine, Component component) {
		for (LinkedConstraint linkedConstraint : component.getLinkedConstraints()) {
			if (!linkedConstraint.isEnabled(formEngine)) {
				return false;
			}
		}

		return true;
	}

	protected String convertElementToHtmlString(Element htmlDomElement) {
		return DomRenderingResult.convertElementToHtmlString(htmlDomElement, getFormContext());
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//						F R E E M A R K E R 
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final LoadingCache<Component, Configuration> ftlConfigurationByComponent = CacheBuilder.newBuilder().build(
			new CacheLoader<Component, Configuration>() {
				protected final Logger logger = LoggerFactory.getLogger(AbstractHtmlBuilder.class);

				// The cache is static, has no size limit or expiry, and is keyed by Component, so
				// each Configuration is built once per component key and reused by all builders.
				@Override
				public Configuration load(Component component) throws Exception {
					Configuration configuration;

					// With "provided", the Configuration comes from the current thread's form
					// context and is then cached for this component like any other.
					String templateConfiguration = (String) component.getAttribute("templateConfiguration");

					if (equal(templateConfiguration, "provided")) {
						configuration = (Configuration) FormContext.getLocalFormContext().getAttribute("freemarkerConfiguration");
					} else {

						configuration = new Configuration();

						String path = getNamespacePath(component);

						// Templates resolve relative to the component's classpath class, or
						// AbstractHtmlBuilder when none is set, under the namespace folder, e.g.
						// namespace "a.b" gives "/a/b".
						Class clazz = firstNonNull(component.getClasspath(), AbstractHtmlBuilder.class);

						logger.debug("ftl template path = {}, class = {} for component = {}",
								new Object[] { path, clazz, component });

						configuration.setClassForTemplateLoading(clazz, path);
					}

					return configuration;
				}

			});

	/**
	 * These type names serve both as file extensions and as folder prefixes in
	 * prepareTemplateName.
	 */
	public static final String FTL_TEMPLATE = "ftl";
	public static final String JS_TEMPLATE = "js";
	public static final String CSS_TEMPLATE = "css";

	protected Template requireTemplate(Component component, @Nullable String defaultTemplateName, @Nullable String type) {
		Template template = getTemplate(component, defaultTemplateName, type, true);

		// Throws NullPointerException with the component in the message when neither the component
		// nor any parent yields a template.
		checkNotNull(template, "ftl template not found for component = '%s'", component);

		return template;
	}

	protected @Nullable
	Template getTemplate(Component component, @Nullable String defaultTemplateName, @Nullable String type, boolean useTemplateData) {
		Configuration configuration = getConfiguration(component);

		// Inline template data wins over file lookup. It is only used once a template name
		// resolves, because a null name returns before it.
		String templateData = useTemplateData ? component.getTemplateData() : null;

		// An explicit defaultTemplateName overrides the component-derived name; Guava's
		// firstNonNull throws if both are null.
		String templateName = prepareTemplateName(firstNonNull(defaultTemplateName, getTemplateName(component)), type);

		// A null name means the name carries another type's extension, e.g. "x.css" requested as
		// ftl.
		if (templateName == null) {
			return null;
		}

		if (templateData != null) {
			return getTemplateFromString(templateData, configuration);
		} else {
			try {
				return configuration.getTemplate(templateName);
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before IOException. The retry recomputes the
				// parent's Configuration and template name, so the parent's namespace folder is
				// searched.
				if (component.hasParent()) {
					logger.debug("template not found for component = {} ({}), looking for parent", component, templateName);

					return getTemplate(component.getParent(), defaultTemplateName, type, useTemplateData);
				} else {
					return null;
				}
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	protected Configuration getConfiguration(Component component) {
		try {
			// Loader failures arrive wrapped in ExecutionException and are rethrown unchecked.
			return ftlConfigurationByComponent.get(component);
		} catch (ExecutionException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Hook for subclasses. Its entries are added last, and ImmutableMap's builder rejects
	 * duplicate keys, so they must not reuse any base model key.
	 */
	protected Map<String, Object> getTemplateModelExtraParams() {
		return Collections.emptyMap();
	}

	protected Map<String, Object> getTemplateModel() {
		FormContext formContext = FormContext.getFormContext();

		// Null-valued form-context attributes are filtered out because ImmutableMap rejects nulls.
		// An attribute named like a fixed key such as "component" or "api" makes build() throw
		// IllegalArgumentException. "component" and "form" both refer to the same component.
		return ImmutableMap.<String, Object>builder()
				.putAll(Maps.filterValues(formContext.getAttributes(), notNull()))
				.put("component", getComponent())
				.put("form", getComponent())
				.put("formContext", formContext)
				.put("api", this)
				.put("data", formContext.getInstanceData())
				.put("localization", formContext.getLocalizationContext())
				.put("ns", nullToEmpty(formContext.getRenderingNamespace()))
				.putAll(getTemplateModelExtraParams()).build();
	}

	/**
	 * Reachable from templates through the "api" entry, since the model exposes this builder.
	 */
	public Gson getGsonpp() {
		return JsonBuilder.getGsonPrettyPrinting();
	}

	protected Template getTemplateFromString(String templateData) {
		return getTemplateFromString(templateData, null);
	}

	protected Template getTemplateFromString(String templateData, @Nullable Configuration configuration) {
		try {
			// The template name is a name-based UUID of the text bytes, so identical text always
			// gets the same name. A fresh default Configuration is used when none is given.
			return new Template(UUID.nameUUIDFromBytes(templateData.getBytes()).toString(), new StringReader(templateData), firstNonNull(configuration,
					new Configuration()));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	protected String renderTemplate(String templateName) {
		return renderTemplate(templateName, null);
	}

	protected String renderTemplate(Template template) {
		return renderTemplate(template, null);
	}

	protected String prepareTemplateName(String templateName) {
		return prepareTemplateName(templateName, null);
	}

	protected @Nullable
	String prepareTemplateName(String templateName, @Nullable String type) {
		if (type == null) {
			// When no type is given, it is inferred from the name: ".js" gives js, ".css" gives
			// css, anything else gives ftl.
			type = templateName.endsWith("." + JS_TEMPLATE) ? JS_TEMPLATE : templateName.endsWith("." + CSS_TEMPLATE) ? CSS_TEMPLATE : FTL_TEMPLATE;
		}

		// A dot followed by 2 to 4 final characters counts as an extension. Examples: "field"
		// becomes "field.ftl"; "field.js" with no type stays as is; "field.css" with type ftl
		// returns null; "a.b" becomes "a.b.ftl".
		if (!templateName.matches(".*[.].{2,4}$")) {
			templateName += "." + type;
		} else if (!templateName.endsWith(type)) {
			return null;
		}

		// The type folder is prefixed only to bare names, e.g. "field.ftl" becomes
		// "ftl/field.ftl", while "forms/field" stays "forms/field.ftl".
		if (!templateName.contains("/")) {
			templateName = type + "/" + templateName;
		}

		return templateName;
	}

	protected String renderTemplate(String templateName, @Nullable Map model) {
		return renderTemplate(requireTemplate(getComponent(), templateName, null), model);
	}

	protected String renderTemplate(Template template, @Nullable Map model) {
		StringWriter stringWriter = new StringWriter();

		try {
			// A null or empty model means the base model alone. Otherwise the caller's entries are
			// appended, and a key that repeats a base key makes build() throw, so callers add
			// entries but cannot override base ones.
			if (model == null || model.isEmpty()) {
				model = getTemplateModel();
			} else {
				model = ImmutableMap.builder().putAll(getTemplateModel()).putAll(model).build();
			}

			// The guard keeps the JSON dump of the whole model from being built unless trace
			// logging is on.
			if (logger.isTraceEnabled()) {
				logger.trace("rendering template = {} with data = {}",
						template,
						JsonBuilder.getGsonPrettyPrinting().toJson(transformValues(model, toStringFunction())));
			}

			template.process(model, stringWriter);
		} catch (TemplateException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}

		return stringWriter.toString();
	}

	public Document getDocument() {
		// Resolution order is this instance's cache, then the form-context attribute, then a new
		// empty Document stored in the local form context. This lets all builders of one context
		// create nodes in the same document and append them to each other.
		if (document == null) {
			if ((document = (Document) getFormContext().getAttribute(FORM_CONTEXT_DOCUMENT_ATTR)) == null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

				DocumentBuilder builder;

				try {
					builder = factory.newDocumentBuilder();
					document = builder.newDocument();

					FormContext.getLocalFormContext().putAttribute(FORM_CONTEXT_DOCUMENT_ATTR, document);
				} catch (ParserConfigurationException ex1) {
					throw new RuntimeException(ex1);
				}
			}
		}

		return document;
	}

	public String buildActionUrl(@Nullable String action) {
		return getFormContext().buildActionUrl(action, getComponent());
	}

	public String buildRenderUrl(@Nullable String target) {
		return getFormContext().buildRenderUrl(target);
	}

	public String getRandomId() {
		// The first character is replaced with "x" when it is a digit, so the id starts with a
		// letter, then cut to 8 characters, e.g. "3f2a1b9c-..." gives "xf2a1b9c".
		return UUID.randomUUID().toString().replaceFirst("^[0-9]", "x").substring(0, 8);
	}

	private String rootElementId;

	public String getRootElementId() {
		// Generated once per builder instance, so repeated calls return the same id.
		if (this.rootElementId == null) {
			this.rootElementId = getRandomComponentId();
		}

		return this.rootElementId;
	}

	public String getRandomComponentId() {
		return getRandomId(getComponent().getName());
	}

	public String getRandomId(@Nullable String name) {
		String id = getRandomId();

		if (!nullToEmpty(name).isEmpty()) {
			// The name is stripped to letters, digits and underscores and prefixed, e.g.
			// "user.name" gives "username-xf2a1b9c".
			id = name.replaceAll("[^a-zA-Z0-9_]", "") + "-" + id;
		}

		return id;
	}

	public String addIdToElement(Element element) {
		// The element's own name attribute wins, and DOM returns "" for a missing attribute.
		// Otherwise the component name is used, and nullToEmpty keeps firstNonNull from receiving
		// two nulls. Any existing id is overwritten.
		String rawName = emptyToNull(firstNonNull(emptyToNull(element.getAttribute("name")), nullToEmpty(getComponent().getName())));

		String id = getRandomId(emptyToNull(rawName));

		element.setAttribute("id", id);

		return id;
	}

	public String getIdForElement(Element element) {
		String id = element.getAttribute("id");

		// An existing id is kept; a new one is generated and set only when the element has none.
		return isNullOrEmpty(id) ? addIdToElement(element) : id;
	}

	public void addClassAndStyleToElement(Element element, String extraClassName) {
		addCustomStyleToElement(element);

		addClassToElement(element, extraClassName, getComponent().getHtmlClasses());
	}

	public void addClassToElement(Element element, String... classNames) {
		// Classes are appended after the existing ones with a leading space, so an element without
		// classes ends up with e.g. " wgf-tooltip"; null or empty names are skipped.
		String res = nullToEmpty(element.getAttribute("class"));

		for (String className : classNames) {
			if (!isNullOrEmpty(className)) {
				res += " " + getClassNames(className);
			}
		}

		element.setAttribute("class", res);
	}

	public Element addTitleToElement(Element element) {
		// Both the title attribute and a tooltip icon child are added, and only when the component
		// has a non-empty tooltip.
		String title = emptyToNull(getComponent().getDisplayTooltip());

		if (title != null) {
			element.setAttribute("title", title);

			element.appendChild(buildTooltipIconElement());
		}

		return element;
	}

	public Element addComponentSignatureToElement(Element element) {
		// An absent flag counts as false, so the signature is added by default.
		if (!firstNonNull(getFormContext().getAttributeBoolean(SKIP_COMPONENT_SIGNATURE), FALSE)) {
			addClassToElement(element, "wgf-component");

			element.setAttribute("data-wgf-componentid", getComponent().getComponentId());
			element.setAttribute("data-wgf-componentname", getComponent().getName());
		}

		return element;
	}

	public BuilderDomRenderingResult addComponentSignatureToResult(BuilderDomRenderingResult domRenderingResult) {
		addComponentSignatureToElement(domRenderingResult.getHtmlDomElement());

		return domRenderingResult;
	}

	public Element buildElement(String tag, @Nullable String type, @Nullable String name, @Nullable String value) {
		Element element = getDocument().createElement(tag);

		// Empty type and name are skipped, but value is skipped only when null, so value="" can
		// still be set. An id is always added, based on the name when one is given.
		if (!isNullOrEmpty(type)) {
			element.setAttribute("type", type);
		}

		if (!isNullOrEmpty(name)) {
			element.setAttribute("name", name);
		}

		if (value != null) {
			element.setAttribute("value", value);
		}

		addIdToElement(element);

		return element;
	}

	@Override
	public ComponentRenderer getComponentRenderer() {
		try {
			// Returns a new instance of the concrete class, so per-instance state such as
			// jsStream, rootElementId and the cached document is not shared. Subclasses need an
			// accessible no-argument constructor, otherwise a RuntimeException is thrown.
			return this.getClass().newInstance();
		} catch (InstantiationException ex) {
			throw new RuntimeException(ex);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	protected static String getTokenForRawElement(String data, Map<String, String> rawElements) {
		// Stores data in the caller's map under a fresh random UUID and returns that UUID as the
		// token.
		final String token = UUID.randomUUID().toString();

		rawElements.put(token, data);
		return token;
	}

	/**
	 * As an inner class, each result is tied to its builder. Every constructor copies the
	 * builder's JavaScript as it is at that moment, so script appended afterwards is not included.
	 */
	public class BuilderDomRenderingResult extends DomRenderingResult implements RenderingResult {

		public BuilderDomRenderingResult(Element element) {
			super(element);

			getStringBuilderForStream(JS_TEMPLATE).append(AbstractHtmlBuilder.this.getJsStream());
		}

		public BuilderDomRenderingResult(Element element, @Nullable Map<String, String> rawElements) {
			super(element, rawElements);

			getStringBuilderForStream(JS_TEMPLATE).append(AbstractHtmlBuilder.this.getJsStream());
		}

		public BuilderDomRenderingResult(BuilderDomRenderingResult domRenderingResult) {
			super(domRenderingResult);

			getStringBuilderForStream(JS_TEMPLATE).append(AbstractHtmlBuilder.this.getJsStream());
		}

		public BuilderDomRenderingResult(RenderingResult... renderingResults) {
			super(renderingResults);

			getStringBuilderForStream(JS_TEMPLATE).append(AbstractHtmlBuilder.this.getJsStream());
		}

		public BuilderDomRenderingResult(Element element, RenderingResult... renderingResults) {
			super(element, renderingResults);

			getStringBuilderForStream(JS_TEMPLATE).append(AbstractHtmlBuilder.this.getJsStream());
		}

		public BuilderDomRenderingResult(Element element, Iterable<RenderingResult> renderingResults) {
			super(element, renderingResults);

			getStringBuilderForStream(JS_TEMPLATE).append(AbstractHtmlBuilder.this.getJsStream());
		}

		@Override
		public String getIdForElement(Element element) {
			return AbstractHtmlBuilder.this.getIdForElement(element);
		}

		@Override
		protected String convertElementToHtmlString(Element htmlDomElement) {
			return convertElementToHtmlString(htmlDomElement, null);
		}

		@Override
		protected Document getDocument() {
			return AbstractHtmlBuilder.this.getDocument();
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//						J S 
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private StringBuilder jsStream = new StringBuilder();

	/**
	 * Returns the live builder rather than a copy; appending to it feeds later
	 * BuilderDomRenderingResults.
	 */
	public StringBuilder getJsStream() {
		return jsStream;
	}

	public static final String CONFIRM_SUFFIX = "_confirm";

	protected String getTemplateName(Component component) {
		String templateName = component.getTemplateName();

		// Without an explicit template name, the idShort of the first solid parent (or the
		// component itself) is used with its first letter lowered, e.g. "TextField" gives
		// "textField".
		if (templateName == null) {
			templateName = StringUtils.uncapitalize(component.getFirstSolidParentIncludeSelf().getIdShort());
		}

		return templateName;
	}

	protected @Nullable
	String getComponentName() {
		return getComponent().getName();
	}

	protected String requireComponentName() {
		String componentName = getComponentName();

		// Throws IllegalArgumentException when the name is null or empty.
		checkArgument(!isNullOrEmpty(componentName), "component name cannot be null!");

		return componentName;
	}

	protected String getNamespacePath() {
		return getNamespacePath(getComponent());
	}

	protected static String getNamespacePath(Component component) {
		return "/" + component.getNamespace().replace(".", "/");
	}

}
