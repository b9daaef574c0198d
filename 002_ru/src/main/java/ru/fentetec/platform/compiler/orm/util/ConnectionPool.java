/*
 * Keeps a bounded set of Oracle JDBC connections to one URL and user, split into idle and busy
 * collections. getConnection hands out an idle connection or opens a new one, and callers give it
 * back through putConnection, which returns it to the idle list if it is still open. Each new
 * connection runs initSQL once and logs the server's plsql_optimize_level. Every public method
 * that touches the collections is synchronized on the pool.
 */
package ru.fentetec.platform.compiler.orm.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import oracle.jdbc.pool.OracleDataSource;

import ru.fentetec.platform.compiler.logging.LogManager;
import ru.fentetec.platform.compiler.logging.Logger;

public class ConnectionPool {

    private String url;
    private String usr;
    private String pwd;
    private String initSQL;

    /**
     * Caps busy connections only; idle ones are handed out first, so a new connection opens only
     * when none is idle.
     */
    private int maxConnectionLimit = 1;

    private Collection<Connection> idleConnections = new ArrayList<>();
    private Collection<Connection> busyConnections = new ArrayList<>();
    private Logger logger = LogManager.getLogger(ConnectionPool.class);


    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getUser() {
        return usr;
    }

    public void setUser(String user) {
        this.usr = user;
    }

    public String getPassword() {
        return pwd;
    }

    public void setPassword(String password) {
        this.pwd = password;
    }

    public String getInitSQL() {
        return initSQL;
    }

    public void setInitSQL(String initSQL) {
        this.initSQL = initSQL;
    }

    public int getMaxConnectionLimit() {
        return maxConnectionLimit;
    }

    public void setMaxConnectionLimit(int maxConnectionLimit) {
        this.maxConnectionLimit = maxConnectionLimit;
    }

    /**
     * Returns null instead of waiting when nothing is idle and the busy count has reached the
     * limit; with limit 2 and two connections out, a third call gets null until one is returned.
     */
    public synchronized Connection getConnection() throws SQLException {
        logger.trace("Occupying connection...");
        Connection conn;
        if (!this.idleConnections.isEmpty()) {
            conn = this.idleConnections.iterator().next();
            if (!this.idleConnections.remove(conn))
                return null;
        } else if (this.busyConnections.size() >= this.maxConnectionLimit)
            return null;
        else // create new Connection
            conn = this.newConnection();
        // Busy membership is what putConnection checks before taking a connection back.
        this.busyConnections.add(conn);
        return conn;
    }

    public synchronized void putConnection(Connection connection) {
        logger.trace("Releasing connection...");
        // Connections not handed out by this pool, or already returned, are ignored.
        if (!busyConnections.remove(connection))
            return;
        try {
            // Closed connections are dropped instead of reused, and so is one whose isClosed check
            // throws.
            if (!connection.isClosed())
                idleConnections.add(connection);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Closes only idle connections; busy ones are forgotten unclosed, and putConnection later
     * ignores them because they are no longer marked busy.
     */
    public synchronized void clear() {
        closeConnections(idleConnections);
        idleConnections.clear();
        busyConnections.clear();
    }

    public synchronized int size() {
        return idleConnections.size() + busyConnections.size();
    }

    private Connection newConnection() throws SQLException {

        // A new data source for every connection, so URL and credential changes apply to the next
        // connection opened.
        OracleDataSource ods = new OracleDataSource();
        ods.setURL(this.url);
        ods.setUser(this.usr);
        ods.setPassword(this.pwd);

        Connection conn = ods.getConnection();
        if (this.initSQL != null) {
            CallableStatement cs = null;
            try {
                cs = conn.prepareCall(this.initSQL);
                // A failing initSQL is only logged; the connection is still returned and counted
                // as busy.
                cs.executeUpdate();
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            } finally {
                if (cs != null) {
                    try {
                        cs.close();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
        printParameters(conn);
        return conn;
    }

    private void closeConnections(Collection<Connection> connections) {
        for (Connection conn : connections) {
            try {
                conn.close();
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        }
    }


    private void printParameters(Connection conn) {
        PreparedStatement ps = null;
        try {
            // Diagnostic only: every error here is logged and does not stop the connection from
            // being handed out.
            ps = conn.prepareStatement("select value from v$parameter where name = 'plsql_optimize_level'");
            ResultSet rs = null;
            try {
                rs = ps.executeQuery();
                // Only the first row is read; a SQL NULL is reported as null rather than as the 0
                // getInt returns.
                while (rs.next()) {
                    int i = rs.getInt(1);
                    if (rs.wasNull())
                        logger.debug("plsql_optimize_level = null");
                    else
                        logger.debug("plsql_optimize_level = " + i);
                    break;
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }
}
