/*
 * Adds static factories for extended SQL queries on top of the inherited query helpers.
 */
package ru.fentetec.platform.business.runtime.util;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.hibernate.ExtendedSQLQuery;
import ru.fentetec.platform.hibernate.SQLTransformer;
import ru.fentetec.platform.hibernate.impl.OracleSQLQueryImpl;

public class QueryHelper extends ru.fentetec.platform.core.container.util.QueryHelper {

    public static ExtendedSQLQuery createExtendedSQLQuery( String queryString,
            SQLTransformer... transformer ) {
        // Uses the DAO bound to the current OperationContext, so an active context is required.
        return createExtendedSQLQuery( queryString, OperationContext.get().getDAO(), transformer );
    }

    public static ExtendedSQLQuery createExtendedSQLQuery( String queryString,
            DAO dao,
            SQLTransformer... transformer ) {
        // The transformers are passed on unchanged to the DAO.
        return dao.createExtendedSQLQuery( queryString, transformer );
    }

    @Deprecated
    public static OracleSQLQueryImpl createOracleSQLQuery( String sql ) {
        // Throws ClassCastException if the inherited createDMLReturningQuery returns any other
        // query type.
        return ( OracleSQLQueryImpl ) createDMLReturningQuery( sql );
    }
}
