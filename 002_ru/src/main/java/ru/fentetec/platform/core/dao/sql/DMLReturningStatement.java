/*
 * A PreparedStatement that also registers return parameters by index and SQL type and reports
 * returned rows.
 */
package ru.fentetec.platform.core.dao.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface DMLReturningStatement extends PreparedStatement {
    void registerReturnParameter(int parameterIndex, int sqlType) throws SQLException;
    int getReturnRowsCount() throws SQLException;
}
