package ru.fentetec.platform.core.container.event;

/**
 * Событие инициализации контейнера приложения.
 * 
 */
public class ContainerInitializedEvent {
}
