/*
 * Wraps two dbms_transaction calls on the current OperationContext connection, closing each
 * statement in finally and rethrowing SQLException as CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;

public final class ora_dbms_transaction {

    /**
     * The block takes no arguments; its effect applies to the connection held by the operation
     * context.
     */
    public static void read_only() {
        PreparedStatement ps = null;
        try {
            ps = OperationContext.get().getCurrentConnection().prepareStatement("begin dbms_transaction.read_only; end;");
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_transaction.read_only call", e);
        } finally {
            StatementTools.closeStatement(ps);
        }
    }

    public static Varchar2 local_transaction_id(ru.fentetec.platform.core.runtime.type.Boolean create_transaction) {

        CallableStatement cs = null;
        // Starts as the platform null value and is filled from output placeholder 1; it is
        // returned as is, without conversion.
        Varchar2 result = Null.toVarchar2();
        try {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:=dbms_transaction.local_transaction_id(valmgr.char2bool(?)); end;");
            StatementTools.registerVarchar2(cs, 1);
            // create_transaction travels as text via TypeUtils.bool_char and is turned back into
            // BOOLEAN by valmgr.char2bool inside the block.
            StatementTools.setVarchar2(cs, 2, TypeUtils.bool_char(create_transaction));
            cs.executeUpdate();
            StatementTools.getVarchar2(cs, 1, result);
        } catch (final SQLException e) {
            throw new CoreRuntimeException("dbms_transaction.local_transaction_id call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        return result;
    }

}
