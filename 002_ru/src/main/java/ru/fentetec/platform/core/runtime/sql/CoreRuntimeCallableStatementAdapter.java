/*
 * Connects the platform's value wrappers to a JDBC CallableStatement. The read methods take a
 * parameter by index or by name and assign it into a wrapper the caller supplies. The write
 * methods bind a wrapper to a named parameter. registerOutParameter turns a wrapper class into a
 * java.sql.Types code through getSqlTypeOf. The nested Default implementation holds one statement
 * and passes every call to it, binding SQL NULL with setNull and the type code that fits the
 * wrapper. As JDBC requires, OUT parameters are registered before the statement runs and read only
 * after it has run.
 */
package ru.fentetec.platform.core.runtime.sql;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.NClob;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Every method fills or reads a wrapper the caller passes in and returns nothing; JDBC failures
 * reach the caller as SQLException, unchanged.
 */
public interface CoreRuntimeCallableStatementAdapter {

    void readBlob(int column, Blob v) throws SQLException;

    void readBoolean(int column, ru.fentetec.platform.core.runtime.type.Boolean v) throws SQLException;

    void readClob(int column, Clob v) throws SQLException;

    void readNClob(int column, NClob v) throws SQLException;

    void readDate(int column, Date v) throws SQLException;

    void readNumber(int column, ru.fentetec.platform.core.runtime.type.Number v) throws SQLException;

    void readRaw(int column, Raw v) throws SQLException;

    void readVarchar2(int column, Varchar2 v) throws SQLException;

    void readBoolean(String column, ru.fentetec.platform.core.runtime.type.Boolean v) throws SQLException;

    void readDate(String column, Date v) throws SQLException;

    void readNumber(String column, ru.fentetec.platform.core.runtime.type.Number v) throws SQLException;

    void readVarchar2(String column, Varchar2 v) throws SQLException;

    void registerOutParameter(int column, Class<?> type) throws SQLException;

    void registerOutParameter(int column, Class<?> type, String typeName) throws SQLException;

    void registerOutParameter(String column, Class<?> type) throws SQLException;

    void registerOutParameter(String column, Class<?> type, String typeName) throws SQLException;

    void writeBlob(String column, Blob v) throws SQLException;

    void writeClob(String column, Clob v) throws SQLException;

    void writeDate(String column, Date v) throws SQLException;

    void writeNumber(String column, ru.fentetec.platform.core.runtime.type.Number v) throws SQLException;

    void writeRaw(String column, Raw v) throws SQLException;

    void writeVarchar2(String column, Varchar2 v) throws SQLException;

    class Default implements CoreRuntimeCallableStatementAdapter {

        /**
         * Every method of the adapter works on this one statement. It is protected, so subclasses
         * can reach it. The adapter never executes or closes it.
         */
        protected CallableStatement cs;

        public Default(CallableStatement cs) {
            this.cs = cs;
        }

        @Override
        public void readBlob(int column, Blob v) throws SQLException {
            // The driver's Blob, or null for SQL NULL, goes straight to the wrapper; this method
            // copies no bytes itself.
            v.assign(cs.getBlob(column));
        }

        @Override
        public void readBoolean(int column, ru.fentetec.platform.core.runtime.type.Boolean v) throws SQLException {
            // getBoolean returns false for SQL NULL. So wasNull must be checked right after it,
            // before any other get, to tell a stored false apart from NULL, which is assigned as
            // Boolean.NULL.
            boolean b = cs.getBoolean(column);
            if (cs.wasNull()) {
                v.assign(ru.fentetec.platform.core.runtime.type.Boolean.NULL);
            } else {
                v.assign(b);
            }
        }

        @Override
        public void readClob(int column, Clob v) throws SQLException {
            v.assign(cs.getClob(column));
        }

        @Override
        public void readDate(int column, Date v) throws SQLException {
            // The value is read as a Timestamp so the time of day is kept, matching the TIMESTAMP
            // code that getSqlTypeOf gives Date.
            v.assign(cs.getTimestamp(column));
        }

        @Override
        public void readNumber(int column, ru.fentetec.platform.core.runtime.type.Number v) throws SQLException {
            // BigDecimal keeps the exact precision and scale of a NUMERIC value; it is null on SQL
            // NULL.
            v.assign(cs.getBigDecimal(column));
        }

        @Override
        public void readRaw(int column, Raw v) throws SQLException {
            v.assign(cs.getBytes(column));
        }

        @Override
        public void readVarchar2(int column, Varchar2 v) throws SQLException {
            v.assign(cs.getString(column));
        }

        @Override
        public void readBoolean(String column, ru.fentetec.platform.core.runtime.type.Boolean v) throws SQLException {
            // Same NULL check as the index form: wasNull must follow getBoolean at once.
            boolean b = cs.getBoolean(column);
            if (cs.wasNull()) {
                v.assign(ru.fentetec.platform.core.runtime.type.Boolean.NULL);
            } else {
                v.assign(b);
            }
        }

        @Override
        public void readDate(String column, Date v) throws SQLException {
            v.assign(cs.getTimestamp(column));
        }

        @Override
        public void readNumber(String column, ru.fentetec.platform.core.runtime.type.Number v) throws SQLException {
            v.assign(cs.getBigDecimal(column));
        }

        @Override
        public void readVarchar2(String column, Varchar2 v) throws SQLException {
            v.assign(cs.getString(column));
        }

        @Override
        public void registerOutParameter(int column, Class<?> type) throws SQLException {
            // The wrapper class becomes a Types code; any class that getSqlTypeOf does not list
            // registers as Types.NULL.
            cs.registerOutParameter(column, getSqlTypeOf(type));
        }

        @Override
        public void registerOutParameter(int column, Class<?> type, String typeName) throws SQLException {
            // typeName is passed on with the mapped code, for parameters whose SQL type must be
            // given by name.
            cs.registerOutParameter(column, getSqlTypeOf(type), typeName);
        }

        @Override
        public void registerOutParameter(String column, Class<?> type) throws SQLException {
            cs.registerOutParameter(column, getSqlTypeOf(type));
        }

        @Override
        public void registerOutParameter(String column, Class<?> type, String typeName) throws SQLException {
            cs.registerOutParameter(column, getSqlTypeOf(type), typeName);
        }

        @Override
        public void writeBlob(String column, Blob v) throws SQLException {
            java.sql.Blob b;

            // Both a missing wrapper and a wrapper with no value bind SQL NULL of type BLOB.
            if (v == null || v.getValue() == null) {
                b = null;
            } else if (v.fromBase().booleanValue()) {
                b = v.getWrappedBlob();
            } else {
                // Otherwise a temporary LOB is created on the statement's own connection, and the
                // bytes are written from position 1, because JDBC LOB positions start at 1.
                b = Blob.createTemporary(cs.getConnection());
                b.setBytes(1, v.getValue());
            }

            if (b == null) {
                cs.setNull(column, Types.BLOB);
            } else {
                cs.setBlob(column, b);
            }
        }

        @Override
        public void writeClob(String column, Clob v) throws SQLException {
            java.sql.Clob c;

            if (v == null || v.getValue() == null) {
                c = null;
            } else if (v.fromBase().booleanValue()) {
                // A driver Clob the wrapper already holds is reused.
                c = v.getWrappedClob();
            } else {
                // Otherwise the text is copied into a new temporary CLOB from position 1.
                c = Clob.createTemporary(cs.getConnection());
                c.setString(1, v.getValue());
            }

            if (c == null) {
                cs.setNull(column, Types.CLOB);
            } else {
                cs.setClob(column, c);
            }
        }

        @Override
        public void writeDate(String column, Date v) throws SQLException {
            if (v == null || v.getValue() == null) {
                cs.setNull(column, Types.TIMESTAMP);
            } else {
                // The value is bound with setTimestamp, so the time part is kept.
                cs.setTimestamp(column, v.getValue());
            }
        }

        @Override
        public void writeNumber(String column, ru.fentetec.platform.core.runtime.type.Number v) throws SQLException {
            if (v == null || v.getValue() == null) {
                cs.setNull(column, Types.NUMERIC);
            } else {
                cs.setBigDecimal(column, v.getValue());
            }
        }

        @Override
        public void writeRaw(String column, Raw v) throws SQLException {
            if (v == null || v.getValue() == null) {
                // Raw uses BINARY both here and in getSqlTypeOf.
                cs.setNull(column, Types.BINARY);
            } else {
                cs.setBytes(column, v.getValue());
            }
        }

        @Override
        public void writeVarchar2(String column, Varchar2 v) throws SQLException {
            if (v == null || v.getValue() == null) {
                cs.setNull(column, Types.CHAR);
            } else {
                cs.setString(column, v.getValue());
            }
        }

        /**
         * Matches the exact class by identity, in the order listed. A subclass of a wrapper, or
         * null, does not match and gives Types.NULL. For example, Varchar2.class gives VARCHAR and
         * Date.class gives TIMESTAMP. Boolean gives CHAR, the same code
         * CoreRuntimePreparedStatementAdapter uses when it binds a Boolean as "1" or "0".
         */
        protected int getSqlTypeOf(Class<?> type) {
            if (type == Varchar2.class) {
                return Types.VARCHAR;
            }
            if (type == ru.fentetec.platform.core.runtime.type.Boolean.class) {
                return Types.CHAR;
            }
            if (type == ru.fentetec.platform.core.runtime.type.Number.class) {
                return Types.NUMERIC;
            }
            if (type == Raw.class) {
                return Types.BINARY;
            }
            if (type == Clob.class) {
                return Types.CLOB;
            }
            if (type == Blob.class) {
                return Types.BLOB;
            }
            if (type == Date.class) {
                return Types.TIMESTAMP;
            }
            if (type == NClob.class) {
                return Types.NCLOB;
            }
            return Types.NULL;
        }

        @Override
        public void readNClob(int column, NClob v) throws SQLException {
            // NCLOB is read by index only; the driver object, or null for SQL NULL, goes straight
            // to the wrapper.
            v.assign(cs.getNClob(column));
        }
    }

}
