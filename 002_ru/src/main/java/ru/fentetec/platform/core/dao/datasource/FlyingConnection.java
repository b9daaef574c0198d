package ru.fentetec.platform.core.dao.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * Интерфейс для Connection,
 * получаемого в рамках открытой глобальной транзакции
 */
public interface FlyingConnection extends Connection {
	/**
	 * Привязывает подключение в рамках глобальной транзации
	 */
	public void attachToTransaction() throws IllegalStateException, RollbackException, SystemException, SQLException;
	
	/**
	 * Отключает подключение от глобальной транзакции
	 */
	public void detachFromTransaction() throws IllegalStateException, SystemException, SQLException;
}
