/*
 * Implements SQLQuery over a Hibernate NativeQuery, inheriting binding and execution from
 * QueryWrapper and adding result-mapping calls.
 */
package ru.fentetec.platform.hibernate;

import org.hibernate.query.NativeQuery;

public class SQLQueryWrapper extends QueryWrapper implements SQLQuery {

    /**
     * Hides the superclass field with the NativeQuery type; the constructor sets both to the same
     * object, so settings made through either reach one query.
     */
    protected NativeQuery<?> inner;

    public SQLQueryWrapper(NativeQuery<?> inner) {
        super(inner);
        this.inner = inner;
    }

    @Override
    public SQLQuery addEntity(String alias, Class<?> entityClass) {
        inner.addEntity(alias, entityClass);
        return this;
    }

    @Override
    public SQLQuery addScalar(String columnAlias, Class<?> type) {
        inner.addScalar(columnAlias, type);
        return this;
    }

    @Override
    public SQLQuery addScalar(String columnAlias, StandardBasicTypes type) {
        inner.addScalar(columnAlias, getHibernateType(type));
        return this;
    }

    @Override
    public SQLQuery addSynchronizedEntityClass(Class<?> entityClass) {
        inner.addSynchronizedEntityClass(entityClass);
        return this;
    }

    /**
     * Exact, case-sensitive match against the query's named parameter names; positional parameters
     * never match.
     */
    @Override
    public boolean hasParameter(String name) {
        return inner.getParameterMetadata().getNamedParameterNames().stream().anyMatch(name::equals);
    }
}
