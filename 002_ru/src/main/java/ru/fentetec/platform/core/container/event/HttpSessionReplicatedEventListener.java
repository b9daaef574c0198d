/*
 * Callback that receives each HTTP session replication event; implementations are registered
 * through EventListeners.
 */
package ru.fentetec.platform.core.container.event;

/**
 * Обработчик репликации HTTP сессии.
 * 
 */
public interface HttpSessionReplicatedEventListener {
  public void onHttpSessionReplicated(HttpSessionReplicatedEvent event);
}
