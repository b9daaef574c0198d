package ru.fentetec.platform.hibernate.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.query.NativeQuery;

/**
 * Registers the return parameters of a DMLReturningHibernateQueryImpl on its prepared statement,
 * after the statement is prepared and before it runs; other queries pass through untouched.
 * Hibernate 6.1 has no service hook at that point, so HibernateConnection calls this from
 * prepareStatement while DMLReturningHibernateQueryImpl.executeUpdate runs its scroll().
 */
public class DMLReturningQueryPreparerService {

    public void customizePreparedStatement(PreparedStatement ps, NativeQuery<?> query) throws SQLException {
        if (query instanceof DMLReturningHibernateQueryImpl) {
            ((DMLReturningHibernateQueryImpl) query).registerReturnParameters(ps);
        }
    }
}
