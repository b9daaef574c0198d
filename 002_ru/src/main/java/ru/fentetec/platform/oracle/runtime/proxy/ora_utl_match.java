/*
 * Delegates string similarity measures to utl_match on the database. Every method takes two
 * strings, prepares a block on the current operation's connection, binds str1 and str2 to indices
 * 2 and 3, and reads a Number from out parameter 1. The four methods differ only in the routine
 * name in the SQL and in the error message, so a new measure can follow the same template.
 * Statements are closed in finally, and SQLException is rethrown as CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import static ru.fentetec.platform.core.container.util.StatementTools.*;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class ora_utl_match 
{
	/**
	 * The distance is computed entirely on the server; Java only moves the two strings in and the
	 * Number out.
	 */
	public static Number edit_distance(Varchar2 str1, Varchar2 str2)
	{
		Number result = new Number();
        CallableStatement cs = null;
        try
        {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_match.edit_distance(?, ?); end;");
            registerNumber(cs, 1);
            setVarchar2(cs, 2, str1);
            setVarchar2(cs, 3, str2);
            cs.executeUpdate();
            getNumber(cs, 1, result);
            // The return expression is evaluated before finally closes the statement, so the
            // Number is already filled when the statement is released.
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_match.edit_distance call", e);
        }
        finally
        {
            closeStatement(cs);
        }		
	}

	/**
	 * Binding matches edit_distance; only the routine changes, so the Number is the server's
	 * similarity score rather than a distance.
	 */
	public static Number edit_distance_similarity(Varchar2 str1, Varchar2 str2)
	{
		Number result = new Number();
        CallableStatement cs = null;
        try
        {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_match.edit_distance_similarity(?, ?); end;");
            registerNumber(cs, 1);
            setVarchar2(cs, 2, str1);
            setVarchar2(cs, 3, str2);
            cs.executeUpdate();
            getNumber(cs, 1, result);
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_match.edit_distance_similarity call", e);
        }
        finally
        {
            closeStatement(cs);
        }		
	}
	
	/**
	 * Uses the same two-string layout, and the score is passed back exactly as the server returns
	 * it.
	 */
	public static Number jaro_winkler(Varchar2 str1, Varchar2 str2)
	{
		Number result = new Number();
        CallableStatement cs = null;
        try
        {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_match.jaro_winkler(?, ?); end;");
            registerNumber(cs, 1);
            setVarchar2(cs, 2, str1);
            setVarchar2(cs, 3, str2);
            cs.executeUpdate();
            getNumber(cs, 1, result);
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_match.jaro_winkler call", e);
        }
        finally
        {
            closeStatement(cs);
        }		
	}
	
	/**
	 * Similarity form of jaro_winkler, bound and read exactly like the other three methods.
	 */
	public static Number jaro_winkler_similarity(Varchar2 str1, Varchar2 str2)
	{
		Number result = new Number();
        CallableStatement cs = null;
        try
        {
            cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= utl_match.jaro_winkler_similarity(?, ?); end;");
            registerNumber(cs, 1);
            setVarchar2(cs, 2, str1);
            setVarchar2(cs, 3, str2);
            cs.executeUpdate();
            getNumber(cs, 1, result);
            return result;
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("utl_match.jaro_winkler_similarity call", e);
        }
        finally
        {
            closeStatement(cs);
        }		
	}
}
