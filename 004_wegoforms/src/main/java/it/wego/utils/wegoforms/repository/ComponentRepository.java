/*
 * Defines the query API over a set of form components. Subclasses supply the full list and an id
 * lookup, and this class derives the attribute, container, parent, namespace and predicate
 * searches by filtering findAllComponents. Ids are resolved through a per-repository namespacing
 * context, which also holds the local namespace that limits which ids a repository will look up.
 * Static factories build JSON or YAML repositories, either for fixed namespaces or for a URL
 * chosen by its ending.
 */
package it.wego.utils.wegoforms.repository;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import it.wego.utils.wegoforms.namespacing.NamespacingContext;
import it.wego.utils.wegoforms.object.Component;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComponentRepository {

    protected static final Logger logger = LoggerFactory.getLogger(ComponentRepository.class);
    private NamespacingContext namespacingContext; 

    public ComponentRepository() {
    }

    /**
     * A plain prefix test on the raw id, without resolving through the namespacing context. The
     * result is a lazy view, so findAllComponents runs again each time it is iterated.
     */
    public Iterable<Component> findComponentsByNamespace(final String namespace) {
        return Iterables.filter(findAllComponents(), new Predicate<Component>() {
                @Override
                public boolean apply(final Component input) {
                    return input.getId().startsWith(namespace);
                }
        });
    }

    public static Predicate<Component> getComponentAttributePredicate(final String attribute) {
        return new Predicate<Component>() {
            @Override
            public boolean apply(Component input) {
                return input.hasAttribute(attribute);
            }
        };
    }

    /**
     * Created lazily, so setNamespace and setNamespacingContext work before injection supplies a
     * context.
     */
    public NamespacingContext getNamespacingContext() {
        if( namespacingContext == null ) {
            namespacingContext = new NamespacingContext();
        }
        return namespacingContext;
    }

    /**
     * Keeps the result of getClone rather than the injected object, then restores the local
     * namespace held by the old context, if any. This way a namespace set in a constructor
     * survives injection.
     */
    @Inject
    public void setNamespacingContext(NamespacingContext namespacingContext) {
        String localNamespace = getNamespacingContext().getLocalNamespace();
        this.namespacingContext = namespacingContext.getClone();

        if (localNamespace != null) {
            this.namespacingContext.setLocalNamespace(localNamespace);
        }
    }

    public String getNamespace() {
        return getNamespacingContext().getLocalNamespace();
    }

    /**
     * Appends a dot so that prefix matching stops at a segment boundary: a.b becomes a.b., which
     * matches a.b.x but not a.bc.x. Null and empty values are stored as given.
     */
    public void setNamespace(String namespace) {
        if( !Strings.isNullOrEmpty(namespace) && !namespace.endsWith(".")) {
            namespace += ".";
        }
        getNamespacingContext().setLocalNamespace(namespace);

    }

    /**
     * A null or empty namespace matches every id.
     */
    public boolean idMatchLocalNamespace(String id) {
        String namespace = Strings.emptyToNull(getNamespace());
        return namespace == null || id.startsWith(namespace);
    }

    /**
     * For a container:child id, the container is found by the part before the colon and asked for
     * the full id, and a missing container gives null. Other ids are resolved by the namespacing
     * context and searched only if they fall inside the local namespace.
     */
    @Nullable
    public Component findComponentById(String componentId) {
        if (componentId.contains(":")) { // container required
            String containerId = componentId.split(":")[0];
            Component container = findComponentById(containerId);
            if( container != null ) {
                logger.debug("searching component by id = {} in container = {}", componentId, container);
                return container.getComponentById(componentId);
            }
            else {
                return null;
            }
        }
        componentId = getNamespacingContext().resolveName(componentId);
        if( idMatchLocalNamespace(componentId) )
            return findComponentInRepositoryById(componentId);
        else
            return null;
    }

    @Nullable
    protected abstract Component findComponentInRepositoryById(String componentId);

    /**
     * Keeps the order of the input ids, one slot per id, with null where an id is not found.
     */
    public Iterable<Component> findComponentsById(Iterable<? extends String> idList) {
        return Lists.newArrayList(Iterables.transform(idList, new Function<String, Component>() {
            @Override
            public Component apply(String input) {
                return findComponentById(input);
            }
        }));
    }

    public Iterable<Component> findComponentsByContainerId(String ownerId) {
        return findComponentsByAttribute("containerId", ownerId);
    }

    /**
     * An attribute counts as set when its value is non-null and its text is not false in any
     * letter case, so a Boolean FALSE or the string False excludes the component.
     */
    public Iterable<Component> findComponentsByAttribute(String attributeName) {
        return findComponentsByAttribute(attributeName, new Predicate<Object>() {
            public boolean apply(@Nullable Object input) {
                return input != null && !input.toString().equalsIgnoreCase(Boolean.FALSE.toString());
            }
        });
    }

        /**
         * Uses equality, so a null value selects components whose attribute reads as null.
         */
        public Iterable<Component> findComponentsByAttribute(String attributeName, @Nullable Object attributeValue) {
        return findComponentsByAttribute(attributeName, Predicates.equalTo(attributeValue));
    }

        /**
         * The raw Predicate type lets callers pass any test on the attribute value. The composed
         * predicate reads the attribute from each component and applies that test.
         */
        public Iterable<Component> findComponentsByAttribute(final String attributeName, final Predicate predicate) {
        return findComponentsByPredicate(Predicates.compose(predicate, new Function<Component, Object>() {
            @Override
            public Object apply(@Nullable Component input) {
                return input.getAttribute(attributeName);
            }
        }));
    }

    /**
     * Copies the matches into a list, so the predicate runs once per component at call time.
     */
    public Iterable<Component> findComponentsByPredicate(final Predicate<Component> predicate) {
        return Lists.newArrayList(Iterables.filter(findAllComponents(), predicate));
    }

    public Iterable<Component> findAllComponents() {
        return findAllComponentsInRepository();
    }

    protected abstract Iterable<Component> findAllComponentsInRepository();

    public Collection<Component> getAllComponents() {
        return Lists.newArrayList(findAllComponents());
    }

    /**
     * Throws a NullPointerException naming the id instead of returning null.
     */
    public Component requireComponentById(String componentId) {
        Component component = findComponentById(componentId);
        Preconditions.checkNotNull(component, "form component not found for id %s", componentId);
        return component;
    }

    public static ComponentRepository newBaseComponentRepository() {
        return new GsonComponentRepository("it.wego.utils.wegoforms.base.");
    }

    public static ComponentRepository newCommonComponentRepository() {
        return new GsonComponentRepository("it.wego.utils.wegoforms.common.");
    }

    public static ComponentRepository newEditorComponentRepository() {
        return new GsonComponentRepository("it.wego.utils.wegoforms.editor.");
    }

    public Iterable<Component> findComponentsByParentId(String parentId) {
        return findComponentsByAttribute("parentId", parentId);
    }

    /**
     * Chooses the format from the URL's ending, json or yml, and passes the opened stream to the
     * new repository. Any other ending, yaml included, throws UnsupportedOperationException.
     */
    public static ComponentRepository newComponentRepository(String namespace, URL url) throws IOException {
        if (url.toString().endsWith("json")) {
            return new GsonComponentRepository(namespace, url.openStream());
        } else if (url.toString().endsWith("yml")) {
            return new YamlComponentRepository(namespace, url.openStream());
        } else {
            throw new UnsupportedOperationException("unsupported url = " + url);
        }
    }
}
