/*
 * Loads InheritanceCards.json once into a shared repository and checks how components inherit
 * attributes and children from their parents. It covers a ComponentBuilder that wraps inherited
 * children, the definitions as loaded, and the trees drawn by the debug printers.
 */
package it.wego.utils.wegoforms.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormDebugUtils;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComponentInheritanceTest {

	private static FormContext formContext;
	private static ComponentRepository repository;

	@BeforeClass
	public static void loadCards() throws Exception {
		formContext = new FormContext();
		formContext.addComponentRepository(ComponentRepository.newComponentRepository("cards",
				ComponentInheritanceTest.class.getResource("/InheritanceCards.json")));
		repository = formContext.getComponentRepository();
	}

	private static List<String> ids(List<Component> components) {
		// Lists.transform gives a lazy view, which is enough for comparing with equals.
		return Lists.transform(components, ComponentUtils.getComponentToIdFunction());
	}

	@Test
	public void componentBuiltWithCommandLineAttributesRendersThemOverItsWrappedChildren() {
		// As FormExecutor does with -A attributes.
		Component built = ComponentBuilder.newComponentBuilder().withParent(repository.requireComponentById("cards.WideCard"))
				.withAttributes(ImmutableMap.of("label", "Overridden", "htmlClasses", "extra")).extendChildren().buildComponent();
		// The built component is registered before rendering, and its REPLACE attribute is
		// expected to hold the parent's id.
		formContext.getTemporaryComponentRepository().registerAnonymousComponent(built, true);
		assertEquals("cards.WideCard", built.getAttribute(Component.REPLACE));
		String html = formContext.newFormEngine().withComponent(built).getResult();
		// The extra class comes before the inherited ones, and the wrapped children render with
		// their names; card.c is not among WideCard's children, so it never appears.
		assertTrue(html, html.contains("extra wide card") && html.contains(">Overridden<") && html.contains(">Replaced A : <"));
		assertTrue(html, html.contains("name=\"card.a\"") && html.contains("name=\"card.b\"") && html.contains("name=\"card.d\""));
		assertFalse(html, html.contains("name=\"card.c\""));
	}

	@Test
	public void childrenAreInheritedUnlessReplacedExcludedOrSkipped() {
		Component wide = repository.requireComponentById("cards.WideCard");
		assertEquals("red", wide.getAttribute("color"));
		assertEquals("wide card", wide.getHtmlClasses());
		// The inherited CardB child gets the container:child id, while WideA and WideD keep their
		// own ids.
		assertEquals(Arrays.asList("cards.WideA", "cards.WideCard:cards.CardB", "cards.WideD"), ids(wide.getComponentList()));
		assertEquals("card.a", wide.getComponentList().get(0).getName());
		assertEquals(Arrays.asList("cards.BareX"), ids(repository.requireComponentById("cards.BareCard").getComponentList()));
	}

	@Test
	public void debugTreesStartFromTheOneParentlessRootAndFromEachUncontainedComponent() {
		String byInheritance = FormDebugUtils.printComponentTreeByInheritance(repository);
		assertTrue(byInheritance, byInheritance.startsWith("i.w.u.w.b.Root ("));
		// Only the first line may start without a space, so every other component hangs under the
		// single root.
		assertFalse(byInheritance, Pattern.compile("\n[^ ]").matcher(byInheritance.trim()).find());
		// Card must be followed by WideCard or BareCard, indented four spaces further.
		assertTrue(byInheritance, Pattern.compile("\n((?: {4})+)c\\.Card \\(.*\\)\n\\1    c\\.(Wide|Bare)Card \\(").matcher(byInheritance).find());
		String byContainer = FormDebugUtils.printComponentTreeByContainer(repository);
		// In the container tree, WideCard is at the top level with one of its children four spaces
		// in.
		assertTrue(byContainer, Pattern.compile("(^|\n)c\\.WideCard \\(.*\\)\n    c\\.Wide[ACD] \\(").matcher(byContainer).find());
	}
}
