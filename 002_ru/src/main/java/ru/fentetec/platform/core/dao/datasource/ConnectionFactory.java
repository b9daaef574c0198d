/*
 * Contract for obtaining a JDBC connection to a given Database, possibly failing with
 * SQLException.
 */
package ru.fentetec.platform.core.dao.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.core.dao.Database;

public interface ConnectionFactory {
	Connection getConnection(Database db) throws SQLException;
}
