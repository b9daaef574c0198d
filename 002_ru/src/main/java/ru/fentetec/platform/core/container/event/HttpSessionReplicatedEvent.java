/*
 * Event that carries the ID of a replicated HTTP session; the ID is fixed at construction and has
 * no setter.
 */
package ru.fentetec.platform.core.container.event;

/**
 * Событие репликации HTTP сессии.
 * 
 */
public class HttpSessionReplicatedEvent {
  private String sessionId;

  public HttpSessionReplicatedEvent(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionId() {
    return sessionId;
  }
}
