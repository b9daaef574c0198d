package ru.fentetec.platform.core.container.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Formats and parses dates with SimpleDateFormat, which is not thread safe: every thread keeps its
 * own formatter per pattern, so callers can share patterns freely. Parsing is strict (not
 * lenient): "31/02/2020" is an error instead of a date in March.
 */
public final class ThreadSafeDateParser {

    /**
     * Formatters are never removed, so each thread keeps one per pattern it has used for as long
     * as the thread lives.
     */
    private static final ThreadLocal<Map<String, SimpleDateFormat>> FORMATS = ThreadLocal.withInitial(HashMap::new);

    private ThreadSafeDateParser() {
    }

    private static SimpleDateFormat formatFor(String pattern) {
        return FORMATS.get().computeIfAbsent(pattern, p -> {
            SimpleDateFormat format = new SimpleDateFormat(p);
            format.setLenient(false);
            return format;
        });
    }

    /**
     * Formats the instant (milliseconds since the epoch) in the default time zone.
     */
    public static String format(long time, String pattern) {
        return formatFor(pattern).format(new Date(time));
    }

    /**
     * Parses the whole text with the pattern; text left over after the date is an error too.
     */
    public static Date parse(String text, String pattern) throws ParseException {
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        Date date = formatFor(pattern).parse(text, position);
        // This parse overload returns null instead of throwing. The index check rejects trailing
        // text: "01/02/2020x" with "dd/MM/yyyy" stops at 10 of 11 characters.
        if (date == null || position.getIndex() != text.length()) {
            int at = date == null ? position.getErrorIndex() : position.getIndex();
            // The error index is -1 when trailing text caused the failure; Math.max keeps the
            // reported offset at 0 or above.
            throw new ParseException("Unparseable date: \"" + text + "\"", Math.max(at, 0));
        }
        return date;
    }
}
