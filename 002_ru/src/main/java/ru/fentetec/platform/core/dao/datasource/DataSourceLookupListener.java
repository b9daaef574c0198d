/*
 * Callback that configures a DataSource from supplied Properties and may fail with SQLException.
 */
package ru.fentetec.platform.core.dao.datasource;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public interface DataSourceLookupListener {
	void configureDataSource(DataSource ds, Properties props) throws SQLException;
}
