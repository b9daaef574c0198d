/*
 * Writes audit records as inserts into the auditor schema through the operation's current
 * connection. Every SQL text carries a $$$ placeholder that JDBCUtil.replaceAuditor rewrites
 * before the statement is prepared. execute binds the given values by position and runs one
 * insert. Diary, value-history and state-history rows all take their ID from the DIARY_ID sequence
 * read by getDiaryIdSequenceNextValue. SQL errors are rethrown as DataAccessException.
 */
package ru.fentetec.platform.core.container.audit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.runtime.exception.DataAccessException;

/**
 * Журнал аудита в схеме аудитора БД (db.auditor): записи журнала DIARY (id из последовательности DIARY_ID, время,
 * audsid, пользователь "&lt;пользователь соединения&gt;.&lt;пользователь&gt;", топик, код, текст до 4000 символов),
 * их параметры DIARY_PARAM, история значений VALUES_HISTORY и состояний OBJECT_STATE_HISTORY.
 */
public class AuditService implements IAuditService {

    private static final int MAX_TEXT_LENGTH = 4000;

    private static final String SQL_DIARY =
            "insert into $$$.DIARY (ID, TIME, AUDSID, USER_ID, TOPIC, CODE, TEXT, OBJ_ID) values(?, current_timestamp, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_DIARY_PARAM =
            "insert into $$$.DIARY_PARAM (DIARY_ID, QUAL, TEXT, BASE_ID) values(?, ?, ?, ?)";
    private static final String SQL_VALUES_HISTORY =
            "insert into $$$.VALUES_HISTORY (ID, TIME, OBJ_ID, QUAL, BASE_ID, \"VALUE\", USER_ID, USER_NAME, CLASS_ID) values(?, current_timestamp, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_OBJECT_STATE_HISTORY =
            "insert into $$$.OBJECT_STATE_HISTORY (ID, TIME, OBJ_ID, STATE_ID, USER_ID, USER_NAME, CLASS_ID) values(?, current_timestamp, ?, ?, ?, ?, ?)";
    private static final String SQL_DIARY_ID = "select $$$.DIARY_ID.nextval from DUAL";

    @Override
    public void writeLog(String topic, String text, BigDecimal docId, String code, String user, BigDecimal diaryId,
            boolean logRegPoint) {
        // The connection's own database user forms the first half of USER_ID. A non-null user is
        // appended after a dot, so "APP" and "IVANOV" give "APP.IVANOV", while a null user leaves
        // just "APP".
        Connection cn = OperationContext.get().getCurrentConnection();
        String userName;
        try {
            userName = cn.getMetaData().getUserName();
        } catch (SQLException e) {
            throw new DataAccessException("Error writing audit diary", e);
        }
        if (user != null) {
            userName = userName + "." + user;
        }
        // Text longer than MAX_TEXT_LENGTH is cut to its first 4000 characters; null and shorter
        // text pass unchanged.
        String messageText = text != null && text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text;
        // Values follow the column order after ID: diaryId fills AUDSID, userName fills USER_ID
        // and docId fills OBJ_ID. TIME comes from current_timestamp in the SQL itself.
        execute(SQL_DIARY, getDiaryIdSequenceNextValue(), diaryId, userName, topic, code, messageText, docId);
    }

    @Override
    public void log_param(BigDecimal diaryId, String paramName, String paramValue, String paramType) {
        execute(SQL_DIARY_PARAM, diaryId, paramName, paramValue, paramType);
    }

    /**
     * After a fresh sequence id, the seven arguments are bound in their declared order to OBJ_ID
     * through CLASS_ID, so the caller's argument order must match that column list.
     */
    @Override
    public void log_vals(String topic, String text, String code, String user, BigDecimal id, String oldValue,
            String newValue) {
        // rtl.log_vals passes (obj_id, qual, base, value, user id, "ORA_USER.OS_USER", class_id)
        execute(SQL_VALUES_HISTORY, getDiaryIdSequenceNextValue(), topic, text, code, user, id, oldValue, newValue);
    }

    /**
     * The same positional binding applies here: the five arguments fill OBJ_ID, STATE_ID, USER_ID,
     * USER_NAME and CLASS_ID in order.
     */
    @Override
    public void log_state(String topic, String text, BigDecimal id, String code, String user) {
        // rtl.log_state passes (obj_id, state, user id, "ORA_USER.OS_USER", class_id)
        execute(SQL_OBJECT_STATE_HISTORY, getDiaryIdSequenceNextValue(), topic, text, id, code, user);
    }

    @Override
    public long getDiaryIdSequenceNextValue() {
        // The statement is closed in finally, and under JDBC rules closing it also releases its
        // result set.
        PreparedStatement ps = null;
        try {
            ps = OperationContext.get().getCurrentConnection().prepareStatement(JDBCUtil.replaceAuditor(SQL_DIARY_ID));
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new DataAccessException("Error reading audit diary sequence", e);
        } finally {
            JDBCUtil.closeQuietly(ps);
        }
    }

    /**
     * Placeholders are numbered from 1, so params[i] goes to parameter i + 1; the number of params
     * must equal the number of ? marks in sql.
     */
    private static void execute(String sql, Object... params) {
        PreparedStatement ps = null;
        try {
            ps = OperationContext.get().getCurrentConnection().prepareStatement(JDBCUtil.replaceAuditor(sql));
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Error writing audit diary", e);
        } finally {
            JDBCUtil.closeQuietly(ps);
        }
    }
}
