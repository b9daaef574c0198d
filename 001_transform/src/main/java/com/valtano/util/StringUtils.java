package com.valtano.util;

/**
 * String helpers: those of Commons Lang (inherited) and a few of the product's own.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils
{
    /** Text shown for a value that is not set */
    public static final String NONE = "<none>";

    /**
     * @return a new string with the same characters (null stays null), so that the copy does
     *         not share identity with the original
     */
    public static String copy(String str)
    {
        // new String forces a distinct object, for callers that compare by identity.
        return str == null ? null : new String(str);
    }

    /**
     * @return the value's text, or "&lt;none&gt;" when it is null
     */
    public static String defaultStringNone(Object value)
    {
        return value == null ? NONE : value.toString();
    }

    /**
     * @return true if the string is null, empty or has only whitespace, control characters and
     *         characters that are ignorable in identifiers (such as NUL)
     */
    public static boolean isBlankOrIgnorable(String str)
    {
        if (str == null) {
            return true;
        }
        // An empty string has nothing to test and counts as blank. NUL counts because it is a
        // control character and identifier-ignorable.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isISOControl(c)
                && !Character.isIdentifierIgnorable(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the text after the first occurrence of the separator, matched without regard to
     *         case; null if the text or separator is null or the separator is not found
     */
    public static String substringAfterCaseInsensitive(String str, String separator)
    {
        if (str == null || separator == null) {
            return null;
        }
        // indexOfIgnoreCase is inherited from Commons Lang. "content-type: text" with separator
        // "Content-Type: " gives "text".
        int pos = indexOfIgnoreCase(str, separator, 0);
        if (pos < 0) {
            return null;
        }
        return str.substring(pos + separator.length());
    }

    /**
     * @return the text between the first occurrence of open and the next occurrence of close
     *         after it, both matched without regard to case; null if either is not found
     */
    public static String substringBetweenCaseInsensitive(String str, String open, String close)
    {
        if (str == null || open == null || close == null) {
            return null;
        }
        int start = indexOfIgnoreCase(str, open, 0);
        if (start < 0) {
            return null;
        }
        start += open.length();
        // close is searched only after the end of open, so both may be the same text: "aXbXc" with
        // "x" and "x" gives "b".
        int end = indexOfIgnoreCase(str, close, start);
        if (end < 0) {
            return null;
        }
        return str.substring(start, end);
    }
}
