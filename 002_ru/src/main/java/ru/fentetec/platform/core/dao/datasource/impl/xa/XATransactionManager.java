/*
 * Each thread's ThreadContext holds either a bound XATransaction or a list of connections opened
 * while none was bound. getConnection(Database) reuses the transaction's connection for a data
 * source, or else wraps a new one in XAConnectionEmulation and registers it. Begin and resume
 * enlist the pending list into the transaction. Commit and rollback hand the transaction's
 * still-open connections back as the new pending list, so those connections join the next
 * transaction.
 */
package ru.fentetec.platform.core.dao.datasource.impl.xa;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.dao.SimpleDatabase;
import ru.fentetec.platform.core.dao.datasource.ConnectionFactory;

/**
 * Singleton transaction manager whose state is kept per thread; no timeouts or synchronizations.
 * As the connection factory of cda-settings.xml it joins the writable databases' connections to
 * the thread's transaction, so that its commit and rollback reach them.
 */
public class XATransactionManager implements TransactionManager, Serializable, ConnectionFactory {
	private static final long serialVersionUID = 1L;

	private static class ThreadContext {
		XATransaction transaction;
		/**
		 * Holds connections waiting to be enlisted at the next begin or resume; it is null after
		 * they have been bound.
		 */
		Collection<XATransactionConnection> connections
			= new ArrayList<XATransactionConnection>();
	}	
	
	private static XATransactionManager instance = new XATransactionManager();
	private static ThreadLocal<ThreadContext> contextHolder = new ThreadLocal<ThreadContext>();

	public static XATransactionManager get() {
		return instance;
	}
	
	public static void resetContext() {
		// Drops the whole context, pending connections included; the next getContext creates a
		// fresh one.
		contextHolder.set(null);
	}
	
	public Connection getConnection(DataSource ds) {
		ThreadContext context = getContext();
		// Returns null outside a transaction, and also when the transaction has no connection for
		// this data source.
		if (context.transaction == null) return null;
		return context.transaction.getConnection(ds);
	}
	
	@Override
	public Connection getConnection(Database db) throws SQLException {
		// Because of the cast, only SimpleDatabase instances are accepted; any other Database
		// throws ClassCastException.
		DataSource ds = ((SimpleDatabase) db).getDataSource();
		// A read-only database gets a plain connection that is neither wrapped nor tracked.
		if (db.isReadOnly()) return ds.getConnection();
		Connection conn = getConnection(ds);
		if (conn != null) return conn;
		try {
			return registerConnection(ds, new XAConnectionEmulation(ds.getConnection()));
		} catch (RollbackException | SystemException e) {
			throw new SQLException(e);
		}
	}

	public Connection registerConnection(DataSource ds,
			XAConnection xaconn) throws IllegalStateException,
			RollbackException, SystemException, SQLException {
		ThreadContext context = getContext();
		XATransactionConnection tconn = new XATransactionConnection(xaconn);
		// Outside a transaction, the connection waits in the pending list without a data source,
		// so it is enlisted at begin but never reused through getConnection.
		if (context.transaction == null) {
			context.connections.add(tconn);
		} else {
			tconn.ds = ds;
			context.transaction.enlistResource(tconn);
		}
		return tconn;
	}

	@Override
	public void begin() throws NotSupportedException, SystemException {
		ThreadContext context = getContext();
		if (context.transaction != null) throw new AlreadyWithTransactionException();
		context.transaction = new XATransaction();
		try {
			// Connections opened before begin are enlisted here and join the new transaction's
			// branches.
			bindConnections();
		} catch (IllegalStateException e) {
			throw new SystemException(e.getMessage());
		} catch (RollbackException e) {
			throw new SystemException(e.getMessage());
		} catch (SQLException e) {
			// Only the SQL vendor error code survives, as the SystemException's error code.
			throw new SystemException(e.getErrorCode());
		}
	}

	@Override
	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException,
			IllegalStateException, SystemException {
		ThreadContext context = getContext();
		if (context.transaction == null) throw new WithoutTransactionException();
		try {
			context.transaction.commit();
		} finally {
			// Whether the commit succeeded or threw, the thread is detached, and the connections
			// still open in the transaction become the pending list.
			context.connections = context.transaction.connections;
			context.transaction = null;
		}
	}

	@Override
	public void rollback() throws IllegalStateException, SecurityException,
			SystemException {
		ThreadContext context = getContext();
		if (context.transaction == null) throw new WithoutTransactionException();
		try {
			context.transaction.rollback();
		} finally {
			context.connections = context.transaction.connections;
			context.transaction = null;
		}
	}

	@Override
	public int getStatus() throws SystemException {
		ThreadContext context = getContext();
		if (context.transaction == null) return Status.STATUS_NO_TRANSACTION;
		return context.transaction.getStatus();
	}

	@Override
	public Transaction getTransaction() throws SystemException {
		return getContext().transaction;
	}

	@Override
	public Transaction suspend() throws SystemException {
		// Returns the current transaction, possibly null, while clearing the thread context, so
		// the pending connection list is discarded along with it.
		try {
			return getTransaction();
		} finally {
			resetContext();
		}
	}

	@Override
	public void resume(Transaction tobj) throws InvalidTransactionException,
			IllegalStateException, SystemException {
		ThreadContext context = getContext();
		if (context.transaction != null) throw new AlreadyWithTransactionException();
		// Only an active transaction can be resumed, so a rollback-only one is refused; the cast
		// requires an XATransaction.
		if (tobj.getStatus() != Status.STATUS_ACTIVE) throw new InvalidTransactionException("The resuming transaction is not active");
		context.transaction = (XATransaction)tobj;
		try {
			bindConnections();
		} catch (RollbackException e) {
			throw new SystemException(e.getMessage());
		} catch (SQLException e) {
			throw new SystemException(e.getErrorCode());
		}
	}

	@Override
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		ThreadContext context = getContext();
		if (context.transaction == null) throw new WithoutTransactionException();
		context.transaction.setRollbackOnly();
	}

	@Override
	public void setTransactionTimeout(int seconds) throws SystemException {
		throw new SystemException("Not supported");
	}
	
	private ThreadContext getContext() {
		ThreadContext context = contextHolder.get();
		// Contexts are created lazily, one per thread, on first use.
		if (context == null) {
			context = new ThreadContext();
			contextHolder.set(context);
		}
		return context;
	}

	private void bindConnections() throws IllegalStateException, 
			RollbackException, SystemException, SQLException {
		ThreadContext context = getContext();
		if ((context.connections != null) && (!context.connections.isEmpty())) {
			for (XATransactionConnection tconn : context.connections) {
				// Connections closed since they were registered are skipped instead of enlisted.
				if (tconn.isClosed()) continue;
				context.transaction.enlistResource(tconn);
			}
		}
		// The list is cleared because the transaction now owns these connections; commit or
		// rollback later sets a new list.
		context.connections = null;
	}
}
