/*
 * Abstract message source backed by database records of type T; a subclass supplies the query by
 * code and locale, the full listing and the record-to-LocalizedMessage mapping. Lookups go through
 * a LoadingCache keyed by code and locale string; a miss walks the locale's fallback candidates
 * against the database and caches the result, with LocalizedMessage.NULL standing for absence.
 * preloadCache fills the cache from getAll on a background thread and then switches misses to
 * cache-only fallback; invalidateCache undoes both. loadingLock guards allMessages and the preload
 * flag.
 */
package it.wego.utils.wegoforms.localization;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DatabaseLocalizationContext<T> extends LocalizationContext {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String DEFAULT_LANG = "default";

    public abstract Function<T, LocalizedMessage> getDatabaseRecordToLocalizedMessageFunction();

    @Override
    public String getRawMessage(String key, Locale locale) {
        // The locale is keyed by its toString() form, e.g. it_IT, which the loader parses back
        // with LocaleUtils; getUnchecked rethrows a loader failure as an unchecked exception.
        final LocalizedMessage localizedMessage = messagesCache.getUnchecked(new MessageKey(key, locale.toString()));
        // NULL is compared by identity; the cache stores it because a Guava loader may not return
        // null.
        return localizedMessage == LocalizedMessage.NULL ? null : localizedMessage.getMessage();
    }

    @Nullable
    protected LocalizedMessage getMessageFromDatabase(String code, String localeStr) {
        final Locale locale = LocaleUtils.toLocale(localeStr);
        final Iterator<String> localeCandidatesIterator = getLocaleCandidates(locale);
        T faceMessage = null;
        // Stops at the first record found, so there is at most one query per candidate.
        while (faceMessage == null && localeCandidatesIterator.hasNext()) {
            final String localeAlt = localeCandidatesIterator.next();
            logger.trace("looking for {} {} in faceMessages", code, localeAlt);

            faceMessage = getMessageRecordFromDatabaseByCodeAndLocale(code, localeAlt);
        }

        return faceMessage == null ? null : getDatabaseRecordToLocalizedMessageFunction().apply(faceMessage);
    }

    @Nullable
    protected abstract T getMessageRecordFromDatabaseByCodeAndLocale(final String code, final String localeStr);

    protected abstract Iterable<T> getAllMessageRecordsFromDatabase();

    protected Iterator<String> getLocaleCandidates(Locale locale) {

        // The standard ResourceBundle fallback chain (the locale, its shorter forms, then the root
        // locale as an empty string) followed by default and en; for it_IT this gives it_IT, it,
        // "", default, en.
        return Iterators.concat(Iterators.transform(ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT).getCandidateLocales("", locale).iterator(), Functions.toStringFunction()),
                Arrays.asList(DEFAULT_LANG, "en").iterator());
    }

    @Override
    public Iterable<LocalizedMessage> getAll() {

        // Held so a concurrent preload or invalidate cannot see a half-built list; the first call
        // loads every record, and later calls return the same list until invalidateCache.
        synchronized (loadingLock) {

            if (allMessages == null) {

                logger.warn("slow getAll in faceLocalizationSource");
                allMessages = Lists.newArrayList(Iterables.transform(getAllMessageRecordsFromDatabase(), getDatabaseRecordToLocalizedMessageFunction()));

                for (LocalizedMessage localizedMessage : allMessages) {

                    // Only the record's own key is filled: a fallback key such as it or en is
                    // answered by load, which walks that key's candidates as the database path does.
                    messagesCache.put(new MessageKey(localizedMessage.getCode(), localizedMessage.getLocale().toString()), localizedMessage);
                }
            }

            return allMessages;
        }
    }
    /**
     * Set only under loadingLock after getAll has filled the cache; load reads it to choose
     * cache-only fallback.
     */
    private boolean isCachePreloaded = false;
    private List<LocalizedMessage> allMessages = null;
    private Object loadingLock = new Object();

    /**
     * Subclasses may override this to configure the cache; it runs during field initialisation of
     * this class, before any subclass field is assigned.
     */
    protected CacheBuilder getCacheBuilder() {
        return CacheBuilder.newBuilder();
    }
    
    private final LoadingCache<MessageKey, LocalizedMessage> messagesCache = getCacheBuilder().build(new CacheLoader<MessageKey, LocalizedMessage>() {

        @Override
        public LocalizedMessage load(final MessageKey key) throws Exception {

            // Once preloaded, a key not filled by getAll walks its locale candidates through the
            // filled entries (it_IT finds a record kept under it) and never reaches the database.
            if (isCachePreloaded) {

                final Iterator<String> localeCandidates = getLocaleCandidates(LocaleUtils.toLocale(key.locale));
                while (localeCandidates.hasNext()) {
                    final LocalizedMessage localizedMessage = messagesCache.getIfPresent(new MessageKey(key.code, localeCandidates.next()));
                    if (localizedMessage != null) {
                        return localizedMessage;
                    }
                }
                // No candidate entry was filled, so the sentinel is stored for this key as well.
                return LocalizedMessage.NULL;
            }

            logger.debug("cache miss for key = {}", key);
            // The database path; firstNonNull turns a missing record into the NULL sentinel, which
            // is then cached so the database is not asked again for this key.
            return Objects.firstNonNull(getMessageFromDatabase(key.code, key.locale), LocalizedMessage.NULL);
        }
    });

    /**
     * Value key with equality and hash on both code and locale string, so two lookups for the same
     * pair share one cache entry.
     */
    private static class MessageKey {

        public final String code;
        public final String locale;

        public MessageKey(String code, String locale) {
            this.code = code;
            this.locale = locale;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 17 * hash + Objects.hashCode(this.code);
            hash = 17 * hash + Objects.hashCode(this.locale);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MessageKey other = (MessageKey) obj;
            if (!Objects.equal(this.code, other.code)) {
                return false;
            }
            if (!Objects.equal(this.locale, other.locale)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "MessageKey{"
                    + "code=" + code
                    + ", locale=" + locale
                    + '}';
        }
    }

    public void preloadCache() {

        // Returns at once; the work runs on a new single thread, and shutdown after submit lets
        // that task finish before the thread ends. A failure inside getAll goes to the discarded
        // Future, leaving isCachePreloaded false, so lookups keep using the database.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (loadingLock) {

                    logger.debug("preloading cache");

                    // getAll takes loadingLock again, which Java allows since monitors are
                    // reentrant; holding the lock across the flag update keeps invalidateCache
                    // from running between the fill and the flag.
                    getAll();

                    isCachePreloaded = true;
                }
            }
        });

        executorService.shutdown();
    }

    public void invalidateCache() {

        synchronized (loadingLock) {

            logger.debug("invalidating cache");

            // All three are reset under the lock so a running preload cannot interleave with the
            // reset; later lookups go to the database until preloadCache runs again.
            isCachePreloaded = false;
            allMessages = null;
            messagesCache.invalidateAll();
        }
    }
}
