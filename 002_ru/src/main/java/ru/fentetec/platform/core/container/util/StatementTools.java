/*
 * Static pass-throughs to Statement that move the platform's value types (Blob, Boolean, Clob,
 * Date, Number, Raw, Varchar2, NClob) between JDBC statements and SQL struct streams. Output
 * parameters of a CallableStatement are first declared with a register method and later read back
 * with get or a typed getX, by index or by name. Inputs are bound with set or setX. The SQLInput
 * getters either fill a given holder or create a new one on each call. The SQLOutput writers for
 * Blob and Clob first turn the value into a LOB on the current OperationContext connection.
 */
package ru.fentetec.platform.core.container.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.NClob;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.Statement;

/**
 * Each typed name, such as getDate or setVarchar2, reaches the same Statement call as the matching
 * get or set overload where one exists, so either spelling gives the same result.
 */
@Deprecated
public class StatementTools {

	public static void closeStatement(PreparedStatement s) {
		Statement.close(s);
	}

	/**
	 * Reads the output parameter at the 1-based column into the holder v. JDBC needs that column
	 * registered, here through the matching register method, before the statement runs.
	 */
	public static void get(
			CallableStatement s, int column, Blob v
	) {
		Statement.get(s, column, v);
	}

	public static void get(
			CallableStatement s, int column, Boolean v
	) {
		Statement.get(s, column, v);
	}

	public static void get(
			CallableStatement s, int column, Clob v
	) {
		Statement.get(s, column, v);
	}

	public static void get(
			CallableStatement s, int column, Date v
	) {
		Statement.get(s, column, v);
	}

	public static void get(
			CallableStatement s, int column, Number v
	) {
		Statement.get(s, column, v);
	}

	public static void get(
			CallableStatement s, int column, Raw v
	) {
		Statement.get(s, column, v);
	}

	public static void get(
			CallableStatement s, int column, Varchar2 v
	) {
		Statement.get(s, column, v);
	}

	/**
	 * Reads by name cover only Boolean, Date, Number and Varchar2, the same types the register
	 * methods accept by name.
	 */
	public static void get(
			CallableStatement s, String column, Boolean v
	) {
		Statement.get(s, column, v);
	}

	public static void get(
			CallableStatement s, String column, Date v
	) {
		Statement.get(s, column, v);
	}

	public static void get(
			CallableStatement s, String column, Number v
	) {
		Statement.get(s, column, v);
	}

	public static void get(
			CallableStatement s, String column, Varchar2 v
	) {
		Statement.get(s, column, v);
	}

	/**
	 * SQLInput is read attribute by attribute in sequence, so these calls must follow the
	 * attribute order of the SQL type.
	 */
	public static void get(SQLInput s, Boolean v) {
		Statement.get(s, v);
	}

	public static void get(SQLInput s, Date v) {
		Statement.get(s, v);
	}

	public static void get(SQLInput s, Varchar2 v) {
		Statement.get(s, v);
	}

	public static void getBlob(CallableStatement s, int column, Blob v) {
		Statement.get(s, column, v);
	}

	/**
	 * Creates a fresh holder on each call, so separate reads return separate instances.
	 */
	public static Blob getBlob(SQLInput in) {
		Blob v = new Blob();
		Statement.get(in, v);
		return v;
	}

	public static void getBoolean(CallableStatement s, int column, Boolean v) {
		Statement.get(s, column, v);
	}

	public static void getBoolean(CallableStatement s, String column, Boolean v) {
		Statement.get(s, column, v);
	}

	/**
	 * Boolean, Number and Date here are the platform types imported above, not the java.lang or
	 * java.util classes.
	 */
	public static Boolean getBoolean(SQLInput s) {
		Boolean b = new Boolean();
		Statement.get(s, b);
		return b;
	}

	public static void getBoolean(SQLInput s, Boolean v) {
		Statement.get(s, v);
	}

	public static void getClob(CallableStatement s, int column, Clob v) {
		Statement.get(s, column, v);
	}

	/**
	 * NClob has only this index-based read and registerNClob, with no SQLInput or set form.
	 */
	public static void getNClob(CallableStatement s, int column, NClob v) {
		Statement.get(s, column, v);
	}


	public static Clob getClob(SQLInput s) {
		Clob v = new Clob();
		Statement.get(s, v);
		return v;
	}

	public static void getDate(CallableStatement s, int column, Date v) {
		Statement.get(s, column, v);
	}

	public static void getDate(CallableStatement s, String column, Date v) {
		Statement.get(s, column, v);
	}

	public static Date getDate(SQLInput s) {
		Date d = new Date();
		Statement.get(s, d);
		return d;
	}

	public static void getDate(SQLInput s, Date v) {
		Statement.get(s, v);
	}

	public static void getNumber(CallableStatement s, int column, Number v) {
		Statement.get(s, column, v);
	}

	public static void getNumber(CallableStatement s, String column, Number v) {
		Statement.get(s, column, v);
	}

	/**
	 * isLong is passed to Statement unchanged; the overload without it calls the two-argument
	 * Statement.get instead.
	 */
	public static Number getNumber(SQLInput s, boolean isLong) {
		Number n = new Number();
		Statement.get(s, n, isLong);
		return n;
	}

	public static void getNumber(SQLInput s, Number v) {
		Statement.get(s, v);
	}

	/**
	 * Fills the given holder instead of creating one, with the same isLong handling.
	 */
	public static void getNumber(SQLInput s, Number n, boolean isLong) {
		Statement.get(s, n, isLong);
	}

	public static void getRaw(CallableStatement s, int column, Raw v) {
		Statement.get(s, column, v);
	}

	public static void getVarchar2(CallableStatement s, int column, Varchar2 v) {
		Statement.get(s, column, v);
	}

	public static void getVarchar2(CallableStatement s, String column, Varchar2 v) {
		Statement.get(s, column, v);
	}

	public static Varchar2 getVarchar2(SQLInput s) {
		Varchar2 v = new Varchar2();
		Statement.get(s, v);
		return v;
	}

	public static void getVarchar2(SQLInput s
			, Varchar2 v) {
		Statement.get(s, v);
	}

	/**
	 * Declares the output parameter's type from the class token. It must run before the statement
	 * executes and before the matching get.
	 */
	public static void registerBlob(CallableStatement s, int column) {
		Statement.register(s, column, Blob.class);
	}

	public static void registerBoolean(CallableStatement s, int column) {
		Statement.register(s, column, Boolean.class);
	}

	public static void registerBoolean(CallableStatement s, String column) {
		Statement.register(s, column, Boolean.class);
	}

	public static void registerClob(CallableStatement s, int column) {
		Statement.register(s, column, Clob.class);
	}

	public static void registerNClob(CallableStatement s, int column) {
		Statement.register(s, column, NClob.class);
	}

	public static void registerDate(CallableStatement s, int column) {
		Statement.register(s, column, Date.class);
	}

	public static void registerDate(CallableStatement s, String column) {
		Statement.register(s, column, Date.class);
	}

	public static void registerNumber(CallableStatement s, int column) {
		Statement.register(s, column, Number.class);
	}

	public static void registerNumber(CallableStatement s, String column) {
		Statement.register(s, column, Number.class);
	}

	public static void registerRaw(CallableStatement s, int column) {
		Statement.register(s, column, Raw.class);
	}

	public static void registerVarchar2(CallableStatement s, int column) {
		Statement.register(s, column, Varchar2.class);
	}

	public static void registerVarchar2(CallableStatement s, String column) {
		Statement.register(s, column, Varchar2.class);
	}

	/**
	 * Binds the value by parameter name; the PreparedStatement forms below bind by 1-based index.
	 */
	public static void set(CallableStatement s, String column, Blob x) {
		Statement.set(s, column, x);
	}

	public static void set(CallableStatement s, String column, Clob x) {
		Statement.set(s, column, x);
	}

	public static void set(CallableStatement s, String column, Date x) {
		Statement.set(s, column, x);
	}

	public static void set(CallableStatement s, String column, Number x) {
		Statement.set(s, column, x);
	}

	public static void set(CallableStatement s, String column, Varchar2 x) {
		Statement.set(s, column, x);
	}

	/**
	 * Passes the platform Blob straight to Statement, unlike the SQLOutput form, which converts it
	 * to a LOB first.
	 */
	public static void set(PreparedStatement s, int column, Blob x) {
		Statement.set(s, column, x);
	}

	public static void set(PreparedStatement s, int column, Boolean x) {
		Statement.set(s, column, x);
	}

	public static void set(PreparedStatement s, int column, Clob x) {
		Statement.set(s, column, x);
	}

	public static void set(PreparedStatement s, int column, Date x) {
		Statement.set(s, column, x);
	}

	public static void set(PreparedStatement s, int column, Number x) {
		Statement.set(s, column, x);
	}

	public static void set(PreparedStatement s, int column, Raw x) {
		Statement.set(s, column, x);
	}

	public static void set(PreparedStatement s, int column, Varchar2 x) {
		Statement.set(s, column, x);
	}

	/**
	 * Converts the value through oracleBlob on the current connection. A SQLException raised here
	 * is rethrown wrapped in CoreRuntimeException.
	 */
	public static void set(SQLOutput s, Blob x) {
		try {
			Statement.set(
					s,
					oracleBlob(OperationContext.get().getCurrentConnection(), x)
			);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Boolean, Date, Number and Varchar2 are handed to Statement unchanged; only Blob and Clob are
	 * converted.
	 */
	public static void set(SQLOutput s, Boolean x) {
		Statement.set(s, x);
	}

	/**
	 * Follows the same path as the Blob form, but through oracleClob.
	 */
	public static void set(SQLOutput s, Clob x) {
		try {
			Statement.set(
					s,
					oracleClob(OperationContext.get().getCurrentConnection(), x)
			);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(SQLOutput s, Date x) {
		Statement.set(s, x);
	}

	public static void set(SQLOutput s, Number x) {
		Statement.set(s, x);
	}

	public static void set(SQLOutput s, Varchar2 x) {
		Statement.set(s, x);
	}

	/**
	 * The index-based setX methods bind the holder exactly as the matching set overload does, with
	 * no conversion.
	 */
	public static void setBlob(PreparedStatement s, int column, Blob x) {
		Statement.set(s, column, x);
	}

	/**
	 * Uses the same conversion and wrapping as set(SQLOutput, Blob).
	 */
	public static void setBlob(SQLOutput s, Blob v) {
		try {
			Statement.set(s, oracleBlob(OperationContext.get().getCurrentConnection(), v));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void setBoolean(PreparedStatement s, int column, Boolean v) {
		Statement.set(s, column, v);
	}

	public static void setBoolean(SQLOutput s, Boolean v) {
		Statement.set(s, v);
	}

	public static void setClob(PreparedStatement s, int column, Clob v) {
		Statement.set(s, column, v);
	}

	public static void setClob(SQLOutput s, Clob v) {
		try {
			Statement.set(s, oracleClob(OperationContext.get().getCurrentConnection(), v));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void setDate(PreparedStatement s, int column, Date v) {
		Statement.set(s, column, v);
	}

	public static void setDate(SQLOutput s, Date v) {
		Statement.set(s, v);
	}

	public static void setNumber(PreparedStatement s, int column, Number v) {
		Statement.set(s, column, v);
	}

	public static void setNumber(SQLOutput s, Number v) {
		Statement.set(s, v);
	}

	public static void setRaw(PreparedStatement s, int column, Raw v) {
		Statement.set(s, column, v);
	}

	/**
	 * Raw goes to the stream without the temporary-LOB step used for Blob and Clob.
	 */
	public static void setRaw(SQLOutput s, Raw v) {
		Statement.set(s, v);
	}

	public static void setVarchar2(PreparedStatement s, int column, Varchar2 v) {
		Statement.set(s, column, v);
	}

	public static void setVarchar2(SQLOutput s, Varchar2 v) {
		Statement.set(s, v);
	}

	/**
	 * Decides what gets written for a Blob. It returns null when the holder or its value is null,
	 * and the wrapped java.sql.Blob when fromBase() is true. Otherwise it creates a new temporary
	 * LOB on c holding the bytes, written from position 1 because JDBC LOB positions start at 1.
	 */
	@Deprecated
	private static java.sql.Blob oracleBlob(Connection c, Blob x) throws SQLException {
		if (x == null || x.getValue() == null) {
			return null;
		} else if (x.fromBase().booleanValue()) {
			return x.getWrappedBlob();
		} else {
			java.sql.Blob blob = Blob.createTemporary(c);
			blob.setBytes(1, x.getValue());
			return blob;
		}
	}

	/**
	 * Uses the same three cases as oracleBlob, with the text written from the first character by
	 * setString.
	 */
	@Deprecated
	private static java.sql.Clob oracleClob(Connection c, Clob x) throws SQLException {
		if (x == null || x.getValue() == null) {
			return null;
		} else if (x.fromBase().booleanValue()) {
			return x.getWrappedClob();
		} else {
			java.sql.Clob clob = Clob.createTemporary(c);
			clob.setString(1, x.getValue());
			return clob;
		}
	}

}
