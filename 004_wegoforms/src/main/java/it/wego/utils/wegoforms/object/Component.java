/*
 * Models a form component as a map of attributes that falls back along a chain of parent
 * components for inheritance and sits inside a chain of container components for nesting. Both
 * links are resolved by id through the component repository of the current form context. Attribute
 * reads go through a per-key loading cache whose loader, getAttributeDirect, checks the local map,
 * then the parent, joins space-concatenated values, and turns "displayX" keys into localized text
 * of attribute "x". Child lists combine local children found by container id, volatile copies of
 * the parent's children and synthesized linked-constraint components, sorted by ordering. Derived
 * values are memoised in a ComponentCache that invalidateCache replaces and spreads to children by
 * parent id and to the container, while equality, hashing and comparison rest on the lazily
 * generated component id.
 */
package it.wego.utils.wegoforms.object;

import static com.google.common.base.Objects.equal;
import static com.google.common.base.Objects.firstNonNull;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Predicates.compose;
import static com.google.common.base.Predicates.containsPattern;
import static com.google.common.base.Predicates.equalTo;
import static com.google.common.base.Predicates.in;
import static com.google.common.base.Predicates.not;
import static com.google.common.base.Predicates.notNull;
import static com.google.common.base.Predicates.or;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Maps.filterKeys;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Maps.uniqueIndex;
import static com.google.common.collect.Sets.newHashSet;
import static it.wego.utils.wegoforms.object.ComponentBuilder.newComponentBuilder;
import static java.lang.Boolean.FALSE;
import static java.util.Collections.singleton;
import static java.util.Collections.unmodifiableMap;
import static java.util.Collections.unmodifiableSet;
import static org.apache.commons.lang3.StringUtils.uncapitalize;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.GsonBuilder;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.editor.ComponentEditors;
import it.wego.utils.wegoforms.namespacing.NamespacingContext;
import it.wego.utils.wegoforms.object.beans.LinkedConstraint;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Component implements Comparable<Component> {

	// known transient "fake-components"
	public static final Component NULL = new Component();

	/**
	 * Identity link keys; all three are namespaced on write and none is inherited from the parent,
	 * per the sets below.
	 */
	public static final String ID = "componentId";
	public static final String PARENT_ID = "parentId";
	public static final String CONTAINER_ID = "containerId";

	/**
	 * Explicit ordering key; getOrder prefers it, and child lists are sorted with the
	 * ComponentUtils ordering comparator.
	 */
	public static final String ORDERING = "ordering";
	// fallback ordering used when no explicit ordering is set
	public static final String LOAD_ORDERING = "loadOrdering";

	public static final String NAME = "name";
	public static final String LABEL = "label";
	public static final String VALUE = "value";
	public static final String TOOLTIP = "tooltip";
	public static final String DATA = "data";

	public static final String MIN = "min";
	public static final String MAX = "max";
	public static final String PRECISION = "precision";

	public static final String SORT_DATA = "sortData";
	public static final String FORMAT = "format";
	public static final String REQUIRED = "required";
	public static final String FORCE_UPPERCASE = "forceUppercase";
	public static final String EXCLUDED = "excluded";
	public static final String REPLACE = "replace";
	public static final String CONDITION = "condition";
	public static final String DESCRIPTION = "description";
	public static final String READONLY = "readonly";
	public static final String DISABLED = "disabled";
	public static final String HIDDEN = "hidden";
	public static final String EDITABLE = "editable";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String TEMPLATE_NAME = "templateName";
	public static final String TEMPLATE_TYPE = "templateType";
	public static final String TEMPLATE_DATA = "templateData";
	public static final String TEMPLATE_CONFIGURATION = "templateConfiguration";
	public static final String DATA_PARAMETER = "dataParameter";
	public static final String REUSABLE = "reusable";
	public static final String VALUE_PARAMETER = "valueParameter";
	public static final String REFERENCE_NAME = "referenceName";
	public static final String HTML_CLASSES = "htmlClasses";
	public static final String EQUAL_TO = "equalTo";
	public static final String CONFIRM = "confirm";
	public static final String PLACEHOLDER_LABEL = "placeholderLabel";

	public static final String DEFAULTABLE = "defaultable";

	public static final String COMPONENT_EDITOR = "componentEditor";
	public static final String SIMPLE_COMPONENT_EDITOR = "simpleComponentEditor";
	/**
	 * Marker embedded in ids generated by getComponentId; hasExplicitId and isAnonymousComponent
	 * test for it by substring.
	 */
	public static final String ANONYMOUS_ID_TOKEN = "_ANONYMOUS_";
	/**
	 * Skip inheritance of the parent's child components.
	 */
	public static final String SKIP_COMPONENTS_INHERITANCE = "skipComponentsInheritance";
	public static final String DISABLE_COPY_AND_PASTE = "disableCopyAndPaste";

	public static final String REGEXP = "regexp";

	public static final String EDITOR_ICON = "editorIcon";
	public static final String EDITOR_CLASS = "editorClass";

	public static final String ROW = "row";
	public static final String COL = "col";
	public static final String ROWSPAN = "rowspan";
	public static final String COLSPAN = "colspan";

	public static final String DISOWNED = "disowned";

	// these attributes are resolved against the namespacing context
	public static final Set<String> namespacedAttributes = unmodifiableSet(newHashSet(ID, PARENT_ID, CONTAINER_ID, REPLACE));
	// these attributes require special processing
	public static final Set<String> processedAttributes = unmodifiableSet(newHashSet(HIDDEN, READONLY));
	// this attributes shall not be looked recursively: belong to local componentnt only
	public static final Set<String> nonInheritableAttributes = unmodifiableSet(newHashSet(ID, PARENT_ID, CONTAINER_ID, REUSABLE));
	// these attributes shall be concatenated N -> 0 (e.g. htmlClasses)
	public static final Set<String> spaceConcatAttributes = unmodifiableSet(newHashSet(HTML_CLASSES));

	/**
	 * Local attributes only; values are stored already namespaced, and a null value is never
	 * stored because putAttribute removes the key instead.
	 */
	private final Map<String, Object> attributes = Maps.newHashMap();
	private static final Logger logger = LoggerFactory.getLogger(Component.class);
	/**
	 * Resolves namespaced attribute values on write; the constructors substitute a fresh context
	 * when given null.
	 */
	private transient NamespacingContext namespacingContext;
	/**
	 * Form context captured at construction; getFormContext falls back to it only when FormContext
	 * reports no local context.
	 */
	private transient FormContext defaultFormContext = FormContext.getFormContext();

	/**
	 * Filled by the first loader passed to getNativeComponent and then kept.
	 */
	private transient Object nativeComponent;

	/**
	 * Sentinel stored in the attribute cache for absent values, because a Guava CacheLoader may
	 * not return null.
	 */
	private final static Object CACHE_NULL = new Object();

	private transient Class classpath;

	/**
	 * Creates an empty component with a fresh namespacing context.
	 */
	public Component() {
		this(null, Collections.<String, Object> emptyMap());

	}

	/**
	 * Copies each entry through putAttribute so namespaced keys are resolved and null values
	 * dropped; the cache field initializer has already run before this body, so the cache eviction
	 * inside putAttribute works.
	 */
	public Component(@Nullable NamespacingContext namespaceContext, Map<String, Object> attributes) {
		// Must be assigned before the loop, because putAttribute resolves namespaced keys against
		// it.
		this.namespacingContext = firstNonNull(namespaceContext, new NamespacingContext());
		for (Entry<String, Object> entry : attributes.entrySet()) {
			putAttribute(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Creates a component inheriting from the given one: it takes that component's current form
	 * context and records it as parent, either sharing its namespacing context or starting a fresh
	 * one.
	 */
	public Component(Component component, boolean useNsContext) {
		this(useNsContext ? component.namespacingContext : null, Collections.<String, Object> emptyMap());
		this.defaultFormContext = component.getFormContext();
		setParent(component);
	}

	/**
	 * Same as the two-argument form with the parent's namespacing context shared.
	 */
	public Component(Component component) {
		this(component, true);
	};

	public boolean hasAttribute(String key) {
		return getAttribute(key) != null;
	}

	/**
	 * True for a non-null value that, if a String, is not empty; e.g. "" gives false while 0 gives
	 * true.
	 */
	public boolean hasAttributeValue(String key) {
		Object value = getAttribute(key);
		return value != null && (!(value instanceof String) || !Strings.isNullOrEmpty((String) value));
	}

	/**
	 * A local form context overrides the one captured at construction, so repository lookups and
	 * localization follow it.
	 */
	private FormContext getFormContext() {
		if (FormContext.hasLocalFormContext()) {
			return FormContext.getLocalFormContext();
		}
		return defaultFormContext;
	}

	@Nullable
	private String processText(@Nullable String text) {
		// The localization context receives this component under the key "component" along with
		// the text.
		return getFormContext().getLocalizationContext().processText(text, ImmutableMap.of("component", (Object) this));
	}

	/**
	 * Only ID, PARENT_ID, CONTAINER_ID and REPLACE values are rewritten, through their string
	 * form; other values pass through unchanged.
	 */
	private Object namespaceAttribute(String key, @Nullable Object value) {
		if (value != null && namespacedAttributes.contains(key)) {

			return namespacingContext.resolveName(value.toString());

		}
		return value;
	}

	@Nullable
	protected Object getInstance(@Nullable String className) {
		if (Strings.isNullOrEmpty(className)) {
			return null;
		}
		try {
			Class<?> clazz = Class.forName(className);
			return clazz.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Writes or removes a local attribute and evicts only that key from this component's attribute
	 * cache; memoised names, parent, container and child lists, and the caches of other
	 * components, stay until invalidateCache runs.
	 */
	protected final void putAttribute(String key, @Nullable Object value) {
		if (value != null) {
			attributes.put(key, namespaceAttribute(key, value));
		} else {
			attributes.remove(key);
		}
		cache.attributeCache.invalidate(key);
	}

	/**
	 * Computes an attribute bypassing this component's cache, although the parent lookup goes
	 * through the parent's cache.
	 */
	private <T> T getAttributeDirect(String key) {
		// "displayFoo" returns the localized text of the attribute "foo"
		if (key.startsWith(DISPLAY_ATTR_PREFIX)) {
			// E.g. "displayLabel" reads attribute "label" and returns its localized text.
			return (T) processText((String) getAttribute(uncapitalize(key.substring(DISPLAY_ATTR_PREFIX.length()))));
		}

		// Local value first; an inheritable key missing locally takes the parent's resolved value,
		// which recurses up the chain.
		Object thisAttrValue = attributes.get(key);
		if (thisAttrValue == null && !nonInheritableAttributes.contains(key) && hasParent()) {
			thisAttrValue = getParent().getAttribute(key);
		} else if (spaceConcatAttributes.contains(key) && hasParent()) {
			// space concat htmlClass attributes e.g
			Object parentAttrValue = getParent().getAttribute(key);
			// Reached only with a local value present, e.g. local "btn" and parent value "wide
			// big" give "btn wide big"; a missing local value was already handled by taking the
			// parent's value as is.
			if (parentAttrValue != null) {
				thisAttrValue = Strings.nullToEmpty((String) thisAttrValue) + " " + parentAttrValue;
			}
		}
		return (T) thisAttrValue;

	}

	@Nullable
	private Boolean convertToBoolean(@Nullable Object value) {
		// Booleans pass through; anything else is parsed from its string form, so only a
		// case-insensitive "true" becomes TRUE while "yes" or 1 become FALSE.
		return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
	}

	@Nullable
	public Boolean getAttributeBoolean(String key) {
		return convertToBoolean(getAttribute(key));
	}

	@Nullable
	public String getAttributeString(String key) {
		Object val = getAttribute(key);
		// Non-string values are converted with String.valueOf, so a stored 5 comes back as "5".
		return val == null ? null : val instanceof String ? (String) val : String.valueOf(val);
	}

	@Nullable
	public Number getAttributeNumber(String key) {
		// Numbers are returned as stored; other values are parsed as BigDecimal from their string
		// form, an empty string giving null and text like "abc" throwing NumberFormatException.
		Object value = getAttribute(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return (Number) value;
		}
		String val = value.toString();
		if (Strings.isNullOrEmpty(val)) {
			return null;
		}
		return new BigDecimal(val);

	}

	@Nullable
	public BigDecimal getAttributeBigDecimal(String key) {
		// A non-BigDecimal number is converted through its string form, e.g. Integer 3 becomes 3
		// and Double 0.1 becomes 0.1.
		Object value = getAttributeNumber(key);
		return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	@Nullable
	public Integer getAttributeInteger(String key) {
		Number number = getAttributeNumber(key);
		// Truncates toward zero: a stored "2.9" gives 2.
		return number == null ? null : number.intValue();
	}

	@Nullable
	public Class getClasspath() {
		return classpath;
	}

	protected void setClasspath(Class classpath) {
		this.classpath = classpath;
	}

	@Nullable
	public Component getContainer() {
		// Resolves the container by id through the current repository and memoises it; a container
		// id equal to the component's own id is rejected with IllegalArgumentException before any
		// lookup.
		if (!hasContainer()) {
			return null;
		}

		if (cache.container != null) {
			return cache.container;
		}
		Preconditions.checkArgument(!equal(getContainerId(), getComponentId()), "self-included component = %s !", getComponentId());
		Component component = getFormRepository().requireComponentById(getContainerId());
		cache.container = component;
		return component;

	}

	public boolean hasParent() {
		return getParent() != null;
	}

	@Nullable
	public Component getParent() {
		// A memoised parent wins; otherwise parentId is looked up and the result memoised, and an
		// empty or missing parentId means no parent.
		if (cache.parent != null) {
			return cache.parent;
		}

		if (Strings.isNullOrEmpty(getParentId())) {
			return null;
		}

		return cache.parent = getFormRepository().requireComponentById(getParentId());
	}

	protected ComponentRepository getFormRepository() {
		return getFormContext().getComponentRepository();
	}

	public String getParentId() {
		// A memoised parent wins over the stored attribute, so the id reflects the object actually
		// linked.
		if (cache.parent != null) {
			return cache.parent.getId();
		}
		return this.<String> getAttribute(PARENT_ID);
	}

	@Nullable
	public String getContainerId() {
		if (cache.container != null) {
			return cache.container.getId();
		}
		return this.<String> getAttribute(CONTAINER_ID);

	}

	protected void setNativeComponent(Object nativeComponent) {
		this.nativeComponent = nativeComponent;
	}

	@Nullable
	public <T> T getNativeComponent(@Nullable Function<Component, T> loader) {

		// The loader runs only while nothing is stored; later calls return the first result
		// whatever loader they pass, and a null result lets the next loader try again.
		if (this.nativeComponent == null && loader != null) {
			this.nativeComponent = loader.apply(this);
		}
		return (T) this.nativeComponent;
	}

	/**
	 * Memoises the parent object so getParent need not hit the repository, then stores its id,
	 * which passes through namespacing like any PARENT_ID value.
	 */
	protected final void setParent(Component parent) {
		this.cache.parent = parent;
		putAttribute(PARENT_ID, parent.getId());
	}

	/**
	 * Null clears both the memoised container and the containerId attribute.
	 */
	protected final void setContainer(@Nullable Component container) {
		this.cache.container = container;
		putAttribute(CONTAINER_ID, container == null ? null : container.getId());
	}

	public boolean hasContainer() {
		return getContainerId() != null;
	}

	/**
	 * Read-only view of local attributes, without inherited values.
	 */
	public Map<String, Object> getAttributesMap() {
		return unmodifiableMap(attributes);
	}

	public Map<String, Object> getAttributes() {
		return getAttributesMap();
	}

	/**
	 * Merges local attributes over the parent's full merged map, skipping the parent's
	 * non-inheritable keys and any key present locally, so the nearest definition wins.
	 */
	public Map<String, Object> getAttributesMapIncludingInherited() {
		Map<String, Object> attributesMap = Maps.newHashMap(getAttributesMap());
		if (hasParent()) {
			Map<String, Object> inheritedAttributes = getParent().getAttributesMapIncludingInherited();
			inheritedAttributes = filterKeys(inheritedAttributes,
					Predicates.not(or(in(nonInheritableAttributes), in(attributesMap.keySet()))));
			attributesMap.putAll(inheritedAttributes);
		}
		// This synthetic entry overrides any attribute of that name, including the one merged from
		// the parent.
		attributesMap.put("component-is-writable", isWritable());
		return unmodifiableMap(attributesMap);
	}

	public Map<String, Object> getAllAttributes() {
		return getAttributesMapIncludingInherited();
	}

	/**
	 * Maps the CACHE_NULL sentinel back to null; the result is cast unchecked to the caller's
	 * type, so a mismatch surfaces as ClassCastException at the call site.
	 */
	public <T> T getAttribute(String key) {
		// values are cached: see invalidateCache() and getAttributeDirect()
		Object value = cache.attributeCache.getUnchecked(key);
		return (T) (value == CACHE_NULL ? null : value);
	}

	public String getAttributeDisplay(final String key) {
		return processText(this.<String> getAttribute(key));
	}

	public <T> T get(String key) {
		return getAttribute(key);
	}

	public String getId() {
		return getComponentId();
	}

	/**
	 * Without an id, builds one from the text after the last dot of the parent id, the anonymous
	 * token and the first 8 characters of a random UUID, and stores it so later calls return the
	 * same value; e.g. parent "a.b.Field" gives "Field_ANONYMOUS_" followed by 8 hex characters.
	 */
	public String getComponentId() {
		if (!hasAttribute(ID)) {
			String prefix = Strings.nullToEmpty(getParentId()).replaceFirst("^.*[.]", "");
			String suffix = UUID.randomUUID().toString().substring(0, 8);
			putAttribute(ID, prefix + ANONYMOUS_ID_TOKEN + suffix);
		}
		return getAttribute(ID);
	}

	public String getNamespace() {
		// Empty string when the context has no local namespace.
		return Strings.nullToEmpty(namespacingContext.getLocalNamespace());
	}

	protected void setNamespacingContext(NamespacingContext namespacingContext) {
		this.namespacingContext = namespacingContext;
	}

	public NamespacingContext getNamespacingContext() {
		return this.namespacingContext;
	}

	protected FormContext getDefaultFormContext() {
		return defaultFormContext;
	}

	protected void setDefaultFormContext(FormContext defaultFormContext) {
		this.defaultFormContext = defaultFormContext;
	}

	/**
	 * Walks every descendant through getAllComponentList and keeps those whose parent chain
	 * reaches the base Field component.
	 */
	public List<Component> getFieldList() {
		return Lists.newArrayList(filter(getAllComponentList(), new Predicate<Component>() {
			@Override
			public boolean apply(Component input) {
				return input.isField();
			}
		}));
	}

	/**
	 * Recurses up the parent chain comparing ids with the base Field id, the same test isOfType
	 * performs for that id.
	 */
	public boolean isField() {

		if (equal(getId(), "it.wego.utils.wegoforms.base.Field")) {
			return true;
		}
		if (hasParent()) {
			return getParent().isField();
		}
		return false;
	}

	public String getProcessedDataParameter() {
		// Falls back to the reference name with "_data" appended, e.g. a component whose full name
		// is "addr.city" and that has no dataParameter gives "addr.city_data".
		return firstNonNull(Strings.emptyToNull(getDataParameter()), getReferenceName() + "_data");
	}

	/**
	 * Direct children only, local and inherited, filtered by the ComponentUtils type predicate.
	 */
	public Iterable<Component> getComponentsOfType(String type) {
		return filter(getComponentList(), ComponentUtils.getComponentOfTypePredicate(type));
	}

	/**
	 * Searches descendants at any depth, testing each with isOfType.
	 */
	public Iterable<Component> getAllComponentsOfType(final String type) {
		return getComponentsByPredicate(new Predicate<Component>() {
			@Override
			public boolean apply(Component component) {
				return component.isOfType(type);
			}
		});
	}

	/**
	 * Children stored in the repository with this component as container, sorted by ordering and
	 * memoised until invalidateCache; inherited copies are not included.
	 */
	public Collection<Component> getAllLocalComponents() {
		if (cache.allLocalComponents == null) {
			List<Component> list = Lists.newArrayList(getFormRepository().findComponentsByContainerId(getId()));
			Collections.sort(list, ComponentUtils.getComponentOrderingComparator());
			cache.allLocalComponents = list;
		}

		return cache.allLocalComponents;

	}

	/**
	 * Full names of every descendant, memoised until invalidateCache; verifyIfCanContainComponent
	 * checks candidate names against this set.
	 */
	public Set<String> getComponentNames() {
		if (cache.componentNames == null) {
			cache.componentNames = newHashSet(concat(filter(transform(getAllComponentList(), new Function<Component, String>() {
				@Override
				public String apply(Component input) {
					return input.getName();
				}
			}), notNull())));
		}
		return cache.componentNames;
	}

	/**
	 * E.g. container "form1" and parent "lib.Street" give "form1:lib.Street"; isInheritedComponent
	 * recognises such ids by the separator.
	 */
	protected String buildVolatileId(Component container, Component parent) {
		return container.getId() + Component.VOLATILE_ID_SEPARATOR + parent.getId();
	}

	/**
	 * Copies the parent's children into this container, leaving out those whose solid id a local
	 * child names in its replace attribute; each copy has the original child as parent, a volatile
	 * id and this component as container.
	 */
	protected Iterable<Component> getInheritedComponents() {
		if (cache.inheritedComponents == null) {
			if (!hasParent()) {
				cache.inheritedComponents = Collections.emptyList();
			} else {
				Iterable<Component> parentComponents = getParent().getComponentList();
				// REPLACE values were resolved against the namespacing context when stored, so
				// they are compared against resolved ids.
				Set<String> replacedIds = newHashSet(filter(transform(getAllLocalComponents(), ComponentUtils.getComponentToAttrValueFunction(Component.REPLACE)),
						notNull()));
				// uniqueIndex throws IllegalArgumentException if two parent children share a solid
				// id; entries whose solid id is replaced are then dropped.
				parentComponents = filterKeys(uniqueIndex(parentComponents, ComponentUtils.getComponentToSolidIdFunction()), not(in(replacedIds))).values();

				// Copying the lazy transform into a list builds each copy exactly once, so the
				// cached copies keep their identity across calls.
				cache.inheritedComponents = Lists.newCopyOnWriteArrayList(Iterables.transform(parentComponents, new Function<Component, Component>() {

					final Component newContainer = Component.this;

					@Override
					public Component apply(final Component parentChild) {
						// The form context is enabled only while the copy is built, and the
						// finally block disables it again even when construction fails.
						try {
							// This is ugly as it breaks function contract
							getFormContext().enableContext();
							return new Component(parentChild) {
								{
									// This initializer of the anonymous subclass runs after the
									// copy constructor has linked the parent, then replaces the id
									// with the volatile one and points the container here.
									putAttribute(ID, buildVolatileId(newContainer, parentChild));
									setContainer(newContainer);
								}

							};
						} finally {
							getFormContext().disableContext();
						}
					}
				}));

			}
		}
		return cache.inheritedComponents;
	}

	// sorted list of local and inherited child components
	public List<Component> getComponentList() {
		// Memoised until invalidateCache.
		if (cache.componentList == null) {
			Iterable<Component> localComponents = getAllLocalComponents();
			List<Component> list;
			// With skipComponentsInheritance true, only local children are used and excluded ones
			// stay in; otherwise excluded local children are dropped and the inherited copies
			// appended.
			if (firstNonNull(getAttributeBoolean(SKIP_COMPONENTS_INHERITANCE), false)) {
				list = Lists.newArrayList(localComponents);
			} else {
				list = Lists.newArrayList(concat(filter(localComponents, ComponentUtils.getComponentNotExcludedPredicate()), getInheritedComponents()));
			}
			// emulates a linked constraint from the "linked-" attributes
			if (!isOfType("it.wego.utils.wegoforms.base.LinkedFieldConstraint") && hasAttributeValue("linked-to") && hasAttribute("linked-when")) {
				list.add(newComponentBuilder()
						.withContainer(this)
						.withParent(getFormContext().getComponentRepository().requireComponentById("it.wego.utils.wegoforms.base.LinkedFieldConstraint"))
						.withAttributes(getAttributesByPrefix("linked-", false)).buildComponent());
			}
			if (hasAttribute(CONDITION) && getAttributeString(CONDITION).contains("=")) {
				// Splits on runs of "=", e.g. "status==open" gives linked-to "status" and
				// linked-when "open", while "a=b=c" or "a=" fail checkArgument with
				// IllegalArgumentException.
				String[] split = getAttributeString(CONDITION).split("=+");
				checkArgument(split.length == 2);
				// emulates linked -rule
				list.add(newComponentBuilder()
						.withContainer(this)
						.withParent(getFormContext().getComponentRepository().requireComponentById("it.wego.utils.wegoforms.base.LinkedFieldConstraint"))
						.withAttributes(
								ImmutableMap.<String, Object> of("linked-to", split[0], "linked-when", split[1])).buildComponent());
			}
			// Sorting runs after the synthetic constraints are added, so they take their place by
			// ordering like any other child.
			Collections.sort(list, ComponentUtils.getComponentOrderingComparator());
			cache.componentList = list;
		}
		return cache.componentList;
	}

	// pretty inefficent, use with caution
	public List<Component> getAllComponentList() {
		// Direct children come first and then, child by child, each child's own list in the same
		// layout; e.g. children A and B with A holding A1 give A, B, A1. Every call rebuilds the
		// whole list recursively.
		List<Component> allComponentList = getComponentList();
		allComponentList = Lists.newArrayList(concat(allComponentList,
				concat(transform(allComponentList, new Function<Component, Iterable<Component>>() {
					@Override
					public Iterable<Component> apply(Component input) {
						return input.getAllComponentList();
					}
				}))));
		return allComponentList;
	}

	public boolean isEditable() {
		// Unset means false; the other firstNonNull getters below follow the same rule.
		return firstNonNull(getAttributeBoolean(EDITABLE), FALSE);
	}

	public Integer getCol() {
		return getAttributeInteger(COL);
	}

	public Integer getRow() {
		return getAttributeInteger(ROW);
	}

	public Integer getRowspan() {
		return getAttributeInteger(ROWSPAN);
	}

	public Integer getColspan() {
		return getAttributeInteger(COLSPAN);
	}

	public Boolean isHidden() {
		// Unlike the primitive getters, returns null when the attribute is unset along the whole
		// parent chain.
		return getAttributeBoolean(HIDDEN);
	}

	public boolean hasCondition() {
		return !Strings.isNullOrEmpty(this.<String> getAttribute(CONDITION));
	}

	@Nullable
	public String getCondition() {
		return this.<String> getAttribute(CONDITION);
	}

	@Nullable
	public Number getMin() {
		return getAttributeNumber(MIN);
	}

	@Nullable
	public Number getMax() {
		return getAttributeNumber(MAX);
	}

	@Nullable
	public Number getPrecision() {
		return getAttributeNumber(PRECISION);
	}

	public String getFormat() {
		return this.<String> getAttribute(FORMAT);
	}

	public boolean isRequired() {
		return getAttributeBoolean(REQUIRED);
	}

	public boolean mustForceUppercase() {
		return firstNonNull(getAttributeBoolean(FORCE_UPPERCASE), false);
	}

	@Nullable
	public String getDataParameter() {
		return Strings.emptyToNull(this.<String> getAttribute(DATA_PARAMETER));
	}

	public String getReferenceName() {
		// referenceName when set, else the full dotted name from getName.
		return firstNonNull(this.<String> getAttribute(REFERENCE_NAME), getName());
	}

	@Nullable
	public BigDecimal getOrdering() {
		return getAttributeBigDecimal(ORDERING);
	}

	public BigDecimal getOrder() {
		// E.g. ordering 2 with loadOrdering 5 gives 2; with neither set the result is null.
		return Optional.fromNullable(getOrdering()).or(Optional.fromNullable(getAttributeBigDecimal(LOAD_ORDERING))).orNull();
	}

	public boolean isExcluded() {
		return firstNonNull(getAttributeBoolean(EXCLUDED), false);
	}

	public boolean isDisowned() {
		return firstNonNull(getAttributeBoolean(DISOWNED), false);
	}

	public boolean shouldAskTwice() {
		return firstNonNull(getAttributeBoolean(CONFIRM), false);
	}

	public boolean shouldDisallowCopyAndPaste() {
		return firstNonNull(getAttributeBoolean(DISABLE_COPY_AND_PASTE), false);
	}

	public String getDisplayInfo() {
		// E.g. description "Street name" and id "lib.Street" give "Street name (Street)".
		return getDisplayDescription() + " (" + getIdShort() + ")";
	}

	public boolean isReusable() {
		return firstNonNull(getAttributeBoolean(REUSABLE), FALSE);
	}

	@Nullable
	public String getTooltip() {
		return this.<String> getAttribute(TOOLTIP);
	}

	@Nullable
	public String getOwnName() {
		return Strings.emptyToNull(this.<String> getAttribute(NAME));
	}

	public String getName() {
		// Memoised full name built along the container chain: names are joined with dots and
		// unnamed levels are skipped, e.g. container "addr" with own name "city" gives
		// "addr.city", while an unnamed component takes the container's name.
		if (cache.completeName == null) {
			String name = Strings.nullToEmpty(getOwnName());
			if (!hasContainer()) {
				cache.completeName = name;
			} else {
				String containerName = Strings.emptyToNull(getContainer().getName());
				// full name = container name + "." + own name
				if (containerName != null) {
					name = Strings.isNullOrEmpty(name) ? containerName : containerName + "." + name;
				}
				cache.completeName = name;
			}
		}
		return cache.completeName;
	}

	@Nullable
	public String getLastDynamicTokenFromName() {
		return ComponentNameUtils.getLastDynamicToken(getName());
	}


	public String getValue() {
		return this.<String> getAttribute(VALUE);
	}

	public String getLocalizedAttribute(String code) {
		return processText(this.<String> getAttribute(code));
	}

	public String getLabel() {
		return this.<String> getAttribute(LABEL);
	}

	public String getDisplayLabel() {
		// Falls back to the capitalised full name when the localized label is null, e.g.
		// "addr.city" gives "Addr.city".
		return firstNonNull(processText(getLabel()), StringUtils.capitalize(Strings.nullToEmpty(getName())));

	}

	public String getDisplayValue() {
		return processText(getValue());
	}

	public String getDisplayData() {
		return processText(getData());
	}

	public String getDisplayTooltip() {
		return processText(getTooltip());
	}

	public String getPlaceholderLabel() {
		return getLocalizedAttribute(PLACEHOLDER_LABEL);
	}

	public String getDescription() {
		return this.<String> getAttribute(DESCRIPTION);
	}

	public String getDisplayDescription() {
		// Localized description, or the full name when that is null.
		return Optional.fromNullable(processText(getDescription())).or(Optional.fromNullable(getName())).orNull();
	}

	public String getTemplateName() {
		return this.<String> getAttribute(TEMPLATE_NAME);
	}

	public String getHtmlClasses() {
		return this.<String> getAttribute(HTML_CLASSES);
	}

	public String getTemplateType() {
		return this.<String> getAttribute(TEMPLATE_TYPE);
	}

	public String getTemplateData() {
		return this.<String> getAttribute(TEMPLATE_DATA);
	}

	public String getValueParameter() {
		// valueParameter when non-empty, else the full name.
		String res = Strings.emptyToNull(this.<String> getAttribute(VALUE_PARAMETER));
		return res == null ? getName() : res;
	}

	public boolean hasExplicitId() {
		// Volatile copies with otherwise explicit ids still count as explicit; only the anonymous
		// token matters.
		return !getId().contains(ANONYMOUS_ID_TOKEN);
	}

	public boolean hasExplicitName() {
		return !Strings.isNullOrEmpty(this.<String> getAttribute(NAME));
	}

	public String getIdShort() {
		// Keeps the text after the last dot and prefixes "anon-" for anonymous or inherited ids,
		// e.g. "form1:lib.Street" gives "anon-Street".
		String shortId = getId().replaceFirst("^.*[.]", "");
		if (isAnonComponent()) {
			shortId = "anon-" + shortId;
		}
		return shortId;
	}

	public Collection<LinkedConstraint> getLinkedConstraints() {

		List res = Lists.newArrayList();
		// Reads linked-to and linked-when from each direct LinkedFieldConstraint child, including
		// the synthetic ones getComponentList adds.
		for (Component constraint : getComponentsOfType("it.wego.utils.wegoforms.base.LinkedFieldConstraint")) {
			String to = constraint.get("linked-to");
			String when = constraint.getAttributeString("linked-when");

			res.add(new LinkedConstraint(to, when));
		}
		return res;
	}

	/**
	 * Walks the parent chain starting with the given component; each next call resolves the
	 * following parent through getParent, so the repository is hit lazily.
	 */
	private static class ParentsIterator implements Iterator<Component> {
		private Component component;

		public ParentsIterator(Component component) {
			this.component = component;
		}

		@Override
		public boolean hasNext() {
			return component != null;
		}

		@Override
		public Component next() {
			Component current = this.component;
			this.component = current.getParent();
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("read only iterator");
		}
	}

	public Iterator<Component> getParentsIterator() {
		// Starts at the parent, so this component is excluded; empty without a parent.
		return hasParent() ? getParent().getParentsIteratorIncludeSelf() : Collections.<Component> emptyIterator();
	}

	public Iterator<Component> getParentsIteratorIncludeSelf() {
		return new ParentsIterator(this);
	}

	public Iterator<Component> getContainersIterator() {
		return hasContainer() ? getContainer().getContainersIteratorIncludeSelf() : Collections.<Component> emptyIterator();
	}

	public Iterator<Component> getContainersIteratorIncludeSelf() {
		// Yields this component and then each container up to the root.
		return Iterators.concat(singleton(this).iterator(), getContainersIterator());
	}

	@Nullable
	public Component getParentWithNamespace(final String namespace) {
		// First ancestor, excluding this component, whose id starts with the namespace, or null.
		return Iterators.find(getParentsIterator(), new Predicate<Component>() {
			@Override
			public boolean apply(Component input) {
				return input.getComponentId().startsWith(namespace);
			}
		}, null);
	}

	public Map<String, Object> getAttributesByPrefix(final String prefix) {
		return getAttributesByPrefix(prefix, true);
	}

	public Map<String, Object> getAttributesByPrefix(final String prefix, final boolean clearPrefix) {
		Map<String, Object> res = newHashMap();
		// Collects matches from the top of the parent chain down, so nearer components overwrite
		// farther ones.
		if (hasParent()) {
			res.putAll(getParent().getAttributesByPrefix(prefix, clearPrefix));
		}
		// The prefix is matched as a regular expression anchored at the key start; with
		// clearPrefix the key loses prefix.length() characters, e.g. "linked-to" becomes "to".
		for (Entry entry : filterKeys(attributes, containsPattern("^" + prefix)).entrySet()) {
			res.put(clearPrefix ? entry.getKey().toString().substring(prefix.length()) : entry.getKey().toString(), entry.getValue());
		}
		return res;
	}

	public Component getRootContainer() {
		// Follows containers recursively; a component without a container is its own root.
		if (hasContainer()) {
			return getContainer().getRootContainer();
		} else {
			return this;
		}
	}

	public Iterable<Component> getComponentsByPredicate(Predicate<Component> predicate) {

		return filter(getAllComponentList(), predicate);

	}

	@Nullable
	public Component getComponentByPredicate(Predicate<Component> predicate) {
		// Returns null for no match but throws IllegalArgumentException when more than one
		// descendant matches.
		return Iterables.getOnlyElement(getComponentsByPredicate(predicate), null);
	}

	@Nullable
	public Component getComponentById(final String idStr) {
		logger.debug("searching component in = {} by id = {}", getId(), idStr);
		// Searches all descendants at any depth, not only direct children.
		return getComponentByPredicate(compose(equalTo(idStr), new Function<Component, String>() {
			@Override
			public String apply(Component input) {
				return input.getComponentId();
			}
		}));
	}

	public boolean isReadonly() {
		// readonly if the container is readonly or explicitly set
		if (hasContainer() && getContainer().isReadonly()) {
			return true;
		}
		return getAttributeBoolean(READONLY);
	}

	public boolean isDefaultable() {
		return firstNonNull(getAttributeBoolean(DEFAULTABLE), FALSE);
	}

	public boolean isAttributeInherited(String key) {
		// True whenever the key is not stored locally, even if no ancestor defines it either.
		return !attributes.containsKey(key);
	}

	public boolean isVolatileComponent() {
		return isInheritedComponent();
	}

	public boolean isSolidComponent() {
		return !isVolatileComponent();
	}

	public boolean isInheritedComponent() {

		// Volatile copies are recognised only by the separator in their id, as set by
		// buildVolatileId.
		return getComponentId().contains(VOLATILE_ID_SEPARATOR);
	}

	public boolean isAnonymousComponent() {
		return getComponentId().contains(ANONYMOUS_ID_TOKEN);
	}

	@Deprecated
	public boolean isAnonComponent() {
		return isInheritedComponent() || isAnonymousComponent();
	}

	@Deprecated
	public Component getFirsNonAnoymousParent() {
		return Iterators.find(getParentsIterator(), new Predicate<Component>() {
			@Override
			public boolean apply(Component component) {
				return !component.isAnonComponent();
			}
		});
	}

	public Map<String, Object> getAttributesAfterComponent(Component parent) {
		// Collects local attributes of each component on the parent chain strictly below the given
		// ancestor, nearer ones overriding, with identity keys dropped; if the given component is
		// not on the chain, everything up to the root is included.
		if (this.equals(parent)) {
			return Collections.emptyMap();
		}

		Map<String, Object> map = Maps.newHashMap();
		if (hasParent()) {
			map.putAll(getParent().getAttributesAfterComponent(parent));
		}
		map.putAll(Maps.filterKeys(getAttributesMap(), Predicates.not(Predicates.in(nonInheritableAttributes))));
		return Collections.unmodifiableMap(map);
	}

	@Nullable
	public String getData() {
		return this.<String> getAttribute(DATA);
	}

	public boolean isDisabled() {
		return getAttributeBoolean(DISABLED);
	}

	public Component getFirstSolidParentIncludeSelf() {
		// Without a default, Iterators.find throws NoSuchElementException when no solid component
		// is on the chain.
		return Iterators.find(getParentsIteratorIncludeSelf(), new Predicate<Component>() {
			@Override
			public boolean apply(Component component) {
				return component.isSolidComponent();
			}
		});
	}

	public Component getFirstSolidParent() {
		return Iterators.find(getParentsIterator(), new Predicate<Component>() {
			@Override
			public boolean apply(Component component) {
				return component.isSolidComponent();
			}
		});
	}

	public String getSolidId() {
		// For a volatile copy this is the id of the child it was copied from, e.g.
		// "form1:lib.Street" yields "lib.Street" when that parent is solid.
		return getFirstSolidParentIncludeSelf().getId();
	}

	@Deprecated
	public Component getFirsNonInheritedParentIncludeSelf() {
		return getFirstSolidParentIncludeSelf();
	}

	@Deprecated
	public Component getFirsNonAnoymousParentIncludeSelf() {
		return Iterators.find(getParentsIteratorIncludeSelf(), new Predicate<Component>() {
			@Override
			public boolean apply(Component component) {
				return !component.isAnonComponent();
			}
		});
	}

	public void verifyIfCanContainComponent(Component component) {
        // Both checks throw IllegalArgumentException: this component must derive from the base
        // Container, and the candidate's full name must not already be a descendant name.
        Preconditions.checkArgument(isOfType("it.wego.utils.wegoforms.base.Container"), "can add components like %s only to containers", component);

        Preconditions.checkArgument(component.getName() == null || !getComponentNames().contains(component.getName()), "duplicate name %s", component.getName());

    }

	public boolean isWritable() {
		// Its value feeds the "component-is-writable" entry of the merged attribute map.
		return false;
	}

	@Nullable
	public String getRegexp() {
		return this.<String> getAttribute(REGEXP);
	}

	@Nullable
	public String getSimpleComponentType() {
		// First id along this component and its parent chain found in
		// ComponentEditors.simpleComponentIds, or null.
		return Iterators.find(Iterators.transform(getParentsIteratorIncludeSelf(), ComponentUtils.getComponentToIdFunction()), in(ComponentEditors.simpleComponentIds), null);
	}

	public boolean isOfType(String type) {
		// Matches this id or any ancestor id exactly, with no namespacing applied to the type.
		return equal(getId(), type) || (hasParent() && getParent().isOfType(type));
	}

	@Override
	public int compareTo(Component o) {
		// Compares id strings; an id is generated on either side if none is set.
		return getComponentId().compareTo(o.getComponentId());
	}

	@Override
	public int hashCode() {
		return getComponentId().hashCode();
	}

	/**
	 * Equality needs the same runtime class and the same id; the copies built in
	 * getInheritedComponents are instances of an anonymous subclass and so never equal a plain
	 * Component.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Component other = (Component) obj;
		// test "other == this" logically not-needed but optimization-wise (loop avoidance) needed
		return other == this ? true : this.getComponentId().equals(other.getComponentId());
	}

	@Override
	public String toString() {
		Objects.ToStringHelper toStringHelper = Objects.toStringHelper(this).add("id", getId());
		String parentId = getParentId();
		String containerId = getContainerId();
		if (!Strings.isNullOrEmpty(parentId)) {
			toStringHelper.add("parent", parentId);
		}
		if (!Strings.isNullOrEmpty(containerId)) {
			toStringHelper.add("container", containerId);

		}
		return toStringHelper.toString();
	}

	public String inspect() {
		// Pretty-printed JSON of local attributes only.
		return new GsonBuilder().setPrettyPrinting().create().toJson(getAttributesMap());
	}

	public Map<String, Object> getAttributesMapIncludingInheritedAndDisplay() {
		Map<String, Object> res = Maps.newHashMap(getAttributesMapIncludingInherited());
		// Adds displayDescription, displayLabel and displayTooltip, each resolved through the
		// display-prefix handling in getAttributeDirect.
		for (String attr : Arrays.asList(DESCRIPTION, LABEL, TOOLTIP)) {
			attr = DISPLAY_ATTR_PREFIX + StringUtils.capitalize(attr);
			res.put(attr, getAttribute(attr));
		}
		return res;
	}

	// if no child returns 0
	public BigDecimal getMaxChildOrdering() {
		// Returns the order of the last child in getComponentList's sorted sequence that has one,
		// skipping children whose order is null.
		return Iterables.getLast(filter(transform(getComponentList(), new Function<Component, BigDecimal>() {
			@Override
			public BigDecimal apply(Component component) {
				return component.getOrder();
			}
		}), notNull()), BigDecimal.ZERO);
	}

	/**
	 * Memoised values derived from the repository, parent and container; all are dropped together
	 * when invalidateCache swaps in a new instance.
	 */
	protected class ComponentCache {
		public String completeName;
		public Component parent;
		public Component container;
		public List<Component> componentList;
		public List<Component> allLocalComponents;
		public Set<String> componentNames;
		public Collection<Component> inheritedComponents;
		/**
		 * Unbounded per-key cache whose misses run getAttributeDirect and store CACHE_NULL for
		 * absent values; a value taken from the parent stays cached here after the parent changes,
		 * until invalidateCache runs on this component.
		 */
		public LoadingCache<String, Object> attributeCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Object>() {
			@Override
			public Object load(String key) throws Exception {
				return firstNonNull(getAttributeDirect(key), CACHE_NULL);
			}
		});
	}

	/**
	 * Represents cached values for attributes that can be subtree-dependent.
	 */
	protected transient ComponentCache cache = new ComponentCache();

	/**
	 * Replaces this cache, then recurses into each repository component whose parent is this one
	 * and into the container, so inherited values and child lists are rebuilt on next access.
	 */
	public void invalidateCache() {
		// invalidate for all component
		this.cache = new ComponentCache();

		// and for all its children
		for (Component component : getFormRepository().findComponentsByParentId(getId())) {
			component.invalidateCache();
		}

		// and for the container
		if (hasContainer()) {
			// Read after the reset, so the id comes from the attribute rather than a memoised
			// container; the equals check keeps a self-container from recursing forever.
			Component container = getFormRepository().findComponentById(getContainerId());
			if (container != null && !container.equals(this)) {
				container.invalidateCache();
			}
		}
	}

	public StringBuilder dumpComponentStructure() {

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append(" id     : ").append(getComponentId()).append("\n")
				.append(" name   : ").append(getName()).append("\n")
				.append(" type   : ").append(getSimpleComponentType()).append("\n");

		if (!getComponentList().isEmpty()) {
			stringBuilder.append(" childs :\n");
			// The multiline "^" pattern indents every line of a child's dump by two spaces, so
			// nesting depth shows as indentation.
			Pattern pattern = Pattern.compile("^", Pattern.MULTILINE);
			for (Component child : getComponentList()) {
				StringBuilder childDump = child.dumpComponentStructure();
				String childStr = pattern.matcher(childDump).replaceAll("  ");
				stringBuilder.append("\n").append(childStr);
			}
		}
		return stringBuilder;
	}

	/**
	 * Keys starting with this prefix are virtual: getAttributeDirect localizes the attribute named
	 * by the rest, with its first letter lowered.
	 */
	public static final String DISPLAY_ATTR_PREFIX = "display";
	/**
	 * Separates container id and parent id in volatile ids.
	 */
	public static final String VOLATILE_ID_SEPARATOR = ":";

}
