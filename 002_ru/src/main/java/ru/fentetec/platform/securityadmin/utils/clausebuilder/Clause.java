package ru.fentetec.platform.securityadmin.utils.clausebuilder;

/**
 * Builds a WHERE condition: Clause.builder().where("a").eq("?").and().where("b").like("?").build()
 * gives "a = ? and b like ?". Both sides are put into the text as they are, so values must come
 * in as bind parameters ("?"), never as text.
 */
public final class Clause {

    private Clause() {
    }

    public static Where builder() {
        // A null glue marks the first condition of the clause.
        return new Where(null);
    }
}
