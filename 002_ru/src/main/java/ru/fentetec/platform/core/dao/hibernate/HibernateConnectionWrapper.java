/*
 * Delegating connection whose inner connection is null until setWrappedConnection assigns a
 * HibernateConnection, which can be replaced later.
 */
package ru.fentetec.platform.core.dao.hibernate;

import ru.fentetec.platform.core.dao.sql.AbstractConnectionWrapper;

public class HibernateConnectionWrapper extends AbstractConnectionWrapper {

    public HibernateConnectionWrapper() {
        super(null);
    }

    public void setWrappedConnection(HibernateConnection connection) {
        inner = connection;
    }
}
