/*
 * Lets the data source layer wrap Oracle connections: canWrap accepts any connection that wraps
 * OracleConnection, and wrap places it in an OracleConnectionWrapper.
 */
package ru.fentetec.platform.core.oracle.runtime.sql;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

import ru.fentetec.platform.core.dao.datasource.ConnectionWrappingService;

/**
 * 
 * Method wrapping into OracleConnectionWrapper
 * 
 */
public class OracleConnectionWrappingService implements ConnectionWrappingService {
	
	@Override
	public boolean canWrap(Connection cn) {
		try {
			return cn.isWrapperFor(OracleConnection.class);
		} catch (SQLException e) {
			// A failed check counts as not wrappable instead of being propagated.
			return false;
		}
	}

	@Override
	public Connection wrap(Connection cn) {
		return new OracleConnectionWrapper(cn);
	}

}
