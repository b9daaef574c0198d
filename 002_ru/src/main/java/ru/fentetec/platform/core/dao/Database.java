package ru.fentetec.platform.core.dao;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One configured database of a unit: supplies connections and says whether writes are allowed.
 */
public interface Database {

	/**
	 * Признак использования БД в режиме "только для чтения".
	 */
	boolean isReadOnly();

	/**
	 * Вернуть connection к БД.
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Режим освобождения соединений
	 */
    default ConnectionReleaseMode getConnectionReleaseMode() {
        // Implementations that do not override this use the default release mode.
        return ConnectionReleaseMode.DEFAULT;
    }

}
