/*
 * Configures and runs a form component. A fluent builder sets the component, instance data,
 * locale, handlers and output targets on the inherited form context. An action code then picks a
 * handler from the handler repository, and the handler's output becomes a RenderingResult.
 * Requests and responses are read reflectively through bean properties, so their parameters,
 * uploaded files, body, method and cookies become instance data. RENDERING_ACTION results are
 * cached by component id and explicit name, and most operations run between enableContext and
 * disableContext.
 */
package it.wego.utils.wegoforms;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.name.Named;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.data.DataProvider;
import it.wego.utils.wegoforms.handling.HandlerUtils;
import it.wego.utils.wegoforms.handling.repository.WgfHandlerRepository;
import it.wego.utils.wegoforms.localization.LocalizationContext;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.parsing.WgfValue;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;
import it.wego.utils.wegoforms.portlet.PortletUtils;
import it.wego.utils.wegoforms.rendering.RawRenderingResult;
import it.wego.utils.wegoforms.rendering.RenderingResult;
import it.wego.utils.wegoforms.rendering.RenderingResultUtils;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.servlet.http.Cookie;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormEngine extends FormContext {

	/**
	 * reserved request parameter names
	 */
	public static final String REQUEST_PAYLOAD = "REQUEST_PAYLOAD";
	/**
	 * REQUEST_PAYLOAD holds the body as text decoded with the request's character encoding, and
	 * this key holds the same body as raw bytes; both are filled only when the request exposes
	 * encoding, content type, length and an input stream.
	 */
	public static final String REQUEST_PAYLOAD_BINARY = "REQUEST_PAYLOAD_BINARY";
	public static final String REQUEST_METHOD = "REQUEST_METHOD";
	public static final String REQUEST_COOKIE = "REQUEST_COOKIE";
	public static final String REQUEST_SERVER_NAME = "REQUEST_SERVER_NAME";
	public static final String REQUEST_CONTENT_TYPE = "REQUEST_CONTENT_TYPE";
	public static final String REQUEST_CHARACTER_ENCODING = "REQUEST_CHARACTER_ENCODING";
	/**
	 * Every uploaded file overwrites these two keys, so after several files they hold the last one
	 * processed; each file also keeps its own field key and field key + "_file_name".
	 */
	public static final String MULTIPART_FILE = "MULTIPART_FILE";
	public static final String MULTIPART_FILE_NAME = "MULTIPART_FILE_NAME";

	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Component to run; parsing and action handling require it, and getActionResult looks it up
	 * from ACTION_COMPONENT_PARAM when it is still null.
	 */
	private Component component;
	/**
	 * When null, getActionResult reads it from ACTION_CODE_PARAM, falling back to the default
	 * action if that value is empty.
	 */
	private String actionCode;
	/**
	 * Output targets are set directly or taken from the response by grabOutputFromResponse;
	 * transient keeps them out of Java serialization.
	 */
	private transient Writer writer;
	private transient OutputStream outputStream;
	/**
	 * Raw response object; printData falls back to it when neither a writer nor an output stream
	 * is set.
	 */
	private transient Object response;
	/**
	 * Extra Guice modules; getInjector adds them as a child injector, and portlet parsing receives
	 * the same list.
	 */
	@Inject(optional = true) @Named("injectionModules")
	private List<Module> injectionModules = Lists.newArrayList();
	/**
	 * Optional injection: when no binding exists, the field stays null until getRenderingContext
	 * creates a cache lazily.
	 */
	@Inject(optional = true)
	private RenderingContext renderingContext;
	/**
	 * Bean property names read or written through commons-beanutils on request and response
	 * objects; for example, "parameterMap" resolves to getParameterMap().
	 */
	private static final String CHARACTER_ENCODING = "characterEncoding";
	private static final String CONTENT_TYPE = "contentType";
	private static final String CONTENT_LENGTH = "contentLength";
	private static final String INPUT_STREAM = "inputStream";
	private static final String PORTLET_INPUT_STREAM = "portletInputStream";
	private static final String PARAMETER_MAP = "parameterMap";
	private static final String METHOD = "method";
	private static final String COOKIES = "cookies";
	private static final String LOCALE = "locale";
	private static final String NAMESPACE = "namespace";
	private static final String CONTEXT_PATH_PROPERTY = "contextPath";

	/**
	 * Provides a copy of the module list, so changes to the returned list leave this engine's list
	 * untouched.
	 */
	@Provides
	@Named("injectionModules")
	private List<Module> getInjectionModules() {
		return Lists.newArrayList(injectionModules);
	}

	/**
	 * Child contexts get the same handler repository as this engine.
	 */
	@Override
	protected WgfHandlerRepository getChildHandlerRepository() {
		return getHandlerRepository();
	}

	/**
	 * Swapping in an empty cache makes later RENDERING_ACTION calls run their handlers again
	 * instead of returning stored results.
	 */
	public FormEngine discardCache() {
		renderingContext = new RenderingContext();
		return this;
	}

	/**
	 * getActionResult always goes through this method, so it never sees a null cache.
	 */
	@Provides
	private RenderingContext getRenderingContext() {
		if (renderingContext == null) {
			renderingContext = new RenderingContext();
		}
		return renderingContext;
	}

	/**
	 * Renders the component in a fresh engine from newFormEngine, leaving this engine's component
	 * and action code unchanged.
	 */
	public String getComponentResult(String componentId) {
		return newFormEngine().withComponentId(componentId).getResult();
	}

	/**
	 * The editor id comes from the component's componentEditor attribute, or
	 * DefaultComponentEditor when that attribute is absent.
	 */
	public FormEngine prepareComponentEditorForComponent() {
		return prepareComponentEditorForComponent("componentEditor", "it.wego.utils.wegoforms.editor.DefaultComponentEditor");
	}

	public FormEngine prepareSimpleComponentEditorForComponent() {
		return prepareComponentEditorForComponent("simpleComponentEditor", "it.wego.utils.wegoforms.editor.DefaultComponentEditor");
	}

	/**
	 * A component must be set beforehand. It is saved in a local first because withComponent later
	 * overwrites the field. The component, its attributes and "thisComponent" are added as
	 * instance data, and then the editor becomes the engine's component.
	 */
	private FormEngine prepareComponentEditorForComponent(String componentEditorAttribute, String componentEditorDefault) {
		Preconditions.checkNotNull(component, "must supply a component object");
		Component thisComponent = component;
		Component componentEditor = getComponentRepository().requireComponentById(
				(String) Objects.firstNonNull(thisComponent.getAttribute(componentEditorAttribute), componentEditorDefault));

		return
				withInstanceData(thisComponent).
				withInstanceData(thisComponent.getAllAttributes()).
				withInstanceDataValue("thisComponent", thisComponent).
				withComponent(componentEditor);
	}

	@Nullable
	public Component getComponent() {
		return component;
	}

	/**
	 * Cache keyed two ways: by component id for every stored result, and by name only for
	 * components with an explicit name.
	 */
	private static class RenderingContext {

		private final Map<String, RenderingResult> renderingResultsById = Maps.newHashMap();
		private final Map<String, RenderingResult> renderingResultFieldsByName = Maps.newHashMap();

		/**
		 * The name wins whenever getName is non-empty, otherwise the id is used; two components
		 * sharing an explicit name therefore share one entry.
		 */
		@Nullable
		public RenderingResult getRenderingResult(Component component) {

			if (!Strings.isNullOrEmpty(component.getName())) {
				return renderingResultFieldsByName.get(component.getName());
			} else {
				return renderingResultsById.get(component.getId());
			}

		}

		@Nullable
		public RenderingResult getRenderingResultByComponentId(String componentId) {
			return renderingResultsById.get(componentId);
		}

		/**
		 * Always stores by id; a later component with the same explicit name overwrites the name
		 * entry.
		 */
		public void putRenderingResult(Component component, RenderingResult renderingResult) {
			if (component.hasExplicitName()) {
				renderingResultFieldsByName.put(component.getName(), renderingResult);
			}
			renderingResultsById.put(component.getId(), renderingResult);
		}

	}

	/**
	 * Only logs creation; all state is configured afterwards through the with... methods.
	 */
	protected FormEngine() {
		logger.debug("created new formEngine {}", this);
	}

	/**
	 * Used by getComponentResult, getRenderingFunction and error rendering so each nested render
	 * gets its own engine state.
	 */
	@Override
	public FormEngine newFormEngine() {
		return super.newFormEngine();
	}

	public FormEngine withNamespace(String namespace) {
		setRenderingNamespace(namespace);
		return this;
	}

	public FormEngine withForm(Component form) {
		return withComponent(form);
	}

	public FormEngine withComponent(Component component) {
		Preconditions.checkNotNull(component, "component cannot be null");
		this.component = component;
		return this;
	}

	/**
	 * Enables the context around the repository lookup and disables it in finally, even when
	 * requireComponentById throws.
	 */
	public FormEngine withComponentId(String componentId) {
		enableContext();
		try {
			return withComponent(getComponentRepository().requireComponentById(componentId));
		} finally {
			disableContext();
		}
	}

	public FormEngine withComponentActionUrl(String url) {
		return withAttribute(COMPONENT_ACTION_URL, url);
	}

	public boolean hasComponentActionUrl() {
		return getAttribute(COMPONENT_ACTION_URL) != null;
	}

	/**
	 * Throws RuntimeException when the local context is absent or is a plain FormContext rather
	 * than a FormEngine.
	 */
	public static FormEngine getFormEngine() {
		FormContext formContext = getLocalFormContext();
		if (formContext instanceof FormEngine) {
			return (FormEngine) formContext;
		}
		throw new RuntimeException("missing form engine!!");
	}

	/**
	 * Each call creates a new engine, so rendering one component does not alter this engine's
	 * component or action code.
	 */
	public Function<Component, RenderingResult> getRenderingFunction() {
		return new Function<Component, RenderingResult>() {
			public RenderingResult apply(Component input) {
				return newFormEngine().getRenderingResult(input);
			}
		};
	}

	public FormEngine withLocale(Locale locale) {
		setLocale(locale);
		return this;
	}

	public FormEngine withComponentRepository(ComponentRepository componentRepository) {
		addComponentRepository(componentRepository);
		return this;
	}

	public FormEngine withInstanceData(@Nullable Object data) {
		addInstanceData(data);
		return this;
	}

	public FormEngine withInstanceDataValue(String key, Object value) {
		putInstanceDataValue(key, value);
		return this;
	}

	/**
	 * Loads the handler's form by id, then adds its data as instance data.
	 */
	public FormEngine withFormHandler(FormHandler formHandler) {
		return withComponentId(formHandler.getFormId()).withInstanceData(formHandler.getFormData());
	}

	public FormEngine withAttribute(String key, Object value) {
		putAttribute(key, value);
		return this;
	}

	public FormEngine withHandlers(Object... beansOrClasses) {
		addHandlers(beansOrClasses);
		return this;
	}

	public FormEngine withLocalizationContext(LocalizationContext localizationContext) {
		setLocalizationContext(localizationContext);
		return this;
	}

	public FormEngine withActionCode(String actionCode) {
		this.actionCode = actionCode;
		return this;
	}

	/**
	 * Keeps the response for printData and also reads its bean properties, such as locale and
	 * namespace, like any environment.
	 */
	public FormEngine withResponse(Object response) {
		this.response = response;
		return withEnvironment(response);
	}

	public FormEngine withRequest(Object request) {
		return withEnvironment(request);
	}

	public FormEngine withOutputStream(OutputStream out) {
		this.outputStream = out;
		return this;
	}

	public FormEngine withWriter(Writer writer) {
		this.writer = writer;
		return this;
	}

	/**
	 * Binds this very engine in Guice, so handlers created through the injector receive the
	 * current engine.
	 */
	@Provides
	private FormEngine provideThisFormEngine() {
		return this;
	}

	/**
	 * Builds a new child injector on every call, adding injectionModules on top of the parent's
	 * bindings.
	 */
	@Override
	public Injector getInjector() {
		return super.getInjector().createChildInjector(injectionModules);
	}

	public FormEngine withDataProvider(DataProvider dataProvider) {
		setDataProvider(dataProvider);
		return this;
	}

	/**
	 * Wraps the single supplier in a one-entry DataProvider.
	 */
	public FormEngine withDataSupplier(String key, Supplier supplier) {
		return withDataProvider(new DataProvider(Collections.singletonMap(key, supplier)));
	}

	public FormEngine withDataSupplier(String key, Function function) {
		return withDataProvider(new DataProvider(Collections.singletonMap(key, function)));
	}

	/**
	 * Raw parameters are cleaned by JsonBuilder and added as instance data before parsing.
	 */
	public WgfValue parseSubmit(Map data) {
		return withInstanceData(JsonBuilder.cleanParametersMap(data)).parseSubmit();
	}

	/**
	 * Runs the component's PARSING_ACTION handler and converts its return value into a WgfValue;
	 * the context is disabled in finally.
	 */
	public WgfValue parseSubmit() {
		Preconditions.checkNotNull(component);
		enableContext();
		try {
			return WgfValueUtils.fromObject(
					HandlerUtils.safeHandler(
					getHandlerRepository().requireHandler(component, "PARSING_ACTION")).
					handle());
		} finally {
			disableContext();
		}
	}

	/**
	 * Turns the three reflective exceptions of PropertyUtils into RuntimeException; the cast is
	 * unchecked, so a wrong T fails with ClassCastException at the caller.
	 */
	private static <T> T getPropertyUnchecked(Object bean, String property) {
		try {
			return (T) PropertyUtils.getProperty(bean, property);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		} catch (InvocationTargetException ex) {
			throw new RuntimeException(ex);
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same exception wrapping as getPropertyUnchecked, for writes.
	 */
	private static <T> void setPropertyUnchecked(Object bean, String property, T value) {
		try {
			PropertyUtils.setProperty(bean, property, value);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		} catch (InvocationTargetException ex) {
			throw new RuntimeException(ex);
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A null environment is ignored. Locale and namespace are read first, then request data, and
	 * portlet-specific parsing runs last.
	 */
	public FormEngine withEnvironment(@Nullable Object environment) {
		if (environment == null) {
			return this;
		}
		parseBasicEnvironment(environment);
		parseRequestEnvironment(environment);
		parseEnvironmentIfPortletResponse(environment);
		return this;
	}

	/**
	 * Checks the concrete class's package by name, without referencing any portlet type.
	 */
	private static boolean isBeanFromPortlet(Object bean) {
		return bean.getClass().getName().startsWith("javax.portlet.") || bean.getClass().getName().startsWith("com.liferay.");
	}

	private void parseEnvironmentIfPortletResponse(final Object environment) {
		if (isBeanFromPortlet(environment)) {
			PortletUtils.parsePortletEnvironment(this, injectionModules, environment);
		}
	}

	/**
	 * Each property is applied only if readable and non-null; a locale given as a string such as
	 * "it_IT" is converted by LocaleUtils.toLocale.
	 */
	private void parseBasicEnvironment(final Object environment) {
                if (PropertyUtils.isReadable(environment, LOCALE)) {
			Object locale = getPropertyUnchecked(environment, LOCALE);
			if (locale != null) {
				if (locale instanceof Locale) {
					setLocale((Locale) locale);
				} else {
					setLocale(LocaleUtils.toLocale(locale.toString()));
				}
				logger.debug("environment locale = {}", locale);
			}
		}
		if (PropertyUtils.isReadable(environment, NAMESPACE)) {
			Object namespace = getPropertyUnchecked(environment, NAMESPACE);
			if (namespace != null) {
				setRenderingNamespace(namespace.toString());
				logger.debug("environment namespace = {}", namespace);
			}
		}
                if (PropertyUtils.isReadable(environment, CONTEXT_PATH_PROPERTY)) {
                    String contextPath = getPropertyUnchecked(environment, CONTEXT_PATH_PROPERTY);
		    logger.debug("environment contextPath = {}", contextPath);
                    putAttribute(CONTEXT_PATH_PROPERTY, contextPath);
                }

        }

        /**
         * Parameters and files go into a fresh map that is added as instance data only at the end,
         * while payload, method and cookies are stored as separate values.
         */
        private void parseRequestEnvironment(Object request) {
			Map params = Maps.newHashMap();
			if (PropertyUtils.isReadable(request, PARAMETER_MAP)) {
				Map<String, String[]> parameterMap = getPropertyUnchecked(request, PARAMETER_MAP);
				params.putAll(JsonBuilder.cleanParametersMap(parameterMap));
			}
			// Multipart requests exposing fileMap give each file's bytes and name through "bytes"
			// and "originalFilename"; for example, field "doc" with a.pdf yields doc -> bytes and
			// doc_file_name -> "a.pdf".
			if (PropertyUtils.isReadable(request, "fileMap")) {
				final Map<String, Object> fileMap = getPropertyUnchecked(request, "fileMap");
				for (Map.Entry entry : fileMap.entrySet()) {
					String key = entry.getKey().toString();
					byte[] data = getPropertyUnchecked(entry.getValue(), "bytes");
					String fileName = getPropertyUnchecked(entry.getValue(), "originalFilename");
					params.put(key, data);
					params.put(key + "_file_name", fileName);
					params.put(MULTIPART_FILE, data);
					params.put(MULTIPART_FILE_NAME, fileName);
					logger.debug("loading mimeRequest param {} = '{}' ({} bytes)", new Object[]{key, fileName, data.length});
				}
			}
			// The body is read only when encoding, content type, length and either a servlet or a
			// portlet input stream are all readable.
			if (PropertyUtils.isReadable(request, CHARACTER_ENCODING) && PropertyUtils.isReadable(request, CONTENT_TYPE) && PropertyUtils.isReadable(request, CONTENT_LENGTH) && (PropertyUtils.isReadable(request, INPUT_STREAM) || PropertyUtils.isReadable(request, PORTLET_INPUT_STREAM))) {
				try {
					// Create a factory for disk-based file items
					FileItemFactory factory = new DiskFileItemFactory();
					// Create a new file upload handler
                    ServletFileUpload upload = new ServletFileUpload(factory);
					// the request body is read only once and cached, so that it can be consumed more than once
					final byte[][] requestData = new byte[1][];
					// Adapter that presents the bean to commons-fileupload; each getter reads the
					// bean property on every call.
					RequestContext requestContext = new RequestContext() {

						@Override
                                                public String getCharacterEncoding() {
                                                    return getPropertyUnchecked(request, CHARACTER_ENCODING);
                                                }

						@Override
                                                public String getContentType() {
                                                    return getPropertyUnchecked(request, CONTENT_TYPE);
                                                }

						public int getContentLength() {
                                                    return getPropertyUnchecked(request, CONTENT_LENGTH);
                                                }

						@Override
						public InputStream getInputStream() throws IOException {
							// The first call reads the stream into requestData[0], and every call
							// returns a new ByteArrayInputStream over that array, so multipart
							// parsing, the text payload and the binary payload each see the full
							// body.
							synchronized (requestData) {
								if (requestData[0] == null) {
									requestData[0] = IOUtils.toByteArray(
											PropertyUtils.isReadable(request, INPUT_STREAM)?
											(InputStream) getPropertyUnchecked(request, INPUT_STREAM)
											: (InputStream) getPropertyUnchecked(request, PORTLET_INPUT_STREAM)
											);
								}
								return new ByteArrayInputStream(requestData[0]);
							}
						}
					};
					// a request with a fileMap (Spring's multipart requests) was parsed already above
					if (!PropertyUtils.isReadable(request, "fileMap") && ServletFileUpload.isMultipartContent(requestContext)) {
						logger.debug("parsing mime ActionRequest (attachments expected)");
						try {
							// Every item, whether a form field or a file, is stored as raw bytes;
							// delete() discards the item's temporary storage once its bytes have
							// been copied.
							for (FileItem fileItem : upload.parseRequest(requestContext)) {
								String key = fileItem.getFieldName();
								byte[] data = fileItem.get();
								fileItem.delete();
								String fileName = fileItem.getName();
								params.put(key, data);
								params.put(key + "_file_name", fileName);
								params.put(MULTIPART_FILE, data);
								params.put(MULTIPART_FILE_NAME, fileName);
								logger.debug("loading mimeRequest param {} = '{}' ({} bytes)", new Object[]{key, fileName, data.length});
							}
						} catch (FileUploadException ex) {
							// Wrapped so the outer IOException handler rethrows it as
							// RuntimeException.
							throw new IOException(ex);
						}
					}
					// Both payload values are filled even for multipart bodies, using the cached
					// bytes.
					putInstanceDataValue(REQUEST_PAYLOAD, IOUtils.toString(requestContext.getInputStream(), requestContext.getCharacterEncoding()));
					putInstanceDataValue(REQUEST_PAYLOAD_BINARY, IOUtils.toByteArray(requestContext.getInputStream()));
					putInstanceDataValue(REQUEST_CONTENT_TYPE, requestContext.getContentType());
					putInstanceDataValue(REQUEST_CHARACTER_ENCODING, requestContext.getCharacterEncoding());

				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
			if (PropertyUtils.isReadable(request, METHOD)) {
				putInstanceDataValue(REQUEST_METHOD, getPropertyUnchecked(request, METHOD));
			}
			// Cookies become "name=value" pairs in a sorted set joined by "; ", so cookies b=2 and
			// a=1 give "a=1; b=2"; a null property counts as an empty array, and an Enumeration
			// adds nothing.
			if (PropertyUtils.isReadable(request, COOKIES)) {
				Collection<String> cookies = Sets.newTreeSet();
				final Object cookiesObj = Objects.firstNonNull((Object) getPropertyUnchecked(request, COOKIES), new Cookie[0]);
				for (Cookie cookie : (List<Cookie>) (cookiesObj instanceof Enumeration ? Collections.emptyList() : Arrays.asList((Cookie[])cookiesObj))) {
					cookies.add(cookie.getName() + "=" + cookie.getValue());
				}
				putInstanceDataValue(REQUEST_COOKIE, Joiner.on("; ").join(cookies));
			}
			// Parameters, file data and file names enter the instance data together as one map.
			addInstanceData(params);
	}

        /**
         * No default action here, so the action code must come from withActionCode or
         * ACTION_CODE_PARAM.
         */
        public RenderingResult getActionResult() {
		return getActionResult(null);
	}

	/**
	 * Fills a missing component and action code from instance data such as request parameters,
	 * then uses defaultAction when the code is still empty; an empty code after that fails the
	 * precondition.
	 */
	private RenderingResult getActionResult(@Nullable String defaultAction) {
		try {
			enableContext();
			if (component == null) {
				withComponentId((String) getInstanceDataValue(ACTION_COMPONENT_PARAM));
			}
			if (actionCode == null) {
				withActionCode((String) getInstanceDataValue(ACTION_CODE_PARAM));
				if (Strings.isNullOrEmpty(actionCode) && defaultAction != null) {
					withActionCode(defaultAction);
				}
			}
			Preconditions.checkNotNull(getComponent(), "missing component for handleRequest()");
			Preconditions.checkNotNull(Strings.emptyToNull(actionCode), "missing action for handleRequest()");

			logger.debug("handling request = {}, {}", getComponent(), actionCode);
			RenderingResult renderingResult = null;
			// Only RENDERING_ACTION results are looked up and cached; any other action always runs
			// its handler.
			if ("RENDERING_ACTION".equals(actionCode)) {
				renderingResult = getRenderingContext().getRenderingResultByComponentId(getComponent().getComponentId());
			}
			if (renderingResult == null) {
				Stopwatch stopwatch = new Stopwatch().start();
				WgfHandlerRepository.Handler handler = null;
				try {
					renderingResult =
							RenderingResultUtils.fromObject(HandlerUtils.safeHandler(
							handler = getHandlerRepository().requireHandler(getComponent(), actionCode)).
							handle());
					Preconditions.checkNotNull(renderingResult);
				} catch (RuntimeException ex) {
					logger.error("error while handling request = {}, {}", getComponent(), actionCode);
					logger.error("", ex);
					if (!"RENDERING_ACTION".equals(actionCode)
							|| getAttributeBoolean(ALWAYS_THROW_EXCEPTIONS)
							|| Objects.equal(getComponent().getComponentId(), "it.wego.utils.wegoforms.base.RenderingErrorMessage")) {
						throw ex;
					}
					renderingResult = newFormEngine().withComponentId("it.wego.utils.wegoforms.base.RenderingErrorMessage").
							withInstanceDataValue("originalComponentId", getComponent().getComponentId()).
							withInstanceDataValue("error", ex).
							getRenderingResult();

				}
				// Actions taking over 500 ms are logged as warnings with the action, handler and
				// timing.
				long elapsed = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
				if (elapsed > 500) {
					logger.warn("slow action {} / {} ({}) : {}", new Object[]{actionCode, handler, component.getIdShort(), stopwatch});
				}
				// The error fallback result is cached too, under the failing component.
				if ("RENDERING_ACTION".equals(actionCode)) {
					getRenderingContext().putRenderingResult(getComponent(), renderingResult);
				}
			}
			return renderingResult;
		} finally {
			disableContext();
		}
	}

	/**
	 * Sets RENDERING_ACTION regardless of any earlier action code, so the cache is consulted.
	 */
	public RenderingResult getRenderingResult() {
		return withActionCode("RENDERING_ACTION").getActionResult();
	}

	public String getResult() {
		try {
			enableContext();
			return getRenderingResult().getResult();
		} finally {
			disableContext();
		}
	}

	/**
	 * Renders in a fresh engine, so this engine's component and action code stay as they were.
	 */
	public RenderingResult getRenderingResult(Component component) {
		Preconditions.checkNotNull(component, "must supply a component object");
		return newFormEngine().withComponent(component).getRenderingResult();
	}

	/**
	 * The output stream is used when there is no writer or the result is raw, and the writer
	 * otherwise; for example, a non-raw result goes to the writer when both are set. With neither,
	 * the targets come from the response and the method runs once more.
	 */
	public FormEngine printData(RenderingResult renderingResult) throws IOException {
		Preconditions.checkNotNull(renderingResult);
		if (outputStream != null && (writer == null || renderingResult instanceof RawRenderingResult)) {
			logger.debug("sending result via outputStream");
			IOUtils.write(renderingResult.getData(), outputStream);
			outputStream.flush();
		} else if (writer != null) {
			logger.debug("sending result via writer");
			IOUtils.write(renderingResult.getResult(), writer);
			writer.flush();
		} else {
			if (response == null) {
				throw new IllegalArgumentException("must provide outputstream or writer or valid response");
			}
			grabOutputFromResponse(renderingResult);
			// Ensures the repeated call finds a target, so it cannot loop.
			Preconditions.checkArgument(writer != null || outputStream != null, "must provide outputstream or writer or valid response");
			printData(renderingResult);
		}
		return this;
	}

	public FormEngine printData(Object data) throws IOException {
		return printData(RenderingResultUtils.fromObject(data));
	}

	public FormEngine printRenderingResult(Object response) throws IOException {
		return withResponse(response).printRenderingResult();
	}

	public FormEngine printRenderingResult() throws IOException {
		return printData(getRenderingResult());
	}

	public FormEngine printActionResult(Object response) throws IOException {
		return withResponse(response).printActionResult();
	}

	public FormEngine printActionResult() throws IOException {
		return printData(getActionResult());
	}

	/**
	 * Uses any requested action code; otherwise it renders.
	 */
	public FormEngine printResult() throws IOException {
		return printData(getActionResult("RENDERING_ACTION"));
	}

	/**
	 * A Writer or OutputStream response is used directly, and a portlet response goes to
	 * PortletUtils when that reports success. Otherwise the content type is set on the bean, and a
	 * writer is chosen for text results, or an output stream for raw results or when no writer
	 * exists.
	 */
	private void grabOutputFromResponse(final @Nullable RenderingResult renderingResult) {
		try {
			if (response instanceof Writer) {
				withWriter((Writer) response);
			} else if (response instanceof OutputStream) {
				withOutputStream((OutputStream) response);
			} else if (isBeanFromPortlet(response) && PortletUtils.parsePortletResponse(this, renderingResult, response)) {
				//do nothing
			} else {
				if (renderingResult != null && renderingResult.getContentType() != null && PropertyUtils.isWriteable(response, CONTENT_TYPE)) {
					setPropertyUnchecked(response, CONTENT_TYPE, renderingResult.getContentType());
				}
				boolean hasOutputStream = PropertyUtils.isReadable(response, "outputStream");
				boolean hasWriter = PropertyUtils.isReadable(response, "writer");
				// A null result prefers the output stream.
				boolean preferWriter = renderingResult != null && !(renderingResult instanceof RawRenderingResult);
				if (hasWriter && preferWriter) {
					withWriter((Writer) getPropertyUnchecked(response, "writer"));
				}
				if (hasOutputStream && (!hasWriter || !preferWriter)) {
					withOutputStream((OutputStream) getPropertyUnchecked(response, "outputStream"));
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The response is read after the request, so a locale or namespace exposed by the response
	 * overrides the request's.
	 */
	public void printActionResult(Object request, Object response) throws IOException {
withRequest(request).withResponse(response).printActionResult();
	}
}
