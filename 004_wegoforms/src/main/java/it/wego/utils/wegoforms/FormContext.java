/*
 * Holds the per-form state that rendering and action handling work with: string-keyed attributes,
 * the instance data bean, and the component, handler, storage, localization and namespacing
 * services. It exposes that state as a Guice module whose @Provides methods hand these fields to a
 * child of one shared global injector. Services are created lazily on first use, so a context that
 * never sets them gets defaults. Contexts become current per thread: enableContext pushes onto the
 * calling thread's stack, and disableContext pops from it. getFormContext returns the top of that
 * stack, or one static default context when the stack is empty. Lookups by key try the data
 * provider first, then instance data, then attributes.
 */
package it.wego.utils.wegoforms;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.octo.captcha.service.image.DefaultManageableImageCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;

import it.wego.utils.wegoforms.data.DataProvider;
import it.wego.utils.wegoforms.data.DefaultDataProvider;
import it.wego.utils.wegoforms.data.MapBean;
import it.wego.utils.wegoforms.file.TemporaryFileStorage;
import it.wego.utils.wegoforms.file.TemporaryStorage;
import it.wego.utils.wegoforms.handling.repository.BeanScanningHandlerRepository;
import it.wego.utils.wegoforms.handling.repository.DefaultHandlerRepository;
import it.wego.utils.wegoforms.handling.repository.SimpleHandlerRepository;
import it.wego.utils.wegoforms.handling.repository.WgfHandlerRepository;
import it.wego.utils.wegoforms.localization.LocalizationContext;
import it.wego.utils.wegoforms.namespacing.NamespacingContext;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.repository.CascadeComponentRepository;
import it.wego.utils.wegoforms.repository.ComponentRepository;
import it.wego.utils.wegoforms.repository.TemporaryComponentRepository;
import it.wego.utils.wegoforms.repository.provider.DefaultComponentProviderRepository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormContext implements Module {

	public static final String PORTAL_RESOURCE_ID_FOR_COMPONENT_ACTION = "componentAction";

	public static final String FREEMARKER_CONFIGURATION_ATTR = "freemarkerConfiguration";
	public static final String RENDERING_NAMESPACE_ATTR = "renderingNamepsace";
	public static final String COMPONENT_ACTION_URL = "COMPONENT_ACTION_URL";
	public static final String DATA_RENDER_URL_BUILDER = "DATA_RENDER_URL_BUILDER";
	public static final String OUTPUT_UNENCODED_JAVASCRIPT_ATTR = "outputUnencodedJavascript";
	public static final String EDITOR_COMPONENT_IS_WRITABLE = "component-is-writable";
	public static final String ALWAYS_THROW_EXCEPTIONS = "alwaysThrowExceptions";
	public static final String CONTEXT_PATH = "contextPath";

	/**
	 * Built during class initialization, before threadLocal and globalInjector are set. This works
	 * because the constructor reads no static field.
	 */
	private static final FormContext defaultFormContext = new FormContext();
	/**
	 * Each thread gets its own stack, created empty on first access. The top element is the
	 * current context, and nested enableContext calls stack up.
	 */
	private static final ThreadLocal<Stack<FormContext>> threadLocal = new ThreadLocal<Stack<FormContext>>() {
		@Override
		protected Stack<FormContext> initialValue() {
			return new Stack<FormContext>();
		}
	};

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Starts with the component-is-writable flag true and alwaysThrowExceptions false. The
	 * defaults are copied into a mutable HashMap so later puts can overwrite them.
	 */
	private final Map<String, Object> attributesMap = Maps.newHashMap(ImmutableMap.<String, Object> of(EDITOR_COMPONENT_IS_WRITABLE, true,
			ALWAYS_THROW_EXCEPTIONS, false));

	protected static final String EXTEND_BEAN_BEFORE_INJECT_INTO_CONTEXT = "EXTEND_BEAN_BEFORE_INJECT_INTO_CONTEXT";
	protected static final String GLOBAL_INJECTOR = "GLOBAL_INJECTOR";

	public static final String INSTANCE_DATA = "INSTANCE_DATA";

	public static final String ATTRIBUTES = "ATTRIBUTES";

	/**
	 * Optional. When no INSTANCE_DATA binding exists the field stays null, and getInstanceData
	 * creates an empty MapBean on demand.
	 */
	@Inject(optional = true)
	@Named(INSTANCE_DATA)
	private MapBean instanceData;

	@Inject
	private ComponentRepository componentRepository;

	@Inject
	@Named(EXTEND_BEAN_BEFORE_INJECT_INTO_CONTEXT)
	private NamespacingContext namespacingContext;

	@Inject
	private LocalizationContext localizationContext;

	@Inject
	private TemporaryComponentRepository temporaryComponentRepository;

	@Inject
	private TemporaryStorage temporaryStorage;

	/**
	 * The initializer supplies a default provider, which injection replaces whenever an injector
	 * provides one.
	 */
	@Inject
	private DataProvider dataProvider = new DefaultDataProvider();

	@Inject
	@Named(EXTEND_BEAN_BEFORE_INJECT_INTO_CONTEXT)
	private WgfHandlerRepository handlerRepository;

	/**
	 * Feeds the named handler repository field of a FormContext that is injected through this
	 * context's injector, so that child context gets a child repository rather than this one. The
	 * cast requires the current repository to be a SimpleHandlerRepository; otherwise a
	 * ClassCastException is thrown.
	 */
	@Provides
	@Named(EXTEND_BEAN_BEFORE_INJECT_INTO_CONTEXT)
	protected WgfHandlerRepository getChildHandlerRepository() {
		return ((SimpleHandlerRepository) getHandlerRepository()).newChildComponentHandlerRepository();
	}

	/**
	 * Falls back to a DefaultHandlerRepository on first call and returns that same instance
	 * afterwards.
	 */
	@Provides
	public WgfHandlerRepository getHandlerRepository() {
		if (handlerRepository == null) {
			handlerRepository = new DefaultHandlerRepository();
		}
		return handlerRepository;
	}

	/**
	 * Drops the calling thread's whole stack, including contexts enabled but never disabled. The
	 * next access starts with an empty stack, so getFormContext returns the default context.
	 */
	public static void clearThreadLocal() {
		LoggerFactory.getLogger(FormContext.class).info("formContext threadlocal cleanup");
		threadLocal.remove();
	}

	/**
	 * overwrites the default handler repository
	 * @param newHandlerRepostory 
	 */
	public void setHandlerRepository(WgfHandlerRepository newHandlerRepostory) {
		this.handlerRepository = newHandlerRepostory;
	}

	/**
	 * adds handler repos for type action handling
	 * @param newHandlerRepostorys 
	 */
	public void addHandlerRepository(WgfHandlerRepository... newHandlerRepostorys) {
		// Each repository's handlers are handed to the current repository, which must be a
		// SimpleHandlerRepository for the cast to succeed. With no arguments nothing changes.
		for (WgfHandlerRepository newHandlerRepostory : newHandlerRepostorys) {
			((SimpleHandlerRepository) getHandlerRepository()).provideHandlers(newHandlerRepostory);
		}
	}

	@Provides
	public TemporaryComponentRepository getTemporaryComponentRepository() {
		if (temporaryComponentRepository == null) {
			temporaryComponentRepository = new TemporaryComponentRepository();
		}
		return temporaryComponentRepository;
	}

	/**
	 * Bindings shared by every context's injector. Gson and the captcha service are eager
	 * singletons, so one instance of each is created with the global injector and reused by all
	 * child injectors.
	 */
	private static final Module defaultbindings = new AbstractModule() {

		@Override
		protected void configure() {
			bind(Gson.class).asEagerSingleton();
			bind(ImageCaptchaService.class).to(DefaultManageableImageCaptchaService.class).asEagerSingleton();
		}
	};

	/**
	 * Lets injected objects receive this exact context instance.
	 */
	@Provides
	private FormContext provideThisFormContext() {
		return this;
	}

	@Override
	public void configure(Binder binder) {
		binder.requireExplicitBindings();
	}

	/**
	 * Must stay declared after defaultbindings. Static fields initialize in textual order, so an
	 * earlier position would pass null to createInjector.
	 */
	private static final Injector globalInjector = Guice.createInjector(defaultbindings);

	public static Injector getGlobalInjector() {
		return globalInjector;
	}

	public Injector getInjector() {
		return getGlobalInjector().createChildInjector(this);
	}

	/**
	 * Binds one given component so that modules combined with it can inject that Component. A null
	 * component makes the constructor throw NullPointerException.
	 */
	public static class ComponentModule extends AbstractModule {

		private final Component component;

		public ComponentModule(Component component) {
			this.component = component;
			Preconditions.checkNotNull(component);
		}

		@Override
		protected void configure() {
			bind(Component.class).toInstance(component);
		}
	}

	/**
	 * Defaults lazily to a TemporaryFileStorage, which is kept for later calls.
	 */
	@Provides
	public TemporaryStorage getTemporaryStorage() {
		if (temporaryStorage == null) {
			temporaryStorage = new TemporaryFileStorage();
		}
		return temporaryStorage;
	}

	@Provides
	public DataProvider getDataProvider() {
		return dataProvider;
	}

	/**
	 * Does not replace the provider. Like addDataProvider, it builds a DataProvider from the
	 * current provider and the given one, so repeated calls nest providers.
	 */
	public void setDataProvider(DataProvider dataProvider) {
		addDataProvider(dataProvider);
	}

	public void addDataProvider(DataProvider dataProvider) {
		this.dataProvider = new DataProvider(getDataProvider(), dataProvider);
	}

	@Provides
	public LocalizationContext getLocalizationContext() {
		if (localizationContext == null) {
			localizationContext = LocalizationContext.getDefaultLocalizationContext();
		}
		return localizationContext;
	}

	public void setLocalizationContext(LocalizationContext localizationContext) {
		this.localizationContext = localizationContext;
	}

	public void setLocale(Locale locale) {
		getLocalizationContext().setLocale(locale);
	}

	@Provides
	public NamespacingContext getNamespacingContext() {
		if (namespacingContext == null) {
			namespacingContext = new NamespacingContext();
		}
		return namespacingContext;
	}

	/**
	 * Each injection of this named binding calls getClone again, so every injected child context
	 * gets its own clone.
	 */
	@Provides
	@Named(EXTEND_BEAN_BEFORE_INJECT_INTO_CONTEXT)
	protected NamespacingContext getChildNamespacingContext() {
		return getNamespacingContext().getClone();
	}

	/**
	 * Also passes the new context to the component repository, building the default repository
	 * first if none exists yet.
	 */
	public void setNamespacingContext(NamespacingContext namespacingContext) {
		this.namespacingContext = namespacingContext;
		getComponentRepository().setNamespacingContext(namespacingContext);
	}

	@SuppressWarnings("unchecked")
	public <T> T getAttribute(String key) {
		return (T) attributesMap.get(key);
	}

	/**
	 * put the object into attributes using object class cannonical name as identifier
	 *
	 * @param value value to put into the attributes map
	 */
	public void putAttribute(Object value) {
		// A null value throws NullPointerException. A value of an anonymous or local class has no
		// canonical name and is stored under a null key.
		putAttribute(value.getClass().getCanonicalName(), value);
	}

	/**
	 * try to get the object of type clazz from the attributes map
	 * @param <T>
	 * @param clazz
	 * @return the first attribute of the given type, or null if none is found
	 */
	@Nullable
	public <T> T getAttribute(Class<T> clazz) {
		// attributesMap is a HashMap, so when several values have the type, which one is returned
		// is not defined.
		return (T) Iterables.find(attributesMap.values(), Predicates.instanceOf(clazz), null);
	}

	@Provides
	@Named(ATTRIBUTES)
	public Map<String, Object> getAttributes() {
		return attributesMap;
	}

	public void putAttribute(String key, Object value) {
		logger.trace("setting attribute {}={} in context {}", key, value, this);
		attributesMap.put(key, value);
	}

	/**
	 * Guice calls this after construction with the ATTRIBUTES map of the injecting context and
	 * merges those entries over the defaults. Because getAttributes returns the live map, a
	 * FormContext injected through another context's injector starts with its parent's entries in
	 * its own map.
	 */
	@Inject
	public void setAttributes(@Named(ATTRIBUTES) Map<String, Object> attributesMap) {
		this.attributesMap.putAll(attributesMap);
	}

	@Provides
	@Named(INSTANCE_DATA)
	@SuppressWarnings("rawtypes")
	protected Map getInstanceDataAsGenericMap() {
		return getInstanceData();
	}

	@Provides
	@Named(INSTANCE_DATA)
	protected Map<String, Object> getInstanceDataAsStringObjectMap() {
		return getInstanceData();
	}

	@Provides
	@Named(INSTANCE_DATA)
	protected Map<String, String> getInstanceDataAsStringMap() {
		// The cast does not check the values. Reading a non-String value through this map fails
		// with ClassCastException at that point.
		return (Map<String, String>) (Map) getInstanceData();
	}

	/**
	 * An exact FormContext instance hands out a new MapBean built from the instance data instead
	 * of the field itself. A subclass instance returns the field as is.
	 */
	@Provides
	@Named(INSTANCE_DATA)
	private MapBean provideInstanceData() {
		if (getClass().equals(FormContext.class)) {
			//not proxied
			return new MapBean(getInstanceData());
		} else {
			//is proxied
			return getInstanceData();
		}
	}

	/**
	 * Lazily creates an empty bean, so callers never get null.
	 */
	public MapBean getInstanceData() {
		if (this.instanceData == null) {
			this.instanceData = new MapBean();
		}
		return this.instanceData;
	}

	public void addInstanceData(@Nullable Object instanceData) {
		logger.debug("addInstanceData = {}", instanceData);
		setInstanceData(instanceData, false);
	}

	public void setInstanceData(@Nullable Object instanceData) {
		logger.debug("setInstanceData = {}", instanceData);
		setInstanceData(instanceData, true);
	}

	/**
	 * With replace, the old bean is discarded before merging, so a null argument leaves an empty
	 * bean. With replace false, a null argument changes nothing.
	 */
	private void setInstanceData(@Nullable Object instanceData, boolean replace) {

		if (replace) {
			this.instanceData = new MapBean();
		}

		if (instanceData != null) {
			if (instanceData instanceof Map) {
				getInstanceData().putAll((Map<? extends String, ? extends Object>) instanceData);

				//copy keys for accessing directly in renders...
				final String namespace = Strings.emptyToNull(getRenderingNamespace());
				if (namespace != null) {
					// The filtered view is copied before iterating, so writes into instance data
					// cannot disturb the loop when the argument is the instance data bean itself.
					for (Map.Entry<String, Object> entry : Maps.newHashMap(Maps.filterKeys((Map<String, Object>) instanceData,
							new Predicate<String>() {
								@Override
								public boolean apply(String key) {
									return key.startsWith(namespace);
								}
							})).entrySet()) {
						putInstanceDataValue(entry.getKey().substring(namespace.length()), entry.getValue());
					}
				}
			} else {
				// Other objects are merged through addBean. A Component also records its writable
				// flag under component-is-writable, and getParameter finds that value before the
				// attribute default of the same key.
				getInstanceData().addBean(instanceData);
				if (instanceData instanceof Component) {
					putInstanceDataValue(EDITOR_COMPONENT_IS_WRITABLE, ((Component) instanceData).isWritable());
				}
			}

		}

	}

	public void putInstanceDataValue(String key, Object value) {
		getInstanceData().put(key, value);
	}

	public void setFreemarkerConfiguration(Object freemarkerConfiguration) {
		putAttribute(FREEMARKER_CONFIGURATION_ATTR, freemarkerConfiguration);
	}

	public static FormContext getDefaultFormContext() {
		return defaultFormContext;
	}

	/**
	 * Returns the top of the calling thread's stack when a context was enabled, otherwise the
	 * shared static default context.
	 */
	public static FormContext getFormContext() {
		return !hasLocalFormContext() ? getDefaultFormContext() : getLocalFormContext();
	}

	@Nullable
	public <T> Supplier<T> getDataSupplier(String key) {
		return getDataProvider().getDataSupplier(key);
	}

	public static boolean hasLocalFormContext() {
		return !threadLocal.get().isEmpty();
	}

	/**
	 * Throws IllegalArgumentException when the calling thread has no enabled context.
	 */
	public static FormContext getLocalFormContext() {
		Preconditions.checkArgument(hasLocalFormContext(), "No local FormContext is available!");
		return threadLocal.get().peek();
	}

	public void enableContext() {
		threadLocal.get().push(this);
	}

	/**
	 * Pops the top of the calling thread's stack whatever context it holds, so calls must pair
	 * with enableContext in nested order. Popping an empty stack throws EmptyStackException.
	 */
	public void disableContext() {
		threadLocal.get().pop();
	}

	public void addHandlers(final Object ... beansOrClasses) {
		addHandlerRepository(new BeanScanningHandlerRepository(beansOrClasses));
	}

	public String getRenderingNamespace() {
		return (String) getAttribute(RENDERING_NAMESPACE_ATTR);
	}

	public void setRenderingNamespace(String renderingNamespace) {
		putAttribute(RENDERING_NAMESPACE_ATTR, renderingNamespace);
	}

	/**
	 * The cascade combines the temporary repository, the base, common and editor repositories and
	 * a provider repository. The field is assigned before injection, so a provider call made
	 * during that injection returns this same repository instead of building another.
	 */
	@Provides
	public ComponentRepository getComponentRepository() {
		if (componentRepository == null) {
			componentRepository = new CascadeComponentRepository(
					getTemporaryComponentRepository(),
					ComponentRepository.newBaseComponentRepository(),
					ComponentRepository.newCommonComponentRepository(),
					ComponentRepository.newEditorComponentRepository(),
					new DefaultComponentProviderRepository()
			);
			getInjector().injectMembers(componentRepository);
		}
		return componentRepository;
	}

	/**
	 * appends a repository to the end so it has the lowest priority
	 * @param newComponentRepository 
	 */
	public void addComponentRepository(ComponentRepository newComponentRepository) {
		// Rebuilds the cascade with the old repositories followed by the new one. The current
		// repository must be a CascadeComponentRepository for the cast to succeed, and the rebuilt
		// cascade is given the namespacing context again.
		componentRepository = new CascadeComponentRepository(
				Iterables.concat(
						((CascadeComponentRepository) getComponentRepository()).getComponentRepositoryList(),
						Collections.singletonList(newComponentRepository)
				));

		// Only the new repository is injected (so loaded): the others are loaded already, and one
		// read from a stream could not be read again.
		componentRepository.setNamespacingContext(getNamespacingContext());
		getInjector().injectMembers(newComponentRepository);
	}

	/**
	 * Each engine gets its dependencies from a new child injector of this context.
	 */
	public FormEngine newFormEngine() {
		FormEngine formEngine = new FormEngine();
		getInjector().injectMembers(formEngine);
		return formEngine;
	}

	@Nullable
	public <T> T getInstanceDataValue(String key) {
		return (T) getInstanceData().get(key);
	}

	@Nullable
	public Object getData(String key) {
		// Provider lookups taking over 500 ms are logged as warnings; the value is returned either
		// way.
		Stopwatch stopwatch = new Stopwatch().start();
		Object data = getDataProvider().getData(key);
		if (stopwatch.stop().elapsed(TimeUnit.MILLISECONDS) > 500) {
			logger.warn("long computation of data {} : {}", key, stopwatch);
		}

		// Null from the provider falls back to instance data and then attributes, so a provider
		// value wins over both.
		if (data == null) {
			return getParameter(key);
		} else {
			return data;
		}
	}

	@Nullable
	public Object getParameter(String key) {
		// Instance data wins over attributes. A key whose instance value is null falls through to
		// the attribute of the same name.
		Object formDataValue = getInstanceDataValue(key);
		if (formDataValue != null) {
			return formDataValue;
		} else {
			return getAttribute(key);
		}
	}

	@Nullable
	public String getParameterAsString(String key) {
		Object value = getParameter(key);
		return value == null ? null : String.valueOf(value);
	}

	public static final String ACTION_COMPONENT_PARAM = "wgfActionComponentId";
	public static final String ACTION_CODE_PARAM = "wgfActionCode";

	/**
	 * build and url string to invoke action in the portal environment
	 *
	 * @param actionCode
	 * @param component
	 * @return
	 */
	public String buildActionUrl(@Nullable String actionCode, Component component) {
		try {
			String baseActionUrl = (String) getAttribute(COMPONENT_ACTION_URL);
			if (baseActionUrl == null) {
				logger.warn("missing base action url for action = {}, component = {}", actionCode, component.getComponentId());
				baseActionUrl = "http://missingActionUrl";
			}
			// Example: base "/act", component id "c 1" and code "save" give
			// "/act?a=a&wgfActionComponentId=c+1&wgfActionCode=save". A base that already holds
			// "?" just gets the "&" pairs appended, and a null or empty code omits its pair.
			if (!baseActionUrl.contains("?")) {
				baseActionUrl += "?a=a"; //precaution to append to an existing parameters eventually provided....
			}

			baseActionUrl += "&" + ACTION_COMPONENT_PARAM + "=" + URLEncoder.encode(component.getId(), "UTF-8");
			if (!(Strings.isNullOrEmpty(actionCode))) {
				baseActionUrl += "&" + ACTION_CODE_PARAM + "=" + URLEncoder.encode(actionCode, "UTF-8");
			}

			return baseActionUrl;
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	public String buildRenderUrl(String target) {
		// The target is passed to the data provider under the render URL builder key, and the
		// result is cast to String.
		return (String) getDataProvider().getData(DATA_RENDER_URL_BUILDER, target);
	}

	@Nullable
	public Boolean getAttributeBoolean(String key) {
		Object res = getAttribute(key);

		// Non-Boolean values are parsed from their string form: "TRUE" gives true, while "yes" or
		// 1 gives false. Null stays null.
		if (res != null && !(res instanceof Boolean)) {
			return Boolean.parseBoolean(res.toString());
		}
		return (Boolean) res;
	}

	@Nullable
	public Object processComponentAttributeValue(@Nullable Object object) {
		Object res = object;
		if (object != null && object instanceof String) {
			// Example: "$userName" is replaced by getParameter("userName"), which may be null.
			// "$a=b", strings not starting with "$" and non-strings are returned unchanged.
			if (!((String) object).contains("=") && ((String) object).startsWith("$")) {
				final String key = ((String) object).substring(1);
				res = getParameter(key);
				logger.debug("processed value '{}' into '{}'", object, res);
			}
		}

		return res;
	}
	
	public Map<String,Object> getInstanceDataValuesByPrefix(final String prefix){
		return getValuesByPrefix(prefix, getInstanceData(),true);
	}
	
	/**
	 * Keys are matched by a regular expression anchored at the start, so the prefix is read as a
	 * pattern, not literally. With stripPrefix, the first prefix.length() characters are cut.
	 * Example: prefix "row_" over {"row_a"=1, "b"=2} with stripping gives {"a"=1}. The result is a
	 * new map, separate from data.
	 */
	public static <T> Map<String,T> getValuesByPrefix(final String prefix, Map<String,T> data,boolean stripPrefix){
		Map<String, T> res=Maps.newHashMap();
				
		for(Map.Entry<String,T> entry:Maps.filterKeys(data, Predicates.containsPattern("^"+prefix)).entrySet()){
			String name=entry.getKey().toString();
			if(stripPrefix){
				name=name.substring(prefix.length());
			}
			res.put(name, entry.getValue());
		}
		
		return res;
	}

	public static ComponentEnvironment parseComponentEnvironment(String componentEnvironmentStr){
		// Example: {"multipleRowContainers":[3,7]} yields a list holding 3 and 7. When the key is
		// absent, the field keeps its initial empty list.
		return new Gson().fromJson(componentEnvironmentStr, ComponentEnvironment.class);
	}
	
	/**
	 * Target type for parseComponentEnvironment; Gson fills its field by name.
	 */
	public static class ComponentEnvironment{
		private List<Integer> multipleRowContainers=Lists.newArrayList();

		public List<Integer> getMultipleRowContainers() {
			return multipleRowContainers;
		}

		public void setMultipleRowContainers(List<Integer> multipleRowContainers) {
			this.multipleRowContainers = multipleRowContainers;
		}		
	}
	

}
