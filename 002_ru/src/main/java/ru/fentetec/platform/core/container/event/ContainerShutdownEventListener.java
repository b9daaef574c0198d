/*
 * Callback for container shutdown; EventListeners hands out registered implementations only as an
 * unmodifiable view.
 */
package ru.fentetec.platform.core.container.event;

public interface ContainerShutdownEventListener {
  public void onContainerShutdown(ContainerShutdownEvent event);  
}
