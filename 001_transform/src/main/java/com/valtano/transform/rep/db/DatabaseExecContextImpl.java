/*
 * Keeps one Hibernate session factory and one session per database node for an execution context,
 * creating each on first request through the map transaction context. getSession first gets the
 * factory through getSessionFactory, then asks the transaction context for a transacted session. A
 * null from either step is returned without caching, so a later call tries again. close ends the
 * transaction before releasing anything, then closes or just drops the sessions depending on the
 * transaction support mode, and closes all factories last.
 */
package com.valtano.transform.rep.db;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.utillog.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The database state retained by the execution context: the session factories
 * and open sessions per database node. A created session is kept until the
 * context is closed.
 */
public class DatabaseExecContextImpl implements DatabaseExecContextInternal {

    private static final Log _log = LoggerSupport.makeLogger();

    protected Map<DatabaseNode, SessionFactory> _sessionFactoryMap = new ConcurrentHashMap<DatabaseNode, SessionFactory>();

    protected Map<DatabaseNode, Session> _sessionMap = new ConcurrentHashMap<DatabaseNode, Session>();

    protected MapTransactionContext _mapTransactionContext;

    /**
     * The transaction context is taken from the runtime once; every later factory, session and
     * transaction call goes through it.
     */
    DatabaseExecContextImpl(MapOrStructRuntimeInternal mapRuntime) {
        _mapTransactionContext = mapRuntime.getMapTransactionContext();
    }

    /**
     * Returns the live key view of the factory map, so only nodes whose factory was created
     * appear, and the set is empty after close.
     */
    public Set<DatabaseNode> getDatabases() {
        return _sessionFactoryMap.keySet();
    }

    public Session getSession(DatabaseNode dbNode, MapExecutionContextInternal ec) {

        Session session = _sessionMap.get(dbNode);
        if (session != null) {
            // Already gotten a session, just return it.
            return session;
        }

        SessionFactory sf = getSessionFactory(dbNode, ec);
        if (sf == null) {
            return null;
        }

        // The session comes from the transaction context, which is given the execution context as
        // well as the factory.
        session = _mapTransactionContext.getTransactedSession(sf, ec);
        if (session == null) {
            return null;
        }

        // Cached only after both the factory and the session were obtained, so a failed attempt
        // leaves no entry behind.
        _sessionMap.put(dbNode, session);

        if (_log.isDebugEnabled()) {
            _log.debug("start session: " + dbNode + " session: " + session);
        }
        return session;
    }

    public SessionFactory getSessionFactory(DatabaseNode dbNode,
            MapExecutionContextInternal ec) {
        SessionFactory sf = _sessionFactoryMap.get(dbNode);
        if (sf != null) {
            return sf;
        }

        // The transaction context builds the factory from the node and records any problems in the
        // execution status.
        sf = _mapTransactionContext.createSessionFactory(dbNode, ec
                .getExecutionStatusInternal());
        if (sf == null) {
            return null;
        }
        _sessionFactoryMap.put(dbNode, sf);
        return sf;
    }

    public void close(MapExecutionContextInternal ec) {
        if (_log.isDebugEnabled()) {
            _log.debug("closing database sessions");
        }

        // The transaction is ended while the sessions are still open and registered, since this
        // object is passed in and the sessions are released only afterwards.
        _mapTransactionContext.endTransaction(this, ec);

        switch (_mapTransactionContext.getTransactionSupport()) {
        case NONE:
            closeSessions();
            break;

        case LOCAL:
            closeSessions();
            break;

        case DISTRIBUTED_INTERNAL:
            // Distributed transactions: don't close any sessions
            _sessionMap.clear();
            break;

        case DISTRIBUTED:
            _sessionMap.clear();
            break;
        }

        // Runs in every transaction mode, after the session map has been closed or cleared.
        closeSessionFactories();
    }

    protected void closeSessions() {
        Iterator sessions = _sessionMap.values().iterator();
        while (sessions.hasNext()) {
            Session session = (Session) sessions.next();
            if (_log.isDebugEnabled()) {
                _log.debug("closed session: " + session);
            }
            session.close();
        }
        // Cleared after the loop, so a later getSession call builds a new session rather than
        // returning a closed one.
        _sessionMap.clear();
    }

    protected void closeSessionFactories() {

        Iterator sessionFactories = _sessionFactoryMap.values().iterator();
        while (sessionFactories.hasNext()) {
            SessionFactory sessionFactory = (SessionFactory) sessionFactories
                    .next();
            if (_log.isDebugEnabled()) {
                _log.debug("closed SessionFactory: " + sessionFactory);
            }
            sessionFactory.close();
        }

        // Emptying the map means a later getSessionFactory call creates a new factory instead of
        // returning a closed one.
        _sessionFactoryMap.clear();
    }

    @Override
    public String toString() {
        return "databaseExecContext: " + " sessions: " + _sessionMap;
    }
}
