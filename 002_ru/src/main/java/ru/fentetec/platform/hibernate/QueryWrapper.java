/*
 * Adapts a Hibernate query to the platform Query interface so callers work without Hibernate
 * types. Each setter forwards to the wrapped query and returns this. Calls can therefore be
 * chained before list, uniqueResult, executeUpdate or a scroll method runs the query. Positional
 * setters shift the caller's zero-based index to Hibernate's one-based ordinals. The typed setters
 * pin the bound Hibernate basic type instead of leaving it to inference. Platform type constants
 * are translated by getHibernateType, which SQLQueryWrapper also uses for scalar columns.
 */
package ru.fentetec.platform.hibernate;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.FlushMode;
import org.hibernate.ScrollMode;
import org.hibernate.query.MutationQuery;
import org.hibernate.type.BasicTypeReference;

public class QueryWrapper implements Query {

    /**
     * Held as a raw type, which lets list hand its result back as List<T> for whatever T the
     * caller asks for, with no check of the element type; the constructor still accepts only
     * Query<?>.
     */
    private org.hibernate.query.Query inner;

    public QueryWrapper(org.hibernate.query.Query<?> inner) {
        this.inner = inner;
    }

    @Override
    public int executeUpdate() {
        return inner.executeUpdate();
    }

    @Override
    public String getQueryString() {
        return inner.getQueryString();
    }

    @Override
    public <T> List<T> list() {
        return inner.list();
    }

    /**
     * Both scroll methods wrap Hibernate's cursor in ScrollableResultsWrapper, which keeps the
     * underlying results open until close is called on the wrapper.
     */
    @Override
    public ScrollableResults scroll() {
        return new ScrollableResultsWrapper(inner.scroll());
    }

    @Override
    public ScrollableResults scrollForwardOnly() {
        return new ScrollableResultsWrapper(inner.scroll(ScrollMode.FORWARD_ONLY));
    }

    /**
     * Pre-incrementing turns the zero-based position into Hibernate's one-based ordinal, so
     * setBigDecimal(0, x) binds ?1. The MutationQuery cast reaches the setParameter overload that
     * takes an explicit BasicTypeReference, so the value is bound as BIG_DECIMAL rather than typed
     * from the value. The other typed setters below follow the same pattern.
     */
    @Override
    public Query setBigDecimal(int position, BigDecimal number) {
        ((MutationQuery) inner).setParameter(++position, number, org.hibernate.type.StandardBasicTypes.BIG_DECIMAL);
        return this;
    }

    @Override
    public Query setBigDecimal(String name, BigDecimal number) {
        ((MutationQuery) inner).setParameter(name, number, org.hibernate.type.StandardBasicTypes.BIG_DECIMAL);
        return this;
    }

    @Override
    public Query setBinary(int position, byte[] val) {
        ((MutationQuery) inner).setParameter(++position, val, org.hibernate.type.StandardBasicTypes.BINARY);
        return this;
    }

    @Override
    public Query setBinary(String name, byte[] val) {
        ((MutationQuery) inner).setParameter(name, val, org.hibernate.type.StandardBasicTypes.BINARY);
        return this;
    }

    @Override
    public Query setCacheRegion(String cacheRegion) {
        inner.setCacheRegion(cacheRegion);
        return this;
    }

    @Override
    public Query setCacheable(boolean cacheable) {
        inner.setCacheable(cacheable);
        return this;
    }

    @Override
    public Query setDate(int position, Date date) {
        ((MutationQuery) inner).setParameter(++position, date, org.hibernate.type.StandardBasicTypes.DATE);
        return this;
    }

    @Override
    public Query setDate(String name, Date date) {
        ((MutationQuery) inner).setParameter(name, date, org.hibernate.type.StandardBasicTypes.DATE);
        return this;
    }

    @Override
    public Query setFetchSize(int fetchSize) {
        inner.setFetchSize(fetchSize);
        return this;
    }

    /**
     * With MANUAL flush mode Hibernate does not flush pending session changes before this query
     * runs, so results may not reflect unflushed edits.
     */
    @Override
    public Query setManualFlushMode() {
        inner.setHibernateFlushMode(FlushMode.MANUAL);
        return this;
    }

    @Override
    public Query setLong(int position, long val) {
        ((MutationQuery) inner).setParameter(++position, val, org.hibernate.type.StandardBasicTypes.LONG);
        return this;
    }

    @Override
    public Query setLong(String name, long val) {
        ((MutationQuery) inner).setParameter(name, val, org.hibernate.type.StandardBasicTypes.LONG);
        return this;
    }

    @Override
    public Query setMaxResults(int maxResults) {
        inner.setMaxResults(maxResults);
        return this;
    }

    /**
     * Binds without a type hint, leaving Hibernate to infer the type from the value or the query;
     * position 2 binds ?3.
     */
    @Override
    public Query setParameter(int position, Object val) {
        inner.setParameter(++position, val);
        return this;
    }

    @Override
    public Query setParameter(String name, Object val) {
        inner.setParameter(name, val);
        return this;
    }

    @Override
    public Query setParameter(int position, Object val, Class<?> type) {
        inner.setParameter(++position, val, type);
        return this;
    }

    @Override
    public Query setParameter(String name, Object val, Class<?> type) {
        inner.setParameter(name, val, type);
        return this;
    }

    /**
     * The platform enum is translated through getHibernateType before binding, so passing NSTRING
     * throws IllegalArgumentException here.
     */
    @Override
    public Query setParameter(int position, Object val, StandardBasicTypes type) {
        inner.setParameter(++position, val, getHibernateType(type));
        return this;
    }

    @Override
    public Query setParameter(String name, Object val, StandardBasicTypes type) {
        inner.setParameter(name, val, getHibernateType(type));
        return this;
    }

    /**
     * Named form only; the collection is expanded into a list of values, as used for an IN clause.
     */
    @Override
    public Query setParameterList(String name, Collection<?> vals) {
        inner.setParameterList(name, vals);
        return this;
    }

    @Override
    public Query setReadOnly(boolean readOnly) {
        inner.setReadOnly(readOnly);
        return this;
    }

    @Override
    public Query setString(int position, String val) {
        ((MutationQuery) inner).setParameter(++position, val, org.hibernate.type.StandardBasicTypes.STRING);
        return this;
    }

    @Override
    public Query setString(String name, String val) {
        ((MutationQuery) inner).setParameter(name, val, org.hibernate.type.StandardBasicTypes.STRING);
        return this;
    }

    /**
     * Unlike setString, binds with no explicit type, so Hibernate decides the type from the value.
     */
    @Override
    public Query setText(int position, String val) {
        inner.setParameter(++position, val);
        return this;
    }

    @Override
    public Query setText(String name, String val) {
        inner.setParameter(name, val);
        return this;
    }

    @Override
    public Query setTime(int position, Date date) {
        ((MutationQuery) inner).setParameter(++position, date, org.hibernate.type.StandardBasicTypes.TIME);
        return this;
    }

    @Override
    public Query setTime(String name, Date date) {
        ((MutationQuery) inner).setParameter(name, date, org.hibernate.type.StandardBasicTypes.TIME);
        return this;
    }

    @Override
    public Query setTimestamp(int position, Date date) {
        ((MutationQuery) inner).setParameter(++position, date, org.hibernate.type.StandardBasicTypes.TIMESTAMP);
        return this;
    }

    @Override
    public Query setTimestamp(String name, Date date) {
        ((MutationQuery) inner).setParameter(name, date, org.hibernate.type.StandardBasicTypes.TIMESTAMP);
        return this;
    }

    /**
     * Hibernate returns null when no row matches and throws when the query yields more than one
     * row.
     */
    @Override
    public Object uniqueResult() {
        return inner.uniqueResult();
    }

    /**
     * Maps each platform constant to Hibernate's constant of the same name. NSTRING has no case
     * and falls to default, throwing IllegalArgumentException. A null argument throws
     * NullPointerException from the switch itself. Protected and static so SQLQueryWrapper can
     * reuse it for addScalar.
     */
    protected static BasicTypeReference<?> getHibernateType(StandardBasicTypes type) {
        switch (type) {
            case BOOLEAN: return org.hibernate.type.StandardBasicTypes.BOOLEAN;
            case LONG: return org.hibernate.type.StandardBasicTypes.LONG;
            case BIG_DECIMAL: return org.hibernate.type.StandardBasicTypes.BIG_DECIMAL;
            case TIME: return org.hibernate.type.StandardBasicTypes.TIME;
            case DATE: return org.hibernate.type.StandardBasicTypes.DATE;
            case TIMESTAMP: return org.hibernate.type.StandardBasicTypes.TIMESTAMP;
            case BINARY: return org.hibernate.type.StandardBasicTypes.BINARY;
            case TEXT: return org.hibernate.type.StandardBasicTypes.TEXT;
            case STRING: return org.hibernate.type.StandardBasicTypes.STRING;
            default: throw new IllegalArgumentException("StandardBasicTypes");
        }
    }
}
