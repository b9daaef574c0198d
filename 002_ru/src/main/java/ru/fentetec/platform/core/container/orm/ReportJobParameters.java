/*
 * One numbered chunk of a report job's parameter string. ReportJob.storeParametersString creates
 * these in order, cutting the string into pieces of at most 4000 characters and numbering them
 * from 1. For example, a 9000-character string gives pieces 1, 2 and 3 of 4000, 4000 and 1000
 * characters.
 */
package ru.fentetec.platform.core.container.orm;

import ru.fentetec.platform.core.container.util.CoreObjectUtils;

/**
 * Параметры запроса на формирование отчета.
 * 
 */
public class ReportJobParameters extends CoreObject {

  private static final long serialVersionUID = 1L;

  /**
   * Запрос на формирование отчета.
   */
  private ReportJob job;

  /**
   * Номер части параметров отчета.
   */
  private int piece;

  /**
   * Строка параметров отчета.
   */
  private String value;

  /*
   * (non-Javadoc)
   * 
   * @see ru.fentetec.platform.core.container.orm.CoreObject#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ReportJobParameters) {
      ReportJobParameters other = (ReportJobParameters) obj;
      // Chunks compare only by owning job and piece number; the value text takes no part in
      // equality.
      return CoreObjectUtils.compositeEquals(this.job, this.piece, other.job, other.piece);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return CoreObjectUtils.compositeHashCode(job, piece);
  }

  public ReportJob getJob() {
    return job;
  }

  public void setJob(ReportJob reportJob) {
    this.job = reportJob;
  }

  public int getPiece() {
    return piece;
  }

  public void setPiece(int piece) {
    this.piece = piece;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
