/*
 * Coordinates the XA resources of the connections joined to one JTA transaction. A connection
 * arrives through enlistResource(XATransactionConnection), which starts one branch per distinct
 * resource manager under this transaction's Xid and indexes it by its data source, when it has
 * one, so getConnection can hand it out again with a raised usage count. Commit ends every branch
 * and runs prepare first when there is more than one; rollback ends and rolls back every branch.
 * Afterwards, connections with a zero usage count are closed, and the rest stay in connections for
 * the manager to take back.
 */
package ru.fentetec.platform.core.dao.datasource.impl.xa;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

class XATransaction implements Transaction {
	private static ILogger log = Logger.getLogger(XATransaction.class);
	/**
	 * Every connection joined to this transaction; it is package-visible because
	 * XATransactionConnection.close removes itself from it and XATransactionManager takes over
	 * whatever remains after completion.
	 */
	Collection<XATransactionConnection> connections = new ArrayList<XATransactionConnection>();
	
	/**
	 * Holds only connections enlisted with a data source, keyed by it, so a second request for
	 * that data source reuses the same connection.
	 */
	private Map<DataSource, XATransactionConnection> connectionMap = new HashMap<DataSource, XATransactionConnection>();
	/**
	 * Holds one resource per resource manager with a started branch; a resource that isSameRM
	 * matches to an entry here joins that branch and is not added.
	 */
	private List<XAResource> resources = new ArrayList<XAResource>();
	/**
	 * The id every enlisted resource's branch is started, ended and completed with; the global id
	 * is random, so each transaction has its own.
	 */
	private Xid xid = new Xid() {
		private final byte[] globalId = UUID.randomUUID().toString().getBytes();

		@Override
		public int getFormatId() {
			return 1;
		}

		@Override
		public byte[] getGlobalTransactionId() {
			return globalId;
		}

		@Override
		public byte[] getBranchQualifier() {
			return new byte[] {1};
		}
	};
	private int status = Status.STATUS_ACTIVE;

	void enlistResource(XATransactionConnection tconn)
			throws IllegalStateException, RollbackException, SystemException,
			SQLException {
		// A false result from the branch start becomes an exception, so the connection is recorded
		// only after its resource is enlisted.
		if (!enlistResource(tconn.xaconn.getXAResource()))
			throw new SystemException("The resource could not be enlisted");
		tconn.transaction = this;
		connections.add(tconn);
		if (tconn.ds != null)
			connectionMap.put(tconn.ds, tconn);
	}

	void delistResource(XATransactionConnection tconn)
			throws IllegalStateException, SystemException, SQLException {
		XAResource xaRes = tconn.xaconn.getXAResource();
		boolean shared = false;
		try {
			for (XATransactionConnection other : connections) {
				if (other != tconn && xaRes.isSameRM(other.xaconn.getXAResource())) {
					shared = true;
					break;
				}
			}
		} catch (XAException e) {
			throw new SystemException(e.getMessage());
		}
		// The branch is shared by every enlisted connection of the same resource manager, so only
		// the last of them to leave delists it; until then it stays for the others' work.
		if (!shared)
			delistResource(xaRes, XAResource.TMSUCCESS);
		// The connection leaves this transaction's lists even when its shared branch stays open.
		connections.remove(tconn);
		if (tconn.ds != null)
			connectionMap.remove(tconn.ds);
	}

	Connection getConnection(DataSource ds) {
		// A new connection starts at count 1, so one reuse here makes 2, and two close calls are
		// then needed to bring it back to 0; a miss returns null.
		XATransactionConnection tconn = connectionMap.get(ds);
		if (tconn != null) {
			tconn.count++;
		}
		return tconn;
	}

	@Override
	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException,
			IllegalStateException, SystemException {
        // A rolled-back transaction reports RollbackException, and any other non-active one,
        // rollback-only included, reports IllegalStateException.
        if (status == Status.STATUS_ROLLEDBACK) {
            throw new RollbackException("The transaction is already rolledback");
        }
        if (status != Status.STATUS_ACTIVE) {
            throw new IllegalStateException("The transaction is inactive");
        }
		commitMe();
	}

	@Override
	public void rollback() throws IllegalStateException, SystemException {
        if ((status != Status.STATUS_ACTIVE) && (status != Status.STATUS_MARKED_ROLLBACK)) {
            throw new IllegalStateException("The transaction is inactive");
        }
		rollbackMe();
	}

	@Override
	public boolean delistResource(XAResource xaRes, int flag)
			throws IllegalStateException, SystemException {
		if (status != Status.STATUS_ACTIVE
				&& status != Status.STATUS_MARKED_ROLLBACK)
			throw new IllegalStateException("The transaction is inactive");
		// The matching branch is ended with the caller's flag, then rolled back and dropped; a
		// resource that matches nothing still counts as delisted.
		for (Iterator<XAResource> it = resources.iterator(); it.hasNext();) {
			XAResource r = it.next();
			try {
				if (r.isSameRM(xaRes)) {
					r.end(xid, flag);
					r.rollback(xid);
					it.remove();
					return true;
				}
			} catch (XAException e) {
				// An XA failure while ending or rolling back reports the resource as not delisted
				// and leaves it in the list.
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean enlistResource(XAResource xaRes) throws RollbackException,
			IllegalStateException, SystemException {
		if (status == Status.STATUS_MARKED_ROLLBACK)
			throw new RollbackException(
					"The transaction has been marked for rollback");
		if (status != Status.STATUS_ACTIVE)
			throw new IllegalStateException("The transaction is inactive");
		// When an enlisted resource shares the manager, no new branch is started and nothing is
		// added, yet the call still succeeds.
		boolean noTransaction = true;
		try {
			for (XAResource r : resources) {
				if (r.isSameRM(xaRes)) {
					noTransaction = false;
					break;
				}
			}
			if (noTransaction) {
				xaRes.start(xid, XAResource.TMNOFLAGS);
			}
		} catch (XAException e) {
			return false;
		}
		if (noTransaction) {
			resources.add(xaRes);
		}
		return true;
	}

	@Override
	public int getStatus() throws SystemException {
		return status;
	}

	@Override
	public void registerSynchronization(Synchronization sync)
			throws RollbackException, IllegalStateException, SystemException {
		// Synchronizations are not supported, and every registration is refused.
		throw new IllegalStateException();
	}

	@Override
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		status = Status.STATUS_MARKED_ROLLBACK;
	}

	private void commitMe() throws SystemException {
		status = Status.STATUS_PREPARING;
		try {
			try {
				boolean doCommit;
				boolean onePhase;
				List<XAResource> rs;
				for (XAResource r : resources) {
					r.end(xid, XAResource.TMSUCCESS);
				}
				// With a single resource the prepare phase is skipped, and that resource commits
				// in one phase.
				onePhase = resources.size() == 1;
				doCommit = true;
				if (!onePhase) {
					rs = new ArrayList<XAResource>();
					for (XAResource r : resources) {
						// Read-only voters are dropped from the second phase, and any vote other
						// than XA_OK or XA_RDONLY turns that phase into a rollback of the XA_OK
						// voters. For example, votes of XA_OK, XA_RDONLY and XA_OK leave two
						// resources, and both are committed with onePhase false.
						switch (r.prepare(xid)) {
						case XAResource.XA_OK:
							rs.add(r);
							break;
						case XAResource.XA_RDONLY:
							break;
						default:
							doCommit = false;
						}
					}
				} else {
					rs = resources;
				}
				status = Status.STATUS_PREPARED;
				status = Status.STATUS_COMMITTING;
				for (XAResource r : rs) {
					if (doCommit) {
						r.commit(xid, onePhase);
					} else {
						r.rollback(xid);
					}
				}
				xid = null;
				status = Status.STATUS_COMMITTED;
			} catch (XAException e) {
				SystemException se = new SystemException(e.getMessage());
				se.errorCode = e.errorCode;
				throw se;
			}
		} finally {
			// Runs on success and on failure, so zero-count connections are closed whatever the
			// outcome.
			releaseConnections();
		}
	}

	private void rollbackMe() throws SystemException {
		status = Status.STATUS_ROLLING_BACK;
		try {
			try {
				for (XAResource r : resources) {
					r.end(xid, XAResource.TMSUCCESS);
				}
				for (XAResource r : resources) {
					r.rollback(xid);
				}
			} catch (XAException e) {
				status = Status.STATUS_UNKNOWN;
				SystemException se = new SystemException(e.getMessage());
				se.errorCode = e.errorCode;
				throw se;
			}
			xid = null;
			status = Status.STATUS_ROLLEDBACK;
		} finally {
			releaseConnections();
		}
	}

	private void releaseConnections() {
		List<Connection> toClose = new ArrayList<Connection>();
		for (XATransactionConnection tconn : connections) {
			if (tconn.count == 0)
				toClose.add(tconn);
		}
		// Closing runs over a copy because XATransactionConnection.close, once it sees a finished
		// transaction, removes the connection from connections.
		for (Connection conn : toClose) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.error("After transaction connection closing error: ", e);
			}
		}
		connectionMap.clear();
	}
}
