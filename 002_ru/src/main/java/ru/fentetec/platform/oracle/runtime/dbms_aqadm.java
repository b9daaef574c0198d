/*
 * Exposes queue administration operations as instance methods of a Package subclass: creating and
 * dropping queue tables and queues, starting and stopping queues, adding subscribers, granting and
 * revoking privileges, and scheduling or unscheduling propagation. Each operation is a set of
 * overloads where shorter forms fill the trailing arguments with fixed defaults. Every chain ends
 * in one full-arity method that passes its arguments unchanged to the static method of the same
 * name on ora_dbms_aqadm. The class holds only constants, and initialize does nothing, so callers
 * need no setup call before using any method.
 */
package ru.fentetec.platform.oracle.runtime;

import static ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
import static ru.fentetec.platform.core.runtime.type.Boolean.TRUE;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.dbms_aq.AQ$_AGENT;
import ru.fentetec.platform.oracle.runtime.dbms_aq.DELIVERY_VALUE;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_aqadm;

/**
 * The only state is constants, so one instance can serve any number of callers without
 * coordination.
 */
public class dbms_aqadm extends Package {
	private static final long serialVersionUID = 1L;

	/**
	 * Static aliases for the three delivery modes, so callers can write buffered or persistent
	 * without naming DELIVERY_VALUE; add_subscriber defaults to persistent.
	 */
	public static final ru.fentetec.platform.oracle.runtime.dbms_aq.DELIVERY_VALUE buffered = ru.fentetec.platform.oracle.runtime.dbms_aq.DELIVERY_VALUE.BUFFERED,
		persistent = ru.fentetec.platform.oracle.runtime.dbms_aq.DELIVERY_VALUE.PERSISTENT,
		persistent_or_buffered = ru.fentetec.platform.oracle.runtime.dbms_aq.DELIVERY_VALUE.PERSISTENT_OR_BUFFERED;

	/**
	 * Queue-type codes for create_queue's queue_type argument. Unlike the delivery aliases above
	 * these are instance fields, so each instance gets its own Number objects; create_queue's
	 * two-argument form passes NORMAL_QUEUE (0).
	 */
	public final Number NORMAL_QUEUE = new Number(0), EXCEPTION_QUEUE = new Number(1), NON_PERSISTENT_QUEUE = new Number(2);

	/**
	 * Empty on purpose: no method here depends on anything prepared at initialization.
	 */
	@Override
	public void initialize() {
	}

	/**
	 * Full form of create_queue_table: every shorter overload below ends here, and this one
	 * forwards all thirteen arguments unchanged to ora_dbms_aqadm.
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list, Boolean multiple_consumers
		, Number message_grouping, Varchar2 comment, Boolean auto_commit, Number primary_instance, Number secondary_instance, Varchar2 compatible, Number non_repudiation, Boolean secure) {
		ora_dbms_aqadm.create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, multiple_consumers
			, message_grouping, comment, auto_commit, primary_instance, secondary_instance, compatible, non_repudiation, secure);
	}

	/**
	 * Omits only secure, which defaults to FALSE.
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list, Boolean multiple_consumers
		, Number message_grouping, Varchar2 comment, Boolean auto_commit, Number primary_instance, Number secondary_instance, Varchar2 compatible, Number non_repudiation) {
		create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, multiple_consumers, message_grouping, comment, auto_commit
			, primary_instance, secondary_instance, compatible, non_repudiation, FALSE);
	}

	/**
	 * Fills non_repudiation with a new Number(0) and secure with FALSE.
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list, Boolean multiple_consumers
		, Number message_grouping, Varchar2 comment, Boolean auto_commit, Number primary_instance, Number secondary_instance, Varchar2 compatible) {
		// Every shorter overload calls the thirteen-argument form directly instead of the next
		// overload, so each default is written out again in each overload; changing a default
		// means editing all of them.
		create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, multiple_consumers, message_grouping, comment, auto_commit
			, primary_instance, secondary_instance, compatible, new Number(0), FALSE);
	}

	/**
	 * Fills compatible with Null.toVarchar2(), then non_repudiation 0 and secure FALSE.
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list, Boolean multiple_consumers
		, Number message_grouping, Varchar2 comment, Boolean auto_commit, Number primary_instance, Number secondary_instance) {
		create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, multiple_consumers, message_grouping, comment, auto_commit
			, primary_instance, secondary_instance, Null.toVarchar2(), new Number(0), FALSE);
	}

	/**
	 * Fills secondary_instance with 0, plus the same compatible, non_repudiation and secure
	 * defaults.
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list, Boolean multiple_consumers
		, Number message_grouping, Varchar2 comment, Boolean auto_commit, Number primary_instance) {
		create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, multiple_consumers, message_grouping, comment, auto_commit, primary_instance, new Number(0), Null.toVarchar2(), new Number(0), FALSE);
	}

	/**
	 * Fills primary_instance with 0 as well, so both instance numbers become 0.
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list, Boolean multiple_consumers
		, Number message_grouping, Varchar2 comment, Boolean auto_commit) {
		create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, multiple_consumers, message_grouping, comment, auto_commit, new Number(0), new Number(0), Null.toVarchar2(), new Number(0), FALSE);
	}

	/**
	 * From here down, auto_commit defaults to TRUE.
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list, Boolean multiple_consumers
		, Number message_grouping, Varchar2 comment) {
		create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, multiple_consumers, message_grouping, comment, TRUE, new Number(0), new Number(0), Null.toVarchar2(), new Number(0), FALSE);
	}

	/**
	 * Fills comment with Null.toVarchar2().
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list, Boolean multiple_consumers
		, Number message_grouping) {
		create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, multiple_consumers, message_grouping, Null.toVarchar2(), TRUE, new Number(0), new Number(0), Null.toVarchar2(), new Number(0), FALSE);
	}

	/**
	 * message_grouping becomes Null.toNumber(), not 0, unlike the instance numbers and
	 * non_repudiation.
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list, Boolean multiple_consumers) {
		create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, multiple_consumers, Null.toNumber(), Null.toVarchar2(), TRUE, new Number(0), new Number(0), Null.toVarchar2(), new Number(0), FALSE);
	}

	/**
	 * multiple_consumers defaults to FALSE.
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause, Varchar2 sort_list) {
		create_queue_table(queue_table, queue_payload_type, storage_clause, sort_list, FALSE, Null.toNumber(), Null.toVarchar2(), TRUE, new Number(0), new Number(0), Null.toVarchar2(), new Number(0), FALSE);
	}

	/**
	 * Fills sort_list with Null.toVarchar2().
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type, Varchar2 storage_clause) {
		create_queue_table(queue_table, queue_payload_type, storage_clause, Null.toVarchar2(), FALSE, Null.toNumber(), Null.toVarchar2(), TRUE, new Number(0), new Number(0), Null.toVarchar2(), new Number(0), FALSE);
	}

	/**
	 * Shortest form: storage_clause also becomes Null.toVarchar2(). For example,
	 * create_queue_table(t, p) sends (t, p, null, null, FALSE, null, null, TRUE, 0, 0, null, 0,
	 * FALSE).
	 */
	public void create_queue_table(Varchar2 queue_table, Varchar2 queue_payload_type) {
		create_queue_table(queue_table, queue_payload_type, Null.toVarchar2(), Null.toVarchar2(), FALSE, Null.toNumber(), Null.toVarchar2(), TRUE, new Number(0), new Number(0), Null.toVarchar2(), new Number(0), FALSE);
	}

	/**
	 * Full form of create_queue; every shorter overload calls this one directly and it forwards
	 * all nine arguments unchanged.
	 */
	public void create_queue(Varchar2 queue_name, Varchar2 queue_table, Number queue_type, Number max_retries, Number retry_delay, Number retention_time, Boolean dependency_tracking
		, Varchar2 comment, Boolean auto_commit) {
		ora_dbms_aqadm.create_queue(queue_name, queue_table, queue_type, max_retries, retry_delay, retention_time, dependency_tracking, comment, auto_commit);
	}

	/**
	 * auto_commit defaults to TRUE.
	 */
	public void create_queue(Varchar2 queue_name, Varchar2 queue_table, Number queue_type, Number max_retries, Number retry_delay, Number retention_time, Boolean dependency_tracking
		, Varchar2 comment) {
		create_queue(queue_name, queue_table, queue_type, max_retries, retry_delay, retention_time, dependency_tracking, comment, TRUE);
	}

	/**
	 * Fills comment with Null.toVarchar2().
	 */
	public void create_queue(Varchar2 queue_name, Varchar2 queue_table, Number queue_type, Number max_retries, Number retry_delay, Number retention_time, Boolean dependency_tracking) {
		create_queue(queue_name, queue_table, queue_type, max_retries, retry_delay, retention_time, dependency_tracking, Null.toVarchar2(), TRUE);
	}

	/**
	 * dependency_tracking defaults to FALSE.
	 */
	public void create_queue(Varchar2 queue_name, Varchar2 queue_table, Number queue_type, Number max_retries, Number retry_delay, Number retention_time) {
		create_queue(queue_name, queue_table, queue_type, max_retries, retry_delay, retention_time, FALSE, Null.toVarchar2(), TRUE);
	}

	/**
	 * Fills retention_time with a new Number(0).
	 */
	public void create_queue(Varchar2 queue_name, Varchar2 queue_table, Number queue_type, Number max_retries, Number retry_delay) {
		create_queue(queue_name, queue_table, queue_type, max_retries, retry_delay, new Number(0), FALSE, Null.toVarchar2(), TRUE);
	}

	/**
	 * Fills retry_delay with 0 as well.
	 */
	public void create_queue(Varchar2 queue_name, Varchar2 queue_table, Number queue_type, Number max_retries) {
		create_queue(queue_name, queue_table, queue_type, max_retries, new Number(0), new Number(0), FALSE, Null.toVarchar2(), TRUE);
	}

	/**
	 * max_retries defaults to Null.toNumber(), while retry_delay and retention_time default to 0.
	 */
	public void create_queue(Varchar2 queue_name, Varchar2 queue_table, Number queue_type) {
		create_queue(queue_name, queue_table, queue_type, Null.toNumber(), new Number(0), new Number(0), FALSE, Null.toVarchar2(), TRUE);
	}

	/**
	 * The queue type defaults to NORMAL_QUEUE (0). For example, create_queue(q, t) sends (q, t, 0,
	 * null, 0, 0, FALSE, null, TRUE).
	 */
	public void create_queue(Varchar2 queue_name, Varchar2 queue_table) {
		create_queue(queue_name, queue_table, NORMAL_QUEUE, Null.toNumber(), new Number(0), new Number(0), FALSE, Null.toVarchar2(), TRUE);
	}

	public void grant_type_access(Varchar2 user_name) {
		ora_dbms_aqadm.grant_type_access(user_name);
	}

	/**
	 * Full form: forwards all three arguments unchanged.
	 */
	public void grant_system_privilege(Varchar2 privilege, Varchar2 grantee, Boolean admin_option) {
		ora_dbms_aqadm.grant_system_privilege(privilege, grantee, admin_option);
	}

	/**
	 * Calls ora_dbms_aqadm directly with admin_option FALSE rather than going through the
	 * three-argument overload.
	 */
	public void grant_system_privilege(Varchar2 privilege, Varchar2 grantee) {
		ora_dbms_aqadm.grant_system_privilege(privilege, grantee, FALSE);
	}

	public void revoke_system_privilege(Varchar2 privilege, Varchar2 grantee) {
		ora_dbms_aqadm.revoke_system_privilege(privilege, grantee);
	}

	/**
	 * Chains through the two- and three-argument forms, so both enqueue and dequeue become TRUE.
	 */
	public void start_queue(Varchar2 queue_name) {
		start_queue(queue_name, TRUE);
	}

	public void start_queue(Varchar2 queue_name, Boolean enqueue) {
		start_queue(queue_name, enqueue, TRUE);
	}

	/**
	 * End of the start_queue chain: the only overload that calls ora_dbms_aqadm.
	 */
	public void start_queue(Varchar2 queue_name, Boolean enqueue, Boolean dequeue) {
		ora_dbms_aqadm.start_queue(queue_name, enqueue, dequeue);
	}

	/**
	 * The chain fills rule and transformation with Null.toVarchar2(), queue_to_queue with FALSE
	 * and delivery with persistent, one argument per step.
	 */
	public void add_subscriber(Varchar2 queue_name, AQ$_AGENT agent) {
		add_subscriber(queue_name, agent, Null.toVarchar2());
	}

	public void add_subscriber(Varchar2 queue_name, AQ$_AGENT agent, Varchar2 rule) {
		add_subscriber(queue_name, agent, rule, Null.toVarchar2());
	}

	public void add_subscriber(Varchar2 queue_name, AQ$_AGENT agent, Varchar2 rule, Varchar2 transformation) {
		add_subscriber(queue_name, agent, rule, transformation, FALSE);
	}

	public void add_subscriber(Varchar2 queue_name, AQ$_AGENT agent, Varchar2 rule, Varchar2 transformation, Boolean queue_to_queue) {
		add_subscriber(queue_name, agent, rule, transformation, queue_to_queue, persistent);
	}

	/**
	 * End of the add_subscriber chain: forwards all six arguments unchanged.
	 */
	public void add_subscriber(Varchar2 queue_name, AQ$_AGENT agent, Varchar2 rule, Varchar2 transformation, Boolean queue_to_queue, DELIVERY_VALUE delivery) {
		ora_dbms_aqadm.add_subscriber(queue_name, agent, rule, transformation, queue_to_queue, delivery);
	}

	/**
	 * The chain sets enqueue, dequeue and wait all to TRUE, one per step.
	 */
	public void stop_queue(Varchar2 queue_name) {
		stop_queue(queue_name, TRUE);
	}

	public void stop_queue(Varchar2 queue_name, Boolean enqueue) {
		stop_queue(queue_name, enqueue, TRUE);
	}

	public void stop_queue(Varchar2 queue_name, Boolean enqueue, Boolean dequeue) {
		stop_queue(queue_name, enqueue, dequeue, TRUE);
	}

	/**
	 * End of the stop_queue chain: forwards all four arguments unchanged.
	 */
	public void stop_queue(Varchar2 queue_name, Boolean enqueue, Boolean dequeue, Boolean wait) {
		ora_dbms_aqadm.stop_queue(queue_name, enqueue, dequeue, wait);
	}

	/**
	 * auto_commit defaults to TRUE.
	 */
	public void drop_queue(Varchar2 queue_name) {
		drop_queue(queue_name, TRUE);
	}

	public void drop_queue(Varchar2 queue_name, Boolean auto_commit) {
		ora_dbms_aqadm.drop_queue(queue_name, auto_commit);
	}

	/**
	 * Full form of drop_queue_table: forwards force and auto_commit unchanged.
	 */
	public void drop_queue_table(Varchar2 queue_table, Boolean force, Boolean auto_commit) {
		ora_dbms_aqadm.drop_queue_table(queue_table, force, auto_commit);
	}

	public void drop_queue_table(Varchar2 queue_table, Boolean force) {
		drop_queue_table(queue_table, force, TRUE);
	}

	/**
	 * force defaults to FALSE and, through the two-argument form, auto_commit to TRUE.
	 */
	public void drop_queue_table(Varchar2 queue_table) {
		drop_queue_table(queue_table, FALSE);
	}

	/**
	 * End of the schedule_propagation chain: forwards all seven arguments unchanged.
	 */
	public void schedule_propagation(Varchar2 queue_name, Varchar2 destination, Date start_time, Number duration, Varchar2 next_time, Number latency, Varchar2 destination_queue) {
		ora_dbms_aqadm.schedule_propagation(queue_name, destination, start_time, duration, next_time, latency, destination_queue);
	}

	/**
	 * destination_queue defaults to Null.toVarchar2().
	 */
	public void schedule_propagation(Varchar2 queue_name, Varchar2 destination, Date start_time, Number duration, Varchar2 next_time, Number latency) {
		schedule_propagation(queue_name, destination, start_time, duration, next_time, latency, Null.toVarchar2());
	}

	/**
	 * latency defaults to a new Number(60), the only nonzero numeric default in this class.
	 */
	public void schedule_propagation(Varchar2 queue_name, Varchar2 destination, Date start_time, Number duration, Varchar2 next_time) {
		schedule_propagation(queue_name, destination, start_time, duration, next_time, new Number(60));
	}

	/**
	 * next_time defaults to Null.toVarchar2().
	 */
	public void schedule_propagation(Varchar2 queue_name, Varchar2 destination, Date start_time, Number duration) {
		schedule_propagation(queue_name, destination, start_time, duration, Null.toVarchar2());
	}

	/**
	 * duration defaults to Null.toNumber().
	 */
	public void schedule_propagation(Varchar2 queue_name, Varchar2 destination, Date start_time) {
		schedule_propagation(queue_name, destination, start_time, Null.toNumber());
	}

	/**
	 * start_time defaults to a newly constructed Date.
	 */
	public void schedule_propagation(Varchar2 queue_name, Varchar2 destination) {
		schedule_propagation(queue_name, destination, new Date());
	}

	/**
	 * Shortest form: destination becomes Null.toVarchar2(). Traced through the chain,
	 * schedule_propagation(q) sends (q, null, new Date(), null, null, 60, null).
	 */
	public void schedule_propagation(Varchar2 queue_name) {
		schedule_propagation(queue_name, Null.toVarchar2());
	}

	/**
	 * Full form: forwards queue, destination and destination_queue unchanged.
	 */
	public void unschedule_propagation(Varchar2 queue_name, Varchar2 destination, Varchar2 destination_queue) {
		ora_dbms_aqadm.unschedule_propagation(queue_name, destination, destination_queue);
	}

	public void unschedule_propagation(Varchar2 queue_name, Varchar2 destination) {
		unschedule_propagation(queue_name, destination, Null.toVarchar2());
	}

	/**
	 * Through the two-argument form, destination and destination_queue both become
	 * Null.toVarchar2().
	 */
	public void unschedule_propagation(Varchar2 queue_name) {
		unschedule_propagation(queue_name, Null.toVarchar2());
	}

}
