/*
 * Wraps dbms_system.set_ev in a single static method that runs one anonymous PL/SQL block on the
 * current OperationContext connection and closes the statement in finally.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Проксиурющий класс для доступа к пакету dbms_system
 */
public final class ora_dbms_system {

    /**
     * Binds sid, serial, event and level as Numbers at placeholders 1 to 4 and name as a Varchar2
     * at 5; values pass through without checks, and any SQLException becomes a
     * CoreRuntimeException.
     */
    public static void set_ev(ru.fentetec.platform.core.runtime.type.Number sid,
                              ru.fentetec.platform.core.runtime.type.Number serial,
                              ru.fentetec.platform.core.runtime.type.Number event,
                              ru.fentetec.platform.core.runtime.type.Number level, Varchar2 name) {

        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;

        try {
            // prepareCall is used although nothing is read back; the result is held as a
            // PreparedStatement, which CallableStatement extends.
            statement = connection.prepareCall("begin dbms_system.set_ev(?,?,?,?,?); end;");
            StatementTools.setNumber(statement, 1, sid);
            StatementTools.setNumber(statement, 2, serial);
            StatementTools.setNumber(statement, 3, event);
            StatementTools.setNumber(statement, 4, level);
            StatementTools.setVarchar2(statement, 5, name);
            statement.execute();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_system.set_ev call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

}
