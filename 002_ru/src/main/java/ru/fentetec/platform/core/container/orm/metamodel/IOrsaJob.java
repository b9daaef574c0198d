/*
 * Job record contract: it reads properties, state code and user name, and writes the state code,
 * the run, execution and schedule dates, the message, the report and the properties.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.util.Date;

public interface IOrsaJob {
	String getProperties();

	Integer getStateCode();

	String getUserName();

	void setStateCode(Integer stateCode);

	void setDateRun(Date dateRun);

	void setDateExecuted(Date dateExecuted);

	void setStateMsg(String stateMsg);

	void setReportDrv(String report);

	void setDateSchedule(Date date);

	void setProperties(String properties);
}
