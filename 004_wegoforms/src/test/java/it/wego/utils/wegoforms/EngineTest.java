package it.wego.utils.wegoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;

import it.wego.utils.wegoforms.repository.ComponentRepository;

import org.junit.Test;

/**
 * A form with a required text field and a text block, rendered and parsed through the engine.
 */
public class EngineTest {

	private static FormEngine newFormEngine() throws Exception {
		FormContext formContext = new FormContext();
		formContext.addComponentRepository(ComponentRepository.newComponentRepository("enginetest.",
				EngineTest.class.getResource("/EngineTestForm.json")));
		return formContext.newFormEngine().withComponentId("enginetest.form");
	}

	@Test
	public void rendersFormWithRequiredTextFieldAndTextBlockToHtml() throws Exception {
		String html = newFormEngine().getResult();
		assertTrue(html, html.matches("(?s).*<form[^>]*>.*<input[^>]*name=\"nome\".*Benvenuto.*</form>.*"));
	}

	@Test
	public void parsesSubmitIntoValueAndRejectsMissingRequiredField() throws Exception {
		assertEquals("Mario", newFormEngine().parseSubmit(ImmutableMap.of("nome", new String[] { "Mario" })).get("nome").getValue());
		try {
			newFormEngine().parseSubmit(ImmutableMap.of("nome", new String[] { "" }));
			fail();
		} catch (IllegalArgumentException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("$wgf.error.missingMandatoryField"));
		}
	}
}
