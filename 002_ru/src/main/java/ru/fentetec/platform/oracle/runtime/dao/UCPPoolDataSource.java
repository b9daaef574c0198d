/*
 * Exposes a UCP PoolDataSource through the platform's pool facade. The wrapper base class serves
 * it as a plain DataSource, and each facade setter forwards to the UCP setter of the same name.
 * The alias is the only value kept in this object rather than in UCP.
 */
package ru.fentetec.platform.oracle.runtime.dao;

import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.ucp.jdbc.PoolDataSource;

import ru.fentetec.platform.core.dao.datasource.PoolDataSourceFacade;
import ru.fentetec.platform.core.dao.sql.AbstractDataSourceWrapper;

/**
 * Пул Oracle UCP под интерфейсом {@link PoolDataSourceFacade}. Ошибки настройки пула передаются как RuntimeException.
 */
public class UCPPoolDataSource extends AbstractDataSourceWrapper<DataSource> implements PoolDataSourceFacade {

	/**
	 * Kept with its UCP type because the base class holds it only as a DataSource.
	 */
	private final PoolDataSource pds;
	/**
	 * Stored here only. UCP never sees it, and the pool name is set separately.
	 */
	private String alias;

	public UCPPoolDataSource(PoolDataSource pds) {
		super(pds, DataSource.class);
		this.pds = pds;
	}

	/**
	 * Shape of one UCP setter call that may throw SQLException. The lambdas below fit it.
	 */
	private interface Setter {
		void set() throws SQLException;
	}

	/**
	 * Rethrows the checked SQLException as a RuntimeException with the original as its cause, so
	 * these setters need no throws clause.
	 */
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
}
