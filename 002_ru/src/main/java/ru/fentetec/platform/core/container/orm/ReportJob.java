package ru.fentetec.platform.core.container.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;
import ru.fentetec.platform.core.runtime.util.DateUtil;

/**
 * Запрос на формирование отчета.
 * 
 */
public class ReportJob extends CoreObject {

  private static final long serialVersionUID = 1L;

  /**
   * Идентификатор запроса на формирование отчета.
   */
  private Long jobID;

  /**
   * Признак принадлежности строки к запросу.
   */
  private int position;

  /**
   * Запросчик отчета.
   */
  private User ownerUser;

  /**
   * Класс отчета.
   */
  private MetaClass reportClass;

  /**
   * Метод для формирования отчета.
   */
  private MetaMethod reportMethod;

  /**
   * Имя формы отчета(имя шаблона в списке общих/классовых отчетов).
   */
  private String reportName;

  /**
   * Имя файла результата из заголовка отчета.
   */
  private String outName;

  /**
   * Тип вывода отчета.
   */
  private String reportTargetType;

  /**
   * Параметры отладки отчета.
   */
  private String traceOptions;

  /**
   * Дата запроса на отчет(дата постановки задачи печати).
   */
  private Date datePost;

  /**
   * Дата запланированного формирования отчета.
   */
  private Date dateScheduled;

  /**
   * Дата взятия в работу формирования отчета сервером приложений.
   */
  private Date dateRun;

  /**
   * Дата окончания формирования отчета.
   */
  private Date dateExecuted;

  /**
   * Код статуса выполнения.
   */
  private Integer stateCode;

  /**
   * Сообщение об ошибке, статусная строка.
   */
  private String stateMessage;

  /**
   * Параметры отчета.
   */
  private String propertiesString;

  /**
   * Приоритет отчета.
   */
  private int priority;

  /**
   * Технологические параметры отчета.
   */
  private List<ReportJobParameters> parameters = new ArrayList<ReportJobParameters>();

  /**
   * Идентификатор сервера печати.
   */
  private String engine;

  public ReportJob() {
    // Both the request date and the scheduled date start at the current system date, so the report
    // is due right away unless it is rescheduled.
    datePost = DateUtil.getSysDate();
    dateScheduled = DateUtil.getSysDate();
    // Priority starts at 0 until it is set.
    priority = 0;
  }

  /**
   * Сохраняет параметры отчета, разбивая строку на части по 4000 символов.
   * 
   * @param PropertiesString Строка параметров отчета.
   */
  public void storeParametersString(String PropertiesString) {
    // Each piece holds at most 4000 characters. For example, a 9000-character string gives pieces
    // 1, 2 and 3 of lengths 4000, 4000 and 1000.
    int cbPiece = 4000;
    String SRCHUNK;
    int LNCHUNK;
    int i = 0;
    int piece = 1;

    // Any existing pieces are always discarded first, so a null argument leaves the list empty.
    parameters.clear();
    if (PropertiesString != null) {

      // The loop ends when no characters remain, so an empty string produces no pieces at all.
      while ((LNCHUNK = Math.min(PropertiesString.length() - i, cbPiece)) > 0) {
        ReportJobParameters jobParameters = new ReportJobParameters();
        // Each piece points back to this job, and its number starts at 1 and goes up in order.
        jobParameters.setJob(this);
        jobParameters.setPiece(piece);
        SRCHUNK = PropertiesString.substring(i, i + LNCHUNK);
        jobParameters.setValue(SRCHUNK);
        parameters.add(jobParameters);
        i += LNCHUNK;
        piece++;
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see ru.fentetec.platform.core.container.orm.CoreObject#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ReportJob) {
      ReportJob other = (ReportJob) obj;
      // A job is identified by the pair of jobID and position; the other fields are ignored.
      return CoreObjectUtils.compositeEquals(jobID, position, other.jobID, other.position);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return CoreObjectUtils.compositeHashCode(jobID, position);
  }

  /**
   * @return Идентификатор запроса на формирование отчета.
   */
  @ToString
  public Long getJobID() {
    return jobID;
  }

  /**
   * Устанавливает идентификатор запроса на формирование отчета.
   * 
   * @param jobID Идентификатор запроса на формирование отчета.
   */
  public void setJobID(Long jobID) {
    this.jobID = jobID;
  }

  /**
   * @return Признак принадлежности строки к запросу.
   */
  @ToString
  public int getPosition() {
    return position;
  }

  /**
   * Устанавливает признак принадлежности строки к запросу.
   * 
   * @param position Признак принадлежности строки к запросу.
   */
  public void setPosition(int position) {
    this.position = position;
  }

  /**
   * @return Запросчик отчета.
   */
  @ToString
  public User getOwnerUser() {
    return ownerUser;
  }

  /**
   * Устанавливает запросчик отчета.
   * 
   * @param ownerUser Запросчик отчета.
   */
  public void setOwnerUser(User ownerUser) {
    this.ownerUser = ownerUser;
  }

  /**
   * @return Класс отчета.
   */
  public MetaClass getReportClass() {
    return reportClass;
  }

  /**
   * Устанавливает класс отчета.
   * 
   * @param reportClass Класс отчета.
   */
  public void setReportClass(MetaClass reportClass) {
    this.reportClass = reportClass;
  }

  /**
   * @return Метод для формирования отчета.
   */
  @ToString
  public MetaMethod getReportMethod() {
    return reportMethod;
  }

  /**
   * Устанавливает метод для формирования отчета.
   * 
   * @param reportMethod Метод для формирования отчета.
   */
  public void setReportMethod(MetaMethod reportMethod) {
    this.reportMethod = reportMethod;
  }

  /**
   * @return Имя файла результата из заголовка отчета.
   */
  public String getOutName() {
    return outName;
  }

  /**
   * Устанавливает имя файла результата из заголовка отчета.
   * 
   * @param outName Имя файла результата из заголовка отчета.
   */
  public void setOutName(String outName) {
    this.outName = outName;
  }

  /**
   * @return Имя формы отчета.
   */
  public String getReportName() {
    return reportName;
  }

  /**
   * Устанавливает имя формы отчета.
   * 
   * @param reportName Имя формы отчета.
   */
  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  /**
   * @return Тип вывода отчета.
   */
  public String getReportTargetType() {
    return reportTargetType;
  }

  /**
   * Устанавливает тип вывода отчета.
   * 
   * @param reportTargetType Тип вывода отчета.
   */
  public void setReportTargetType(String reportTargetType) {
    this.reportTargetType = reportTargetType;
  }

  /**
   * @return Дата запроса на отчет.
   */
  public Date getDatePost() {
    return datePost;
  }

  /**
   * Устанавливает дату запроса на отчет.
   * 
   * @param datePost Дата запроса на отчет.
   */
  public void setDatePost(Date datePost) {
    this.datePost = datePost;
  }

  /**
   * @return Дата запланированного формирования отчета.
   */
  public Date getDateScheduled() {
    return dateScheduled;
  }

  /**
   * Устанавливает дату запланированного формирования отчета.
   * 
   * @param dateSchedule Дата запланированного формирования отчета.
   */
  public void setDateScheduled(Date dateSchedule) {
    this.dateScheduled = dateSchedule;
  }

  /**
   * @return Дата взятия в работу формирования отчета сервером приложений.
   */
  public Date getDateRun() {
    return dateRun;
  }

  /**
   * Устанавливает дату взятия в работу формирования отчета сервером приложений.
   * 
   * @param dateRun Дата взятия в работу формирования отчета сервером приложений.
   */
  public void setDateRun(Date dateRun) {
    this.dateRun = dateRun;
  }

  /**
   * @return Дата окончания формирования отчета.
   */
  public Date getDateExecuted() {
    return dateExecuted;
  }

  /**
   * Устанавливает дату окончания формирования отчета.
   * 
   * @param dateExecuted Дата окончания формирования отчета.
   */
  public void setDateExecuted(Date dateExecuted) {
    this.dateExecuted = dateExecuted;
  }

  /**
   * @return Код статуса выполнения.
   */
  public Integer getStateCode() {
    return stateCode;
  }

  /**
   * Устанавливает код статуса выполнения.
   * 
   * @param stateCode Код статуса выполнения.
   */
  public void setStateCode(Integer stateCode) {
    this.stateCode = stateCode;
  }

  /**
   * @return Сообщение об ошибке, статусная строка.
   */
  public String getStateMessage() {
    return stateMessage;
  }

  /**
   * Устанавливает сообщение об ошибке, статусная строка.
   * 
   * @param stateMessage Сообщение об ошибке, статусная строка.
   */
  public void setStateMessage(String stateMessage) {
    this.stateMessage = stateMessage;
  }

  /**
   * @return Параметры отчета.
   */
  public String getPropertiesString() {
    return propertiesString;
  }

  /**
   * Устанавливает параметры отчета.
   * 
   * @param propertiesString Параметры отчета.
   */
  public void setPropertiesString(String propertiesString) {
    // Only stores the string and does not rebuild parameters, which storeParametersString produces
    // instead.
    this.propertiesString = propertiesString;
  }

  /**
   * @return Параметры отладки отчета.
   */
  public String getTraceOptions() {
    return traceOptions;
  }

  /**
   * Устанавливает параметры отладки отчета.
   * 
   * @param traceOptions Параметры отладки отчета.
   */
  public void setTraceOptions(String traceOptions) {
    this.traceOptions = traceOptions;
  }

  /**
   * @return Приоритет отчета.
   */
  public int getPriority() {
    return priority;
  }

  /**
   * Устанавливает приоритет отчета.
   * 
   * @param priority Приоритет отчета.
   */
  public void setPriority(int priority) {
    this.priority = priority;
  }

  /**
   * @return Технологические параметры отчета.
   */
  public List<ReportJobParameters> getParameters() {
    return parameters;
  }

  /**
   * Устанавливает технологические параметры отчета.
   * 
   * @param parameters Технологические параметры отчета.
   */
  public void setParameters(List<ReportJobParameters> parameters) {
    // Replaces the list itself, so later calls to storeParametersString clear and fill the list
    // that was passed in.
    this.parameters = parameters;
  }

  /**
   * @return Идентификатор сервера печати.
   */
  public String getEngine() {
    return engine;
  }

  /**
   * Устанавливает идентификатор сервера печати.
   * 
   * @param engine Идентификатор сервера печати.
   */
  public void setEngine(String engine) {
    this.engine = engine;
  }
}
