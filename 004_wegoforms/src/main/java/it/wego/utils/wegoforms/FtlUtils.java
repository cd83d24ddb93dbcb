/*
 * Helpers for FreeMarker templates: a quick check for template syntax, and a way to dump a failing
 * template to a temporary file whose path is logged.
 */
package it.wego.utils.wegoforms;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class FtlUtils {

    public static boolean isFtl(@Nullable String text) {
        // True when the text contains "${", or has "#ftl" right after its first character; null
        // counts as empty, so it gives false.
        return Pattern.compile("(^.#ftl.|[$][{])").matcher(Strings.nullToEmpty(text)).find();
    }

    public static void logToFile(Logger logger, String templateText, String message) {
        try {
            File templateFile = File.createTempFile("ftlTemplate", ".ftl");
            FileUtils.writeStringToFile(templateFile, templateText);
            logger.error(message + " template file = {}", templateFile);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
