package ru.fentetec.platform.hibernate.impl;

import ru.fentetec.platform.hibernate.DMLReturningQuery;

/**
 * Earlier name of the native query with DML RETURNING values, kept for callers of
 * QueryHelper.createOracleSQLQuery; new code uses DMLReturningQuery.
 */
@Deprecated
public interface OracleSQLQueryImpl extends DMLReturningQuery {
}
