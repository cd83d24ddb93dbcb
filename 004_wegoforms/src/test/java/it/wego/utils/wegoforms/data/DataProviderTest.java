/*
 * Tests how data reaches rendering and lookups. It covers methods of a bean annotated with
 * WgfDataSupplier, suppliers and functions registered on the engine, and the built-in suppliers of
 * DataProvider. It also tests precedence: the second test ends by setting the same key at each
 * level in turn, showing that a supplier outranks instance data, which outranks an attribute.
 */
package it.wego.utils.wegoforms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Function;
import com.google.common.base.Suppliers;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.editor.ComponentEditors;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataProviderTest {

	public static class ColourBean {

		/**
		 * Registered under the explicit key colours_data, while the select below is named colours
		 * and still renders these two values as options.
		 */
		@WgfDataSupplier("colours_data")
		public List<String> colours() {
			return Arrays.asList("Red", "Green");
		}

		/**
		 * With no key given, the supplier is found by its method name, as getData("shade") shows.
		 */
		@WgfDataSupplier
		public String shade() {
			return "dark";
		}
	}

	@Test
	public void selectRendersTheOptionsOfABeanDataSupplier() {
		FormContext formContext = new FormContext();
		// A select built on the base Select with only a name, so its options can only come from
		// the data provider.
		Component select = ComponentBuilder.newComponentBuilder().withParent(formContext.getComponentRepository()
				.requireComponentById("#base.Select")).withAttribute("name", "colours").buildComponent();
		String html = formContext.newFormEngine().withDataProvider(new DataProvider(new ColourBean())).withComponent(select).getResult();
		assertTrue(html, html.contains("value=\"Red\"") && html.contains("value=\"Green\""));
	}

	@Test
	public void engineDataSuppliersDefaultDataAndTheOrderOfGetData() {
		FormEngine formEngine = new FormContext().newFormEngine().withDataProvider(new DataProvider(new ColourBean()))
				.withDataSupplier("sizes", Suppliers.ofInstance("S,M"))
				.withDataSupplier("twice", new Function<String, String>() {
					@Override
					public String apply(String input) {
						return input + input;
					}
				});
		DataProvider dataProvider = formEngine.getDataProvider();
		assertEquals("dark", formEngine.getData("shade"));
		assertEquals("S,M", formEngine.getData("sizes"));
		assertEquals("abab", dataProvider.getData("twice", "ab"));
		assertNull(formEngine.getData("twice"));
		// The built-in regexpCheckSyntax answers TRUE for a valid pattern and a message starting
		// "syntax error = " for an invalid one, such as the unclosed class "[a-z".
		assertEquals(Boolean.TRUE, dataProvider.getData("regexpCheckSyntax", "[a-z]+"));
		assertTrue(dataProvider.<String> getData("regexpCheckSyntax", "[a-z").startsWith("syntax error = "));
		// simpleComponentType_data maps each id in ComponentEditors.simpleComponentIds to a
		// non-null value.
		Map<String, String> simpleComponentTypes = dataProvider.getData("simpleComponentType_data");
		assertEquals(ComponentEditors.simpleComponentIds, simpleComponentTypes.keySet());
		assertFalse(simpleComponentTypes.containsValue(null));

		formEngine.putAttribute("key", "attribute");
		assertEquals("attribute", formEngine.getData("key"));
		formEngine.putInstanceDataValue("key", "instance data");
		assertEquals("instance data", formEngine.getData("key"));
		formEngine.withDataSupplier("key", Suppliers.ofInstance("provider"));
		assertEquals("provider", formEngine.getData("key"));
	}
}
