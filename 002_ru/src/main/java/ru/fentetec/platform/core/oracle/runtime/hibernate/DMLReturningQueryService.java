/*
 * Routes DML returning support through the Oracle driver: isSuitableFor checks that a statement
 * wraps OraclePreparedStatement, and the return-parameter methods unwrap to it. With Oracle's API,
 * return parameters are registered before executeUpdate and the returned rows are read afterwards
 * through getReturnResultSet.
 */
package ru.fentetec.platform.core.oracle.runtime.hibernate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

import ru.fentetec.platform.hibernate.DMLReturningQuery;

/**
 * 
 * DMLReturningQuery Service SPI implementation use OraclePreparedStatement
 *
 */
public class DMLReturningQueryService implements DMLReturningQuery.Service {

	@Override
	public boolean isSuitableFor(PreparedStatement ps) {
		try {
			return ps.isWrapperFor(OraclePreparedStatement.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void registerReturnParameter(PreparedStatement ps, 
			int index, 
			int type) 
					throws SQLException {
		// unwrap throws SQLException when the statement does not wrap the Oracle type, so callers
		// check isSuitableFor first.
		ps.unwrap(OraclePreparedStatement.class).registerReturnParameter(index, type);
	}

	@Override
	public ResultSet getReturnResultSet(PreparedStatement ps) 
			throws SQLException {
		return ps.unwrap(OraclePreparedStatement.class).getReturnResultSet();
	}

	@Override
	public int executeUpdate(PreparedStatement ps) throws SQLException {
		return ps.executeUpdate();
	}

}
