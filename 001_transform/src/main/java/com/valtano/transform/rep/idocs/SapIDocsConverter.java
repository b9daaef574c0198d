package com.valtano.transform.rep.idocs;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Converts field values between their XML form (as the map sees them) and the fixed-width
 * character form of an IDoc flat file record:
 * <ul>
 * <li>CHAR: left aligned, padded with blanks;</li>
 * <li>NUMC: digits only, right aligned, padded with zeros;</li>
 * <li>DEC: a decimal number, left aligned, padded with blanks, a negative one with the minus
 * sign at the end (SAP style, "12.50-");</li>
 * <li>DATS: yyyyMMdd, from and to the XML date yyyy-MM-dd;</li>
 * <li>TIMS: HHmmss, from and to the XML time HH:mm:ss;</li>
 * <li>RAW: the bytes as hexadecimal digits.</li>
 * </ul>
 * Each conversion sets the last error: NO_ERROR, or one of the codes below; the value returned is
 * still the best the converter could make.
 */
public class SapIDocsConverter {

    public static final int NO_ERROR = 0;
    /** The value does not have the form of the field type (date, time, hexadecimal). */
    public static final int ERROR_FORMAT = 1;
    /** The value is longer than the field; it was cut. */
    public static final int ERROR_TOO_LONG = 2;
    /** The value is not a number where the field takes one. */
    public static final int ERROR_NUMBER = 3;

    private static final Pattern DIGITS = Pattern.compile("[0-9]+");
    private static final Pattern XML_DATE = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})");
    private static final Pattern DATS = Pattern.compile("[0-9]{8}");
    private static final Pattern XML_TIME = Pattern.compile("([0-9]{2}):([0-9]{2}):([0-9]{2})(\\.[0-9]*)?");
    private static final Pattern TIMS = Pattern.compile("[0-9]{6}");
    private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]*");

    private int _lastError;

    public int getLastError() {
        return _lastError;
    }

    // ------------------------------------------------------------------ to the record

    public String toCHAR(String value, int len) {
        _lastError = NO_ERROR;
        // A null value gives all blanks; a longer value is cut to its first len characters and
        // sets ERROR_TOO_LONG.
        return padRight(value == null ? "" : value, len, ' ');
    }

    public String toNUMC(String value, int len) {
        _lastError = NO_ERROR;
        // An empty NUMC field is written as blanks, not as zeros.
        if (value == null || value.trim().isEmpty()) {
            return padRight("", len, ' ');
        }
        String digits = value.trim();
        // A leading plus is accepted; a minus is not, so a negative value ends in ERROR_NUMBER and
        // blanks.
        if (digits.startsWith("+")) {
            digits = digits.substring(1);
        }
        if (!DIGITS.matcher(digits).matches()) {
            _lastError = ERROR_NUMBER;
            return padRight("", len, ' ');
        }
        if (digits.length() > len) {
            // Leading zeros do not count against the width.
            String stripped = digits.replaceFirst("^0+(?=.)", "");
            if (stripped.length() > len) {
                _lastError = ERROR_TOO_LONG;
                // Keeps the rightmost len digits: "123456" with len 4 gives "3456".
                return stripped.substring(stripped.length() - len);
            }
            digits = stripped;
        }
        // For example "42" with len 5 gives "00042"; at this point digits is never longer than
        // len.
        return padLeft(digits, len, '0');
    }

    public String toDEC(String value, int len) {
        _lastError = NO_ERROR;
        if (value == null || value.trim().isEmpty()) {
            return padRight("", len, ' ');
        }
        BigDecimal number = parseDecimal(value.trim());
        if (number == null) {
            _lastError = ERROR_NUMBER;
            return padRight("", len, ' ');
        }
        // The minus goes at the end: -12.5 gives "12.5-". toPlainString writes no exponent, so
        // 1E+3 gives "1000".
        String text = number.abs().toPlainString() + (number.signum() < 0 ? "-" : "");
        // cut keeps the left part, so fraction digits are lost first: "123.456" with len 5 gives
        // "123.4" and ERROR_TOO_LONG.
        return cut(text, len);
    }

    public String toDATS(String value, int len) {
        _lastError = NO_ERROR;
        if (value == null || value.trim().isEmpty()) {
            return padRight("", len, ' ');
        }
        String v = value.trim();
        java.util.regex.Matcher m = XML_DATE.matcher(v);
        String dats;
        if (m.matches()) {
            // Only the dashes are removed; the digits are not checked as a calendar date.
            dats = m.group(1) + m.group(2) + m.group(3);
        } else if (DATS.matcher(v).matches()) {
            dats = v;
        } else {
            _lastError = ERROR_FORMAT;
            return padRight("", len, ' ');
        }
        // A len below 8 cuts the date and sets ERROR_TOO_LONG.
        return cut(dats, len);
    }

    public String toTIMS(String value, int len) {
        _lastError = NO_ERROR;
        if (value == null || value.trim().isEmpty()) {
            return padRight("", len, ' ');
        }
        String v = value.trim();
        java.util.regex.Matcher m = XML_TIME.matcher(v);
        String tims;
        if (m.matches()) {
            // Any fraction of seconds is dropped: "12:30:45.250" gives "123045".
            tims = m.group(1) + m.group(2) + m.group(3);
        } else if (TIMS.matcher(v).matches()) {
            tims = v;
        } else {
            _lastError = ERROR_FORMAT;
            return padRight("", len, ' ');
        }
        return cut(tims, len);
    }

    /**
     * @return the hexadecimal digits as bytes (one per character), len long
     */
    public byte[] toRAW(String value, int len) {
        _lastError = NO_ERROR;
        String hex = (value == null) ? "" : value.trim();
        if (!HEX.matcher(hex).matches()) {
            _lastError = ERROR_FORMAT;
            hex = "";
        }
        // Only a valid value can get here longer than len, because an invalid one was emptied
        // above.
        if (hex.length() > len) {
            _lastError = ERROR_TOO_LONG;
            hex = hex.substring(0, len);
        }
        byte[] raw = new byte[len];
        // Unused positions are blanks, like the padding of CHAR fields.
        Arrays.fill(raw, (byte) ' ');
        // US-ASCII gives one byte per hex digit, so digits.length is at most len and the copy
        // fits.
        byte[] digits = hex.toUpperCase().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(digits, 0, raw, 0, digits.length);
        return raw;
    }

    // ------------------------------------------------------------------ from the record

    public String fromCHAR(String value) {
        _lastError = NO_ERROR;
        // Only trailing blanks are removed; leading blanks stay. The value must not be null.
        return trimRight(value);
    }

    public String fromNUMC(String value) {
        _lastError = NO_ERROR;
        String v = value.trim();
        if (v.isEmpty()) {
            return v;
        }
        if (!DIGITS.matcher(v).matches()) {
            _lastError = ERROR_NUMBER;
            return v;
        }
        // "00042" gives "42" and "0000" gives "0".
        return v.replaceFirst("^0+(?=.)", "");
    }

    public String fromDEC(String value) {
        _lastError = NO_ERROR;
        String v = value.trim();
        if (v.isEmpty()) {
            return v;
        }
        // Accepts the SAP trailing minus: "12.50-" gives "-12.50"; the scale is kept, so trailing
        // zeros stay.
        BigDecimal number = parseDecimal(v);
        if (number == null) {
            _lastError = ERROR_NUMBER;
            return v;
        }
        return number.toPlainString();
    }

    public String fromDATS(String value) {
        _lastError = NO_ERROR;
        String v = value.trim();
        // SAP writes an initial date as zeros.
        if (v.isEmpty() || "00000000".equals(v)) {
            return "";
        }
        if (!DATS.matcher(v).matches()) {
            _lastError = ERROR_FORMAT;
            return v;
        }
        return v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6, 8);
    }

    public String fromTIMS(String value) {
        _lastError = NO_ERROR;
        String v = value.trim();
        if (v.isEmpty()) {
            return v;
        }
        if (!TIMS.matcher(v).matches()) {
            _lastError = ERROR_FORMAT;
            return v;
        }
        return v.substring(0, 2) + ":" + v.substring(2, 4) + ":" + v.substring(4, 6);
    }

    public String fromRAW(char[] value) {
        _lastError = NO_ERROR;
        // trim() removes the blank padding written by toRAW, and control characters such as NUL as
        // well.
        String hex = new String(value).trim();
        if (!HEX.matcher(hex).matches()) {
            // The text is returned, uppercased, even when it is not hexadecimal.
            _lastError = ERROR_FORMAT;
        }
        return hex.toUpperCase();
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Reads a decimal with the sign in front or (SAP style) at the end; null if it is none.
     */
    private static BigDecimal parseDecimal(String v) {
        String text = v;
        if (text.endsWith("-")) {
            // The inner trim allows a blank before the sign, as in "12.50 -".
            text = "-" + text.substring(0, text.length() - 1).trim();
        }
        try {
            // This also takes a leading plus and the exponent form "1E3".
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String cut(String text, int len) {
        if (text.length() > len) {
            _lastError = ERROR_TOO_LONG;
            return text.substring(0, len);
        }
        return padRight(text, len, ' ');
    }

    private String padRight(String text, int len, char pad) {
        // Not static because cutting must set the last error of this converter.
        if (text.length() >= len) {
            if (text.length() > len) {
                _lastError = ERROR_TOO_LONG;
            }
            return text.substring(0, len);
        }
        StringBuilder sb = new StringBuilder(len).append(text);
        while (sb.length() < len) {
            sb.append(pad);
        }
        return sb.toString();
    }

    private static String padLeft(String text, int len, char pad) {
        StringBuilder sb = new StringBuilder(len);
        // Never cuts; a text longer than len is returned whole.
        for (int i = text.length(); i < len; i++) {
            sb.append(pad);
        }
        return sb.append(text).toString();
    }

    private static String trimRight(String text) {
        int end = text.length();
        // Only the blank character counts; tabs and other whitespace stay.
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.substring(0, end);
    }
}
