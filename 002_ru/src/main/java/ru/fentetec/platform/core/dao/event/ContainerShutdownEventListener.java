package ru.fentetec.platform.core.dao.event;

/**
 * Подписчик на событие ContainerShutdownEvent.
 *
 */
public interface ContainerShutdownEventListener {

	/**
	 * Действие при завершении работы контейнера сервлетов.
	 *
	 * @param event Событие завершения работы контейнера сервлетов.
	 */
	void onContainerShutdown(ContainerShutdownEvent event);
}
