/*
 * Binds platform value wrappers to the positional IN parameters of a JDBC PreparedStatement. The
 * nested Default adapter holds one statement. When the wrapper or its value is null, each write
 * binds SQL NULL with a Types code that fits the type; otherwise it binds the value. A LOB either
 * reuses a driver LOB loaded from the database or is copied into a temporary one created on the
 * statement's connection.
 */
package ru.fentetec.platform.core.runtime.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Array;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public interface CoreRuntimePreparedStatementAdapter {

    void writeArray(int column, Array<?, ?, ?> v, String typeName) throws SQLException;

    void writeBlob(int column, Blob v) throws SQLException;

    void writeBoolean(int column, ru.fentetec.platform.core.runtime.type.Boolean v) throws SQLException;

    void writeClob(int column, Clob v) throws SQLException;

    void writeDate(int column, Date v) throws SQLException;

    void writeNumber(int column, ru.fentetec.platform.core.runtime.type.Number v) throws SQLException;

    void writeRaw(int column, Raw v) throws SQLException;

    void writeVarchar2(int column, Varchar2 v) throws SQLException;

    class Default implements CoreRuntimePreparedStatementAdapter {

        /**
         * Every write binds into this statement; the adapter never executes or closes it.
         */
        protected PreparedStatement ps;

        public Default(PreparedStatement ps) {
            this.ps = ps;
        }

        @Override
        public void writeArray(int column, Array<?, ?, ?> v, String typeName) throws SQLException {
            throw new NotImplemented("writeArray(int, Array<?, ?, ?>, String)");
        }

        @Override
        public void writeBlob(int column, Blob v) throws SQLException {
            java.sql.Blob b;

            // Both a null wrapper and a null value lead to a BLOB-typed NULL.
            if (v == null || v.getValue() == null) {
                b = null;
            } else if (v.fromBase().booleanValue()) {
                // A wrapper loaded from the database already holds a driver Blob, so it is bound
                // without copying.
                b = v.getWrappedBlob();
            } else {
                // Otherwise the bytes are copied into a temporary LOB on the statement's
                // connection, starting at position 1, since JDBC LOB positions start at 1.
                b = Blob.createTemporary(ps.getConnection());
                b.setBytes(1, v.getValue());
            }

            if (b == null) {
                ps.setNull(column, Types.BLOB);
            } else {
                ps.setBlob(column, b);
            }
        }

        @Override
        public void writeBoolean(int column, ru.fentetec.platform.core.runtime.type.Boolean v) throws SQLException {
            // Booleans are bound as one-character strings: a true value binds "1" and a false one
            // binds "0". A null wrapper or value binds a CHAR NULL.
            if (v == null || v.getValue() == null) {
                ps.setNull(column, Types.CHAR);
            } else {
                ps.setString(column, v.booleanValue() ? "1" : "0");
            }
        }

        @Override
        public void writeClob(int column, Clob v) throws SQLException {
            java.sql.Clob c;

            if (v == null || v.getValue() == null) {
                c = null;
            } else if (v.fromBase().booleanValue()) {
                // A driver Clob the wrapper already holds is reused as it is.
                c = v.getWrappedClob();
            } else {
                // Otherwise the text goes into a new temporary CLOB from position 1.
                c = Clob.createTemporary(ps.getConnection());
                c.setString(1, v.getValue());
            }

            if (c == null) {
                ps.setNull(column, Types.CLOB);
            } else {
                ps.setClob(column, c);
            }
        }

        @Override
        public void writeDate(int column, Date v) throws SQLException {
            if (v == null || v.getValue() == null) {
                ps.setNull(column, Types.TIMESTAMP);
            } else {
                // The value is bound with setTimestamp, so the time of day is kept along with the
                // date.
                ps.setTimestamp(column, v.getValue());
            }
        }

        @Override
        public void writeNumber(int column, ru.fentetec.platform.core.runtime.type.Number v) throws SQLException {
            if (v == null || v.getValue() == null) {
                ps.setNull(column, Types.NUMERIC);
            } else {
                // The BigDecimal is bound unchanged, so its scale is kept.
                ps.setBigDecimal(column, v.getValue());
            }
        }

        @Override
        public void writeRaw(int column, Raw v) throws SQLException {
            if (v == null || v.getValue() == null) {
                ps.setNull(column, Types.BINARY);
            } else {
                ps.setBytes(column, v.getValue());
            }
        }

        @Override
        public void writeVarchar2(int column, Varchar2 v) throws SQLException {
            if (v == null || v.getValue() == null) {
                // A null string is bound with the CHAR type code.
                ps.setNull(column, Types.CHAR);
            } else {
                ps.setString(column, v.getValue());
            }
        }
    }
}
