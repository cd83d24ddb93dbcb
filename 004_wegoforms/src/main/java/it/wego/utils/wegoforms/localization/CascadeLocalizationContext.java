/*
 * Combines several LocalizationContext instances into one, consulted in list order so earlier
 * entries take priority. A message lookup returns the first non-null answer, and getAll joins
 * every context's messages in that same order.
 */
package it.wego.utils.wegoforms.localization;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CascadeLocalizationContext extends LocalizationContext {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final List<LocalizationContext> localizationContextList = Lists.newArrayList();

    /**
     * add more priority context first
     *
     * @param localizationContextList
     */
    public CascadeLocalizationContext(List<LocalizationContext> localizationContextList) {
        // Copies the elements, so later changes to the caller's list do not alter the cascade.
        this.localizationContextList.addAll(localizationContextList);
    }

    /**
     * add more priority context first
     *
     * @param localizationContextList
     */
    public CascadeLocalizationContext(LocalizationContext... localizationContextList) {
        this(Arrays.asList(localizationContextList));
    }

    @Override
    public String getRawMessage(final String code, final Locale locale) {

        // The transform is lazy, so getFirst stops querying at the first context that answers;
        // with contexts A and B, B is asked only when A yields null or throws. An exception is
        // logged and counted as no answer. An empty list or no answer at all gives null.
        return Iterables.getFirst(
                Iterables.filter(Iterables.transform(localizationContextList, new Function<LocalizationContext, String>() {

                    @Override
                    public String apply(LocalizationContext input) {

                        try {

                            return input.getRawMessage(code, locale);
                        } catch (Exception ex) {

                            logger.warn("error retrieving message = ", ex);
                            return null;
                        }
                    }
                }), Predicates.notNull()), null);
    }

    @Override
    public Iterable<LocalizedMessage> getAll() {
        // A lazy concatenation: each iteration calls getAll on every context again, and messages
        // with the same code in several contexts are all kept.
        return Iterables.concat(Iterables.transform(localizationContextList, new Function<LocalizationContext, Iterable<LocalizedMessage>>() {

            @Override
            public Iterable<LocalizedMessage> apply(LocalizationContext input) {
                return input.getAll();
            }
        }));
    }
}
