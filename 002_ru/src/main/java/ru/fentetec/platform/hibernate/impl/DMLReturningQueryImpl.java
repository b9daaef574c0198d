/*
 * Builds a native query that reports the values from a DML statement's returning clause. Each
 * registerReturn call records the JDBC type for a return position in the inner query's map and
 * declares a scalar of the matching Java type. getReturnResults exposes what the inner
 * executeUpdate scrolled back.
 */
package ru.fentetec.platform.hibernate.impl;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.sql.Types;

import ru.fentetec.platform.hibernate.DMLReturningQuery;
import ru.fentetec.platform.hibernate.ScrollableResults;
import ru.fentetec.platform.hibernate.ScrollableResultsWrapper;

/**
 * Реализация кастомного нативного запроса {@link DMLReturningQuery}. Позволяет регистрировать возвращаемые параметры
 * и в определённом порядке выстраивать их в {@link ScrollableResults}
 */
public class DMLReturningQueryImpl extends ExtendedSQLQueryImpl implements DMLReturningQuery, OracleSQLQueryImpl {

    /**
     * Shares state with the wrapper: the register methods fill its returnParameterTypes, which is
     * read when its statement is prepared, so every registration must come before executeUpdate.
     */
    private DMLReturningHibernateQueryImpl inner;

    /**
     * Конструктор
     *
     * @param inner внутренний {@link DMLReturningHibernateQueryImpl}
     */
    public DMLReturningQueryImpl(DMLReturningHibernateQueryImpl inner) {
        super(inner);
        this.inner = inner;
    }

    /**
     * Positions count among the return parameters only; registerReturnParameters later shifts them
     * past the ordinary bind parameters, and each method returns this so calls can be chained.
     */
    @Override
    public DMLReturningQuery registerReturnString(int position) {
        inner.returnParameterTypes.put(position, Types.VARCHAR);
        inner.addScalar(position, String.class);
        return this;
    }

    @Override
    public DMLReturningQuery registerReturnBigDecimal(int position) {
        inner.returnParameterTypes.put(position, Types.NUMERIC);
        inner.addScalar(position, BigDecimal.class);
        return this;
    }

    @Override
    public DMLReturningQuery registerReturnTimestamp(int position) {
        inner.returnParameterTypes.put(position, Types.TIMESTAMP);
        inner.addScalar(position, Timestamp.class);
        return this;
    }

    @Override
    public DMLReturningQuery registerReturnClob(int position) {
        inner.returnParameterTypes.put(position, Types.CLOB);
        inner.addScalar(position, Clob.class);
        return this;
    }

    @Override
    public DMLReturningQuery registerReturnBlob(int position) {
        inner.returnParameterTypes.put(position, Types.BLOB);
        inner.addScalar(position, Blob.class);
        return this;
    }

    @Override
    public DMLReturningQuery registerReturnRaw(int position) {
        inner.returnParameterTypes.put(position, Types.BINARY);
        inner.addScalar(position, byte[].class);
        return this;
    }

    /**
     * Until executeUpdate has run, inner.returnResults is still null, and the wrapper is built
     * around that null.
     */
    @Override
    public ScrollableResults getReturnResults() {
        return new ScrollableResultsWrapper(inner.returnResults);
    }
}
