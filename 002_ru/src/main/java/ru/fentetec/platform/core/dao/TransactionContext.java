package ru.fentetec.platform.core.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import ru.fentetec.platform.core.dao.datasource.TransactionManagerLookup;
import ru.fentetec.platform.core.dao.sql.AbstractConnectionWrapper;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Holds one JTA transaction per thread, with its named savepoints and XA resources, and restarts a
 * new transaction after every commit or rollback so a context always has one open.
 */
public class TransactionContext {

    /**
     * A SystemException with this error code still counts as a committed transaction: the context
     * moves on to a new one and the caller gets a checked warning instead.
     */
    private static final int ORA_22297 = 22297; // error code treated as a commit warning

    private static ThreadLocal<TransactionContext> contextHolder = new ThreadLocal<TransactionContext>();

    private static TransactionManagerLookup transactionManagerLookup;

    private static final ILogger LOGGER = Logger.getLogger(TransactionContext.class);

    /**
     * Must be called before the first establish, since the constructor reads the lookup without a
     * null check.
     */
    static void initialize(String transactionManagerLookupDataSource) {
        try {
            transactionManagerLookup = (TransactionManagerLookup) Class.forName(transactionManagerLookupDataSource).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts a transaction at once; a second call on the same thread without revoke fails.
     */
    public static void establish() {
        if (contextHolder.get() != null) {
            throw new AssertionError("Context already established");
        }
        contextHolder.set(new TransactionContext());
    }

    public static TransactionContext get() {
        TransactionContext context = contextHolder.get();
        if (context == null) {
            throw new AssertionError("No transaction context in current thread");
        }
        return context;
    }

    /**
     * Detaches both the JTA transaction and the thread's SessionManager and parks the manager
     * inside the returned context. It needs an established context on this thread.
     */
    public static TransactionContext suspend() {
        TransactionContext context = contextHolder.get();
        context.transaction.suspend();
        contextHolder.set(null);

        context.sessionManager = SessionManager.get();
        SessionManager.set(null);

        return context;
    }

    /**
     * Reverses suspend: the parked SessionManager goes back onto the thread and the field is
     * cleared, so the session helpers then read the thread-bound manager.
     */
    public static void resume(TransactionContext context) {
        if (contextHolder.get() != null) {
            throw new AssertionError("Can not set transaction context twice");
        }
        context.transaction.resume();
        contextHolder.set(context);

        SessionManager.set(context.sessionManager);
        context.sessionManager = null;
    }

    /**
     * The thread slot and SessionManager are cleared even when dispose throws, so the thread can
     * take a new context afterwards.
     */
    public static void revoke() {
        TransactionContext context = contextHolder.get();
        if (context != null) {
            try {
                context.dispose();
            } finally {
                contextHolder.set(null);
                SessionManager.set(null);
            }
        }
    }

    /**
     * Runs the task in its own transaction. The inner context is always revoked, which rolls back
     * anything not committed, before the outer one is resumed.
     */
    public static void executeAutonomously(Runnable runnable) {
        TransactionContext externalTransaction = suspend();
        try {
            TransactionContext.establish();
            runnable.run();
        }
        finally {
            TransactionContext.revoke();
            TransactionContext.resume(externalTransaction);
        }
    }

    /**
     * Wraps the manager calls; t is non-null only while suspended.
     */
    private class Transaction {
        private javax.transaction.Transaction t;
        private UUID id;

        public void begin() {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Transaction begin");
                }
                transactionManager.begin();
                // A fresh id per begin, so every commit or rollback gives the context a new
                // transaction id.
                id = UUID.randomUUID();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void commit() throws SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Transaction commit");
            }
            transactionManager.commit();
        }

        public void rollback() throws IllegalStateException, SecurityException, SystemException {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Transaction rollback");
            }
            transactionManager.rollback();
        }

        public void suspend() {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Transaction suspend");
                }
                t = transactionManager.suspend();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void resume() {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Transaction resume");
                }
                transactionManager.resume(t);
                t = null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * While suspended the manager has no transaction on this thread, so the status is read
         * from the detached handle.
         */
        public int getStatus() {
            try {
                return t == null ? transactionManager.getStatus() : t.getStatus();
            } catch (SystemException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class SavepointingConnection extends AbstractConnectionWrapper {

        /**
         * Savepoints this connection holds, by name, so a rollback can find the JDBC Savepoint
         * object.
         */
        Map<String, Savepoint> savepointMap = new HashMap<>();

        protected SavepointingConnection(Connection inner) {
            super(inner, SavepointingConnection.class);
        }
    }

    private TransactionManager transactionManager;

    private Transaction transaction;

    private SessionManager sessionManager;

    private List<String> savepoints = new ArrayList<String>();
    /**
     * XA resources keyed by the savepoint (name and position) that was newest when each was added;
     * "" means none.
     */
    private TreeMap<String, ArrayList<XAResource>> xaResorceMap = new TreeMap<>();

    public boolean existsSavePoint(String name) {
        return name != null && savepoints.contains(name);
    }

    private TransactionContext() {
        try {
            transactionManager = transactionManagerLookup.getTransactionManager();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        transaction = new Transaction();
        transaction.begin();
    }

    public String getTransactionId() {
        return transaction.id.toString();
    }

    private void onCommit() {
        if (sessionManager != null) {
            sessionManager.onCommit();
        } else if (SessionManager.exists()) {
            SessionManager.get().onCommit();
        }
    }

    private void onRollback() {
        if (sessionManager != null) {
            sessionManager.onRollback();
        } else if (SessionManager.exists()) {
            SessionManager.get().onRollback();
        }
    }

    /**
     * Sessions are flushed before the JDBC commit so pending writes go into it. XA resources
     * commit after the main transaction. On success a new transaction begins; the finally block
     * always rolls back any XA resources still in the map.
     */
    public void commitTransaction() throws TransactionWarningException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Transaction commitTransaction");
        }
        boolean success = false;
        try {
            flushSessions();
            transaction.commit();
            onCommit();
            commitXAResources();
            success = true;
        } catch (SystemException e) {
            if (e.errorCode == ORA_22297) {
                // Set before throwing, so finally still starts the next transaction.
                success = true;
                try {
                    onCommit();
                    commitXAResources();
                } catch (XAException xe) {
                    throw new RuntimeException(xe);
                }
                throw new TransactionWarningException(e);
            } else {
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (success) {
                savepoints.clear();
                transaction.begin();
            }
            rollbackXAResources();
        }
    }

    /**
     * XA resources roll back first. If any step throws, the sessions and savepoints are not
     * cleared and no new transaction is started.
     */
    public void rollbackTransaction() {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Transaction rollbackTransaction");
            }
            rollbackXAResources();
            transaction.rollback();
            onRollback();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        clearSessions();
        savepoints.clear();
        transaction.begin();
    }

    public boolean hasActiveTransaction() {
        return transaction.getStatus() == Status.STATUS_ACTIVE;
    }

    /**
     * Applied only to connections set up through setupSavepoints; others are skipped. The name is
     * recorded even when there are no connections, and a duplicate name is appended again.
     */
    public void setSavepoint(String name) throws SQLException {
        flushSessions();

        for (Connection conn : getConnections()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Transaction setSavepoint\nname: " + name + "\nconn: " + conn);
            }
            Optional<SavepointingConnection> sc = unwrap(conn, SavepointingConnection.class);
            if (sc.isPresent()) {
                sc.get().savepointMap.put(name, conn.setSavepoint(name));
            }
        }

        savepoints.add(name);
    }

    /**
     * Searches from the newest entry, so a repeated name rolls back to its latest use. The target
     * savepoint stays; later ones are dropped. With [a,b,c] and target b, XA entries for b and c
     * roll back and the list becomes [a,b].
     */
    public void rollbackToSavepoint(String name) throws SQLException, InvalidSavepointException {
        for (int i = savepoints.size() - 1; i >= 0; i--) {
            if (savepoints.get(i).equals(name)) {
                for (Connection conn : getConnections()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Transaction rollbackToSavepoint\nname: " + name + "\nconn: " + conn);
                    }
                    Optional<SavepointingConnection> sc = unwrap(conn, SavepointingConnection.class);
                    if (sc.isPresent()) {
                        conn.rollback(sc.get().savepointMap.get(name));
                    }
                }
                // Includes the target itself, so XA resources added after that savepoint was set
                // are rolled back.
                List<String> xaKeys = new ArrayList<>();
                for (int j = i; j < savepoints.size(); j++) {
                    xaKeys.add(xaKey(j));
                }
                rollbackToSavepointXAResources(xaKeys);
                savepoints = new ArrayList<>(savepoints.subList(0, i + 1));
                // Session state cached in memory may no longer match the database after a partial
                // rollback.
                clearSessions();
                return;
            }
        }
        throw new InvalidSavepointException(name);
    }

    /**
     * Copies every savepoint that is already open onto a newly enlisted connection, so a later
     * rollback to that name works on it too.
     */
    Connection setupSavepoints(Connection conn) throws SQLException {
        SavepointingConnection spconn = new SavepointingConnection(conn);
        for (int i = 0; i < savepoints.size(); i++) {
            String name = savepoints.get(i);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Transaction setupSavepoints\nname: " + name + "\nconn: " + conn);
            }
            spconn.savepointMap.put(name, conn.setSavepoint(name));
        }
        return spconn;
    }

    /**
     * Rolls back everything. If closing the sessions failed and the rollback also fails, the
     * sessions are deleted and the first error is swallowed. Otherwise the close error is rethrown
     * after the rollback.
     */
    private void dispose() {
        try {
            closeSessions();
        } catch (Throwable e) {
            try {
                transaction.rollback();

                if (!xaResorceMap.isEmpty()) {
                    LOGGER.info("XATransactions aren't commited or rollbacked");
                }
                rollbackXAResources();
            } catch (Exception e1) {
                deleteSessions();
                return;
            }
            throw e;
        }
        try {
            transaction.rollback();

            if (!xaResorceMap.isEmpty()) {
                LOGGER.info("XATransactions aren't commited or rollbacked");
            }
            rollbackXAResources();
        } catch (Exception e) {
            deleteSessions();
        }
    }

    private void clearSessions() {
        if (sessionManager != null) {
            sessionManager.clearSessions();
        } else if (SessionManager.exists()) {
            SessionManager.get().clearSessions();
        }
    }

    private void flushSessions() {
        if (sessionManager != null) {
            sessionManager.flushSessions();
        } else if (SessionManager.exists()) {
            SessionManager.get().flushSessions();
        }
    }

    private void closeSessions() {
        if (sessionManager != null) {
            sessionManager.closeSessions();
        } else if (SessionManager.exists()) {
            SessionManager.get().closeSessions();
        }
    }

    private void deleteSessions() {
        if (sessionManager != null) {
            sessionManager.deleteSessions();
        } else if (SessionManager.exists()) {
            SessionManager.get().deleteSessions();
        }
    }

    public Collection<Connection> getConnections() {
        if (sessionManager != null) {
            return sessionManager.getConnections();
        }
        if (SessionManager.exists()) {
            return SessionManager.get().getConnections();
        }
        return Collections.emptyList();
    }

    public void addXAResource(XAResource xaResource) {
        // An empty key sorts first in the TreeMap, so resources added before any savepoint commit
        // first.
        String name = savepoints.size() > 0 ? xaKey(savepoints.size() - 1) : "";
        ArrayList<XAResource> tmpList = xaResorceMap.get(name);
        if (tmpList == null)
            tmpList = new ArrayList<>();
        tmpList.add(xaResource);
        xaResorceMap.put(name, tmpList);
    }

    /**
     * Each group is removed once all of its resources commit. On the first failure all remaining
     * groups roll back and the error is passed on.
     */
    private void commitXAResources() throws XAException {
        for (Iterator<Map.Entry<String, ArrayList<XAResource>>> it = xaResorceMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ArrayList<XAResource>> entry = it.next();
            for (XAResource xaResource : entry.getValue()) {
                try {
                    xaResource.commit(null, false);
                } catch (XAException e) {
                    LOGGER.error(e);
                    rollbackXAResources();
                    throw e;
                }
            }
            it.remove();
        }
    }

    /**
     * Errors are logged and the loop keeps going, so every resource gets a rollback attempt and
     * the map always ends up empty.
     */
    private void rollbackXAResources() {
        for (Iterator<Map.Entry<String, ArrayList<XAResource>>> it = xaResorceMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ArrayList<XAResource>> entry = it.next();
            for (XAResource xaResource : entry.getValue()) {
                try {
                    xaResource.rollback(null);
                } catch (XAException e) {
                    LOGGER.error(e);
                }
            }
            it.remove();
        }
    }

    private String xaKey(int index) {
        return savepoints.get(index) + '\u0000' + index;
    }

    private void rollbackToSavepointXAResources(List<String> savepoints) {
        for (Iterator<Map.Entry<String, ArrayList<XAResource>>> it = xaResorceMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ArrayList<XAResource>> entry = it.next();
            if (savepoints.contains(entry.getKey())) {
                for (XAResource xaResource : entry.getValue()) {
                    try {
                        xaResource.rollback(null);
                    } catch (XAException e) {
                        LOGGER.error(e);
                    }
                }
                it.remove();
            }
        }
    }

    /**
     * Returns empty instead of throwing when the connection does not wrap the type or the driver
     * raises SQLException.
     */
    private static <T> Optional<T> unwrap(Connection conn, Class<T> iface) {
        try {
            if (conn.isWrapperFor(iface)) {
                return Optional.ofNullable(conn.unwrap(iface));
            }
        } catch (SQLException ignore) {}
        return Optional.empty();
    }
}
