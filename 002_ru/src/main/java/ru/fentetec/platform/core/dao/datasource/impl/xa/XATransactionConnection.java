/*
 * Wraps the physical connection of one XAConnection, counts its users and may belong to one
 * XATransaction. Each close lowers the usage count, and the connection really closes only at zero,
 * and then only when no transaction is bound or the bound one has finished. Attach and detach move
 * it into and out of the thread's current transaction.
 */
package ru.fentetec.platform.core.dao.datasource.impl.xa;

import java.sql.SQLException;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

import ru.fentetec.platform.core.dao.datasource.FlyingConnection;
import ru.fentetec.platform.core.dao.sql.AbstractConnectionWrapper;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

class XATransactionConnection extends AbstractConnectionWrapper implements FlyingConnection {
	private static ILogger LOG = Logger.getLogger(XATransactionConnection.class);
	DataSource ds;
	XATransaction transaction;
	XAConnection xaconn;//physical connection
	/**
	 * Starts at 1 for the creator, and XATransaction.getConnection raises it on each reuse.
	 */
	int count;//usage count
	
	XATransactionConnection(XAConnection xaconn) throws SQLException {
		super(xaconn.getConnection(), FlyingConnection.class);
		this.xaconn = xaconn;
		count = 1;
	}

	@Override
	public void close() throws SQLException {
		LOG.trace("Closing connection " + this.hashCode());
		try {
			// This guard stops extra close calls from taking the count below zero.
			if (count > 0) count--;
			if (count == 0) {
				// Inside an active or rollback-only transaction a zero count keeps the connection open; the
				// transaction closes it when it finishes.
				if (transaction == null) {
					reallyClose();
				} else if (transaction.getStatus() != Status.STATUS_ACTIVE
						&& transaction.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
					//detach from transaction
					transaction.connections.remove(this);
					reallyClose();
				}
			}
		} catch (SystemException e) {
			throw new SQLException(e);
		}
	}
	
	private void reallyClose() throws SQLException {
		LOG.trace("Really closing connection " + this.hashCode());
		super.close();
		// The wrapper is closed before the XAConnection; with XAConnectionEmulation the second
		// close does nothing.
		xaconn.close();
	}
	
	@Override
	public void attachToTransaction() throws IllegalStateException, RollbackException, SystemException, SQLException {
		if (transaction != null) throw new IllegalStateException("The connection is already associated with a transaction");
		// Requires a transaction bound to the calling thread; enlisting is what sets the
		// transaction field.
		XATransaction tr = (XATransaction)XATransactionManager.get().getTransaction();
		if (tr == null) throw new WithoutTransactionException();
		tr.enlistResource(this);
	}

	@Override
	public void detachFromTransaction() throws IllegalStateException, SystemException, SQLException {
		if (transaction == null) throw new IllegalStateException("The connection is not associated with a transaction");
		// The shared branch is delisted only if this was its last connection. The field is cleared
		// afterwards so that a later attach is allowed.
		transaction.delistResource(this);
		transaction = null;
	}
}
