package ru.fentetec.platform.core.dao.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Интерфейс для подключений, которые можно принудительно
 * отсоединить от глобальной транзакции.
 */
public interface KillableConnection extends Connection {
	/**
	 * Logger shared by all implementations through the interface constant.
	 */
	static final ILogger LOGGER = Logger.getLogger(KillableConnection.class);

	/**
	 * Detaches from the global transaction only when a FlyingConnection is wrapped; every error is
	 * swallowed so kill never fails on detach.
	 */
	default void kill() throws SQLException {
		LOGGER.debug("Try to detach connection from transaction");
		try {
			if (isWrapperFor(FlyingConnection.class)) {
				unwrap(FlyingConnection.class).detachFromTransaction();
			}
		} catch (Throwable ignore) {
			//ошибка отсоединения от транзакции не прерывает работу
			LOGGER.trace("Detach connection from transaction failed", ignore);
		}
	}
}
