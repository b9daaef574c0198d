/*
 * Runs single Oracle built-in functions on the database for Java callers. Each static method
 * prepares an anonymous PL/SQL block of the form "begin ? := F(...); end;" on the connection held
 * by the current OperationContext. The function result is bound as out parameter 1 and the
 * arguments as parameters 2 onward. After execution the out value is copied into a platform type
 * holder. Methods share no state: each call opens and closes its own CallableStatement, so every
 * invocation is a separate database round trip. Any SQLException is rethrown as
 * CoreRuntimeException carrying the function name, and sqlerrm also caps the length of the message
 * it returns.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import static ru.fentetec.platform.core.container.util.StatementTools.*;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Final and made only of static methods, so callers use it as a function library rather than
 * creating instances.
 */
public final class ora_standard {

	/**
	 * With no inputs, only the out parameter at index 1 is registered before the block runs.
	 */
	public static Varchar2 dbtimezone() {
		Varchar2 result = new Varchar2();
		CallableStatement cs = null;
		try {
			// The block runs on the current operation's connection, so session-dependent results
			// reflect that database session.
			cs = OperationContext.get().getCurrentConnection()
					.prepareCall("begin ? := DBTIMEZONE; end;");
			registerVarchar2(cs, 1);
			// executeUpdate runs the anonymous block; its update count is ignored and the result
			// is read from the out parameter afterwards.
			cs.executeUpdate();
			getVarchar2(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbtimezone call", e);
		} finally {
			// cs starts as null and is closed in finally, so the statement is released on success
			// and on failure, including when prepareCall itself throws.
			closeStatement(cs);
		}
		return result;
	}

	/**
	 * Same shape as dbtimezone but evaluates SESSIONTIMEZONE, so the value follows the session of
	 * the current connection.
	 */
	public static Varchar2 sessiontimezone() {
		Varchar2 result = new Varchar2();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection()
					.prepareCall("begin ? := SESSIONTIMEZONE; end;");
			registerVarchar2(cs, 1);
			cs.executeUpdate();
			getVarchar2(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("sessiontimezone call", e);
		} finally {
			closeStatement(cs);
		}
		return result;
	}
	
	/**
	 * time_zone is the only input, bound at index 2, and the offset text comes back through out
	 * parameter 1.
	 */
	public static Varchar2 tz_offset(Varchar2 time_zone) {
		Varchar2 result = new Varchar2();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection()
					.prepareCall("begin ? := TZ_OFFSET(?); end;");
			registerVarchar2(cs, 1);
			setVarchar2(cs, 2, time_zone);
			cs.executeUpdate();
			getVarchar2(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("tz_offset call", e);
		} finally {
			closeStatement(cs);
		}
		return result;
	}
	
	/**
	 * The result is registered and read with the Date type, so registerDate and getDate must stay
	 * paired; left goes to index 2 and format to index 3.
	 */
	public static Date to_timestamp_tz(Varchar2 left, Varchar2 format) {
		Date result = new Date();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection()
					.prepareCall("begin ? := to_timestamp_tz(?, ?); end;");
			registerDate(cs, 1);
			setVarchar2(cs, 2, left);
			setVarchar2(cs, 3, format);
			cs.executeUpdate();
			getDate(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("to_timestamp_tz call", e);
		} finally {
			closeStatement(cs);
		}
		return result;
	}	
	
	/**
	 * Returns the server-generated bytes in a Raw; each call makes a fresh round trip.
	 */
	public static Raw sys_guid() {
		Raw result = new Raw();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection()
					.prepareCall("begin ? := sys_guid(); end;");
			registerRaw(cs, 1);
			cs.executeUpdate();
			getRaw(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("sys_guid call", e);
		} finally {
			closeStatement(cs);
		}
		return result;
	}
	
	/**
	 * Binds must follow the placeholder order: source_string 2, pattern 3, replace_string 4,
	 * position 5, occurrence 6, match_parameter 7. All six arguments are always sent.
	 */
	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern, Varchar2 replace_string, Number position, Number occurrence, Varchar2 match_parameter) 
	{
		Varchar2 result = new Varchar2();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get()
					.getCurrentConnection()
					.prepareCall("begin ? := REGEXP_REPLACE(?,?,?,?,?,?); end;");
			registerVarchar2(cs, 1);
			setVarchar2(cs, 2, source_string);
			setVarchar2(cs, 3, pattern);
			setVarchar2(cs, 4, replace_string);
			setNumber(cs, 5, position);
			setNumber(cs, 6, occurrence);
			setVarchar2(cs, 7, match_parameter);
			cs.executeUpdate();
			getVarchar2(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("regexp_replace call", e);
		} finally {
			closeStatement(cs);
		}
		return result;
	}

	/**
	 * The four inputs map to indices 2 to 5 in signature order, and the count comes back as a
	 * Number.
	 */
	public static Number regexp_count(Varchar2 source_string, Varchar2 pattern, Number position, Varchar2 match_parameter) {
		Number result = new Number();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get()
					.getCurrentConnection()
					.prepareCall("begin ? := REGEXP_COUNT(?,?,?,?); end;");
			registerNumber(cs, 1);
			setVarchar2(cs, 2, source_string);
			setVarchar2(cs, 3, pattern);
			setNumber(cs, 4, position);
			setVarchar2(cs, 5, match_parameter);
			cs.executeUpdate();
			getNumber(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("regexp_count call", e);
		} finally {
			closeStatement(cs);
		}
		return result;
	}

	/**
	 * The seven inputs fill indices 2 to 8 in signature order, with return_option at 6 and subexpr
	 * last at 8.
	 */
	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence, Number return_option, Varchar2 match_parameter, Number subexpr) {
		Number result = new Number();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get()
					.getCurrentConnection()
					.prepareCall("begin ? := REGEXP_INSTR(?,?,?,?,?,?,?); end;");
			registerNumber(cs, 1);
			setVarchar2(cs, 2, source_string);
			setVarchar2(cs, 3, pattern);
			setNumber(cs, 4, position);
			setNumber(cs, 5, occurrence);
			setNumber(cs, 6, return_option);
			setVarchar2(cs, 7, match_parameter);
			setNumber(cs, 8, subexpr);
			cs.executeUpdate();
			getNumber(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("regexp_instr call", e);
		} finally {
			closeStatement(cs);
		}
		return result;
	}

	/**
	 * Same layout as regexp_instr without return_option, so match_parameter moves to 6 and subexpr
	 * to 7; the result is text.
	 */
	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence, Varchar2 match_parameter, Number subexpr) {
		Varchar2 result = new Varchar2();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get()
					.getCurrentConnection()
					.prepareCall("begin ? := REGEXP_SUBSTR(?,?,?,?,?,?); end;");
			registerVarchar2(cs, 1);
			setVarchar2(cs, 2, source_string);
			setVarchar2(cs, 3, pattern);
			setNumber(cs, 4, position);
			setNumber(cs, 5, occurrence);
			setVarchar2(cs, 6, match_parameter);
			setNumber(cs, 7, subexpr);
			cs.executeUpdate();
			getVarchar2(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("regexp_substr call", e);
		} finally {
			closeStatement(cs);
		}
		return result;
	}

	/**
	 * REGEXP_LIKE yields a PL/SQL boolean, which cannot be assigned to the Varchar2 out parameter.
	 * It is therefore wrapped in valmgr.bool2char, and getBoolean turns the text into the Boolean
	 * holder.
	 */
	public static Boolean regexp_like(Varchar2 source_string, Varchar2 pattern, Varchar2 match_parameter) {
		Boolean result = new Boolean();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get()
					.getCurrentConnection()
					.prepareCall("begin ? := valmgr.bool2char(REGEXP_LIKE(?,?,?)); end;");
			registerVarchar2(cs, 1);
			setVarchar2(cs, 2, source_string);
			setVarchar2(cs, 3, pattern);
			setVarchar2(cs, 4, match_parameter);
			cs.executeUpdate();
			getBoolean(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("regexp_like call", e);
		} finally {
			closeStatement(cs);
		}
		return result;
	}

	/**
	 * Unlike the other methods, the holder starts as Null.toVarchar2() rather than a new empty
	 * Varchar2.
	 */
	public static Varchar2 sqlerrm(Number error_code) {
        Varchar2 result = Null.toVarchar2();
        CallableStatement cs = null;
        try
        {
	        cs = OperationContext.get().getCurrentConnection().prepareCall("begin ? := sqlerrm(?); end;");
	        registerVarchar2(cs, 1);
	        setNumber(cs, 2, error_code);
	        cs.executeUpdate();
	        getVarchar2(cs, 1, result);
        }
        catch (SQLException e)
        {
            throw new CoreRuntimeException("sqlerrm call", e);
        }
        finally
        {
            closeStatement(cs);
        }
        // This runs after the statement is closed. The test is ge, so a message of exactly 2000
        // characters also goes through substr(0, 2000). For example, a 2100-character message is
        // cut, while a 150-character one is returned as read.
        if (result.length().ge(2000).booleanValue()){
        	result = result.substr(0, 2000);
        }
        return result;
	}
	
}
