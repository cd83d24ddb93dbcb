/*
 * Adds idle-based eviction to the in-memory repository. Components written through updateComponent
 * are also placed in a Guava cache keyed by id, and lookups touch that cache to reset its access
 * timer. When the cache drops an entry on its own, the component is removed from the repository
 * indexes as well. The overriding methods do their cache work under the shared repository lock.
 */
package it.wego.utils.wegoforms.repository;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;

import it.wego.utils.wegoforms.object.Component;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Repository con cache
 * 
 */
public class TemporaryComponentRepository extends MemoryComponentRepository {

	/**
	 * Components placed only by insertComponent, such as those from registerAnonymousComponent,
	 * never enter this cache and so are never evicted by it.
	 */
	private final Cache<String, Component> cache = CacheBuilder.newBuilder()
			.concurrencyLevel(1) // no concurrency
			.expireAfterAccess(1, TimeUnit.DAYS) //cache will expire an item 1 day after the last access
			.maximumSize(100000) // max items in cache
			.removalListener(new RemovalListener<String, Component>() {
					@Override
					public void onRemoval(RemovalNotification<String, Component> notification) {
						// Only removals the cache decides itself are forwarded. EXPLICIT and
						// REPLACED, caused by invalidate and put below, are ignored, so those
						// paths neither remove a component twice nor drop a freshly updated one.
						// super bypasses this class's removeComponent, which would invalidate the
						// entry again.
						switch (notification.getCause()) {
							case COLLECTED:
							case EXPIRED:
							case SIZE:
								TemporaryComponentRepository.super.removeComponent(notification.getValue());
						}
					}
				}) // evicted items are removed from the repository
			.build();

	@Override public void clearRepository() {
		synchronized (getMemoryComponentRepositoryLock()) {
			super.clearRepository();
			// invalidateAll produces EXPLICIT notifications, which the listener ignores, so it
			// does not try to remove components from the already-cleared indexes.
			cache.invalidateAll();
		}
	}

	protected void updateCache(@Nullable Iterable<Component> components) {
		if (components != null) {
			for (Component component : components) {
				updateCache(component);
			}
		}
	}

	protected void updateCache(@Nullable Component component) {
		if (component != null) {
			// getIfPresent counts as an access, restarting the one-day expiry for an existing
			// entry; it never adds a missing one.
			cache.getIfPresent(component.getComponentId());
		}
	}

	@Override public Iterable<Component> findComponentsByParentId(String parentId) {
		synchronized (getMemoryComponentRepositoryLock()) {
			Iterable<Component> components = super.findComponentsByParentId(parentId);
			updateCache(components);
			return components;
		}
	}

	@Override public Iterable<Component> findComponentsByContainerId(String containerId) {
		synchronized (getMemoryComponentRepositoryLock()) {
			Iterable<Component> components = super.findComponentsByContainerId(containerId);
			updateCache(components);
			return components;
		}
	}

	@Override protected Component findComponentInRepositoryById(String id) {
		synchronized (getMemoryComponentRepositoryLock()) {
			Component component = super.findComponentInRepositoryById(id);
			updateCache(component);
			return component;
		}
	}

	@Override protected void removeComponent(Component component) {
		synchronized (getMemoryComponentRepositoryLock()) {
			super.removeComponent(component);
			// The component leaves the indexes before its entry is invalidated, and the resulting
			// EXPLICIT notification is ignored.
			cache.invalidate(component.getId());
		}
	}

	@Override protected void updateComponent(Component component) {
		synchronized (getMemoryComponentRepositoryLock()) {
			super.updateComponent(component);
			// Put after indexing; replacing an existing entry gives a REPLACED notification, which
			// leaves the repository alone.
			cache.put(component.getId(), component);
		}
	}

	public Component registerAnonymousComponent(Component component, boolean recursive) {

		synchronized (getMemoryComponentRepositoryLock()) {
			// Volatile components are rejected at the top and silently skipped among descendants.
			Preconditions.checkArgument(!component.isVolatileComponent());
	
			logger.debug("registering component = {}", component);
			// Children are copied before insertion. With recursive false only this component is
			// registered, and every descendant registration is itself recursive.
			List<Component> components = recursive ? Lists.newArrayList(component.getComponentList()) : Collections.<Component>emptyList();

			// insertComponent bypasses updateComponent, so these components get no cache entry and
			// no cache invalidation.
			insertComponent(component);

			for (Component child : components) {
				if (!child.isVolatileComponent()) {
					registerAnonymousComponent(child, true);
				}
			}
		}
		return component;
	}
}
