package ru.fentetec.platform.core.container.connection.session.initialization;

import java.sql.SQLException;

import ru.fentetec.platform.core.dao.Database;

/**
 * Сервис соединений с возможностью переключения инициализации сессии СУБД.
 */
public interface InitializableConnectionService {

	/**
	 * @return имя, локально однозначно идентифицирующее инстанцию сервиса
	 */
	String getId();

	/**
	 * Meaning and units are not shown; these come from each implementation.
	 */
	int getWaitInitCount();

	int getWaitInitTime();

	/**
	 * Дать соединение с БД сервера приложений
	 * @return JDBC Connection
	 */
	InitializableConnection getConnection() throws SQLException;

	/**
	 * Gives one service per Database.
	 */
	interface Provider {

		InitializableConnectionService get(Database database);

	}
}
