/*
 * Drives LocalizedMessageEditorService through localization requests on the inline editor, with a
 * subclass that keeps messages in a Guava table keyed by locale and code. Reads go through a
 * MemoryLocalizationContext rebuilt from the table on every call, with Italian as its locale, so
 * an insert or delete is seen by the next request. Writes go through persistMessage and
 * removeMessage. The tests check the read answers, then insert, update and delete, and the failure
 * of unknown or missing actions.
 */
package it.wego.utils.wegoforms.editor;

import static it.wego.utils.wegoforms.editor.ComponentEditorServiceTest.actionResult;
import static it.wego.utils.wegoforms.editor.ComponentEditorServiceTest.assertEachFails;
import static it.wego.utils.wegoforms.editor.ComponentEditorServiceTest.parse;
import static it.wego.utils.wegoforms.editor.ComponentEditorServiceTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.localization.LocalizationContext;
import it.wego.utils.wegoforms.localization.LocalizationContext.LocalizedMessage;
import it.wego.utils.wegoforms.localization.LocalizedMessageEditorService;
import it.wego.utils.wegoforms.localization.MemoryLocalizationContext;

import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The message editor's requests, sent as the editor's client sends them: an action request on
 * editor.InlineComponentEditor with wgfActionCode=localization.
 */
public class LocalizedMessageEditorServiceTest {

	/** A caller's service, as in the README: messages kept in a table, read through a MemoryLocalizationContext. */
	static class MessageEditorService extends LocalizedMessageEditorService {
		/**
		 * The row is the locale and the column the message code; put replaces the text for an
		 * existing pair.
		 */
		final Table<Locale, String, String> messages = HashBasedTable.create();

		@Override public LocalizationContext getLocalizationContext() {
			// Built anew on each call, so it reflects the table's current cells.
			MemoryLocalizationContext context = new MemoryLocalizationContext();
			// Italian is the default locale, which is why requests without lang answer in Italian.
			context.setLocale(Locale.ITALIAN);
			for (Table.Cell<Locale, String, String> message : messages.cellSet()) {
				context.putMessage(message.getRowKey(), message.getColumnKey(), message.getValue());
			}
			return context;
		}

		@Override protected LocalizedMessage persistMessage(LocalizedMessage message) {
			// Only the text is kept in the table; type and description still appear in the answer
			// because the same message object is returned.
			messages.put(message.getLocale(), message.getCode(), message.getMessage());
			return message;
		}

		@Override protected void removeMessage(String code, Locale locale) {
			messages.remove(locale, code);
		}
	}

	FormContext context;
	MessageEditorService service;

	@Before
	public void storeMessagesInTwoLocales() {
		context = new FormContext();
		service = new MessageEditorService();
		context.putAttribute(service);
		// form.title exists in both locales, form.note only in English.
		service.messages.put(Locale.ITALIAN, "form.title", "Titolo");
		service.messages.put(Locale.ENGLISH, "form.title", "Title");
		service.messages.put(Locale.ENGLISH, "form.note", "Note");
	}

	private String request(String... keysAndValues) {
		return actionResult(context, ComponentEditorServiceTest.EDITOR, "localization", keysAndValues);
	}

	private Map<String, Object> json(String... keysAndValues) {
		return parse(request(keysAndValues));
	}

	@Test
	public void searchFormMessagesGetTranslationAndConfigurationReadTheMessages() {
		assertEquals(Lists.newArrayList("form.title", "Titolo", "plain", "en,it", "repo_file"),
				values(json("action", "search", "code", "TIT").get("rows"), "code", "value", "type", "languages", "repositoryIcon"));
		// Without a filter both codes are counted: form.title and form.note.
		assertEquals(2.0, json("action", "search").get("records"));
		// the requested locale comes first
		assertEquals(Lists.newArrayList("en", "Title", "it", "Titolo"), values(json("action", "form", "code", "form.title", "lang", "en").get("data"), "lang", "value"));
		// messages takes the code with a leading $ and the locale under locale rather than lang,
		// and answers locale and message fields.
		assertEquals(Lists.newArrayList("en", "Title", "it", "Titolo"), values(json("action", "messages", "code", "$form.title", "locale", "en").get("data"), "locale", "message"));
		assertEquals("{\"success\":true,\"data\":\"Title\"}", request("action", "get", "code", "form.title", "lang", "en"));
		// translation answers a bare JSON string with no success wrapper.
		assertEquals("\"Titolo\"", request("action", "translation", "value", "form.title"));
		Map<String, Object> configuration = (Map<String, Object>) json("action", "configuration").get("data");
		assertEquals("it", configuration.get("defaultLocale"));
		// Available locales use ids such as en and it_IT.
		assertTrue(values(configuration.get("availableLocales"), "id").containsAll(Lists.newArrayList("en", "it_IT")));
		// the Root handler answers the same requests on any component
		assertEquals("{\"success\":true,\"data\":\"Titolo\"}", actionResult(context, "it.wego.utils.wegoforms.base.TextField", "localization", "action", "get", "code", "form.title"));
	}

	@Test
	public void insertUpdateAndDeleteWriteThroughTheSubclass() {
		// Without lang the insert goes to the default Italian locale, with type plain and an empty
		// description.
		assertEquals("{\"success\":true,\"data\":{\"type\":\"plain\",\"description\":\"\",\"locale\":\"it\",\"code\":\"form.hello\",\"message\":\"Ciao\"}}",
				request("action", "insert", "code", "form.hello", "value", "Ciao"));
		// The $ prefix on the code is accepted here too; Gson escapes < and > in the answer, while
		// the table keeps the raw HTML.
		assertEquals("{\"success\":true,\"data\":{\"type\":\"html\",\"description\":\"greeting\",\"locale\":\"en\",\"code\":\"form.hello\",\"message\":\"\\u003cb\\u003eHello\\u003c/b\\u003e\"}}",
				request("action", "update", "code", "$form.hello", "lang", "en", "value", "<b>Hello</b>", "description", "greeting"));
		assertEquals("<b>Hello</b>", service.messages.get(Locale.ENGLISH, "form.hello"));
		// delete answers success with no data and removes only the Italian entry.
		assertEquals("{\"success\":true}", request("action", "delete", "code", "form.title", "lang", "it"));
		assertEquals(ImmutableMap.of(Locale.ENGLISH, "Title"), service.messages.column("form.title"));
	}

	@Test
	public void unknownOrMissingActionFailsTheRequest() {
		// An unknown action and a request with no action both throw.
		assertEachFails(context, "localization", new String[] {"action", "frobnicate"}, new String[] {"code", "form.title"});
	}
}
