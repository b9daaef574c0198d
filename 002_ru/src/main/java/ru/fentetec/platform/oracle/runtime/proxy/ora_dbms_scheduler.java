/*
 * Static wrappers that each run one anonymous PL/SQL block calling a dbms_scheduler procedure on
 * the connection of the current OperationContext. Every method follows the same path: prepare the
 * block, bind the platform-typed arguments by position through StatementTools, execute, and close
 * the statement in finally. The connection itself is left open. Platform Boolean arguments are
 * bound with setBoolean, and their placeholders are wrapped in valmgr.char2bool inside the SQL
 * text, so the procedure receives the converted value rather than the raw bind. Any SQLException
 * is rethrown as CoreRuntimeException, which is unchecked because no method declares throws. Only
 * evaluate_calendar_string reads a value back, into the caller's Date holder.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Проксиурющий класс для доступа к пакету dbms_scheduler
 */
public class ora_dbms_scheduler {
    /**
     * Процедура для удаления job'а
     */
    public static void drop_job(Varchar2 job_name, ru.fentetec.platform.core.runtime.type.Boolean force,
                                ru.fentetec.platform.core.runtime.type.Boolean defer,
                                Varchar2 commit_semantics) {
        // The connection is owned by the current operation context, so the call runs inside
        // whatever transaction that context has open; this method closes only the statement, never
        // the connection.
        Connection connection = OperationContext.get().getCurrentConnection();
        // Declared before try so the finally block can reach it; it is still null there if
        // prepareStatement throws.
        PreparedStatement statement = null;
        try {
            // Four placeholders map in order to job_name, force, defer and commit_semantics;
            // placeholders 2 and 3 are wrapped in valmgr.char2bool, so bind indexes 2 and 3 must
            // stay the Boolean ones if this text changes.
            statement = connection.prepareStatement("BEGIN dbms_scheduler.drop_job(?,valmgr.char2bool(?),valmgr.char2bool(?),?); END;");
            StatementTools.setVarchar2(statement, 1, job_name);
            StatementTools.setBoolean(statement, 2, force);
            StatementTools.setBoolean(statement, 3, defer);
            StatementTools.setVarchar2(statement, 4, commit_semantics);
            statement.executeUpdate();
        } catch (SQLException e) {
            // The message names the PL/SQL call and keeps the SQLException as cause, so callers
            // see both the call and the database error.
            throw new CoreRuntimeException("dbms_scheduler.drop_job call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Calls dbms_scheduler.disable with the same bind pattern as drop_job, but with a single force
     * flag at placeholder 2, between name and commit_semantics.
     */
    public static void disable(Varchar2 name, ru.fentetec.platform.core.runtime.type.Boolean force, Varchar2 commit_semantics) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN dbms_scheduler.disable(?,valmgr.char2bool(?),?); END;");
            StatementTools.setVarchar2(statement, 1, name);
            StatementTools.setBoolean(statement, 2, force);
            StatementTools.setVarchar2(statement, 3, commit_semantics);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_scheduler.disable call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Процедура для разрешения job'а
     */
    public static void enable(Varchar2 name,
                              Varchar2 commit_semantics) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            // Only two placeholders here: no force flag is bound, unlike disable.
            statement = connection.prepareStatement("BEGIN dbms_scheduler.enable(?,?); END;");
            StatementTools.setVarchar2(statement, 1, name);
            StatementTools.setVarchar2(statement, 2, commit_semantics);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_scheduler.enable call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Boolean overload of set_attribute; Java picks among the three overloads at compile time from
     * the static type of value, and only this one routes the value through valmgr.char2bool.
     */
    public static void set_attribute(Varchar2 name,
                                     Varchar2 attribute,
                                     ru.fentetec.platform.core.runtime.type.Boolean value) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN dbms_scheduler.set_attribute(?,?,valmgr.char2bool(?)); END;");
            StatementTools.setVarchar2(statement, 1, name);
            StatementTools.setVarchar2(statement, 2, attribute);
            StatementTools.setBoolean(statement, 3, value);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_scheduler.set_attribute call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    public static void set_attribute(Varchar2 name,
                                     Varchar2 attribute,
                                     Varchar2 value,
                                     Varchar2 value2) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN dbms_scheduler.set_attribute(?,?,?,?); END;");
            StatementTools.setVarchar2(statement, 1, name);
            StatementTools.setVarchar2(statement, 2, attribute);
            StatementTools.setVarchar2(statement, 3, value);
            StatementTools.setVarchar2(statement, 4, value2);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_scheduler.set_attribute call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Date overload: the value is bound with setDate, so the attribute receives a date value
     * instead of text.
     */
    public static void set_attribute(Varchar2 name, Varchar2 attribute, Date value) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN dbms_scheduler.set_attribute(?,?,?); END;");
            StatementTools.setVarchar2(statement, 1, name);
            StatementTools.setVarchar2(statement, 2, attribute);
            StatementTools.setDate(statement, 3, value);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_scheduler.set_attribute call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Binds thirteen positional arguments; the Java parameter order and the placeholder indexes 1
     * to 13 must match exactly, since nothing checks names.
     */
    public static void create_job(Varchar2 job_name,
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
                                  Varchar2 destination_name) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            // Index mapping example: enabled is bound at 9 and auto_drop at 10, the two
            // placeholders wrapped in char2bool; adding a parameter before them would shift both
            // and send a text value into a converted boolean slot.
            statement = connection.prepareStatement("BEGIN dbms_scheduler.create_job(?,?,?,?,?,?,?,?,valmgr.char2bool(?),valmgr.char2bool(?),?,?,?); END;");
            StatementTools.setVarchar2(statement, 1, job_name);
            StatementTools.setVarchar2(statement, 2, job_type);
            StatementTools.setVarchar2(statement, 3, job_action);
            // number_of_arguments is the only Number among the job arguments; start_date and
            // end_date at 5 and 7 go through setDate.
            StatementTools.setNumber(statement, 4, number_of_arguments);
            StatementTools.setDate(statement, 5, start_date);
            StatementTools.setVarchar2(statement, 6, repeat_interval);
            StatementTools.setDate(statement, 7, end_date);
            StatementTools.setVarchar2(statement, 8, job_class);
            StatementTools.setBoolean(statement, 9, enabled);
            StatementTools.setBoolean(statement, 10, auto_drop);
            StatementTools.setVarchar2(statement, 11, comments);
            StatementTools.setVarchar2(statement, 12, credential_name);
            StatementTools.setVarchar2(statement, 13, destination_name);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_scheduler.create_job call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Unlike the other methods, this one has an output: the computed date comes back through the
     * next_run_date argument, which acts as a holder the caller reads after the call.
     */
    public static void evaluate_calendar_string(Varchar2 calendar_string, Date start_date, Date return_date_after, Date next_run_date) {
        Connection connection = OperationContext.get().getCurrentConnection();
        // A CallableStatement is used rather than a PreparedStatement because placeholder 5 is an
        // output bind.
        CallableStatement statement = null;
        try {
            // next_run_date is an in/out parameter: passed in first and read back from the last placeholder
            statement = connection.prepareCall("declare\n" +
                    "next_run_date timestamp with time zone;\n" +
                    "BEGIN\n" +
                    "next_run_date := ?; \n" +
                    "dbms_scheduler.evaluate_calendar_string(?,?,?,next_run_date);\n" +
                    "? := next_run_date;\n" +
                    "END;");
            // Bind indexes follow the order of the ? marks in the block text, not the Java
            // parameter order: the seed for next_run_date is placeholder 1, calendar_string,
            // start_date and return_date_after are 2 to 4, and the output is 5.
            StatementTools.setDate(statement, 1, next_run_date);
            StatementTools.setVarchar2(statement, 2, calendar_string);
            StatementTools.setDate(statement, 3, start_date);
            StatementTools.setDate(statement, 4, return_date_after);
            // The output placeholder must be registered before execution, otherwise the driver
            // cannot return the assigned value.
            StatementTools.registerDate(statement, 5);
            statement.execute();
            // Copies the returned value into the caller's next_run_date object, so the method
            // stays void and the same object carries both the input seed and the result.
            StatementTools.getDate(statement, 5, next_run_date);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_scheduler.evaluate_calendar_string call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Six positional binds; logging_level and log_history are the two Number values, at
     * placeholders 4 and 5.
     */
    public static void create_job_class(Varchar2 job_class_name,
                                        Varchar2 resource_consumer_group,
                                        Varchar2 service,
                                        ru.fentetec.platform.core.runtime.type.Number logging_level,
                                        ru.fentetec.platform.core.runtime.type.Number log_history,
                                        Varchar2 comments) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("BEGIN dbms_scheduler.create_job_class(?,?,?,?,?,?); END;");
            StatementTools.setVarchar2(statement, 1, job_class_name);
            StatementTools.setVarchar2(statement, 2, resource_consumer_group);
            StatementTools.setVarchar2(statement, 3, service);
            StatementTools.setNumber(statement, 4, logging_level);
            StatementTools.setNumber(statement, 5, log_history);
            StatementTools.setVarchar2(statement, 6, comments);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_scheduler.create_job_class call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }

    /**
     * Удаляет класс job
     */
    public static void drop_job_class(Varchar2 job_class_name, ru.fentetec.platform.core.runtime.type.Boolean force) {
        Connection connection = OperationContext.get().getCurrentConnection();
        PreparedStatement statement = null;
        try {
            // force is placeholder 2 and goes through valmgr.char2bool, the same pattern as
            // drop_job and disable.
            statement = connection.prepareStatement("BEGIN dbms_scheduler.drop_job_class(?,valmgr.char2bool(?)); END;");
            StatementTools.setVarchar2(statement, 1, job_class_name);
            StatementTools.setBoolean(statement, 2, force);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_scheduler.drop_job_class call", e);
        } finally {
            StatementTools.closeStatement(statement);
        }
    }
}
