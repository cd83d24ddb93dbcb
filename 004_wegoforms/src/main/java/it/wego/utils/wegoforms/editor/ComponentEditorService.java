/*
 * Backs the component editor. getEditorRequestResult reads request parameters from the form
 * engine's instance data, picks an Action from the "action" parameter and routes to one method per
 * action. Read actions (search, data, hierarchy, exports, editors) build JSON responses from the
 * component repository. Write actions (save, attribute update, extend, remove, move, synchronize)
 * go through abstract methods that subclasses implement against their storage. Subclasses also
 * supply the form context and the editability rule used by search.
 */
package it.wego.utils.wegoforms.editor;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.json.JsonMapTransformer;
import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentUtils;
import it.wego.utils.wegoforms.parsing.WgfValue;
import it.wego.utils.wegoforms.repository.ComponentRepository;
import it.wego.utils.wegoforms.repository.GsonComponentRepository;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class ComponentEditorService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	protected abstract FormContext getFormContext();

	protected ComponentRepository getComponentRepository() {
		return getFormContext().getComponentRepository();
	}

	/**
	 * Writes the dispatcher's result straight to the form engine instead of returning it.
	 */
	public void handleEditorRequest(FormEngine formEngine) throws Exception {
		formEngine.printData(getEditorRequestResult(formEngine));
	}

	public Object getEditorRequestResult(FormEngine formEngine) throws Exception {
		Preconditions.checkNotNull(formEngine);
		// Instance data is treated as a flat string-to-string parameter map. Blank values become
		// null below, so each later null check also covers empty strings.
		Map<String, String> params = (Map<String, String>) (Map) formEngine.getInstanceData();
		logger.debug("handleEditorRequest with params = {}", params);

		String action = Strings.emptyToNull(params.get("action"));
		String componentId = Strings.emptyToNull(params.get("componentId"));
		String containerId = Strings.emptyToNull(params.get("containerId"));
		String nextComponentId = Strings.emptyToNull(params.get("nextComponentId"));
		String previousComponentId = Strings.emptyToNull(params.get("previousComponentId"));
		String row = Strings.emptyToNull(params.get("row"));
		String col = Strings.emptyToNull(params.get("col"));
		String attributeName = Strings.emptyToNull(params.get("attributeName"));
		String attributesStr = Strings.emptyToNull(params.get("attributes"));
		// The attributes parameter is parsed as a JSON object into a mutable copy before the
		// action is known. Malformed JSON therefore fails even for actions that ignore it.
		Map attributes = Maps.newHashMap(attributesStr == null ? Collections.emptyMap() : (Map) JsonBuilder.getGson().fromJson(attributesStr, JsonBuilder.MAP_OF_OBJECTS));

		Preconditions.checkNotNull(action, "action parameter cannot be null");

		// Matching ignores case, e.g. "moveComponent" becomes MOVECOMPONENT. A name that is not an
		// Action makes valueOf throw IllegalArgumentException.
		switch (Action.valueOf(action.toUpperCase())) {
			case SEARCH:
				return searchComponents(Strings.emptyToNull(params.get("search")), params);

			case EDITOR:
				return getComponentEditor(formEngine, componentId);

			case RENDER:
				return renderComponent(formEngine, componentId);

			case SAVECOMPONENT:
				return saveComponent(componentId, params);

			case GETDATA:
				return getComponentData(componentId);

			case EXTENDCOMPONENT:
				return extendComponent(componentId, attributes);

			case REMOVECOMPONENT:
				return removeComponent(componentId);

			case ATTRIBUTEEDITOR:
				Preconditions.checkNotNull(attributeName);
				return getAttributeComponentEditor(attributeName, componentId);

			case UPDATEATTRIBUTE:
				Preconditions.checkNotNull(attributeName);
				return updateAttribute(attributeName, componentId, params);

			case MOVECOMPONENT:
				Preconditions.checkNotNull(componentId);
				Preconditions.checkNotNull(containerId);
				// When both row and col are present, the grid move is used; otherwise the
				// component is placed relative to its neighbours. Integer.valueOf throws
				// NumberFormatException on non-numeric text.
				return row != null && col != null ? moveComponent(componentId, containerId, Integer.valueOf(row), Integer.valueOf(col)) :
						moveComponent(componentId, containerId, previousComponentId, nextComponentId);

			case SYNCHRONIZE:
				return synchronizeComponents();

			case GETBASICCOMPONENTSDATA:
				return getBasicComponentsData();

			case EXPORTASJSON:
				return exportComponentAsJson(componentId);

			case EXPORTASYAML:
				return exportComponentAsYaml(componentId);

			case GETHIERARCHY:
				return getComponentHierarchy(componentId);

		}

		// Every Action constant returns above. The compiler still requires this line, because a
		// switch statement over an enum is not treated as exhaustive.
		throw new UnsupportedOperationException();
	}

	/**
	 * Consulted by search only when the editableComponent parameter is set.
	 */
	protected abstract boolean isComponentEditable(Component component);

	public enum Action {
		SEARCH,
		EDITOR,
		RENDER,
		SAVECOMPONENT,
		GETDATA,
		ATTRIBUTEEDITOR,
		UPDATEATTRIBUTE,
		EXTENDCOMPONENT,
		REMOVECOMPONENT,
		MOVECOMPONENT,
		SYNCHRONIZE,
		GETBASICCOMPONENTSDATA,
		EXPORTASJSON,
		GETHIERARCHY,
		EXPORTASYAML

	}

	/**
	 * Turns a component into a nested map for export: a copy of its own attributes plus a
	 * "components" list. That list is built by applying this same function recursively and is
	 * added only when local children exist. Each child map drops containerId, since the nesting
	 * already shows the parent; the top-level map keeps its own.
	 */
	private final Function<Component, Map<String, Object>> componentToAttributesFunction = new Function<Component, Map<String, Object>>() {
		@Override
		public Map<String, Object> apply(Component component) {
			Map<String, Object> res = Maps.newLinkedHashMap(component.getAttributes());
			// Lists.newArrayList forces the lazy transform, so the recursion and the removals run
			// once, right here.
			List components = Lists.newArrayList(Iterables.transform(
					component.getAllLocalComponents(), Functions.compose(new Function<Map<String, Object>, Map<String, Object>>() {
				@Override
				public Map<String, Object> apply(Map<String, Object> input) {
					// The removal acts on the fresh map returned by the recursive call, which is a
					// copy of the child's attributes.
					input.remove("containerId");
					return input;
				}
			}, this))
			);
			if (!components.isEmpty()) {
				res.put("components", components);
			}
			return res;
		}
	};

	protected Object exportComponentAsJson(String componentId) {
		Component component = getComponentRepository().requireComponentById(componentId);
		// The pretty-printed JSON is returned as a string inside the response data, not as a
		// nested object.
		String gsonStr = GsonComponentRepository.getGsonPrettyPrinting().toJson(
				componentToAttributesFunction.apply(component));

		return JsonBuilder.newInstance()
				.withData(gsonStr)
				.buildResponse();
	}

	protected Object exportComponentAsYaml(String componentId) {
		// Block style with 4-space indent and a 120-column width writes nested YAML with one key
		// per line.
		DumperOptions options = new DumperOptions();
		options.setWidth(120);
		options.setIndent(4);
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

		Component component = getComponentRepository().requireComponentById(componentId);
		String yamlStr = new Yaml(options).dump(componentToAttributesFunction.apply(component));

		return JsonBuilder.newInstance()
				.withData(yamlStr)
				.buildResponse();
	}

	protected Object getComponentHierarchy(String componentId) {
		Component component = getComponentRepository().requireComponentById(componentId);
		// Lists the component and its parents in the order the iterator yields them, each with id,
		// display description and volatile flag.
		return JsonBuilder.newInstance()
				.withData(Lists.newArrayList(Iterators.transform(component.getParentsIteratorIncludeSelf(), new JsonMapTransformer<Component>() {
					@Override
					public void transformToMap(Component component) {
						put("componentId", component.getId());
						put("description", component.getDisplayDescription());
						put("volatile", component.isVolatileComponent());
					}
				})))
				.buildResponse();
	}

	/**
	 * Each non-empty filter parameter adds one more predicate. A flag counts as on for any
	 * non-empty value, so editableComponent=false still enables the editable filter.
	 */
	protected Object searchComponents(@Nullable String search, Map<String, String> params) {
		JsonBuilder jsonBuilder = JsonBuilder.newInstance()
				.withParameters(params)
				.withData(getComponentRepository().findAllComponents())
				.filterEarly();

		if (search != null) {
			jsonBuilder.withFilter(new Predicate<Component>() {
				// search is a case-insensitive regular expression that may match anywhere in the
				// name, description or id, e.g. "addr" matches a component named "Address". A null
				// name or description is matched as an empty string. An invalid pattern throws
				// PatternSyntaxException when this predicate is created.
				private final Pattern pattern = Pattern.compile(search, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				@Override
				public boolean apply(Component component) {
					return pattern.matcher(Strings.nullToEmpty(component.getName())).find()
							|| pattern.matcher(Strings.nullToEmpty(component.getDescription())).find()
							|| pattern.matcher(component.getId()).find()
							;
				}
			});
		}
		if (!Strings.isNullOrEmpty(params.get("reusableComponent"))) {
			jsonBuilder.withFilter(new Predicate<Component>() {
				@Override
				public boolean apply(Component component) {
					return component.isReusable();
				}
			});
		}
		String filterById = Strings.emptyToNull(params.get("filterById"));
		if (filterById != null) {
			jsonBuilder.withFilter(ComponentUtils.getComponentIdRegexPredicate(filterById));
		}
		if (!Strings.isNullOrEmpty(params.get("editableComponent"))) {
			jsonBuilder.withFilter(new Predicate<Component>() {
				@Override
				public boolean apply(Component component) {
					return isComponentEditable(component);
				}
			});
		}

		if (!Strings.isNullOrEmpty(params.get("rootContainer"))) {
			jsonBuilder.withFilter(new Predicate<Component>() {
				@Override
				public boolean apply(Component component) {
					// rootContainer keeps only components that sit in no container.
					return !component.hasContainer();
				}
			});
		}

		// Each match becomes a row with id, info, simple type, description and writability,
		// returned in jqGrid store form.
		return jsonBuilder
				.withTransformer(new JsonMapTransformer<Component>() {
					@Override
					public void transformToMap(Component component) {
						put("componentId", component.getId());
						put("componentInfo", component.getDisplayInfo());
						put("type", component.getSimpleComponentType());
						put("description", component.getDisplayDescription());
						put("formListStr", "TODO");
						put("usage", "TODO");
						put("writable", component.isWritable());
					}
				})
				.buildJQGridStoreResponse();
	}

	protected Object getComponentData(String componentId) {
		// Reads the repository straight from the form context, so an override of
		// getComponentRepository does not apply here. The data includes inherited and display
		// attributes.
		return JsonBuilder.newInstance()
				.withData(getFormContext().getComponentRepository().requireComponentById(componentId).getAttributesMapIncludingInheritedAndDisplay())
				.buildResponse();
	}

	protected Object getComponentEditor(FormEngine formEngine, String componentId) {
		// A child engine of the caller's engine renders the simple editor for the given component.
		return JsonBuilder.newInstance()
				.withData(
						formEngine
								.newFormEngine()
								.withComponentId(componentId)
								.prepareSimpleComponentEditorForComponent()
								.getResult()
				)
				.buildResponse();
	}

	protected Object getAttributeComponentEditor(String attributeName, String componentId) {
		// The editor is the component whose id is the AttributeEditor prefix plus the capitalized
		// attribute name, e.g. "label" gives "...AttributeEditor.Label". The edited component is
		// passed to it as instance data.
		return JsonBuilder.newInstance()
				.withData(
						getFormContext()
								.newFormEngine()
								.withInstanceData(
										getFormContext()
												.getComponentRepository()
												.requireComponentById(componentId)
								)
								.withComponentId("it.wego.utils.wegoforms.editor.AttributeEditor." + StringUtils.capitalize(attributeName))
								.getResult()
				)
				.buildResponse();
	}

	protected Object updateAttribute(String attributeName, String componentId, Map<String, String> parameters) {
		// The submit is parsed with the same per-attribute editor that getAttributeComponentEditor
		// shows, so values come back in the shape that editor defines.
		WgfValue value = getFormContext()
				.newFormEngine()
				.withComponentId("it.wego.utils.wegoforms.editor.AttributeEditor." + StringUtils.capitalize(attributeName))
				.parseSubmit(parameters);
		WgfValue newValue = value.get(attributeName);

		// Only the edited attribute is stored, converted to a string; any other submitted values
		// are dropped.
		updateComponent(getComponentRepository().requireComponentById(componentId), ImmutableMap.of(attributeName, newValue.asString()));
		return JsonBuilder.newInstance().buildResponse();
	}

	protected Object renderComponent(FormEngine formEngine, String componentId) {
		return JsonBuilder.newInstance()
				.withData(
						formEngine
								.newFormEngine()
								.withComponentId(componentId)
								.getResult()
				)
				.buildResponse();
	}

	protected Object saveComponent(String componentId, Map<String, String> params) {
		// Parses the submitted parameters through the component's simple editor and passes the
		// resulting string map to the abstract saveComponent.
		WgfValue value = getFormContext()
				.newFormEngine()
				.withComponentId(componentId)
				.prepareSimpleComponentEditorForComponent()
				.parseSubmit(params);

		saveComponent(getComponentRepository().requireComponentById(componentId), value.asStringMap());
		return JsonBuilder.newInstance().buildResponse();
	}

	protected abstract Component updateComponent(Component component, Map attributes);

	protected abstract Component saveComponent(Component component, Map attributes);

	protected abstract Component extendComponent(Component component);

	protected abstract void removeComponent(Component component);

	protected Object removeComponent(String componentId) {
		removeComponent(getComponentRepository().requireComponentById(componentId));
		return JsonBuilder.newInstance().buildResponse();
	}

	/**
	 * The steps run in order: the extended component is created first, then its name is made
	 * unique for the target container, then the request attributes are applied. The response
	 * carries the id of the component that updateComponent returns.
	 */
	protected Object extendComponent(String componentId, Map<String, Object> attributes) {
		Component component = getComponentRepository().requireComponentById(componentId);
		component = extendComponent(component);
		addNameAttributeIfDuplicated(component, attributes);
		component = updateComponent(component, attributes);

		return JsonBuilder.newInstance().withValue("componentId", component.getId()).buildResponse();
	}

	/**
	 * Runs only when attributes carry a containerId. If the target container already has a
	 * component with this name, a name with a 4-character random suffix is put into attributes,
	 * e.g. "email" becomes "email_3f9a". attributes must be mutable, which is why callers wrap
	 * ImmutableMap.of in Maps.newHashMap.
	 */
	private void addNameAttributeIfDuplicated(Component component, Map attributes) {
		String containerId = Strings.emptyToNull((String) attributes.get("containerId"));
		if (containerId != null) {
			Component container = getComponentRepository().requireComponentById(containerId);
			if (!Strings.isNullOrEmpty(component.getName())
					&& container.getComponentNames().contains(component.getName())) {
				attributes.put("name", component.getName() + "_" + UUID.randomUUID().toString().substring(0, 4));
			}
		}
	}

	private Object moveComponent(String componentId, String containerId, String previousComponentId, String nextComponentId) {
		logger.debug("moving component = {} inside container = {} between prev = {} and next = {}",
				componentId, containerId, previousComponentId, nextComponentId
		);

		Component component = getComponentRepository().requireComponentById(componentId);
		Component container = getComponentRepository().requireComponentById(containerId);
		// Works on a copy of the container's children. The copy is reordered, and then every
		// position is written back as ordering.
		List<Component> componentList = Lists.newArrayList(container.getComponentList());

		// Within the same container, the component is taken out so it can be reinserted. A
		// component from another container is first reassigned through containerId, renamed if the
		// name is taken.
		if (component.getContainer().equals(container)) {
			componentList.remove(component);
		} else {
			Map attributes = Maps.newHashMap(ImmutableMap.of(
					"containerId", containerId
			));
			addNameAttributeIfDuplicated(component, attributes);
			component = updateComponent(component, attributes);
		}

		int index;
		// The component goes just after previous, else just before next, else to the front.
		// Example: for [A, B, C], moving C after A removes C to give [A, B]; the index is 0+1=1,
		// giving [A, C, B]. A previous id that is not in the list gives -1+1=0, the front.
		if (previousComponentId != null) {
			index = componentList.indexOf(getComponentRepository().requireComponentById(previousComponentId)) + 1;
		} else if (nextComponentId != null) {
			index = componentList.indexOf(getComponentRepository().requireComponentById(nextComponentId));
		} else {
			index = 0;
		}
		componentList.add(index, component);

		// Every sibling is rewritten with ordering 0 to n-1, so gaps or duplicate orderings left
		// by earlier changes disappear.
		for (int i = 0; i < componentList.size(); i++) {
			updateComponent(componentList.get(i), ImmutableMap.of("ordering", i));
		}

		return JsonBuilder.newInstance().buildResponse();
	}

	private Object moveComponent(String componentId, String containerId, Integer row, Integer col) {
		logger.debug("moving component = {} inside container = {} row = {} col = {}",
				componentId, containerId, row, col
		);

		Component component = getComponentRepository().requireComponentById(componentId);
		Component container = getComponentRepository().requireComponentById(containerId);

		// Moving a component into itself throws IllegalArgumentException.
		Preconditions.checkArgument(!Objects.equal(component, container));

		// A grid placement only sets container, row and col. Unlike the neighbour-based move, it
		// rewrites no sibling ordering.
		Map attributes = Maps.newHashMap(ImmutableMap.of(
				"containerId", containerId,
				"row", row,
				"col", col
		));
		addNameAttributeIfDuplicated(component, attributes);
		updateComponent(component, attributes);

		return JsonBuilder.newInstance().buildResponse();
	}

	protected abstract void synchronizeComponentsFromStorage();

	protected Object synchronizeComponents() {
		// The subclass reloads the components from storage, and the reply is an empty response.
		synchronizeComponentsFromStorage();
		return JsonBuilder.newInstance().buildResponse();
	}

	private Object getBasicComponentsData() {
		// Returns every reusable component with its full attribute map, inherited and display
		// attributes included. The result is a plain store response rather than the jqGrid form
		// used by search.
		return JsonBuilder.newInstance()
				.withData(getComponentRepository().findAllComponents())
				.filterEarly()
				.withFilter(new Predicate<Component>() {
					@Override
					public boolean apply(Component component) {
						return component.isReusable();
					}
				})
				.withTransformer(new Function<Component, Map>() {
					@Override
					public Map apply(Component component) {
						return component.getAttributesMapIncludingInheritedAndDisplay();
					}
				})
				.buildStoreResponse();
	}
}
