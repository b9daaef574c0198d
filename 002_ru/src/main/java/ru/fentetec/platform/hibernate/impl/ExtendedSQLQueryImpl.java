package ru.fentetec.platform.hibernate.impl;

import org.hibernate.query.NativeQuery;

import ru.fentetec.platform.hibernate.ExtendedSQLQuery;
import ru.fentetec.platform.hibernate.SQLQueryWrapper;

/**
 * Класс делегата для внутреннего нативного запроса Hibernate. Добавляет обработчики для {@link ExtendedSQLQuery}
 */
public class ExtendedSQLQueryImpl extends SQLQueryWrapper implements ExtendedSQLQuery {

    /**
     * Pure delegation; every call goes to the wrapped NativeQuery.
     */
    public ExtendedSQLQueryImpl(NativeQuery inner) {
        super(inner);
    }
}
