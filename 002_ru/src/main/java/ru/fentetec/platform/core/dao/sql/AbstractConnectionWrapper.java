/*
 * Gives wrappers of a JDBC Connection a base class in which each Connection method forwards to the
 * connection held in inner. Each call passes the same arguments and returns or throws whatever
 * inner does. Only unwrap and isWrapperFor do work of their own: they ask answersFor whether the
 * requested type is one of the interfaces fixed at construction that this object really
 * implements. Only when it is not do they pass the question on to inner. State is just those two
 * fields, and inner is read on each call, so it must be set before any method other than the
 * constructor runs or that call fails with NullPointerException.
 */
package ru.fentetec.platform.core.dao.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.ShardingKey;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Delegates every Connection call to the inner connection, so a wrapper overrides only the calls
 * it changes. The interfaces named at construction are answered by the wrapper itself: unwrap to
 * one of them returns this wrapper, any other type is asked of the inner connection, so wrappers
 * can be nested and unwrapped through each layer.
 */
public abstract class AbstractConnectionWrapper implements Connection {

    /**
     * The wrapped connection. Subclasses may replace it (HibernateConnectionWrapper starts with
     * null and sets it later); every call reads the field at that moment.
     */
    protected Connection inner;

    /**
     * Fixed at construction and never changed afterwards; answersFor scans it in order and stops
     * at the first match, so duplicates or a different order give the same answers.
     */
    private final List<Class<?>> wrapperInterfaces;

    protected AbstractConnectionWrapper(Connection inner, Class<?>... wrapperInterfaces) {
        this.inner = inner;
        // The varargs array is cloned so a caller that keeps and later edits its array cannot
        // change which interfaces this wrapper answers for; a null array becomes an empty list,
        // and then every unwrap and isWrapperFor goes straight to inner.
        this.wrapperInterfaces = wrapperInterfaces == null ? List.of() : Arrays.asList(wrapperInterfaces.clone());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Example: a wrapper built with X.class, where X extends Connection and the wrapper
        // implements X, answers true for X and for Connection itself without asking inner.
        if (answersFor(iface)) {
            return true;
        }
        return inner.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (answersFor(iface)) {
            // The cast cannot fail, because answersFor has already checked iface.isInstance(this);
            // asking for Connection.class on a wrapper that declared a Connection subtype returns
            // this outermost layer, not the driver connection.
            return iface.cast(this);
        }
        // Any other type goes one layer down; with nested wrappers each layer repeats this, so the
        // request ends at the first layer that answers for it, or at the driver.
        return inner.unwrap(iface);
    }

    /**
     * True when iface is one of the declared interfaces (or a supertype of one) and this wrapper
     * really is of that type.
     */
    private boolean answersFor(Class<?> iface) {
        // Checked first so that a declared interface this class does not implement is never
        // answered here, which is what keeps the cast in unwrap from failing.
        if (!iface.isInstance(this)) {
            return false;
        }
        for (Class<?> declared : wrapperInterfaces) {
            // isAssignableFrom makes supertypes match too: with X declared, asking for Object,
            // Connection or X returns true, while asking for a subtype of X does not.
            if (iface.isAssignableFrom(declared)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void abort(Executor arg1) throws SQLException {
        inner.abort(arg1);
    }

    @Override
    public void beginRequest() throws SQLException {
        // Connection gives beginRequest a default body, so without this override the call would
        // stop at the wrapper instead of reaching inner; endRequest and the sharding-key methods
        // below are forwarded for the same reason.
        inner.beginRequest();
    }

    @Override
    public void clearWarnings() throws SQLException {
        inner.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        // Only forwards: the wrapper keeps no closed flag, so isClosed and any later call reflect
        // the inner connection alone.
        inner.close();
    }

    @Override
    public void commit() throws SQLException {
        // Transaction state such as auto-commit, savepoints and isolation level lives only on
        // inner; the wrapper passes each call through in the caller's order and keeps no
        // bookkeeping of its own.
        inner.commit();
    }

    @Override
    public Array createArrayOf(String arg1, Object[] arg2) throws SQLException {
        return inner.createArrayOf(arg1, arg2);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return inner.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return inner.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return inner.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return inner.createSQLXML();
    }

    @Override
    public Statement createStatement() throws SQLException {
        // The statement returned is the inner connection's own object and is not wrapped here; a
        // subclass that must see statements has to override each createStatement, prepareStatement
        // and prepareCall overload.
        return inner.createStatement();
    }

    @Override
    public Statement createStatement(int arg1, int arg2, int arg3) throws SQLException {
        return inner.createStatement(arg1, arg2, arg3);
    }

    @Override
    public Statement createStatement(int arg1, int arg2) throws SQLException {
        return inner.createStatement(arg1, arg2);
    }

    @Override
    public Struct createStruct(String arg1, Object[] arg2) throws SQLException {
        return inner.createStruct(arg1, arg2);
    }

    @Override
    public void endRequest() throws SQLException {
        inner.endRequest();
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return inner.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return inner.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return inner.getClientInfo();
    }

    @Override
    public String getClientInfo(String arg1) throws SQLException {
        return inner.getClientInfo(arg1);
    }

    @Override
    public int getHoldability() throws SQLException {
        return inner.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return inner.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return inner.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return inner.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return inner.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return inner.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return inner.getWarnings();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return inner.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return inner.isReadOnly();
    }

    @Override
    public boolean isValid(int arg1) throws SQLException {
        return inner.isValid(arg1);
    }

    @Override
    public String nativeSQL(String arg1) throws SQLException {
        return inner.nativeSQL(arg1);
    }

    @Override
    public CallableStatement prepareCall(String arg1, int arg2, int arg3, int arg4) throws SQLException {
        return inner.prepareCall(arg1, arg2, arg3, arg4);
    }

    @Override
    public CallableStatement prepareCall(String arg1, int arg2, int arg3) throws SQLException {
        return inner.prepareCall(arg1, arg2, arg3);
    }

    @Override
    public CallableStatement prepareCall(String arg1) throws SQLException {
        return inner.prepareCall(arg1);
    }

    @Override
    public PreparedStatement prepareStatement(String arg1, int[] arg2) throws SQLException {
        return inner.prepareStatement(arg1, arg2);
    }

    @Override
    public PreparedStatement prepareStatement(String arg1, String[] arg2) throws SQLException {
        return inner.prepareStatement(arg1, arg2);
    }

    @Override
    public PreparedStatement prepareStatement(String arg1, int arg2, int arg3, int arg4) throws SQLException {
        return inner.prepareStatement(arg1, arg2, arg3, arg4);
    }

    @Override
    public PreparedStatement prepareStatement(String arg1, int arg2, int arg3) throws SQLException {
        return inner.prepareStatement(arg1, arg2, arg3);
    }

    @Override
    public PreparedStatement prepareStatement(String arg1, int arg2) throws SQLException {
        return inner.prepareStatement(arg1, arg2);
    }

    @Override
    public PreparedStatement prepareStatement(String arg1) throws SQLException {
        return inner.prepareStatement(arg1);
    }

    @Override
    public void releaseSavepoint(Savepoint arg1) throws SQLException {
        inner.releaseSavepoint(arg1);
    }

    @Override
    public void rollback() throws SQLException {
        inner.rollback();
    }

    @Override
    public void rollback(Savepoint arg1) throws SQLException {
        // The savepoint is handed on unchanged, so it must be one that inner issued; setSavepoint
        // here returns inner's own object, which meets that.
        inner.rollback(arg1);
    }

    @Override
    public void setAutoCommit(boolean arg1) throws SQLException {
        inner.setAutoCommit(arg1);
    }

    @Override
    public void setCatalog(String arg1) throws SQLException {
        inner.setCatalog(arg1);
    }

    @Override
    public void setClientInfo(String arg1, String arg2) throws SQLClientInfoException {
        // Declared with SQLClientInfoException, as Connection declares it, so the inner call's
        // exception passes out unchanged.
        inner.setClientInfo(arg1, arg2);
    }

    @Override
    public void setClientInfo(Properties arg1) throws SQLClientInfoException {
        inner.setClientInfo(arg1);
    }

    @Override
    public void setHoldability(int arg1) throws SQLException {
        inner.setHoldability(arg1);
    }

    @Override
    public void setNetworkTimeout(Executor arg1, int arg2) throws SQLException {
        inner.setNetworkTimeout(arg1, arg2);
    }

    @Override
    public void setReadOnly(boolean arg1) throws SQLException {
        inner.setReadOnly(arg1);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return inner.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String arg1) throws SQLException {
        return inner.setSavepoint(arg1);
    }

    @Override
    public void setSchema(String arg1) throws SQLException {
        inner.setSchema(arg1);
    }

    @Override
    public void setShardingKey(ShardingKey arg1, ShardingKey arg2) throws SQLException {
        inner.setShardingKey(arg1, arg2);
    }

    @Override
    public void setShardingKey(ShardingKey arg1) throws SQLException {
        inner.setShardingKey(arg1);
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey arg1, int arg2) throws SQLException {
        // Forwarded for the reason given at beginRequest; arg2 is the timeout in seconds, passed
        // straight to inner along with the key.
        return inner.setShardingKeyIfValid(arg1, arg2);
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey arg1, ShardingKey arg2, int arg3) throws SQLException {
        return inner.setShardingKeyIfValid(arg1, arg2, arg3);
    }

    @Override
    public void setTransactionIsolation(int arg1) throws SQLException {
        inner.setTransactionIsolation(arg1);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> arg1) throws SQLException {
        inner.setTypeMap(arg1);
    }
}
