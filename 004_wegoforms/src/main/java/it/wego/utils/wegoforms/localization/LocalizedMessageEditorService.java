/*
 * Dispatches localization editing requests, given as a map of string parameters, to search,
 * detail, insert, update, delete, translation, message-list and configuration operations, and
 * wraps each result in a JsonBuilder response. The public handleLocalizationRequest overloads all
 * end in the Locale variant. That variant resolves the locale from the explicit argument, then the
 * context default, then an override from the lang or locale parameter; it strips a leading "$"
 * from the code and switches on the upper-cased action. Subclasses supply the LocalizationContext
 * used for reads and the persistMessage and removeMessage writes.
 */
package it.wego.utils.wegoforms.localization;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.json.JsonMapTransformer;
import it.wego.utils.json.JsonSortInfo;
import it.wego.utils.wegoforms.localization.LocalizationContext.LocalizedMessage;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LocalizedMessageEditorService {

    /**
     * Parameter names read from incoming requests; several are reused as keys in the detail
     * records built by getDetail and getAllMessages.
     */
    public static final String ACTION = "action";
    public static final String LANG = "lang";
    public static final String LOCALE = "locale";
    public static final String CODE = "code";
    public static final String DESCRIPTION = "description";
    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String LOCALIZATION = "localization";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public abstract LocalizationContext getLocalizationContext();

    /**
     * With no explicit locale, the context default applies unless the parameters name one.
     */
    public Object handleLocalizationRequest(Map<String, String> params) throws Exception {
        return handleLocalizationRequest(params, (Locale) null);
    }

    /**
     * Parsed from the upper-cased action parameter; an unknown name makes Action.valueOf throw
     * IllegalArgumentException before the switch default can run.
     */
    private static enum Action {
        SEARCH,
        FORM,
        INSERT,
        UPDATE,
        DELETE,
        TRANSLATION,
        CONFIGURATION,
        MESSAGES,
        GET
    }

    public Object handleLocalizationRequest(Map<String, String> params, @Nullable String localeStr) throws Exception {
        // A null or empty string means no explicit locale; otherwise LocaleUtils parses forms such
        // as "it_IT" and throws IllegalArgumentException on a malformed string.
        return handleLocalizationRequest(params, Strings.isNullOrEmpty(localeStr) ? null : LocaleUtils.toLocale(localeStr));
    }

    public Object handleLocalizationRequest(Map<String, String> params, @Nullable Locale locale) throws Exception {

        if (locale == null) {
            locale = getLocalizationContext().getLocale();
        }

        final String action = Strings.emptyToNull(params.get(ACTION));

        // A missing or empty action parameter fails here with NullPointerException.
        Preconditions.checkNotNull(action);

        // lang wins over locale, and empty values count as absent: lang="" with locale="en" gives
        // "en". When both are absent, firstNonNull(null, "") gives "", which becomes null, so the
        // earlier locale is kept. nullToEmpty stops firstNonNull from throwing when both are null.
        final String localeStr = Strings.emptyToNull(Objects.firstNonNull(Strings.emptyToNull(params.get(LANG)), Strings.nullToEmpty(params.get(LOCALE))));

        if (localeStr != null) {
            locale = LocaleUtils.toLocale(localeStr);
        }

        String code = Strings.emptyToNull(params.get(CODE));

        // A leading "$" is stripped so "$greet" and "greet" address the same code; getTranslation
        // adds it back.
        if (code != null && code.startsWith("$")) {
            code = code.substring(1);
        }
        
        final String value = Strings.emptyToNull(params.get(VALUE));

        switch (Action.valueOf(action.toUpperCase())) {

            case SEARCH:
                return searchMessages(locale, code, params);

            case FORM:
                return getDetail(locale, code);

            case INSERT:
                return insertMessage(locale, code, value);

            case UPDATE:
                // Unlike type, the description is not turned from empty into null: an empty string
                // is stored as is, while an absent one keeps the stored description in
                // updateMessage.
                final String description = params.get(DESCRIPTION);
                final String type = Strings.emptyToNull(params.get(TYPE));
                return updateMessage(locale, code, description, type, value);
            case DELETE:
                return deleteMessage(locale, code);
            case TRANSLATION:
                // TRANSLATION translates the value parameter as if it were a code and returns the
                // bare string; GET translates the code parameter and wraps the string in a
                // response.
                return getTranslation(locale, value);
            case GET:
                return JsonBuilder.newInstance().withData(getTranslation(locale, code)).buildResponse();
            case MESSAGES:
                return getAllMessages(locale, code);
            case CONFIGURATION:
                return getConfiguration();
            default:
                throw new UnsupportedOperationException("unsupported action " + action);
        }
    }

    /**
     * Lists every locale's message for the code, with the requested locale first and the rest
     * ordered by locale string: with locale it and messages en, it, de, the order is it, de, en.
     * The code must not be null.
     */
    private Object getAllMessages(Locale locale, String code) {
        Preconditions.checkNotNull(code);
        return JsonBuilder.newInstance().withData(getLocalizationContext().findByCode(code))
                .withTransformer(new JsonMapTransformer<LocalizedMessage>() {

                    @Override
                    public void transformToMap(LocalizedMessage localizedMessage) {
                        put(LOCALE, localizedMessage.getLocale().toString());
                        put("message", localizedMessage.getMessage());
                    }
                })
                .sortEarly()
                .withSorter(new Comparator<LocalizedMessage>() {

                    public int compare(LocalizedMessage o1, LocalizedMessage o2) {
                        // Each branch puts the requested locale first; the last return orders all
                        // other pairs by their locale strings.
                        if (o1.getLocale().equals(locale) && !o2.getLocale().equals(locale)) {
                            return -1;
                        }
                        if (o2.getLocale().equals(locale) && !o1.getLocale().equals(locale)) {
                            return 1;
                        }
                        return o1.getLocale().toString().compareTo(o2.getLocale().toString());
                    }
                })
                .buildStoreResponse();
    }

    /**
     * Returns the context's default locale plus each available locale as an id and a label such as
     * "Italian ( it_IT )", with the language name taken from the JVM default locale. The records
     * are sorted by label, and getData() pulls them out so they can nest inside the outer
     * response.
     */
    private Object getConfiguration() {
        return JsonBuilder.newInstance().withRecord("defaultLocale", getLocalizationContext().getLocale().toString())
                .withRecord("availableLocales", JsonBuilder.newInstance().withData(getLocalizationContext().getAvailableLocales()).withTransformer(
                new JsonMapTransformer<Locale>() {

                    @Override
                    public void transformToMap(Locale locale) {
                        put("id", locale.toString());
                        put("value", locale.getDisplayLanguage() + " ( " + locale.toString() + " )");

                    }
                })
                .withSorter(new JsonSortInfo[]{new JsonSortInfo("value", JsonSortInfo.Direction.ASC)})
                .buildStoreResponse().getData())
                .buildResponse();
    }

    /**
     * Joins the locales of the code's messages with commas, e.g. "en,it", in the order findByCode
     * returns them and without removing repeats.
     */
    public String findLanguagesCsvByCode(String code) {
        return StringUtils.join(Iterables.transform(getLocalizationContext().findByCode(code), new Function<LocalizedMessage, String>() {

            @Override
            public String apply(LocalizedMessage input) {
                return input.getLocale().toString();
            }
        }).iterator(), ",");
    }

    /**
     * Groups all messages by code into one row per code, optionally keeps only codes matching the
     * code parameter, and shows each row's value, description and type in the requested locale.
     * The raw request parameters go to the jqGrid store response.
     */
    private Object searchMessages(final Locale locale, @Nullable final String code, Map<String, String> parameters) {
        return JsonBuilder.newInstance()
                .withData(Multimaps.index(getLocalizationContext().getAll(), LocalizationContext.localizedMessageToCode).asMap().values())
                .filterEarly()
                .withFilter(Strings.isNullOrEmpty(code) ? Predicates.<Collection<LocalizedMessage>>alwaysTrue() : new Predicate<Collection<LocalizedMessage>>() {

                    // The code is compiled once per request as a case-insensitive regular
                    // expression and matched anywhere in the code, so "btn" matches "form.btn.ok";
                    // an invalid pattern throws PatternSyntaxException here.
                    final Pattern pattern = Pattern.compile(code, Pattern.CASE_INSENSITIVE);

                    @Override
                    public boolean apply(Collection<LocalizedMessage> input) {
                        // Groups built by Multimaps.index are never empty, so the first message's
                        // code is the group's code.
                        return pattern.matcher(input.iterator().next().getCode()).find();
                    }
                })
                .withTransformer(new JsonMapTransformer<Collection<LocalizedMessage>>() {

                    @Override
                    public void transformToMap(Collection<LocalizedMessage> localizedMessages) {
                        put("code", localizedMessages.iterator().next().getCode());
                        Multimap<Locale, LocalizedMessage> messagesByLocale = Multimaps.index(localizedMessages, LocalizationContext.localizedMessageToLocale);
                        // If the code has no message in the requested locale, value and
                        // description are empty and the type comes from the group's first message.
                        if (messagesByLocale.containsKey(locale)) {
                            LocalizedMessage message = messagesByLocale.get(locale).iterator().next();
                            put("value", Strings.nullToEmpty(message.getMessage()));
                            put("description", Strings.nullToEmpty(message.getDescription()));
                            put("type", message.getType());
                        } else {
                            put("value", "");
                            put("description", "");
                            put("type", localizedMessages.isEmpty() ? "" : localizedMessages.iterator().next().getType());
                        }
                        // Locale strings are sorted and deduplicated, e.g. {it, en} gives "en,it".
                        put("languages", Joiner.on(",").join(Sets.newTreeSet(Iterables.transform(messagesByLocale.keySet(), Functions.toStringFunction()))));
                        // The suffixes record where the messages come from: "repo_db" when all
                        // have a native record, "repo_file" when none do, and "repo_db_file" when
                        // they are mixed.
                        String repositoryIcon = "repo";
                        if (Iterables.any(localizedMessages, new Predicate<LocalizedMessage>() {

                            @Override
                            public boolean apply(LocalizedMessage input) {
                                return input.getNativeRecord() != null;
                            }
                        })) {
                            repositoryIcon += ("_db");
                        }
                        if (Iterables.any(localizedMessages, new Predicate<LocalizedMessage>() {

                            @Override
                            public boolean apply(LocalizedMessage input) {
                                return input.getNativeRecord() == null;
                            }
                        })) {
                            repositoryIcon += ("_file");
                        }
                        put("repositoryIcon", repositoryIcon);
                    }
                }).withParameters(parameters).buildJQGridStoreResponse();
    }

    /**
     * Builds one record per distinct locale of the code, keeping the first message seen for each
     * locale.
     */
    private Object getDetail(Locale locale, final String code) {
        List<LocalizedMessage> messages = Lists.newArrayList(getLocalizationContext().findByCode(code));
        List<Map<String, String>> details = Lists.newArrayList();
        Set<String> handledLocales = Sets.newHashSet();
        for (LocalizedMessage message : messages) {
            if (handledLocales.contains(message.getLocale().toString())) {
                continue;
            }
            handledLocales.add(message.getLocale().toString());
            Map<String, String> detail = Maps.newHashMap();

            detail.put(CODE, message.getCode());
            detail.put(DESCRIPTION, Strings.nullToEmpty(message.getDescription()));
            detail.put(TYPE, message.getType());
            detail.put(LANG, message.getLocale().toString());
            detail.put(VALUE, Strings.nullToEmpty(message.getMessage()));
            // When there is more than one message, the requested locale's record is moved to the
            // front; with a single message, order does not matter.
            if (Objects.equal(message.getLocale(), locale) && messages.size() > 1) { // show this message first
                details.add(0, detail);
            } else {
                details.add(detail);
            }
        }
        return JsonBuilder.newInstance().withData(details).buildResponse();
    }

    protected abstract LocalizedMessage persistMessage(LocalizedMessage message);

    protected abstract void removeMessage(String code, Locale locale);

    /**
     * A missing code gets a random UUID. The value must pass checkText before anything is
     * persisted, and a null value is stored as "".
     */
    private Object insertMessage(Locale locale, String code, String value) throws Exception {
        logger.debug("inserting message code = {} , locale = {} , value = {}", new Object[]{code, locale, value});
        if (code == null) {
            code = UUID.randomUUID().toString();
        }
        getLocalizationContext().checkText(value);
        LocalizedMessage localizedMessage = persistMessage(new LocalizedMessage(code, locale, Strings.nullToEmpty(value)));
        return JsonBuilder.newInstance().withData(localizedMessage).buildResponse();
    }

    private Object updateMessage(Locale locale, String code, @Nullable String description, @Nullable String type, String value) throws Exception {
        logger.debug("updating message code = {} , locale = {} , value = {}, description = {}", new Object[]{code, locale, value, description});
        // The text is checked before the lookup and the save, so invalid text fails without
        // writing anything.
        getLocalizationContext().checkText(value);
        // A null description means keep the one already stored for this code and locale; if there
        // is no stored message, it stays null.
        if (description == null) {
            LocalizedMessage localizedMessage = getLocalizationContext().findByCodeAndLocale(code, locale);
            if (localizedMessage != null) {
                description = localizedMessage.getDescription();
            }
        }
        LocalizedMessage localizedMessage = persistMessage(new LocalizedMessage(code, locale, value, description, type, null));
        return JsonBuilder.newInstance().withData(localizedMessage).buildResponse();
    }

    /**
     * Returns an empty response; what happens when the code and locale pair does not exist depends
     * on the subclass's removeMessage.
     */
    private Object deleteMessage(Locale locale, String code) throws Exception {
        logger.debug("deleting message code = {} , locale = {} ", code, locale);
        removeMessage(code, locale);
        return JsonBuilder.newInstance().buildResponse();
    }

    /**
     * Adds back the "$" prefix that handleLocalizationRequest strips, and runs processText on a
     * context switched to the requested locale.
     */
    private String getTranslation(Locale locale, String code) {
        return getLocalizationContext().withLocale(locale).processText("$" + code);
    }
}
