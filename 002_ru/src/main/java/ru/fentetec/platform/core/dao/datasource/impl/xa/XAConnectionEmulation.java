/*
 * Adapts a plain JDBC Connection to XAConnection so it can be enlisted in XATransaction. Its
 * XAResource ignores the Xid: start, end and forget do nothing, prepare always votes XA_OK, and
 * commit and rollback call the connection's own commit and rollback. Every branch on one
 * connection is therefore that connection's local transaction. The XAConnection hands out the
 * wrapped connection itself and never closes it.
 */
package ru.fentetec.platform.core.dao.datasource.impl.xa;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAConnectionEmulation implements XAConnection {
	private static class XAResourceEmulation implements XAResource {
		private Connection conn;

		XAResourceEmulation(Connection conn) {
			this.conn = conn;
		}

		@Override
		public void commit(Xid xid, boolean onePhase) throws XAException {
			try {
				conn.commit();
			} catch (SQLException e) {
				// The JDBC vendor error code becomes the XAException error code, and the SQL
				// message becomes its text.
				XAException xae = new XAException(e.getMessage());
				xae.errorCode = e.getErrorCode();
				throw xae;
			}
		}

		@Override
		public void end(Xid xid, int flags) throws XAException {
		}

		@Override
		public void forget(Xid xid) throws XAException {
		}

		@Override
		public int getTransactionTimeout() throws XAException {
			// No timeout is kept, and setTransactionTimeout refuses any value by returning false.
			return 0;
		}

		@Override
		public boolean isSameRM(XAResource other) throws XAException {
			// Two resources count as the same manager only when they wrap the same connection; a
			// resource of any other class is never the same manager.
			return other instanceof XAResourceEmulation && conn.equals(((XAResourceEmulation)other).conn);
		}

		@Override
		public int prepare(Xid xid) throws XAException {
			return XA_OK;
		}

		@Override
		public Xid[] recover(int flag) throws XAException {
			return null;
		}

		@Override
		public void rollback(Xid xid) throws XAException {
			try {
				conn.rollback();
			} catch (SQLException e) {
				XAException xae = new XAException(e.getMessage());
				xae.errorCode = e.getErrorCode();
				throw xae;
			}
		}

		@Override
		public boolean setTransactionTimeout(int seconds) throws XAException {
			return false;
		}

		@Override
		public void start(Xid xid, int flags) throws XAException {
		}
	}

	private Connection conn;

	public XAConnectionEmulation(Connection conn) {
		this.conn = conn;
	}

	@Override
	public XAResource getXAResource() throws SQLException {
		// A new resource wrapper is made on each call; isSameRM still treats all of them as one
		// manager because it compares the wrapped connections.
		return new XAResourceEmulation(conn);
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void close() throws SQLException {
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the same physical connection on every call, not a separate handle.
		return conn;
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		throw new RuntimeException("Not supported");
	}
}
