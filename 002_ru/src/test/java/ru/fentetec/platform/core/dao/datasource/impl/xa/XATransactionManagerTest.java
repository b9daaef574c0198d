/*
 * Drives XATransactionManager against H2 in-memory databases. The manager from get() keeps a
 * context that resetContext clears before and after each test, so transaction state cannot carry
 * into the next test. registerConnection wraps either an XAConnectionEmulation or a real H2
 * XAConnection and returns a Connection, and begin and commit bracket the work.
 */
package ru.fentetec.platform.core.dao.datasource.impl.xa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * A connection opened and closed outside a transaction is not enlisted by the next begin, so the
 * commit does not reach the closed connection.
 */
class XATransactionManagerTest {

    @Test
    void beginSkipsConnectionClosedBeforeIt() throws Exception {
        XATransactionManager tm = XATransactionManager.get();
        XATransactionManager.resetContext();
        try {
            // No assertion follows: the test passes when commit does not throw.
            tm.registerConnection(null, new XAConnectionEmulation(DriverManager.getConnection("jdbc:h2:mem:xatm"))).close();
            tm.begin();
            tm.commit();
        } finally {
            XATransactionManager.resetContext();
        }
    }

    @Test
    void commitReachesRealXaResource() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // The table created here and the count after commit therefore see the same data.
        ds.setURL("jdbc:h2:mem:xareal;DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("create table t(x int)");
        }
        XATransactionManager tm = XATransactionManager.get();
        XATransactionManager.resetContext();
        try {
            tm.begin();
            // Registering after begin puts the resource inside the transaction; the inserted row
            // is counted only if commit reached it.
            try (Connection conn = tm.registerConnection(null, ds.getXAConnection());
                    Statement st = conn.createStatement()) {
                st.executeUpdate("insert into t values (1)");
            }
            tm.commit();
        } finally {
            XATransactionManager.resetContext();
        }
        assertEquals(1, count(ds.getConnection()));
    }

    @Test
    void detachingOneConnectionKeepsTheSharedBranch() throws Exception {
        Connection physical = DriverManager.getConnection("jdbc:h2:mem:xashared;DB_CLOSE_DELAY=-1");
        try (Statement st = physical.createStatement()) {
            st.execute("create table t(x int)");
        }
        // Both emulated connections wrap this one physical connection with autocommit off. The
        // insert through second is therefore committed only by the transaction.
        physical.setAutoCommit(false);
        XATransactionManager tm = XATransactionManager.get();
        XATransactionManager.resetContext();
        try {
            tm.begin();
            Connection first = tm.registerConnection(null, new XAConnectionEmulation(physical));
            Connection second = tm.registerConnection(null, new XAConnectionEmulation(physical));
            try (Statement st = second.createStatement()) {
                st.executeUpdate("insert into t values (1)");
            }
            ((XATransactionConnection) first).detachFromTransaction();
            tm.commit();
        } finally {
            XATransactionManager.resetContext();
        }
        physical.close();
        assertEquals(1, count(DriverManager.getConnection("jdbc:h2:mem:xashared")));
    }

    private static int count(Connection c) throws Exception {
        // Listing c in the try header also closes the connection passed in, so callers can hand
        // over a freshly opened one.
        try (c; Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select count(*) from t")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
