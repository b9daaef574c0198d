/*
 * Adapts the platform batching interface to Oracle JDBC statement batching by unwrapping each
 * PreparedStatement to OraclePreparedStatement. Callers should test isSuitableFor first, because
 * unwrap throws SQLException for a statement that does not wrap an Oracle one.
 */
package ru.fentetec.platform.oracle.runtime.hibernate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

public class BatchingBatchService implements ru.fentetec.platform.hibernate.BatchingBatchService {

	public BatchingBatchService() {
	}

	@Override
	public boolean isSuitableFor(PreparedStatement ps) throws SQLException {
		return ps.isWrapperFor(OraclePreparedStatement.class);
	}

	@Override
	public void setExecuteBatch(PreparedStatement ps, int value) throws SQLException {
		ps.unwrap(OraclePreparedStatement.class).setExecuteBatch(value);
	}

	@Override
	public int sendBatch(PreparedStatement ps) throws SQLException {
		return ps.unwrap(OraclePreparedStatement.class).sendBatch();
	}

}
