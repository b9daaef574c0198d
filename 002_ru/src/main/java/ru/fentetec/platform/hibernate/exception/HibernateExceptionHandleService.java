package ru.fentetec.platform.hibernate.exception;

import java.sql.SQLException;
import java.util.ServiceLoader;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

/**
 * Вспомогательный класс для обработки исключений, возникающих при использовании ORM фремворка Hibernate
 *
 */
public interface HibernateExceptionHandleService {

    /**
     * Resolved once when the interface is first initialised: the first provider found through
     * ServiceLoader is used, and if none is registered, get() throws NoSuchElementException, which
     * surfaces as an initialisation error on first use.
     */
    HibernateExceptionHandleService INSTANCE = StreamSupport
            .stream(ServiceLoader.load(HibernateExceptionHandleService.class).spliterator(), false)
            .findAny()
            .get();

    /**
     * Заданное действие выполняется, только если имеет место исключение хибернейта определённого типа
     *
     * @param e исключение, которое надо обработать
     * @param he тип исключения, которое надо обработать
     * @param handler обработчик исключений хибернейта определенного типа
     *
     * @throws RuntimeException пробрасывает исключение далее, если исключение не того типа
     */
    static void handle(RuntimeException e, HibernateException he, Runnable handler) {
        // The handler runs only on a match; any other exception is rethrown unchanged, so callers
        // see the original type and stack trace.
        if (INSTANCE.match(e, he)) {
            handler.run();
        } else {
            throw e;
        }
    }

    /**
     * Заданное действие выполняется, только если имеет место исключение хибернейта определённого типа
     *
     * @param e исключение, которое надо обработать
     * @param he тип исключения, которое надо обработать
     * @param handler обработчик исключений хибернейта определенного типа
     * @param <T> тип возвращаемого результата обработке
     * @return результат работы обработчика {@code handler}
     *
     * @throws RuntimeException пробрасывает исключение далее, если исключение не того типа
     */
    static <T> T handle(RuntimeException e, HibernateException he, Supplier<T> handler) {
        // Same rule as the Runnable variant, but the handler's result replaces the failed
        // operation's result; the method never returns normally on a mismatch.
        if (INSTANCE.match(e, he)) {
            return handler.get();
        } else {
            throw e;
        }
    }

    /**
     * Проверка фактического исключения на соответствие заявленному типу
     * @param e исключение фреймворка
     * @param he тип исключения
     * @return {@code true}, если исключение имеет заданный тип и {@code false} иначе
     */
    boolean match(RuntimeException e, HibernateException he);

    /**
     * Извлекает внутреннее исключение
     * @param e исключение фреймворка
     * @return внутренее исключение или {@code null}, если внутреннего исключения не было
     */
    SQLException getSQLException(RuntimeException e);

    String getEntityName(RuntimeException e);

    Object getEntityIdentifier(RuntimeException e);
}
