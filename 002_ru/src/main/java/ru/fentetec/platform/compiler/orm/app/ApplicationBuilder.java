/*
 * Collects method ids from database queries, adds every method they depend on, and hands each id
 * to the executor as a MethodCompiler task. compileMethods borrows one pooled connection into the
 * connection field, and all private query helpers read that field, so they only work while a
 * borrowed connection is held. Pending ids are drained into a result queue, and each drained id
 * pushes its unseen dependencies back onto the pending queue. The executor is shut down after
 * submission, so a second batch on the same executor would be rejected. isBusy reports whether
 * submitted tasks are still running.
 */
package ru.fentetec.platform.compiler.orm.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

import ru.fentetec.platform.compiler.logging.LogManager;
import ru.fentetec.platform.compiler.logging.Logger;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.compiler.orm.util.ConnectionPool;

public class ApplicationBuilder {

    /**
     * Shared by all MethodCompiler tasks, which add an id here at most once when its compilation
     * throws, synchronizing on this list. Being static, it accumulates across every builder in the
     * JVM.
     */
    public static List<String> recompileMethods = new ArrayList<String>(); // Методы, при компиляции которых возникла ошибка

    private ConnectionPool connectionPool;
    private ExecutorService executor;
    /**
     * Set by buildEdoAgents or compileMethods. The private helpers use this field instead of
     * taking a connection parameter.
     */
    private Connection connection;
    private Logger logger = LogManager.getLogger(ApplicationBuilder.class);

    public ApplicationBuilder(ConnectionPool connectionPool, ExecutorService executor) {
        this.connectionPool = connectionPool;
        this.executor = executor;
    }

    /**
     * Logs at debug level and returns if the pool or executor is missing. If no connection can be
     * obtained, the process exits with status 1.
     */
    public void buildEdoAgents() {
        if (connectionPool == null || executor == null) {
            logger.debug(ApplicationBuilder.class.getName() + " is not initialized");
            return;
        }
        connection = getConnection();
        if (connection != null) {
            compileEdocAgents();
        } else {
            logger.error("Getting connection failed");
            System.exit(1);
        }
    }

    /**
     * sql[0] selects the methods to compile and sql[1] selects ids to exclude; both must return
     * the id in column 1. The outer finally shuts the executor down even on early return or
     * exception, so tasks already queued still finish but nothing new is accepted.
     */
    public void compileMethods(String[] sql, boolean cleanHostSources) throws SQLException {
        try {
            if (connectionPool == null || executor == null || sql == null || sql[0].isEmpty()) {
                logger.error(ApplicationBuilder.class.getName() + " is not initialized");
                return;
            }
            connection = getConnection();
            try {
                // Any exception from the version check ends the process with status 1.
                JDBCUtil.checkSupportVersionPlp2Java(connection);
            } catch (Exception e) {
                logger.error(e);
                System.exit(1);
            }
            if (connection != null) {
                Queue<String> methods1 = new LinkedList<>();
                Queue<String> methods2 = new LinkedList<>();
                // All id collection happens while the connection is held. This finally returns it
                // to the pool before any task is submitted, so the compiler tasks can obtain it.
                // An SQLException from the except query propagates after the return.
                try {
                    if (cleanHostSources) {
                        cleanHostSources();
                    }
                    logger.info("Compile methods sql: " + sql[0]);
                    logger.info("Except methods sql: " + sql[1]);
                    Collection<String> exceptMethods = makeExceptMethods(sql[1]);
                    addMethodsForCompilation(sql[0], methods1, exceptMethods);
                    // Example: the query returns A, A depends on B and C, and B depends on C.
                    // Polling A gives methods2=[A] and methods1=[B,C]. Polling B skips C because
                    // it is already pending. Polling C gives [A,B,C]. Ids already in methods2 are
                    // never re-added, so dependency cycles end.
                    while (!methods1.isEmpty()) {
                        String methodId = methods1.poll();
                        methods2.add(methodId);
                        addDependedMethods(methodId, methods1, methods2, exceptMethods);
                    }
                } finally {
                    connectionPool.putConnection(connection);
                }
                // Tasks are submitted in discovery order, but a multi-threaded executor may run
                // them concurrently. A dependency is not ordered before its referencer unless
                // tasks run one at a time.
                while (!methods2.isEmpty()) {
                    String methodId = methods2.poll();
                    executor.execute(new MethodCompiler(connectionPool, methodId));
                }
            } else {
                logger.error("Getting connection failed");
                System.exit(1);
            }
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    /**
     * Returns false when there is no executor. Otherwise it stays true until shutdown has happened
     * and every submitted task has ended.
     */
    public boolean isBusy() {
        return (executor != null) && !executor.isTerminated();
    }

    /**
     * A failure is logged and turned into null, which the public methods treat as fatal.
     */
    private Connection getConnection() {
        try {
            return connectionPool.getConnection();
        } catch (SQLException e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * An empty query string yields an empty collection, so nothing is excluded.
     */
    private Collection<String> makeExceptMethods(String sql) throws SQLException {
        Collection<String> result = new ArrayList<>();
        if (!sql.isEmpty()) {
            logger.trace("Getting except methods...");
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = connection.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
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
        return result;
    }

    /**
     * Adds each column-1 id that is not excluded. On SQLException it logs and returns null, and
     * ids added before the failure stay in the queue.
     */
    private Queue<String> addMethodsForCompilation(String sql, Queue<String> methods, Collection<String> exceptMethods) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        logger.trace("Getting methods for compilation...");
        try {
            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                String methodId = rs.getString(1);
                if (!exceptMethods.contains(methodId)) {
                    methods.add(methodId);
                }
            }
            return methods;
        } catch (SQLException e) {
            logger.error(e.getMessage());
            return null;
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
     * Finds methods that methodId references with referenced_type 'M', skipping those whose kernel
     * flag is '1'; nvl treats a null flag as not kernel. An SQLException is only logged, so that
     * method's dependencies are simply left out.
     */
    private void addDependedMethods(String methodId, Collection<String> levelMethods, Collection<String> allMethods, Collection<String> exceptMethods) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select d.referenced_id ref_method_id"
                + " from dependencies d, methods m"
                + " where d.referencing_id = ?"
                + " and d.referenced_type = 'M'"
                + " and m.id = d.referenced_id and nvl(m.kernel, '0') <> '1'";
        logger.trace("Getting depended methods for compilation...");
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, methodId);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Reassigning the parameter does not affect the query, because the value was
                // already bound by setString.
                methodId = rs.getString(1);
                if (!levelMethods.contains(methodId) && !allMethods.contains(methodId) && !exceptMethods.contains(methodId)) {
                    levelMethods.add(methodId);
                }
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
     * Empties host_sources. A failure is only logged, and compilation continues.
     */
    private void cleanHostSources() {
        PreparedStatement ps = null;
        String sql = "truncate table host_sources";
        logger.trace("host_sources cleaning...");
        try {
            ps = connection.prepareStatement(sql);
            ps.execute();
        } catch (SQLException e) {
            logger.error(e.getMessage());
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Runs the anonymous block on the borrowed connection. Errors are logged, not rethrown.
     */
    private void compileEdocAgents() {
        PreparedStatement ps = null;
        String sql = "Begin edoc_jgen.gen; End;";
        logger.trace("Edoc Agents compilation...");
        try {
            ps = connection.prepareStatement(sql);
            ps.execute();
        } catch (SQLException e) {
            logger.error(e.getMessage());
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        }
    }

}
