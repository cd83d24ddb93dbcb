/*
 * Checks that the component files load as a whole under the ResourcesPage form. Every id constant
 * must resolve, the HTML page must include its script and style resources and the body once, and
 * the component editors must edit and parse the common attributes.
 */
package it.wego.utils.wegoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class ResourcesComponentFilesTest extends ResourcesTestSupport {

	@Override
	protected String formFile() {
		return "ResourcesPage";
	}

	@Test
	public void everyNamedIdLoadsUnderTheOneRoot() throws Exception {
		ComponentRepository repository = context.getComponentRepository();
		// Every public field except NAMESPACE is read as a component id, which must resolve and be
		// of type ROOT; a constant that is not a String fails the cast.
		for (Class<?> constants : Arrays.asList(BaseComponents.class, CommonComponents.class)) {
			for (Field field : constants.getFields()) {
				if (!field.getName().equals("NAMESPACE")) {
					assertTrue(field.getName(), repository.requireComponentById((String) field.get(null)).isOfType(BaseComponents.ROOT));
				}
			}
		}
		for (String editor : Arrays.asList(EditorComponents.DEFAULT_COMPONENT_EDITOR, EditorComponents.INLINE_COMPONENT_EDITOR,
				EditorComponents.ORBEON_FORM_EDITOR, EditorComponents.ORBEON_FORM_EDITOR_FORM_BUILDER_LINK)) {
			assertNotNull(repository.requireComponentById(editor));
		}
	}

	@Test
	public void htmlPageLoadsTheResourcesAndHoldsTheBodyOnce() {
		String page = engine("page").getResult();
		assertTrue(page.startsWith("<!DOCTYPE html>"));
		for (String resource : Arrays.asList("/jquery/dist/jquery.min.js", "/jquery-ui-dist/jquery-ui.min.js", "/jquery-ui-dist/jquery-ui.min.css")) {
			assertTrue(resource, page.contains("=\"http://localhost:1312" + resource + "\""));
		}
		// The number of parts from split, minus one, counts the occurrences, so the body must
		// appear exactly once.
		assertEquals(1, page.split(">Body</div>").length - 1);
		// The datepicker script must come after the body opens.
		assertTrue(page.indexOf(".datepicker(") > page.indexOf("<body>"));
	}

	@Test
	public void componentEditorsEditTheCommonAttributes() {
		String editor = engine(BaseComponents.TEXT_FIELD).prepareComponentEditorForComponent().getResult();
		assertTrue(editor, editor.contains("name=\"description\" type=\"text\" value=\"Text field\""));
		assertTrue(editor.contains("name=\"required\" type=\"checkbox\" value=\"true\""));
		// Each attribute editor parses its own field, and the Required editor turns "true" into
		// Boolean.TRUE.
		assertEquals("v", engine(EditorComponents.NAMESPACE + "AttributeEditor.Name").parseSubmit(map("name", "v")).getString("name"));
		assertEquals(Boolean.TRUE, engine(EditorComponents.NAMESPACE + "AttributeEditor.Required").parseSubmit(map("required", "true")).get("required").value());
		// An Orbeon form component gets the Orbeon editor rather than the default editor.
		assertEquals(EditorComponents.ORBEON_FORM_EDITOR, engine(BaseComponents.ORBEON_FORM).prepareComponentEditorForComponent().getComponent().getId());
		assertTrue(engine(EditorComponents.INLINE_COMPONENT_EDITOR).getResult().contains("data-wgf-editor-service-url=\"/act?a=a&amp;wgfActionComponentId="));
	}
}
