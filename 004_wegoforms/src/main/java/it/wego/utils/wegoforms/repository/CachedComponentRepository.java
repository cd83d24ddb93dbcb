/*
 * Puts Guava loading caches in front of a component repository, keyed by id, by attribute name, by
 * attribute name and value, and by container id. Misses fall through to the inherited search or to
 * a linear scan of findAllComponents. That method keeps its list and, when building it, also fills
 * the id and container caches. preloadCache builds the list once on a background thread and then
 * marks the cache as preloaded, after which id and container misses answer empty instead of
 * scanning. invalidateCache drops every cache and the kept list; it and findAllComponents both
 * lock the repository object.
 */
package it.wego.utils.wegoforms.repository;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import it.wego.utils.wegoforms.object.Component;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

public abstract class CachedComponentRepository extends ComponentRepository {

    /**
     * A subclass returning false makes getCacheBuilder build caches of size zero, which Guava
     * evicts right after loading. findComponentById then searches the repository directly, and
     * findAllComponents rebuilds its list on every call.
     */
    public boolean isCacheEnabled() {
        return true;
    }

    /**
     * Set by the preload task and cleared by invalidateCache. While it is true, id and container
     * cache misses return empty results without scanning, since findAllComponents has already put
     * every component into those caches.
     */
    private boolean cachePreloaded = false;

    public boolean isCachePreloaded() {
        return cachePreloaded;
    }

    /**
     * An id with a colon, such as form:field, is searched inside the container named before the
     * colon. requireComponentById throws if that container is missing, so this path does not
     * return null for an absent container. Other ids are resolved through the namespacing context,
     * and ids outside the local namespace yield null. The cache holds Component.NULL for a known
     * miss, and it is turned back into null here.
     */
    @Override
    @Nullable
    public final Component findComponentById(String componentId) {
        if (componentId.contains(":")) { // container required
            String containerId = componentId.split(":")[0];
            Component container = requireComponentById(containerId);
            logger.debug("searching component by id = {} in container = {}", componentId, container);
            return container.getComponentById(componentId);
        }
        componentId = getNamespacingContext().resolveName(componentId);
        if( idMatchLocalNamespace(componentId) ) {
                if (isCacheEnabled()) {
                    Component component = componentsById.getUnchecked(componentId);
                    return component == Component.NULL ? null : component;
                } else {
                    return findComponentInRepositoryById(componentId);
                }
        }
        else {
            return null;
        }

    }

    /**
     * Called by the field initialisers below, so it runs while this class is being constructed,
     * before any subclass constructor body.
     */
    protected CacheBuilder getCacheBuilder() {
        return isCacheEnabled() ? CacheBuilder.newBuilder() : CacheBuilder.newBuilder().maximumSize(0);
    }

    /**
     * A miss delegates to the base search, which keeps components whose attribute value is
     * non-null and does not read as false, filtering this class's findAllComponents list.
     */
    private final LoadingCache<String, Iterable<Component>> componentsByAttribute =
            getCacheBuilder().build(
                    new CacheLoader<String, Iterable<Component>>() {
                        public Iterable<Component> load(String attributeName) throws Exception {
                            logger.debug("cache miss for componentsByAttribute, attribute = {}", attributeName);
                            return CachedComponentRepository.super.findComponentsByAttribute(attributeName);
                        }
                    });

    /**
     * Caches Component.NULL for ids that are not found, because a LoadingCache cannot store null.
     * After a preload, a miss returns Component.NULL without scanning.
     */
    private final LoadingCache<String, Component> componentsById =
            getCacheBuilder().build(
                    new CacheLoader<String, Component>() {
                        @Override
                        public Component load(String id) throws Exception {
                            if (isCachePreloaded())
                                return Component.NULL;
                            logger.debug("cache miss for componentsById, id = {}", id);
                            return Objects.firstNonNull(findComponentInRepositoryById(id), Component.NULL);
                        }
                    });

    /**
     * Copies the scan into a list so that the cached value does not stay a lazy filter over the
     * component list.
     */
    private final LoadingCache<String, Iterable<Component>> componentsByContainerId =
            getCacheBuilder().build(
                    new CacheLoader<String, Iterable<Component>>() {
                        @Override
                        public Iterable<Component> load(String id) throws Exception {
                            if (isCachePreloaded())
                                return Collections.emptyList();
                            logger.debug("cache miss for componentsByContainerId, id = {}", id);
                            return Lists.newArrayList(findComponentsInRepositoryByContainerId(id));
                        }
                    });

    /**
     * A name and value pair is wrapped in one key object because the cache takes a single key.
     * Each distinct value gets its own entry.
     */
    private final LoadingCache<AttributeAndValueKey, Iterable<Component>> componentsByAttributeAndValue =
            getCacheBuilder().build(
                    new CacheLoader<AttributeAndValueKey, Iterable<Component>>() {
                        public Iterable<Component> load(AttributeAndValueKey attributeNameAndValue) throws Exception {
                            logger.debug("cache miss for componentsByAttributeAndValue, attributeNameAndValue = {}", attributeNameAndValue);
                            return CachedComponentRepository.super.findComponentsByAttribute(attributeNameAndValue.name, attributeNameAndValue.value);
                        }
                    });

    private static class AttributeAndValueKey {
        public final String name;
        public final Object value;

        public AttributeAndValueKey(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Example: for name a (hash code 97) and a null value, 41*5+97 gives 302, then 41*302+0
         * gives 12382.
         */
        @Override
        public int hashCode() {
            int hash = 5;
            hash = 41 * hash + (this.name != null ? this.name.hashCode() : 0);
            hash = 41 * hash + (this.value != null ? this.value.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final AttributeAndValueKey other = (AttributeAndValueKey) obj;
            if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
                return false;
            }
            // Values match when they are the same reference, or when both are non-null and equal.
            // A null value matches only null.
            if (this.value != other.value && (this.value == null || !this.value.equals(other.value))) {
                return false;
            }
            return true;
        }
    }

    /**
     * Synchronised on the repository, so it cannot interleave with findAllComponents or a running
     * preload, which lock the same object.
     */
    protected synchronized void invalidateCache() {
        componentsByAttribute.invalidateAll();
        componentsById.invalidateAll();
        componentsByContainerId.invalidateAll();
        componentsByAttributeAndValue.invalidateAll();
        allComponents = null;
        cachePreloaded = false;
    }

    /**
     * Submits the task to a new single-thread executor and shuts the executor down at once;
     * shutdown still lets the submitted task run. The task holds the repository lock while
     * building the list, so concurrent calls to findAllComponents and invalidateCache wait for it
     * to finish.
     */
    protected void preloadCache() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            public void run() {
                synchronized (CachedComponentRepository.this) {
                    logger.info("preloading cache for component repo = {}", CachedComponentRepository.this);
                    CachedComponentRepository.this.findAllComponents();
                    cachePreloaded = true;
                }
            }
        });
        executorService.shutdown();
    }

    @Override
    public Iterable<Component> findComponentsByAttribute(String attributeName) {
        return componentsByAttribute.getUnchecked(attributeName);
    }

    @Override
    public Iterable<Component> findComponentsByAttribute(String attributeName, Object attributeValue) {
        return componentsByAttributeAndValue.getUnchecked(new AttributeAndValueKey(attributeName, attributeValue));
    }

    /**
     * The list built from findAllComponentsInRepository. Null means it has not been built yet, and
     * invalidateCache resets it to null.
     */
    private Iterable<Component> allComponents = null;

    /**
     * Rebuilds the list when it has not been built yet, or on every call when caching is off.
     * While building, it puts each component into the id cache and merges it into its container's
     * cached list through a HashSet, which removes duplicates but not in insertion order. Example:
     * components a and b, both with container c, end up as one list of the two under key c.
     */
    @Override
    public synchronized Iterable<Component> findAllComponents() {
        if (allComponents == null || !isCacheEnabled()) {
            allComponents = Lists.newArrayList(findAllComponentsInRepository());
            for (Component component : allComponents) {
                componentsById.put(component.getId(), component);
                if (component.hasContainer()) {
                    Iterable<Component> old = Objects.firstNonNull(
                            componentsByContainerId.getIfPresent(component.getContainerId()), Collections.<Component>emptySet());
                    componentsByContainerId.put(
                            component.getContainerId(),
                            Lists.newArrayList(Sets.newHashSet(Iterables.concat(old, Arrays.asList(component)))));
                }
            }
        }
        return allComponents;
    }

    @Override
    public Iterable<Component> findComponentsByContainerId(String containerId) {
        return componentsByContainerId.getUnchecked(containerId);
    }

    @Override
    protected abstract Iterable<Component> findAllComponentsInRepository();

    /**
     * A linear scan over the kept list. After a preload, the container cache answers misses
     * itself, so this method is not called.
     */
    protected Iterable<Component> findComponentsInRepositoryByContainerId(final String containerId) {
        return Lists.newArrayList(
                Iterables.filter(findAllComponents(), new Predicate<Component>() {

                    @Override
                    public boolean apply(Component input) {
                        return input.hasContainer() && Objects.equal(input.getContainerId(), containerId);
                    }
                }));

    }

    /**
     * Passing null as the default to Iterables.find makes a missing id return null instead of
     * throwing NoSuchElementException.
     */
    @Override
    @Nullable
    protected Component findComponentInRepositoryById(final String componentId) {
        return Iterables.find(findAllComponents(), new Predicate<Component>(){
            @Override
            public boolean apply(Component input) {
                return Objects.equal(input.getId(), componentId);
            }
        }, null );
    }
}
