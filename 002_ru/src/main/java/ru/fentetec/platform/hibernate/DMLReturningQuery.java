/*
 * Extends ExtendedSQLQuery with typed return values registered by position and read back as
 * ScrollableResults. The deprecated nested Service declares matching statement-level calls: a
 * suitability check, registering a return parameter with an int type code, running the update and
 * fetching the returned ResultSet.
 */
package ru.fentetec.platform.hibernate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface DMLReturningQuery extends ExtendedSQLQuery {
	
	DMLReturningQuery registerReturnString(int position);
	DMLReturningQuery registerReturnBigDecimal(int position);
	DMLReturningQuery registerReturnTimestamp(int position);
	DMLReturningQuery registerReturnClob(int position);
	DMLReturningQuery registerReturnBlob(int position);
	DMLReturningQuery registerReturnRaw(int position);
	
	ScrollableResults getReturnResults();
	
	@Deprecated
	public static interface Service {
		
		boolean isSuitableFor(PreparedStatement ps);

		void registerReturnParameter(PreparedStatement ps, int position, int sqlType) throws SQLException;
		ResultSet getReturnResultSet(PreparedStatement ps) throws SQLException;
		int executeUpdate(PreparedStatement ps) throws SQLException;
	}
}
