/*
 * Picks a dialect from the exact, case-sensitive product name Hibernate reports: Oracle,
 * PostgreSQL and Apache Ignite each get a custom dialect, newly created on every call.
 */
package ru.fentetec.platform.hibernate.dialect;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolver;

import ru.fentetec.platform.hibernate.Oracle10gCustomDialect;

public class PlatformDialectResolver implements DialectResolver {
    private static final long serialVersionUID = 1;

    @Override
    public Dialect resolveDialect(DialectResolutionInfo info) {
        String databaseName = info.getDatabaseName();
        if ("Oracle".equals(databaseName))
            return new Oracle10gCustomDialect();
        if ("PostgreSQL".equals(databaseName))
            return new PostgreSQL82CustomDialect();
        if ("Apache Ignite".equals(databaseName))
            return new IgniteH2CustomDialect();
        // Any other product name yields null, which tells Hibernate this resolver cannot decide
        // and leaves the choice to other resolution.
        return null;
    }
}
