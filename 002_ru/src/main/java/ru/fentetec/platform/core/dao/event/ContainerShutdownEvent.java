package ru.fentetec.platform.core.dao.event;

/**
 * Событие: контейнер сервлетов прекратил работу.
 *
 */
public class ContainerShutdownEvent {

}
