/*
 * DataSource with setters for every setting AbstractDataSourceLookup.configurePool applies: alias,
 * connection factory class, URL, credentials, pool sizes, inactivity timeout and timeout check
 * interval. Only the alias can be read back.
 */
package ru.fentetec.platform.core.dao.datasource;

import javax.sql.DataSource;

public interface PoolDataSourceFacade extends DataSource {
	void setConnectionFactoryClassName(String connectionFactoryClassName);

	void setAlias(String alias);
	String getAlias();

	void setUser(String user);

	void setPassword(String password);

	void setURL(String URL);

	void setInitialPoolSize(int size);

	void setMinPoolSize(int minPoolSize);

	void setMaxPoolSize(int maxPoolSize);

	void setInactiveConnectionTimeout(int timeout);

	void setTimeoutCheckInterval(int interval);
}
