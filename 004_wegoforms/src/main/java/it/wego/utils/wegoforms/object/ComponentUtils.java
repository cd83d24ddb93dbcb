/*
 * Provides Guava functions, predicates and a comparator for filtering, ordering and mapping
 * Components. The stateless ones are single shared instances, and the ones that need an engine,
 * type, pattern or attribute name are built per call and capture it.
 */
package it.wego.utils.wegoforms.object;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ComparisonChain;

import it.wego.utils.wegoforms.FormEngine;

import java.util.Comparator;
import java.util.regex.Pattern;

public class ComponentUtils {
	private static final Function<Component, String>
			componentToIdFunction = new Function<Component,String>(){
		public String apply(Component input) {
			return input.getComponentId();
		}
	};

	private static final Function<Component, String>
			componentToSolidIdFunction = new Function<Component,String>(){
		public String apply(Component input) {
			// Maps to the id of the first solid ancestor, which may be the component itself.
			return input.getFirstSolidParentIncludeSelf().getComponentId();
		}
	};

	private static final Function<Component, String>
			componentToNameFunction = new Function<Component,String>(){
		public String apply(Component input) {
			return input.getName();
		}
	};
	
	private static final Predicate<Component>
			componentNotExcludedPredicate = new Predicate<Component>(){
		public boolean apply( final Component component) {
			return !component.isExcluded();
		}
	};
		
	private static final Comparator<Component>
			componentOrderingComparator = new Comparator<Component>(){
		public int compare(final Component o1, final Component o2) {
			// A missing order counts as 1, and orders are compared as floats, so 0.5, null and 2
			// sort in that order. An order that is not a Number throws ClassCastException.
			return ComparisonChain.start()
					.compare(((Number)Objects.firstNonNull(o1.getOrder(), 1)).floatValue(),
							((Number)Objects.firstNonNull(o2.getOrder(), 1)).floatValue())
					.result()
					;
		}
	};
	
	/**
	 * A component passes when it has no condition, or when the engine evaluates its condition to
	 * anything but null or Boolean.FALSE. The string "false" therefore passes.
	 */
	public static Predicate<Component> getConditionalComponentPredicate(final FormEngine formEngine) {
		return new Predicate<Component>(){
			public boolean apply(Component component) {
				if (component.hasCondition()) {
					final String condition = component.getCondition();
					Object value = formEngine.processComponentAttributeValue(condition);
					return (value != null && !Objects.equal(value, Boolean.FALSE));
				} else {
					return true;
				}
			}
		};
	}
	/**
	 * Same test, but FormEngine.getFormEngine() is called each time the predicate is applied.
	 */
	public static Predicate<Component> getConditionalComponentPredicate() {
		return new Predicate<Component>(){
			public boolean apply(Component component) {
				if (component.hasCondition()) {
					final String condition = component.getCondition();
					Object value = FormEngine.getFormEngine().processComponentAttributeValue(condition);
					return (value != null && !Objects.equal(value, Boolean.FALSE));
				} else {
					return true;
				}
			}
		};
	}
	
	public static Predicate<Component> getComponentOfTypePredicate(final String type) {
		return new Predicate<Component>(){
			public boolean apply(Component component) {
				return component.isOfType(type);
			}
		};
	}
	
	public static Predicate<Component> getComponentIdRegexPredicate(final String idPattern) {
		return new Predicate<Component>(){
			// The pattern is compiled once per predicate and is case-insensitive, and find()
			// matches it anywhere, so "address" matches the id "form.Address.street".
			final Pattern pattern = Pattern.compile(idPattern, Pattern.CASE_INSENSITIVE);
			
			public boolean apply(Component component) {
				return pattern.matcher(component.getId()).find();
			}
		};
	}

	public static Comparator<Component> getComponentOrderingComparator() {
		return componentOrderingComparator;
	}
	
	public static Predicate<Component> getComponentNotExcludedPredicate() {
		return componentNotExcludedPredicate;
	}
	
	public static Function<Component, String> getComponentToIdFunction() {
		return componentToIdFunction;
	}
	
	public static Function<Component, String> getComponentToSolidIdFunction() {
		return componentToSolidIdFunction;
	}
	
	public static Function<Component, String> getComponentToNameFunction() {
		return componentToNameFunction;
	}
	
	public static <T> Function<Component, T> getComponentToAttrValueFunction(final String attrName) {
		return new Function<Component,T>(){
			public T apply(Component input) {
				// The cast to T is unchecked, so a wrong type fails only where the result is used.
				return (T)input.getAttribute(attrName);
			}
		};
	}
}
