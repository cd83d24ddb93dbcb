/*
 * Builds form components from a JSON array and hands them to the repository. load reads the stream
 * as one UTF-8 string, and Gson maps it onto a list of GsonRawFormObject.
 * formObjectBuilderFunction then turns each raw object, and recursively its nested child arrays,
 * into a flat sequence of Component instances, each parent before its children. Each component's
 * attributes come from an immutable map of the non-null raw fields plus any free-form attributes.
 * The sequence is lazy, so components are built, and the loadOrdering counter advances, only while
 * updateComponents iterates it.
 */
package it.wego.utils.wegoforms.repository;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.wego.utils.wegoforms.object.Component;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

public class GsonComponentRepository extends AbstractFileComponentRepository {

    public GsonComponentRepository(String namespace) {
        super(namespace);
    }

    public GsonComponentRepository(@Nullable String namespace, String content) {
        super(namespace, content);
    }

    public GsonComponentRepository(@Nullable String namespace, InputStream jsonData) {
        super(namespace, jsonData);
    }

    /**
     * One pretty-printing Gson instance shared by every repository; getGson and
     * getGsonPrettyPrinting both return it.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public static Gson getGson() {
        return getGsonPrettyPrinting();
    }

    public static Gson getGsonPrettyPrinting() {
        return gson;
    }

    @Override
    protected void load(InputStream inputStream) {
        Preconditions.checkNotNull(inputStream);
        try {
            logger.debug("loading gson objects ns {} from inputStream = {}", getNamespace(), inputStream);
            // JSON files are read as UTF-8, whatever the platform default charset.
            String gsonString = IOUtils.toString(inputStream, Charsets.UTF_8);
            // The anonymous TypeToken subclass captures the generic List<GsonRawFormObject> type,
            // so Gson builds typed raw objects instead of maps; the top-level JSON must therefore
            // be an array.
            final List<GsonRawFormObject> gsonRawFormObjectList = getGson().fromJson(gsonString, new TypeToken<List<GsonRawFormObject>>() {
            }.getType());
            // Gson returns null for an empty document, so an empty file fails here rather than
            // loading nothing.
            Preconditions.checkNotNull(gsonRawFormObjectList);
        	logger.debug("loaded {} raw objects, processing", gsonRawFormObjectList.size());
        	// transform and concat are lazy views: no Component exists until updateComponents
        	// walks this iterable, which is also when any mapping error surfaces.
        	Iterable<Component> components = Iterables.concat(Iterables.transform(gsonRawFormObjectList, formObjectBuilderFunction));
        	updateComponents(components);
        	logger.debug("processed and loaded {} gson objects", gsonRawFormObjectList.size());
        } catch (Exception ex) {
        	logger.error("error loading gson repo with ns = {} from stream = {}", getNamespace(), inputStream);
        	// Unchecked exceptions pass through unchanged; checked ones, such as an IOException
        	// from reading, are wrapped so load keeps its signature.
        	throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
        }
    }

    @Override
    protected String getDefaultFileExtension() {
        return "json";
    }

    /**
     * Gson fills these fields reflectively by matching JSON keys to field names; a key without a
     * field is ignored and a missing key leaves null. Either components or componentList may carry
     * the nested child objects.
     */
    class GsonRawFormObject {
        String id;
        String parentId;
        String containerId;
        String name;
        String value;
        String label;
        String templateName;
        String templateType;
        String templateData;
        String type;
        String templateConfiguration;
        String data;
        String format;
        String dataParameter;
        String referenceName;
        String htmlClasses;
        String description;
        String condition;
        String tooltip;
        String replace;
        String editorIcon;
        String editorClass;
        Map<String, Object> attributes;
        BigDecimal ordering;
        BigDecimal max;
        BigDecimal min;
        GsonRawFormObject[] components;
        GsonRawFormObject[] componentList;
        Boolean required;
        Boolean confirm;
        Boolean excluded;
        Boolean readonly;
        Boolean defaultable;
        Boolean disabled;
        Boolean reusable;
        Boolean hidden;
        Integer row;
        Integer col;
        Integer rowspan;
        Integer colspan;

        private GsonRawFormObject() {
        }
    }

    private final Function<GsonRawFormObject, Iterable<Component>> formObjectBuilderFunction = new Function<GsonRawFormObject, Iterable<Component>>() {
        // Used only to print raw objects at trace level.
        private final Gson gsonPretty = new GsonBuilder().setPrettyPrinting().create();

        // map builder that silently skips null values
        class ImmutableMapBuilderIgnoreNull extends ImmutableMap.Builder {

            /**
             * ImmutableMap.Builder rejects null values, so absent JSON fields are dropped here
             * instead of failing the build, and the map simply has no such key.
             */
            @Override
            public ImmutableMapBuilderIgnoreNull put(Object key, Object value) {
                if (value != null) {
                    super.put(key, value);
                }
                return this;
            }
        }

        // Counter behind loadOrdering. It lives in the function instance, so it keeps rising
        // across every object and every load of this repository. Numbering follows depth-first
        // pre-order: for top-level A with child B, then top-level C, A gets 1, B gets 2 and C gets
        // 3.
        private BigDecimal orderingDef = BigDecimal.ZERO;

        final Iterable<Component> importObject(GsonRawFormObject gsonObject, @Nullable final Component containerObject) {
            if (logger.isTraceEnabled()) {
                logger.trace("processing gsonObject = {}", gsonPretty.toJson(gsonObject));
            }
            // Without an explicit parentId, the object's type serves as its parent reference.
            if (gsonObject.parentId == null) {
                gsonObject.parentId = gsonObject.type;
            }
            // componentList takes precedence; components is used only when componentList is
            // absent.
            if (gsonObject.componentList == null) {
                gsonObject.componentList = gsonObject.components;
            }
            // Children inherit the id of the component they are nested in as containerId unless
            // they name one themselves; top-level objects keep null.
            if (gsonObject.containerId == null && containerObject != null) {
                gsonObject.containerId = containerObject.getId();
            }
            // A missing id is only logged; the component is still built, with no componentId
            // entry.
            if (Strings.isNullOrEmpty(gsonObject.id)) {
            	logger.warn("anonymous component, should add an explicit id to : {}", gsonObject);
            }
            ImmutableMapBuilderIgnoreNull builder = new ImmutableMapBuilderIgnoreNull()
                .put("componentId", gsonObject.id)
                .put("parentId", gsonObject.parentId)
                .put("containerId", gsonObject.containerId)
                .put("name", gsonObject.name)
                .put("value", gsonObject.value)
                .put("label", gsonObject.label)
                .put("data", gsonObject.data)
                .put("format", gsonObject.format)
                .put("description", gsonObject.description)
                .put("required", gsonObject.required)
                .put("dataParameter", gsonObject.dataParameter)
                .put("htmlClasses", gsonObject.htmlClasses)
                .put("referenceName", gsonObject.referenceName)
                .put("templateData", gsonObject.templateData)
                .put("templateName", gsonObject.templateName)
                .put("templateType", gsonObject.templateType)
                .put("confirm", gsonObject.confirm)
                .put("excluded", gsonObject.excluded)
                .put("readonly", gsonObject.readonly)
                .put("disabled", gsonObject.disabled)
                .put("reusable", gsonObject.reusable)
                .put("hidden", gsonObject.hidden)
                .put("tooltip", gsonObject.tooltip)
                .put("replace", gsonObject.replace)
                .put("condition", gsonObject.condition)
                .put("defaultable", gsonObject.defaultable)
                .put("templateConfiguration", gsonObject.templateConfiguration)
                .put("editorIcon", gsonObject.editorIcon)
                .put("editorClass", gsonObject.editorClass)
                .put("row", gsonObject.row)
                .put("col", gsonObject.col)
                .put("rowspan", gsonObject.rowspan)
                .put("colspan", gsonObject.colspan)
                .put("max", gsonObject.max)
                .put("min", gsonObject.min)
                .put("loadOrdering", orderingDef = (orderingDef.add(BigDecimal.ONE)))
                .put("ordering", gsonObject.ordering);
            // Free-form attributes are added after the fixed keys. A key that repeats one already
            // put, such as name, makes build() throw IllegalArgumentException because ImmutableMap
            // rejects duplicate keys. Null values are skipped as above.
            if (gsonObject.attributes != null) {
                for (Map.Entry<String, Object> entry : gsonObject.attributes.entrySet()) {
                    builder.put(entry.getKey(), entry.getValue());
                }
            }

            Component component = new Component(getNamespacingContext(), builder
                .build()) {
                {
                    // Records the runtime class of the repository, which may be a subclass, as the
                    // component's classpath.
                    setClasspath(GsonComponentRepository.this.getClass());
                }
            };
            Iterable<Component> res = Collections.singleton(component);
            if (logger.isTraceEnabled()) {
                logger.trace("returning formObject = {}", component.inspect());
            }

            if (gsonObject.componentList != null) {
                // Each child is imported with this component as its container, so containerId
                // defaults propagate down the tree. The result is this component followed by all
                // its descendants.
                res = Iterables.concat(res, Iterables.concat(Iterables.transform(Arrays.asList(gsonObject.componentList), new Function<GsonRawFormObject, Iterable<Component>>() {
                    @Override
                    public Iterable<Component> apply(GsonRawFormObject input) {
                        return importObject(input, component);
                    }
                })));
            }

            return res;

        }

        @Override
        public Iterable<Component> apply(GsonRawFormObject gsonObject) {
            // Top-level entries have no enclosing component.
            return importObject(gsonObject, null);
        }
    };
}
