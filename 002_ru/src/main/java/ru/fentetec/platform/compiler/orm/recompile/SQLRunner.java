/*
 * Holds one pooled connection for the whole inherited run, exposed through getConnection. If
 * borrowing throws SQLException, only the stack trace is printed and the inherited run is skipped;
 * otherwise finally returns the connection even if run throws.
 */
package ru.fentetec.platform.compiler.orm.recompile;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.compiler.orm.util.ConnectionPool;

public class SQLRunner extends BasicRunner {
    private Connection conn = null;
    private ConnectionPool pool;

    public SQLRunner(ConnectionPool pool, IJobProcessor controller, String id) {
        super(controller, id);
        this.pool = pool;
    }

    @Override
    public void run() {
        try {
            conn = pool.getConnection();
            super.run();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                pool.putConnection(conn);
            }
        }
    }

    public Connection getConnection() {
        return conn;
    }
}
