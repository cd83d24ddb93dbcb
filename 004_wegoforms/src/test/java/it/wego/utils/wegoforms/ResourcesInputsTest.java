/*
 * Renders, parses and validates each input family of the ResourcesInputs form: text, confirmation,
 * password, date, checkbox, radio, select, autocomplete and agreement. It checks the localized
 * error messages of invalid submits, the captcha check, and that every message key the inputs use
 * resolves.
 */
package it.wego.utils.wegoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Suppliers;

import it.wego.utils.wegoforms.parsing.WgfValue;

import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ResourcesInputsTest extends ResourcesTestSupport {

	@Override
	protected String formFile() {
		return "ResourcesInputs";
	}

	@Test
	public void rendersEachInputFamilyWithItsScripts() {
		// The supplier is named after the field id "f.sup" plus "_data", and its values appear as
		// select options.
		String html = engine("form").withDataSupplier("f.sup_data", Suppliers.ofInstance(Arrays.asList("s1", "s2"))).getResult();
		for (String expected : Arrays.asList("name=\"f.name\"", "data-rule-regexp=\"[A-Z]+\"", "toUpperCase()",
				"name=\"f.mail_confirm\"", "<textarea", "type=\"password\"", "value=\"h1\"",
				".datepicker({dateFormat:'dd/mm/yy'})", "type=\"checkbox\" value=\"true\"", "value=\"b\">b</input>",
				"value=\"2\">Two</option>", "value=\"s2\">s2</option>", "\"label\":\"y\"", ".autocomplete({",
				"Terms text</textarea>")) {
			assertTrue(expected, html.contains(expected));
		}
		// the scripts of the templates close no script element of their own
		assertEquals(html.indexOf("</script"), html.lastIndexOf("</script"));
	}

	@Test
	public void parsesEachInputFamily() {
		// "abc" comes back as "ABC", and the age "20.25" as "20.3", so the age is rounded to one
		// decimal with the half going up.
		WgfValue value = engine("form").parseSubmit(map("f.name", "abc", "f.mail", "m", "f.mail_confirm", "m",
				"f.age", "20.25", "f.notes", "n", "f.born", "01/02/2003", "f.cb", "true", "f.bcb", "true",
				"f.radio", "b", "f.sel", "2", "f.auto", "x", "f.auto_text", "x", "f.agr", "true", "f.city", "Rome", "f.city.zip", "00100"));
		assertEquals("ABC", value.getString("name"));
		assertEquals("20.3", value.getString("age"));
		assertTrue(value.get("born").value() instanceof Date);
		assertEquals(Boolean.TRUE, value.get("bcb").value());
		// An unchecked "bcb" is parsed as Boolean.FALSE, while "cb" stays the string "true".
		assertEquals(Boolean.FALSE, engine("form").parseSubmit(map("f.name", "A")).get("bcb").value());
		assertEquals("true", value.getString("cb"));
		assertEquals("b", value.getString("radio"));
		assertEquals("2", value.getString("sel"));
		assertEquals("x", value.getString("auto"));
		assertEquals("x", value.getString("auto_text"));
		// a field's own value and its children's values
		assertEquals("Rome 00100", value.getString("city") + " " + value.getString("zip"));
	}

	@Test
	public void refusesInvalidInputsWithResolvedMessages() {
		assertEquals("Missing mandatory field Name", submitError("form", "f.name", ""));
		assertEquals("The value does not match the pattern [A-Z]+", submitError("form", "f.name", "A1"));
		// The name may be at most 5 characters, so "ABCDEF" is refused.
		assertEquals("The field 'Name' may be at most 5 characters long", submitError("form", "f.name", "ABCDEF"));
		assertEquals("The value and its confirmation differ for the field f.mail",
				submitError("form", "f.name", "A", "f.mail", "a", "f.mail_confirm", "b"));
		// The age must lie between 18 and 99, so 10 and 100 are each refused with their own
		// message.
		assertEquals("The value 10 is lower than the minimum 18", submitError("form", "f.name", "A", "f.age", "10"));
		assertEquals("The value 100 is greater than the maximum 99", submitError("form", "f.name", "A", "f.age", "100"));
	}

	@Test
	public void captchaRefusesAWrongCode() {
		// Reads the captcha id from the rendered hidden field, so the submit refers to a captcha
		// the engine really issued.
		Matcher captchaId = Pattern.compile("name=\"cap-captchaId\" type=\"hidden\" value=\"([^\"]+)\"").matcher(engine("capForm").getResult());
		assertTrue(captchaId.find());
		assertEquals("Invalid verification code 'wrong' !!", submitError("capForm", "cap", "wrong", "cap-captchaId", captchaId.group(1)));
	}

	@Test
	public void everyMessageKeyResolves() {
		for (String key : Arrays.asList("wgf.error.valueDifferForName", "wgf.error.doesNotMatchRegexp",
				"wgf.error.missingMandatoryField", "wgf.component.tooLongPart1", "wgf.component.tooLongPart2",
				"wgf.component.tooLongPart3", "wgf.component.lowerThanPart1", "wgf.component.lowerThanPart2",
				"wgf.component.greaterThanPart1", "wgf.component.greaterThanPart2", "wgf.error.uploadSizeExceeded",
				"wgf.error.unsupportedFileType", "wgf.error.imageHeightExceeeded", "wgf.error.imageWidthExceeded",
				"wgf.error.invalidCaptchaCode", "wgf.localization.ftlCompileError", "wgf.error.agreementEmpty",
				"wgf.agreement.fileDownloadLabel", "wgf.multipleField.addRow", "wgf.multipleField.delRow")) {
			// A key that does not resolve gives text containing "missing message" or an empty
			// string, and either case fails the test.
			String text = context.getLocalizationContext().processText("$" + key);
			assertFalse(key, text.contains("missing message") || text.isEmpty());
		}
	}
}
