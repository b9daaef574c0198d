/*
 * Converts a SQLException or a RuntimeException into a RuntimeException that is returned, not
 * thrown.
 */
package ru.fentetec.platform.core.runtime.service;

import java.sql.SQLException;

public interface ExceptionService {
	RuntimeException convert(SQLException e);
	RuntimeException convert(RuntimeException e);
}
