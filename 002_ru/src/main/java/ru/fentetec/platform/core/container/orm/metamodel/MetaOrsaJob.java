/*
 * A serializable record of one queued job entry, exposed through IOrsaJob. It holds the job number
 * and queue position, the user and the class and method or report to run, the output name, report
 * driver and trace options, and the queue and schedule dates and priority. It also holds the run
 * and finish times, the status code and message, a packed property string, the executing server
 * and an engine string. On creation datePos and dateSchedule are set to the current time and
 * priority to 0, and every other field starts as null. The class has no logic beyond its accessors
 * and a toString that lists only the fields that are not null.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;
import java.util.Date;

public class MetaOrsaJob implements IOrsaJob,Serializable {
	
	/**
	 * Fixed at 1L, so instances serialized before a field change may still deserialize; a new
	 * field then reads as its default.
	 */
	private static final long serialVersionUID = 1L;
	/*Идентификатор процесса*/
	private Integer job;
	/*Позиция процесса*/
	private Integer pos;
	/*Имя пользователя*/
	private String userName;
	/*Идентификатор класса*/
	private String classId;
	/*Идентификатор метода*/
	private String methodId;	
	/*Код отчета*/
	private String reportName;
	/*Код вывода отчета*/
	private String outName;
	/*Драйвер отчета*/
	private String reportDrv;
	/*Опции трассировки */
	private String traceOpt;
	/*Дата позиции в очереди*/
	private Date datePos=new Date();
	/*Дата назначения в очередь*/
	private Date dateSchedule=new Date();
	/*Приоритет*/
	private Integer priority=0;
	/*Дата старта*/
	private Date dateRun;
	/*Дата завершения*/
	private Date dateExecuted;
	/*Статус обработки*/
	private Integer stateCode;
	/*Сообщение*/
	private String stateMsg;
	/*Свойства в виде n1=v1$n2=v2$...nk=vk*/
	private String properties;
	/*Сервер исполнения*/
	private String serverExecuted;
	/**
	 * Free-form string with no explanatory comment; toString appends it last, without a trailing
	 * separator.
	 */
	private String engine;

	public Integer getJob() {
		return job;
	}
	public void setJob(Integer job) {
		this.job = job;
	}
	public Integer getPos() {
		return pos;
	}
	public void setPos(Integer pos) {
		this.pos = pos;
	}
	@Override
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getClassId() {
		return classId;
	}
	public void setClassId(String classId) {
		this.classId = classId;
	}
	public String getMethodId() {
		return methodId;
	}
	public void setMethodId(String methodId) {
		this.methodId = methodId;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public String getOutName() {
		return outName;
	}
	public void setOutName(String outName) {
		this.outName = outName;
	}
	public String getReportDrv() {
		return reportDrv;
	}
	@Override
	public void setReportDrv(String reportDrv) {
		this.reportDrv = reportDrv;
	}
	public String getTraceOpt() {
		return traceOpt;
	}
	public void setTraceOpt(String traceOpt) {
		this.traceOpt = traceOpt;
	}
	/**
	 * Returns the Date object held in the field, so changing it from outside also changes this
	 * job's position date.
	 */
	public Date getDatePos() {
		return datePos;
	}
	public void setDatePos(Date datePos) {
		this.datePos = datePos;
	}
	public Date getDateSchedule() {
		return dateSchedule;
	}
	/**
	 * Overwrites the creation-time default. Passing null makes toString leave out dateSchedule.
	 */
	@Override
	public void setDateSchedule(Date dateSchedule) {
		this.dateSchedule = dateSchedule;
	}
	public Integer getPriority() {
		return priority;
	}
	/**
	 * Priority defaults to 0, but this setter accepts null, and toString then leaves it out.
	 */
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	public Date getDateRun() {
		return dateRun;
	}
	@Override
	public void setDateRun(Date dateRun) {
		this.dateRun = dateRun;
	}
	public Date getDateExecuted() {
		return dateExecuted;
	}
	@Override
	public void setDateExecuted(Date dateExecuted) {
		this.dateExecuted = dateExecuted;
	}
	@Override
	public Integer getStateCode() {
		return stateCode;
	}
	@Override
	public void setStateCode(Integer stateCode) {
		this.stateCode = stateCode;
	}
	public String getStateMsg() {
		return stateMsg;
	}
	@Override
	public void setStateMsg(String stateMsg) {
		this.stateMsg = stateMsg;
	}
	/**
	 * Returns the packed string as stored; this class never splits it. Per the field note,
	 * "a=1$b=2" would carry the two pairs a=1 and b=2.
	 */
	@Override
	public String getProperties() {
		return properties;
	}
	@Override
	public void setProperties(String properties) {
		this.properties = properties;
	}
	public String getServerExecuted() {
		return serverExecuted;
	}
	public void setServerExecuted(String serverExecuted) {
		this.serverExecuted = serverExecuted;
	}
	
	/**
	 * Получение engine
	 * @return Возвращает engine.
	 */
	public String getEngine() {
		return engine;
	}
	/**
	 * Установка engine
	 * @param engine engine для установки.
	 */
	public void setEngine(String engine) {
		this.engine = engine;
	}
	
	/**
	 * Appends name=value followed by ", " for each non-null field in declaration order, skipping
	 * null ones; engine comes last with no separator. For a new job with only job=5 set, the
	 * output is "MetaOrsaJob [job=5, datePos=…, dateSchedule=…, priority=0, ]", ending in ", ]"
	 * because engine is null.
	 */
	@Override
	public String toString() {
		return "MetaOrsaJob [" + (job != null ? "job=" + job + ", " : "")
				+ (pos != null ? "pos=" + pos + ", " : "")
				+ (userName != null ? "userName=" + userName + ", " : "")
				+ (classId != null ? "classId=" + classId + ", " : "")
				+ (methodId != null ? "methodId=" + methodId + ", " : "")
				+ (reportName != null ? "reportName=" + reportName + ", " : "")
				+ (outName != null ? "outName=" + outName + ", " : "")
				+ (reportDrv != null ? "reportDrv=" + reportDrv + ", " : "")
				+ (traceOpt != null ? "traceOpt=" + traceOpt + ", " : "")
				+ (datePos != null ? "datePos=" + datePos + ", " : "")
				+ (dateSchedule != null ? "dateSchedule=" + dateSchedule + ", "
						: "")
				+ (priority != null ? "priority=" + priority + ", " : "")
				+ (dateRun != null ? "dateRun=" + dateRun + ", " : "")
				+ (dateExecuted != null ? "dateExecuted=" + dateExecuted + ", "
						: "")
				+ (stateCode != null ? "stateCode=" + stateCode + ", " : "")
				+ (stateMsg != null ? "stateMsg=" + stateMsg + ", " : "")
				+ (properties != null ? "properties=" + properties + ", " : "")
				+ (serverExecuted != null ? "serverExecuted=" + serverExecuted
						+ ", " : "") + (engine != null ? "engine=" + engine : "")
				+ "]";
	}


}
