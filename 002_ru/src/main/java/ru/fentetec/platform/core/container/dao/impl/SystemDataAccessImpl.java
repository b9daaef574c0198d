/*
 * Answers NLS, SYS_CONTEXT and server-version lookups with single-row queries or metadata calls on
 * the current operation connection. The query methods share selectString, which binds string
 * parameters by position and returns the first column of the first row. JDBC errors surface as
 * DataAccessException.
 */
package ru.fentetec.platform.core.container.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.dao.SysContextAttribute;
import ru.fentetec.platform.core.container.dao.SystemDataAccess;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.runtime.exception.DataAccessException;

/**
 * Системные данные БД, читаемые через текущее соединение операции.
 */
public class SystemDataAccessImpl implements SystemDataAccess {

    private static final String SQL_NLS_SESSION = "select \"VALUE\" from NLS_SESSION_PARAMETERS where PARAMETER = ?";
    private static final String SQL_NLS_DATABASE = "select PROPERTY_VALUE from DATABASE_PROPERTIES where PROPERTY_NAME = ?";
    private static final String SQL_SYS_CONTEXT = "select SYS_CONTEXT(?, ?) from DUAL";

    @Override
    public String getNlsParameterValue(String parameterId, NlsSource source) {
        // Only NlsSource.USER reads the session parameters; any other source, null included, reads
        // DATABASE_PROPERTIES.
        return selectString(source == NlsSource.USER ? SQL_NLS_SESSION : SQL_NLS_DATABASE, parameterId);
    }

    @Override
    public SysContextAttribute getSysContextAttribute(String namespace, String attribute) throws DataAccessException {
        // A new attribute is built on every call and nothing is cached here. Its value stays null
        // when SYS_CONTEXT returns NULL.
        SysContextAttribute result = new SysContextAttribute(namespace, attribute);
        result.setValue(selectString(SQL_SYS_CONTEXT, namespace, attribute));
        return result;
    }

    @Override
    public String getDBServerVersion() throws DataAccessException {
        try {
            // The version comes from JDBC metadata rather than from a query, so no statement is
            // opened.
            return OperationContext.get().getCurrentConnection().getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            throw new DataAccessException("Error reading database server version", e);
        }
    }

    /**
     * Первый столбец первой строки запроса или null, если строк нет.
     */
    private static String selectString(String sql, String... params) {
        Connection cn = OperationContext.get().getCurrentConnection();
        PreparedStatement ps = null;
        try {
            ps = cn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            // Rows after the first are ignored. No row gives null, and so does a NULL in the first
            // column.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            // The message carries the SQL text, which holds only ? placeholders and not the bound
            // values.
            throw new DataAccessException("Error executing " + sql, e);
        } finally {
            JDBCUtil.closeQuietly(ps);
        }
    }
}
