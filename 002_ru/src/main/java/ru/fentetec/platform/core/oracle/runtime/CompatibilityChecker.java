/*
 * Reports whether a connection, prepared statement or result set exposes the Oracle JDBC extension
 * interfaces, using the JDBC isWrapperFor test. Each overload turns a SQLException into
 * CoreRuntimeException, so callers handle no checked exceptions.
 */
package ru.fentetec.platform.core.oracle.runtime;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

/**
 * Checks oracle jdbc extensions availability.
 *
 */
public class CompatibilityChecker {
	
	/**
	 * Looks up the DAO for the class id and tests its current connection, so the answer depends on
	 * which data source serves that class.
	 */
	public static boolean check(String classId) {
		BusinessDAO dao = DataSourceService.getClassDAO(classId);
		try {
			return dao.getCurrentConnection().isWrapperFor(OracleConnection.class);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}
	
	public static boolean check(PreparedStatement ps) {
		try {
			return ps.isWrapperFor(OraclePreparedStatement.class);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}
	
	public static boolean check(ResultSet rs) {
		try {
			return rs.isWrapperFor(OracleResultSet.class);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

}
