/*
 * Provides scheduler operations for jobs and job classes as chains of overloads. Each shorter
 * overload fills its omitted trailing arguments with fixed defaults and calls the next longer one.
 * Only the longest form of each operation hands its arguments to the matching static method of
 * ora_dbms_scheduler. disable and enable also normalise absent force and commit_semantics values
 * before they delegate. The class keeps no state of its own, and initialize does nothing.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_scheduler;

public class dbms_scheduler extends Package {

	private static final long serialVersionUID = 1L;
	/**
	 * These values are passed on as they are; logging_runs is the logging level that the shorter
	 * create_job_class overloads supply.
	 */
	public static final ru.fentetec.platform.core.runtime.type.Number logging_off = new ru.fentetec.platform.core.runtime.type.Number(32);
    public static final ru.fentetec.platform.core.runtime.type.Number logging_runs = new ru.fentetec.platform.core.runtime.type.Number(64);
    public static final ru.fentetec.platform.core.runtime.type.Number logging_full = new ru.fentetec.platform.core.runtime.type.Number(256);

	/**
	 * Full form of drop_job. It forwards its arguments with no null handling, so a null force or
	 * defer reaches the proxy exactly as given.
	 */
	public void drop_job ( 
		Varchar2  job_name,
		ru.fentetec.platform.core.runtime.type.Boolean  force,
		ru.fentetec.platform.core.runtime.type.Boolean defer,
		Varchar2 commit_semantics) {
		
		ora_dbms_scheduler.drop_job( 
			job_name,
			force,
			defer,
			commit_semantics
			); 
	}
	
	/**
	 * Supplies "STOP_ON_FIRST_ERROR" as the commit semantics.
	 */
	public void drop_job ( 
		Varchar2  job_name,
		ru.fentetec.platform.core.runtime.type.Boolean  force,
		ru.fentetec.platform.core.runtime.type.Boolean defer) {
		
		drop_job( 
			job_name,
			force,
			defer,
			new Varchar2("STOP_ON_FIRST_ERROR")
			); 
	}
	
	/**
	 * defer defaults to FALSE, and the commit semantics default as in the shorter chain.
	 */
	public void drop_job ( 
		Varchar2  job_name,
		ru.fentetec.platform.core.runtime.type.Boolean  force) {
		
		drop_job( 
			job_name,
			force,
			ru.fentetec.platform.core.runtime.type.Boolean.FALSE,
			new Varchar2("STOP_ON_FIRST_ERROR")
			); 
	}
	
	/**
	 * Example: drop_job(name) becomes drop_job(name, FALSE, FALSE, "STOP_ON_FIRST_ERROR").
	 */
	public void drop_job ( 
		Varchar2  job_name) {
		
		drop_job( 
			job_name,
			ru.fentetec.platform.core.runtime.type.Boolean.FALSE,
			ru.fentetec.platform.core.runtime.type.Boolean.FALSE,
			new Varchar2("STOP_ON_FIRST_ERROR") 
			); 
	}
	

	/**
	 * Passes Java null for force and commit_semantics; the three-argument form then replaces them
	 * with FALSE and "STOP_ON_FIRST_ERROR".
	 */
	public void disable ( 
		Varchar2  name) {
		
		disable( 
			name,
			null, null 
			); 
	}
	
	public void disable ( 
		Varchar2  name,
		ru.fentetec.platform.core.runtime.type.Boolean  force) {
		
		disable( 
			name,
			force, null 
			); 
	}
	
	public void disable ( 
		Varchar2  name,
		ru.fentetec.platform.core.runtime.type.Boolean  force,
		Varchar2 commit_semantics) {
		
		// Both a Java null and a typed value reporting isNull_booleanValue count as absent, and
		// either one becomes FALSE.
		if (force == null || force.isNull_booleanValue())
			force = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		// The commit semantics fall back to the default when they are null, a typed null or an
		// empty string. Example: disable(name, TRUE, new Varchar2("")) forwards TRUE and
		// "STOP_ON_FIRST_ERROR".
		if (commit_semantics == null || commit_semantics.isNull_booleanValue() || commit_semantics.isEmptyString())
			commit_semantics = new Varchar2 ("STOP_ON_FIRST_ERROR");			
		
		ora_dbms_scheduler.disable( 
			name,
			force,
			commit_semantics
			); 
	}
	

	/**
	 * Passes null commit semantics, which the two-argument form replaces with the default.
	 */
	public void enable ( 
		Varchar2  name) {
		
		enable( 
			name,
			null
			); 
	}
	
	public void enable ( 
		Varchar2  name,
		Varchar2 commit_semantics) {
		
		// Applies the same absent-value rule as disable, so a null, typed-null or empty value
		// becomes "STOP_ON_FIRST_ERROR".
		if (commit_semantics == null || commit_semantics.isNull_booleanValue() || commit_semantics.isEmptyString())
			commit_semantics = new Varchar2 ("STOP_ON_FIRST_ERROR");			
		
		ora_dbms_scheduler.enable( 
			name,
			commit_semantics
			); 
	}

	/**
	 * A Boolean attribute value is forwarded directly, with no second value.
	 */
	public static void set_attribute(
			 Varchar2 name,
			 Varchar2 attribute,
			 ru.fentetec.platform.core.runtime.type.Boolean  value
			){
		ora_dbms_scheduler.set_attribute (
				name, attribute, value
				);
	}
	
	/**
	 * Supplies Null.toVarchar2() as value2, which is a typed null rather than a Java null, and
	 * then uses the four-argument proxy call.
	 */
	public static void set_attribute(
			 Varchar2 name,
			 Varchar2 attribute,
			 Varchar2  value
			){
		set_attribute (
				name, attribute, value, Null.toVarchar2()
			 );
	}
	
	public static void set_attribute(
			 Varchar2 name,
			 Varchar2 attribute,
			 Varchar2  value,
			 Varchar2 value2
			){
		ora_dbms_scheduler.set_attribute (
				name, attribute, value, value2
				);
	}
	
	/**
	 * A Date attribute value is forwarded directly.
	 */
	public static void set_attribute(
			 Varchar2 name,
			 Varchar2 attribute,
			 Date   value
			){
		ora_dbms_scheduler.set_attribute (
				name, attribute, value
				);
	}

	/**
	 * Sets the defaults that every shorter create_job overload uses: number_of_arguments
	 * Number.ZERO(), job_class "DEFAULT_JOB_CLASS", enabled FALSE and auto_drop TRUE. The dates,
	 * repeat_interval, comments, credential_name and destination_name are Java nulls, not typed
	 * nulls.
	 */
	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action
			){
		create_job (
				job_name, job_type, job_action, Number.ZERO(), null, null, null, new Varchar2 ("DEFAULT_JOB_CLASS"), ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, null, null, null 
				);
	}
	
	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments 
		){
		create_job (
				job_name, job_type, job_action, number_of_arguments, null, null, null, new Varchar2 ("DEFAULT_JOB_CLASS"), ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, null, null, null 
				);
	}
	
	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments,
		    Date start_date
		){
		create_job (
				job_name, job_type, job_action, number_of_arguments, start_date, null, null, new Varchar2 ("DEFAULT_JOB_CLASS"), ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, null, null, null 
				);
	}
	
	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments,
		    Date start_date,
		    Varchar2 repeat_interval
		){
		create_job (
				job_name, job_type, job_action, number_of_arguments, start_date, repeat_interval, null, new Varchar2 ("DEFAULT_JOB_CLASS"), ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, null, null, null 
				);
	}

	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments,
		    Date start_date,
		    Varchar2 repeat_interval,
		    Date end_date
		){
		create_job (
				job_name, job_type, job_action, number_of_arguments, start_date, repeat_interval, end_date, new Varchar2 ("DEFAULT_JOB_CLASS"), ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, null, null, null 
				);
	}
	
	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments,
		    Date start_date,
		    Varchar2 repeat_interval,
		    Date end_date,
		    Varchar2 job_class
		){
		create_job (
				job_name, job_type, job_action, number_of_arguments, start_date, repeat_interval, end_date, job_class, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, null, null, null 
				);
	}

	/**
	 * When enabled is given, auto_drop still defaults to TRUE. Example: create_job(n, t, a, args,
	 * start, interval, end, cls, TRUE) forwards TRUE, TRUE and then three nulls.
	 */
	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments,
		    Date start_date,
		    Varchar2 repeat_interval,
		    Date end_date,
		    Varchar2 job_class,
		    ru.fentetec.platform.core.runtime.type.Boolean enabled
		){
		create_job (
				job_name, job_type, job_action, number_of_arguments, start_date, repeat_interval, end_date, job_class, enabled, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, null, null, null 
				);
	}

	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments,
		    Date start_date,
		    Varchar2 repeat_interval,
		    Date end_date,
		    Varchar2 job_class,
		    ru.fentetec.platform.core.runtime.type.Boolean enabled,
		    ru.fentetec.platform.core.runtime.type.Boolean auto_drop
		){
		create_job (
				job_name, job_type, job_action, number_of_arguments, start_date, repeat_interval, end_date, job_class, enabled, auto_drop, null, null, null 
				);
	}

	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments,
		    Date start_date,
		    Varchar2 repeat_interval,
		    Date end_date,
		    Varchar2 job_class,
		    ru.fentetec.platform.core.runtime.type.Boolean enabled,
		    ru.fentetec.platform.core.runtime.type.Boolean auto_drop,
		    Varchar2 comments
		){
		create_job (
				job_name, job_type, job_action, number_of_arguments, start_date, repeat_interval, end_date, job_class, enabled, auto_drop, comments, null, null 
				);
	}
	
	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments,
		    Date start_date,
		    Varchar2 repeat_interval,
		    Date end_date,
		    Varchar2 job_class,
		    ru.fentetec.platform.core.runtime.type.Boolean enabled,
		    ru.fentetec.platform.core.runtime.type.Boolean auto_drop,
		    Varchar2 comments,
		    Varchar2 credential_name
		){
		create_job (
				job_name, job_type, job_action, number_of_arguments, start_date, repeat_interval, end_date, job_class, enabled, auto_drop, comments, credential_name, null 
				);
	}
	
	/**
	 * This is the only create_job overload that reaches the proxy, and it forwards all thirteen
	 * arguments in order without checking them.
	 */
	public static void create_job (
			Varchar2 job_name,
			Varchar2 job_type,
			Varchar2 job_action,
		    ru.fentetec.platform.core.runtime.type.Number number_of_arguments,
		    Date start_date,
		    Varchar2 repeat_interval,
		    Date end_date,
		    Varchar2 job_class,
		    ru.fentetec.platform.core.runtime.type.Boolean enabled,
		    ru.fentetec.platform.core.runtime.type.Boolean auto_drop,
		    Varchar2 comments,
		    Varchar2 credential_name,
		    Varchar2 destination_name
		){
		ora_dbms_scheduler.create_job (
				job_name, job_type, job_action, number_of_arguments, start_date, repeat_interval, end_date, job_class, enabled, auto_drop, comments, credential_name, destination_name 
			 );
	}
	
	/**
	 * Returns nothing itself; next_run_date is handed to the proxy as an object and is not
	 * replaced here.
	 */
	public static void evaluate_calendar_string
(		Varchar2 calendar_string,
		Date start_date,
		Date return_date_after,
		Date next_run_date
		){
		ora_dbms_scheduler.evaluate_calendar_string (
				calendar_string, start_date, return_date_after, next_run_date 
				);
	}

	/**
	 * The shorter create_job_class forms pass null for the consumer group, service, log history
	 * and comments unless the caller supplies them, and logging_runs for the logging level.
	 */
	public static void create_job_class
(   Varchar2 job_class_name
		){
		create_job_class (
				job_class_name, null, null, logging_runs, null, null 
				);
	}
	
	public static void create_job_class
(   Varchar2 job_class_name,
    Varchar2 resource_consumer_group
		){
		create_job_class (
				job_class_name, resource_consumer_group, null, logging_runs, null, null 
				);
	}

	public static void create_job_class
(   Varchar2 job_class_name,
    Varchar2 resource_consumer_group,
    Varchar2 service
		){
		create_job_class (
				job_class_name, resource_consumer_group, service, logging_runs, null, null 
				);
	}
	/**
	 * Example: create_job_class(name, group, service, logging_full) forwards logging_full followed
	 * by null log history and null comments.
	 */
	public static void create_job_class
(   Varchar2 job_class_name,
    Varchar2 resource_consumer_group,
    Varchar2 service,
    Number logging_level
		){
		create_job_class (
				job_class_name, resource_consumer_group, service, logging_level, null, null 
				);
	}
	public static void create_job_class
(   Varchar2 job_class_name,
    Varchar2 resource_consumer_group,
    Varchar2 service,
    Number logging_level,
    Number log_history
		){
		create_job_class (
				job_class_name, resource_consumer_group, service, logging_level, log_history, null 
				);
	}
	/**
	 * Longest form; it forwards all six arguments unchanged.
	 */
	public static void create_job_class
(   Varchar2 job_class_name,
    Varchar2 resource_consumer_group,
    Varchar2 service,
    Number logging_level,
    Number log_history,
    Varchar2 comments
		){
		ora_dbms_scheduler.create_job_class (
				job_class_name, resource_consumer_group, service, logging_level, log_history, comments 
				);
	}

	/**
	 * force defaults to FALSE.
	 */
	public static void drop_job_class (
			Varchar2 job_class_name
			){
		drop_job_class (
				job_class_name, ru.fentetec.platform.core.runtime.type.Boolean.FALSE 
				);
	}
	
	public static void drop_job_class (
			Varchar2 job_class_name,
			ru.fentetec.platform.core.runtime.type.Boolean force
			){
		ora_dbms_scheduler.drop_job_class (
				job_class_name, force 
				);
	}

	
	/**
	 * There is no package state to set up.
	 */
	@Override
	public void initialize() {


	}

}
