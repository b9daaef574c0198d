/*
 * Percent-encodes and decodes URL text with java.net.URLEncoder and URLDecoder, using ISO-8859-1
 * when the charset is null or empty. escape with change false is handed off to ora_utl_url.escape;
 * every other path encodes locally and writes spaces as %20. unescape keeps a literal plus sign
 * rather than decoding it to a space, and a SQL-null url gives a SQL-null result on both local
 * paths.
 */
package ru.fentetec.platform.oracle.runtime;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_utl_url;

public class utl_url extends ru.fentetec.platform.core.runtime.type.Package {
    private static final long serialVersionUID = 1L;

    /**
     * Example: "a b" is encoded to "a+b" and then returned as "a%20b".
     */
    public static Varchar2 escape(Varchar2 url, Boolean change, Varchar2 charset) {
        if (!change.booleanValue()) {
            return ora_utl_url.escape(url, change, charset);
        }
        if (charset.isNull_booleanValue() || charset.isEmptyString()) {
            charset = new Varchar2("ISO-8859-1");
        }
        if (url.isNull_booleanValue()) {
            return new Varchar2();
        }

        String res;
        try {
            // URLEncoder already turns a literal "+" into "%2B", so this replace only affects the
            // "+" that stands for a space.
            res = URLEncoder.encode(url.getValue(), charset.getValue()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces here and is wrapped unchanged in
            // CoreRuntimeException.
            throw new CoreRuntimeException(e);
        }
        return new Varchar2(res);
    }

    public static Varchar2 escape(Varchar2 url, Boolean change) {
        return escape(url, change, new Varchar2("ISO-8859-1"));
    }

    public static Varchar2 escape(Varchar2 url) {
        // Passes TRUE, so this form always takes the local encoding path.
        return escape(url, Boolean.TRUE, new Varchar2("ISO-8859-1"));
    }

    public static Varchar2 unescape(Varchar2 url, Varchar2 charset) {
        if (charset.isNull_booleanValue() || charset.isEmptyString()) {
            charset = new Varchar2("ISO-8859-1");
        }
        if (url.isNull_booleanValue()) {
            return new Varchar2();
        }

        String res = "";
        try {
            // URLDecoder would turn "+" into a space, so a "+" is passed to it as "%2B" and
            // survives unescaping unchanged.
            res = URLDecoder.decode(url.getValue().replace("+", "%2B"), charset.getValue());
        } catch (UnsupportedEncodingException e) {
            throw new CoreRuntimeException(e);
        }
        return new Varchar2(res);
    }

    public static Varchar2 unescape(Varchar2 url) {
        return unescape(url, new Varchar2("ISO-8859-1"));
    }

    @Override
    public void initialize() {
    }
}
