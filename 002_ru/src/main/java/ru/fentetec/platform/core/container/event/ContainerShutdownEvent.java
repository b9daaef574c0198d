package ru.fentetec.platform.core.container.event;

/**
 * Событие остановки контейнера приложения. 
 * 
 */
public class ContainerShutdownEvent {
}
