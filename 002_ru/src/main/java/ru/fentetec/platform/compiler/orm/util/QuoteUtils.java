/*
 * Adds or strips double quotes around names: quote strips inner quotes and then wraps, so a"b
 * becomes "ab", and quoteWithPoundSign does this only for text containing #. Null and empty input
 * pass through unchanged.
 */
package ru.fentetec.platform.compiler.orm.util;

public class QuoteUtils {
    private static final String QUOTE = "\"";
    /**
     * Serves as a replaceAll replacement, where a backslash escapes, so each double quote becomes
     * a backslash followed by the quote.
     */
    private static final String ESCAPED_QUOTE = "\\\\\"";
    private static final String EMPTY = "";
    private static final String POUND_SIGN = "#";

    private QuoteUtils() {
    }

    public static final String quoteWithPoundSign(String str) {
        if (str == null || str.isEmpty() || !str.contains(POUND_SIGN)) {
            return str;
        }

        return quote(str);
    }

    public static final String quote(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }

        return QUOTE + unquote(str) + QUOTE;
    }

    public static final String unquote(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }

        return str.replace(QUOTE, EMPTY);
    }

    public static final String escape(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }

        return str.replaceAll(QUOTE, ESCAPED_QUOTE);
    }
}
