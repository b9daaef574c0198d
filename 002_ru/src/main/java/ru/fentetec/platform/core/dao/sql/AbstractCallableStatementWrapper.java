/*
 * Gives every CallableStatement method a default body that fetches the target through
 * getWrappedStatement and forwards the call with its arguments unchanged. It returns the target's
 * result and lets the target's SQLException pass through. An implementing class supplies
 * getWrappedStatement and overrides only the calls it wants to change, and every call it leaves
 * alone goes straight to the target. Because each default asks getWrappedStatement anew, a wrapper
 * that switches its target sends later calls to the new one. Only the calls CallableStatement adds
 * are covered here; other statement methods come through the extended interface.
 */
package ru.fentetec.platform.core.dao.sql;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Lets a CallableStatement wrapper pass every call through to getWrappedStatement, overriding
 * only the calls it needs to change.
 */
public interface AbstractCallableStatementWrapper extends AbstractPreparedStatementWrapper, CallableStatement {

    /**
     * Read again on each call; it must not return null.
     */
    @Override
    public CallableStatement getWrappedStatement();

    /**
     * Getters read OUT or INOUT parameters after execution. The int form takes the parameter's
     * 1-based position among the call's placeholders and the String form takes its name, and both
     * reach the target the same way.
     */
    @Override
    default Array getArray(String arg1) throws SQLException {
        return getWrappedStatement().getArray(arg1);
    }

    @Override
    default Array getArray(int arg1) throws SQLException {
        return getWrappedStatement().getArray(arg1);
    }

    /**
     * The by-name and single-int forms keep the scale the target reports; only the deprecated
     * (int, int) overload below asks for a fixed scale.
     */
    @Override
    default java.math.BigDecimal getBigDecimal(String arg1) throws SQLException {
        return getWrappedStatement().getBigDecimal(arg1);
    }

    /**
     * arg2 is the scale: getBigDecimal(2, 3) asks for parameter 2 with three digits after the
     * point. The call goes to the same deprecated overload on the target, so the target decides
     * any rounding.
     */
    @Override
    default java.math.BigDecimal getBigDecimal(int arg1, int arg2) throws SQLException {
        return getWrappedStatement().getBigDecimal(arg1, arg2);
    }

    @Override
    default java.math.BigDecimal getBigDecimal(int arg1) throws SQLException {
        return getWrappedStatement().getBigDecimal(arg1);
    }

    @Override
    default Blob getBlob(String arg1) throws SQLException {
        return getWrappedStatement().getBlob(arg1);
    }

    @Override
    default Blob getBlob(int arg1) throws SQLException {
        return getWrappedStatement().getBlob(arg1);
    }

    /**
     * For SQL NULL the primitive getters return false or 0, which cannot be told apart from a real
     * false or 0; callers call wasNull right after the read to tell them apart.
     */
    @Override
    default boolean getBoolean(String arg1) throws SQLException {
        return getWrappedStatement().getBoolean(arg1);
    }

    @Override
    default boolean getBoolean(int arg1) throws SQLException {
        return getWrappedStatement().getBoolean(arg1);
    }

    @Override
    default byte getByte(String arg1) throws SQLException {
        return getWrappedStatement().getByte(arg1);
    }

    @Override
    default byte getByte(int arg1) throws SQLException {
        return getWrappedStatement().getByte(arg1);
    }

    /**
     * The byte array is whatever the target returns; this layer neither copies nor changes it.
     */
    @Override
    default byte[] getBytes(String arg1) throws SQLException {
        return getWrappedStatement().getBytes(arg1);
    }

    @Override
    default byte[] getBytes(int arg1) throws SQLException {
        return getWrappedStatement().getBytes(arg1);
    }

    /**
     * The Reader is the target's own object; nothing here buffers, wraps or closes it.
     */
    @Override
    default Reader getCharacterStream(String arg1) throws SQLException {
        return getWrappedStatement().getCharacterStream(arg1);
    }

    @Override
    default Reader getCharacterStream(int arg1) throws SQLException {
        return getWrappedStatement().getCharacterStream(arg1);
    }

    @Override
    default Clob getClob(String arg1) throws SQLException {
        return getWrappedStatement().getClob(arg1);
    }

    @Override
    default Clob getClob(int arg1) throws SQLException {
        return getWrappedStatement().getClob(arg1);
    }

    /**
     * The Calendar supplies the time zone used to build the Date when the stored value carries
     * none; the forms without it leave the zone to the target.
     */
    @Override
    default Date getDate(String arg1, Calendar arg2) throws SQLException {
        return getWrappedStatement().getDate(arg1, arg2);
    }

    @Override
    default Date getDate(String arg1) throws SQLException {
        return getWrappedStatement().getDate(arg1);
    }

    @Override
    default Date getDate(int arg1, Calendar arg2) throws SQLException {
        return getWrappedStatement().getDate(arg1, arg2);
    }

    @Override
    default Date getDate(int arg1) throws SQLException {
        return getWrappedStatement().getDate(arg1);
    }

    /**
     * Like the other primitive getters, getDouble and getFloat give 0 for SQL NULL, so wasNull is
     * the only way to tell NULL from zero.
     */
    @Override
    default double getDouble(String arg1) throws SQLException {
        return getWrappedStatement().getDouble(arg1);
    }

    @Override
    default double getDouble(int arg1) throws SQLException {
        return getWrappedStatement().getDouble(arg1);
    }

    @Override
    default float getFloat(String arg1) throws SQLException {
        return getWrappedStatement().getFloat(arg1);
    }

    @Override
    default float getFloat(int arg1) throws SQLException {
        return getWrappedStatement().getFloat(arg1);
    }

    @Override
    default int getInt(String arg1) throws SQLException {
        return getWrappedStatement().getInt(arg1);
    }

    @Override
    default int getInt(int arg1) throws SQLException {
        return getWrappedStatement().getInt(arg1);
    }

    @Override
    default long getLong(String arg1) throws SQLException {
        return getWrappedStatement().getLong(arg1);
    }

    @Override
    default long getLong(int arg1) throws SQLException {
        return getWrappedStatement().getLong(arg1);
    }

    /**
     * The N variants read parameters of the national character types (NCHAR, NVARCHAR, NCLOB).
     */
    @Override
    default Reader getNCharacterStream(String arg1) throws SQLException {
        return getWrappedStatement().getNCharacterStream(arg1);
    }

    @Override
    default Reader getNCharacterStream(int arg1) throws SQLException {
        return getWrappedStatement().getNCharacterStream(arg1);
    }

    @Override
    default NClob getNClob(String arg1) throws SQLException {
        return getWrappedStatement().getNClob(arg1);
    }

    @Override
    default NClob getNClob(int arg1) throws SQLException {
        return getWrappedStatement().getNClob(arg1);
    }

    @Override
    default String getNString(String arg1) throws SQLException {
        return getWrappedStatement().getNString(arg1);
    }

    @Override
    default String getNString(int arg1) throws SQLException {
        return getWrappedStatement().getNString(arg1);
    }

    /**
     * The Class form asks the target to convert the value to T, for example getObject("p",
     * java.time.LocalDate.class). A conversion the target cannot make surfaces as its
     * SQLException.
     */
    @Override
    default <T> T getObject(String arg1, Class<T> arg2) throws SQLException {
        return getWrappedStatement().getObject(arg1, arg2);
    }

    /**
     * The Map maps SQL user-defined type names to Java classes and applies to this one read only.
     */
    @Override
    default Object getObject(String arg1, Map<String, Class<?>> arg2) throws SQLException {
        return getWrappedStatement().getObject(arg1, arg2);
    }

    @Override
    default Object getObject(String arg1) throws SQLException {
        return getWrappedStatement().getObject(arg1);
    }

    @Override
    default <T> T getObject(int arg1, Class<T> arg2) throws SQLException {
        return getWrappedStatement().getObject(arg1, arg2);
    }

    @Override
    default Object getObject(int arg1, Map<String, Class<?>> arg2) throws SQLException {
        return getWrappedStatement().getObject(arg1, arg2);
    }

    @Override
    default Object getObject(int arg1) throws SQLException {
        return getWrappedStatement().getObject(arg1);
    }

    @Override
    default Ref getRef(String arg1) throws SQLException {
        return getWrappedStatement().getRef(arg1);
    }

    @Override
    default Ref getRef(int arg1) throws SQLException {
        return getWrappedStatement().getRef(arg1);
    }

    @Override
    default RowId getRowId(String arg1) throws SQLException {
        return getWrappedStatement().getRowId(arg1);
    }

    @Override
    default RowId getRowId(int arg1) throws SQLException {
        return getWrappedStatement().getRowId(arg1);
    }

    @Override
    default SQLXML getSQLXML(String arg1) throws SQLException {
        return getWrappedStatement().getSQLXML(arg1);
    }

    @Override
    default SQLXML getSQLXML(int arg1) throws SQLException {
        return getWrappedStatement().getSQLXML(arg1);
    }

    @Override
    default short getShort(String arg1) throws SQLException {
        return getWrappedStatement().getShort(arg1);
    }

    @Override
    default short getShort(int arg1) throws SQLException {
        return getWrappedStatement().getShort(arg1);
    }

    /**
     * getString returns null for SQL NULL, so unlike the primitive getters it needs no wasNull
     * check.
     */
    @Override
    default String getString(String arg1) throws SQLException {
        return getWrappedStatement().getString(arg1);
    }

    @Override
    default String getString(int arg1) throws SQLException {
        return getWrappedStatement().getString(arg1);
    }

    /**
     * The time getters follow the same Calendar rule as getDate.
     */
    @Override
    default Time getTime(String arg1, Calendar arg2) throws SQLException {
        return getWrappedStatement().getTime(arg1, arg2);
    }

    @Override
    default Time getTime(String arg1) throws SQLException {
        return getWrappedStatement().getTime(arg1);
    }

    @Override
    default Time getTime(int arg1, Calendar arg2) throws SQLException {
        return getWrappedStatement().getTime(arg1, arg2);
    }

    @Override
    default Time getTime(int arg1) throws SQLException {
        return getWrappedStatement().getTime(arg1);
    }

    @Override
    default Timestamp getTimestamp(String arg1, Calendar arg2) throws SQLException {
        return getWrappedStatement().getTimestamp(arg1, arg2);
    }

    @Override
    default Timestamp getTimestamp(String arg1) throws SQLException {
        return getWrappedStatement().getTimestamp(arg1);
    }

    @Override
    default Timestamp getTimestamp(int arg1, Calendar arg2) throws SQLException {
        return getWrappedStatement().getTimestamp(arg1, arg2);
    }

    @Override
    default Timestamp getTimestamp(int arg1) throws SQLException {
        return getWrappedStatement().getTimestamp(arg1);
    }

    /**
     * The target builds the java.net.URL from the parameter's value; a malformed value ends in the
     * target's SQLException.
     */
    @Override
    default URL getURL(String arg1) throws SQLException {
        return getWrappedStatement().getURL(arg1);
    }

    @Override
    default URL getURL(int arg1) throws SQLException {
        return getWrappedStatement().getURL(arg1);
    }

    /**
     * Each OUT parameter is registered before the statement runs, or the getters above have
     * nothing to read. In this overload the String is the SQL type name, used for user-defined and
     * REF types.
     */
    @Override
    default void registerOutParameter(String arg1, int arg2, String arg3) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2, arg3);
    }

    /**
     * Here the last int is the scale of a NUMERIC or DECIMAL output; for example (p,
     * Types.NUMERIC, 2) keeps two digits after the point.
     */
    @Override
    default void registerOutParameter(String arg1, int arg2, int arg3) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2, arg3);
    }

    /**
     * Without a scale or a type name, those details are left to the target.
     */
    @Override
    default void registerOutParameter(String arg1, int arg2) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2);
    }

    /**
     * The SQLType overloads take a constant such as JDBCType.VARCHAR instead of an int from
     * java.sql.Types. CallableStatement's own default for them throws
     * SQLFeatureNotSupportedException, so a target that lacks them fails the same way through this
     * wrapper.
     */
    @Override
    default void registerOutParameter(String arg1, SQLType arg2, String arg3) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2, arg3);
    }

    @Override
    default void registerOutParameter(String arg1, SQLType arg2, int arg3) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2, arg3);
    }

    @Override
    default void registerOutParameter(String arg1, SQLType arg2) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2);
    }

    /**
     * The positional overloads mirror the named ones above, with the same meaning for each
     * trailing argument.
     */
    @Override
    default void registerOutParameter(int arg1, int arg2, String arg3) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2, arg3);
    }

    @Override
    default void registerOutParameter(int arg1, int arg2, int arg3) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2, arg3);
    }

    @Override
    default void registerOutParameter(int arg1, int arg2) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2);
    }

    @Override
    default void registerOutParameter(int arg1, SQLType arg2, String arg3) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2, arg3);
    }

    @Override
    default void registerOutParameter(int arg1, SQLType arg2, int arg3) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2, arg3);
    }

    @Override
    default void registerOutParameter(int arg1, SQLType arg2) throws SQLException {
        getWrappedStatement().registerOutParameter(arg1, arg2);
    }

    /**
     * Setters by name bind IN parameters. The int and long lengths give how many bytes to read
     * from the stream, and the form without a length reads to the end of the stream.
     */
    @Override
    default void setAsciiStream(String arg1, InputStream arg2, int arg3) throws SQLException {
        getWrappedStatement().setAsciiStream(arg1, arg2, arg3);
    }

    @Override
    default void setAsciiStream(String arg1, InputStream arg2, long arg3) throws SQLException {
        getWrappedStatement().setAsciiStream(arg1, arg2, arg3);
    }

    @Override
    default void setAsciiStream(String arg1, InputStream arg2) throws SQLException {
        getWrappedStatement().setAsciiStream(arg1, arg2);
    }

    @Override
    default void setBigDecimal(String arg1, java.math.BigDecimal arg2) throws SQLException {
        getWrappedStatement().setBigDecimal(arg1, arg2);
    }

    @Override
    default void setBinaryStream(String arg1, InputStream arg2, int arg3) throws SQLException {
        getWrappedStatement().setBinaryStream(arg1, arg2, arg3);
    }

    @Override
    default void setBinaryStream(String arg1, InputStream arg2, long arg3) throws SQLException {
        getWrappedStatement().setBinaryStream(arg1, arg2, arg3);
    }

    @Override
    default void setBinaryStream(String arg1, InputStream arg2) throws SQLException {
        getWrappedStatement().setBinaryStream(arg1, arg2);
    }

    /**
     * The InputStream forms stream bytes into a new BLOB value, while the Blob form binds a Blob
     * object that already exists.
     */
    @Override
    default void setBlob(String arg1, InputStream arg2, long arg3) throws SQLException {
        getWrappedStatement().setBlob(arg1, arg2, arg3);
    }

    @Override
    default void setBlob(String arg1, InputStream arg2) throws SQLException {
        getWrappedStatement().setBlob(arg1, arg2);
    }

    @Override
    default void setBlob(String arg1, Blob arg2) throws SQLException {
        getWrappedStatement().setBlob(arg1, arg2);
    }

    /**
     * Primitive setters cannot express NULL; setNull below is the way to bind one.
     */
    @Override
    default void setBoolean(String arg1, boolean arg2) throws SQLException {
        getWrappedStatement().setBoolean(arg1, arg2);
    }

    @Override
    default void setByte(String arg1, byte arg2) throws SQLException {
        getWrappedStatement().setByte(arg1, arg2);
    }

    /**
     * The caller's array goes to the target as is, with no copy taken here.
     */
    @Override
    default void setBytes(String arg1, byte[] arg2) throws SQLException {
        getWrappedStatement().setBytes(arg1, arg2);
    }

    @Override
    default void setCharacterStream(String arg1, Reader arg2, int arg3) throws SQLException {
        getWrappedStatement().setCharacterStream(arg1, arg2, arg3);
    }

    @Override
    default void setCharacterStream(String arg1, Reader arg2, long arg3) throws SQLException {
        getWrappedStatement().setCharacterStream(arg1, arg2, arg3);
    }

    @Override
    default void setCharacterStream(String arg1, Reader arg2) throws SQLException {
        getWrappedStatement().setCharacterStream(arg1, arg2);
    }

    @Override
    default void setClob(String arg1, Reader arg2, long arg3) throws SQLException {
        getWrappedStatement().setClob(arg1, arg2, arg3);
    }

    @Override
    default void setClob(String arg1, Reader arg2) throws SQLException {
        getWrappedStatement().setClob(arg1, arg2);
    }

    @Override
    default void setClob(String arg1, Clob arg2) throws SQLException {
        getWrappedStatement().setClob(arg1, arg2);
    }

    /**
     * The Calendar gives the time zone the target uses when it stores the Date.
     */
    @Override
    default void setDate(String arg1, Date arg2, Calendar arg3) throws SQLException {
        getWrappedStatement().setDate(arg1, arg2, arg3);
    }

    @Override
    default void setDate(String arg1, Date arg2) throws SQLException {
        getWrappedStatement().setDate(arg1, arg2);
    }

    @Override
    default void setDouble(String arg1, double arg2) throws SQLException {
        getWrappedStatement().setDouble(arg1, arg2);
    }

    @Override
    default void setFloat(String arg1, float arg2) throws SQLException {
        getWrappedStatement().setFloat(arg1, arg2);
    }

    @Override
    default void setInt(String arg1, int arg2) throws SQLException {
        getWrappedStatement().setInt(arg1, arg2);
    }

    @Override
    default void setLong(String arg1, long arg2) throws SQLException {
        getWrappedStatement().setLong(arg1, arg2);
    }

    /**
     * The N setters bind national character data, mirroring getNCharacterStream and getNClob.
     */
    @Override
    default void setNCharacterStream(String arg1, Reader arg2, long arg3) throws SQLException {
        getWrappedStatement().setNCharacterStream(arg1, arg2, arg3);
    }

    @Override
    default void setNCharacterStream(String arg1, Reader arg2) throws SQLException {
        getWrappedStatement().setNCharacterStream(arg1, arg2);
    }

    @Override
    default void setNClob(String arg1, Reader arg2, long arg3) throws SQLException {
        getWrappedStatement().setNClob(arg1, arg2, arg3);
    }

    @Override
    default void setNClob(String arg1, Reader arg2) throws SQLException {
        getWrappedStatement().setNClob(arg1, arg2);
    }

    @Override
    default void setNClob(String arg1, NClob arg2) throws SQLException {
        getWrappedStatement().setNClob(arg1, arg2);
    }

    @Override
    default void setNString(String arg1, String arg2) throws SQLException {
        getWrappedStatement().setNString(arg1, arg2);
    }

    /**
     * setNull needs the parameter's SQL type as an int from java.sql.Types; the String form adds
     * the type name for user-defined and REF types.
     */
    @Override
    default void setNull(String arg1, int arg2, String arg3) throws SQLException {
        getWrappedStatement().setNull(arg1, arg2, arg3);
    }

    @Override
    default void setNull(String arg1, int arg2) throws SQLException {
        getWrappedStatement().setNull(arg1, arg2);
    }

    /**
     * arg3 is the target SQL type. arg4 is the scale for NUMERIC and DECIMAL values, or the length
     * for streams and readers.
     */
    @Override
    default void setObject(String arg1, Object arg2, int arg3, int arg4) throws SQLException {
        getWrappedStatement().setObject(arg1, arg2, arg3, arg4);
    }

    @Override
    default void setObject(String arg1, Object arg2, int arg3) throws SQLException {
        getWrappedStatement().setObject(arg1, arg2, arg3);
    }

    @Override
    default void setObject(String arg1, Object arg2, SQLType arg3, int arg4) throws SQLException {
        getWrappedStatement().setObject(arg1, arg2, arg3, arg4);
    }

    @Override
    default void setObject(String arg1, Object arg2, SQLType arg3) throws SQLException {
        getWrappedStatement().setObject(arg1, arg2, arg3);
    }

    /**
     * Without a type, the target picks the SQL type from the Java class of the value.
     */
    @Override
    default void setObject(String arg1, Object arg2) throws SQLException {
        getWrappedStatement().setObject(arg1, arg2);
    }

    @Override
    default void setRowId(String arg1, RowId arg2) throws SQLException {
        getWrappedStatement().setRowId(arg1, arg2);
    }

    @Override
    default void setSQLXML(String arg1, SQLXML arg2) throws SQLException {
        getWrappedStatement().setSQLXML(arg1, arg2);
    }

    @Override
    default void setShort(String arg1, short arg2) throws SQLException {
        getWrappedStatement().setShort(arg1, arg2);
    }

    @Override
    default void setString(String arg1, String arg2) throws SQLException {
        getWrappedStatement().setString(arg1, arg2);
    }

    @Override
    default void setTime(String arg1, Time arg2, Calendar arg3) throws SQLException {
        getWrappedStatement().setTime(arg1, arg2, arg3);
    }

    @Override
    default void setTime(String arg1, Time arg2) throws SQLException {
        getWrappedStatement().setTime(arg1, arg2);
    }

    /**
     * The Calendar again supplies the time zone the target uses for the stored value.
     */
    @Override
    default void setTimestamp(String arg1, Timestamp arg2, Calendar arg3) throws SQLException {
        getWrappedStatement().setTimestamp(arg1, arg2, arg3);
    }

    @Override
    default void setTimestamp(String arg1, Timestamp arg2) throws SQLException {
        getWrappedStatement().setTimestamp(arg1, arg2);
    }

    @Override
    default void setURL(String arg1, URL arg2) throws SQLException {
        getWrappedStatement().setURL(arg1, arg2);
    }

    /**
     * wasNull reports on the last getter the target itself ran. If a wrapper overrides a getter
     * without reading through the target, wasNull then describes an earlier read.
     */
    @Override
    default boolean wasNull() throws SQLException {
        return getWrappedStatement().wasNull();
    }
}
