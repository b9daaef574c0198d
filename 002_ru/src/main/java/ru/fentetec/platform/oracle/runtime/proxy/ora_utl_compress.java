package ru.fentetec.platform.oracle.runtime.proxy;

import static ru.fentetec.platform.core.container.util.StatementTools.*;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;

public class ora_utl_compress 
{
	/**
	 * The return value is registered as a Raw and read with getRaw; both steps must stay in
	 * step with what StatementTools accepts.
	 */
	public static Raw lz_compress(Raw data, Number quality)
	{
		Raw result = new Raw();
        CallableStatement cs = null;
        try
        {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_compress.lz_compress(?, ?); end;");
            registerRaw(cs, 1);
            setRaw(cs, 2, data);
            setNumber(cs, 3, quality);
            cs.executeUpdate();
            getRaw(cs, 1, result);
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_compress.lz_compress call", e);
        }
        finally
        {
            closeStatement(cs);
        }		
	}
	
	/**
	 * Same block as the Raw overload; only the result registration, the input bind and the result read switch to Blob.
	 */
	public static Blob lz_compress(Blob data, Number quality)
	{
		Blob result = new Blob();
        CallableStatement cs = null;
        try
        {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_compress.lz_compress(?, ?); end;");
            registerBlob(cs, 1);
            setBlob(cs, 2, data);
            setNumber(cs, 3, quality);
            cs.executeUpdate();
            getBlob(cs, 1, result);
            // Returning inside try still runs the finally block, so the statement is closed after
            // the result has been read.
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_compress.lz_compress call", e);
        }
        finally
        {
            closeStatement(cs);
        }		
	}	
}
