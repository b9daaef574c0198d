package ru.fentetec.platform.hibernate;

/**
 * SQL-запрос, выполнение которого можно отменить
 */
public interface SQLQueryCancelable extends SQLQuery {
    /**
     * Отмена запроса
     */
    void cancel();
}
