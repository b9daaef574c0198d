/*
 * Base for wrapped, killable connections. The constructor turns off auto-commit on the inner
 * connection, so work done through it needs an explicit commit.
 */
package ru.fentetec.platform.core.dao.datasource.impl;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.core.dao.datasource.KillableConnection;
import ru.fentetec.platform.core.dao.sql.AbstractConnectionWrapper;

public abstract class DataSourceConnection extends AbstractConnectionWrapper implements KillableConnection {
	protected DataSourceConnection(Connection inner) throws SQLException {
		super(inner, KillableConnection.class);
		inner.setAutoCommit(false);
	}
}
