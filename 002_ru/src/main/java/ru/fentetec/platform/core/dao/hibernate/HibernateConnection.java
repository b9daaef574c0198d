/*
 * Wraps a JDBC connection that several users share, and closes it only after the last of them
 * releases it. increaseUsing and close form a counter: close acts only when the count falls to
 * zero, then runs the close action and, if kill-on-close is set, kills the connection. While a
 * query is registered through setPreparingQuery, statements prepared with the three-argument
 * overload are customized for that query.
 */
package ru.fentetec.platform.core.dao.hibernate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.query.NativeQuery;

import ru.fentetec.platform.core.dao.datasource.KillableConnection;
import ru.fentetec.platform.core.dao.datasource.KillableConnectionOnClose;
import ru.fentetec.platform.core.dao.sql.AbstractConnectionWrapper;
import ru.fentetec.platform.hibernate.impl.DMLReturningQueryPreparerService;

public class HibernateConnection extends AbstractConnectionWrapper implements KillableConnectionOnClose {

    private int count = 0;
    private boolean alive = true;
    private Runnable onCloseAction;
    private boolean killOnClose;
    /**
     * Set by DMLReturningHibernateQueryImpl around its scroll(), whose statement Hibernate prepares
     * through the overload below; flush statements use other overloads.
     */
    private NativeQuery<?> preparingQuery;

    public HibernateConnection(Connection connection, Runnable onCloseAction){
        super(connection, HibernateConnection.class, KillableConnection.class);
        this.onCloseAction = onCloseAction;
    }

    public void increaseUsing() {
        count++;
    }

    public void setPreparingQuery(NativeQuery<?> query) {
        preparingQuery = query;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        PreparedStatement ps = inner.prepareStatement(sql, resultSetType, resultSetConcurrency);
        if (preparingQuery != null) {
            new DMLReturningQueryPreparerService().customizePreparedStatement(ps, preparingQuery);
        }
        return ps;
    }

    @Override
    public void close() throws SQLException {
        // Example: after two increaseUsing calls, the first close leaves 1 and does nothing, and
        // the second reaches 0 and releases the connection.
        count--;
        if (count == 0) {
            onCloseAction.run();
            if(killOnClose) {
                kill();
                // kill() has already set alive to false, so the inner connection is closed here
                // only when it cannot be killed itself.
                if (!inner.isWrapperFor(KillableConnection.class)) {
                    inner.close();
                }
            }
            if (alive) {
                inner.close();
            }
        }
    }

    @Override
    public void kill() throws SQLException {
        // Repeated calls do nothing after the first.
        if (alive) {
            alive = false;
            if(inner.isWrapperFor(KillableConnection.class)) {
                inner.unwrap(KillableConnection.class).kill();
            }
        }
    }

    @Override
    public void setKillOnClose(boolean value) {
        this.killOnClose = value;
    }

    @Override
    public boolean needKillOnClose() {
        return killOnClose;
    }
}
