package ru.fentetec.platform.core.dao.event;

/**
 * Подписчик на событие ContainerInitializedEvent.
 *
 */
public interface ContainerInitializedEventListener {

	/**
	 * Действие после инициализации контейнера сервлетов.
	 *
	 * @param event Событие инициализации контейнера сервлетов.
	 */
	void onContainerInitialized(ContainerInitializedEvent event);
}
