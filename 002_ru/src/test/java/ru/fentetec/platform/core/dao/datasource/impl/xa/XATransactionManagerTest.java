package ru.fentetec.platform.core.dao.datasource.impl.xa;

import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * A connection opened and closed outside a transaction is not enlisted by the next begin, so the
 * commit does not reach the closed connection.
 */
class XATransactionManagerTest {

    @Test
    void beginSkipsConnectionClosedBeforeIt() throws Exception {
        XATransactionManager tm = XATransactionManager.get();
        // Clears any context this thread holds from earlier tests. The finally block clears it
        // again for later ones.
        XATransactionManager.resetContext();
        try {
            // The connection is closed before begin. The test passes only if commit throws
            // nothing, which it would if begin had enlisted the connection.
            tm.registerConnection(null, new XAConnectionEmulation(DriverManager.getConnection("jdbc:h2:mem:xatm"))).close();
            tm.begin();
            tm.commit();
        } finally {
            XATransactionManager.resetContext();
        }
    }
}
