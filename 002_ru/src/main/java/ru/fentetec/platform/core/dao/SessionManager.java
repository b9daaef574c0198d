/*
 * Keeps, for each thread, the sessions opened by DAOs and the JDBC connections behind them. A DAO
 * asks for its session by database type. The session map opens one lazily through the DAO's
 * SessionFactory with a supplier that, when called, takes a connection from the connection map.
 * That map holds one HibernateConnection per database unit and type and counts its users. Package
 * methods clear, flush, close or tear down all sessions of the thread, and onCommit and onRollback
 * tell every session how the transaction ended.
 */
package ru.fentetec.platform.core.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.core.dao.datasource.KillableConnection;
import ru.fentetec.platform.core.dao.hibernate.HibernateConnection;
import ru.fentetec.platform.hibernate.Session;

public class SessionManager {

    /**
     * set installs a manager for the calling thread, replacing any existing one; setting null
     * makes the next get create a fresh manager.
     */
    private static ThreadLocal<SessionManager> managerHolder = new ThreadLocal<>();
    
    /**
     * Sessions are grouped by DAO instance but connections by database unit, so two DAOs on the
     * same unit and type get separate sessions that draw on one shared connection.
     */
    private Map<DAO, SessionMap> sessionMaps = new HashMap<>();
    private Map<DatabaseUnit, ConnectionMap> connectionMaps = new HashMap<>();
    
    private Map<Object, Session> sessions = new HashMap<>();
    
    private SessionManager() {
    }
    
    public static SessionManager get() {
        SessionManager mgr = managerHolder.get();
        if (mgr == null) {
            mgr = new SessionManager();
            managerHolder.set(mgr);
        }
        return mgr;
    }
    
    static void set(SessionManager mgr) {
        managerHolder.set(mgr);
    }
    
    static boolean exists() {
        return managerHolder.get() != null;
    }
    
    private class SessionMap extends HashMap<DatabaseType, Session> {
        
        private static final long serialVersionUID = 1L;
        
        private DAO dao;
        
        public SessionMap(DAO dao) {
            this.dao = dao;
        }
        
        public Session getSession(DatabaseType type) {
            Session sess = get(type);
            if (sess == null) {
                DatabaseUnit dbu = dao.getDatabaseUnit();
                // Fails before opening a session when the unit lacks this type.
                if (!dbu.hasDatabaseDefined(type)) throw new UndefinedDatabaseException(dbu.getAlias(), type);
                ConnectionReleaseMode crm = dbu.getDatabase(type).getConnectionReleaseMode();
                // The lambda defers opening the connection until the session calls it, and each
                // call goes through getCurrentConnection, so a connection already held for this
                // unit and type is reused.
                sess = dao.getSessionFactory().openSession(dao.getSessionInterceptor(), () -> getCurrentConnection(dbu, type), crm);
                put(type, sess);
            }
            return sess;
        }
        
    }
    
    private class ConnectionMap extends HashMap<DatabaseType, HibernateConnection> {
        
        private static final long serialVersionUID = 1L;
        
        private DatabaseUnit dbu;
        
        public ConnectionMap(DatabaseUnit dbu) {
            this.dbu = dbu;
        }
        
        public HibernateConnection getConnection(DatabaseType type) throws UndefinedDatabaseException, SQLException {
            HibernateConnection conn = get(type);
            if (conn == null) {
                // The callback removes this type's entry; once HibernateConnection runs it, the
                // next request opens a new connection instead of returning this one.
                conn = new HibernateConnection(dbu.openConnection(type), () -> { remove(type); });
                put(type, conn);
            }
            // Every request counts as one more user, including the one that opened it, so a fresh
            // connection starts at a count of 1.
            conn.increaseUsing();
            return conn;
        }
        
    }
    
    public Map<Object, Session> getSessions() {
        return sessions;
    }
    
    Session getCurrentSession(DAO dao, DatabaseType type) {
        return getSessions(dao).getSession(type);
    }

    /**
     * Обнулить состояние всех открытых сессий.
     * {@link Session#clear()}
     */
    void clearSessions() {
        for (SessionMap ss : sessionMaps.values()) {
            for (Session s : ss.values()) {
                s.clear();
            }
        }
    }

    /**
     * Сброс всех открытых сессий.
     * @see Session#flush()
     */
    void flushSessions() {
        // Sessions are gathered into a list first so the flushes run over a copy instead of
        // iterating the live maps while flush code executes.
        Collection<Session> sessions = new ArrayList<Session>();
        for (SessionMap ss : sessionMaps.values()) {
            sessions.addAll(ss.values());
        }
        for (Session s : sessions) {
            s.flush();
        }
    }

    /**
     * Закрыть все открытые сессии.
     * {@link Session#close()}
     */
    void closeSessions() {
        for (SessionMap ss : sessionMaps.values()) {
            for (Session s : ss.values()) {
                try {
                    try { onRollback(); } catch (Exception e) { e.printStackTrace(); }
                    s.close();
                } catch (Exception e) {
                    // A session whose close throws has its connection killed, and that close is
                    // retried with errors ignored.
                    killSessionConnection(s);
                }
            }
        }
        sessions.clear();
        sessionMaps.clear();
    }

    /**
     * Удаление всех соединений с БД, открытых в сессиях.
     * {@link Session#close()}
     */
    void deleteSessions() {
        for (SessionMap ss : sessionMaps.values()) {
            for (Session s : ss.values()) {
                killSessionConnection(s);
            }
        }
        sessions.clear();
        sessionMaps.clear();
        // Connection entries are dropped here as well, whereas closeSessions leaves connectionMaps
        // untouched.
        connectionMaps.clear();
    }
    
    public void onCommit() {
        afterComplete(true);
    }
    
    public void onRollback() {
        afterComplete(false);
    }

    Collection<Connection> getConnections() {
        Collection<Connection> result = new ArrayList<Connection>();
        for (ConnectionMap map : connectionMaps.values()) {
            result.addAll(map.values());
        }
        // Returns a read-only view of a snapshot taken now; connections opened later do not appear
        // in it.
        return Collections.unmodifiableCollection(result); 
    }

    private HibernateConnection getCurrentConnection(DatabaseUnit dbu, DatabaseType type) {
        try{
            // SQLException is wrapped so the lambda in SessionMap can call this without handling a
            // checked exception.
            return connectionMaps.computeIfAbsent(dbu, k -> new ConnectionMap(k)).getConnection(type);
        }
        catch(SQLException e){
            throw new RuntimeException(e);
        }
    }
    
    private SessionMap getSessions(DAO dao) {
        SessionMap sessions = sessionMaps.get(dao);
        if (sessions == null) {
            sessions = new SessionMap(dao);
            sessionMaps.put(dao, sessions);
        }
        return sessions;
    }

    private void killSessionConnection(Session session) {
        // Only open sessions are touched; the connection is killed only if it wraps a
        // KillableConnection, and every failure is ignored so teardown goes on with the remaining
        // sessions.
        if (session.isOpen()) {
            try {
                Connection conn = session.getConnection();
                if (conn.isWrapperFor(KillableConnection.class))
                    conn.unwrap(KillableConnection.class).kill();
            } catch (Exception e) {
            }
            try {
                session.close();
            } catch (Exception e) {
            }
        }
    }

    private void afterComplete(boolean successful) {
        for (SessionMap ss : sessionMaps.values()) {
            for (Session s : ss.values()) {
                // successful is true when reached from onCommit and false from onRollback.
                s.afterTransactionCompletion(successful);
            }
        }
    }

}
