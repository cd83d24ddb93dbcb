/*
 * Extracts tokens from component names, where a token is a run of letters, digits, '_' and '-'.
 */
package it.wego.utils.wegoforms.object;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComponentNameUtils {
	public static final String TOKEN_CHARCLASS = "[a-zA-Z0-9_-]";
	public static final String TOKEN_DELIMITER_CHARCLASS = "[^a-zA-Z0-9_-]";
	public static final String TOKEN_DELIMITER_WIDE_CHARCLASS = "[^a-zA-Z0-9]";

	public static String cleanTokenBounds(String name) {
		return name.replaceAll("^_*|_*$", "");
	}
	
	/**
	 * Group 2 is the last token, without leading underscores or trailing non-alphanumerics:
	 * "form._city." gives "city". Null and empty are returned unchanged, and a name with no token,
	 * such as "...", throws IllegalArgumentException.
	 */
	private final static Pattern
			LAST_TOKEN_PATTERN = Pattern.compile("^(.*"+TOKEN_DELIMITER_CHARCLASS+"+)?[_]*("+TOKEN_CHARCLASS+"+)"+TOKEN_DELIMITER_WIDE_CHARCLASS+"*$");
	public static String getLastToken(String name) {
		if (Strings.isNullOrEmpty(name)) return name;
		final Matcher matcher = LAST_TOKEN_PATTERN.matcher(name);
		Preconditions.checkArgument(matcher.find(), "error processing component name = %s", name);
		return matcher.group(2);
	}
	
	private static final Pattern
			LAST_DYNAMIC_TOKEN_PATTERN =
					Pattern.compile("^.*\\[("+TOKEN_CHARCLASS+"+)\\].*$");
	public static String getLastDynamicToken(String name) {
		final Matcher matcher = LAST_DYNAMIC_TOKEN_PATTERN.matcher(name);
		return matcher.find() ? matcher.group(1) : null;
	}
	
	public static boolean hasDynamicPart(String name) {
		return LAST_DYNAMIC_TOKEN_PATTERN.matcher(name).find();
	}
}
