package ru.fentetec.platform.core.container.connection.session.initialization;

import java.sql.Connection;

import ru.fentetec.platform.core.container.connection.AppAdm;
import ru.fentetec.platform.core.container.connection.AppSrv;

/**
 * Признак соединения возможности переключения инициализации сессии СУБД.
 */
public interface InitializableConnection extends Connection {

	/**
	 * Returns the level actually reached, which the caller should later pass to finit.
	 */
	InitSessionLevel init(AppAdm adm, AppSrv appSrv, InitSessionLevel level);

	/**
	 * @param level Имеющий место уровень инициализации
	 * @param close {@code true} если соединение будет разорвано,
	 *              {@code false} если будет продолжение эксплуатации
	 */
	void finit(InitSessionLevel level, boolean close);
}
