/*
 * Renders and parses a map-like group where every key under this component's name gets its own
 * copy of the children. Each copy is a generic Container, named after the key, that lives inside
 * this component and holds its extended children. Rendering takes the keys from the instance data
 * map at the component's name; parsing takes them from instance data keys that start with that
 * name.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import it.wego.utils.wegoforms.data.MapBean;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentBuilder;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@WgfComponentHandler("it.wego.utils.wegoforms.base.MultipleNamedField")
public class MultipleNamedItemsContainerHandler extends ContainerHandler {

	/**
	 * Instance data injected by name; both rendering and parsing read keys from it.
	 */
	@Inject
	@Named("INSTANCE_DATA")
	private MapBean instanceData;

	/**
	 * One rendering result per map entry, in the map's iteration order; a missing or empty map
	 * renders nothing.
	 */
	@Override
	protected Iterable<RenderingResult> getComponentsRenderingResults() {

		String multipleContainerName = requireComponentName();
		Map<String, Object> multipleValues = instanceData.getAsMap(multipleContainerName);
		if (!multipleValues.isEmpty()) {
			List<RenderingResult> res = Lists.newArrayList();
			for (Map.Entry<String, Object> entry : multipleValues.entrySet()) {
				Component entryContainer = getComponentsContainerForName(entry.getKey());

				getFormContext().getTemporaryComponentRepository().registerAnonymousComponent(entryContainer, true);
				res.add(getFormEngine().getRenderingResult(entryContainer));
			}
			return res;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Extracts entry names with a regex: for container "items", "items.first.age" yields "first"
	 * and "items[2]" yields "2", while "itemsX" does not match because at least one
	 * non-alphanumeric separator must follow the name. The sorted set removes duplicates, so each
	 * entry is parsed once, in name order.
	 */
	@WgfActionHandler("PARSING_ACTION")
	public Object parseData() {
		final String multipleContainerName = requireComponentName();
		Set<String> names = Sets.newTreeSet(Iterables.filter(Iterables.transform(
				instanceData.keySet(),
				new Function<String, String>() {
					private final Pattern pattern = Pattern.compile("^" + Pattern.quote(multipleContainerName) + "[^a-zA-Z0-9]+([a-zA-Z0-9_-]+).*");

					@Override
					public String apply(String input) {
						Matcher matcher = pattern.matcher(input);
						if (matcher.matches()) {
							return matcher.group(1);
						} else {
							return null;
						}
					}
				}),
				Predicates.notNull()));
		List<Component> childs = Lists.newArrayList();
		for (String name : names) {
			Component component = getComponentsContainerForName(name);
			childs.add(component);
		}
		return parseComponents(childs);

	}

	public Component getComponentsContainerForName(String name) {
		return getComponentsContainerForName(getComponent(), name);
	}

	/**
	 * Builds a disowned Container copy named after the entry, contained in the given component and
	 * holding that component's children, extended.
	 */
	public Component getComponentsContainerForName(Component component, String name) {
		return ComponentBuilder
				.newComponentBuilder()
				.withParent(
						getFormContext().getComponentRepository()
								.requireComponentById("it.wego.utils.wegoforms.base.Container"))
				.withContainer(component)
				.withComponents(component.getComponentList())
				.extendChildren()
				.withAttribute("disowned", true)
				.withAttribute("name", name)
				.buildComponent();
	}
}
