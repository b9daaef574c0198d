/*
 * Maps class ids to a business DAO, and method and view ids to a database type. Three pluggable
 * strategies are created once at class load from class names in container settings, with built-in
 * default class names. Impl gives instance access to the static methods through
 * IDataSourceService. If a binding cannot be created, the error is logged and the field stays
 * null, and view or method lookups then return the default type.
 */
package ru.fentetec.platform.business.runtime.dao;

import ru.fentetec.platform.business.runtime.dao.naming.BusinessApplicationNaming;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.dao.DatabaseType;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class DataSourceService {

	public static class Impl implements IDataSourceService {
		@Override
		public DAO getClassDAO(String classId) {
			return DataSourceService.getClassDAO(classId);
		}

		@Override
		public DatabaseType getMethodDatabaseType(String methodId) {
			return DataSourceService.getMethodDatabaseType(methodId);
		}

		@Override
		public DatabaseType getViewDatabaseType(String viewId) {
			return DataSourceService.getViewDatabaseType(viewId);
		}

		@Override
		public void setCurrentDatabaseType(DatabaseType type) {
			BusinessDAO.setCurrentDatabaseType(type);
		}
	}

    /**
     * Declared before the strategy fields so it is ready when their factory methods log.
     */
    private static final ILogger LOGGER = Logger.getLogger(DataSourceService.class);

	private static ViewDataSourceBinding viewBinding = getViewDataSourceBinding();
    private static MethodDataSourceBinding methodBinding = getMethodDataSourceBinding();
	private static BusinessApplicationNaming appNaming = getBusinessApplicationNaming();

	/**
	 * The naming strategy turns a class id into an application id, and the registry in BusinessDAO
	 * returns the DAO. An unregistered id gives null.
	 */
	public static BusinessDAO getClassDAO(String classId) {
		return BusinessDAO.get(appNaming.lookup(classId));
	}

	public static DatabaseType getViewDatabaseType(String viewId) {
		String alias = viewBinding == null ? null : viewBinding.getViewDataSourceAlias(viewId);
		// A missing binding or an unbound view gives the default type; otherwise the alias names
		// the type.
		return alias == null ? DatabaseType.getDefault() : DatabaseType.get(alias);
	}

	public static DatabaseType getMethodDatabaseType(String methodId) {
		String alias = methodBinding == null ? null : methodBinding.getMethodDataSourceAlias(methodId);
		return alias == null ? DatabaseType.getDefault() : DatabaseType.get(alias);
	}

	private static ViewDataSourceBinding getViewDataSourceBinding() {
        try {
			String className = GlobalSettings.get().getContainerSetting(ViewDataSourceBinding.CLASS_SETTING);
			if (className == null) {
				className = "ru.fentetec.platform.business.runtime.view.datasourcebinding.CallViewDataSourceBindingListImpl";
			}
			// Needs an accessible no-argument constructor. Any failure, including a class of the
			// wrong type, is logged and leaves the binding null.
			return (ViewDataSourceBinding) Class.forName(className).newInstance();
		} catch (Exception e) {
            LOGGER.error("Setting view data source error: " + e.getMessage(), e);
			return null;
		}
	}

    private static MethodDataSourceBinding getMethodDataSourceBinding() {
        try {
            String className = GlobalSettings.get().getContainerSetting(MethodDataSourceBinding.CLASS_SETTING);
            if (className == null) {
                className = "ru.fentetec.platform.business.runtime.method.datasourcebinding.CallMethodDataSourceBindingListImpl";
            }
            // Same rules as the view binding: any failure to create it is logged and returns null.
            return (MethodDataSourceBinding) Class.forName(className).newInstance();
        } catch (Exception e) {
            LOGGER.error("Setting [method.data-source-binding-class]" + " error: " + e.getMessage(), e);
            return null;
        }
    }

    private static BusinessApplicationNaming getBusinessApplicationNaming() {
        try {
			String className = GlobalSettings.get().getContainerSetting("business-application.naming-class");
			if (className == null) {
				className = "ru.fentetec.platform.business.runtime.dao.naming.BusinessApplicationMetaClassNamingImpl";
			}
			// If the naming class cannot be created, every id maps to the BusinessDAO class name.
			// That name is the key of the default instance, so getClassDAO then returns
			// BusinessDAO.get().
			try {
				return (BusinessApplicationNaming) Class.forName(className).newInstance();
			} catch (Exception e) {
				return new BusinessApplicationNaming() {
					@Override
					public String lookup(String id) {
						return BusinessDAO.class.getName();
					}
				};
			}
		} catch (Exception e) {
            LOGGER.error("Setting [business-application.naming-class]" + " error: " + e.getMessage(), e);
			return null;
		}
	}

}
