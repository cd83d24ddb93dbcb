/*
 * Covers several component repositories: a cascade that FormContext builds over Gson repositories,
 * in-memory updates and removals that keep every index in step, and a cached repository whose test
 * subclass counts bulk reads. It also checks how NamespacingContext resolves short, aliased and
 * full names. Components made by hand are created between enableContext and disableContext.
 */
package it.wego.utils.wegoforms.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.namespacing.NamespacingContext;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentBuilder;
import it.wego.utils.wegoforms.object.ComponentUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ComponentRepositoriesTest {

	/**
	 * Sorted sets make comparisons independent of the order a finder returns.
	 */
	private static Set<String> ids(Iterable<Component> components) {
		return ImmutableSortedSet.copyOf(Iterables.transform(components, ComponentUtils.getComponentToIdFunction()));
	}

	private static Set<String> ids(String... ids) {
		return ImmutableSortedSet.copyOf(ids);
	}

	private static Component newComponent(FormContext formContext, ComponentRepository repository, Map<String, Object> attributes) {
		// The constructor runs with the form context enabled, and finally disables it again even
		// when construction throws.
		formContext.enableContext();
		try {
			return new Component(repository.getNamespacingContext(), attributes);
		} finally {
			formContext.disableContext();
		}
	}

	@Test
	public void cascadeFirstMatchWinsAndFindersSearchEveryRepository() {
		FormContext formContext = new FormContext();
		formContext.addComponentRepository(new GsonComponentRepository("app", "[{id:'Form', type:'#base.Form', label:'first',"
				+ " components:[{id:'Name', type:'#base.TextField', required:true}]}, {id:'Derived', type:'Form'}]"));
		GsonComponentRepository second = new GsonComponentRepository("app", "[{id:'Form', type:'#base.Form', label:'second'},"
				+ " {id:'Other', type:'#base.Container', label:'second'}]");
		formContext.addComponentRepository(second);
		ComponentRepository repository = formContext.getComponentRepository();

		// Both repositories define app.Form, and the one added first answers.
		assertEquals("first", repository.requireComponentById("app.Form").getLabel());
		assertEquals(5, Iterables.size(repository.findComponentsByNamespace("app.")));
		assertEquals(ids("app.Name"), ids(repository.findComponentsByAttribute("required")));
		// The attribute finders also reach the second repository's Form, which the cascade hides
		// from requireComponentById.
		assertEquals(ids("app.Form", "app.Other"), ids(repository.findComponentsByAttribute("label", "second")));
		assertEquals(ids("app.Form", "app.Other"), ids(second.findComponentsByPredicate(ComponentRepository.getComponentAttributePredicate("label"))));
		// "container:child" names the child a container inherits from its parent.
		Component inherited = repository.requireComponentById("app.Derived:app.Name");
		assertEquals("app.Name", inherited.getParentId());
		// This inherited child is volatile, and registering it below is expected to throw
		// IllegalArgumentException.
		assertTrue(inherited.isVolatileComponent());

		Component built = ComponentBuilder.newComponentBuilder().withParent(repository.requireComponentById("app.Form"))
				.extendChildren().buildComponent();
		formContext.getTemporaryComponentRepository().registerAnonymousComponent(built, true);
		// Once registered, both the built component and its first wrapped child are found by id
		// through the cascade.
		assertSame(built, repository.findComponentById(built.getId()));
		assertSame(built.getComponentList().get(0), repository.findComponentById(built.getComponentList().get(0).getId()));
		try {
			formContext.getTemporaryComponentRepository().registerAnonymousComponent(inherited, false);
			fail("volatile components are not registered");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void memoryUpdateReplacesTheComponentInEveryIndexAndRemoveDropsIt() {
		FormContext formContext = new FormContext();
		GsonComponentRepository repository = new GsonComponentRepository("mem", "[{id:'Form', type:'#base.Form',"
				+ " components:[{id:'Name', type:'#base.TextField'}, {id:'Age', type:'#base.NumberField'}]}]");
		formContext.addComponentRepository(repository);
		Component form = repository.requireComponentById("mem.Form");
		Component replacement = newComponent(formContext, repository,
				ImmutableMap.<String, Object> of("componentId", "Name", "parentId", "#base.Textarea", "containerId", "Form"));

		// The replacement keeps the id Name under the same container but changes its parent to
		// Textarea, so the container still has two children while the parent indexes change.
		repository.updateComponent(replacement);
		List<Component> children = Lists.newArrayList(repository.findComponentsByContainerId("mem.Form"));
		assertEquals(2, children.size());
		assertTrue(children.contains(replacement));
		// Parent ids are stored resolved, so #base. appears here as the full package name.
		assertTrue(Iterables.isEmpty(repository.findComponentsByParentId("it.wego.utils.wegoforms.base.TextField")));
		assertEquals(Arrays.asList(replacement), repository.findComponentsByParentId("it.wego.utils.wegoforms.base.Textarea"));

		repository.removeComponent(replacement);
		assertNull(repository.findComponentById("mem.Name"));
		assertEquals(ids("mem.Age"), ids(repository.findComponentsByContainerId("mem.Form")));
		// Removal also updates the child list of the form fetched earlier, not only the
		// repository's index.
		assertEquals(ids("mem.Age"), ids(form.getComponentList()));
	}

	@Test
	public void aChildWithNeitherParentNorOrderingIsSortedAndListsItsOwnChildren() {
		FormContext formContext = new FormContext();
		GsonComponentRepository repository = new GsonComponentRepository("mem", "[{id:'Form', type:'#base.Form',"
				+ " components:[{id:'Name', type:'#base.TextField'}]}]");
		formContext.addComponentRepository(repository);
		// Free has neither a parentId nor an ordering attribute.
		Component free = newComponent(formContext, repository, ImmutableMap.<String, Object> of("componentId", "Free", "containerId", "Form"));
		repository.updateComponent(free);
		Component form = repository.requireComponentById("mem.Form");

		// ids() sorts, so only membership is checked here; the form's max child ordering is still
		// Name's, and Free has no children.
		assertEquals(ids("mem.Free", "mem.Name"), ids(form.getComponentList()));
		assertEquals(repository.requireComponentById("mem.Name").getOrder(), form.getMaxChildOrdering());
		assertTrue(free.getComponentList().isEmpty());
	}

	/**
	 * Serves a copy of the records list as the whole repository and counts each bulk read; the
	 * count is volatile so the test thread sees the increments made by the preloading thread.
	 */
	private static class RecordComponentRepository extends CachedComponentRepository {
		private final List<Component> records = Lists.newCopyOnWriteArrayList();
		private volatile int reads;

		@Override
		protected Iterable<Component> findAllComponentsInRepository() {
			reads++;
			return Lists.newArrayList(records);
		}
	}

	@Test
	public void cachedRepositoryAnswersFromItsCacheUntilInvalidatedAndPreloads() throws Exception {
		FormContext formContext = new FormContext();
		RecordComponentRepository records = new RecordComponentRepository();
		records.setNamespace("db");
		records.records.add(newComponent(formContext, records, ImmutableMap.<String, Object> of("componentId", "Form", "parentId", "#base.Form")));
		records.records.add(newComponent(formContext, records, ImmutableMap.<String, Object> of("componentId", "Name", "parentId", "#base.TextField", "containerId", "Form")));
		formContext.addComponentRepository(records);
		ComponentRepository repository = formContext.getComponentRepository();
		assertEquals(ids("db.Name"), ids(repository.requireComponentById("db.Form").getComponentList()));
		// This is the baseline read count once the first lookup has filled the cache.
		int reads = records.reads;
		records.records.add(newComponent(formContext, records, ImmutableMap.<String, Object> of("componentId", "Late", "parentId", "#base.Form")));
		// A component added after caching stays invisible and causes no read.
		assertNull(repository.findComponentById("db.Late"));
		assertEquals(reads, records.reads);

		records.invalidateCache();
		assertNotNull(repository.findComponentById("db.Late"));
		assertEquals(reads + 1, records.reads);

		records.invalidateCache();
		records.preloadCache();
		// preloadCache may return before loading ends, so the test polls isCachePreloaded.
		while (!records.isCachePreloaded()) {
			Thread.sleep(10);
		}
		assertNotNull(repository.findComponentById("db.Late"));
		assertNull(repository.findComponentById("db.None"));
		// Hits and misses after the preload cost only the one preloading read.
		assertEquals(reads + 2, records.reads);
	}

	@Test
	public void namespacingResolvesShortAliasedAndFullIds() {
		NamespacingContext namespacingContext = new NamespacingContext("my.ns").withNamespaceAlias("@", "other.ns.");
		assertEquals("my.ns.Field", namespacingContext.resolveName("Field"));
		// $ marks a name in the context's own namespace, # the base package, and a registered
		// alias such as @ its own prefix.
		assertEquals("my.ns.Field", namespacingContext.resolveName("$Field"));
		assertEquals("it.wego.utils.wegoforms.base.Field", namespacingContext.resolveName("#base.Field"));
		assertEquals("other.ns.Field", namespacingContext.resolveName("@Field"));
		// A clone resolves plain names in the same namespace.
		assertEquals("my.ns.Field", namespacingContext.getClone().resolveName("Field"));
		// A clone keeps a redefined default alias.
		assertEquals("my.base.Field", new NamespacingContext(ImmutableMap.of("#", "my.base.")).getClone().resolveName("#Field"));
	}
}
