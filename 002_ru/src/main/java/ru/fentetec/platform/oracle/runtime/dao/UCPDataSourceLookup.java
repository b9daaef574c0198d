/*
 * Creates Oracle UCP pools for the pool definitions read by the base lookup, and destroys them
 * when the container stops. createPool builds a UCP data source named by the pool tag, applies the
 * common settings and then the UCP-specific ones, and records the tag. onContainerShutdown
 * destroys every recorded pool through the UCP pool manager and then sets the base class's dsMap
 * to null.
 */
package ru.fentetec.platform.oracle.runtime.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import ru.fentetec.platform.core.dao.datasource.AbstractDataSourceLookup;
import ru.fentetec.platform.core.dao.event.ContainerShutdownEvent;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Источники данных на пулах Oracle UCP: один пул на каждый пул файла pool-settings.xml (ключи "pool&lt;имя&gt;.*").
 * Пулы закрываются при остановке контейнера.
 */
public class UCPDataSourceLookup extends AbstractDataSourceLookup<UCPPoolDataSource> {
	private static final ILogger LOGGER = Logger.getLogger(UCPDataSourceLookup.class);

	/**
	 * Passed to the base class as the key prefix of the pool settings.
	 */
	private static final String PROPERTIES_PREFIX = "pool";

	/**
	 * Имена созданных пулов UCP (по тегу пула).
	 */
	private static final List<String> poolNames = new ArrayList<>();

	@Override
	protected String getPropertiesPrefix() {
		return PROPERTIES_PREFIX;
	}

	@Override
	protected UCPPoolDataSource createPool(String tag, Properties poolProperties) throws Exception {
		PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
		// The tag becomes the UCP pool name, which is what onContainerShutdown later passes to
		// destroyConnectionPool.
		pds.setConnectionPoolName(tag);
		UCPPoolDataSource pool = new UCPPoolDataSource(pds);
		configurePool(pool, poolProperties);
		new UCPDataSourceLookupListener().configureDataSource(pds, poolProperties);
		// poolNames is static and shared by every instance, so additions are synchronized against
		// the shutdown loop.
		synchronized (poolNames) {
			poolNames.add(tag);
		}
		return pool;
	}

	@Override
	public void onContainerShutdown(ContainerShutdownEvent event) {
		// The lock order is the base class first, then poolNames. createPool takes only the
		// poolNames lock.
		synchronized (AbstractDataSourceLookup.class) {
			synchronized (poolNames) {
				for (String name : poolNames) {
					// Each pool is destroyed inside its own try, so one failure is logged and the
					// remaining pools are still destroyed.
					try {
						UniversalConnectionPoolManager manager = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
						manager.destroyConnectionPool(name);
					} catch (Exception e) {
						LOGGER.error("Error while closing pool '" + name + "': ", e);
					}
				}
				// Clearing the list means a repeated shutdown does not try to destroy the same
				// names again.
				poolNames.clear();
			}
			dsMap = null;
		}
	}
}
