/*
 * Deprecated contract for getting a JDBC connection, with a nested factory built from a default
 * Database.
 */
package ru.fentetec.platform.core.container.connection;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.core.dao.Database;

@Deprecated
public interface SecurityConnectionService {
	interface Provider {
		SecurityConnectionService get(Database defaultDB);
	}

	Connection getConnection() throws SQLException;
}
