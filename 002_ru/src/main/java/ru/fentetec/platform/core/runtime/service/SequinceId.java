/*
 * Fetches the next id from a database sequence by formatting a caller-supplied SQL template with
 * the sequence name, running it on a new connection from the DataSource and reading column
 * session_id from the first row.
 */
package ru.fentetec.platform.core.runtime.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import ru.fentetec.platform.core.runtime.exception.DataAccessException;

public class SequinceId {
	private final static String SES_ID_SEQUENCE = "SEQ_ID";

	private DataSource dataSource;
	/**
	 * String.format template whose only argument is the sequence name; nextSesId() passes SEQ_ID.
	 */
	private String sessionIdSql;

	public SequinceId(DataSource dataSource, String sessionIdSql) {
		this.dataSource = dataSource;
		this.sessionIdSql = sessionIdSql;
	}

	public Long nextSesId() {
		return nextSesId(SES_ID_SEQUENCE);
	}

	public Long nextSesId(String sequence) {
		Long sesId = 0L;
		String sql = String.format(sessionIdSql, sequence);

		try (Connection cn = dataSource.getConnection(); PreparedStatement ps = cn.prepareStatement(sql)) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// JDBC getLong yields 0 for SQL NULL, so a NULL is rejected below just like a
				// missing row.
				sesId = rs.getLong("session_id");
			}
		} catch (Exception e) {
			// Any failure while connecting, preparing, executing or reading is rethrown as
			// DataAccessException naming the sequence; the connection and statement are closed
			// first.
			throw new DataAccessException(String.format("Unable get '%s' value", sequence), e);
		}

		// Zero means no row came back or the value was 0 or NULL, and each of these is reported as
		// an incorrect value.
		if (sesId == 0l) {
			throw new DataAccessException(String.format("Incorrect '%s' value", sequence));
		}

		return sesId;
	}
}
