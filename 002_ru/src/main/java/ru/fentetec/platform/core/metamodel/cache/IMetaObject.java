package ru.fentetec.platform.core.metamodel.cache;

import java.io.Serializable;
import java.sql.Connection;

import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;

/**
 * Базовый интерфейс метакешируемых сущностей.
 *
 * @param <K> ключ сущности
 * @param <V> сущность
 */
public interface IMetaObject<K, V> extends Serializable {

    /**
     * Возвращает типы вложенных коллекций сущности.
     *
     * @return массив типов
     */
    Class<?>[] getTypes();

    /**
     * Возвращает ключ мета-сущности.
     *
     * @return ключ мета-сущности
     */
    K getKey();

    /**
     * Создает JSON экстрактор мета-сущности.
     *
     * @param scheme схема
     * @return экстрактор
     */
    JsonMetaStreamExtractor<K, V> createExtractor(String scheme) throws Exception;

    /**
     * Создает экстрактор мета-сущности на основе базы данных.
     *
     * @param connection соединение с базой данных
     * @return экстрактор
     * @throws Exception в случае возникновения проблем с чтением из БД
     */
    DatabaseMetaStreamExtractor<K, V> createExtractor(Connection connection) throws Exception;

    /**
     * Создает экстрактор мета-сущности на основе базы данных.
     *
     * @param connection соединение с базой данных
     * @param scheme     схема базы данных
     * @return экстрактор
     * @throws Exception в случае возникновения проблем с чтением из БД
     */
    DatabaseMetaStreamExtractor<K, V> createExtractor(Connection connection, String scheme) throws Exception;
}
