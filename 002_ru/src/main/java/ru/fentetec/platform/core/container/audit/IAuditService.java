/*
 * Defines an audit log sink whose implementations supply the full seven-argument writeLog plus
 * parameter, value-change and state records, while the default methods route shorter calls into
 * that full writeLog. registerNode builds a one-line description of a connecting node and logs it
 * with topic "I" and logRegPoint false.
 */
package ru.fentetec.platform.core.container.audit;

import java.math.BigDecimal;
import java.sql.Connection;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;

public interface IAuditService {

	String REG_CLIENT = "REG_CLIENT";
	String REG_APPSRV = "REG_APPSRV";
	String REG_TRMSRV = "REG_TERMSRV";

	public default void registerNode(String code, String name, String ip, String user, String moduleName) {
		String dbUser;
		// The database account name comes from JDBC connection metadata, and try-with-resources
		// closes the connection. Any exception on this path leaves dbUser empty, so registration
		// still goes ahead.
		try (Connection cn = OperationContext.get().getCurrentDatabase().getConnection()) {
			dbUser = cn.getMetaData().getUserName();
		}
		catch (Exception e) {
			dbUser = "";
		}
		// This lookup is not inside the try, so its exceptions leave registerNode, unlike a
		// failure to read the database user.
		String usr = SessionContext.get().getAuthenticatedUser().getUserName();

		String vName = name != null ? name : "";
		String vIp = ip != null ? ip : "";
		String vOsUser = user != null ? user : "";
		String vDbUser = dbUser != null ? dbUser : "";
		String vUsr = usr != null ? usr : "";

		String par = String.format("%s-%s (%s - %s - %s)", vName, vIp, vUsr, vOsUser, vDbUser);
		// moduleName goes into the user argument of the full writeLog, and docId and diaryId stay
		// null.
		writeLog("I", par, null, code, moduleName , null, false);
	}

	public default void writeLog(String topic, String text, String code) {
		writeLog(topic, text, null, code,null, null, true);
	}

	public default void writeLog(String topic, String text, String code, String user) {
		// Unlike the three-argument overload, which passes null for user and diaryId, this one
		// passes the caller's user and a diaryId of -1. Both set logRegPoint to true.
		writeLog(topic, text, null, code, user, new BigDecimal(-1), true);
	}

	public void writeLog(String topic, String text, BigDecimal docId, String code, String user, BigDecimal diaryId, boolean logRegPoint);

	public void log_param(BigDecimal diaryId, String paramName, String paramValue, String paramType);

	public void log_vals(String topic, String text, String code, String user, BigDecimal id, String oldValue, String newValue);

	public void log_state(String topic, String text, BigDecimal id, String code, String user);

	/**
	 * @return  следующее значение последовательности идентификаторов записей аудита
	 */
	public long getDiaryIdSequenceNextValue();

}
