package ru.fentetec.platform.core.container.event;

import java.sql.Connection;

/**
 * Событие создания соединения БД.
 * 
 */
public class ConnectionCreatedEvent {
  /**
   * Созданное соединение.
   */
  private Connection connection;

  /**
   * Конструктор.
   * 
   * @param connection Созданное соединение.
   */
  public ConnectionCreatedEvent(Connection connection) {
    // The connection is stored as given, and listeners receive this same instance.
    this.connection = connection;
  }

  /**
   * @return Созданное соединение.
   */
  public Connection getConnection() {
    return connection;
  }
}
