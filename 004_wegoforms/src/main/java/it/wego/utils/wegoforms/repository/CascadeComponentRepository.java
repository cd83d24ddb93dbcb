/*
 * Combines several component repositories into one, answering each query by asking every child in
 * list order. Multi-result queries concatenate the children's answers without removing duplicates,
 * so a component found in two children appears twice. An id lookup returns the first non-null
 * match from a child. When the injector injects this repository, it injects each child too. The
 * child list is copied on every set, and setting it also reapplies the namespacing context.
 */
package it.wego.utils.wegoforms.repository;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Injector;

import it.wego.utils.wegoforms.object.Component;

import java.util.Arrays;
import java.util.List;

public class CascadeComponentRepository extends ComponentRepository {

    private List<ComponentRepository> componentRepositoryList = Lists.newArrayList();

    public CascadeComponentRepository(Iterable<ComponentRepository> formRepositoryList) {
        setComponentRepositoryList(formRepositoryList);
    }

    public CascadeComponentRepository(ComponentRepository... formRepositoryList) {
        setComponentRepositoryList(formRepositoryList);
    }

    public List<ComponentRepository> getComponentRepositoryList() {
        return componentRepositoryList;
    }

    /**
     * Copies the input, so later changes to the caller's collection have no effect here. Passing
     * the current context to setNamespacingContext replaces it with the result of getClone while
     * keeping the local namespace.
     */
    public final void setComponentRepositoryList(Iterable<ComponentRepository> formRepositoryList) {
        this.componentRepositoryList = Lists.newArrayList(formRepositoryList);
        setNamespacingContext(getNamespacingContext());
    }

    /**
     * Guice calls this while injecting this repository. It gives each child member injection from
     * the same injector, which for file-based children sets the form context and loads their data.
     */
    @Inject
    private void cascadeInject(Injector injector) {
        for (ComponentRepository componentRepository : getComponentRepositoryList()) {
            injector.injectMembers(componentRepository);
        }
    }

    public final void setComponentRepositoryList(ComponentRepository... formRepositorys) {
        setComponentRepositoryList(Arrays.asList(formRepositorys));
    }

    /**
     * Copying the transformed view into a list queries each child once, at call time, rather than
     * each time the result is iterated. The concatenation is still a view over those per-child
     * results.
     */
    @Override
    public Iterable<Component> findComponentsByContainerId(final String ownerId) {
        return Iterables.concat(Lists.newArrayList(
                Iterables.transform(componentRepositoryList, new Function<ComponentRepository, Iterable<Component>>() {
                    @Override
                    public Iterable<Component> apply(ComponentRepository formRepository) {
                        return formRepository.findComponentsByContainerId(ownerId);
                    }
                })));

    }

    /**
     * Same pattern as the container query: every child answers in order, and the results are
     * joined as they are.
     */
    @Override
    public Iterable<Component> findComponentsByAttribute(final String attributeName) {
        return Iterables.concat(Lists.newArrayList(
                Iterables.transform(componentRepositoryList, new Function<ComponentRepository, Iterable<Component>>() {
                    @Override
                    public Iterable<Component> apply(ComponentRepository formRepository) {
                        return formRepository.findComponentsByAttribute(attributeName);
                    }
                })));

    }

    @Override
    public Iterable<Component> findComponentsByAttribute(final String attributeName, final Object attributeValue) {
        return Iterables.concat(Lists.newArrayList(
                Iterables.transform(componentRepositoryList, new Function<ComponentRepository, Iterable<Component>>() {
                    @Override
                    public Iterable<Component> apply(ComponentRepository formRepository) {
                        return formRepository.findComponentsByAttribute(attributeName, attributeValue);
                    }
                })));
    }

    /**
     * Overrides the base filter so that each child applies the predicate to its own components.
     */
    @Override
    public Iterable<Component> findComponentsByPredicate(final Predicate<Component> predicate) {
        return Iterables.concat(Lists.newArrayList(
                Iterables.transform(componentRepositoryList, new Function<ComponentRepository, Iterable<Component>>() {
                    @Override
                    public Iterable<Component> apply(ComponentRepository formRepository) {
                        return formRepository.findComponentsByPredicate(predicate);
                    }
                })));
    }

    /**
     * Uses each child's findAllComponents, so a caching child answers from its kept list.
     */
    @Override
    public Iterable<Component> findAllComponentsInRepository() {
        return Iterables.concat(Lists.newArrayList(
                Iterables.transform(componentRepositoryList, new Function<ComponentRepository, Iterable<Component>>() {
                    @Override
                    public Iterable<Component> apply(ComponentRepository formRepository) {
                        return formRepository.findAllComponents();
                    }
                })));
    }

    public boolean containsComponentRepository(ComponentRepository componentRepository) {
        return componentRepositoryList.contains(componentRepository);
    }

    /**
     * The transform and filter are lazy, so children are asked in order only until one returns a
     * non-null component, and later children are not queried. Before this runs, the base
     * findComponentById resolves the id and checks it against this repository's namespace, and
     * each child then applies its own check.
     */
    @Override
    public Component findComponentInRepositoryById(final String id) {
        return Iterables.getFirst(Iterables.filter(
                Iterables.transform(componentRepositoryList, new Function<ComponentRepository, Component>() {
                    @Override
                    public Component apply(ComponentRepository formRepository) {
                        return formRepository.findComponentById(id);
                    }
                }),
                Predicates.notNull()),
                null);
    }
}
