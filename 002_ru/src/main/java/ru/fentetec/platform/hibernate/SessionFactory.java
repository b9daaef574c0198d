package ru.fentetec.platform.hibernate;

import java.sql.Connection;
import java.util.function.Supplier;

import ru.fentetec.platform.core.dao.ConnectionReleaseMode;

/**
 * Produces sessions bound to a caller-supplied connection; close releases the factory itself.
 */
public interface SessionFactory {

    /**
     * Открытие новой сессии
     *
     * @param listener                      слушатель сессии: выполняется перед каким-либо изменением состояния сессии.
     * @param connectionSourceSupplier      получение соединения для новой сессии
     * @param connectionReleaseMode           политика освобождения соединения
     *
     * @return созданная сессия
     */
    Session openSession(SessionInterceptor listener,
                        Supplier<Connection> connectionSourceSupplier,
                        ConnectionReleaseMode connectionReleaseMode);

    /**
     * Закрытие фабрики.
     */
    void close();

    /**
     * Добавляет слушателя событий.
     *
     * @param hibernateListener слушателя
     */
    void appendEventListener(HibernateListener hibernateListener);

    /**
     * Включает флаш до операции save
     */
    void enableFlushOnSave();
}
