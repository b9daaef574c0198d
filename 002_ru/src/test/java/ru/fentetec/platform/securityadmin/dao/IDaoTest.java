/*
 * Checks which IUadmDao IDao.createUadmDao builds, by handing it dynamic proxies that answer only
 * isWrapperFor(OracleConnection.class). True gives an OracleUadmDao, false gives UadmDao, and a
 * thrown SQLException also gives UadmDao. Any other call on a proxy throws
 * UnsupportedOperationException, so in these tests the factory must decide from isWrapperFor
 * alone.
 */
package ru.fentetec.platform.securityadmin.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;

class IDaoTest {

    /** A connection that only answers isWrapperFor, as the factory test asks. */
    private static Connection connection(Boolean wrapsOracle) {
        return (Connection) Proxy.newProxyInstance(IDaoTest.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("isWrapperFor") && args[0] == OracleConnection.class) {
                        if (wrapsOracle == null) {
                            // A null flag makes the check throw, as a closed connection would.
                            throw new SQLException("closed");
                        }
                        return wrapsOracle;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void eachOracleConnectionGetsAnOracleDaoBoundToIt() {
        Connection first = connection(true);
        Connection second = connection(true);
        IUadmDao dao1 = IDao.createUadmDao(first);
        IUadmDao dao2 = IDao.createUadmDao(second);
        assertEquals(OracleUadmDao.class, dao1.getClass());
        // Two connections give two DAOs, each holding the very connection it was made from.
        assertSame(first, dao1.getConnection());
        assertSame(second, dao2.getConnection());
    }

    @Test
    void otherConnectionGetsThePlainDao() {
        assertEquals(UadmDao.class, IDao.createUadmDao(connection(false)).getClass());
    }

    @Test
    void failingCheckCountsAsNotOracle() {
        assertEquals(UadmDao.class, IDao.createUadmDao(connection(null)).getClass());
    }
}
