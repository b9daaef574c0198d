package ru.fentetec.platform.core.dao.event;

/**
 * Событие: контейнер сервлетов инициализирован и готов к работе.
 *
 */
public class ContainerInitializedEvent {

}
