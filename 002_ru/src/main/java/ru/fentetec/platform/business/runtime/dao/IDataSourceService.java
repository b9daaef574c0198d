/*
 * Instance entry point to DataSourceService: a DAO per class id, a database type per method or
 * view, and setting the current type.
 */
package ru.fentetec.platform.business.runtime.dao;

import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.dao.DatabaseType;

public interface IDataSourceService {

	DAO getClassDAO(String classId);

	DatabaseType getMethodDatabaseType(String methodId);

	DatabaseType getViewDatabaseType(String viewId);

	void setCurrentDatabaseType(DatabaseType type);

}
