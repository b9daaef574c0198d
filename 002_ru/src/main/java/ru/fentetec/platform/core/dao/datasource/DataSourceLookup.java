/*
 * Returns the DataSource registered under the given alias string.
 */
package ru.fentetec.platform.core.dao.datasource;

import javax.sql.DataSource;

public interface DataSourceLookup {
	DataSource getDataSource(String alias);
}
