/*
 * Builds a Hibernate SessionFactory with PostgreSQL82CustomDialect as its dialect but an in-memory
 * H2 URL, then opens and closes one session; the test passes if neither step throws.
 */
package ru.fentetec.platform.hibernate.dialect;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

/** A factory on the PostgreSQL dialect builds: its function registry registers NullTypePg. */
class PostgreSQL82CustomDialectTest {

    @Test
    void sessionFactoryBuildsOnThePostgresqlDialect() {
        try (SessionFactory factory = new Configuration()
                .setProperty(AvailableSettings.URL, "jdbc:h2:mem:pgdialect")
                .setProperty(AvailableSettings.DIALECT, PostgreSQL82CustomDialect.class.getName())
                .buildSessionFactory()) {
            factory.openSession().close();
        }
    }
}
