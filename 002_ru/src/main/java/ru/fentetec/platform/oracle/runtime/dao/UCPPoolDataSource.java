package ru.fentetec.platform.oracle.runtime.dao;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.ucp.jdbc.PoolDataSource;

import ru.fentetec.platform.core.dao.datasource.PoolDataSourceFacade;

/**
 * Пул Oracle UCP под интерфейсом {@link PoolDataSourceFacade}. Ошибки настройки пула передаются как RuntimeException.
 */
public class UCPPoolDataSource implements PoolDataSourceFacade {

	private final PoolDataSource pds;
	private String alias;

	public UCPPoolDataSource(PoolDataSource pds) {
		this.pds = pds;
	}

	private interface Setter {
		void set() throws SQLException;
	}

	private static void set(Setter setter) {
		try {
			setter.set();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setConnectionFactoryClassName(String connectionFactoryClassName) {
		set(() -> pds.setConnectionFactoryClassName(connectionFactoryClassName));
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setUser(String user) {
		set(() -> pds.setUser(user));
	}

	@Override
	public void setPassword(String password) {
		set(() -> pds.setPassword(password));
	}

	@Override
	public void setURL(String URL) {
		set(() -> pds.setURL(URL));
	}

	@Override
	public void setInitialPoolSize(int size) {
		set(() -> pds.setInitialPoolSize(size));
	}

	@Override
	public void setMinPoolSize(int minPoolSize) {
		set(() -> pds.setMinPoolSize(minPoolSize));
	}

	@Override
	public void setMaxPoolSize(int maxPoolSize) {
		set(() -> pds.setMaxPoolSize(maxPoolSize));
	}

	@Override
	public void setInactiveConnectionTimeout(int timeout) {
		set(() -> pds.setInactiveConnectionTimeout(timeout));
	}

	@Override
	public void setTimeoutCheckInterval(int interval) {
		set(() -> pds.setTimeoutCheckInterval(interval));
	}

	@Override
	public Connection getConnection() throws SQLException {
		return pds.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return pds.getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return pds.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		pds.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		pds.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return pds.getLoginTimeout();
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return pds.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(pds) ? iface.cast(pds) : pds.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(pds) || pds.isWrapperFor(iface);
	}
}
