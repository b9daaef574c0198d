/*
 * Wraps the database's utl_url escape and unescape functions as static Java calls, each running a
 * one-line anonymous PL/SQL block on the current connection of the operation context. Both methods
 * follow the same order: prepare the call, register the return value at index 1, bind the inputs,
 * execute, then copy the out value into a new Varchar2. The statement is closed in a finally
 * block, and any SQLException is rethrown as a CoreRuntimeException naming the call.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;

public class ora_utl_url {

    public static Varchar2 escape(Varchar2 url, ru.fentetec.platform.core.runtime.type.Boolean change, Varchar2 charset) {
        Varchar2 result = new Varchar2();

        CallableStatement cs = null;
        try {
            // The Boolean flag is bound as a character value produced by TypeUtils.bool_char and
            // turned back into a boolean inside the block by valmgr.char2bool.
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_url.escape(?, valmgr.char2bool(?), ?); end;");

            // The return slot has to be registered before execution so that getVarchar2 can read
            // index 1 afterwards.
            StatementTools.registerVarchar2(cs, 1);
            StatementTools.setVarchar2(cs, 2, url);
            StatementTools.setVarchar2(cs, 3, TypeUtils.bool_char(change));
            StatementTools.setVarchar2(cs, 4, charset);

            cs.executeUpdate();

            StatementTools.getVarchar2(cs, 1, result);
            return result;

        } catch (SQLException e) {
            throw new CoreRuntimeException("utl_url.escape call", e);
        } finally {
            // Runs on both the normal and the exception path, so the statement is released even
            // when the call fails.
            StatementTools.closeStatement(cs);
        }
    }

    public static Varchar2 unescape(Varchar2 url, Varchar2 charset) {
        Varchar2 result = new Varchar2();

        CallableStatement cs = null;
        try {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_url.unescape(?, ?); end;");

            StatementTools.registerVarchar2(cs, 1);
            StatementTools.setVarchar2(cs, 2, url);
            StatementTools.setVarchar2(cs, 3, charset);

            cs.executeUpdate();

            StatementTools.getVarchar2(cs, 1, result);
            return result;

        } catch (SQLException e) {
            throw new CoreRuntimeException("utl_url.unescape call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }
}
