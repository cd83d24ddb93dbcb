/*
 * Serves localized messages from Java ResourceBundles under one base name, which defaults to the
 * runtime class's package name plus ".messages". Single lookups call ResourceBundle.getBundle on
 * each request. getAll builds, once and on first use, a set of the keys from the bundle found for
 * each locale available in the JVM, and caches that set for every later call.
 */
package it.wego.utils.wegoforms.localization;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceBundleLocalizationContext extends LocalizationContext {

    final String basename;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public ResourceBundleLocalizationContext() {
        this(null);
    }

    public ResourceBundleLocalizationContext(@Nullable String basename) {
        this.basename = Objects.firstNonNull(basename, getClass().getPackage().getName() + ".messages");
        logger.info("ready, basename = {}", this.basename);
    }

    @Override
    public String getRawMessage(String key, Locale locale) {
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle(basename, locale);
            // A missing bundle and a missing key both give null instead of an exception.
            return resourceBundle.getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }
    /**
     * volatile so that other threads see the fully built set once the double-checked locking in
     * getAll publishes it.
     */
    private volatile Set<LocalizedMessage> allMessages = null;

    @Override
    public Iterable<LocalizedMessage> getAll() {
        // The first check skips locking once the cache exists; the second check, made under the
        // lock, stops two threads from both loading it.
        if (allMessages == null) {
            synchronized (this) {
                if (allMessages == null) {
                    final Set<LocalizedMessage> messages = Sets.newLinkedHashSet();
                    loadAllLocalizedMessages(messages);
                    allMessages = messages;
                }
            }
        }
        return allMessages;
    }
    
    protected synchronized void loadAllLocalizedMessages(Set<LocalizedMessage> messages) {
        // getBundle can return a fallback bundle for a locale that has no bundle of its own, so
        // the same entries may be produced more than once; the LinkedHashSet keeps the first-seen
        // order and drops only the messages that LocalizedMessage equality treats as equal.
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                ResourceBundle resourceBundle = ResourceBundle.getBundle(basename, locale);
                Iterables.addAll(messages, getAllFromResourceBundle(resourceBundle));
            } catch (MissingResourceException ex) {
                // no bundle for this locale
            }
        }
    }

    protected Iterable<LocalizedMessage> getAllFromResourceBundle(ResourceBundle resourceBundle) {
        List<LocalizedMessage> res = Lists.newArrayList();
        for (String key : resourceBundle.keySet()) {
            // keySet also includes keys from parent bundles, and getLocale() gives the locale of
            // the bundle that was loaded, not the locale that was requested.
            res.add(new LocalizedMessage(key, resourceBundle.getLocale(), resourceBundle.getString(key)));
        }
        return res;
    }
}
