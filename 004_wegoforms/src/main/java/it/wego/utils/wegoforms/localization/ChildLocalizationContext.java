/*
 * Delegates message lookup to a parent context while keeping its own locale, which withLocale
 * sets; getAll is unsupported, so findByCode and findByCodeAndLocale throw on a child.
 */
package it.wego.utils.wegoforms.localization;

import java.util.Locale;

public class ChildLocalizationContext extends LocalizationContext {

    private final LocalizationContext parent;

    public ChildLocalizationContext(LocalizationContext parent) {
        this.parent = parent;
    }

    @Override
    protected String getRawMessage(String key, Locale locale) {

        return parent.getRawMessage(key, locale);
    }

    @Override
    public Iterable<LocalizedMessage> getAll() {

        throw new UnsupportedOperationException("Not supported");
    }
}
