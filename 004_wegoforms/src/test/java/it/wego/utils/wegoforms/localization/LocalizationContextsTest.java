/*
 * Exercises four localization contexts: the bundle-backed default of a FormContext, an in-memory
 * map, a cascade over other contexts, and a database-backed context. The database one is driven by
 * a subclass that serves LocalizedMessage records from a list and logs each query as code@locale
 * or "all". This lets the tests assert both the answers and which reads each lookup caused, before
 * and after invalidating or preloading the cache.
 */
package it.wego.utils.wegoforms.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.localization.LocalizationContext.LocalizedMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class LocalizationContextsTest {

	@Test
	public void defaultBundleWarnsOfMissingKeysAndCascadeAsksContextsInOrder() {
		LocalizationContext bundle = new FormContext().getLocalizationContext();
		// A missing key gives a warning text in place of the message, while the cascade's
		// getMessage gives null for the same key.
		assertEquals("[ missing message for key = nope ]", bundle.getMessageOrWarningIfMissing("nope"));
		MemoryLocalizationContext memory = new MemoryLocalizationContext(ImmutableMap.of("wgf.multipleField.addRow", "Aggiungi"));
		// The cascade asks memory first and then the bundle, so addRow comes from the map and
		// delRow from the bundle.
		CascadeLocalizationContext cascade = new CascadeLocalizationContext(memory, bundle);
		assertEquals("Aggiungi", cascade.getMessage("wgf.multipleField.addRow"));
		assertEquals("Remove", cascade.getMessage("wgf.multipleField.delRow"));
		assertNull(cascade.getMessage("nope"));
	}

	@Test
	public void processTextReplacesKeysAndDollarsAndRunsFtl() {
		MemoryLocalizationContext memory = new MemoryLocalizationContext(ImmutableMap.of(
				"greet", "Hello $who", "who", "World", "count", "[#ftl]${1 + 1} items"));
		memory.putMessage(Locale.ITALIAN, "greet", "Ciao $who");
		memory.setLocale(Locale.ENGLISH);
		// withLocale("it") picks the variant stored by putMessage, and the next assertion shows
		// the context itself still answers in English.
		assertEquals("Ciao World!", memory.withLocale("it").processText("$greet!"));
		assertEquals("Hello World!", memory.processText("$greet!"));
		// $$ yields one dollar, and a message starting with [#ftl] is run as a template, so $count
		// becomes "2 items".
		assertEquals("costs $5 for 2 items", memory.processText("costs $$5 for $count"));
		assertEquals("x = 3, World", memory.processText("x = ${1 + 2}, ${localization.getMessage('who')}"));
		assertEquals("[ missing message for key = nope ]", memory.processText("$nope"));
		// A leading <#ftl> turns the whole text into a template.
		assertEquals("yes", memory.processText("<#ftl>\n<#if true>yes</#if>"));
	}

	/**
	 * Serves the records list as the database, matching code and Locale.toString exactly, and logs
	 * every query. Copy-on-write lists let the preloading thread read records and append queries
	 * while the test thread uses them.
	 */
	private static class RecordLocalizationContext extends DatabaseLocalizationContext<LocalizedMessage> {
		private final List<LocalizedMessage> records = Lists.newCopyOnWriteArrayList();
		private final List<String> queries = Lists.newCopyOnWriteArrayList();

		@Override
		public Function<LocalizedMessage, LocalizedMessage> getDatabaseRecordToLocalizedMessageFunction() {
			return Functions.identity();
		}

		@Override
		protected LocalizedMessage getMessageRecordFromDatabaseByCodeAndLocale(String code, String localeStr) {
			queries.add(code + "@" + localeStr);
			for (LocalizedMessage record : records) {
				if (record.getCode().equals(code) && record.getLocale().toString().equals(localeStr)) {
					return record;
				}
			}
			return null;
		}

		@Override
		protected Iterable<LocalizedMessage> getAllMessageRecordsFromDatabase() {
			queries.add("all");
			return records;
		}
	}

	/** Preloads the cache and answers getAll once the preloading thread is done. */
	private static Iterable<LocalizedMessage> preload(RecordLocalizationContext database) throws InterruptedException {
		database.preloadCache();
		// preloadCache may return before the bulk read starts, so polling until "all" is logged
		// makes sure the read has begun before getAll is called.
		while (!database.queries.contains("all")) {
			Thread.sleep(10);
		}
		return database.getAll(); // waits for the preloading thread
	}

	@Test
	public void databaseContextTriesLocaleCandidatesCachesAndPreloads() throws Exception {
		RecordLocalizationContext database = new RecordLocalizationContext();
		database.records.add(new LocalizedMessage("a", Locale.ITALIAN, "it a"));
		database.records.add(new LocalizedMessage("b", new Locale(DatabaseLocalizationContext.DEFAULT_LANG), "default b"));
		database.records.add(new LocalizedMessage("c", Locale.ENGLISH, "en c"));
		database.setLocale(Locale.ITALY);
		assertEquals("en c", database.getMessage("c"));
		// For Locale.ITALY the candidates are it_IT, it, the empty locale, DEFAULT_LANG and then
		// en, stopping at the first hit, so c is found on the fifth query.
		assertEquals(Arrays.asList("c@it_IT", "c@it", "c@", "c@default", "c@en"), database.queries);
		assertEquals("it a", database.getMessage("a"));
		assertEquals("default b", database.getMessage("b"));
		assertNull(database.getMessage("z"));

		database.queries.clear();
		database.records.add(new LocalizedMessage("z", Locale.ITALY, "late z"));
		assertEquals("it a", database.getMessage("a"));
		// The cached miss for z outlives the new record, and neither lookup reaches the database.
		assertNull(database.getMessage("z"));
		assertEquals(Collections.emptyList(), database.queries);
		database.invalidateCache();
		assertEquals("late z", database.getMessage("z"));

		database.invalidateCache();
		database.queries.clear();
		// After preloading, hits and misses alike come from the cache filled by the single bulk
		// read.
		assertFalse(Lists.newArrayList(preload(database)).isEmpty());
		assertEquals("it a", database.getMessage("a"));
		assertEquals("default b", database.getMessage("b"));
		assertEquals("en c", database.getMessage("c"));
		assertEquals("late z", database.getMessage("z"));
		assertNull(database.getMessage("y"));
		assertEquals(Arrays.asList("all"), database.queries);
	}

	@Test
	public void preloadedCacheAnswersAsTheDatabase() throws Exception {
		RecordLocalizationContext database = new RecordLocalizationContext();
		database.records.add(new LocalizedMessage("p", Locale.ITALY, "it_IT p"));
		database.records.add(new LocalizedMessage("q", Locale.ITALIAN, "it q"));
		database.records.add(new LocalizedMessage("q", Locale.ENGLISH, "en q"));
		// The rows are p then q, each for it, en and fr_FR. p exists only as it_IT, so a lookup
		// for plain it misses, while q for FRANCE falls back to en.
		List<String> expected = Arrays.asList(null, null, null, "it q", "en q", "en q");
		assertEquals(expected, answers(database));
		database.invalidateCache();
		// The preloaded cache must give exactly the answers the direct queries gave.
		preload(database);
		assertEquals(expected, answers(database));
	}

	private static List<String> answers(LocalizationContext context) {
		List<String> answers = Lists.newArrayList();
		for (String code : Arrays.asList("p", "q")) {
			for (Locale locale : Arrays.asList(Locale.ITALIAN, Locale.ENGLISH, Locale.FRANCE)) {
				answers.add(context.getRawMessage(code, locale));
			}
		}
		return answers;
	}
}
