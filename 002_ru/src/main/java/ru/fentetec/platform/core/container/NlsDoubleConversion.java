/*
 * Chooses how strings are converted between a database charset and a client charset, based on two
 * container settings. create reads both charset names through getCharset, which turns a missing,
 * empty or unknown name into null. Only when both charsets resolve and differ does it build a
 * CharsetNlsDoubleConversion from them; otherwise it falls back to DefaultNlsDoubleConversion.
 * Subclasses supply encode and decode.
 */
package ru.fentetec.platform.core.container;

import java.nio.charset.Charset;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Исполнитель двойной NLS-перекодировки
 */
public abstract class NlsDoubleConversion {
    /**
     * Both setting keys share this prefix, giving nls.double-conversion.db-charset and
     * nls.double-conversion.client-charset.
     */
    private static final String KEY_PREFIX = "nls.double-conversion.";
    private static final String DB_CHARSET_KEY = KEY_PREFIX + "db-charset";
    private static final String CLIENT_CHARSET_KEY = KEY_PREFIX + "client-charset";

    private static final String SAME_CHARSET_ERROR_MESSAGE = "Same charset was given";
    private static final String USED_MESSAGE = "Implementation %s will be used";
    private static final String NO_CHARSET_NAME_MESSAGE = "No or empty charset name for %s";
    private static final String CHARSET_LOADED_MESSAGE = "Charset named '%s' was loaded for %s";
    private static final String BAD_CHARSET_NAME_ERROR_MESSAGE = "Bad charset name '%s' for %s";

    private static final ILogger LOG = Logger.getLogger(NlsDoubleConversion.class);

    protected NlsDoubleConversion() {
        // nothing to do
    }

    /**
     * Never returns null, because each branch assigns an implementation. Example: db-charset
     * windows-1251 with an empty client-charset gives a null client charset, so the default
     * implementation is chosen.
     */
    public static NlsDoubleConversion create(GlobalSettings settings) {
        Charset dbCharset = getCharset(settings, DB_CHARSET_KEY);
        Charset clientCharset = getCharset(settings, CLIENT_CHARSET_KEY);

        NlsDoubleConversion implementation = null;

        if (dbCharset != null && clientCharset != null) {
            // Charset.equals compares canonical names, so two aliases of one charset count as the
            // same. This case is logged as an error but still yields the default implementation.
            if (dbCharset.equals(clientCharset)) {
                LOG.error(SAME_CHARSET_ERROR_MESSAGE);
                implementation = new DefaultNlsDoubleConversion();             
            } else {
                implementation = new CharsetNlsDoubleConversion(dbCharset, clientCharset);
            }
        } else {
            implementation = new DefaultNlsDoubleConversion();
        }

        LOG.debug(String.format(USED_MESSAGE, implementation.getClass().getName()));

        return implementation;
    }

    /**
     * Returns null instead of throwing, so a bad setting only makes create fall back to the
     * default implementation.
     */
    private static Charset getCharset(GlobalSettings settings, String charsetKey) {
        String charsetName = settings.getContainerSetting(charsetKey);

        if (charsetName == null || charsetName.isEmpty()) {
            LOG.debug(String.format(NO_CHARSET_NAME_MESSAGE, charsetKey));
            return null;
        }

        Charset charset = null;

        try {
            charset = Charset.forName(charsetName);
            
            LOG.debug(String.format(CHARSET_LOADED_MESSAGE, charsetName, charsetKey));            
        } catch (Exception e) {
            LOG.error(String.format(BAD_CHARSET_NAME_ERROR_MESSAGE, charsetName, charsetKey), e);
        }

        return charset;
    }

    /**
     * Преобразование строки в фиксированную кодировку
     *
     * @param str Исходная строка
     * @return Итоговая строка
     */
    abstract public String encode(String str);

    /**
     * Преобразование строки из фиксированной к текущей  кодировке
     *
     * @param str Исходная строка
     * @return Итоговая строка
     */
    abstract public String decode(String str);
}
