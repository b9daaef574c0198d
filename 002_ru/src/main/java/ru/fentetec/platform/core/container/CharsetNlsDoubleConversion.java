/*
 * Converts strings between a client charset and a database charset by re-encoding them. encode
 * takes the string's bytes in the client charset and reads them back as the database charset, and
 * decode does the reverse. Null and empty strings come back unchanged.
 */
package ru.fentetec.platform.core.container;

import java.nio.charset.Charset;

/**
 * Классический алгоритм перекодировки через простое преобразование из одной кодировки в другую.
 */
public class CharsetNlsDoubleConversion extends NlsDoubleConversion {

    private final Charset dbCharset;

    private final Charset clientCharset;

    public CharsetNlsDoubleConversion(Charset dbCharset, Charset clientCharset) {
        this.dbCharset = dbCharset;
        this.clientCharset = clientCharset;
    }

    @Override
    public String encode(String value) {
        return convert(value, clientCharset, dbCharset);
    }

    @Override
    public String decode(String value) {
        return convert(value, dbCharset, clientCharset);
    }

    private static String convert(String value, Charset inputCharset, Charset outputCharset) {
        if (value == null || value.isEmpty()) {
           return value;
        }
        // The conversion is a plain byte round trip with no validation, so characters that have no
        // mapping in the input charset are replaced by that charset's default replacement.
        return new String(value.getBytes(inputCharset), outputCharset);
    }

}
