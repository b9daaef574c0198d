/*
 * Static wrappers over dbms_session procedures and functions, each preparing one anonymous PL/SQL
 * block on the current OperationContext connection, binding arguments by position, executing, and
 * closing the statement in finally. Functions return values through registered output
 * placeholders, read back with StatementTools into a holder object. Boolean values cross the
 * boundary as text in both directions. Inputs are turned into characters with TypeUtils.bool_char
 * and converted back by valmgr.char2bool inside the block. The one boolean result comes back
 * through valmgr.bool2char and TypeUtils.char2bool. SQLException is rethrown as
 * CoreRuntimeException carrying the call name.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;

public final class ora_dbms_session {

    /**
     * Returns the id in a new Varchar2 holder that getVarchar2 fills from output placeholder 1;
     * the value must be read after execute and before the finally block closes the statement.
     */
    public static Varchar2 unique_session_id() {
        Connection connection = OperationContext.get().getCurrentConnection();
        CallableStatement statement = null;
        try {
            statement = connection.prepareCall("BEGIN ? := DBMS_SESSION.UNIQUE_SESSION_ID; END;");
            StatementTools.registerVarchar2(statement, 1);
            statement.execute();
            Varchar2 retval = new Varchar2();
            StatementTools.getVarchar2(statement, 1, retval);
            return retval;
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_session.unique_session_id call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Five Varchar2 binds in the fixed order namespace, attribute, value, username, client_id, all
     * passed through setVarchar2 without conversion.
     */
    public static void set_context(Varchar2 namespace, Varchar2 attribute, Varchar2 value, Varchar2 username, Varchar2 client_id) {
        Connection connection = OperationContext.get().getCurrentConnection();
        CallableStatement statement = null;
        try {
            statement = connection.prepareCall("BEGIN DBMS_SESSION.SET_CONTEXT(?,?,?,?,?); END;");
            StatementTools.setVarchar2(statement, 1, namespace);
            StatementTools.setVarchar2(statement, 2, attribute);
            StatementTools.setVarchar2(statement, 3, value);
            StatementTools.setVarchar2(statement, 4, username);
            StatementTools.setVarchar2(statement, 5, client_id);
            statement.execute();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_session.set_context call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    public static ru.fentetec.platform.core.runtime.type.Boolean is_role_enabled(final Varchar2 p_role) {
        CallableStatement cs = null;
        // Starts as the platform null value so the holder exists before the call; getVarchar2 then
        // reads the output into it.
        Varchar2 result = Null.toVarchar2();
        try {
            // The PL/SQL function returns BOOLEAN, which the block converts with valmgr.bool2char
            // so the output can be registered and read as a Varchar2.
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ? := valmgr.bool2char(dbms_session.is_role_enabled(?)); end;");
            StatementTools.registerVarchar2(cs, 1);
            StatementTools.setVarchar2(cs, 2, p_role);
            cs.executeUpdate();
            StatementTools.getVarchar2(cs, 1, result);
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_session.is_role_enabled call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        // Conversion back to a platform Boolean happens after the statement is closed, from the
        // character form read at placeholder 1.
        return TypeUtils.char2bool(result);
    }

    /**
     * No arguments and no result; the block only calls the procedure, so a plain execute is
     * enough.
     */
    public static void reset_package() {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("begin dbms_session.reset_package; end;");
            statement.execute();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_session.reset_package call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    public static void free_unused_user_memory() {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("begin dbms_session.free_unused_user_memory; end;");
            statement.execute();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_session.free_unused_user_memory call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * action_flags is bound as a Number and passed unchanged to modify_package_state.
     */
    public static void modify_package_state(ru.fentetec.platform.core.runtime.type.Number action_flags) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("begin dbms_session.modify_package_state(?); end;");
            StatementTools.setNumber(statement, 1, action_flags);
            statement.execute();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_session.modify_package_state call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    public static void set_sql_trace(ru.fentetec.platform.core.runtime.type.Boolean sql_trace) {
        Connection connection = OperationContext.get().getCurrentConnection();

        PreparedStatement statement = null;
        try {
            // prepareCall is used although no output is registered; the result is held as a
            // PreparedStatement, which CallableStatement extends.
            statement = connection.prepareCall("begin dbms_session.set_sql_trace(valmgr.char2bool(?)); end;");
            // The flag is converted to its character form here and back to BOOLEAN by
            // valmgr.char2bool in the block, instead of going through StatementTools.setBoolean.
            StatementTools.setVarchar2(statement, 1, TypeUtils.bool_char(sql_trace));
            statement.execute();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_session.set_sql_trace call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }

    }

    public static void session_trace_enable(ru.fentetec.platform.core.runtime.type.Boolean p_waits,
                                            ru.fentetec.platform.core.runtime.type.Boolean p_binds) {
        Connection con = OperationContext.get().getCurrentConnection();

        PreparedStatement cs = null;
        try {
            cs = con.prepareCall("begin dbms_session.session_trace_enable(valmgr.char2bool(?),valmgr.char2bool(?)); end;");
            // Placeholder 1 carries p_waits and placeholder 2 carries p_binds, each converted the
            // same way as in set_sql_trace.
            StatementTools.setVarchar2(cs, 1, TypeUtils.bool_char(p_waits));
            StatementTools.setVarchar2(cs, 2, TypeUtils.bool_char(p_binds));
            cs.execute();

        } catch (final SQLException e) {
            throw new CoreRuntimeException("dbms_session.session_trace_enable call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

    }

    public static void session_trace_disable() {
        Connection con = OperationContext.get().getCurrentConnection();

        PreparedStatement cs = null;
        try {
            cs = con.prepareCall("begin dbms_session.session_trace_disable; end;");
            cs.execute();

        } catch (final SQLException e) {
            throw new CoreRuntimeException("dbms_session.session_trace_disable call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

    }

    public static void set_identifier(Varchar2 p_client_id) {
        Connection con = OperationContext.get().getCurrentConnection();

        PreparedStatement cs = null;
        try {
            cs = con.prepareCall("begin dbms_session.set_identifier(?); end;");
            StatementTools.setVarchar2(cs, 1, p_client_id);
            cs.execute();

        } catch (final SQLException e) {
            throw new CoreRuntimeException("dbms_session.set_identifier call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

    }
}
