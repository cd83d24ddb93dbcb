/*
 * Abstract base for localized text: subclasses supply getRawMessage and getAll, and this class
 * adds MessageFormat argument substitution, searches over getAll and text processing. processText
 * picks a TextProcessor from the shape of the text (null, FreeMarker template, $key substitution
 * or plain text), and the values that $key names pull in are themselves run back through
 * processText. Compiled templates are cached statically by their full text and rendered against
 * the current FormContext. withLocale gives a child context that reads this one's messages under
 * another locale.
 */
package it.wego.utils.wegoforms.localization;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import freemarker.template.Configuration;
import freemarker.template.Template;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FtlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LocalizationContext {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Taken from the JVM default at construction and used by every lookup that names no locale.
     */
    private Locale locale = Locale.getDefault();
    /**
     * Exposes processText as a Guava Function, for transforming collections of text.
     */
    private final Function<String, String> localizationFunction = new Function<String, String>() {

        @Override
        public String apply(String input) {

            return processText(input);
        }
    };

    public Function<String, String> getLocalizationFunction() {

        return localizationFunction;
    }

    public LocalizationContext withLocale(Locale locale) {

        // Leaves this context's locale untouched; the child reads its messages through this one.
        final ChildLocalizationContext childLocalizationContext = new ChildLocalizationContext(this);
        childLocalizationContext.setLocale(locale);
        return childLocalizationContext;
    }

    public LocalizationContext withLocale(String locale) {
        return withLocale(LocaleUtils.toLocale(locale));
    }

    /**
     * Every locale the JVM knows, not only those that have messages.
     */
    public Iterable<Locale> getAvailableLocales() {

        return Arrays.asList(Locale.getAvailableLocales());
    }

    @Nullable
    public String getMessage(String key, Object... args) {
        return getMessage(key, locale, args);
    }

    @Nullable
    public String get(String key, Object... args) {
        return getMessage(key, args);
    }

    @Nullable
    public String process(String key, Object... args) {
        // The key is treated as text, not looked up: process("$greeting", x) expands greeting,
        // e.g. to "Hello {0}", then formats it to "Hello x", while process("greeting") returns
        // "greeting".
        final String text = processText(key);
        // Formatted as getMessage does: only with args, and not when the text is null or empty.
        return args == null || args.length == 0 || Strings.isNullOrEmpty(text) ? text : processMessageFormat(text, args);
    }

    @Nullable
    public String getMessage(String key, Locale locale, Object... args) {

        final String message = getRawMessage(key, locale);
        // With no args the raw text is returned unformatted, so MessageFormat quoting such as ''
        // is only collapsed when args are given; for "Hello {0}" and arg x the result is "Hello
        // x".
        if (args == null || args.length == 0 || Strings.isNullOrEmpty(message)) {
            return message;
        } else {

            return processMessageFormat(message, args);
        }
    }

    public String processMessageFormat(String message, Object... args) {
        // MessageFormat throws IllegalArgumentException on a malformed pattern, such as an
        // unclosed brace.
        return MessageFormat.format(message, args);
    }

    @Nullable
    protected abstract String getRawMessage(String key, Locale locale);

    @Nullable
    public LocalizedMessage findByCodeAndLocale(final String code, final Locale locale) {
        // Linear scan over getAll with exact locale equality and no fallback from it_IT to it;
        // null when nothing matches.
        return Iterables.getFirst(
                Iterables.filter(getAll(), new Predicate<LocalizedMessage>() {
            @Override
            public boolean apply(LocalizedMessage input) {
                return Objects.equal(input.getCode(), code)
                        && Objects.equal(input.getLocale(), locale);
            }
        }), null);
    }

    public abstract Iterable<LocalizedMessage> getAll();

    public Iterable<LocalizedMessage> findByCode(final String code) {
        // A lazy view: each iteration scans getAll again.
        return Iterables.filter(getAll(), new Predicate<LocalizedMessage>() {
            @Override
            public boolean apply(LocalizedMessage input) {
                return Objects.equal(input.getCode(), code);
            }
        });
    }

    /**
     * Equality and hash use only code and locale, so two messages differing in text or type are
     * equal.
     */
    public static class LocalizedMessage {

        public static final String PLAIN_MESSAGE = "plain";
        public static final String HTML_MESSAGE = "html";
        /**
         * Sentinel for absence; compare it by identity, since equals would also match a real
         * message with code "null" and the English locale.
         */
        public static final LocalizedMessage NULL = new LocalizedMessage(
                "null", Locale.ENGLISH, "", null, null, null);

        public LocalizedMessage(String code, Locale locale, String message) {
            this(code, locale, message, null, null, null);
        }

        public LocalizedMessage(String code, Locale locale, String message, @Nullable String description, @Nullable String type, @Nullable Object nativeRecord) {

            this.locale = locale;
            this.message = message;
            this.code = code;
            this.nativeRecord = nativeRecord;

            // An explicit type wins; otherwise a code ending in html or plain decides, e.g.
            // title.html gives html, and only then is the message text examined. code must be
            // non-null on this path.
            if (!Strings.isNullOrEmpty(type)) {

                this.type = type;
            } else {

                //try to guess type from code
                if (code.endsWith(HTML_MESSAGE)) {

                    this.type = HTML_MESSAGE;
                } else if (code.endsWith(PLAIN_MESSAGE)) {

                    this.type = PLAIN_MESSAGE; //it's the default
                } else {

                    //fallback to using regex
                    if (Pattern.compile("[<][a-zA-Z]+.*[>]").matcher(message).find()) {
                        // Reached when the message has a '<', letters, then a later '>', as in
                        // "<b>Hi</b>" or "<br/>"; "a < b" stays plain. message must be non-null
                        // when the pattern runs.
                        this.type = HTML_MESSAGE;
                    } else {
                        this.type = PLAIN_MESSAGE;
                    }
                }
            }

            // A null description becomes empty; every branch above leaves type non-empty.
            this.description = Strings.nullToEmpty(description);
        }
        public final String type;
        public final String description;
        public final Locale locale;
        public final String code;
        public final String message;
        private final transient Object nativeRecord;

        public String getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        public Object getNativeRecord() {
            return nativeRecord;
        }

        public Locale getLocale() {
            return locale;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 53 * hash + (this.locale != null ? this.locale.hashCode() : 0);
            hash = 53 * hash + (this.code != null ? this.code.hashCode() : 0);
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
            final LocalizedMessage other = (LocalizedMessage) obj;
            if (this.locale != other.locale && (this.locale == null || !this.locale.equals(other.locale))) {
                return false;
            }
            if ((this.code == null) ? (other.code != null) : !this.code.equals(other.code)) {
                return false;
            }
            return true;
        }
    }
    /**
     * Guava projections for transforming getAll results, e.g. to collect codes or locales.
     */
    public static final Function<LocalizedMessage, String> localizedMessageToCode = new Function<LocalizedMessage, String>() {
        @Override
        public String apply(LocalizedMessage input) {
            return input.getCode();
        }
    };
    public static final Function<LocalizedMessage, Locale> localizedMessageToLocale = new Function<LocalizedMessage, Locale>() {
        @Override
        public Locale apply(LocalizedMessage input) {
            return input.getLocale();
        }
    };

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        // Rejects null with NullPointerException, so the locale field stays non-null.
        Preconditions.checkNotNull(locale);
        this.locale = locale;
    }
    /**
     * default fallback to {@link ResourceBundleLocalizationContext}
     */
    private static final LocalizationContext defaultLocalizationContext = new ResourceBundleLocalizationContext();

    public static LocalizationContext getDefaultLocalizationContext() {

        return defaultLocalizationContext;
    }

    /**
     * defaut freemarker configuration
     */
    private final static Configuration configuration = new Configuration();

    /**
     * Shared by all instances and unbounded, keyed by the full template text so identical text
     * compiles once; the template name is a name-based UUID of the text bytes, so the same text
     * always gets the same name. Both the name and the reader use the platform default charset.
     */
    private final static LoadingCache<String, Template> messageTemplatesCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Template>() {
        @Override
        public Template load(String key) throws Exception {

            return new Template(
                    UUID.nameUUIDFromBytes(key.getBytes()).toString(),
                    new InputStreamReader(new ByteArrayInputStream(
                            key.getBytes())), configuration);
        }
    });

    /**
     * A text already prepared by prepareText, rendered on demand with optional extra data; the
     * same processor can be rendered many times.
     */
    public interface TextProcessor {

        @Nullable
        String processText(@Nullable Map<String, Object> additionalData);
    }

    @Nullable
    public String processText(@Nullable String text) {

        return processText(text, null);
    }

    public String getMessageOrWarningIfMissing(String key) {

        // An empty message is returned as is; only null gets the placeholder, e.g. "[ missing
        // message for key = title ]", plus a warning.
        String message = getMessage(key);

        if (message == null) {

            logger.warn("message not found for key = '{}'", key);
            message = "[ missing message for key = " + key + " ]";
        }
        return message;
    }

    @Nullable
    public String processText(@Nullable String text, @Nullable Map<String, Object> additionalData) {

        // Compiles and renders in one step; FTL compile errors surface as IllegalArgumentException
        // from prepareText.
        return prepareText(text).processText(additionalData);
    }

    public void checkText(@Nullable String text) {

        // The validation comes from prepareText, which throws on an FTL compile error.
        final TextProcessor textProcessor = prepareText(text);
        Preconditions.checkNotNull(textProcessor);
    }

    public TextProcessor prepareText(@Nullable String text) {

        // The order matters: FTL is tested before "$", so a template using ${...} goes to
        // FreeMarker, not to the $key processor.
        if (text == null) {

            return new NullTextProcessor();
        } else if (FtlUtils.isFtl(text)) {

            try {

                return new FtlTextProcessor(text);
            } catch (Exception ex) {

                logger.error("ftl compiling error", ex);
                FtlUtils.logToFile(logger, text, "error compiling ftl");
                throw new IllegalArgumentException("$wgf.localization.ftlCompileError", ex);
            }
        } else if (Strings.nullToEmpty(text).contains("$")) {

            return new MessageTextProcessor(text);
        } else {

            return new PlainTextProcessor(text);
        }
    }

    private class NullTextProcessor implements TextProcessor {

        @Override
        public String processText(Map<String, Object> data) {

            return null;
        }
    }

    private class PlainTextProcessor implements TextProcessor {

        private final String text;

        public PlainTextProcessor(String text) {
            this.text = text;
        }

        @Override
        public String processText(Map<String, Object> additionalData) {

            return text;
        }
    }

    private class MessageTextProcessor implements TextProcessor {

        private final String text;

        public MessageTextProcessor(String text) {
            this.text = text;
        }

        @Override
        public String processText(Map<String, Object> additionalData) {

            // $$ yields a literal $, and $ followed by letters, digits, dots, underscores or
            // hyphens names a key; "Hi $user." looks up "user." because the trailing dot is part
            // of the key, and "Cost $$5" gives "Cost $5".
            final Matcher matcher = Pattern.compile("[$]([$]|[a-zA-Z0-9._-]+)").matcher(text); //simple replacement pattern
            final StringBuffer stringBuffer = new StringBuffer();
            while (matcher.find()) {

                String key = matcher.group(1);
                // Each looked-up value goes back through processText, so it may itself hold $keys
                // or FTL, and a missing key becomes the placeholder text. Backslashes and dollars
                // in the value are escaped so appendReplacement copies them literally.
                matcher.appendReplacement(stringBuffer, key.equals("$")
                        ? "\\$" //special escape for dollar
                        : LocalizationContext.this.processText(getMessageOrWarningIfMissing(key), additionalData).replace("\\", "\\\\").replace("$", "\\$"));
            }

            matcher.appendTail(stringBuffer);

            return stringBuffer.toString();
        }
    }

    private class FtlTextProcessor implements TextProcessor {

        private final Template template;

        public FtlTextProcessor(String text) throws ExecutionException {

            // The header test accepts any one character before #ftl, for example "<#ftl" or
            // "[#ftl", and may span lines. Text without a header loses any later one and gets
            // "[#ftl]" prepended, which selects square-bracket syntax.
            if (!text.matches("(?s)^.#ftl.*")) {

                text = "[#ftl]" + text.replaceAll(".#ftl.", "");
            }
            // Throws ExecutionException when the template fails to parse; prepareText catches it
            // and rethrows it as IllegalArgumentException.
            this.template = messageTemplatesCache.get(text);
        }

        @Override
        public String processText(Map<String, Object> additionalData) {

            String res;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The model exposes data, formContext and localization; additionalData is added
                // last, so its entries override those names. FormContext.getFormContext() must
                // return a context here.
                Map map = Maps.newHashMap();
                map.put("data", FormContext.getFormContext().getInstanceData());
                map.put("formContext", FormContext.getFormContext());
                map.put("localization", LocalizationContext.this);//shortcut

                if (additionalData != null) {

                    map.putAll(additionalData);
                }

                // Output is written and decoded with the platform default charset.
                template.process(map, new OutputStreamWriter(out));
                res = out.toString();
            } catch (Exception ex) {

                FtlUtils.logToFile(logger, template.toString(), "error rendering ftl");
                // With the formContext attribute alwaysThrowExceptions set, rendering errors
                // propagate wrapped in RuntimeException; otherwise the error text is returned
                // inline in place of the output.
                if (FormContext.getFormContext().getAttributeBoolean("alwaysThrowExceptions")) {
                    throw new RuntimeException(ex);
                } else {
                    logger.error("ftl rendering error", ex);
                    res = "[ ftl rendering error = " + ex.toString() + " ]";
                }
            }

            return res;
        }
    }
}
