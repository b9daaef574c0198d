/*
 * Rewrites a query string to suit the given SQL dialect.
 */
package ru.fentetec.platform.hibernate;

public interface SQLTransformer {
    String transformQueryString(SQLDialect sqlDialect, String queryString);
}
