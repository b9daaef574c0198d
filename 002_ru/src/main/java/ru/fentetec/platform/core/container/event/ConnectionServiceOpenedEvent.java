/*
 * Event that carries the ConnectionService that was opened. The service is given once in the
 * constructor, and since the field has no setter, it is only read afterwards.
 */
package ru.fentetec.platform.core.container.event;

import ru.fentetec.platform.core.container.connection.ConnectionService;

public class ConnectionServiceOpenedEvent {
  private ConnectionService service;

  public ConnectionServiceOpenedEvent(ConnectionService service) {
    this.service = service;
  }

  public ConnectionService getService() {
    return service;
  }
}
