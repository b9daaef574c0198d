/*
 * Maps the database pipe API onto static methods that each run on the connection of the current
 * OperationContext. Messages pass through a session-side buffer: pack_message calls append items
 * and send_message ships the buffer to a named pipe, while receive_message loads the next message
 * into the buffer, after which next_item_type and unpack_message read items off it in the order
 * they were packed, and reset_buffer clears it. Because that buffer lives in the database session,
 * these calls only cooperate while they reach the same session through the operation's current
 * connection. Status codes from the functions are returned unchanged as Number, and failures
 * surface as CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;

public final class ora_dbms_pipe {

    /**
     * Uses a plain PreparedStatement with executeUpdate because the block has only one input bind
     * and no result to read.
     */
    public static void purge(Varchar2 pipeName) {
        PreparedStatement ps = null;
        try {
            OperationContext context = OperationContext.get();
            ps = context.getCurrentConnection()
                    .prepareStatement("begin dbms_pipe.purge(?); end;");

            StatementTools.setVarchar2(ps, 1, pipeName);
            ps.executeUpdate();

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.purge call", e);
        } finally {
            StatementTools.closeStatement(ps);
        }
    }

    /**
     * No binds at all; the block is executed as it is, emptying the session buffer before new
     * items are packed.
     */
    public static void reset_buffer() {
        PreparedStatement ps = null;
        try {
            OperationContext c = OperationContext.get();
            ps = c.getCurrentConnection()
                    .prepareStatement("begin dbms_pipe.reset_buffer; end;");
            ps.executeUpdate();

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.reset_buffer call", e);
        } finally {
            StatementTools.closeStatement(ps);
        }
    }

    /**
     * Returns the function's status code as received: placeholder 1 is registered as the NUMBER
     * output and the pipe name goes to placeholder 2.
     */
    public static ru.fentetec.platform.core.runtime.type.Number remove_pipe(Varchar2 pipeName) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin ?:=dbms_pipe.remove_pipe(?); end;");

            StatementTools.setVarchar2(cs, 2, pipeName);
            StatementTools.registerNumber(cs, 1);
            cs.execute();

            // A new Number is created on each call and filled by getNumber from output 1, so no
            // returned object is reused between calls.
            ru.fentetec.platform.core.runtime.type.Number ret = new ru.fentetec.platform.core.runtime.type.Number();
            StatementTools.getNumber(cs, 1, ret);
            return ret;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.remove_pipe call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Waits in the database for up to timeout, passed through as given, for a message on pipename;
     * on success the message sits in the session buffer, ready for next_item_type and
     * unpack_message.
     */
    public static ru.fentetec.platform.core.runtime.type.Number receive_message(Varchar2 pipename,
            ru.fentetec.platform.core.runtime.type.Number timeout) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin ?:=dbms_pipe.receive_message(?,?); end;");

            StatementTools.setVarchar2(cs, 2, pipename);
            // Placeholder 3 follows the pipe name at 2, matching receive_message's parameter
            // order.
            StatementTools.setNumber(cs, 3, timeout);
            StatementTools.registerNumber(cs, 1);
            cs.execute();

            ru.fentetec.platform.core.runtime.type.Number ret = new ru.fentetec.platform.core.runtime.type.Number();
            StatementTools.getNumber(cs, 1, ret);
            return ret;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.receive_message call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Reports the type code of the next unread item in the buffer, so a caller can choose which
     * unpack_message overload to call; the code is returned without interpretation.
     */
    public static ru.fentetec.platform.core.runtime.type.Number next_item_type() {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin ?:=dbms_pipe.next_item_type; end;");

            StatementTools.registerNumber(cs, 1);
            cs.execute();

            ru.fentetec.platform.core.runtime.type.Number ret = new ru.fentetec.platform.core.runtime.type.Number();
            StatementTools.getNumber(cs, 1, ret);
            return ret;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.next_item_type call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Appends one VARCHAR2 item to the session buffer; the three pack_message overloads differ
     * only in which setter binds placeholder 1, and that decides the item type the receiving side
     * sees.
     */
    public static void pack_message(Varchar2 item) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin dbms_pipe.pack_message(?); end;");

            StatementTools.setVarchar2(cs, 1, item);
            cs.execute();

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.pack_message(varchar2) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * NUMBER counterpart of the Varchar2 overload; the item is bound with setNumber, so it is
     * packed as a numeric item.
     */
    public static void pack_message(ru.fentetec.platform.core.runtime.type.Number item) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin dbms_pipe.pack_message(?); end;");

            StatementTools.setNumber(cs, 1, item);
            cs.execute();

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.pack_message(number) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * This overload binds item as the input date for placeholder 1.
     */
    public static void pack_message(Date item) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin dbms_pipe.pack_message(?); end;");

            StatementTools.setDate(cs, 1, item);
            cs.execute();

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.pack_message(date) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * item is an output holder: its current content is never sent, because placeholder 1 is only
     * registered as OUT, and getVarchar2 overwrites the holder with the unpacked value.
     */
    public static void unpack_message(Varchar2 item) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin dbms_pipe.unpack_message(?); end;");

            StatementTools.registerVarchar2(cs, 1);
            cs.execute();

            StatementTools.getVarchar2(cs, 1, item);

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.unpack_message(varchar2) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Same out-holder pattern for a NUMBER item; the overload chosen must match the type of the
     * next item in the buffer, otherwise the database call fails and surfaces as
     * CoreRuntimeException.
     */
    public static void unpack_message(ru.fentetec.platform.core.runtime.type.Number item) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin dbms_pipe.unpack_message(?); end;");

            StatementTools.registerNumber(cs, 1);
            cs.execute();

            StatementTools.getNumber(cs, 1, item);

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.unpack_message(number) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * DATE counterpart: the date read from output 1 is copied into item by getDate.
     */
    public static void unpack_message(Date item) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin dbms_pipe.unpack_message(?); end;");

            StatementTools.registerDate(cs, 1);
            cs.execute();

            StatementTools.getDate(cs, 1, item);

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.unpack_message(date) call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Sends everything packed so far to pipename; timeout and maxpipesize go to placeholders 3 and
     * 4 in that order, and the status code from output 1 is returned.
     */
    public static ru.fentetec.platform.core.runtime.type.Number send_message(Varchar2 pipename,
            ru.fentetec.platform.core.runtime.type.Number timeout, ru.fentetec.platform.core.runtime.type.Number maxpipesize) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin ?:=dbms_pipe.send_message(?,?,?); end;");

            StatementTools.setVarchar2(cs, 2, pipename);
            StatementTools.setNumber(cs, 3, timeout);
            StatementTools.setNumber(cs, 4, maxpipesize);
            StatementTools.registerNumber(cs, 1);
            cs.execute();

            ru.fentetec.platform.core.runtime.type.Number ret = new ru.fentetec.platform.core.runtime.type.Number();
            StatementTools.getNumber(cs, 1, ret);
            return ret;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.send_message call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Creates a pipe of the given name and maximum size and returns the status code from output 1.
     */
    public static ru.fentetec.platform.core.runtime.type.Number create_pipe(Varchar2 p_pipename,
            ru.fentetec.platform.core.runtime.type.Number p_maxpipesize, ru.fentetec.platform.core.runtime.type.Boolean p_private) {
        CallableStatement cs = null;
        try {
            OperationContext context = OperationContext.get();
            cs = context.getCurrentConnection()
                    .prepareCall("begin ?:=dbms_pipe.create_pipe(?,?,valmgr.char2bool(?)); end;");

            StatementTools.setVarchar2(cs, 2, p_pipename);
            StatementTools.setNumber(cs, 3, p_maxpipesize);
            // The Boolean flag is not bound as a boolean: it travels as the Varchar2 that
            // TypeUtils.bool_char produces and is turned back into a PL/SQL boolean inside the
            // block by valmgr.char2bool, so both conversions must agree on the character form.
            StatementTools.setVarchar2(cs, 4, TypeUtils.bool_char(p_private));
            StatementTools.registerNumber(cs, 1);
            cs.execute();

            ru.fentetec.platform.core.runtime.type.Number ret = new ru.fentetec.platform.core.runtime.type.Number();
            StatementTools.getNumber(cs, 1, ret);
            return ret;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_pipe.create_pipe call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }
}
