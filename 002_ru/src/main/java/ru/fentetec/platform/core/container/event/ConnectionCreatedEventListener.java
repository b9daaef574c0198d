package ru.fentetec.platform.core.container.event;

import java.sql.SQLException;

/**
 * Обработчик создания соединения БД.
 * 
 */
public interface ConnectionCreatedEventListener {
  /**
   * Выполняет обработку созданного соединения.   
   * 
   * @param event Событие создания соединения БД.
   * @throws SQLException
   */
  public void onConnectionCreated(ConnectionCreatedEvent event) throws SQLException;
}
