package ru.fentetec.platform.hibernate.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.query.NativeQuery;
import org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess;

/**
 * Hibernate calls this for every deferred native query; only DMLReturningHibernateQueryImpl
 * instances are changed, and other queries pass through untouched.
 */
public class DMLReturningQueryPreparerService implements DeferredResultSetAccess.Service {

    @Override
    public void customizePreparedStatement(PreparedStatement ps, NativeQuery<?> query) throws SQLException {
        if (query instanceof DMLReturningHibernateQueryImpl) {
            ((DMLReturningHibernateQueryImpl) query).registerReturnParameters(ps);
        }
    }
}
