package ru.fentetec.platform.hibernate;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Обертка для сессии Hibernate.
 */
public interface Session {

    /**
     * @return Признак открытости сессии
     */
    boolean isOpen();

    /**
     * Синхронизация состояния сессии с базой данных
     */
    void flush();

    /**
     * Очистка содержимого кэша данной сессии
     */
    void clear();

    /**
     * Закрытие текущей сессии
     */
    void close();

    /**
     * Загрузка сущности или создание новой сущности, в случае если не найдена в БД и проинициализировать ее те поля которые не несут бизнес смысла
     *
     * @param entityClass класс сущности
     * @param initClass   класс сущности проинициализации базовых полей
     * @param id          идентификатор загружаемой сущности
     * @param lazy        инициализация прокси объекта или прикладного объекта
     * @param <T>         класс сущности
     * @return сущность
     */
    <T extends SpecialEntity> T loadOrGet(Class<T> entityClass, Class<? extends T> initClass, Serializable id, boolean lazy);

    /**
     * Реинициализация состояния сущности, которое было модифицировано пользователем
     * @param id    идентификатор сущности
     */
    void refreshById(Serializable id);

    /**
     * Реинициализация состояния сущностей по виду, которое было модифицировано пользователем
     * @param entityClass тип сущности
     */
    void refreshByClass(Class<? extends SpecialEntity> entityClass);

    /**
     * Добавление сущности в список готовых к реинициализации состояния
     *
     * @param entity сущность
     */
    void addExpiredEntity(SpecialEntity entity);

    /**
     * Осуществление рефреша состояния сущностей из списка готовых к реиницализации
     */
    void evictExpiredEntities();

    /**
     * Получение запроса для работы с нативным SQL, который возвращает данные в виде скалярного значения
     * (или списка таких значений)
     *
     * @param sql SQL
     * @param transformers Объекты-трансформеры SQL
     * @return запрос
     */
    DMLReturningQuery createDMLReturningQuery(String sql, SQLTransformer... transformers);

    /**
     * Получение текущего SQL-соединения с БД
     *
     * @return SQL-соединение с БД
     */
    Connection getConnection();

    /**
     * @return Абстракция, с помощью которой можно получить сведения о СУБД
     * @see SQLDialect
     */
    SQLDialect getSQLDialect();

    /**
     * Этот метод вызывается по окончанию транзакции
     * @param success Признак, указывает на то, что транзакция закончилась как success или failed-one.
     */
    void afterTransactionCompletion(boolean success);

    /**
     * DANGER! Please use only for technical issues
     */
    void evict(Object entity, boolean detachCollection);

    /**
     * @param entityClasses Сущности, для которых нужно сбросить экстент
     */
    void evictClasses(Class<? extends SpecialEntity> ...entityClasses);

    /**
     * Сбросить кеш запросов для определенного региона кеша
     * @param regionName Название кеша для сброса
     */
    void evictQueryCacheRegion(String regionName);

    /**
     * Получение имени таблицы по имени сущности
     * @param entityName имя сущности
     * @return имя таблицы
     */
    String getEntityTableName(String entityName);

    /**
     * Сбрасывает пакетную работу
     */
    void abortBatch();
}
