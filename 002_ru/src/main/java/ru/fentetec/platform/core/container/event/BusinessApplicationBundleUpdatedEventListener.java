/*
 * Callback for bank application bundle update events; EventListeners collects implementations
 * through ServiceLoader or its add method.
 */
package ru.fentetec.platform.core.container.event;

/**
 * Обработчик изменений банковского приложения.
 * 
 */
public interface BusinessApplicationBundleUpdatedEventListener {
  public void onBusinessApplicationBundleUpdated(BusinessApplicationBundleUpdatedEvent event);
}
