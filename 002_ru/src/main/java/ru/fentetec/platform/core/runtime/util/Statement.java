/*
 * Moves runtime value holders into JDBC statements and reads results back into them. Binders cover
 * PreparedStatement by index, CallableStatement by name, and SQLOutput for SQLData attributes;
 * readers cover CallableStatement OUT parameters by index or name, and SQLInput attributes. An OUT
 * parameter is first declared with register, whose SQL type comes from sqlType. The statement then
 * runs, and only after that does the matching get read the parameter. Collections are bound by
 * mapping each element through jdbcValue and building the array in createArray.
 */
package ru.fentetec.platform.core.runtime.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Timestamp;
import java.sql.Types;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.NClob;
import ru.fentetec.platform.core.runtime.type.NVarchar2;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Привязка значений типов runtime к JDBC-командам и чтение их обратно.
 * <p>
 * A null holder and a holder with a NULL value both bind as SQL NULL of the matching type. BOOLEAN
 * travels as the text "1"/"0" (what Boolean.toVarchar2 gives and Boolean.assign reads back), since
 * JDBC cannot bind a PL/SQL BOOLEAN. Readers assign the value to the holder passed in; a SQL NULL
 * makes the holder NULL. SQLException is rethrown as CoreRuntimeException with its Oracle code.
 */
public class Statement {

	// ------------------------------------------------------------------ close

	/**
	 * Closes the statement quietly; null is allowed.
	 */
	public static void close(java.sql.Statement statement) {
		// Null is allowed so a finally block can close a statement that was never created; a
		// failed close is dropped, so it never replaces an exception already on its way out.
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				// closing errors are not reported
			}
		}
	}

	// ------------------------------------------------------------------ PreparedStatement binders

	public static void set(PreparedStatement s, int column, Varchar2 x) {
		// Every binder follows this shape: the NULL test comes before getValue, so a value is read
		// only from a holder that has one, and a NULL is bound with a type code the driver can use
		// for the column.
		try {
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.VARCHAR);
			else
				s.setString(column, x.getValue());
		} catch (SQLException e) {
			// Wrapping into the unchecked CoreRuntimeException lets callers use the binders
			// without a throws clause or try block.
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(PreparedStatement s, int column, NVarchar2 x) {
		try {
			// setNString and the NVARCHAR null type send the text as national character data
			// rather than in the database character set.
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.NVARCHAR);
			else
				s.setNString(column, x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(PreparedStatement s, int column, Number x) {
		try {
			// BigDecimal keeps the full precision and scale of the value, e.g. 12.50 stays 12.50.
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.NUMERIC);
			else
				s.setBigDecimal(column, x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(PreparedStatement s, int column, Date x) {
		try {
			// Dates are bound as TIMESTAMP, so the time of day is kept and not only the calendar
			// date.
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.TIMESTAMP);
			else
				s.setTimestamp(column, x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(PreparedStatement s, int column, Boolean x) {
		try {
			// The NULL of a Boolean is typed VARCHAR, the type its "1"/"0" text is bound as.
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.VARCHAR);
			else
				s.setString(column, x.booleanValue() ? "1" : "0");
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(PreparedStatement s, int column, Raw x) {
		try {
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.VARBINARY);
			else
				s.setBytes(column, x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * A Blob read from the database is bound as its locator; a Blob built in memory as its bytes.
	 */
	public static void set(PreparedStatement s, int column, Blob x) {
		try {
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.BLOB);
			else if (x.fromBase().booleanValue())
				s.setBlob(column, x.getWrappedBlob());
			else
				s.setBytes(column, x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * A Clob read from the database is bound as its locator; a Clob built in memory as a stream
	 * of its text.
	 */
	public static void set(PreparedStatement s, int column, Clob x) {
		try {
			// For in-memory text the stream length is the character count of the string, e.g. 5
			// for "hello"; fromBase is consulted only after the NULL test.
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.CLOB);
			else if (x.fromBase().booleanValue())
				s.setClob(column, x.getWrappedClob());
			else
				s.setCharacterStream(column, new StringReader(x.getValue()), x.getValue().length());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(PreparedStatement s, int column, NClob x) {
		try {
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.NCLOB);
			else if (x.fromBase().booleanValue())
				s.setNClob(column, x.getWrappedClob());
			else
				s.setNCharacterStream(column, new StringReader(x.getValue()), x.getValue().length());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Binds a collection as a SQL array of the named collection type; the elements are turned
	 * into JDBC values. Drivers without createArrayOf (Oracle) are asked through
	 * OracleConnection.createOracleArray.
	 */
	public static void set(PreparedStatement s, int column, ru.fentetec.platform.business.runtime.type.NestedTable<?, ?> table,
			String typeName) {
		try {
			// A null collection binds a typed SQL NULL, and typeName tells the driver which
			// collection type it is; an empty collection is not NULL and binds an array with no
			// elements.
			if (table == null) {
				s.setNull(column, Types.ARRAY, typeName);
				return;
			}
			Object[] elements = table.toArray();
			Object[] values = new Object[elements.length];
			// Elements are converted one by one, so a NULL element becomes a null slot in the
			// array.
			for (int i = 0; i < elements.length; i++) {
				values[i] = jdbcValue(elements[i]);
			}
			// The array is built on the statement's own connection, so the array and the statement
			// share one session.
			s.setArray(column, createArray(s.getConnection(), typeName, values));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	private static Array createArray(Connection c, String typeName, Object[] values) throws SQLException {
		try {
			// Only SQLFeatureNotSupportedException leads to the fallback; any other SQLException
			// from createArrayOf goes straight to the caller. isWrapperFor and unwrap also see
			// through a wrapper around the driver connection, and when no Oracle connection is
			// found the first exception is rethrown.
			return c.createArrayOf(typeName, values);
		} catch (SQLFeatureNotSupportedException e) {
			if (c.isWrapperFor(oracle.jdbc.OracleConnection.class)) {
				return c.unwrap(oracle.jdbc.OracleConnection.class).createOracleArray(typeName, values);
			}
			throw e;
		}
	}

	/**
	 * The JDBC value of a runtime value: String, BigDecimal, Timestamp, byte[]; NULL gives null.
	 */
	static Object jdbcValue(Object v) {
		if (v == null)
			return null;
		if (v instanceof Varchar2)
			return ((Varchar2) v).getValue();
		if (v instanceof NVarchar2)
			return ((NVarchar2) v).getValue();
		// A NULL Number gives null here; a Number with a value gives its BigDecimal.
		if (v instanceof Number)
			return ((Number) v).isNull_booleanValue() ? null : ((Number) v).getValue();
		if (v instanceof Date)
			return ((Date) v).getValue();
		if (v instanceof Raw)
			return ((Raw) v).getValue();
		// Booleans become "1"/"0" text, as in the binders.
		if (v instanceof Boolean)
			return ((Boolean) v).isNull_booleanValue() ? null : (((Boolean) v).booleanValue() ? "1" : "0");
		if (v instanceof Blob)
			return ((Blob) v).getValue();
		if (v instanceof Clob)
			return ((Clob) v).getValue();
		// Any other type is handed to the driver unchanged, for it to map or reject.
		return v;
	}

	// ------------------------------------------------------------------ CallableStatement by name

	public static void set(CallableStatement s, String column, Varchar2 x) {
		try {
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.VARCHAR);
			else
				s.setString(column, x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(CallableStatement s, String column, Number x) {
		try {
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.NUMERIC);
			else
				s.setBigDecimal(column, x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(CallableStatement s, String column, Date x) {
		try {
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.TIMESTAMP);
			else
				s.setTimestamp(column, x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(CallableStatement s, String column, Blob x) {
		try {
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.BLOB);
			else if (x.fromBase().booleanValue())
				s.setBlob(column, x.getWrappedBlob());
			else
				s.setBytes(column, x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(CallableStatement s, String column, Clob x) {
		try {
			if (x == null || x.isNull_booleanValue())
				s.setNull(column, Types.CLOB);
			else if (x.fromBase().booleanValue())
				s.setClob(column, x.getWrappedClob());
			else
				s.setCharacterStream(column, new StringReader(x.getValue()), x.getValue().length());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	// ------------------------------------------------------------------ OUT parameters

	/**
	 * Registers an OUT parameter with the SQL type of the runtime class.
	 */
	public static void register(CallableStatement s, int column, Class<?> type) {
		try {
			// sqlType runs before the driver is called, so an unsupported class fails without
			// touching the statement.
			s.registerOutParameter(column, sqlType(type));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void register(CallableStatement s, String column, Class<?> type) {
		try {
			s.registerOutParameter(column, sqlType(type));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Classes are compared with ==, so only these exact classes match, and a subclass of a runtime
	 * type falls through to the error. Boolean maps to VARCHAR because it travels as text.
	 */
	static int sqlType(Class<?> type) {
		if (type == Varchar2.class || type == Boolean.class)
			return Types.VARCHAR;
		if (type == NVarchar2.class)
			return Types.NVARCHAR;
		if (type == Number.class)
			return Types.NUMERIC;
		if (type == Date.class)
			return Types.TIMESTAMP;
		if (type == Raw.class)
			return Types.VARBINARY;
		if (type == Blob.class)
			return Types.BLOB;
		if (type == NClob.class)
			return Types.NCLOB;
		if (type == Clob.class)
			return Types.CLOB;
		// The message carries the full class name of the unsupported type.
		throw new CoreRuntimeException("Statement.register", -6550, "Тип " + type.getName() + " не поддерживается");
	}

	public static void get(CallableStatement s, int column, Varchar2 v) {
		try {
			// Valid only after the statement has run and the parameter was registered with
			// register; before that the driver has no value to return.
			v.assign(s.getString(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, String column, Varchar2 v) {
		try {
			v.assign(s.getString(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, int column, Number v) {
		try {
			v.assign(s.getBigDecimal(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, String column, Number v) {
		try {
			v.assign(s.getBigDecimal(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, int column, Date v) {
		try {
			v.assign(s.getTimestamp(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, String column, Date v) {
		try {
			v.assign(s.getTimestamp(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, int column, Boolean v) {
		try {
			assignBoolean(v, s.getString(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, String column, Boolean v) {
		try {
			assignBoolean(v, s.getString(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, int column, Raw v) {
		try {
			v.assign(s.getBytes(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, int column, Blob v) {
		try {
			assignBlob(v, s.getBlob(column));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, int column, Clob v) {
		try {
			// A SQL NULL comes back as a null locator, which is never passed to assign; a new
			// Clob() is assigned instead. The NClob and Blob readers below follow the same
			// pattern.
			java.sql.Clob c = s.getClob(column);
			if (c == null)
				v.assign(new Clob());
			else
				v.assign(c);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(CallableStatement s, int column, NClob v) {
		try {
			java.sql.NClob c = s.getNClob(column);
			if (c == null)
				v.assign(new NClob());
			else
				v.assign(c);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * The (String) cast makes a null select the String overload of assign.
	 */
	private static void assignBoolean(Boolean v, String text) {
		if (text == null)
			v.assign((String) null);
		else
			v.assign(text);
	}

	private static void assignBlob(Blob v, java.sql.Blob b) {
		if (b == null)
			v.assign(new Blob());
		else
			v.assign(b);
	}

	// ------------------------------------------------------------------ SQLData streams

	public static void get(SQLInput s, Varchar2 v) {
		try {
			v.assign(s.readString());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(SQLInput s, Number v) {
		try {
			v.assign(s.readBigDecimal());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * isLong reads the attribute as a whole number (readLong), keeping SQL NULL.
	 */
	public static void get(SQLInput s, Number v, boolean isLong) {
		// Without isLong this is the plain BigDecimal read.
		if (!isLong) {
			get(s, v);
			return;
		}
		try {
			// readLong gives 0 for a SQL NULL, so wasNull must be checked right after it, before
			// any other read on the stream, to tell a stored 0 from NULL.
			long l = s.readLong();
			if (s.wasNull())
				v.assign((BigDecimal) null);
			else
				v.assign(l);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(SQLInput s, Date v) {
		try {
			// readTimestamp keeps the time of day, matching the TIMESTAMP binding used for Date
			// values.
			Timestamp t = s.readTimestamp();
			v.assign(t);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(SQLInput s, Boolean v) {
		try {
			assignBoolean(v, s.readString());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(SQLInput s, Blob v) {
		try {
			assignBlob(v, s.readBlob());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void get(SQLInput s, Clob v) {
		try {
			java.sql.Clob c = s.readClob();
			if (c == null)
				v.assign(new Clob());
			else
				v.assign(c);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(SQLOutput s, Varchar2 x) {
		try {
			// SQLOutput is positional: the set calls must follow the order of the attributes of
			// the SQL object type, and the same order as the get calls that read it back.
			s.writeString(x == null ? null : x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(SQLOutput s, Number x) {
		try {
			// A missing holder and a NULL Number both write null.
			s.writeBigDecimal(x == null || x.isNull_booleanValue() ? null : x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(SQLOutput s, Date x) {
		try {
			s.writeTimestamp(x == null ? null : x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(SQLOutput s, Boolean x) {
		try {
			// This writes the same "1"/"0" text as the binders, so get(SQLInput, Boolean) can read
			// it back.
			s.writeString(x == null || x.isNull_booleanValue() ? null : (x.booleanValue() ? "1" : "0"));
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(SQLOutput s, Raw x) {
		try {
			s.writeBytes(x == null ? null : x.getValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(SQLOutput s, java.sql.Blob x) {
		try {
			// This takes a driver Blob rather than a runtime holder, so the caller passes a
			// locator it already holds.
			s.writeBlob(x);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void set(SQLOutput s, java.sql.Clob x) {
		try {
			s.writeClob(x);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}
}
