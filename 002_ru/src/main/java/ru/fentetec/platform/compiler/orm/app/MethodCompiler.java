/*
 * Runnable that compiles one method id in the database. It obtains a pooled connection with
 * bounded retries, then calls a block that resets package state and returns an error count from
 * method.gen_java. A positive count triggers logging of the stored error text, and the connection
 * is returned afterwards. Errors containing ADMIN-RESOURCE_BUSY are retried; most other SQL
 * failures add the id to ApplicationBuilder.recompileMethods.
 */
package ru.fentetec.platform.compiler.orm.app;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.fentetec.platform.compiler.logging.LogManager;
import ru.fentetec.platform.compiler.logging.Logger;
import ru.fentetec.platform.compiler.orm.util.ConnectionPool;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class MethodCompiler implements Runnable {

    /**
     * Each task owns its own lock. Exclusion between tasks comes from the synchronized block on
     * the shared list.
     */
    private ReentrantReadWriteLock lockInstances = new ReentrantReadWriteLock();

    private String methodId;
    private ConnectionPool connectionPool;
    /**
     * With the defaults, a failed attempt sleeps after every try, including the tenth, so up to 10
     * attempts take about 20 s of waiting. The do-while makes at least one attempt even when
     * attempts is 0.
     */
    private long waitConnectionTimeout = 2000; // ms
    private long getConnectionAttempts = 10;
    private Logger logger = LogManager.getLogger(MethodCompiler.class);

    public MethodCompiler(ConnectionPool connectionPool, String methodId) {
        this.connectionPool = connectionPool;
        this.methodId = methodId;
    }

    public String getMethodId() {
        return methodId;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

    public long getWaitConnectionTimeout() {
        return waitConnectionTimeout;
    }

    /**
     * Negative values are ignored and the previous setting kept; the same holds for the attempts
     * setter.
     */
    public void setWaitConnectionTimeout(long waitConnectionTimeout) {
        if (waitConnectionTimeout >= 0) {
            this.waitConnectionTimeout = waitConnectionTimeout;
        }
    }

    public long getGetConnectionAttempts() {
        return getConnectionAttempts;
    }

    public void setGetConnectionAttempts(long getConnectionAttempts) {
        if (getConnectionAttempts >= 0) {
            this.getConnectionAttempts = getConnectionAttempts;
        }
    }

    @Override
    public void run() {
        if (connectionPool != null && methodId != null && !methodId.isEmpty()) {
            Connection conn = getConnection();
            if (conn != null) {
                // Allows up to 5 tries while the resource is busy. repeat=false permits one extra
                // pass on a high result.
                compileMethod(conn, 1, 5, false);
                // compileMethod handles SQLException itself, so the connection is returned after
                // such failures too.
                putConnection(conn);
            } else {
                logger.error("Getting connection failed (" + methodId + ")");
            }
        } else {
            logger.debug(MethodCompiler.class.getName() + " is not initialized");
        }
    }

    /**
     * Any exception, including interruption during the sleep, stops retrying and returns the
     * current value, which is null.
     */
    private Connection getConnection() {
        Connection conn = null;
        int i = 1;
        do {
            try {
                logger.trace("Getting connection: attempt " + (i));
                conn = connectionPool.getConnection();
                if (conn != null) {
                    break;
                }
                logger.trace("Waiting connection...");
                TimeUnit.MILLISECONDS.sleep(waitConnectionTimeout);
            } catch (Exception e) {
                logger.error(e.getMessage());
                break;
            }
            i++;
        } while (i <= getConnectionAttempts);
        return conn;
    }

    private void putConnection(Connection conn) {
        try {
            logger.trace("Putting connection");
            connectionPool.putConnection(conn);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Collects the method's rows from errors, ordered by line and position and joined with
     * chr(13), into one out value. The block's exception handler discards query errors.
     */
    private void logError(Connection conn, int errorCount) {
        logger.error("Method " + methodId + " compilaton error: " + errorCount);
        CallableStatement cs = null;
        try {
            cs = conn.prepareCall(" begin "
                    + "\t\t\t\t\t\t\tselect listagg(text, chr(13)) within group (order by line,position) into ? from errors where method_id = ?;"
                    + "\t\t\t\t   \t\texception"
                    + "\t\t\t\t\t\t\twhen others then null; "
                    + "\t\t\t\t   \t\tend;");
            cs.registerOutParameter(1, java.sql.Types.VARCHAR);
            cs.setString(2, methodId);
            cs.executeUpdate();
            Varchar2 error = new Varchar2(cs.getString(1));
            logger.error(error);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (cs != null) {
                    cs.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * counter is the current try and count the limit for busy retries. Example: starting at (1,5),
     * busy errors recurse through counters 2, 3 and 4. At counter 5, counter<count fails and the
     * id is recorded in recompileMethods.
     */
    private void compileMethod(Connection conn, int counter, int count, boolean repeat) {
        CallableStatement cs = null;
        int i = 0;
        try {
            logger.trace("Compiling method: " + methodId);
            cs = conn.prepareCall("begin utils.reset_package(true); ? := method.gen_java(?); end;");
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setString(2, methodId);
            cs.executeUpdate();
            // A null result reads as 0, so it triggers neither error logging nor the extra pass.
            i = cs.getInt(1);
            boolean wasNull = cs.wasNull();
            logger.debug("Method " + methodId + " compilaton result: " + (wasNull ? "null" : i));
            if (i > 0) {
                // если количество ошибок больше нуля, то пишем их в лог
                logError(conn, i);
            }
        } catch (SQLException e) {
            String message = e.getMessage();
            if (message != null && message.contains("ADMIN-RESOURCE_BUSY")
                    && counter < count) {
                try {
                    // ресурс занят, ждем и пробуем еще раз
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                compileMethod(conn, counter + 1, count, false);
            } else if (!message.contains("ADMIN-KERNEL_METHOD")) {
                synchronized(ApplicationBuilder.recompileMethods) {
                    lockInstances.writeLock().lock();
                    try {
                        if (!ApplicationBuilder.recompileMethods.contains(methodId)) {
                            ApplicationBuilder.recompileMethods.add(methodId);
                        }
                    } finally {
                        lockInstances.writeLock().unlock();
                    }
                }
                logger.error("Method " + methodId + " compilaton error: " + e.getMessage());
            }
        } finally {
            try {
                if (cs != null) {
                    cs.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        }
        // при результате 3 и больше метод компилируется повторно
        if (i >= 3 && !repeat) {
            // Example: a first call (1,5,false) returning 3 calls (2,2,true). With counter equal
            // to count, that pass allows no busy retry, and repeat=true stops further passes from
            // it.
            compileMethod(conn, 2, counter + 1, true);
        }
    }

}
