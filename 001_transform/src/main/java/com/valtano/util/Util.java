package com.valtano.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * General helpers: internal error reporting, stream reading, escaping, encodings and the
 * conversion of binary integers held in char arrays (one byte per char).
 */
public class Util
{
    /** Encoding used when none is given */
    public static final String   DEFAULT_ENCODING    = "UTF-8";

    private static final String  LINE_SEP            = System.getProperty("line.separator");

    /** Names of the folders that source control systems keep their own data in */
    private static final String[] SOURCE_CONTROL_DIRS = { "CVS", ".svn", ".git", ".hg", ".bzr",
        "_darcs", "SCCS", "RCS"                      };


    /**
     * Reports an internal error: a state the program's logic rules out.
     *
     * @throws ImpossibleException always
     */
    public static ImpossibleException impossible()
    {
        // The return type lets a caller write "throw Util.impossible();" so the compiler sees the
        // branch end; the method itself never returns.
        throw new ImpossibleException("Internal error");
    }

    /**
     * Reports an internal error with a description.
     *
     * @throws ImpossibleException always
     */
    public static ImpossibleException impossible(String message)
    {
        throw new ImpossibleException("Internal error: " + message);
    }

    /**
     * Reports an internal error caused by an unexpected exception.
     *
     * @throws ImpossibleException always
     */
    public static ImpossibleException impossible(Throwable cause)
    {
        throw new ImpossibleException("Internal error: " + cause, cause);
    }

    /**
     * Reports an internal error with a description and the exception that caused it.
     *
     * @throws ImpossibleException always
     */
    public static ImpossibleException impossible(String message, Throwable cause)
    {
        throw new ImpossibleException("Internal error: " + message, cause);
    }

    /**
     * Reports that a path the program took has not been written.
     *
     * @throws UnsupportedOperationException always
     */
    public static RuntimeException implementmeDie()
    {
        // Same return-type use as impossible(): callers can write "throw Util.implementmeDie();".
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * @return the identity of the object, to tell apart objects that print the same
     */
    public static int id(Object o)
    {
        return System.identityHashCode(o);
    }

    /**
     * @return the short class name and the identity (in hex) of the object
     */
    public static String thisId(Object o)
    {
        if (o == null) {
            return "null";
        }
        return o.getClass().getSimpleName() + "@" + Integer.toHexString(id(o));
    }

    /**
     * @return the elements in square brackets, separated by ", "
     */
    public static String arrayToString(Object[] array)
    {
        if (array == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object o = array[i];
            // Nested object arrays are printed element by element; primitive arrays fall back to
            // their own toString.
            sb.append(o instanceof Object[] ? arrayToString((Object[])o) : String.valueOf(o));
        }
        return sb.append(']').toString();
    }

    /**
     * @return a string of count spaces
     */
    public static String indent(int count)
    {
        // A zero or negative count gives an empty string; Math.max keeps the capacity legal, since
        // a negative one throws.
        StringBuilder sb = new StringBuilder(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static String getLineSep()
    {
        return LINE_SEP;
    }

    public static String getDefaultEncoding()
    {
        return DEFAULT_ENCODING;
    }

    /**
     * @return the encoding, or the default encoding when it is null or empty
     */
    public static String getEncodingOrDefault(String encoding)
    {
        if (encoding == null || encoding.length() == 0) {
            return DEFAULT_ENCODING;
        }
        return encoding;
    }

    /**
     * An encoding is EBCDIC when it writes the letter 'A' as 0xC1.
     *
     * @return true if the encoding is an EBCDIC encoding
     */
    public static boolean isEbcdic(String encoding)
    {
        if (encoding == null) {
            return false;
        }
        Charset cs;
        try {
            // Unknown or badly formed names throw subclasses of IllegalArgumentException, which
            // count as not EBCDIC.
            cs = Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Decode-only charsets would throw from encode, so they are ruled out first.
        if (!cs.canEncode()) {
            return false;
        }
        // ASCII-based encodings give 0x41 here; an encoding that writes more than one byte, as
        // UTF-16 does, fails the length test.
        ByteBuffer bb = cs.encode("A");
        return bb.remaining() == 1 && bb.get() == (byte)0xC1;
    }

    /**
     * @return true if the folder name is one that a source control system keeps its data in
     */
    public static boolean isSourceControlDir(String name)
    {
        if (name == null) {
            return false;
        }
        for (String dir : SOURCE_CONTROL_DIRS) {
            if (dir.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the file of a "file:" URI
     */
    public static File fileFromURIString(String uriString) throws URISyntaxException
    {
        // A badly formed string throws URISyntaxException; File(URI) throws
        // IllegalArgumentException for a URI that is not an absolute, hierarchical "file:" URI.
        return new File(new URI(uriString));
    }

    /**
     * @return the exception with its stack trace (and causes) as text
     */
    public static String getExceptionString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] getBytesFromInputStream(InputStream is) throws IOException
    {
        try {
            return IOUtils.toByteArray(is);
        } finally {
            is.close();
        }
    }

    /**
     * Reads the stream to its end in the default encoding and closes it.
     */
    public static String getStringFromInputStream(InputStream is) throws IOException
    {
        return getStringFromInputStream(is, null);
    }

    /**
     * Reads the stream to its end in the given encoding (default if null) and closes it.
     */
    public static String getStringFromInputStream(InputStream is, String encoding)
        throws IOException
    {
        // The reader wraps the stream, so closing it in getStringFromReader closes the stream too.
        // An unknown encoding throws UnsupportedEncodingException before that.
        return getStringFromReader(new InputStreamReader(is, getEncodingOrDefault(encoding)));
    }

    /**
     * Reads the reader to its end and closes it.
     */
    public static String getStringFromReader(Reader reader) throws IOException
    {
        try {
            return IOUtils.toString(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Quotes a CSV field when it holds a comma, a quote or a line break; quotes inside are
     * doubled.
     */
    public static String escapeForCsv(String str)
    {
        if (str == null) {
            return "";
        }
        // Example: a,b becomes "a,b" and say "hi" becomes "say ""hi""". A null field becomes
        // empty.
        if (str.indexOf(',') < 0 && str.indexOf('"') < 0 && str.indexOf('\n') < 0
            && str.indexOf('\r') < 0) {
            return str;
        }
        return "\"" + str.replace("\"", "\"\"") + "\"";
    }

    /**
     * Makes control characters visible: \n, \r, \t, \f, \b and \\uXXXX for the others.
     */
    public static String escapeForPrint(String str)
    {
        if (str == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\b':
                sb.append("\\b");
                break;
            default:
                if (c < 0x20 || (c >= 0x7f && c < 0xa0)) {
                    sb.append(String.format("\\u%04x", (int)c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Escapes a value to sit inside double quotes: backslash and double quote get a backslash.
     */
    public static String escapeQuotes(String str)
    {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Turns the escapes \n, \r, \t, \f, \b, \\, \', \", \\uXXXX and \xXX into the characters
     * they stand for. Other characters after a backslash stand for themselves.
     */
    public static String unescape(String str)
    {
        return unescape(str, false);
    }

    /**
     * Turns only the escapes \r, \n and \t into the characters they stand for; everything else
     * is left as it is.
     */
    public static String unescapeNewline(String str)
    {
        return unescape(str, true);
    }

    private static String unescape(String str, boolean newlinesOnly)
    {
        // With no backslash the same string is returned.
        if (str == null || str.indexOf('\\') < 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str.length());
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            // A backslash as the last character is kept as it is.
            if (c != '\\' || i + 1 >= len) {
                sb.append(c);
                continue;
            }
            char n = str.charAt(i + 1);
            // Counts the characters after the backslash that the escape uses; the loop's own i++
            // then steps past the last of them.
            int consumed = 1;
            switch (n) {
            case 'n':
                sb.append('\n');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 't':
                sb.append('\t');
                break;
            default:
                if (newlinesOnly) {
                    sb.append(c);
                    // Only the backslash is copied and the next character is read again, so it can
                    // begin an escape itself: here \\n gives a backslash and a newline.
                    consumed = 0;
                } else if (n == 'f') {
                    sb.append('\f');
                } else if (n == 'b') {
                    sb.append('\b');
                } else if ((n == 'u' && isHex(str, i + 2, 4))
                    || (n == 'x' && isHex(str, i + 2, 2))) {
                    int digits = n == 'u' ? 4 : 2;
                    sb.append((char)Integer.parseInt(str.substring(i + 2, i + 2 + digits), 16));
                    consumed = 1 + digits;
                } else {
                    sb.append(n);
                }
            }
            i += consumed;
        }
        return sb.toString();
    }

    private static boolean isHex(String str, int start, int count)
    {
        if (start + count > str.length()) {
            return false;
        }
        for (int i = start; i < start + count; i++) {
            if (Character.digit(str.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the text with each line preceded by its number (from 1), for showing generated
     *         queries
     */
    public static String lineNumberString(String text)
    {
        if (text == null) {
            return null;
        }
        // Limit -1 keeps trailing empty lines, so text ending in a line break gets a numbered
        // empty last line. \r\n comes first so it counts as one break.
        String[] lines = text.split("\r\n|\r|\n", -1);
        int width = String.valueOf(lines.length).length();
        StringBuilder sb = new StringBuilder(text.length() + lines.length * (width + 2));
        for (int i = 0; i < lines.length; i++) {
            String num = String.valueOf(i + 1);
            for (int j = num.length(); j < width; j++) {
                sb.append(' ');
            }
            sb.append(num).append(": ").append(lines[i]).append('\n');
        }
        return sb.toString();
    }

    /**
     * @return the text trimmed, with each run of whitespace made one space
     */
    public static String normalizeSpace(String text)
    {
        if (text == null) {
            return null;
        }
        return text.trim().replaceAll("\\s+", " ");
    }

    /**
     * Replaces each ${name} by the system property of that name (or, when there is none, the
     * environment variable). References to unknown names are left as they are.
     */
    public static String substituteProperties(String str)
    {
        if (str == null || str.indexOf("${") < 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str.length());
        int pos = 0;
        while (true) {
            int start = str.indexOf("${", pos);
            // A "${" with no closing brace ends the scan; the rest is copied as it is.
            int end = start < 0 ? -1 : str.indexOf('}', start + 2);
            if (end < 0) {
                sb.append(str, pos, str.length());
                break;
            }
            // The name runs to the first '}', so ${a${b}} looks up "a${b". An empty name (${})
            // makes System.getProperty throw IllegalArgumentException.
            String name = str.substring(start + 2, end);
            String value = System.getProperty(name);
            if (value == null) {
                value = System.getenv(name);
            }
            sb.append(str, pos, start);
            // Substituted values are not scanned again, so a ${...} inside a value stays literal.
            sb.append(value != null ? value : str.substring(start, end + 1));
            pos = end + 1;
        }
        return sb.toString();
    }

    /**
     * @return true if the value is the value a property has when never set: false, zero or the
     *         NUL character
     */
    public static boolean isDefault(Object value)
    {
        if (value instanceof Boolean) {
            return !((Boolean)value).booleanValue();
        }
        if (value instanceof Character) {
            return ((Character)value).charValue() == 0;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal)value).signum() == 0;
        }
        if (value instanceof BigInteger) {
            return ((BigInteger)value).signum() == 0;
        }
        // Must come before the Number test: longValue would cut 0.5 to 0 and call it default. -0.0
        // counts as default, NaN does not.
        if (value instanceof Double || value instanceof Float) {
            return ((Number)value).doubleValue() == 0.0;
        }
        if (value instanceof Number) {
            return ((Number)value).longValue() == 0;
        }
        // Null and all other types are never default.
        return false;
    }

    /**
     * @return the value as text, as read back by {@link #valueFromString}
     */
    public static String valueToString(Object value)
    {
        if (value == null) {
            return null;
        }
        if (value instanceof Class) {
            // Class.toString puts "class " or "interface " before the name, so the bare name is
            // used.
            return ((Class<?>)value).getName();
        }
        return value.toString();
    }

    /**
     * Converts text to a value of the given class: String, the primitive types and their
     * wrappers, BigDecimal, BigInteger and enums.
     *
     * @throws NumberFormatException if the text is not a number of the wanted type
     * @throws IllegalArgumentException if the class is not one of the above
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object valueFromString(Class cls, String str)
    {
        // Null stays null whatever the class, even a primitive one.
        if (str == null || cls == String.class || cls == Object.class) {
            return str;
        }
        if (cls == Integer.TYPE || cls == Integer.class) {
            return Integer.valueOf(str.trim());
        }
        if (cls == Long.TYPE || cls == Long.class) {
            return Long.valueOf(str.trim());
        }
        if (cls == Short.TYPE || cls == Short.class) {
            return Short.valueOf(str.trim());
        }
        if (cls == Byte.TYPE || cls == Byte.class) {
            return Byte.valueOf(str.trim());
        }
        if (cls == Double.TYPE || cls == Double.class) {
            return Double.valueOf(str.trim());
        }
        if (cls == Float.TYPE || cls == Float.class) {
            return Float.valueOf(str.trim());
        }
        if (cls == Boolean.TYPE || cls == Boolean.class) {
            // Anything but "true" (in any case) gives false, never an exception.
            return Boolean.valueOf(str.trim());
        }
        if (cls == Character.TYPE || cls == Character.class) {
            // Not trimmed: a space is a valid single character.
            if (str.length() != 1) {
                throw new IllegalArgumentException("Not a single character: \"" + str + "\"");
            }
            return Character.valueOf(str.charAt(0));
        }
        if (cls == BigDecimal.class) {
            return new BigDecimal(str.trim());
        }
        if (cls == BigInteger.class) {
            return new BigInteger(str.trim());
        }
        if (cls.isEnum()) {
            // The name must match a constant exactly, case included, else
            // IllegalArgumentException.
            return Enum.valueOf(cls, str.trim());
        }
        // NumberFormatException is an IllegalArgumentException too, so one catch covers both
        // failures.
        throw new IllegalArgumentException("Cannot convert a string to: " + cls.getName());
    }

    /**
     * Reads a big-endian (most significant byte first) binary integer of len bytes, one byte
     * in the low 8 bits of each char, without sign extension.
     */
    public static long fromCharBig(int len, char[] ch, int start)
    {
        long value = 0;
        for (int i = 0; i < len; i++) {
            // & 0xff drops any bits above the low byte. Example: {0x01, 0x02} gives 0x0102 = 258.
            // With len over 8 the first bytes shift out; with len 8 a top byte of 0x80 or more
            // gives a negative long.
            value = (value << 8) | (ch[start + i] & 0xff);
        }
        return value;
    }

    /**
     * Reads a little-endian (least significant byte first) binary integer of len bytes, one
     * byte in the low 8 bits of each char, without sign extension.
     */
    public static long fromCharLittle(int len, char[] ch, int start)
    {
        long value = 0;
        for (int i = len - 1; i >= 0; i--) {
            // Last byte first, so {0x01, 0x02} gives 0x0201 = 513.
            value = (value << 8) | (ch[start + i] & 0xff);
        }
        return value;
    }

    /**
     * Writes the low len bytes of the value big-endian, one byte per char.
     */
    public static void toCharBig(long value, int len, char[] ch, int start)
    {
        for (int i = len - 1; i >= 0; i--) {
            ch[start + i] = (char)(value & 0xff);
            // Unsigned shift: for len over 8 the extra leading chars get 0, not 0xff from a
            // negative value. Bytes above len are dropped: 258 with len 1 gives 0x02.
            value >>>= 8;
        }
    }

    /**
     * Writes the low len bytes of the value little-endian, one byte per char.
     */
    public static void toCharLittle(long value, int len, char[] ch, int start)
    {
        for (int i = 0; i < len; i++) {
            ch[start + i] = (char)(value & 0xff);
            // Unsigned here too; -1 with len 2 gives {0xff, 0xff}.
            value >>>= 8;
        }
    }
}
