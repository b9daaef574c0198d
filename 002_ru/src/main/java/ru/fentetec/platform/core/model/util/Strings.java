package ru.fentetec.platform.core.model.util;

import java.util.Locale;

/**
 * String helpers of the metamodel beans.
 */
public final class Strings {

    /**
     * Only static helpers live here, so no instances are created.
     */
    private Strings() {
    }

    /**
     * Metamodel ids are kept upper-cased. Null stays null, so an unset id can still be told from
     * an empty one. The root locale keeps the result independent of the host language.
     */
    public static String toUpperCase(String value) {
        // For example, "id" becomes "ID" in every locale. A Turkish default locale would turn
        // plain toUpperCase() into "İD".
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }
}
