package ru.fentetec.platform.core.container.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ServiceLoader;

/**
 * Класс для хранения обработчиков событий.
 * 
 */
public class EventListeners {

  /**
   * Единственный экземпляр.
   */
  private static final EventListeners INSTANCE = new EventListeners();

  /**
   * Обработчики инициализации контейнера приложения.
   */
  private Collection<ContainerInitializedEventListener> containerInitializedEventListeners =
      new ArrayList<ContainerInitializedEventListener>();

  /**
   * Обработчики остановки контейнера приложения.
   */
  private Collection<ContainerShutdownEventListener> containerShutdownEventListeners =
      new ArrayList<ContainerShutdownEventListener>();

  /**
   * Обработчики событий создания нового соединения БД.
   */
  private Collection<ConnectionCreatedEventListener> connectionCreatedEventListeners =
      new ArrayList<ConnectionCreatedEventListener>();

  /**
   * Обработчики событий репликации HTTP сессии.
   */
  private Collection<HttpSessionReplicatedEventListener> httpSessionReplicatedEventListeners =
      new ArrayList<HttpSessionReplicatedEventListener>();

  /**
   * Обработчики событий обновления банковского приложения.
   */
  private Collection<BusinessApplicationBundleUpdatedEventListener> businessApplicationBundleUpdatedEventListeners = new ArrayList<BusinessApplicationBundleUpdatedEventListener>();

  /**
   * Конструктор. Защищен от создания экземпляра извне.
   */
  private EventListeners() {
  }

  /**
   * @return Единственный экземпляр класса.
   */
  public static EventListeners get() {
    // The instance is created during class loading, so every caller shares the same listener
    // collections.
    return INSTANCE;
  }

  /**
   * Выполняет инициализацию обработчиков, зарегистрированных через ServiceLoader.
   */
  public void initialize() {
    // Each call appends to the existing collections, so calling initialize twice registers every
    // ServiceLoader listener twice.
    initializeListeners(containerInitializedEventListeners, ContainerInitializedEventListener.class);
    initializeListeners(containerShutdownEventListeners, ContainerShutdownEventListener.class);
    initializeListeners(connectionCreatedEventListeners, ConnectionCreatedEventListener.class);
    initializeListeners(httpSessionReplicatedEventListeners, HttpSessionReplicatedEventListener.class);
    initializeListeners(businessApplicationBundleUpdatedEventListeners, BusinessApplicationBundleUpdatedEventListener.class);
  }

  /**
   * Инициализирует обработчики и добавляет их в указанную коллекцию.
   * 
   * @param collection Коллекция обработчиков.
   * @param clasz Класс обработчиков.
   * @param <T> Тип обработчиков.
   */
  private <T> void initializeListeners(Collection<T> collection, Class<T> clasz) {
    // ServiceLoader creates listeners lazily while iterating, so a provider that fails to load
    // throws here and leaves later providers unregistered.
    for (T listener : ServiceLoader.load(clasz)) {
      collection.add(listener);
    }
  }

  /**
   * Добавляет обработчик инициализации контейнера приложения в коллекцию для последущего
   * использования.
   * 
   * @param containerInitializedEventListener Добавляемый обработчик.
   */
  public synchronized void addContainerInitializedEventListener(
      ContainerInitializedEventListener containerInitializedEventListener) {
    // Only the add methods are synchronized; the getters return the live list, so iterating it
    // while another thread adds can throw ConcurrentModificationException.
    containerInitializedEventListeners.add(containerInitializedEventListener);
  }

  /**
   * @return Обработчики инициализации контейнера приложения.
   */
  public Collection<ContainerInitializedEventListener> getContainerInitializedEventListeners() {
    // The live collection is returned, so callers can change it without holding the lock.
    return containerInitializedEventListeners;
  }

  /**
   * Добавляет обработчик создания соединения БД в коллекцию для последующего использования.
   * 
   * @param connectionCreatedEventListener Добавляемый обработчик.
   */
  public synchronized void addConnectionCreatedEventListener(
      ConnectionCreatedEventListener connectionCreatedEventListener) {
    connectionCreatedEventListeners.add(connectionCreatedEventListener);
  }

  /**
   * @return Обработчики создания соединения БД.
   */
  public Collection<ConnectionCreatedEventListener> getConnectionCreatedEventListeners() {
    return connectionCreatedEventListeners;
  }

  /**
   * Добавляет обработчик репликации HTTP сессии в коллекцию для последующего использования.
   * 
   * @param httpSessionReplicatedEventListener Добавляемый обработчик.
   */
  public synchronized void addHttpSessionReplicatedEventListener(
      HttpSessionReplicatedEventListener httpSessionReplicatedEventListener) {
    httpSessionReplicatedEventListeners.add(httpSessionReplicatedEventListener);
  }

  /**
   * @return Обработчики событий репликации HTTP сессии.
   */
  public Collection<HttpSessionReplicatedEventListener> getHttpSessionReplicatedEventListeners() {
    return httpSessionReplicatedEventListeners;
  }

  /**
   * Добавляет обработчик обновлений банковского приложения в коллекцию для последующего
   * использования.
   * 
   * @param businessApplicationBundleUpdatedEventListener Добавляемый обработчик.
   */
  public synchronized void addBusinessApplicationBundleUpdatedEventListener(
      BusinessApplicationBundleUpdatedEventListener businessApplicationBundleUpdatedEventListener) {
    businessApplicationBundleUpdatedEventListeners.add(businessApplicationBundleUpdatedEventListener);
  }

  /**
   * @return Обработчики событий обновления банковского приложения.
   */
  public Collection<BusinessApplicationBundleUpdatedEventListener> getBusinessApplicationBundleUpdatedEventListeners() {
    return businessApplicationBundleUpdatedEventListeners;
  }

  /**
   * Добавляет обработчик остановки контейнера приложения в коллекцию для последущего использования.
   * 
   * @param containerShutdownEventListener Добавляемый обработчик.
   */
  public synchronized void addContainerShutdownEventListener(
      ContainerShutdownEventListener containerShutdownEventListener) {
    this.containerShutdownEventListeners.add(containerShutdownEventListener);
  }

  /**
   * @return Обработчики остановки контейнера приложения.
   */
  public Collection<ContainerShutdownEventListener> getContainerShutdownEventListeners() {
    // Unlike the other getters, this one returns a read-only view, but the view still reflects
    // later additions.
    return Collections.unmodifiableCollection(containerShutdownEventListeners);
  }
}
