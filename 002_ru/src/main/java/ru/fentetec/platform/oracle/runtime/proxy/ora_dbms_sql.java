/*
 * Wrappers over dbms_sql. open_cursor returns a cursor number read from an output placeholder,
 * parse binds that number with the statement text and a language flag, close_cursor releases it,
 * and last_error_position reads a Number result. The expected call order is open_cursor, then
 * parse with its result, then close_cursor. Every call prepares one PL/SQL block on the current
 * OperationContext connection and closes only the statement in finally. The methods share no
 * state; the cursor number passed between calls is the only link.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.business.runtime.oracle.dbms_sql;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public final class ora_dbms_sql {

    public static ru.fentetec.platform.core.runtime.type.Number last_error_position() {
        Connection connection = OperationContext.get().getCurrentConnection();
        CallableStatement statement = null;
        try {
            statement = connection.prepareCall("BEGIN ? := DBMS_SQL.LAST_ERROR_POSITION; END;");
            StatementTools.registerNumber(statement, 1);
            statement.execute();
            ru.fentetec.platform.core.runtime.type.Number retval = new ru.fentetec.platform.core.runtime.type.Number();
            StatementTools.getNumber(statement, 1, retval);
            return retval;
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_sql.last_error_position call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Uses the generic StatementTools.set overloads instead of type-specific setters; c must be a
     * cursor number previously returned by open_cursor.
     */
    public static void parse(ru.fentetec.platform.core.runtime.type.Number c, Varchar2 statement,
                             ru.fentetec.platform.core.runtime.type.Number language_flag) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("BEGIN DBMS_SQL.PARSE(?,?,?); END;");
            StatementTools.set(ps, 1, c);
            StatementTools.set(ps, 2, statement);
            StatementTools.set(ps, 3, language_flag);
            ps.execute();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_sql.parse call", e);
        } finally {
            StatementTools.closeStatement(ps);
        }
    }

    /**
     * The cursor number comes back through output placeholder 1 into a new Number holder.
     */
    public static ru.fentetec.platform.core.runtime.type.Number open_cursor() {
        Connection connection = OperationContext.get().getCurrentConnection();
        CallableStatement statement = null;
        try {
            statement = connection.prepareCall("BEGIN ? := DBMS_SQL.open_cursor; END;");
            StatementTools.registerNumber(statement, 1);
            statement.execute();
            ru.fentetec.platform.core.runtime.type.Number retval = new ru.fentetec.platform.core.runtime.type.Number();
            StatementTools.getNumber(statement, 1, retval);
            return retval;
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_sql.open_cursor call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Instance field holding the same reference as dbms_sql.v7, assigned when an ora_dbms_sql
     * object is created; it is not static, so it is read through an instance.
     */
    public final ru.fentetec.platform.core.runtime.type.Number v7 = dbms_sql.v7;

    /**
     * Unlike the static members, this is an instance method, so callers need an ora_dbms_sql
     * object to close a cursor; cid is bound with the generic set overload.
     */
    public void close_cursor(ru.fentetec.platform.core.runtime.type.Number cid) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("BEGIN DBMS_SQL.close_cursor(?); END;");
            StatementTools.set(ps, 1, cid);
            ps.execute();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_sql.close_cursor call", e);
        } finally {
            StatementTools.closeStatement(ps);
        }
    }

}
