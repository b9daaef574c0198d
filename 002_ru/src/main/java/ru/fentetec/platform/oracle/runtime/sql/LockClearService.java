/*
 * Records and removes lock keys, as numeric ids or string handles, on the Oracle connection
 * wrapper behind a JDBC connection. Each method unwraps the connection to OracleConnectionWrapper
 * and acts only when that wrapper is present. On any other connection the call does nothing and
 * reports no error.
 */
package ru.fentetec.platform.oracle.runtime.sql;

import java.math.BigDecimal;
import java.sql.Connection;

import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.oracle.runtime.sql.OracleConnectionWrapper;

public class LockClearService {
    public static void store(Connection conn, BigDecimal id) {
        ConnectionService.unwrap(conn, OracleConnectionWrapper.class).ifPresent(cw -> cw.store(id));
    }

    public static void store(Connection conn, String handle) {
        ConnectionService.unwrap(conn, OracleConnectionWrapper.class).ifPresent(cw -> cw.store(handle));
    }

    public static void delete(Connection conn, BigDecimal id) {
        ConnectionService.unwrap(conn, OracleConnectionWrapper.class).ifPresent(cw -> cw.delete(id));
    }

    public static void delete(Connection conn, String handle) {
        ConnectionService.unwrap(conn, OracleConnectionWrapper.class).ifPresent(cw -> cw.delete(handle));
    }

}
