package ru.fentetec.platform.core.container.orm;

import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Связь параметров методов для автоматической печати отчетов.
 * 
 */
public class ReportParamRelation extends CoreObject {

  private static final long serialVersionUID = -9156891073507115436L;

  /**
   * Метод, формирующий данные для печати.
   */
  private MetaMethod ownerMethod;

  /**
   * Параметр, через который возвращается значение.
   */
  private String methodParameterName;

  /**
   * Наименование параметра отчета.
   */
  private String reportParameterName;

  /**
   * @return Метод, формирующий данные для печати.
   */
  @ToString
  public MetaMethod getOwnerMethod() {
    return ownerMethod;
  }

  /**
   * Устанавливает метод, формирующий данные для печати.
   * 
   * @param ownerMethod Метод, формирующий данные для печати.
   */
  public void setOwnerMethod(MetaMethod ownerMethod) {
    this.ownerMethod = ownerMethod;
  }

  /**
   * @return Параметр, через который возвращается значение.
   */
  @ToString
  public String getMethodParameterName() {
    return methodParameterName;
  }

  /**
   * Устанавливает параметр, через который возвращается значение.
   * 
   * @param methodParameterName Параметр, через который возвращается значение.
   */
  public void setMethodParameterName(String methodParameterName) {
    this.methodParameterName = methodParameterName;
  }

  /**
   * @return Наименование параметра, через который получают значение.
   */
  public String getReportParameterName() {
    return reportParameterName;
  }

  /**
   * Устанавливает наименование параметра, через который получают значение.
   * 
   * @param reportParameterName Наименование параметра, через который получают значение.
   */
  public void setReportParameterName(String reportParameterName) {
    this.reportParameterName = reportParameterName;
  }

  /*
   * (non-Javadoc)
   * 
   * @see ru.fentetec.platform.core.container.orm.CoreObject#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ReportParamRelation) {
      ReportParamRelation other = (ReportParamRelation) obj;
      // Only the owner method and the method parameter name form the key; the report parameter
      // name is not compared.
      return CoreObjectUtils.compositeEquals(ownerMethod, methodParameterName, other.ownerMethod,
          other.methodParameterName);
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same key fields as equals.
    return CoreObjectUtils.compositeHashCode(ownerMethod, methodParameterName);
  }
}
