/*
 * Wraps a JDBC PreparedStatement for Oracle and adds three things on top of plain delegation.
 * First, Blob and Clob parameters are bound and then recorded in the inherited temporary-LOB maps,
 * so OracleStatementWrapper.close can free them. Second, addBatch and executeBatch toggle a batch
 * flag that decides whether a newly bound LOB replaces or joins the LOBs already tracked for that
 * index. Third, once registerReturnParameter has been called, executeQuery runs the statement as
 * an update and returns Oracle's return result set. unwrap can also hand out an adapter that binds
 * platform arrays as Oracle ARRAY values.
 */
package ru.fentetec.platform.core.oracle.runtime.sql;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import ru.fentetec.platform.core.dao.sql.AbstractPreparedStatementWrapper;
import ru.fentetec.platform.core.dao.sql.DMLReturningStatement;
import ru.fentetec.platform.core.runtime.sql.CoreRuntimePreparedStatementAdapter;
import ru.fentetec.platform.core.runtime.type.Array;

public class OraclePreparedStatementWrapper extends OracleStatementWrapper implements AbstractPreparedStatementWrapper, DMLReturningStatement {

    /**
     * Set by addBatch and cleared by executeBatch; its value at each setBlob or setClob call goes
     * to TemporaryLobMap.put, which appends in batch mode and replaces otherwise.
     */
    protected boolean isBatch = false;

    /**
     * Becomes true on the first registerReturnParameter call and makes executeQuery run the
     * statement as an update.
     */
    private boolean dmlReturning = false;

    /**
     * Row count from the last executeQuery that ran in DML-returning mode; it stays 0 until such a
     * call.
     */
    private int dmlReturningRows = 0;

    private PreparedStatement statement;

    /**
     * Built fresh on each unwrap(CoreRuntimePreparedStatementAdapter.class) call and tied to this
     * wrapper instance, so array binds go through the wrapper.
     */
    private class CoreRuntimeAdapter extends CoreRuntimePreparedStatementAdapter.Default {
        public CoreRuntimeAdapter() {
            super(OraclePreparedStatementWrapper.this);
        }

        @Override
        public void writeArray(int column, Array<?, ?, ?> value, String typeName) throws SQLException {
            java.sql.Array sqlArray;
            // A null reference and a value that reports SQL null both take the else branch, so
            // both bind a NULL of type ARRAY.
            if (value != null && !value.isNull_booleanValue()) {
                // The collection type is looked up by typeName on the statement's connection on
                // every call, and the elements come from value.toArray().
                ArrayDescriptor desc = new ArrayDescriptor(typeName, ps.getConnection());
                sqlArray = new ARRAY(desc, ps.getConnection(), value.toArray());
            } else {
                sqlArray = null;
            }
            if (sqlArray == null) {
                ps.setNull(column, Types.ARRAY);
            } else {
                ps.setArray(column, sqlArray);
            }
        }
    }

    public OraclePreparedStatementWrapper(PreparedStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public void addBatch() throws SQLException {
        // The flag is raised before delegating, so from the first addBatch onward LOBs bound for
        // later rows accumulate under their index instead of freeing the LOB bound for the
        // previous row.
        isBatch = true;
        AbstractPreparedStatementWrapper.super.addBatch();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // Lowering the flag again means the next non-batch bind at an index frees every LOB
        // gathered there during the batch.
        isBatch = false;
        return super.executeBatch();
    }

    @Override
    public PreparedStatement getWrappedStatement() {
        return statement;
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        statement.setBlob(parameterIndex, x);
        // Registration runs after a successful bind, so a LOB whose bind threw is never tracked.
        registerTemporaryBlob(parameterIndex, x);
    }

    protected void registerTemporaryBlob(int parameterIndex, Blob x) throws SQLException {
        try {
            // The cast to the Oracle BLOB class throws for other Blob implementations; that
            // exception is swallowed, so such blobs and non-temporary ones are simply not tracked.
            if (x != null && ((BLOB) x).isTemporary()) {
                temporaryBlobs.put(parameterIndex, x, isBatch);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        statement.setClob(parameterIndex, x);
        registerTemporaryClob(parameterIndex, x);
    }

    protected void registerTemporaryClob(int parameterIndex, Clob x) throws SQLException {
        try {
            if (x != null && ((CLOB) x).isTemporary()) {
                temporaryClobs.put(parameterIndex, x, isBatch);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        // The Time's milliseconds become a Timestamp, which is bound with target type DATE.
        statement.setObject(parameterIndex, new java.sql.Timestamp(x.getTime()), Types.DATE);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Both this class and DMLReturningStatement resolve to this wrapper; the adapter interface
        // is also reported here and yields a new CoreRuntimeAdapter in unwrap.
        if (iface.equals(OraclePreparedStatementWrapper.class) || iface.equals(DMLReturningStatement.class)) {
            return true;
        } else if (iface.equals(CoreRuntimePreparedStatementAdapter.class)) {
            return true;
        } else {
            return super.isWrapperFor(iface);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.equals(OraclePreparedStatementWrapper.class) || iface.equals(DMLReturningStatement.class)) {
            return iface.cast(this);
        } else if (iface.equals(CoreRuntimePreparedStatementAdapter.class)) {
            return iface.cast(new CoreRuntimeAdapter());
        } else {
            return super.unwrap(iface);
        }
    }


    @Override
    public ResultSet executeQuery() throws SQLException {
        // registerReturnParameter must be called before this method. The update count is saved for
        // getReturnRowsCount, and the rows come from the Oracle statement's return result set.
        if (dmlReturning) {
            dmlReturningRows = AbstractPreparedStatementWrapper.super.executeUpdate();
            return unwrap(OraclePreparedStatement.class).getReturnResultSet();
        }

        return AbstractPreparedStatementWrapper.super.executeQuery();
    }

    @Override
    public void registerReturnParameter(int index, int type) throws SQLException {
        this.dmlReturning = true;
        // unwrap finds no match for OraclePreparedStatement here and hands the request to the
        // superclass.
        unwrap(OraclePreparedStatement.class).registerReturnParameter(index, type);
    }

    @Override
    public int getReturnRowsCount() {
        return dmlReturningRows;
    }
}
