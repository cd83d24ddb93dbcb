/*
 * Drives ComponentEditorService end to end through action requests on the inline editor. Its
 * subclass keeps editable components in an in-memory repository added to the form context. Each
 * test starts from a stored Person form with three children: Name, Age and a Grid. The tests check
 * search, the editor and attribute editor, save and update, extend, remove, move, synchronize,
 * data export and hierarchy, and the rejection of bad requests. Answers are JSON strings parsed
 * back with Gson, so numbers come back as doubles.
 */
package it.wego.utils.wegoforms.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.repository.MemoryComponentRepository;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Every editor action, sent as the editor's client sends it: an action request on
 * editor.InlineComponentEditor with wgfActionCode=editorServiceAction.
 */
public class ComponentEditorServiceTest {

	/**
	 * The id of the component that receives every editor request;
	 * LocalizedMessageEditorServiceTest sends its requests to it as well.
	 */
	static final String EDITOR = "it.wego.utils.wegoforms.editor.InlineComponentEditor";

	/** The application's components, here kept in memory. */
	static class Storage extends MemoryComponentRepository {
		void put(Component component) {
			// The save and update tests read new values back through findComponentById, so a later
			// put for the same id replaces the earlier one.
			updateComponent(component);
		}

		/** A form's fields go with it, or they would point at a container that is gone. */
		void delete(Component component) {
			// Children are removed depth first, so deleting Person also drops the Grid and the
			// Name field moved into it, as the last move test checks.
			for (Component child : findComponentsByContainerId(component.getId())) {
				delete(child);
			}
			removeComponent(component);
		}
	}

	/** A caller's service, as in the README. */
	static class EditorService extends ComponentEditorService {
		final FormContext context;
		final Storage storage = new Storage();
		/**
		 * Counts calls to synchronizeComponentsFromStorage so the synchronize action can be
		 * checked.
		 */
		int synchronizations;

		EditorService(FormContext context) {
			this.context = context;
			// Adding the storage to the context lets the engine resolve the app ids at all.
			context.addComponentRepository(storage);
		}

		@Override protected FormContext getFormContext() {
			return context;
		}

		@Override protected boolean isComponentEditable(Component component) {
			// Only stored components are editable, never the base ones, which is why
			// editableComponent=1 yields exactly the four app components.
			return storage.findComponentById(component.getId()) != null;
		}

		@Override protected Component updateComponent(Component component, Map attributes) {
			// Starts from the current attributes and lays the submitted ones over them, so unsent
			// attributes keep their values: updating only label leaves name as "name".
			Map<String, Object> merged = Maps.newHashMap(component.getAttributes());
			merged.putAll(attributes);
			// The new component keeps the original's namespacing context but holds the merged
			// attributes.
			Component updated = new Component(component.getNamespacingContext(), merged);
			storage.put(updated);
			return updated;
		}

		@Override protected Component saveComponent(Component component, Map attributes) {
			// Save and update take the same route here.
			return updateComponent(component, attributes);
		}

		@Override protected Component extendComponent(Component component) {
			// The copy is stored as soon as it is made, so it is found by id as soon as
			// extendcomponent answers.
			Component copy = new Component(component);
			storage.put(copy);
			return copy;
		}

		@Override protected void removeComponent(Component component) {
			storage.delete(component);
		}

		@Override protected void synchronizeComponentsFromStorage() {
			// Only counts, because this storage is the in-memory repository itself and there is
			// nothing to reload.
			synchronizations++;
		}
	}

	FormContext context;
	EditorService service;

	@Before
	public void storeAPersonForm() {
		context = new FormContext();
		service = new EditorService(context);
		// Registers the service as a context attribute before any request is sent.
		context.putAttribute(service);
		// Person is the only reusable component and the only one with a description; the three
		// children point at it through containerId and keep their order through ordering 0, 1 and
		// 2.
		store("app.Person", "parentId", "#base.Form", "reusable", true, "description", "A person");
		store("app.Name", "parentId", "#base.TextField", "containerId", "app.Person", "name", "name", "label", "Name", "ordering", 0);
		store("app.Age", "parentId", "#base.NumberField", "containerId", "app.Person", "name", "age", "ordering", 1);
		store("app.Grid", "parentId", "#base.GridContainer", "containerId", "app.Person", "ordering", 2);
	}

	private void store(String id, Object... keysAndValues) {
		// componentId goes into a mutable copy first, then the varargs add alternating keys and
		// values.
		Map<String, Object> attributes = Maps.newHashMap(ImmutableMap.of("componentId", (Object) id));
		for (int i = 0; i < keysAndValues.length; i += 2) {
			attributes.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		// A null namespacing context, because the ids are already fully qualified.
		service.storage.put(new Component(null, attributes));
	}

	/** The answer to an action request on componentId, sent as the editor's client sends it (also for the message editor). */
	static String actionResult(FormContext context, String componentId, String actionCode, String... keysAndValues) {
		// These two parameters name the target component and the action code, as the client sends
		// them; further pairs are added as instance data.
		Map<String, Object> parameters = Maps.newHashMap(ImmutableMap.<String, Object>of(
				"wgfActionComponentId", componentId, "wgfActionCode", actionCode));
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Each call builds a fresh engine from the context, so requests share only the stored
		// components and the context attributes.
		return context.newFormEngine().withInstanceData(parameters).getActionResult().getResult();
	}

	/** Each request on the editor fails with the action's own exception. */
	static void assertEachFails(FormContext context, String actionCode, String[]... requests) {
		// Passes when every request throws IllegalArgumentException or NullPointerException; any
		// request that answers fails the test with its parameters.
		for (String[] keysAndValues : requests) {
			try {
				actionResult(context, EDITOR, actionCode, keysAndValues);
				fail("answered " + Lists.newArrayList(keysAndValues));
			} catch (IllegalArgumentException | NullPointerException expected) {
			}
		}
	}

	static Map<String, Object> parse(String json) {
		// Gson reads JSON numbers as Double, which is why page and records are compared with 1.0
		// and 2.0.
		return JsonBuilder.getGson().fromJson(json, JsonBuilder.MAP_OF_OBJECTS);
	}

	/**
	 * Flattens a list of record maps record by record: for two records and the keys code and
	 * value, it gives code1, value1, code2, value2.
	 */
	static List<Object> values(Object records, String... keys) {
		List<Object> values = Lists.newArrayList();
		for (Map<String, Object> record : (List<Map<String, Object>>) records) {
			for (String key : keys) {
				values.add(record.get(key));
			}
		}
		return values;
	}

	private String result(String... keysAndValues) {
		return actionResult(context, EDITOR, "editorServiceAction", keysAndValues);
	}

	private Map<String, Object> json(String... keysAndValues) {
		return parse(result(keysAndValues));
	}

	private List<Object> componentIds(String... search) {
		// Puts action=search before the filter pairs; the answer is a jqGrid store whose rows
		// carry componentId, and every match here fits on page 1.
		Map<String, Object> store = json(Lists.asList("action", "search", search).toArray(new String[0]));
		assertEquals(1.0, store.get("page"));
		return values(store.get("rows"), "componentId");
	}

	private Component stored(String id) {
		return service.storage.findComponentById(id);
	}

	private List<Object> childIds(String containerId) {
		// getComponentList is read between enableContext and disableContext, and finally restores
		// the disabled state even if requireComponentById throws.
		context.enableContext();
		try {
			List<Object> ids = Lists.newArrayList();
			for (Component child : context.getComponentRepository().requireComponentById(containerId).getComponentList()) {
				ids.add(child.getId());
			}
			return ids;
		} finally {
			context.disableContext();
		}
	}

	@Test
	public void searchAnswersAJqGridStoreFilteredByTextReusableIdEditableAndRootContainer() {
		// the text search passes components without a name or description (the base ones)
		assertTrue(componentIds("search", "AGE").contains("app.Age"));
		// The description matches regardless of case: "a person" finds "A person".
		assertEquals(Lists.newArrayList("app.Person"), componentIds("search", "a person"));
		assertEquals(Lists.newArrayList("app.Person"), componentIds("reusableComponent", "1"));
		// Only the four stored components are editable.
		assertEquals(4, componentIds("editableComponent", "1").size());
		// filterById takes a regular expression, and filters combine: grid$ plus editable leaves
		// only app.Grid.
		assertEquals(Lists.newArrayList("app.Grid"), componentIds("filterById", "grid$", "editableComponent", "1"));
		// rootContainer keeps components with no container, so of the app ids only Person remains.
		assertEquals(Lists.newArrayList("app.Person"), componentIds("filterById", "^app", "rootContainer", "1"));
	}

	@Test
	public void editorShowsTheCurrentValuesAndSaveComponentStoresTheParsedForm() {
		String editor = (String) json("action", "editor", "componentId", "app.Name").get("data");
		// A TextField's editor is rendered by DefaultComponentEditor and filled with the current
		// label.
		assertTrue(editor, editor.contains("data-wgf-componentid=\"it.wego.utils.wegoforms.editor.DefaultComponentEditor\""));
		assertTrue(editor, editor.contains("name=\"label\" type=\"text\" value=\"Name\""));
		assertEquals(true, json("action", "savecomponent", "componentId", "app.Name", "name", "fullName", "label", "Full name").get("success"));
		assertEquals("fullName", stored("app.Name").getName());
		assertEquals("Full name", stored("app.Name").getLabel());
		// description was never stored on app.Name, yet it reads as Text field, taken from its
		// parent #base.TextField.
		assertEquals("Text field", stored("app.Name").getDescription());
	}

	@Test
	public void attributeEditorShowsOneAttributeAndUpdateAttributeStoresIt() {
		String editor = (String) json("action", "attributeeditor", "componentId", "app.Name", "attributeName", "label").get("data");
		assertTrue(editor, editor.contains("AttributeEditor.Label") && editor.contains("name=\"label\" type=\"text\" value=\"Name\""));
		result("action", "updateattribute", "componentId", "app.Name", "attributeName", "label", "label", "Given name");
		assertEquals("Given name", stored("app.Name").getLabel());
		// Updating one attribute leaves the others as stored.
		assertEquals("name", stored("app.Name").getName());
	}

	@Test
	public void extendRemoveMoveAndSynchronizeChangeTheStoredComponents() {
		// attributes is a JSON object sent as a string, and the answer carries the new component's
		// id.
		String copyId = (String) json("action", "extendcomponent", "componentId", "app.Name", "attributes", "{\"containerId\":\"app.Person\"}").get("componentId");
		assertEquals("app.Name", stored(copyId).getParentId());
		// The copy's name is the source name, an underscore and four more characters, so it
		// differs from the source field's name.
		assertTrue(stored(copyId).getName(), stored(copyId).getName().matches("name_.{4}"));
		result("action", "removecomponent", "componentId", copyId);
		assertNull(stored(copyId));

		// nextComponentId puts the moved component before the given one: Grid goes ahead of Name,
		// giving Grid, Name, Age.
		result("action", "movecomponent", "componentId", "app.Grid", "containerId", "app.Person", "nextComponentId", "app.Name");
		assertEquals(Lists.newArrayList("app.Grid", "app.Name", "app.Age"), childIds("app.Person"));
		// previousComponentId puts it after the given one: Age follows Grid, which pushes Name to
		// the end.
		result("action", "movecomponent", "componentId", "app.Age", "containerId", "app.Person", "previousComponentId", "app.Grid");
		assertEquals(Lists.newArrayList("app.Grid", "app.Age", "app.Name"), childIds("app.Person"));
		// to a cell of another container: listed there only
		result("action", "movecomponent", "componentId", "app.Name", "containerId", "app.Grid", "row", "2", "col", "3");
		assertEquals(Lists.newArrayList("app.Grid", "app.Age"), childIds("app.Person"));
		assertEquals(Lists.newArrayList("app.Name"), childIds("app.Grid"));
		// row and col arrive as strings and are stored as the Integer 3.
		assertEquals(Integer.valueOf(3), stored("app.Name").getCol());

		result("action", "synchronize");
		// One synchronize request makes exactly one call to the override.
		assertEquals(1, service.synchronizations);

		// the form's fields go with it, the grid's app.Name too: the search still answers
		result("action", "removecomponent", "componentId", "app.Person");
		// Empty, because every app component went with Person through Storage.delete.
		assertEquals(Lists.newArrayList(), componentIds("filterById", "^app"));
	}

	@Test
	public void getDataBasicComponentsExportsAndHierarchyDescribeComponents() {
		Map<String, Object> data = (Map<String, Object>) json("action", "getdata", "componentId", "app.Name").get("data");
		assertEquals("Name", data.get("displayLabel"));
		assertEquals("Text field", data.get("description"));
		// Only the reusable Person is listed as a basic component.
		assertEquals(Lists.newArrayList("app.Person"), values(json("action", "getbasiccomponentsdata").get("data"), "componentId"));

		Object children = parse((String) json("action", "exportasjson", "componentId", "app.Person").get("data")).get("components");
		assertEquals(Lists.newArrayList("app.Name", "app.Age", "app.Grid"), values(children, "componentId"));
		// Exported children carry no containerId, since nesting under components stands for it.
		assertEquals(Lists.newArrayList(null, null, null), values(children, "containerId"));
		String yaml = (String) json("action", "exportasyaml", "componentId", "app.Person").get("data");
		// The YAML export starts with the root's componentId and lists the children as a sequence
		// under components.
		assertTrue(yaml, yaml.startsWith("componentId: app.Person\n") && yaml.contains("components:\n-   componentId: app.Name\n"));

		Object hierarchy = json("action", "gethierarchy", "componentId", "app.Name").get("data");
		// The hierarchy runs from the component up through each parent to base.Root, with the
		// #base ids given in full.
		assertEquals(Lists.newArrayList("app.Name", "it.wego.utils.wegoforms.base.TextField", "it.wego.utils.wegoforms.base.Field",
				"it.wego.utils.wegoforms.base.Component", "it.wego.utils.wegoforms.base.Root"), values(hierarchy, "componentId"));
	}

	@Test
	public void unknownActionOrMissingParameterFailsTheRequest() {
		// An unknown action, getdata without componentId, attributeeditor without attributeName,
		// and a request with no action at all must each throw.
		assertEachFails(context, "editorServiceAction", new String[] {"action", "frobnicate"}, new String[] {"action", "getdata"},
				new String[] {"action", "attributeeditor", "componentId", "app.Name"}, new String[0]);
	}
}
