package com.valtano.util;

/**
 * Unescaping of Java string escapes.
 */
public class StringEscapeUtils
{
    /**
     * Turns Java escapes (\b \t \n \f \r \" \' \\ and \\uXXXX) into the characters they stand
     * for.
     *
     * @param lenient when true, a backslash before any other character, a malformed \\u escape
     *            or a trailing backslash is kept as written; when false these throw
     * @throws IllegalArgumentException for a bad escape when not lenient
     */
    public static String unescapeJava(String str, boolean lenient)
    {
        if (str == null) {
            return null;
        }
        int len = str.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash at the very end has nothing to escape. Lenient mode keeps it and stops.
            if (i + 1 >= len) {
                if (!lenient) {
                    throw new IllegalArgumentException("Trailing backslash in: " + str);
                }
                sb.append(c);
                break;
            }
            char n = str.charAt(++i);
            switch (n) {
            case 'b':
                sb.append('\b');
                break;
            case 't':
                sb.append('\t');
                break;
            case 'n':
                sb.append('\n');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'r':
                sb.append('\r');
                break;
            case '"':
            case '\'':
            case '\\':
                sb.append(n);
                break;
            case 'u': {
                int value = i + 4 < len ? parseHex(str, i + 1, 4) : -1;
                if (value < 0) {
                    if (!lenient) {
                        throw new IllegalArgumentException("Bad unicode escape in: " + str);
                    }
                    sb.append(c).append(n);
                } else {
                    sb.append((char)value);
                    i += 4;
                }
                break;
            }
            // Octal escapes such as \0 land here too. Lenient mode keeps both characters, so "\q"
            // stays "\q".
            default:
                if (!lenient) {
                    throw new IllegalArgumentException("Unknown escape \\" + n + " in: " + str);
                }
                sb.append(c).append(n);
            }
        }
        return sb.toString();
    }

    private static int parseHex(String str, int start, int count)
    {
        int value = 0;
        for (int i = start; i < start + count; i++) {
            int d = Character.digit(str.charAt(i), 16);
            if (d < 0) {
                return -1;
            }
            // Four digits give at most 0xFFFF, which fits a char. A character beyond that needs
            // two escapes, one for each surrogate.
            value = value * 16 + d;
        }
        return value;
    }
}
