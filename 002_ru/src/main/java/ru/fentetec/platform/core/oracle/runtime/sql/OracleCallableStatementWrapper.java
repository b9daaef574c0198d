/*
 * Wraps a CallableStatement for the Oracle driver and passes calls through to the wrapped
 * statement. LOBs read from OUT parameters or bound by name are recorded in the inherited
 * temporaryBlobs and temporaryClobs collections, with the inherited isBatch flag, when the driver
 * reports them temporary. unwrap and isWrapperFor also expose a
 * CoreRuntimeCallableStatementAdapter built over this wrapper.
 */
package ru.fentetec.platform.core.oracle.runtime.sql;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import ru.fentetec.platform.core.dao.sql.AbstractCallableStatementWrapper;
import ru.fentetec.platform.core.runtime.sql.CoreRuntimeCallableStatementAdapter;

/**
 * 
 * CallableStatement which implements additional interfaces. 
 *
 */
public class OracleCallableStatementWrapper 
extends OraclePreparedStatementWrapper 
implements AbstractCallableStatementWrapper {
	
	/**
	 * Non-static inner class, so each adapter is bound to its enclosing wrapper through
	 * OracleCallableStatementWrapper.this.
	 */
	private class CoreRuntimeAdapter extends CoreRuntimeCallableStatementAdapter.Default {
		public CoreRuntimeAdapter() {
			super(OracleCallableStatementWrapper.this);
		}
	}
	
	/**
	 * The same object given to the superclass, kept under its CallableStatement type so that
	 * callable-only methods such as getBlob(String) can be called directly.
	 */
	private CallableStatement statement;

	public OracleCallableStatementWrapper(CallableStatement statement) {
		super(statement);
		this.statement = statement;
	}
	
	@Override
	public CallableStatement getWrappedStatement() {
		return statement;
	}

	@Override
	public Blob getBlob(int parameterIndex) 
			throws SQLException {
		// The OUT parameter value is fetched first, then handed to registration, and only then
		// returned to the caller.
		Blob blob = statement.getBlob(parameterIndex);
		registerTemporaryBlob(parameterIndex, blob);
		return blob;
	}

	@Override
	public Blob getBlob(String parameterName) 
			throws SQLException {
		Blob blob = statement.getBlob(parameterName);
		registerTemporaryBlob(parameterName, blob);
		return blob;
	}

	@Override
	public Clob getClob(int parameterIndex) 
			throws SQLException {
		Clob clob = statement.getClob(parameterIndex);
		registerTemporaryClob(parameterIndex, clob);
		return clob;
	}
	
	@Override
	public Clob getClob(String parameterName) 
			throws SQLException {
		Clob clob = statement.getClob(parameterName);
		registerTemporaryClob(parameterName, clob);
		return clob;
	}

	@Override
	public void setBlob(String parameterName, Blob blob) 
			throws SQLException {
		statement.setBlob(parameterName, blob);
		registerTemporaryBlob(parameterName, blob);
	}
	
	private void registerTemporaryBlob(String parameterName, Blob blob) 
			throws SQLException {
		try {
			// A blob that is not an oracle.sql.BLOB raises ClassCastException at this cast; the
			// catch absorbs it, so such a blob is left unrecorded.
			if (blob != null && ((BLOB) blob).isTemporary())
				temporaryBlobs.put(parameterName, blob, isBatch);
		} catch (Exception ex) {
			// ignore any exception, all we need is registering temporary blob in statement
		}
	}
	
	@Override
	public void setClob(String parameterName, Clob clob) 
			throws SQLException {
		statement.setClob(parameterName, clob);
		registerTemporaryClob(parameterName, clob);
	}
	
	private void registerTemporaryClob(String parameterName, Clob clob) 
			throws SQLException {
		try {
			if (clob != null && ((CLOB) clob).isTemporary())
				temporaryClobs.put(parameterName, clob, isBatch);
		} catch (Exception ex) {
			// ignore any exception, all we need is registering temporary clob in statement
		}
	}
	
	@Override
	public void setTime(String parameterName, Time x) 
			throws SQLException {
		// Converts to Timestamp from the millisecond value and binds it as Types.DATE, so the date
		// part carried in those milliseconds is sent too; x must be non-null because getTime is
		// called first.
		statement.setObject(parameterName, new Timestamp(x.getTime()), Types.DATE);
	}
	
    @Override
    public boolean isWrapperFor(Class<?> iface) 
    		throws SQLException {
        if (iface.equals(CoreRuntimeCallableStatementAdapter.class))
            return true;
        else
            return super.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) 
    		throws SQLException {
        // Each call builds a fresh adapter rather than returning a shared one.
        if (iface.equals(CoreRuntimeCallableStatementAdapter.class))
            return iface.cast(new CoreRuntimeAdapter());
        else
            return super.unwrap(iface);
    }
	
}
