/*
 * Keeps localized messages in an in-memory hash map keyed by locale and code, filled through the
 * constructors or putMessage. Lookups try the exact locale first and fall back to the entry stored
 * with a null locale. getAll turns each map entry into a LocalizedMessage as it is read.
 */
package it.wego.utils.wegoforms.localization;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public class MemoryLocalizationContext extends LocalizationContext {
    
    private final Map<MessageKey, String> messagesByLocaleAndCode = Maps.newHashMap();

    public MemoryLocalizationContext() {
    }

    public MemoryLocalizationContext(Map<String, String> messages) {
        this(null, messages);
    }

    /**
     * Every entry of the given map is stored under this one locale; a null locale makes all of
     * them fallback entries for any locale.
     */
    public MemoryLocalizationContext(@Nullable Locale locale, Map<String, String> messages) {
        for (Map.Entry<String, String> message : messages.entrySet()) {
            putMessage(locale, message.getKey(), message.getValue());
        }
    }

    @Override
    public String getRawMessage(String key, Locale locale) {
        // With ("greet", null)->"Hi" and ("greet", it)->"Ciao", a request for it gives "Ciao", a
        // request for en gives "Hi", and a missing key gives null. Both lookups run even when the
        // first one succeeds.
        return Optional.fromNullable(messagesByLocaleAndCode.get(new MessageKey(locale, key))).or(Optional.fromNullable(messagesByLocaleAndCode.get(new MessageKey(null, key)))).orNull();
    }

    public void putMessage(@Nullable Locale locale, String key, String message) {
        // A later call with the same locale and key replaces the earlier message.
        messagesByLocaleAndCode.put(new MessageKey(locale, key), message);
    }

    public void putMessage(String key, String message) {
        putMessage(null, key, message);
    }

    @Override
    public Iterable<LocalizedMessage> getAll() {
        // The result is a lazy view, so each iteration rereads the map: later putMessage calls
        // show up, and fallback entries come out with a null locale.
        return Iterables.transform(messagesByLocaleAndCode.entrySet(), new Function<Map.Entry<MessageKey, String>, LocalizedMessage>() {

            @Override
            public LocalizedMessage apply(Map.Entry<MessageKey, String> entry) {
                return new LocalizedMessage(entry.getKey().key, entry.getKey().locale, entry.getValue());
            }
        });
    }

    /**
     * Composite map key in which a null locale or null key equals only another null.
     */
    private static final class MessageKey {

        public final Locale locale;
        public final String key;

        public MessageKey(@Nullable Locale locale, String key) {
            this.locale = locale;
            this.key = key;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 73 * hash + (this.locale != null ? this.locale.hashCode() : 0);
            hash = 73 * hash + (this.key != null ? this.key.hashCode() : 0);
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
            // The reference check first lets two null locales match; otherwise Locale.equals
            // decides.
            if (this.locale != other.locale && (this.locale == null || !this.locale.equals(other.locale))) {
                return false;
            }
            if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
                return false;
            }
            return true;
        }
    }
}
