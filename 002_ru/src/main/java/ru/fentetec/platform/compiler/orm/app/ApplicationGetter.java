/*
 * Runs a query that lists method id/type pairs and submits one MethodSourceGetter task per pair,
 * passing on the configuration and pool. It borrows one connection into a field, reads the list,
 * returns the connection, then submits the tasks and shuts the executor down. The executor
 * therefore serves one batch, and isBusy tracks its completion.
 */
package ru.fentetec.platform.compiler.orm.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import ru.fentetec.platform.compiler.logging.LogManager;
import ru.fentetec.platform.compiler.logging.Logger;
import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.compiler.orm.util.ConnectionPool;

public class ApplicationGetter {

    private Configurator config;
    private ConnectionPool connectionPool;
    private ExecutorService executor;
    private Connection connection;
    private Logger logger = LogManager.getLogger(ApplicationGetter.class);

    public ApplicationGetter(Configurator config, ConnectionPool connectionPool, ExecutorService executor) {
        this.config = config;
        this.connectionPool = connectionPool;
        this.executor = executor;
    }

    /**
     * A null or empty query, or a missing pool or executor, only logs at debug level. A failed
     * version check or missing connection exits with status 1. If the listing query fails, nothing
     * is submitted, but the executor is still shut down.
     */
    public void downloadMethods(String sql) {
        if (connectionPool == null || executor == null || sql == null || sql.isEmpty()) {
            logger.debug(ApplicationGetter.class.getName() + " is not initialized");
            return;
        }
        connection = getConnection();
        try {
            JDBCUtil.checkSupportVersionPlp2Java(connection);
        } catch (Exception e) {
            logger.error(e);
            System.exit(1);
        }
        if (connection != null) {
            List<MethodSourceId> methods = new ArrayList<>();
            addMethodsForDownload(sql, methods);
            // Returned before submitting, so the getter tasks can take the connection from the
            // pool.
            connectionPool.putConnection(connection);
            for (MethodSourceId msId : methods) {
                executor.execute(new MethodSourceGetter(config, connectionPool, msId.id, msId.type));
            }
            executor.shutdown();
        } else {
            logger.error("Getting connection failed");
            System.exit(1);
        }
    }

    /**
     * Needs a non-null executor. Stays true until shutdown has been called and every submitted
     * task has ended.
     */
    public boolean isBusy() {
        return !executor.isTerminated();
    }

    private Connection getConnection() {
        try {
            return connectionPool.getConnection();
        } catch (SQLException e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * Columns are read by the labels "id" and "type", so the query must expose those names. On
     * SQLException, rows read before the failure stay in the list.
     */
    private void addMethodsForDownload(String sql, List<MethodSourceId> methods) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        logger.trace("Make methods list...");
        try {
            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                methods.add(new MethodSourceId(rs.getString("id"), rs.getString("type")));
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Inner holder for one row of the listing query: a method id and its type.
     */
    class MethodSourceId {

        String id;
        String type;

        MethodSourceId(String id, String type) {
            super();
            this.id = id;
            this.type = type;
        }
    }

}
