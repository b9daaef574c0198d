/*
 * Converts between text and raw bytes by calling utl_i18n on the database through the connection
 * of the current OperationContext. The short overloads delegate to fuller ones, passing null for
 * the charset. Each full method prepares its own block, binds inputs before registering outputs,
 * runs it with execute() and closes the statement in finally. The four-argument raw_to_char also
 * writes back into the caller's Number arguments, so those objects act as output parameters.
 * SQLException is wrapped in CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import static ru.fentetec.platform.core.container.util.StatementTools.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class ora_utl_i18n extends Package
{
    private static final long serialVersionUID = 1L;

    /**
     * Delegates to the two-argument form with dst_charset set to null.
     */
    public static Raw string_to_raw(Varchar2 data)
    {
        return string_to_raw(data, null);
    }

    public static Raw string_to_raw(Varchar2 data, Varchar2 dst_charset)
    {
        CallableStatement cs = null;
        String sql = "begin ? := utl_i18n.string_to_raw(?, ?); end;";
        Connection cn = OperationContext.get().getCurrentConnection();
        // The holder starts as Null.toRaw() rather than new Raw(), and getRaw fills it after
        // execution.
        Raw result = Null.toRaw();
        try
        {
            cs = cn.prepareCall(sql);
            setVarchar2(cs, 2, data);
            setVarchar2(cs, 3, dst_charset);
            registerRaw(cs, 1);
            cs.execute();
            getRaw(cs, 1, result);
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_i18n.string_to_raw call", e);
        }
        finally
        {
            closeStatement(cs);
        }
    }

    /**
     * Delegates to the two-argument form with src_charset set to null.
     */
    public static Varchar2 raw_to_char(Raw data)
    {
        return raw_to_char(data, null);
    }

    public static Varchar2 raw_to_char(Raw data, Varchar2 src_charset)
    {
        CallableStatement cs = null;
        String sql = "begin ? := utl_i18n.raw_to_char(?, ?); end;";
        Connection cn = OperationContext.get().getCurrentConnection();
        Varchar2 result = new Varchar2();
        try
        {
            cs = cn.prepareCall(sql);
            setRaw(cs, 2, data);
            setVarchar2(cs, 3, src_charset);
            registerVarchar2(cs, 1);
            cs.execute();
            getVarchar2(cs, 1, result);
            // Returns a new Varchar2 built from the filled holder, not the holder itself.
            return new Varchar2(result);
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_i18n.raw_to_char call", e);
        }
        finally
        {
            closeStatement(cs);
        }
    }

    /**
     * scanned_length and shift_status both receive values from the server: getNumber stores them
     * into the objects the caller passed, and the caller reads them there after the call.
     */
    public static Varchar2 raw_to_char(Raw data, Varchar2 src_charset, Number scanned_length, Number shift_status)
    {
        CallableStatement cs = null;
        String sql = "begin ? := utl_i18n.raw_to_char(?, ?, ?, ?); end;";
        Connection cn = OperationContext.get().getCurrentConnection();
        Varchar2 result = new Varchar2();
        try
        {
            cs = cn.prepareCall(sql);
            setRaw(cs, 2, data);
            setVarchar2(cs, 3, src_charset);
            // shift_status is bound as input and also registered as output at index 5, which makes
            // it in/out. scanned_length at index 4 is only registered, so its incoming value is
            // never sent.
            setNumber(cs, 5, shift_status);
            registerVarchar2(cs, 1);
            registerNumber(cs, 4);
            registerNumber(cs, 5);
            cs.execute();
            getVarchar2(cs, 1, result);
            getNumber(cs, 4, scanned_length);
            getNumber(cs, 5, shift_status);
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_i18n.raw_to_char call", e);
        }
        finally
        {
            closeStatement(cs);
        }
    }    
    
	/**
	 * Package's initialize hook is left empty because the class keeps no state of its own.
	 */
	@Override
	public void initialize()
    {

    }
}
