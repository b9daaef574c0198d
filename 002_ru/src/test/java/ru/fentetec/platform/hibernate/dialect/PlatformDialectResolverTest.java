/*
 * Checks that the resolver picks a dialect from the database name: Oracle, PostgreSQL and Apache
 * Ignite map to their custom dialects. Other names, including oracle in lower case, give null,
 * which leaves the choice to other resolvers.
 */
package ru.fentetec.platform.hibernate.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.hibernate.Oracle10gCustomDialect;

class PlatformDialectResolverTest {

    /**
     * Builds a DialectResolutionInfo as a dynamic proxy that answers only getDatabaseName and
     * throws on any other call, so each test passes only if the resolver needs nothing but the
     * name.
     */
    private static Dialect resolve(String databaseName) {
        DialectResolutionInfo info = (DialectResolutionInfo) Proxy.newProxyInstance(
                PlatformDialectResolverTest.class.getClassLoader(), new Class<?>[] {DialectResolutionInfo.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getDatabaseName")) {
                        return databaseName;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        return new PlatformDialectResolver().resolveDialect(info);
    }

    @Test
    void oracleGetsTheOracleDialect() {
        assertEquals(Oracle10gCustomDialect.class, resolve("Oracle").getClass());
    }

    @Test
    void postgresqlGetsThePostgresqlDialect() {
        assertEquals(PostgreSQL82CustomDialect.class, resolve("PostgreSQL").getClass());
    }

    @Test
    void igniteGetsTheIgniteDialect() {
        assertEquals(IgniteH2CustomDialect.class, resolve("Apache Ignite").getClass());
    }

    @Test
    void otherDatabasesAreLeftToOtherResolvers() {
        assertNull(resolve("MySQL"));
        assertNull(resolve("oracle"));
    }
}
