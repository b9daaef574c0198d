/*
 * Mirrors the DBMS_JOB procedures, forwarding every call to ora_dbms_job. Shorter overloads fill
 * in missing trailing arguments and chain down to a longer form. next_date defaults to
 * standard.sysdate(), interval to Null.toVarchar2(), and no_parse and force to Boolean.FALSE.
 * Every method is an instance method except user_export.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_job;

public class dbms_job extends Package {
  private static final long serialVersionUID = 1L;

  @Override
  public void initialize() {
  }

  /**
   * The default next_date is the sysdate read when this overload is called.
   */
  public void broken(Number job, Boolean broken) {
    broken(job, broken, standard.sysdate());
  }

  public void broken(Number job, Boolean broken, Date next_date) {
    ora_dbms_job.broken(job, broken, next_date);
  }

  public void change(Number job, Varchar2 what, Date next_date, Varchar2 interval) {
    ora_dbms_job.change(job, what, next_date, interval);
  }

  public void interval(Number job, Varchar2 interval) {
    ora_dbms_job.interval(job, interval);
  }

  /**
   * Defaults chain one argument at a time. isubmit(job, what) reaches the proxy as (job, what,
   * sysdate, null interval, FALSE).
   */
  public void isubmit(Number job, Varchar2 what) {
    isubmit(job, what, standard.sysdate());
  }

  public void isubmit(Number job, Varchar2 what, Date next_date) {
    isubmit(job, what, next_date, Null.toVarchar2());
  }

  public void isubmit(Number job, Varchar2 what, Date next_date, Varchar2 interval) {
    isubmit(job, what, next_date, interval, Boolean.FALSE);
  }

  public void isubmit(Number job, Varchar2 what, Date next_date, Varchar2 interval, Boolean no_parse) {
    ora_dbms_job.isubmit(job, what, next_date, interval, no_parse);
  }

  public void next_date(Number job, Date next_date) {
    ora_dbms_job.next_date(job, next_date);
  }

  public void remove(Number job) {
    ora_dbms_job.remove(job);
  }

  public void run(Number job) {
    ora_dbms_job.run(job);
  }

  /**
   * Follows the same default chain as isubmit and ends at the five-argument proxy call.
   */
  public void submit(Number job, Varchar2 what) {
    submit(job, what, standard.sysdate());
  }

  public void submit(Number job, Varchar2 what, Date next_date) {
    submit(job, what, next_date, Null.toVarchar2());
  }

  public void submit(Number job, Varchar2 what, Date next_date, Varchar2 interval) {
    submit(job, what, next_date, interval, Boolean.FALSE);
  }

  public void submit(Number job, Varchar2 what, Date next_date, Varchar2 interval, Boolean no_parse) {
    ora_dbms_job.submit(job, what, next_date, interval, no_parse);
  }

  /**
   * Supplying instance adds force = FALSE and selects the seven-argument proxy submit rather than
   * the five-argument one.
   */
  public void submit(Number job, Varchar2 what, Date next_date, Varchar2 interval, Boolean no_parse, Number instance) {
    submit(job, what, next_date, interval, no_parse, instance, Boolean.FALSE);
  }

  public void submit(Number job, Varchar2 what, Date next_date, Varchar2 interval, Boolean no_parse, Number instance, Boolean force) {
    ora_dbms_job.submit(job, what, next_date, interval, no_parse, instance, force);
  }

  /**
   * The only static member here, so it can be called without a package instance.
   */
  public static void user_export(Number job, Varchar2 mycall) {
    ora_dbms_job.user_export(job, mycall);
  }

  public void what(Number job, Varchar2 what) {
    ora_dbms_job.what(job, what);
  }

}
