/*
 * Manages a queue of report jobs, each keyed by a job number and a position, stored through
 * ReportDataAccess as a job row plus parameter rows. create_report fills in defaults, checks the
 * user and the report rights, and checks method access for non-admin types. It then picks the job
 * and position, saves the job row, and saves the parameter text through save_params. The other
 * mutators load an existing row with LockMode.UPGRADE_NOWAIT and change its properties, driver,
 * LOB parameters or run state, or delete it. Most failures are sent to message.error followed by a
 * return, while check_report_rights throws no_privileges and caches its verdict in canOpen.
 * clear_orsa_jobs works out a cutoff date from a storage setting and hands it to the data layer.
 */
package ru.fentetec.platform.business.runtime.core;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.dao.ReportDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.IOrsaJob;
import ru.fentetec.platform.core.container.orm.metamodel.MetaOrsaJob;
import ru.fentetec.platform.core.container.orm.metamodel.MetaOrsaJobPar;
import ru.fentetec.platform.core.container.orm.metamodel.MetaOrsaParLob;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.LockMode;

/**
 * Subclass of the runtime Package type; canOpen is per-instance state, so a cached rights verdict
 * lasts as long as this instance unless create_report clears it.
 */
public class report_mgr extends Package {

  private static final long serialVersionUID = -7749479969814161905L;

  //////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////             constants            //////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////////////
  private static final int STATE_WAIT = -1;
  /**
   * Job state codes written to the row: create_report stores -1 when asked to wait, otherwise 0,
   * and rerun_report resets a job back to 0.
   */
  private static final int STATE_TO_RUN = 0;
  /**
   * Default number of days to keep reports, used by clear_orsa_jobs when the KEEP_REPORTS storage
   * setting is missing or negative.
   */
  private static final int MIN_KEEP_REPORTS = 90;

  //////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////           privat fields          //////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * This variable is responsible for the user's rights to build reports. Can take the values
   * null, false, true. null - the user he did not yet check the rights;
   * false - the user has no rights to build reports;
   * true - the user has the rights to build reports.
   * 
   * Type cache variable
   */
  private java.lang.Boolean canOpen;

  //////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////           Report types           //////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////////////
  private static final String REPORT_NAV = "N";
  /**
   * Report type codes; "N" is the default type in create_report, while "U" and "P" skip the method
   * access checks and need admin or revisor properties in check_report_user.
   */
  private static final String REPORT_UADMIN = "U";
  private static final String REPORT_PDADMIN = "P";

  //////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////       settings    /////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // Default settings
  private static final Varchar2 REPORT_STORE_FORMAT_PAR_NAME = new Varchar2(
      "ORSA.NOVO_REPORT_STORE_FORMAT");


  //////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////     Interface part    /////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Create report
   * 
   * @param p_job
   * @param p_pos
   * @param p_username
   * @param p_os_user
   * @param p_os_domain
   * @param p_class_id
   * @param p_method_id
   * @param p_params
   * @param p_rpt_name
   * @param p_out_name
   * @param p_props
   * @param p_rpt_drv
   * @param p_trace_opt
   * @param p_schedule
   * @param p_priority
   */
  public final void create_report(Number p_job, Number p_pos, Varchar2 p_username,
      Varchar2 p_os_user, Varchar2 p_os_domain, Varchar2 p_class_id, Varchar2 p_method_id,
      Varchar2 p_params, Varchar2 p_rpt_name, Varchar2 p_out_name, Varchar2 p_props,
      Varchar2 p_rpt_drv, Varchar2 p_trace_opt, Date p_schedule, Number p_priority) {
    // Passes null for wait, engine and type; the full overload turns these into false, "ORA" and
    // "N".
    create_report(p_job, p_pos, p_username, p_os_user, p_os_domain, p_class_id, p_method_id,
        p_params, p_rpt_name, p_out_name, p_props, p_rpt_drv, p_trace_opt, p_schedule, p_priority,
        null, null, null);
  }

  /**
   * Create report
   * 
   * @param p_job
   * @param p_pos
   * @param p_username
   * @param p_os_user
   * @param p_os_domain
   * @param p_class_id
   * @param p_method_id
   * @param p_params
   * @param p_rpt_name
   * @param p_out_name
   * @param p_props
   * @param p_rpt_drv
   * @param p_trace_opt
   * @param p_schedule
   * @param p_priority
   * @param p_wait_
   */
  public final void create_report(Number p_job, Number p_pos, Varchar2 p_username,
      Varchar2 p_os_user, Varchar2 p_os_domain, Varchar2 p_class_id, Varchar2 p_method_id,
      Varchar2 p_params, Varchar2 p_rpt_name, Varchar2 p_out_name, Varchar2 p_props,
      Varchar2 p_rpt_drv, Varchar2 p_trace_opt, Date p_schedule, Number p_priority, Boolean p_wait_) {
    // Passes null for engine and type, which the full overload defaults to "ORA" and "N".
    create_report(p_job, p_pos, p_username, p_os_user, p_os_domain, p_class_id, p_method_id,
        p_params, p_rpt_name, p_out_name, p_props, p_rpt_drv, p_trace_opt, p_schedule, p_priority,
        p_wait_, null, null);
  }

  /**
   * Create report
   * 
   * @param p_job
   * @param p_pos
   * @param p_username
   * @param p_os_user
   * @param p_os_domain
   * @param p_class_id
   * @param p_method_id
   * @param p_params
   * @param p_rpt_name
   * @param p_out_name
   * @param p_props
   * @param p_rpt_drv
   * @param p_trace_opt
   * @param p_schedule
   * @param p_priority
   * @param p_wait_
   * @param p_engine_
   */
  public final void create_report(Number p_job, Number p_pos, Varchar2 p_username,
      Varchar2 p_os_user, Varchar2 p_os_domain, Varchar2 p_class_id, Varchar2 p_method_id,
      Varchar2 p_params, Varchar2 p_rpt_name, Varchar2 p_out_name, Varchar2 p_props,
      Varchar2 p_rpt_drv, Varchar2 p_trace_opt, Date p_schedule, Number p_priority, Boolean p_wait_,
      Varchar2 p_engine_) {
    // Passes null for the report type, which the full overload defaults to "N".
    create_report(p_job, p_pos, p_username, p_os_user, p_os_domain, p_class_id, p_method_id,
        p_params, p_rpt_name, p_out_name, p_props, p_rpt_drv, p_trace_opt, p_schedule, p_priority,
        p_wait_, p_engine_, null);
  }

  /**
   * Set squeeze property
   * 
   * @param p_props
   * @param p_value
   * @return Varchar2
   */
  public final Varchar2 set_squeeze_prop(Varchar2 p_props, Varchar2 p_value) {
    // v_props refers to the same object as p_props, so in the allowed branch put_property is given
    // the caller's own value; the other branch returns the result of set_not_squeeze instead.
    Varchar2 v_props = p_props;
    if (can_set_squeeze_property()) {
      Packages.method().put_property(v_props, new Varchar2("@SQUEEZE"), p_value);
    } else {
      v_props = set_not_squeeze(v_props);
    }
    return v_props;
  }

  /**
   * Set not sqeeze
   * 
   * @param p_props
   * @return Varchar2
   */
  public final Varchar2 set_not_squeeze(Varchar2 p_props) {
    // The property is written into a new Varchar2 built from p_props, and that new object is what
    // is returned.
    Varchar2 v_props = new Varchar2(p_props);
    Packages.method().put_property(v_props, new Varchar2("@SQUEEZE"), new Varchar2("N"));
    return v_props;
  }

  /**
   * Checks the ability to set the property @squeeze
   * 
   * @return boolean
   */
  public final boolean can_set_squeeze_property() {
    Varchar2 v_report_store_format = new Varchar2("");
    v_report_store_format = Packages.rtl().setting(REPORT_STORE_FORMAT_PAR_NAME);
    // Squeeze is refused only when the store-format setting equals "BLOB_LRAW"; any other value
    // allows it.
    return !new Varchar2("BLOB_LRAW").equals(v_report_store_format);
  }

  /**
   * Get key parameters name
   * 
   * @return Varchar2
   */
  public final Varchar2 get_rep_store_format_par_name() {
    // Lets callers read the same store-format setting that can_set_squeeze_property checks.
    return REPORT_STORE_FORMAT_PAR_NAME;
  }

  /**
   * Checks the ability to set the property @squeeze
   * 
   * @param p_rpt_type
   * @param p_props
   */
  public final void check_squeeze_property(Varchar2 p_rpt_type, Varchar2 p_props) {
    // Only navigator-type reports ("N") are forced to @SQUEEZE=N when the store format forbids
    // squeeze; other types keep their properties unchanged.
    if (!can_set_squeeze_property() && p_rpt_type != null
        && REPORT_NAV.equals(p_rpt_type.getValue())) {
      // assign writes into the caller's p_props object, which is how the change reaches the
      // caller, since the method returns nothing.
      p_props.assign(set_not_squeeze(p_props).getValue());
    }
  }

  /**
   * Get properties
   * 
   * @param p_job
   * @param p_pos
   * @return Varchar2
   */
  public final Varchar2 extract_properties(Number p_job, Number p_pos) {
    Varchar2 v_props = new Varchar2("");

    int job = p_job.getValue().intValue();
    int pos = p_pos.getValue().intValue();
    // Loads the row with the same UPGRADE_NOWAIT lock mode that the updating methods use, even
    // though this method only reads properties.
    IOrsaJob orsaJob =
        ReportDataAccess.getInstance().getOrsaJob(job, pos, LockMode.UPGRADE_NOWAIT);

    if (orsaJob == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save properties error, OrsaJob not found. job:" + job + ", pos:" + pos);
      // A missing job gives null rather than an empty string, so callers must handle null.
      return null;
    }
    v_props.assign(orsaJob.getProperties());
    return v_props;
  }

  /**
   * Create report
   * 
   * @param p_job
   * @param p_pos
   * @param p_username
   * @param p_os_user
   * @param p_os_domain
   * @param p_class_id
   * @param p_method_id
   * @param p_params
   * @param p_rpt_name
   * @param p_out_name
   * @param p_props
   * @param p_rpt_drv
   * @param p_trace_opt
   * @param p_schedule
   * @param p_priority
   * @param p_wait_
   * @param p_engine_
   * @param p_rpt_type_
   */
  public final void create_report(Number p_job, Number p_pos, Varchar2 p_username,
      Varchar2 p_os_user, Varchar2 p_os_domain, Varchar2 p_class_id, Varchar2 p_method_id,
      Varchar2 p_params, Varchar2 p_rpt_name, Varchar2 p_out_name, Varchar2 p_props,
      Varchar2 p_rpt_drv, Varchar2 p_trace_opt, Date p_schedule, Number p_priority, Boolean p_wait_,
      Varchar2 p_engine_, Varchar2 p_rpt_type_) {
    message msg = Context.getPackage(message.class);

    Boolean p_wait;
    // Defaults for the optional trailing arguments: no waiting, engine "ORA", and report type "N".
    p_wait = (p_wait_ == null ? new Boolean(false) : p_wait_);

    Varchar2 p_engine;
    p_engine = (p_engine_ == null ? new Varchar2("ORA") : p_engine_);

    Varchar2 p_rpt_type;
    p_rpt_type = (p_rpt_type_ == null ? new Varchar2(REPORT_NAV) : p_rpt_type_);

    // Only the job number is checked here; p_pos is overwritten later, so its incoming value does
    // not matter.
    if (p_job == null || p_job.getValue() == null) {
      msg.error("EXEC", "ERR_REPORT_JOB", "Create report error, job is null. job:"
          + p_job);
      return;
    }

    Number v_state;
    // New jobs start in state 0 (to run) unless p_wait switches them to -1 below.
    v_state = new Number(STATE_TO_RUN);
    Varchar2 v_props;
    v_props = new Varchar2(p_props);

    // User checks run before the rights check; check_report_rights may throw no_privileges, which
    // stops creation before anything is written.
    check_report_user(p_username, p_os_user, p_os_domain, p_rpt_type);
    check_report_rights(p_username);

    // Admin report types ("U", "P") bypass the method accessibility and existence checks; every
    // other type must pass both.
    if (!p_rpt_type.eq(REPORT_UADMIN).booleanValue()
        && !p_rpt_type.eq(REPORT_PDADMIN).booleanValue()) {
      // The security package must answer exactly "1" for the user to run the class method; any
      // other answer is NOT_ACCESSIBLE.
      if (security.mtd_accessible(p_class_id, p_method_id, p_username).ne("1").booleanValue()) {
        msg.error("EXEC", "NOT_ACCESSIBLE", p_rpt_name == null ? null : p_rpt_name.getValue());
        return;
      }
      // The method id must also exist in the metamodel; this error passes the method id and user
      // name rather than the report name.
      if (MetamodelDataAccess.getInstance().getMethodById(p_method_id.getValue()) == null) {
        msg.error("EXEC", "NOT_ACCESSIBLE", p_method_id.getValue(),
            p_username.getValue());
        return;
      }
    }

    // Job 0 means start a new job: the number comes from orsa_queue_seq and the position is 1.
    // Otherwise the job is extended, for example job 42 gets pos = getNextJobPosition(42). Both
    // are assigned into the caller's Number objects, so the caller learns the chosen numbers.
    if (p_job.eq(0).booleanValue()) {
      p_job.assign(rtl.next_value(new Varchar2("orsa_queue_seq")));
      p_pos.assign(1);
    } else {
      int nextPosition =
          ReportDataAccess.getInstance().getNextJobPosition(p_job.getValue().longValue());
      // A next position of 0 is treated as a failure to generate one, and nothing is saved.
      if (nextPosition == 0) {
        msg.error(constant.meth_error.getValue(), "ERR_REPORT_JOB",
            "Create report, error generating position. job:" + p_job);
        return;
      }
      p_pos.assign(nextPosition);
    }

    // This check runs after p_job and p_pos have been assigned, so on this error the caller's
    // objects already hold the new numbers, but no row exists.
    if (p_rpt_name == null || p_rpt_name.getValue() == null || p_out_name == null
        || p_out_name.getValue() == null) {
      msg.error("EXEC", "ERR_REPORT_JOB",
          "Create report error, p_rpt_name or p_out_name are null. job:" + p_job + ", pos:"
              + p_pos);
      return;
    }

    // With wait requested the job is stored in state -1 instead of being ready to run. Right after
    // this, the report type is written into the properties as @RPT_TYPE.
    if (p_wait.eq(Boolean.TRUE).booleanValue()) {
      v_state = new Number(STATE_WAIT);
    }

    /* Write report type to properties */
    Packages.method().put_property(v_props, new Varchar2("@RPT_TYPE"), p_rpt_type);

    // Any exception while building or saving the row is reported as ERR_REPORT_JOB, and the method
    // returns before any parameters are saved.
    try {
      // insert into orsa_jobs
      MetaOrsaJob orsaJob = new MetaOrsaJob();
      orsaJob.setJob(p_job.getValue().intValue());
      orsaJob.setPos(p_pos.getValue().intValue());
      orsaJob.setUserName(p_username.getValue());
      orsaJob.setClassId(p_class_id.getValue());
      orsaJob.setMethodId(p_method_id.getValue());
      orsaJob.setReportName(p_rpt_name.getValue());
      orsaJob.setOutName(p_out_name.getValue());
      orsaJob.setReportDrv(p_rpt_drv.getValue());
      orsaJob.setTraceOpt(p_trace_opt.getValue());
      orsaJob.setDateSchedule(p_schedule.getValue());
      // Priority is optional; when it is null, the row keeps whatever default MetaOrsaJob has.
      if (p_priority != null && p_priority.getValue() != null) {
        orsaJob.setPriority(p_priority.getValue().intValue());
      }
      orsaJob.setProperties(v_props.getValue());
      if (v_state != null && v_state.getValue() != null) {
        orsaJob.setStateCode(v_state.getValue().intValue());
      }
      // The engine is always set, because p_engine was defaulted to "ORA" above when absent.
      orsaJob.setEngine(p_engine.getValue());
      ReportDataAccess.getInstance().save(orsaJob);
    } catch (Exception e) {
      msg.error("EXEC", "ERR_REPORT_JOB",
          "Create report error, message:" + e.getMessage() + "job:" + p_job + ", pos:" + p_pos);
      return;
    }

    // Record settings
    save_params(p_job, p_pos, p_params, Boolean.FALSE);

    // After the parameters are saved without a lock, the cached rights verdict is cleared so the
    // next check_report_rights call evaluates again.
    canOpen = null;

  }

  /**
   * Checking the right for report
   * 
   * @param p_username
   * @param p_os_user
   * @param p_os_domain
   * @param p_rpt_type
   */
  public void check_report_user(Varchar2 p_username, Varchar2 p_os_user, Varchar2 p_os_domain,
      Varchar2 p_rpt_type) {
    message msg = Context.getPackage(message.class);

    User user = null;

    // A non-blank user name selects the user directly; otherwise the user is looked up by OS
    // domain and OS user.
    if (p_username != null && !StringUtils.isBlank(p_username.getValue())) {
      user = UserDataAccess.getInstance().getUser(p_username.getValue());
    } else {
      user = UserDataAccess.getInstance().getUserByOS(p_os_domain.getValue(),
          p_os_user.getValue());
    }

    // An unknown user is reported as NOT_REGISTERED with the name and the OS login in the message.
    if (user == null) {
      msg.error(constant.lock_error.getValue(), "NOT_REGISTERED", p_username.getValue() + " ("
          + p_os_user.getValue() + "\\" + p_os_domain.getValue() + ")");
      return;
    } else {
      // Reassigning the parameters only changes the local copies, used by the later messages; the
      // caller's values stay as they were.
      p_os_user = new Varchar2(user.getOsUser());
      p_os_domain = new Varchar2(user.getOsDomain());
    }

    // The installation owner account is refused as NOT_REGISTERED as well.
    if (Packages.inst_info().owner().eq(user.getName()).booleanValue()) {
      msg.error(constant.lock_error.getValue(), "NOT_REGISTERED",
          p_username.getValue() + " (" + p_os_user.getValue() + "\\" + p_os_domain.getValue() + ")");
      return;
    }

    // A "U" report needs the UADMIN or REVISOR property; the message code is NOT_PDADMIN for both
    // admin types.
    if (p_rpt_type.eq(REPORT_UADMIN).booleanValue()
        && (!user.hasProperty("UADMIN") && !user.hasProperty("REVISOR"))) {
      msg.error("EXEC", "NOT_PDADMIN", p_username.getValue());
      return;
    }

    // A "P" report needs the PDADMIN or REVISOR property.
    if (p_rpt_type.eq(REPORT_PDADMIN).booleanValue()
        && (!user.hasProperty("PDADMIN") && !user.hasProperty("REVISOR"))) {
      msg.error("EXEC", "NOT_PDADMIN", p_username.getValue());
      return;
    }
    // A user carrying the LOCK property is refused regardless of lock status.
    if (user.hasProperty("LOCK")) {
      msg.error("EXEC", "LOCK_USER", user.getUserName());
      return;
    }
    // Any lock status other than TO_LOCK is refused, and TO_LOCK passes only when its lock date is
    // before the current time. For example, TO_LOCK with a lock date one day in the past passes,
    // while one a day ahead is refused.
    if (user.getLockStatus() != null) {
      if (!user.getLockStatus().equals("TO_LOCK") || !user.getDateLock().before(new java.util.Date())) {
        msg.error(constant.lock_error.getValue(), "CHECK_STATUS", user.getLockStatus(), user.getUserName());
        return;
      }
    }
    // Users with the SESSION property must have both an OS user and an OS domain recorded.
    if (user.hasProperty("SESSION")) {
      if (user.getOsUser() == null || user.getOsDomain() == null) {
        msg.error(constant.lock_error.getValue(), "NOT_REGISTERED", p_username + " (" + p_os_user + "\\"
            + p_os_domain + ")");
        return;
      }
    }
  }

  /**
   * Checking the right to build this report
   * 
   * @param p_username
   */
  public void check_report_rights(Varchar2 p_username) {
    // Checks run in order: a cached true, or a session user equal to p_username, passes at once; a
    // cached false throws; a session user equal to the database owner caches true. The cached
    // value is not tied to p_username, so it is reused for whatever name the next call passes.
    if ((canOpen != null && canOpen == true) || Packages.rtl().usr().equals(p_username)) {
      return;
    } else if (canOpen != null && canOpen == false) {
      throw new ru.fentetec.platform.core.packages.rtl.no_privileges();
    } else if (Packages.rtl().usr().eq(GlobalSettings.get().getDbOwnerName()).booleanValue()) {
      canOpen = true;
    } else {
      // Reached only when there is no cached verdict and the session user is neither the requested
      // user nor the database owner.
      User user = UserDataAccess.getInstance().getUser(p_username.getValue());

      // Refusal when the user has LOCK, has neither OPEN_SESSION nor OREPORT, or fails the same
      // lock-status rule as check_report_user; the false verdict is cached before throwing.
      if (user.hasProperty("LOCK")
          || !(user.hasProperty("OPEN_SESSION") || user.hasProperty("OREPORT"))
          || (user.getLockStatus() != null && (!user.getLockStatus().equals("TO_LOCK") || !user.getDateLock().before(new java.util.Date())))) {
        canOpen = false;
        throw new ru.fentetec.platform.core.packages.rtl.no_privileges();
      } else {
        canOpen = true;
      }
    }
  }

  /**
   * Edit properties
   * 
   * @param p_job
   * @param p_pos
   * @param p_props
   */
  public final void set_props(Number p_job, Number p_pos, Varchar2 p_props) {
    // Job and position must both be present; the row is then loaded with UPGRADE_NOWAIT before it
    // is changed.
    if (p_job == null || p_job.getValue() == null || p_pos == null || p_pos.getValue() == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save properties error, job or pos are null. job:" + p_job + ", pos:" + p_pos);
      return;
    }

    int job = p_job.getValue().intValue();
    int pos = p_pos.getValue().intValue();
    IOrsaJob orsaJob =
        ReportDataAccess.getInstance().getOrsaJob(job, pos, LockMode.UPGRADE_NOWAIT);

    if (orsaJob == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save properties error, OrsaJob not found. job:" + job + ", pos:" + pos);
      return;
    }

    // The whole properties string is replaced, not merged with the stored one.
    orsaJob.setProperties(p_props.getValue());
    ReportDataAccess.getInstance().update(orsaJob);
  }

  /**
   * Set report driver
   * 
   * @param p_job
   * @param p_pos
   * @param p_rpt_drv
   */
  public final void set_rpt_drv(Number p_job, Number p_pos, Varchar2 p_rpt_drv) {
		// Same load-and-update pattern as set_props, but only the report driver column changes.
		if (p_job == null || p_job.getValue() == null || p_pos == null || p_pos.getValue() == null) {
			Context.getPackage(message.class).error(
					"EXEC",
					"ERR_REPORT_JOB",
					"Save p_rpt_drv error, job or pos are null. job:" + p_job + ", pos:"
							+ p_pos);
			return;
		}

		int job = p_job.getValue().intValue();
		int pos = p_pos.getValue().intValue();
		IOrsaJob orsaJob = ReportDataAccess.getInstance().getOrsaJob(job, pos,
				LockMode.UPGRADE_NOWAIT);

		if (orsaJob == null) {
			Context.getPackage(message.class).error("EXEC",
					"ERR_REPORT_JOB",
					"Save p_rpt_drv error, OrsaJob not found. job:" + job + ", pos:" + pos);
			return;
		}

		// The new driver value replaces the stored one as given.
		orsaJob.setReportDrv(p_rpt_drv.getValue());
		ReportDataAccess.getInstance().update(orsaJob);
	}

  /**
   * Save parameter
   * @param p_job
   * @param p_pos
   * @param p_name
   * @param p_value
   */
  public final void save_par(Number p_job, Number p_pos, Varchar2 p_name, Blob p_value) {
    // The job row must exist, and is loaded with UPGRADE_NOWAIT, before a LOB parameter row is
    // added for it; the name is checked only after that lookup.
    if (p_job == null || p_job.getValue() == null || p_pos == null || p_pos.getValue() == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save param error, job or pos are null. job:" + p_job + ", pos:" + p_pos);
      return;
    }

    int job = p_job.getValue().intValue();
    int pos = p_pos.getValue().intValue();
    IOrsaJob orsaJob =
        ReportDataAccess.getInstance().getOrsaJob(job, pos, LockMode.UPGRADE_NOWAIT);

    if (orsaJob == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save param error, OrsaJob not found. job:" + job + ", pos:" + pos);
      return;
    }

    if (p_name == null || p_name.getValue() == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save param error, name is null. job:" + job + ", pos:" + pos);
      return;
    }

    MetaOrsaParLob metaOrsaParLob = new MetaOrsaParLob();
    metaOrsaParLob.setJob(job);
    metaOrsaParLob.setPos(pos);
    // The data layer builds the java.sql.Blob from the raw value; only the binary column is filled
    // and the text column is set to null.
    java.sql.Blob blob = ReportDataAccess.getInstance().createBlob(p_value.getValue());
    metaOrsaParLob.setB(blob);
    // The binary variant stores the name as given, while the text variant below stores it in upper
    // case.
    metaOrsaParLob.setName(p_name.getValue());
    metaOrsaParLob.setC(null);
    ReportDataAccess.getInstance().save(metaOrsaParLob);
  }

  /**
   * Save parameter
   * 
   * @param p_job
   * @param p_pos
   * @param p_name
   * @param p_value
   */
  public final void save_par(Number p_job, Number p_pos, Varchar2 p_name, Clob p_value) {
    if (p_job == null || p_job.getValue() == null || p_pos == null || p_pos.getValue() == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save param error, job or pos are null. job:" + p_job + ", pos:" + p_pos);
      return;
    }

    int job = p_job.getValue().intValue();
    int pos = p_pos.getValue().intValue();

    IOrsaJob orsaJob =
        ReportDataAccess.getInstance().getOrsaJob(job, pos, LockMode.UPGRADE_NOWAIT);

    if (orsaJob == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save param error, OrsaJob not found. job:" + job + ", pos:" + pos);
      return;
    }

    if (p_name == null || p_name.getValue() == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save param error, name is null. job:" + job + ", pos:" + pos);
      return;
    }

    // Text variant: fills the text column, leaves the binary column null, and upper-cases the
    // parameter name.
    MetaOrsaParLob metaOrsaParLob = new MetaOrsaParLob();
    metaOrsaParLob.setJob(job);
    metaOrsaParLob.setPos(pos);
    metaOrsaParLob.setC(p_value.getValue());
    metaOrsaParLob.setName(p_name.upper().getValue());
    metaOrsaParLob.setB(null);
    ReportDataAccess.getInstance().save(metaOrsaParLob);
  }

  /**
   * Saving parameters
   * 
   * @param p_job
   * @param p_pos
   * @param p_params
   * @param p_lock
   */
  public final void save_params(Number p_job, Number p_pos, Varchar2 p_params, Boolean p_lock) {
    // p_lock selects whether the job row is loaded with UPGRADE_NOWAIT or with no lock mode;
    // create_report passes false for the row it has just saved.
    if (p_job == null || p_job.getValue() == null || p_pos == null || p_pos.getValue() == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save param error, job or pos are null. job:" + p_job + ", pos:" + p_pos);
      return;
    }

    int job = p_job.getValue().intValue();
    int pos = p_pos.getValue().intValue();
    IOrsaJob orsaJob = null;
    if (p_lock.booleanValue()) {
      orsaJob = ReportDataAccess.getInstance().getOrsaJob(job, pos, LockMode.UPGRADE_NOWAIT);
    } else {
      orsaJob = ReportDataAccess.getInstance().getOrsaJob(job, pos, null);
    }

    if (orsaJob == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Save param error, OrsaJob not found. job:" + job + ", pos:" + pos);
      return;
    }

    // Null parameters save nothing and report no error, after the job row has been confirmed to
    // exist.
    if (p_params == null || p_params.getValue() == null) {
      return;
    }
    // Piece size in characters for each parameter row.
    int fieldLenght = 4000;

    String value = p_params.getValue();

    // Values longer than the column size are stored in numbered pieces
    if (value.length() <= fieldLenght) {
      // A value of up to 4000 characters becomes a single row with piece 0.
      MetaOrsaJobPar metaOrsaJobPar = new MetaOrsaJobPar();
      metaOrsaJobPar.setJob(job);
      metaOrsaJobPar.setPos(pos);
      metaOrsaJobPar.setValue(value);
      metaOrsaJobPar.setPiece(0);
      ReportDataAccess.getInstance().save(metaOrsaJobPar);
    } else {
      // Rounds the piece count up. For example, 9500 characters give 9500/4000 = 2 with remainder
      // 1500, so 3 pieces: [0,4000), [4000,8000) and [8000,9500), numbered 0, 1 and 2. A value of
      // exactly 8000 gives 2 pieces.
      int partCount = (value.length() / fieldLenght) + (value.length() % fieldLenght > 0 ? 1 : 0);
      int endIndex = 0;
      for (int index = 0; index < partCount; index++) {
        endIndex = (index + 1) * fieldLenght;
        // Clamps the last piece's end to the string length so substring stays in range.
        endIndex = endIndex > value.length() ? value.length() : endIndex;
        MetaOrsaJobPar metaOrsaJobPar = new MetaOrsaJobPar();
        metaOrsaJobPar.setJob(job);
        metaOrsaJobPar.setPos(pos);
        metaOrsaJobPar.setValue(value.substring(index * fieldLenght, endIndex));
        metaOrsaJobPar.setPiece(index);
        ReportDataAccess.getInstance().save(metaOrsaJobPar);
      }
    }
  }

  /**
   * Rerun report
   * 
   * @param p_username
   * @param p_job
   * @param p_pos
   */
  public final void rerun_report(Varchar2 p_username, Number p_job, Number p_pos) {
    // Rights are checked before the inputs are validated, so a refused user gets no_privileges
    // even for a bad job number.
    check_report_rights(p_username);

    if (p_job == null || p_job.getValue() == null || p_pos == null || p_pos.getValue() == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Rerun report error, job or pos are null. job:" + p_job + ", pos:" + p_pos);
      return;
    }

    int job = p_job.getValue().intValue();
    int pos = p_pos.getValue().intValue();
    IOrsaJob orsaJob =
        ReportDataAccess.getInstance().getOrsaJob(job, pos, LockMode.UPGRADE_NOWAIT);

    if (orsaJob == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Rerun report error, OrsaJob not found. job:" + job + ", pos:" + pos);
      return;
    }

    // A job already in state 0 is reported as REPORT_TO_RERUN and left unchanged.
    if (orsaJob.getStateCode() != null && orsaJob.getStateCode().intValue() == STATE_TO_RUN) {
      message msg = Context.getPackage(message.class);
      msg.error("EXEC", "REPORT_TO_RERUN", p_username.getValue(), job + "(" + pos + ")");
      return;
    }

    // Only the job's owner can reset it; for anyone else the method returns without a message.
    if (orsaJob.getUserName().equals(p_username.getValue())) {
      // Resetting to state 0 and clearing the run and executed dates and the state message makes
      // the job look newly queued.
      orsaJob.setStateCode(STATE_TO_RUN);
      orsaJob.setDateRun(null);
      orsaJob.setDateExecuted(null);
      orsaJob.setStateMsg(null);
      ReportDataAccess.getInstance().update(orsaJob);
    }
  }

  /**
   * Delete report
   * 
   * @param p_username
   * @param p_job
   * @param p_pos
   */
  public final void delete_report(Varchar2 p_username, Number p_job, Number p_pos) {
    // Rights are checked first, then the row is loaded with UPGRADE_NOWAIT.
    check_report_rights(p_username);

    if (p_job == null || p_job.getValue() == null || p_pos == null || p_pos.getValue() == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Delete report error, job or pos are null. job:" + p_job + ", pos:" + p_pos);
      return;
    }

    int job = p_job.getValue().intValue();
    int pos = p_pos.getValue().intValue();
    IOrsaJob orsaJob =
        ReportDataAccess.getInstance().getOrsaJob(job, pos, LockMode.UPGRADE_NOWAIT);

    if (orsaJob == null) {
      Context.getPackage(message.class).error("EXEC",
          "ERR_REPORT_JOB", "Delete report error, OrsaJob not found. job:" + job + ", pos:" + pos);
      return;
    }

    // Only the owning user's job is deleted; a mismatch does nothing and reports nothing.
    if (orsaJob.getUserName().equals(p_username.getValue())) {
      ReportDataAccess.getInstance().delete(orsaJob);
    }
  }

  /**
   * Clear ORSA jobs
   * 
   * @param p_min_date
   * @return Number
   */
  public Number clear_orsa_jobs(Date p_min_date) {
    // Non-forced cleanup, so a KEEP_REPORTS setting of 0 still leads to a cutoff of today.
    return clear_orsa_jobs(p_min_date, Boolean.FALSE);
  }

  /**
   * Clear ORSA jobs
   * 
   * @param p_min_date
   * @param p_force
   * @return Number
   */
  public Number clear_orsa_jobs(Date p_min_date, Boolean p_force) {
    Number n = new Number();
    Date d = new Date();
    boolean p_for = p_force.booleanValue();

    // number of days to keep reports, from storage settings
    n = storage_mgr.get_storage_parameter(new Varchar2("GLOBAL"),
        new Varchar2("KEEP_REPORTS")).toNumber();

    // If the setting is missing or negative, then use the default
    if (n.isNull_booleanValue() || n.getIntValue() < 0) {
      // A missing or negative setting falls back to 90 days.
      n = new Number(MIN_KEEP_REPORTS);
    } else if (n.getIntValue() == 0 && p_for == true) { // do nothing
      return new Number(0);
    }

    java.util.Date sysdate = new java.util.Date();
    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.UK);
    String date = format.format(sysdate);
    // Formats the current time as dd.MM.yyyy and builds a Date from that text, giving today's date
    // with no time part before subtracting the keep days.
    d = new Date(date);

    // today minus the keeping days
    d = d.trunc().subtract(n);

    // the given minimum date is older than the keep days date
    if (p_min_date.trunc().getValue().getTime() < d.getValue().getTime()) {
      // The cutoff is the earlier of the two dates. For example, a 90-day keep setting with
      // p_min_date 100 days ago moves the cutoff to p_min_date, while a p_min_date 30 days ago
      // leaves it at today minus 90.
      d = p_min_date.trunc();
    }

    if (p_for == true) {
      n = new Number(1);
    } else {
      n = new Number(0);
    }

    // The cutoff is handed to the data layer as a java.util.Date built from d.toString(), and its
    // result is returned wrapped in a Number.
    n = new Number(ReportDataAccess.getInstance().clearOrsaJobs(new java.util.Date(d.toString())));

    return n;
  }

  /**
   * Nothing needs setting up when the package is initialised; canOpen starts as null.
   */
  @Override
  public void initialize() {
  }
}
