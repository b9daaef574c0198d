/*
 * Calls utl_encode routines on the database through the current operation's connection. Each
 * method prepares a one-line PL/SQL block, binds the result as out parameter 1 and the inputs from
 * index 2, executes it and reads the result into a new holder. Nothing is shared between calls.
 * The statement is closed in finally, and SQLException becomes CoreRuntimeException naming the
 * routine.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import static ru.fentetec.platform.core.container.util.StatementTools.*;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class ora_utl_encode 
{
	/**
	 * buf, encode_charset and encoding go to indices 2, 3 and 4. Decoding happens on the server,
	 * and the text returns through out parameter 1.
	 */
	public static Varchar2 text_decode(Varchar2 buf, Varchar2 encode_charset, Number encoding)
	{
		Varchar2 result = new Varchar2();
        CallableStatement cs = null;
        try
        {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_encode.text_decode(?, ?, ?); end;");
            registerVarchar2(cs, 1);
            setVarchar2(cs, 2, buf);
            setVarchar2(cs, 3, encode_charset);
            setNumber(cs, 4, encoding);
            cs.executeUpdate();
            getVarchar2(cs, 1, result);
            // Returning inside try still runs finally, so the statement is closed only after the
            // result has been read.
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_encode.text_decode call", e);
        }
        finally
        {
            closeStatement(cs);
        }		
	}
	
	/**
	 * Raw in and Raw out: the bytes are encoded on the server, and the single input sits at index
	 * 2.
	 */
	public static Raw quoted_printable_encode(Raw buf)
	{
		Raw result = new Raw();
        CallableStatement cs = null;
        try
        {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_encode.quoted_printable_encode(?); end;");
            registerRaw(cs, 1);
            setRaw(cs, 2, buf);
            cs.executeUpdate();
            getRaw(cs, 1, result);
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_encode.quoted_printable_encode call", e);
        }
        finally
        {
            closeStatement(cs);
        }		
	}
	
	/**
	 * Mirrors quoted_printable_encode with the same bind layout, calling the decode routine
	 * instead.
	 */
	public static Raw quoted_printable_decode(Raw buf)
	{
        Raw result = new Raw();
        CallableStatement cs = null;
        try
        {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_encode.quoted_printable_decode(?); end;");
            registerRaw(cs, 1);
            setRaw(cs, 2, buf);
            cs.executeUpdate();
            getRaw(cs, 1, result);
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_encode.quoted_printable_decode call", e);
        }
        finally
        {
            closeStatement(cs);
        }		
	}	
}
