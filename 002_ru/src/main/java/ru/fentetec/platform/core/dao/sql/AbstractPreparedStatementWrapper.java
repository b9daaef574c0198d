/*
 * Supplies default bodies for the PreparedStatement methods, so a class implementing this
 * interface only has to provide getWrappedStatement. Each default calls getWrappedStatement once,
 * passes its arguments on unchanged and returns whatever that statement returns, so results and
 * exceptions come straight from the wrapped object. Because the target is fetched on every call,
 * each parameter that is set, batched or cleared lands on whatever statement getWrappedStatement
 * returns at that moment. An implementation that switches targets between a setter and execute
 * therefore leaves the earlier values on the old statement.
 */
package ru.fentetec.platform.core.dao.sql;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Lets a PreparedStatement wrapper pass every call through to getWrappedStatement, overriding
 * only the calls it needs to change. A wrapper that overrides a call can still reach the plain
 * delegation as AbstractPreparedStatementWrapper.super.call().
 */
public interface AbstractPreparedStatementWrapper extends AbstractStatementWrapper, PreparedStatement {

    /**
     * Read again on each call, like AbstractStatementWrapper.getWrappedStatement; it must not
     * return null.
     */
    @Override
    public PreparedStatement getWrappedStatement();

    /**
     * Adds the parameter set currently held by the wrapped statement to that statement's batch;
     * the batch is kept there, so the statement that later runs it must be the same object.
     */
    @Override
    default void addBatch() throws SQLException {
        getWrappedStatement().addBatch();
    }

    @Override
    default void clearParameters() throws SQLException {
        // Parameter values are stored only in the wrapped statement, so clearing them there is the
        // whole effect; this interface holds no copy to clear.
        getWrappedStatement().clearParameters();
    }

    @Override
    default boolean execute() throws SQLException {
        // Returns true when the first result is a ResultSet and false for an update count or no
        // result, exactly as the wrapped statement reports.
        return getWrappedStatement().execute();
    }

    @Override
    default long executeLargeUpdate() throws SQLException {
        // PreparedStatement gives executeLargeUpdate a default body, so without this forward the
        // call would not reach the wrapped statement's own version; the SQLType forms of setObject
        // below are forwarded for the same reason.
        return getWrappedStatement().executeLargeUpdate();
    }

    @Override
    default ResultSet executeQuery() throws SQLException {
        // The ResultSet comes back as the wrapped statement's own object and is not wrapped by
        // this interface.
        return getWrappedStatement().executeQuery();
    }

    @Override
    default int executeUpdate() throws SQLException {
        return getWrappedStatement().executeUpdate();
    }

    @Override
    default ResultSetMetaData getMetaData() throws SQLException {
        return getWrappedStatement().getMetaData();
    }

    @Override
    default ParameterMetaData getParameterMetaData() throws SQLException {
        return getWrappedStatement().getParameterMetaData();
    }

    @Override
    default void setArray(int arg1, Array arg2) throws SQLException {
        // In every setter arg1 is the 1-based placeholder index of the wrapped statement, so
        // setArray(1, a) binds the first question mark; values are forwarded as given, with no
        // conversion or null check here.
        getWrappedStatement().setArray(arg1, arg2);
    }

    @Override
    default void setAsciiStream(int arg1, InputStream arg2, int arg3) throws SQLException {
        // The int-length and long-length overloads are kept apart so the wrapped statement
        // receives the exact overload the caller chose; the stream itself is passed on, not read
        // here.
        getWrappedStatement().setAsciiStream(arg1, arg2, arg3);
    }

    @Override
    default void setAsciiStream(int arg1, InputStream arg2, long arg3) throws SQLException {
        getWrappedStatement().setAsciiStream(arg1, arg2, arg3);
    }

    @Override
    default void setAsciiStream(int arg1, InputStream arg2) throws SQLException {
        getWrappedStatement().setAsciiStream(arg1, arg2);
    }

    @Override
    default void setBigDecimal(int arg1, java.math.BigDecimal arg2) throws SQLException {
        getWrappedStatement().setBigDecimal(arg1, arg2);
    }

    @Override
    default void setBinaryStream(int arg1, InputStream arg2, int arg3) throws SQLException {
        getWrappedStatement().setBinaryStream(arg1, arg2, arg3);
    }

    @Override
    default void setBinaryStream(int arg1, InputStream arg2, long arg3) throws SQLException {
        getWrappedStatement().setBinaryStream(arg1, arg2, arg3);
    }

    @Override
    default void setBinaryStream(int arg1, InputStream arg2) throws SQLException {
        getWrappedStatement().setBinaryStream(arg1, arg2);
    }

    @Override
    default void setBlob(int arg1, InputStream arg2, long arg3) throws SQLException {
        getWrappedStatement().setBlob(arg1, arg2, arg3);
    }

    @Override
    default void setBlob(int arg1, InputStream arg2) throws SQLException {
        getWrappedStatement().setBlob(arg1, arg2);
    }

    @Override
    default void setBlob(int arg1, Blob arg2) throws SQLException {
        getWrappedStatement().setBlob(arg1, arg2);
    }

    @Override
    default void setBoolean(int arg1, boolean arg2) throws SQLException {
        getWrappedStatement().setBoolean(arg1, arg2);
    }

    @Override
    default void setByte(int arg1, byte arg2) throws SQLException {
        getWrappedStatement().setByte(arg1, arg2);
    }

    @Override
    default void setBytes(int arg1, byte[] arg2) throws SQLException {
        getWrappedStatement().setBytes(arg1, arg2);
    }

    @Override
    default void setCharacterStream(int arg1, Reader arg2, int arg3) throws SQLException {
        getWrappedStatement().setCharacterStream(arg1, arg2, arg3);
    }

    @Override
    default void setCharacterStream(int arg1, Reader arg2, long arg3) throws SQLException {
        getWrappedStatement().setCharacterStream(arg1, arg2, arg3);
    }

    @Override
    default void setCharacterStream(int arg1, Reader arg2) throws SQLException {
        getWrappedStatement().setCharacterStream(arg1, arg2);
    }

    @Override
    default void setClob(int arg1, Reader arg2, long arg3) throws SQLException {
        getWrappedStatement().setClob(arg1, arg2, arg3);
    }

    @Override
    default void setClob(int arg1, Reader arg2) throws SQLException {
        getWrappedStatement().setClob(arg1, arg2);
    }

    @Override
    default void setClob(int arg1, Clob arg2) throws SQLException {
        getWrappedStatement().setClob(arg1, arg2);
    }

    @Override
    default void setDate(int arg1, Date arg2, Calendar arg3) throws SQLException {
        // The Calendar goes along with the value so the wrapped statement builds the date in that
        // calendar's time zone; the two-argument form below leaves that choice to the wrapped
        // statement.
        getWrappedStatement().setDate(arg1, arg2, arg3);
    }

    @Override
    default void setDate(int arg1, Date arg2) throws SQLException {
        getWrappedStatement().setDate(arg1, arg2);
    }

    @Override
    default void setDouble(int arg1, double arg2) throws SQLException {
        getWrappedStatement().setDouble(arg1, arg2);
    }

    @Override
    default void setFloat(int arg1, float arg2) throws SQLException {
        getWrappedStatement().setFloat(arg1, arg2);
    }

    @Override
    default void setInt(int arg1, int arg2) throws SQLException {
        getWrappedStatement().setInt(arg1, arg2);
    }

    @Override
    default void setLong(int arg1, long arg2) throws SQLException {
        getWrappedStatement().setLong(arg1, arg2);
    }

    @Override
    default void setNCharacterStream(int arg1, Reader arg2, long arg3) throws SQLException {
        getWrappedStatement().setNCharacterStream(arg1, arg2, arg3);
    }

    @Override
    default void setNCharacterStream(int arg1, Reader arg2) throws SQLException {
        getWrappedStatement().setNCharacterStream(arg1, arg2);
    }

    @Override
    default void setNClob(int arg1, Reader arg2, long arg3) throws SQLException {
        getWrappedStatement().setNClob(arg1, arg2, arg3);
    }

    @Override
    default void setNClob(int arg1, Reader arg2) throws SQLException {
        getWrappedStatement().setNClob(arg1, arg2);
    }

    @Override
    default void setNClob(int arg1, NClob arg2) throws SQLException {
        getWrappedStatement().setNClob(arg1, arg2);
    }

    @Override
    default void setNString(int arg1, String arg2) throws SQLException {
        getWrappedStatement().setNString(arg1, arg2);
    }

    @Override
    default void setNull(int arg1, int arg2, String arg3) throws SQLException {
        // arg3 is the SQL type name used for user-defined and REF types; each setNull form goes to
        // the matching overload on the wrapped statement.
        getWrappedStatement().setNull(arg1, arg2, arg3);
    }

    @Override
    default void setNull(int arg1, int arg2) throws SQLException {
        getWrappedStatement().setNull(arg1, arg2);
    }

    @Override
    default void setObject(int arg1, Object arg2, int arg3, int arg4) throws SQLException {
        getWrappedStatement().setObject(arg1, arg2, arg3, arg4);
    }

    @Override
    default void setObject(int arg1, Object arg2, int arg3) throws SQLException {
        getWrappedStatement().setObject(arg1, arg2, arg3);
    }

    @Override
    default void setObject(int arg1, Object arg2, SQLType arg3, int arg4) throws SQLException {
        // arg4 is the scale or length, as in the int-type form above; the SQLType is handed on
        // unchanged.
        getWrappedStatement().setObject(arg1, arg2, arg3, arg4);
    }

    @Override
    default void setObject(int arg1, Object arg2, SQLType arg3) throws SQLException {
        getWrappedStatement().setObject(arg1, arg2, arg3);
    }

    @Override
    default void setObject(int arg1, Object arg2) throws SQLException {
        getWrappedStatement().setObject(arg1, arg2);
    }

    @Override
    default void setRef(int arg1, Ref arg2) throws SQLException {
        getWrappedStatement().setRef(arg1, arg2);
    }

    @Override
    default void setRowId(int arg1, RowId arg2) throws SQLException {
        getWrappedStatement().setRowId(arg1, arg2);
    }

    @Override
    default void setSQLXML(int arg1, SQLXML arg2) throws SQLException {
        getWrappedStatement().setSQLXML(arg1, arg2);
    }

    @Override
    default void setShort(int arg1, short arg2) throws SQLException {
        getWrappedStatement().setShort(arg1, arg2);
    }

    @Override
    default void setString(int arg1, String arg2) throws SQLException {
        getWrappedStatement().setString(arg1, arg2);
    }

    @Override
    default void setTime(int arg1, Time arg2, Calendar arg3) throws SQLException {
        getWrappedStatement().setTime(arg1, arg2, arg3);
    }

    @Override
    default void setTime(int arg1, Time arg2) throws SQLException {
        getWrappedStatement().setTime(arg1, arg2);
    }

    @Override
    default void setTimestamp(int arg1, Timestamp arg2, Calendar arg3) throws SQLException {
        getWrappedStatement().setTimestamp(arg1, arg2, arg3);
    }

    @Override
    default void setTimestamp(int arg1, Timestamp arg2) throws SQLException {
        getWrappedStatement().setTimestamp(arg1, arg2);
    }

    @Override
    default void setURL(int arg1, URL arg2) throws SQLException {
        getWrappedStatement().setURL(arg1, arg2);
    }

    @Override
    default void setUnicodeStream(int arg1, InputStream arg2, int arg3) throws SQLException {
        // Deprecated in PreparedStatement but still part of that interface, so it is forwarded
        // like every other setter.
        getWrappedStatement().setUnicodeStream(arg1, arg2, arg3);
    }
}
