package ru.fentetec.platform.core.dao.datasource;

/**
 * Интерфейс для Connection, который может быть уничтожен при закрытии.
 */
public interface KillableConnectionOnClose extends KillableConnection {

	/**
	 * Marks whether closing this connection should also kill it.
	 */
	void setKillOnClose(boolean killOnClose);

	boolean needKillOnClose();

}
