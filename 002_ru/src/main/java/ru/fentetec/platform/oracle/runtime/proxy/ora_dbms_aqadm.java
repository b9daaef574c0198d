/*
 * Exposes DBMS_AQADM administration procedures as static Java methods: creating and dropping queue
 * tables and queues, starting and stopping queues, granting and revoking privileges, adding
 * subscribers and scheduling propagation. Every method follows one path. It takes the connection
 * of the current OperationContext, prepares an anonymous PL/SQL block that calls one procedure,
 * binds arguments by position through StatementTools, executes, and closes the statement in a
 * finally block. Boolean arguments travel as character values from TypeUtils.bool_char and are
 * turned back into booleans inside the block by valmgr.char2bool. No state is kept between calls,
 * and any SQLException surfaces as a CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;
import ru.fentetec.platform.oracle.runtime.dbms_aq;

/**
 * Holds only static methods and no fields, so each call depends only on its arguments and on the
 * connection OperationContext supplies at that moment.
 */
public class ora_dbms_aqadm {

    /**
     * Creates a queue table through DBMS_AQADM.CREATE_QUEUE_TABLE, binding all thirteen arguments
     * in the procedure's positional order. Binding is by index and not by name, so the Java
     * parameter order must stay aligned with the placeholders. Swapping two arguments of the same
     * wrapper type still compiles and silently changes the table's settings.
     */
    public static void create_queue_table(Varchar2 queue_table,
                                          Varchar2 queue_payload_type,
                                          Varchar2 storage_clause,
                                          Varchar2 sort_list,
                                          Boolean multiple_consumers,
                                          Number message_grouping,
                                          Varchar2 comment,
                                          Boolean auto_commit,
                                          Number primary_instance,
                                          Number secondary_instance,
                                          Varchar2 compatible,
                                          Number non_repudiation,
                                          Boolean secure) {

        // The connection belongs to the current operation and is borrowed, not opened here. Only
        // the statement is closed afterwards, so the call runs inside whatever transaction that
        // connection is already in.
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            // Placeholders 5, 8 and 13 are wrapped in valmgr.char2bool, matching the three Boolean
            // parameters bound as strings below. Adding or moving a Boolean argument means
            // changing both the SQL text and the matching bind.
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.CREATE_QUEUE_TABLE(?,?,?,?,valmgr.char2bool(?),?,?,valmgr.char2bool(?),?,?,?,?,valmgr.char2bool(?)); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, queue_table);
            StatementTools.setVarchar2(statement, 2, queue_payload_type);
            StatementTools.setVarchar2(statement, 3, storage_clause);
            StatementTools.setVarchar2(statement, 4, sort_list);
            // For example, multiple_consumers is turned into a character value by
            // TypeUtils.bool_char, bound at index 5 as a Varchar2, and converted back on the
            // server by the char2bool wrapper around the fifth placeholder.
            StatementTools.setVarchar2(statement, 5, TypeUtils.bool_char(multiple_consumers));
            StatementTools.setNumber(statement, 6, message_grouping);
            StatementTools.setVarchar2(statement, 7, comment);
            StatementTools.setVarchar2(statement, 8, TypeUtils.bool_char(auto_commit));
            StatementTools.setNumber(statement, 9, primary_instance);
            StatementTools.setNumber(statement, 10, secondary_instance);
            StatementTools.setVarchar2(statement, 11, compatible);
            StatementTools.setNumber(statement, 12, non_repudiation);
            StatementTools.setVarchar2(statement, 13, TypeUtils.bool_char(secure));
            // executeUpdate runs the anonymous block. Its update count carries nothing here and is
            // ignored, so success is signalled only by the absence of an exception.
            statement.executeUpdate();
        } catch (SQLException e) {
            // The SQLException is kept as the cause, so the database error code and message stay
            // reachable from the CoreRuntimeException.
            throw new CoreRuntimeException("dmbs_aqadm.create_queue_table call", e);
        } finally {
            // Runs on success and failure alike. If prepareStatement failed, statement is still
            // null here and is handed to closeStatement as it is.
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Creates a queue inside the queue table named by queue_table through DBMS_AQADM.CREATE_QUEUE.
     * The Booleans sit at placeholders 7 and 9, and the comment string sits between them at 8.
     */
    public static void create_queue(Varchar2 queue_name,
                                    Varchar2 queue_table,
                                    Number queue_type,
                                    Number max_retries,
                                    Number retry_delay,
                                    Number retention_time,
                                    Boolean dependency_tracking,
                                    Varchar2 comment,
                                    Boolean auto_commit) {

        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.CREATE_QUEUE(?,?,?,?,?,?,valmgr.char2bool(?),?,valmgr.char2bool(?)); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, queue_name);
            StatementTools.setVarchar2(statement, 2, queue_table);
            // Numbers 3 to 6 are bound in the order queue_type, max_retries, retry_delay,
            // retention_time. Reordering the Java arguments would change which setting each value
            // lands in without any compile error.
            StatementTools.setNumber(statement, 3, queue_type);
            StatementTools.setNumber(statement, 4, max_retries);
            StatementTools.setNumber(statement, 5, retry_delay);
            StatementTools.setNumber(statement, 6, retention_time);
            StatementTools.setVarchar2(statement, 7, TypeUtils.bool_char(dependency_tracking));
            StatementTools.setVarchar2(statement, 8, comment);
            StatementTools.setVarchar2(statement, 9, TypeUtils.bool_char(auto_commit));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_aqadm.create_queue call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Calls DBMS_AQADM.GRANT_TYPE_ACCESS with a single bound user name. There is no Boolean
     * argument, so no char2bool conversion appears in the block.
     */
    public static void grant_type_access(Varchar2 user_name) {

        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.GRANT_TYPE_ACCESS(?); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, user_name);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_aqadm.grant_type_access call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Grants a system privilege to grantee. admin_option is the only Boolean and makes the same
     * bool_char and char2bool round trip at the third placeholder.
     */
    public static void grant_system_privilege(Varchar2 privilege,
                                              Varchar2 grantee,
                                              Boolean admin_option) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.GRANT_SYSTEM_PRIVILEGE(?,?,valmgr.char2bool(?)); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, privilege);
            StatementTools.setVarchar2(statement, 2, grantee);
            StatementTools.setVarchar2(statement, 3, TypeUtils.bool_char(admin_option));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_aqadm.grant_system_privilege call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Counterpart of grant_system_privilege, taking the same privilege and grantee strings but no
     * admin option.
     */
    public static void revoke_system_privilege(Varchar2 privilege,
                                               Varchar2 grantee) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.REVOKE_SYSTEM_PRIVILEGE(?,?); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, privilege);
            StatementTools.setVarchar2(statement, 2, grantee);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dmbs_aqadm.revoke_system_privilege call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Starts a queue for enqueue and dequeue as chosen by the two flags. Both flags are always
     * bound, so the caller sets each one explicitly instead of relying on a procedure default.
     */
    public static void start_queue(Varchar2 queueName,
                                   Boolean enqueue,
                                   Boolean dequeue) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.START_QUEUE(?,valmgr.char2bool(?),valmgr.char2bool(?)); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, queueName);
            StatementTools.setVarchar2(statement, 2, TypeUtils.bool_char(enqueue));
            StatementTools.setVarchar2(statement, 3, TypeUtils.bool_char(dequeue));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("DBMS_AQADM.START_QUEUE call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Adds a subscriber to queueName. The agent is rebuilt on the server with the SYS.AQ$_AGENT
     * constructor, because its NAME, ADDRESS and PROTOCOL fields are bound separately rather than
     * as one object.
     */
    public static void add_subscriber(Varchar2 queueName, dbms_aq.AQ$_AGENT agent, Varchar2 rule,
                                      Varchar2 transformation, Boolean queueToQueue,
                                      dbms_aq.DELIVERY_VALUE delivery) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            // The delivery mode is not a bind. The inner value of delivery is appended to the text
            // right after "DBMS_AQADM.", so it has to name a constant of that package. A null
            // delivery fails while the text is built, before any statement exists, and that
            // failure is not a SQLException.
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.ADD_SUBSCRIBER(?,SYS.AQ$_AGENT(?,?,?),?,?,valmgr.char2bool(?),DBMS_AQADM." +
                    delivery.getValue().getValue() + "); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, queueName);
            StatementTools.setVarchar2(statement, 2, agent.NAME);
            StatementTools.setVarchar2(statement, 3, agent.ADDRESS);
            // PROTOCOL is bound as a Number and the other two agent fields as Varchar2. This
            // matches the constructor's argument order at placeholders 2 to 4.
            StatementTools.setNumber(statement, 4, agent.PROTOCOL);
            StatementTools.setVarchar2(statement, 5, rule);
            StatementTools.setVarchar2(statement, 6, transformation);
            // queueToQueue is bound at index 7 and converted by char2bool there. The delivery
            // constant after it needs no bind, so the block has seven placeholders for eight
            // procedure arguments.
            StatementTools.setVarchar2(statement, 7, TypeUtils.bool_char(queueToQueue));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("DBMS_AQADM.ADD_SUBSCRIBER call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Stops a queue. enqueue and dequeue choose which operations to stop, and wait is passed as a
     * third flag; all three go through char2bool in that order.
     */
    public static void stop_queue(Varchar2 queueName, Boolean enqueue, Boolean dequeue, Boolean wait) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.STOP_QUEUE(?,valmgr.char2bool(?),valmgr.char2bool(?),valmgr.char2bool(?)); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, queueName);
            StatementTools.setVarchar2(statement, 2, TypeUtils.bool_char(enqueue));
            StatementTools.setVarchar2(statement, 3, TypeUtils.bool_char(dequeue));
            StatementTools.setVarchar2(statement, 4, TypeUtils.bool_char(wait));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("DBMS_AQADM.STOP_QUEUE call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Drops one queue by name, with autoCommit as its only flag, bound at index 2.
     */
    public static void drop_queue(Varchar2 queueName, Boolean autoCommit) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.DROP_QUEUE(?,valmgr.char2bool(?)); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, queueName);
            StatementTools.setVarchar2(statement, 2, TypeUtils.bool_char(autoCommit));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("DBMS_AQADM.DROP_QUEUE call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Drops a queue table. force and autoCommit are bound as the second and third flags in that
     * order, so swapping them would still compile.
     */
    public static void drop_queue_table(Varchar2 queueTable, Boolean force, Boolean autoCommit) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.DROP_QUEUE_TABLE(?,valmgr.char2bool(?),valmgr.char2bool(?)); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, queueTable);
            StatementTools.setVarchar2(statement, 2, TypeUtils.bool_char(force));
            StatementTools.setVarchar2(statement, 3, TypeUtils.bool_char(autoCommit));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("DBMS_AQADM.DROP_QUEUE_TABLE call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Schedules propagation from queueName. startTime is the only Date argument in this class and
     * is bound with StatementTools.setDate.
     */
    public static void schedule_propagation(Varchar2 queueName, Varchar2 destination, Date startTime,
                                            Number duration, Varchar2 nextTime, Number latency,
                                            Varchar2 destinationQueue) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.SCHEDULE_PROPAGATION(?,?,?,?,?,?,?); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, queueName);
            StatementTools.setVarchar2(statement, 2, destination);
            StatementTools.setDate(statement, 3, startTime);
            StatementTools.setNumber(statement, 4, duration);
            // nextTime is bound as text, not as a Date, so whatever it holds reaches the procedure
            // as a string.
            StatementTools.setVarchar2(statement, 5, nextTime);
            StatementTools.setNumber(statement, 6, latency);
            StatementTools.setVarchar2(statement, 7, destinationQueue);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("DBMS_AQADM.SCHEDULE_PROPAGATION call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Removes a propagation schedule. queueName, destination and destinationQueue are the three
     * values that pick which schedule is removed.
     */
    public static void unschedule_propagation(Varchar2 queueName, Varchar2 destination, Varchar2 destinationQueue) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN " +
                    "DBMS_AQADM.UNSCHEDULE_PROPAGATION(?,?,?); " +
                    "END;");
            StatementTools.setVarchar2(statement, 1, queueName);
            StatementTools.setVarchar2(statement, 2, destination);
            StatementTools.setVarchar2(statement, 3, destinationQueue);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("DBMS_AQADM.UNSCHEDULE_PROPAGATION call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }
}
