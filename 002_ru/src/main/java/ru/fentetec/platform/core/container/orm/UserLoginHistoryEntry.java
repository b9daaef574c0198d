/*
 * Holds one row of login history: session id, OS user name, terminal, action, return code, action
 * time and logoff time. It is a plain mutable holder that defines no equals or hashCode, so
 * instances compare by reference.
 */
package ru.fentetec.platform.core.container.orm;

import java.util.Date;

public class UserLoginHistoryEntry {

	private String userSessionID;
	private String oSUserName;
	private String terminalName;
	private String actionName;
	private String returnCode;
	private Date timeStamp;
	private Date logoffTime;

	public String getUserSessionID() {
		return userSessionID;
	}

	public void setUserSessionID(String userSessionID) {
		this.userSessionID = userSessionID;
	}

	public String getOSUserName() {
		return oSUserName;
	}

	public void setOSUserName(String osUserName) {
		oSUserName = osUserName;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Date getLogoffTime() {
		return logoffTime;
	}

	public void setLogoffTime(Date logoffTime) {
		this.logoffTime = logoffTime;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	/**
	 * This is the only constructor, so no no-arg form exists. Its arguments follow the
	 * alphabetical order of the field names, not the declaration order. Because it takes several
	 * Strings and two Dates, swapped arguments still compile, so callers must keep this exact
	 * order.
	 */
	public UserLoginHistoryEntry(String actionName, Date logoffTime, String oSUserName, String returnCode,
			String terminalName, Date timeStamp, String userSessionID) {
		this.actionName = actionName;
		this.logoffTime = logoffTime;
		this.oSUserName = oSUserName;
		this.returnCode = returnCode;
		this.terminalName = terminalName;
		this.timeStamp = timeStamp;
		this.userSessionID = userSessionID;
	}

}
