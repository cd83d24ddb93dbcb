/*
 * Collects settings through chained calls and turns them into an anonymous Component, whose
 * instance initializer applies them. That initializer applies the inheritance from the parent's
 * first solid ancestor, then the builder's attributes, then the container, then the attribute
 * transformers. With extendChildren, each child is rebuilt by a nested builder that shares the
 * transformers and uses the new component as its container, so the whole subtree is derived.
 */
package it.wego.utils.wegoforms.object;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ComponentBuilder implements Cloneable {
	
	private final Map<String,Object> attributes =
			Maps.newHashMap();

	private final Map<String, AttributeTransformer> attributeTransformersByAttributeName =
			Maps.newHashMap();

	private boolean extendChildren = false;
	private boolean replaceParent = true;
	
	private boolean useParentNamespace = true;
	private boolean useParentFormContext = true;
	
	private Component parentComponent = null;
	private Component container = null;
	
	public static ComponentBuilder newComponentBuilder() {
		return new ComponentBuilder();
	}
	
	public ComponentBuilder withAttributes(Map attributes) {
		this.attributes.putAll(attributes);
		return this;
	}
	
	public ComponentBuilder withAttributeTransformers(
			Map<String, AttributeTransformer> attributeTransformersByAttributeName) {
		this.attributeTransformersByAttributeName.putAll(attributeTransformersByAttributeName);
		return this;
	}
	
	public ComponentBuilder withParent(Component parentComponent){
		this.parentComponent = parentComponent;
		return this;
	}

	public ComponentBuilder withContainer(Component container){
		this.container = container;
		return this;
	}
	
	public Component buildComponent() {
		return new Component() {
			{
				// By default the component also gets a replace attribute holding the solid
				// ancestor's id, unless the builder's own attributes set replace.
				if (ComponentBuilder.this.parentComponent != null) {
					final Component solidParent = ComponentBuilder.this.parentComponent.getFirstSolidParentIncludeSelf();
					setParent(solidParent);

					if (useParentNamespace)
						setNamespacingContext(ComponentBuilder.this.parentComponent.getNamespacingContext());
					if (useParentFormContext)
						setDefaultFormContext(ComponentBuilder.this.parentComponent.getDefaultFormContext());

					//TODO: review this ugly hack ...
					if (
							replaceParent //need to replace parent
							&& !ComponentBuilder.this.attributes.containsKey("replace")) //hasn't been overridden
						putAttribute("replace", solidParent.getId()); //hack!!!
				}

				// Builder attributes come after the inherited setup so that they win; the
				// transformers run later and see the final values.
				for (Map.Entry<String, Object> entry: ComponentBuilder.this.attributes.entrySet()) {
					putAttribute(entry.getKey(), entry.getValue());
				}

				if (ComponentBuilder.this.container != null) {
					setContainer(ComponentBuilder.this.container);
				}

				for (String attributeName: attributeTransformersByAttributeName.keySet()) {
					putAttribute(attributeName,
							attributeTransformersByAttributeName.get(attributeName).apply(attributeName, getAttribute(attributeName), this));
					// Clearing the cache after each transformer makes the next getAttribute read
					// the value that was just put.
					cache.attributeCache.invalidateAll();
				}

				//NB: every time this component change some attribute(s), it is needed to refresh computed component list
				final List<Component> thisComponentList =
						Objects.firstNonNull(ComponentBuilder.this.componentList, getComponentList());
				if (extendChildren) {
					// One nested builder serves every child, and each withParent call replaces the
					// previous parent. It copies only the transformers, not the attributes or
					// children. Iterables.transform is lazy, so the copy into a new list builds
					// every child now.
					final ComponentBuilder componentBuilder = newComponentBuilder()
							.withAttributeTransformers(ComponentBuilder.this.attributeTransformersByAttributeName)
							.withContainer(this)
							.extendChildren(); //TODO simulate recursion??? ugh!!!
					cache.componentList = Lists.newArrayList(
							Iterables.transform(thisComponentList, new Function<Component,Component>() {
						public Component apply(Component component) {
							return componentBuilder.withParent(component).buildComponent();
						}
					}));
				} else {
					cache.componentList = thisComponentList;
				}
			}
		};
	}
	public ComponentBuilder extendChildren() {
		this.extendChildren = true;
		return this;
	}

	public ComponentBuilder replaceParent(boolean replaceParent) {
		this.replaceParent = replaceParent;
		return this;
	}

	public ComponentBuilder withAttribute(String key, Object value) {
		attributes.put(key, value);
		return this;
	}

	private List<Component> componentList;
	
	public ComponentBuilder withComponents(Component... components) {
		return withComponents(Arrays.asList(components));
	}
	
	public ComponentBuilder withComponents(Iterable<Component> componentList) {
		// The first call copies the components into a new list, and later calls append to it.
		if (this.componentList == null) {
			this.componentList = Lists.newArrayList(componentList);
		} else {
			Iterables.addAll(this.componentList, componentList);
		}
		return this;
	}
}
