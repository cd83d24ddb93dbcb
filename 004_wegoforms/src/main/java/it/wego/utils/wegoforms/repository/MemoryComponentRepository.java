/*
 * Keeps components in memory under three indexes: by id, by container id and by parent id. Writes
 * go through insertComponent, which keeps the indexes consistent when an id is reused.
 * updateComponent adds cache invalidation on the component, and updateComponents applies that to a
 * batch. The methods hold one static lock shared by all instances; the lock is reentrant, so
 * nested calls such as updateComponent into insertComponent do not block.
 */
package it.wego.utils.wegoforms.repository;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import it.wego.utils.wegoforms.object.Component;

import java.util.Map;

public class MemoryComponentRepository extends ComponentRepository {

    /**
     * Static, so every instance of this class and its subclasses serializes on the same monitor.
     * Subclasses reach it through the getter to guard their own state with it.
     */
    private static final Object memoryLock = new Object();

    protected Object getMemoryComponentRepositoryLock(){
        return memoryLock;
    }

    private final Map<String, Component> componentsById = Maps.newConcurrentMap();
    /**
     * The HashMultimaps are not thread-safe and are touched only under the lock; a HashMultimap
     * holds a given component at most once per key.
     */
    private final Multimap<String, Component> componentsByContainerId = HashMultimap.create();
    private final Multimap<String, Component> componentsByParentId = HashMultimap.create();

    protected void insertComponent(Component component) {
        Preconditions.checkNotNull(component, "cannot insert null component");
        synchronized (getMemoryComponentRepositoryLock()) {
            logger.debug("insertComponent = {}", component);
            // A later component with the same id replaces the earlier one in every index.
            Component old = componentsById.put(component.getId(), component);
            // Removing the replaced instance by value clears it from whichever parent and
            // container key it sat under, even if the new component uses different ones.
            if (old != null) {
                componentsByParentId.values().remove(old);
                componentsByContainerId.values().remove(old);
            }
            if (component.hasParent()) {
                componentsByParentId.put(component.getParentId(), component);
            }
            // A disowned component keeps its parent index entry but is left out of its container's
            // list.
            if(!component.isDisowned() && component.hasContainer()){
                componentsByContainerId.put(component.getContainerId(), component);
            }
        }
    }

    protected void updateComponent(Component component) {
        Preconditions.checkNotNull(component, "cannot update null component");
        synchronized (getMemoryComponentRepositoryLock()) {
            logger.debug("updateComponent = {}", component);
            // Re-indexes the component, then drops its cached data so derived values are
            // recomputed.
            insertComponent(component);
            component.invalidateCache();
        }
    }

    protected void removeComponent(Component component) {
        synchronized (getMemoryComponentRepositoryLock()) {
            Preconditions.checkNotNull(component);
            // Unknown ids are ignored. The parent and container entries are removed using the keys
            // of the passed component, so it must carry the same parentId and containerId it was
            // inserted with.
            if (componentsById.containsKey(component.getId())) {
                logger.debug("removeComponent = {}", component);
                componentsById.remove(component.getId());
                if (component.hasParent()) {
                    componentsByParentId.remove(component.getParentId(), component);
                }
                if(!component.isDisowned() && component.hasContainer()){
                    componentsByContainerId.remove(component.getContainerId(), component);
                    // The container's cached data is invalidated because one of its members just
                    // left.
                    component.getContainer().invalidateCache();
                }
            }
        }
    }

    public void updateComponents(Iterable<Component> components) {
        Preconditions.checkNotNull(components);
        synchronized (getMemoryComponentRepositoryLock()) {
            for (Component component : components) {
                updateComponent(component);
            }
        }
    }

    @Override
    public Iterable<Component> findAllComponentsInRepository() {
        synchronized (getMemoryComponentRepositoryLock()) {
            return componentsById.values();
        }
    }

    @Override protected Component findComponentInRepositoryById(String id) {
        synchronized (getMemoryComponentRepositoryLock()) {
            // Returns null when no component has this id.
            return componentsById.get(id);
        }
    }

    @Override public Iterable<Component> findComponentsByContainerId(String containerId) {
        synchronized (getMemoryComponentRepositoryLock()) {
            // Copies are returned so callers can iterate after the lock is released; an unknown
            // key yields an empty list, not null.
            return Lists.<Component>newArrayList(componentsByContainerId.get(containerId));
        }
    }

    @Override public Iterable<Component> findComponentsByParentId(String parentId) {
        synchronized (getMemoryComponentRepositoryLock()) {
            return Lists.newArrayList(componentsByParentId.get(parentId));
        }
    }

    public void clearRepository() {
        synchronized (getMemoryComponentRepositoryLock()) {
            componentsByContainerId.clear();
            componentsByParentId.clear();
            componentsById.clear();
        }
    }

}
