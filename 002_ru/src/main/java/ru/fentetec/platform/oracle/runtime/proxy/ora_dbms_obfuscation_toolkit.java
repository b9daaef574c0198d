/*
 * Wraps the database md5 routines for RAW and VARCHAR2 input in two styles: procedure overloads
 * that write the digest into a holder the caller supplies, through an OUT parameter, and function
 * overloads that return a new holder. Each call prepares an anonymous block on the current
 * operation's connection, binds input and output by position, executes, reads the output, and
 * closes the statement in finally, turning SQLException into CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public final class ora_dbms_obfuscation_toolkit {
    
    /**
     * Procedure form: placeholder 1 is the input and placeholder 2 the OUT digest; checksum is
     * filled in place by getRaw, so the caller keeps its own holder object.
     */
    public static void md5(Raw input, Raw checksum) {
        CallableStatement cs = null;
        try {

            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin dbms_obfuscation_toolkit.md5(?,?); end;");

            StatementTools.setRaw(cs, 1, input);
            StatementTools.registerRaw(cs, 2);
            cs.execute();

            StatementTools.getRaw(cs, 2, checksum);

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_obfuscation_toolkit.md5(raw,raw) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Varchar2 counterpart of the RAW procedure: the text digest from placeholder 2 is written
     * into checksum_string.
     */
    public static void md5(Varchar2 input_string, Varchar2 checksum_string) {
        
        CallableStatement cs = null;
        try {

            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin dbms_obfuscation_toolkit.md5(?,?); end;");

            StatementTools.setVarchar2(cs, 1, input_string);
            StatementTools.registerVarchar2(cs, 2);
            cs.execute();

            StatementTools.getVarchar2(cs, 2, checksum_string);
            
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_obfuscation_toolkit.md5(varchar2,varchar2) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Function form: the return marker comes first, so the input is bound at index 2 and the
     * result is read from index 1; the order of the set and register calls does not matter, only
     * the indexes do.
     */
    public static Raw md5(Raw input) {
        
        CallableStatement cs = null;
        try {

            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin ?:=dbms_obfuscation_toolkit.md5(?); end;");

            // Index 2 here, not 1, because marker 1 is the function's return value.
            StatementTools.setRaw(cs, 2, input);
            StatementTools.registerRaw(cs, 1);
            cs.execute();

            Raw checksum = new Raw();
            StatementTools.getRaw(cs, 1, checksum);
            return checksum;
            
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_obfuscation_toolkit.md5(raw) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Varchar2 counterpart of the RAW function; the digest comes back as text through a VARCHAR2
     * output registered at index 1 and is copied into a new Varchar2.
     */
    public static Varchar2 md5(Varchar2 input_string) {
        
        CallableStatement cs = null;
        try {

            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin ?:=dbms_obfuscation_toolkit.md5(?); end;");

            StatementTools.setVarchar2(cs, 2, input_string);
            StatementTools.registerVarchar2(cs, 1);
            cs.execute();

            Varchar2 checksum_string = new Varchar2();
            StatementTools.getVarchar2(cs, 1, checksum_string);
            return checksum_string;
            
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_obfuscation_toolkit.md5(varchar2) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }
}
