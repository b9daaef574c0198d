/*
 * Checks that DMLReturningHibernateQueryImpl, when executeUpdate runs on an H2 session, hands its
 * registered return parameters to the PreparedStatement that Hibernate prepares. An
 * AbstractConnectionWrapper around a raw H2 connection overrides the three-argument
 * prepareStatement. Each statement it prepares is wrapped in a RecordingStatement and kept in a
 * list. The session is opened on that wrapper through HibernateConnection. After the query runs,
 * the test reads back what was registered on each prepared statement.
 */
package ru.fentetec.platform.hibernate.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionImplementor;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.dao.hibernate.HibernateConnection;
import ru.fentetec.platform.core.dao.sql.AbstractConnectionWrapper;
import ru.fentetec.platform.core.dao.sql.AbstractPreparedStatementWrapper;
import ru.fentetec.platform.core.dao.sql.DMLReturningStatement;

/**
 * executeUpdate on H2 through a HibernateConnection: the statement Hibernate prepares gets the
 * registered return parameter before it runs, at the JDBC index after the bind parameters.
 */
class DMLReturningHibernateQueryImplTest {

    /** Stands in for the Oracle statement wrapper; records registrations, runs the query as given. */
    static class RecordingStatement implements AbstractPreparedStatementWrapper, DMLReturningStatement {
        final PreparedStatement statement;
        /**
         * Registrations in call order, each kept as "index:sqlType" text so the test can compare
         * them as plain strings.
         */
        final List<String> registered = new ArrayList<>();

        RecordingStatement(PreparedStatement statement) {
            this.statement = statement;
        }

        @Override
        public PreparedStatement getWrappedStatement() {
            return statement;
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            // Returns itself for any interface it implements, such as DMLReturningStatement, so
            // code that unwraps the statement reaches the recording methods. Every other interface
            // is passed on to the H2 statement.
            return iface.isInstance(this) ? iface.cast(this) : statement.unwrap(iface);
        }

        @Override
        public void registerReturnParameter(int parameterIndex, int sqlType) {
            registered.add(parameterIndex + ":" + sqlType);
        }

        @Override
        public int getReturnRowsCount() {
            // Equals the number of registrations made so far.
            return registered.size();
        }
    }

    @Test
    void executeUpdateRegistersReturnParametersOnThePreparedStatement() throws Exception {
        List<RecordingStatement> prepared = new ArrayList<>();
        // The raw connection and the factory URL name the same in-memory database. This connection
        // stays open until the finally block, which keeps that database alive for the whole test.
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:dmlreturning");
        // Only the three-argument prepareStatement is overridden. Statements prepared through
        // other overloads reach H2 without being recorded.
        Connection oracleLike = new AbstractConnectionWrapper(h2) {
            @Override
            public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
                RecordingStatement ps = new RecordingStatement(inner.prepareStatement(sql, type, concurrency));
                prepared.add(ps);
                return ps;
            }
        };
        // The session runs on the supplied wrapper connection rather than on one taken from the
        // factory's URL.
        try (SessionFactory factory = new Configuration()
                .setProperty(AvailableSettings.URL, "jdbc:h2:mem:dmlreturning")
                .setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.H2Dialect")
                .buildSessionFactory();
                Session session = factory.withOptions().connection(new HibernateConnection(oracleLike, () -> {}))
                        .openSession()) {
            DMLReturningHibernateQueryImpl query = new DMLReturningHibernateQueryImpl(
                    "select 7 from dual where ? = 1 and ? = 2", (SessionImplementor) session);
            // The return parameter is registered through a DMLReturningQueryImpl that wraps the
            // query, before any bind or execution. The query must therefore carry it until
            // Hibernate prepares the statement.
            new DMLReturningQueryImpl(query).registerReturnBigDecimal(1);
            // Binds 1 and 2 to the two markers in order.
            query.setParameter(1, 1).setParameter(2, 2);

            assertEquals(1, query.executeUpdate());
            // Exactly one statement must go through the wrapper. It must hold one registration:
            // NUMERIC at index 2, the JDBC type for a BigDecimal return value.
            assertEquals(1, prepared.size());
            assertEquals(List.of("2:" + Types.NUMERIC), prepared.get(0).registered);
        } finally {
            // Runs only after the session and factory are closed, and ends the in-memory database.
            h2.close();
        }
    }
}
