/*
 * Callback invoked with a container initialization event; EventListeners gathers implementations
 * through ServiceLoader.
 */
package ru.fentetec.platform.core.container.event;

public interface ContainerInitializedEventListener {
  public void onContainerInitialized(ContainerInitializedEvent event);
}
