package ru.fentetec.platform.core.container.event;

/**
 * Событие обновления банк. приложения.
 * 
 */
public class BusinessApplicationBundleUpdatedEvent {
}
