/*
 * Chooses the DAO the test framework uses. If the container setting dao.test.database-unit is
 * present, this is a TestDAO on that database unit that uses the test session factory; otherwise
 * it is the ordinary BusinessDAO. When the class loads, the chosen instance is registered under
 * TestDAO's class name.
 */
package ru.fentetec.platform.business.runtime.test.framework;

import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.hibernate.SessionFactory;

public class TestDAO extends BusinessDAO {

	/**
	 * Declared before the static block, so instance is already set when the block registers it.
	 */
	private static BusinessDAO instance = getInstance();
	
	static {
		set(TestDAO.class.getName(), instance);
	}
	
	public static BusinessDAO get() {
		return instance;
	}
	
	private static BusinessDAO getInstance() {
		String dbu = GlobalSettings.get().getContainerSetting("dao.test.database-unit");
		if (dbu == null) {
			return BusinessDAO.get();
		}
		return new TestDAO(dbu);
	}
		
	private TestDAO(String alias) {
		super(CDAContainer.get().getDatabaseUnit(alias));
	}
	
	@Override
	protected SessionFactory getSessionFactory() {
		// Reads the static field of TestDAOSessionFactoryHolder, which is null until it is set
		// through that holder.
		return TestDAOSessionFactoryHolder.sessionFactory;
	}

}
