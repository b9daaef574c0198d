/*
 * Builds the session factory for the test database unit and keeps it in a static field that
 * TestDAO reads. Building is skipped unless TestDAO.get() is a TestDAO, which means a test
 * database unit is configured. The build applies the inherited configuration and then reads
 * mappings unless the container setting ignore.mappings is "1".
 */
package ru.fentetec.platform.business.runtime.test.framework;

import ru.fentetec.platform.business.runtime.dao.BusinessSessionFactoryHolder;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.dao.AbstractSessionFactoryHolder;
import ru.fentetec.platform.core.dao.DatabaseUnit;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class TestDAOSessionFactoryHolder extends BusinessSessionFactoryHolder {

	private static ILogger logger = Logger.getLogger(TestDAOSessionFactoryHolder.class);
	
	/**
	 * Package-visible so TestDAO can read it directly; static, so every holder instance shares it.
	 */
	static SessionFactory sessionFactory;

	@Override
	protected SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	@Override
	protected void setSessionFactory(SessionFactory sessionFactory) {
		TestDAOSessionFactoryHolder.sessionFactory = sessionFactory;
	}
	
	@Override
	public void buildSessionFactory() {
		// When TestDAO fell back to BusinessDAO, no separate factory is built and the field keeps
		// whatever it held, null if never set.
		if (TestDAO.get() instanceof TestDAO) {
			super.buildSessionFactory();
		}
	}
	
	@Override
	protected void doBuildSessionFactory(AbstractSessionFactoryHolder.Configuration configuration) {
		super.configure(configuration);
		// Only the exact string "1" turns mapping loading off; any other value, or no setting at
		// all, reads them.
		boolean ignoreMappings = "1".equals(GlobalSettings.get().getContainerSetting("ignore.mappings"));
		if (ignoreMappings) {
			logger.warn("Test model mappings are ignored");
		} else {
			configuration.readMappings();
		}
	}

	@Override
	protected DatabaseUnit getDatabaseUnit() {
		// Uses the database unit of whichever DAO TestDAO chose.
		return TestDAO.get().getDatabaseUnit();
	}
	
}
