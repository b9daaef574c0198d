/*
 * Builds one lock DAO per session service found for the container's databases, and closes their
 * session factories when the container shuts down. buildSessionFactory walks every database unit
 * and database type and asks each SessionService provider loaded through ServiceLoader for a
 * session service. It stores a LockDAO in the shared LockDAO.daoMap under that service's id. Each
 * DAO gets its own session factory, built from a connection supplied by the subclass's
 * getConnection and from the FrmLock mapping. onContainerShutdown closes the factories of whatever
 * entries that map holds.
 */
package ru.fentetec.platform.business.runtime.lock;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.ServiceLoader;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.connection.session.SessionService;
import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.dao.DatabaseType;
import ru.fentetec.platform.core.dao.DatabaseUnit;
import ru.fentetec.platform.core.dao.SessionFactoryBuilder;
import ru.fentetec.platform.core.dao.event.ContainerShutdownEvent;
import ru.fentetec.platform.core.dao.event.ContainerShutdownEventListener;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.HibernateMapReader;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.hibernate.SessionFactoryConfiguration;

public abstract class AbstractLockSessionFactoryHolder implements SessionFactoryBuilder, ContainerShutdownEventListener {

	@Override
	public void buildSessionFactory() {
		// Providers are copied into a list so the same set can be iterated again for every
		// database.
		Collection<SessionService.Provider> sessionServiceProviders = new ArrayList<>();
	    ServiceLoader.load(SessionService.Provider.class).forEach(sessionServiceProviders::add);
		for (DatabaseUnit dbu : CDAContainer.get().getDatabaseUnits()) {
			dbu.getDatabaseTypes().forEach(dbt -> {
	            Database db = dbu.getDatabase(dbt);
				if (db != null) {
					for (SessionService.Provider provider : sessionServiceProviders) {
						SessionService ss = provider.get(db);
						if (ss == null) continue;
						// computeIfAbsent keeps the first DAO per service id; when createDAO
						// returns null no entry is stored, so a later build tries that service
						// again.
						LockDAO.daoMap.computeIfAbsent(ss.getId(), k -> createDAO(dbu, ss, dbt));
					}
				}
	        });
		}
	}
	
	protected abstract Connection getConnection(SessionService ss) throws SQLException;

	private LockDAO createDAO(DatabaseUnit dbu, SessionService ss, DatabaseType dbt) {
		SessionFactory sf = createSessionFactory(ss);
		if (sf == null) {
			return null;
		}
		return new LockDAO(dbu, sf, dbt);
	}

	private SessionFactory createSessionFactory(SessionService ss) {
		// A null connection yields no factory; otherwise the connection is closed when this method
		// returns, and any failure, including SQLException, is rethrown as RuntimeException.
		try (Connection cn = getConnection(ss)) {
			if (cn == null) {
				return null;
			}
			SessionFactoryConfiguration configuration = ServiceUtils.lookup(SessionFactoryConfiguration.Provider.class).get();
			HibernateMapReader mapReader = new HibernateMapReader(configuration);
			mapReader.loadMappingResource("ru/fentetec/platform/business/runtime/lock/FrmLock.hbm.xml");
			Properties extraProperties = new Properties();
			String stats = GlobalSettings.get().getContainerSetting("hibernate.generate_statistics");
			if ("true".equalsIgnoreCase(stats)) {
				extraProperties.put("hibernate.generate_statistics", "true");
			}
			configuration.addProperties(extraProperties);
			return configuration.configureAndBuildSessionFactory(cn);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onContainerShutdown(ContainerShutdownEvent event) {
        LockDAO.daoMap.values().stream().map(LockDAO::getSessionFactory).forEach(SessionFactory::close);
	}
	
}
