/*
 * Exposes the database's dbms_metadata.get_ddl function through five overloads that take two to
 * six Varchar2 arguments, each building an anonymous PL/SQL block with one more bind marker than
 * it has arguments. Every overload gets the connection from the OperationContext of the current
 * operation, registers placeholder 1 as a CLOB output, binds its arguments in order to
 * placeholders 2 onward, executes, and copies the CLOB into a new Clob that it returns. Trailing
 * arguments that an overload omits are not sent at all, so the PL/SQL call falls back on the
 * package's declared defaults for them instead of receiving nulls. Any SQLException is rethrown as
 * CoreRuntimeException, and the statement is closed in a finally block in every overload.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Has only static methods and no fields, so nothing is shared between calls; each call prepares,
 * runs and closes its own statement.
 */
public class ora_dbms_metadata {

    /**
     * Full form: object_type, name, schema, version, model and transform go to placeholders 2
     * through 7 in that order, matching get_ddl's positional parameters, so swapping two set calls
     * would silently pass a value into the wrong parameter.
     */
    public static Clob get_ddl(Varchar2 object_type, Varchar2 name,
                               Varchar2 schema, Varchar2 version, Varchar2 model, Varchar2 transform) {

        CallableStatement cs = null;
        // Created before the try so that it can be returned after the finally block; it is filled
        // only by getClob after a successful execute, and any failure throws instead of returning
        // it.
        Clob result = new Clob();
        
        try {
            OperationContext context = OperationContext.get();
            // The number of markers must equal the number of inputs plus one for the return value:
            // here 1 result plus 6 inputs gives 7 markers.
            cs = context.getCurrentConnection().prepareCall("begin ? := dbms_metadata.get_ddl(?,?,?,?,?,?); end;");

            // проставим входящие и исходящие параметры
            StatementTools.registerClob(cs, 1);
            StatementTools.setVarchar2(cs, 2, object_type);
            StatementTools.setVarchar2(cs, 3, name);
            StatementTools.setVarchar2(cs, 4, schema);
            StatementTools.setVarchar2(cs, 5, version);
            StatementTools.setVarchar2(cs, 6, model);
            StatementTools.setVarchar2(cs, 7, transform);

            // выполним запрос и получим результат
            cs.execute();
            // The value is read from index 1 because the return-value marker comes first in the
            // block.
            StatementTools.getClob(cs, 1, result);
        } catch (SQLException e) {
            throw new CoreRuntimeException("call dbms_metadata.get_ddl", e);
        } finally {
            // Runs on success and on failure alike; cs is still null if prepareCall itself threw.
            StatementTools.closeStatement(cs);
        }

        return result;
    }

    /**
     * Same as the six-argument form without transform, so the block has 6 markers and transform
     * keeps its PL/SQL default.
     */
    public static Clob get_ddl(Varchar2 object_type, Varchar2 name,
                               Varchar2 schema, Varchar2 version, Varchar2 model) {

        CallableStatement cs = null;
        Clob result = new Clob();
        
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection().prepareCall("begin ? := dbms_metadata.get_ddl(?,?,?,?,?); end;");

            // проставим входящие и исходящие параметры
            StatementTools.registerClob(cs, 1);
            StatementTools.setVarchar2(cs, 2, object_type);
            StatementTools.setVarchar2(cs, 3, name);
            StatementTools.setVarchar2(cs, 4, schema);
            StatementTools.setVarchar2(cs, 5, version);
            StatementTools.setVarchar2(cs, 6, model);
            
            // выполним запрос и получим результат
            cs.execute();
            StatementTools.getClob(cs, 1, result);
        } catch (SQLException e) {
            throw new CoreRuntimeException("call dbms_metadata.get_ddl", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        return result;
    }

    /**
     * Omits model and transform, so the block has 5 markers: the result plus four inputs at
     * indexes 2 to 5.
     */
    public static Clob get_ddl(Varchar2 object_type, Varchar2 name,
                               Varchar2 schema, Varchar2 version) {

        CallableStatement cs = null;
        Clob result = new Clob();
        
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection().prepareCall("begin ? := dbms_metadata.get_ddl(?,?,?,?); end;");

            // проставим входящие и исходящие параметры
            StatementTools.registerClob(cs, 1);
            StatementTools.setVarchar2(cs, 2, object_type);
            StatementTools.setVarchar2(cs, 3, name);
            StatementTools.setVarchar2(cs, 4, schema);
            StatementTools.setVarchar2(cs, 5, version);

            // выполним запрос и получим результат
            cs.execute();
            StatementTools.getClob(cs, 1, result);
        } catch (SQLException e) {
            throw new CoreRuntimeException("call dbms_metadata.get_ddl", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        return result;
    }

    /**
     * Binds only object_type, name and schema at indexes 2 to 4; version, model and transform are
     * left to the package defaults.
     */
    public static Clob get_ddl(Varchar2 object_type, Varchar2 name,
                               Varchar2 schema) {

        CallableStatement cs = null;
        Clob result = new Clob();
        
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection().prepareCall("begin ? := dbms_metadata.get_ddl(?,?,?); end;");

            // проставим входящие и исходящие параметры
            StatementTools.registerClob(cs, 1);
            StatementTools.setVarchar2(cs, 2, object_type);
            StatementTools.setVarchar2(cs, 3, name);
            StatementTools.setVarchar2(cs, 4, schema);
            
            // выполним запрос и получим результат
            cs.execute();
            StatementTools.getClob(cs, 1, result);
        } catch (SQLException e) {
            throw new CoreRuntimeException("call dbms_metadata.get_ddl", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        return result;
    }

    /**
     * Shortest form, with 3 markers: the result at 1, object_type at 2 and name at 3; schema and
     * every later parameter come from the PL/SQL defaults.
     */
    public static Clob get_ddl(Varchar2 object_type, Varchar2 name) {

        CallableStatement cs = null;
        Clob result = new Clob();
        
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection().prepareCall("begin ? := dbms_metadata.get_ddl(?,?); end;");

            // проставим входящие и исходящие параметры
            StatementTools.registerClob(cs, 1);
            StatementTools.setVarchar2(cs, 2, object_type);
            StatementTools.setVarchar2(cs, 3, name);
            
            // выполним запрос и получим результат
            cs.execute();
            StatementTools.getClob(cs, 1, result);
        } catch (SQLException e) {
            throw new CoreRuntimeException("call dbms_metadata.get_ddl", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        return result;
    }

}
