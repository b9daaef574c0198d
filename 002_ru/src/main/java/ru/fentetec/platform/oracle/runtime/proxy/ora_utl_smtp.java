/*
 * Runs each sys.utl_smtp routine in the database by sending one anonymous PL/SQL block per Java
 * call over the current operation's JDBC connection. The Java utl_smtp.connection object carries
 * the session state between calls. Each method copies its host, port and timeout fields, the
 * nested private_tcp_con fields and private_state into twelve scalar binds, rebuilds the PL/SQL
 * record from them, makes the call, then reads all twelve fields back into the same Java object so
 * the next call sends current values. Routines that produce a reply also return its code and text,
 * and ehlo packs its list of replies into one delimited string that the Java side splits back into
 * a keyed replies object. Every SQLException is rethrown as CoreRuntimeException, and the
 * statement is closed in finally whether the call succeeds or not.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.utl_smtp;

/**
 * Has only static methods and no fields, so it keeps no state of its own. All session state lives
 * in the utl_smtp.connection objects that callers pass from one method to the next.
 */
public class ora_utl_smtp {

    /**
     * Variant that takes an existing Java connection object and fills it in place, returning the
     * server's reply. The current values of c are sent into the block before the call, so c and
     * its private_tcp_con must already be non-null objects even when their fields are still empty.
     * A null c or private_tcp_con fails with a NullPointerException inside the try, after the
     * statement is prepared, and finally still closes it.
     */
    public static utl_smtp.reply open_connection(Varchar2 host, Number port, utl_smtp.connection c, Number tx_timeout,
                Varchar2 wallet_path, Varchar2 wallet_password, Boolean secure_connection_before_smtp) {
        // The question marks are positional. Binds 1-12 rebuild c, binds 13-18 are the
        // open_connection arguments, bind 19 is the reply code, bind 20 its text, and binds 21-32
        // carry c back out. Any edit to this string must keep the set, register and get calls
        // below in the same order, or values land in the wrong fields.
        final String sql = "declare " +
    		" result \tsys.utl_smtp.reply;" +
    		"  c \t\tsys.utl_smtp.connection;" +
    		"begin " +
    		"  c.host := ?;" +
    		"  c.port := ?;" +
    		"  c.tx_timeout := ?;" +
    		"  c.private_tcp_con.remote_host := ?;" +
    		"  c.private_tcp_con.remote_port := ?;" +
    		"  c.private_tcp_con.local_host := ?;" +
    		"  c.private_tcp_con.local_port := ?;" +
    		"  c.private_tcp_con.charset := ?;" +
    		"  c.private_tcp_con.newline := ?;" +
    		"  c.private_tcp_con.tx_timeout := ?;" +
    		"  c.private_tcp_con.private_sd := ?;" +
    		"  c.private_state := ?;" +
    		"  " +
    		"  result := sys.utl_smtp.open_connection(?, ?, c, ?, ?, ?, valmgr.char2bool(?));" +
    		"  " +
    		"  ? := result.code;" +
    		"  ? := result.text;" +
    		"  ? := c.host;" +
    		"  ? := c.port;" +
    		"  ? := c.tx_timeout;" +
    		"  ? := c.private_tcp_con.remote_host;" +
    		"  ? := c.private_tcp_con.remote_port;" +
    		"  ? := c.private_tcp_con.local_host;" +
    		"  ? := c.private_tcp_con.local_port;" +
    		"  ? := c.private_tcp_con.charset;" +
    		"  ? := c.private_tcp_con.newline;" +
    		"  ? := c.private_tcp_con.tx_timeout;" +
    		"  ? := c.private_tcp_con.private_sd;" +
    		"  ? := c.private_state;" +
    		"end;";
    	// Holder whose CODE and TEXT are filled by the reads after execution and then returned.
    	utl_smtp.reply result = new utl_smtp.reply();
    	// Starts as null so that finally can be reached even when prepareCall throws before a
    	// statement exists.
    	CallableStatement cs = null;
    	try {
    		// Prepares the block on whatever connection the current operation holds, so the SMTP
    		// calls run in that session rather than in a connection of their own. A new statement
    		// is prepared on every call.
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		// Inputs 1-12 follow the field order of the block's assignments. Each setter matches
    		// the field's type: strings for host and the text fields, numbers for ports, timeouts,
    		// private_sd and private_state.
    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);

    		// The open_connection arguments start at bind 13, directly after the twelve connection
    		// fields.
    		StatementTools.setVarchar2(cs, 13, host);
    		StatementTools.setNumber(cs, 14, port);
			StatementTools.setNumber(cs, 15, tx_timeout);
			StatementTools.setVarchar2(cs, 16, wallet_path);
			StatementTools.setVarchar2(cs, 17, wallet_password);
			// The flag is bound from a Java Boolean, and inside the block it goes through
			// valmgr.char2bool before it reaches sys.utl_smtp.open_connection.
			StatementTools.setBoolean(cs, 18, secure_connection_before_smtp);

    		// Out binds must be registered before execution, with types that match the PL/SQL
    		// values: bind 19 holds result.code as a number, bind 20 holds result.text as a
    		// string, and binds 21-32 repeat the connection's field types in the same order as
    		// inputs 1-12.
    		StatementTools.registerNumber(cs, 19);
    		StatementTools.registerVarchar2(cs, 20);
    		StatementTools.registerVarchar2(cs, 21);
    		StatementTools.registerNumber(cs, 22);
    		StatementTools.registerNumber(cs, 23);
    		StatementTools.registerVarchar2(cs, 24);
    		StatementTools.registerNumber(cs, 25);
    		StatementTools.registerVarchar2(cs, 26);
    		StatementTools.registerNumber(cs, 27);
    		StatementTools.registerVarchar2(cs, 28);
    		StatementTools.registerVarchar2(cs, 29);
    		StatementTools.registerNumber(cs, 30);
    		StatementTools.registerNumber(cs, 31);
    		StatementTools.registerNumber(cs, 32);

    		// Runs the whole block in a single round trip. An error raised inside PL/SQL,
    		// including one from sys.utl_smtp, surfaces here as an SQLException.
    		cs.executeUpdate();

    		// The reply goes into the holder objects already attached to result, which is why
    		// result is created before the try.
    		StatementTools.getNumber(cs, 19, result.CODE);
    		StatementTools.getVarchar2(cs, 20, result.TEXT);
    		// Copies each field the PL/SQL call may have changed back into the caller's c. Without
    		// this copy, the next method would rebuild the record from stale values such as an old
    		// private_state.
    		StatementTools.getVarchar2(cs, 21, c.host);
    		StatementTools.getNumber(cs, 22, c.port);
    		StatementTools.getNumber(cs, 23, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 24, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 25, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 26, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 27, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 28, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 29, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 30, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 31, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 32, c.private_state);
    		// The return happens inside try, so finally still closes the statement before control
    		// leaves.
    		return result;
    	} catch (SQLException e) {
    		// The label names the PL/SQL routine, and the SQLException is kept as the cause, so
    		// the database error stays visible to the caller.
    		throw new CoreRuntimeException("utl_smtp.open_connection call", e);
    	} finally {
    		// Runs on success, on the wrapped SQLException and on any runtime exception. cs may
    		// still be null here if prepareCall failed.
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Variant that creates a fresh Java connection object and returns it instead of a reply, so
     * the caller has no reply code to check. Nothing is sent in for the connection; the block only
     * reads the record's fields out after the call.
     */
    public static utl_smtp.connection open_connection(Varchar2 host, Number port,
    			Number tx_timeout, Varchar2 wallet_path, Varchar2 wallet_password, Boolean secure_connection_before_smtp) {
    	// Binds 1-6 are the open_connection arguments and binds 7-18 are the twelve connection
    	// fields read back. There is no reply, so the outputs start directly after the inputs.
    	final String sql =  "declare " +
    			" c \tsys.utl_smtp.connection;" +
    			"begin " +
    			"  c := sys.utl_smtp.open_connection(?, ?, ?, ?, ?, valmgr.char2bool(?));" +
    			"  " +
    			"  ? := c.host;" +
    			"  ? := c.port;" +
    			"  ? := c.tx_timeout;" +
    			"  ? := c.private_tcp_con.remote_host;" +
    			"  ? := c.private_tcp_con.remote_port;" +
    			"  ? := c.private_tcp_con.local_host;" +
    			"  ? := c.private_tcp_con.local_port;" +
    			"  ? := c.private_tcp_con.charset;" +
    			"  ? := c.private_tcp_con.newline;" +
    			"  ? := c.private_tcp_con.tx_timeout;" +
    			"  ? := c.private_tcp_con.private_sd;" +
    			"  ? := c.private_state;" +
    			"end;";

    	// Fresh object whose fields are filled by the reads after execution. This object is what
    	// later helo, mail, rcpt and data calls receive.
    	utl_smtp.connection c = new utl_smtp.connection();
    	CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		// Same argument order as the other overload, but numbered from 1 because there is no
    		// connection prefix here.
    		StatementTools.setVarchar2(cs, 1, host);
    		StatementTools.setNumber(cs, 2, port);
			StatementTools.setNumber(cs, 3, tx_timeout);
			StatementTools.setVarchar2(cs, 4, wallet_path);
			StatementTools.setVarchar2(cs, 5, wallet_password);
			// As in the other overload, the Java Boolean is bound here and goes through
			// valmgr.char2bool inside the block.
			StatementTools.setBoolean(cs, 6, secure_connection_before_smtp);

			// Registration follows the same twelve-field type pattern as the other methods,
			// starting at bind 7: host as a string, port and tx_timeout as numbers, and so on.
			StatementTools.registerVarchar2(cs, 7);
    		StatementTools.registerNumber(cs, 8);
    		StatementTools.registerNumber(cs, 9);
    		StatementTools.registerVarchar2(cs, 10);
    		StatementTools.registerNumber(cs, 11);
    		StatementTools.registerVarchar2(cs, 12);
    		StatementTools.registerNumber(cs, 13);
    		StatementTools.registerVarchar2(cs, 14);
    		StatementTools.registerVarchar2(cs, 15);
    		StatementTools.registerNumber(cs, 16);
    		StatementTools.registerNumber(cs, 17);
    		StatementTools.registerNumber(cs, 18);

    		// Runs the block. If the open fails in the database, nothing is read back and no
    		// connection object reaches the caller.
    		cs.executeUpdate();

    		// The reads write into the holders that the new connection object already owns, so c
    		// needs no further setup before it is returned.
    		StatementTools.getVarchar2(cs, 7, c.host);
    		StatementTools.getNumber(cs, 8, c.port);
    		StatementTools.getNumber(cs, 9, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 10, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 11, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 12, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 13, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 14, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 15, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 16, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 17, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 18, c.private_state);
    		// Returned only after all twelve fields are read, so a caller never receives a partly
    		// filled connection.
    		return c;
    	} catch (SQLException e) {
    		// Uses the same label as the other overload, so the message alone does not show which
    		// variant failed.
    		throw new CoreRuntimeException("utl_smtp.open_connection call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Sends a HELO-style greeting through sys.utl_smtp.helo with the caller's domain and returns
     * the single reply. As a side effect, c is refreshed from the PL/SQL record after the call.
     */
    public static utl_smtp.reply helo(utl_smtp.connection c, Varchar2 domain) {
    	// Layout: binds 1-12 rebuild c, bind 13 is the domain, bind 14 is the reply code, bind 15
    	// the reply text, and binds 16-27 carry c back out. That makes 13 inputs and 14 outputs.
    	final String sql = "declare " +
    		" result \tsys.utl_smtp.reply;" +
    		"  c \t\tsys.utl_smtp.connection;" +
    		"begin " +
    		"  c.host := ?;" +
    		"  c.port := ?;" +
    		"  c.tx_timeout := ?;" +
    		"  c.private_tcp_con.remote_host := ?;" +
    		"  c.private_tcp_con.remote_port := ?;" +
    		"  c.private_tcp_con.local_host := ?;" +
    		"  c.private_tcp_con.local_port := ?;" +
    		"  c.private_tcp_con.charset := ?;" +
    		"  c.private_tcp_con.newline := ?;" +
    		"  c.private_tcp_con.tx_timeout := ?;" +
    		"  c.private_tcp_con.private_sd := ?;" +
    		"  c.private_state := ?;" +
    		"  " +
    		"  result := sys.utl_smtp.helo(c, ?);" +
    		"  " +
    		"  ? := result.code;" +
    		"  ? := result.text;" +
    		"  ? := c.host;" +
    		"  ? := c.port;" +
    		"  ? := c.tx_timeout;" +
    		"  ? := c.private_tcp_con.remote_host;" +
    		"  ? := c.private_tcp_con.remote_port;" +
    		"  ? := c.private_tcp_con.local_host;" +
    		"  ? := c.private_tcp_con.local_port;" +
    		"  ? := c.private_tcp_con.charset;" +
    		"  ? := c.private_tcp_con.newline;" +
    		"  ? := c.private_tcp_con.tx_timeout;" +
    		"  ? := c.private_tcp_con.private_sd;" +
    		"  ? := c.private_state;" +
    		"end;";

    	// Filled after execution from binds 14 and 15.
    	utl_smtp.reply result = new utl_smtp.reply();
    	CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		// The same twelve-field prefix appears in every method that takes a connection, which
    		// keeps bind 1 through bind 12 identical across the file.
    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);

    		// The only extra argument, so the outputs begin at 14 (12 connection fields plus 1
    		// argument, plus 1).
    		StatementTools.setVarchar2(cs, 13, domain);

    		// Bind 14 is the reply code (number) and bind 15 the reply text (string). The
    		// connection fields follow from bind 16, with types in the same order as inputs 1-12.
    		StatementTools.registerNumber(cs, 14);
    		StatementTools.registerVarchar2(cs, 15);
    		StatementTools.registerVarchar2(cs, 16);
    		StatementTools.registerNumber(cs, 17);
    		StatementTools.registerNumber(cs, 18);
    		StatementTools.registerVarchar2(cs, 19);
    		StatementTools.registerNumber(cs, 20);
    		StatementTools.registerVarchar2(cs, 21);
    		StatementTools.registerNumber(cs, 22);
    		StatementTools.registerVarchar2(cs, 23);
    		StatementTools.registerVarchar2(cs, 24);
    		StatementTools.registerNumber(cs, 25);
    		StatementTools.registerNumber(cs, 26);
    		StatementTools.registerNumber(cs, 27);

    		// One round trip. A PL/SQL error leaves both result and c untouched, because the reads
    		// below never run.
    		cs.executeUpdate();

    		// Reply first, then the connection fields, matching the order of the out assignments
    		// in the block.
    		StatementTools.getNumber(cs, 14, result.CODE);
    		StatementTools.getVarchar2(cs, 15, result.TEXT);
    		// Writes the possibly changed record back into the caller's c, so later calls on this
    		// session send the state that helo left.
    		StatementTools.getVarchar2(cs, 16, c.host);
    		StatementTools.getNumber(cs, 17, c.port);
    		StatementTools.getNumber(cs, 18, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 19, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 20, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 21, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 22, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 23, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 24, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 25, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 26, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 27, c.private_state);
    		// Returned after c is refreshed. The caller sees both the reply and the updated
    		// connection.
    		return result;
    	} catch (SQLException e) {
    		// Wraps the SQLException with a label for this routine.
    		throw new CoreRuntimeException("utl_smtp.helo call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Sends an EHLO-style greeting, which can yield several replies, and returns them as a
     * utl_smtp.replies keyed from 1. The reply list is not returned as a collection bind. The
     * block flattens it into one string, and this method parses that string back into reply
     * objects.
     */
    public static utl_smtp.replies ehlo(utl_smtp.connection c, Varchar2 domain) {
    	// Builds result by walking replies from 1 to replies.count and appending code, three
    	// chr(9) tab characters, text and a chr(10) newline for each one. result starts out null,
    	// and Oracle treats a null in concatenation as empty, so the first append works. The whole
    	// list must fit into the declared varchar2(32000).
    	final String sql = "declare " +
    		" replies \tsys.utl_smtp.replies;" +
    		"  c \t\tsys.utl_smtp.connection;" +
    		"  result   varchar2(32000);" +
    		"begin " +
    		"  c.host := ?;" +
    		"  c.port := ?;" +
    		"  c.tx_timeout := ?;" +
    		"  c.private_tcp_con.remote_host := ?;" +
    		"  c.private_tcp_con.remote_port := ?;" +
    		"  c.private_tcp_con.local_host := ?;" +
    		"  c.private_tcp_con.local_port := ?;" +
    		"  c.private_tcp_con.charset := ?;" +
    		"  c.private_tcp_con.newline := ?;" +
    		"  c.private_tcp_con.tx_timeout := ?;" +
    		"  c.private_tcp_con.private_sd := ?;" +
    		"  c.private_state := ?;" +
    		"  " +
    		"  replies := sys.utl_smtp.ehlo(c, ?);" +
    		"  for i in 1..replies.count loop" +
        	"      result := result || replies(i).CODE || chr(9) || chr(9) || chr(9) || replies(i).text || chr(10);" +
    		"  end loop;" +
    		"  " +
    		"  ? := result;" +
    		"  ? := c.host;" +
    		"  ? := c.port;" +
    		"  ? := c.tx_timeout;" +
    		"  ? := c.private_tcp_con.remote_host;" +
    		"  ? := c.private_tcp_con.remote_port;" +
    		"  ? := c.private_tcp_con.local_host;" +
    		"  ? := c.private_tcp_con.local_port;" +
    		"  ? := c.private_tcp_con.charset;" +
    		"  ? := c.private_tcp_con.newline;" +
    		"  ? := c.private_tcp_con.tx_timeout;" +
    		"  ? := c.private_tcp_con.private_sd;" +
    		"  ? := c.private_state;" +
    		"end;";
    	// Target collection. It stays empty only if the parsing loop adds nothing.
    	utl_smtp.replies result = new utl_smtp.replies();
    	// Receives the flattened text from bind 14 before it is parsed.
    	Varchar2 repliesText = new Varchar2();
    	CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);

    		// Bind 13 is the domain. Unlike helo there is no code and text pair, so the outputs
    		// start at 14 with the combined string.
    		StatementTools.setVarchar2(cs, 13, domain);

    		// Bind 14 is the flattened reply text, so it is registered as a string. Binds 15-26
    		// are the usual twelve connection fields.
    		StatementTools.registerVarchar2(cs, 14);
    		StatementTools.registerVarchar2(cs, 15);
    		StatementTools.registerNumber(cs, 16);
    		StatementTools.registerNumber(cs, 17);
    		StatementTools.registerVarchar2(cs, 18);
    		StatementTools.registerNumber(cs, 19);
    		StatementTools.registerVarchar2(cs, 20);
    		StatementTools.registerNumber(cs, 21);
    		StatementTools.registerVarchar2(cs, 22);
    		StatementTools.registerVarchar2(cs, 23);
    		StatementTools.registerNumber(cs, 24);
    		StatementTools.registerNumber(cs, 25);
    		StatementTools.registerNumber(cs, 26);

    		cs.executeUpdate();

    		// Reads the combined string first. Its text is split below only after c has been fully
    		// refreshed.
    		StatementTools.getVarchar2(cs, 14, repliesText);
    		// Refreshes c just as helo does, so ehlo also carries session state forward to the
    		// next call.
    		StatementTools.getVarchar2(cs, 15, c.host);
    		StatementTools.getNumber(cs, 16, c.port);
    		StatementTools.getNumber(cs, 17, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 18, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 19, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 20, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 21, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 22, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 23, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 24, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 25, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 26, c.private_state);

    		// each line is "code<TAB><TAB><TAB>text"
    		String[] struct = repliesText.getValue().split("\n");
    		// Worked example: two replies, 250 with text a and 250 with text b, arrive as
    		// "250\t\t\ta\n250\t\t\tb\n". split("\n") drops the trailing empty piece and yields
    		// two lines, so the loop runs twice.
    		for (int i = 0; i < struct.length; i++) {
    			// Splits on exactly three tabs, the separator the block wrote. The parse relies on
    			// the reply text containing no newline and no run of three tabs.
    			String[] tmp = struct[i].split("\t\t\t");
    			utl_smtp.reply rpl = new utl_smtp.reply();
    			// The code comes back as text, for example "250", and is turned into a Number from
    			// that string.
    			rpl.CODE = new Number(tmp[0]);
    			// Everything after the separator becomes the reply text.
    			rpl.TEXT = new Varchar2(tmp[1]);
    			// Keys start at 1 here, as the PL/SQL loop counted, so the first reply
    			// sits under key 1.
    			result.set(new Number(i + 1), rpl);
    		}
    		// Returned after both the connection refresh and the parse are done.
    		return result;
    	} catch (SQLException e) {
    		// Wraps the SQLException with a label for this routine.
    		throw new CoreRuntimeException("utl_smtp.ehlo call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Sends an arbitrary command through sys.utl_smtp.command, with cmd and arg as separate
     * values, and returns the single reply. c is refreshed afterwards, like in the other calls
     * that take a connection.
     */
    public static utl_smtp.reply command(utl_smtp.connection c, Varchar2 cmd, Varchar2 arg) {
    	// Binds 1-12 rebuild c, binds 13 and 14 are cmd and arg, bind 15 is the reply code, bind
    	// 16 the reply text, and binds 17-28 are the connection fields read back.
    	final String sql ="declare " +
    		" result \tsys.utl_smtp.reply;" +
    		"  c \t\tsys.utl_smtp.connection;" +
    		"begin " +
    		"  c.host := ?;" +
    		"  c.port := ?;" +
    		"  c.tx_timeout := ?;" +
    		"  c.private_tcp_con.remote_host := ?;" +
    		"  c.private_tcp_con.remote_port := ?;" +
    		"  c.private_tcp_con.local_host := ?;" +
    		"  c.private_tcp_con.local_port := ?;" +
    		"  c.private_tcp_con.charset := ?;" +
    		"  c.private_tcp_con.newline := ?;" +
    		"  c.private_tcp_con.tx_timeout := ?;" +
    		"  c.private_tcp_con.private_sd := ?;" +
    		"  c.private_state := ?;" +
    		"  " +
    		"  result := sys.utl_smtp.command(c, ?, ?);" +
    		"  " +
    		"  ? := result.code;" +
    		"  ? := result.text;" +
    		"  ? := c.host;" +
    		"  ? := c.port;" +
    		"  ? := c.tx_timeout;" +
    		"  ? := c.private_tcp_con.remote_host;" +
    		"  ? := c.private_tcp_con.remote_port;" +
    		"  ? := c.private_tcp_con.local_host;" +
    		"  ? := c.private_tcp_con.local_port;" +
    		"  ? := c.private_tcp_con.charset;" +
    		"  ? := c.private_tcp_con.newline;" +
    		"  ? := c.private_tcp_con.tx_timeout;" +
    		"  ? := c.private_tcp_con.private_sd;" +
    		"  ? := c.private_state;" +
    		"end;";

    	utl_smtp.reply result = new utl_smtp.reply();
    	CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);

    		// Two extra arguments here, so compared with helo every output index moves up by one.
    		StatementTools.setVarchar2(cs, 13, cmd);
    		StatementTools.setVarchar2(cs, 14, arg);

    		// The code and text pair sits at binds 15 and 16. The connection outputs run from 17
    		// to 28 in the usual type order.
    		StatementTools.registerNumber(cs, 15);
    		StatementTools.registerVarchar2(cs, 16);
    		StatementTools.registerVarchar2(cs, 17);
    		StatementTools.registerNumber(cs, 18);
    		StatementTools.registerNumber(cs, 19);
    		StatementTools.registerVarchar2(cs, 20);
    		StatementTools.registerNumber(cs, 21);
    		StatementTools.registerVarchar2(cs, 22);
    		StatementTools.registerNumber(cs, 23);
    		StatementTools.registerVarchar2(cs, 24);
    		StatementTools.registerVarchar2(cs, 25);
    		StatementTools.registerNumber(cs, 26);
    		StatementTools.registerNumber(cs, 27);
    		StatementTools.registerNumber(cs, 28);

    		// Runs the block. On failure, result and c keep the values they had before the call.
    		cs.executeUpdate();

    		// Reads follow the same index layout as the registrations above.
    		StatementTools.getNumber(cs, 15, result.CODE);
    		StatementTools.getVarchar2(cs, 16, result.TEXT);
    		// Refreshes c so the next command sends the state this one left.
    		StatementTools.getVarchar2(cs, 17, c.host);
    		StatementTools.getNumber(cs, 18, c.port);
    		StatementTools.getNumber(cs, 19, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 20, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 21, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 22, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 23, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 24, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 25, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 26, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 27, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 28, c.private_state);
    		return result;
    	} catch (SQLException e) {
    		// Wraps the SQLException with a label for this routine.
    		throw new CoreRuntimeException("utl_smtp.command call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Sends the sender address and an optional parameters string through sys.utl_smtp.mail, then
     * returns the reply. Callers normally reach this after a greeting, but nothing in this Java
     * code checks or enforces that.
     */
    public static utl_smtp.reply mail(utl_smtp.connection c, Varchar2 sender, Varchar2 parameters) {
    	// Same layout as command: 12 connection binds, 2 arguments at binds 13 and 14, reply at
    	// binds 15 and 16, and the connection back out at binds 17-28.
    	final String sql = "declare " +
    		" result \tsys.utl_smtp.reply;" +
    		"  c \t\tsys.utl_smtp.connection;" +
    		"begin " +
    		"  c.host := ?;" +
    		"  c.port := ?;" +
    		"  c.tx_timeout := ?;" +
    		"  c.private_tcp_con.remote_host := ?;" +
    		"  c.private_tcp_con.remote_port := ?;" +
    		"  c.private_tcp_con.local_host := ?;" +
    		"  c.private_tcp_con.local_port := ?;" +
    		"  c.private_tcp_con.charset := ?;" +
    		"  c.private_tcp_con.newline := ?;" +
    		"  c.private_tcp_con.tx_timeout := ?;" +
    		"  c.private_tcp_con.private_sd := ?;" +
    		"  c.private_state := ?;" +
    		"  " +
    		"  result := sys.utl_smtp.mail(c, ?, ?);" +
    		"  " +
    		"  ? := result.code;" +
    		"  ? := result.text;" +
    		"  ? := c.host;" +
    		"  ? := c.port;" +
    		"  ? := c.tx_timeout;" +
    		"  ? := c.private_tcp_con.remote_host;" +
    		"  ? := c.private_tcp_con.remote_port;" +
    		"  ? := c.private_tcp_con.local_host;" +
    		"  ? := c.private_tcp_con.local_port;" +
    		"  ? := c.private_tcp_con.charset;" +
    		"  ? := c.private_tcp_con.newline;" +
    		"  ? := c.private_tcp_con.tx_timeout;" +
    		"  ? := c.private_tcp_con.private_sd;" +
    		"  ? := c.private_state;" +
    		"end;";

    	// Filled from binds 15 and 16 after execution.
    	utl_smtp.reply result = new utl_smtp.reply();
    	CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);

    		// sender and parameters keep the positions of the two ? marks inside the mail call.
    		StatementTools.setVarchar2(cs, 13, sender);
    		StatementTools.setVarchar2(cs, 14, parameters);

    		// Registrations match command exactly, because both routines take two string arguments
    		// after the connection.
    		StatementTools.registerNumber(cs, 15);
    		StatementTools.registerVarchar2(cs, 16);
    		StatementTools.registerVarchar2(cs, 17);
    		StatementTools.registerNumber(cs, 18);
    		StatementTools.registerNumber(cs, 19);
    		StatementTools.registerVarchar2(cs, 20);
    		StatementTools.registerNumber(cs, 21);
    		StatementTools.registerVarchar2(cs, 22);
    		StatementTools.registerNumber(cs, 23);
    		StatementTools.registerVarchar2(cs, 24);
    		StatementTools.registerVarchar2(cs, 25);
    		StatementTools.registerNumber(cs, 26);
    		StatementTools.registerNumber(cs, 27);
    		StatementTools.registerNumber(cs, 28);

    		cs.executeUpdate();

    		// Reply first, then the twelve connection fields.
    		StatementTools.getNumber(cs, 15, result.CODE);
    		StatementTools.getVarchar2(cs, 16, result.TEXT);
    		// Writing these back keeps c current for the rcpt calls that follow on the same
    		// session.
    		StatementTools.getVarchar2(cs, 17, c.host);
    		StatementTools.getNumber(cs, 18, c.port);
    		StatementTools.getNumber(cs, 19, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 20, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 21, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 22, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 23, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 24, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 25, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 26, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 27, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 28, c.private_state);
    		return result;
    	} catch (SQLException e) {
    		// Wraps the SQLException with a label for this routine.
    		throw new CoreRuntimeException("utl_smtp.mail call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Adds one recipient through sys.utl_smtp.rcpt and returns the reply. Several recipients need
     * one call each, with the same c passed every time so the state from one call reaches the
     * next.
     */
    public static utl_smtp.reply rcpt(utl_smtp.connection c, Varchar2 recipient, Varchar2 parameters) {
    	// Same bind layout as mail: binds 1-12 in, recipient and parameters at 13 and 14, reply at
    	// 15 and 16, connection out at 17-28.
    	final String sql = "declare " +
    		" result \tsys.utl_smtp.reply;" +
    		"  c \t\tsys.utl_smtp.connection;" +
    		"begin " +
    		"  c.host := ?;" +
    		"  c.port := ?;" +
    		"  c.tx_timeout := ?;" +
    		"  c.private_tcp_con.remote_host := ?;" +
    		"  c.private_tcp_con.remote_port := ?;" +
    		"  c.private_tcp_con.local_host := ?;" +
    		"  c.private_tcp_con.local_port := ?;" +
    		"  c.private_tcp_con.charset := ?;" +
    		"  c.private_tcp_con.newline := ?;" +
    		"  c.private_tcp_con.tx_timeout := ?;" +
    		"  c.private_tcp_con.private_sd := ?;" +
    		"  c.private_state := ?;" +
    		"  " +
    		"  result := sys.utl_smtp.rcpt(c, ?, ?);" +
    		"  " +
    		"  ? := result.code;" +
    		"  ? := result.text;" +
    		"  ? := c.host;" +
    		"  ? := c.port;" +
    		"  ? := c.tx_timeout;" +
    		"  ? := c.private_tcp_con.remote_host;" +
    		"  ? := c.private_tcp_con.remote_port;" +
    		"  ? := c.private_tcp_con.local_host;" +
    		"  ? := c.private_tcp_con.local_port;" +
    		"  ? := c.private_tcp_con.charset;" +
    		"  ? := c.private_tcp_con.newline;" +
    		"  ? := c.private_tcp_con.tx_timeout;" +
    		"  ? := c.private_tcp_con.private_sd;" +
    		"  ? := c.private_state;" +
    		"end;";

    	// Filled from binds 15 and 16 after execution.
    	utl_smtp.reply result = new utl_smtp.reply();
    	CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);

    		// Two string arguments, like mail, so the output indexes match mail's.
    		StatementTools.setVarchar2(cs, 13, recipient);
    		StatementTools.setVarchar2(cs, 14, parameters);

    		// Bind 15 is the reply code (number), bind 16 the reply text (string), then the
    		// connection types in their fixed order.
    		StatementTools.registerNumber(cs, 15);
    		StatementTools.registerVarchar2(cs, 16);
    		StatementTools.registerVarchar2(cs, 17);
    		StatementTools.registerNumber(cs, 18);
    		StatementTools.registerNumber(cs, 19);
    		StatementTools.registerVarchar2(cs, 20);
    		StatementTools.registerNumber(cs, 21);
    		StatementTools.registerVarchar2(cs, 22);
    		StatementTools.registerNumber(cs, 23);
    		StatementTools.registerVarchar2(cs, 24);
    		StatementTools.registerVarchar2(cs, 25);
    		StatementTools.registerNumber(cs, 26);
    		StatementTools.registerNumber(cs, 27);
    		StatementTools.registerNumber(cs, 28);

    		cs.executeUpdate();

    		// Reply code and text are read before the connection fields, matching the order of the
    		// out assignments in the block.
    		StatementTools.getNumber(cs, 15, result.CODE);
    		StatementTools.getVarchar2(cs, 16, result.TEXT);
    		// Keeps c current so that a further rcpt or open_data call sends the state that this
    		// call left.
    		StatementTools.getVarchar2(cs, 17, c.host);
    		StatementTools.getNumber(cs, 18, c.port);
    		StatementTools.getNumber(cs, 19, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 20, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 21, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 22, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 23, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 24, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 25, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 26, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 27, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 28, c.private_state);
    		return result;
    	} catch (SQLException e) {
    		// Wraps the SQLException with a label for this routine.
    		throw new CoreRuntimeException("utl_smtp.rcpt call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Starts the message body through sys.utl_smtp.open_data and returns the reply. It takes no
     * argument besides the connection, so the outputs follow the twelve input binds directly.
     */
    public static utl_smtp.reply open_data(utl_smtp.connection c) {
    	// Binds 1-12 rebuild c, bind 13 is the reply code, bind 14 the reply text, and binds 15-26
    	// carry c back out.
    	final String sql = "declare " +
    		" result \tsys.utl_smtp.reply;" +
    		"  c \t\tsys.utl_smtp.connection;" +
    		"begin " +
    		"  c.host := ?;" +
    		"  c.port := ?;" +
    		"  c.tx_timeout := ?;" +
    		"  c.private_tcp_con.remote_host := ?;" +
    		"  c.private_tcp_con.remote_port := ?;" +
    		"  c.private_tcp_con.local_host := ?;" +
    		"  c.private_tcp_con.local_port := ?;" +
    		"  c.private_tcp_con.charset := ?;" +
    		"  c.private_tcp_con.newline := ?;" +
    		"  c.private_tcp_con.tx_timeout := ?;" +
    		"  c.private_tcp_con.private_sd := ?;" +
    		"  c.private_state := ?;" +
    		"  " +
    		"  result := sys.utl_smtp.open_data(c);" +
    		"  " +
    		"  ? := result.code;" +
    		"  ? := result.text;" +
    		"  ? := c.host;" +
    		"  ? := c.port;" +
    		"  ? := c.tx_timeout;" +
    		"  ? := c.private_tcp_con.remote_host;" +
    		"  ? := c.private_tcp_con.remote_port;" +
    		"  ? := c.private_tcp_con.local_host;" +
    		"  ? := c.private_tcp_con.local_port;" +
    		"  ? := c.private_tcp_con.charset;" +
    		"  ? := c.private_tcp_con.newline;" +
    		"  ? := c.private_tcp_con.tx_timeout;" +
    		"  ? := c.private_tcp_con.private_sd;" +
    		"  ? := c.private_state;" +
    		"end;";

    	// Filled from binds 13 and 14 after execution.
    	utl_smtp.reply result = new utl_smtp.reply();
    	CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);

    		// With no extra argument the reply starts at bind 13, one place earlier than in helo
    		// and two earlier than in command.
    		StatementTools.registerNumber(cs, 13);
    		StatementTools.registerVarchar2(cs, 14);
    		StatementTools.registerVarchar2(cs, 15);
    		StatementTools.registerNumber(cs, 16);
    		StatementTools.registerNumber(cs, 17);
    		StatementTools.registerVarchar2(cs, 18);
    		StatementTools.registerNumber(cs, 19);
    		StatementTools.registerVarchar2(cs, 20);
    		StatementTools.registerNumber(cs, 21);
    		StatementTools.registerVarchar2(cs, 22);
    		StatementTools.registerVarchar2(cs, 23);
    		StatementTools.registerNumber(cs, 24);
    		StatementTools.registerNumber(cs, 25);
    		StatementTools.registerNumber(cs, 26);

    		// Runs the block. The updated state must reach c before any write_data call, which the
    		// reads below provide.
    		cs.executeUpdate();

    		// Reply first, then the connection fields in their fixed order.
    		StatementTools.getNumber(cs, 13, result.CODE);
    		StatementTools.getVarchar2(cs, 14, result.TEXT);
    		// The refreshed c is what write_data and write_raw_data must receive next.
    		StatementTools.getVarchar2(cs, 15, c.host);
    		StatementTools.getNumber(cs, 16, c.port);
    		StatementTools.getNumber(cs, 17, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 18, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 19, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 20, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 21, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 22, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 23, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 24, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 25, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 26, c.private_state);
    		return result;
    	} catch (SQLException e) {
    		// Wraps the SQLException with a label for this routine.
    		throw new CoreRuntimeException("utl_smtp.open_data call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Sends a Raw chunk of the body through sys.utl_smtp.write_raw_data. The routine is called as
     * a procedure, so there is no reply to return. Its only lasting effect on the Java side is the
     * refreshed c.
     */
    public static void write_raw_data(utl_smtp.connection c, Raw data) {
		// Binds 1-12 rebuild c, bind 13 is the data, and binds 14-25 are the connection fields
		// read back. With no reply, the outputs start directly after the data bind.
		final String sql = "declare " +
            		" c \t\tsys.utl_smtp.connection;" +
            		"begin " +
            		"  c.host := ?;" +
            		"  c.port := ?;" +
            		"  c.tx_timeout := ?;" +
            		"  c.private_tcp_con.remote_host := ?;" +
            		"  c.private_tcp_con.remote_port := ?;" +
            		"  c.private_tcp_con.local_host := ?;" +
            		"  c.private_tcp_con.local_port := ?;" +
            		"  c.private_tcp_con.charset := ?;" +
            		"  c.private_tcp_con.newline := ?;" +
            		"  c.private_tcp_con.tx_timeout := ?;" +
            		"  c.private_tcp_con.private_sd := ?;" +
            		"  c.private_state := ?;" +
            		"  " +
            		"  sys.utl_smtp.write_raw_data(c, ?);" +
            		"  " +
                    "  ? := c.host;" +
                    "  ? := c.port;" +
                    "  ? := c.tx_timeout;" +
                    "  ? := c.private_tcp_con.remote_host;" +
                    "  ? := c.private_tcp_con.remote_port;" +
                    "  ? := c.private_tcp_con.local_host;" +
                    "  ? := c.private_tcp_con.local_port;" +
                    "  ? := c.private_tcp_con.charset;" +
                    "  ? := c.private_tcp_con.newline;" +
                    "  ? := c.private_tcp_con.tx_timeout;" +
                    "  ? := c.private_tcp_con.private_sd;" +
                    "  ? := c.private_state;" +
            		"end;";
		// No result holder is created, because this block returns no reply.
		CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);
    		// The body chunk is bound as raw bytes, unlike write_data, which binds a Varchar2.
    		StatementTools.setRaw(cs, 13, data);

    		// Twelve connection outputs from bind 14, with the same types in the same order as
    		// inputs 1-12.
    		StatementTools.registerVarchar2(cs, 14);
    		StatementTools.registerNumber(cs, 15);
    		StatementTools.registerNumber(cs, 16);
    		StatementTools.registerVarchar2(cs, 17);
    		StatementTools.registerNumber(cs, 18);
    		StatementTools.registerVarchar2(cs, 19);
    		StatementTools.registerNumber(cs, 20);
    		StatementTools.registerVarchar2(cs, 21);
    		StatementTools.registerVarchar2(cs, 22);
    		StatementTools.registerNumber(cs, 23);
    		StatementTools.registerNumber(cs, 24);
    		StatementTools.registerNumber(cs, 25);

    		// Runs the block. An error stops the method before c is touched.
    		cs.executeUpdate();

    		// Copying back matters even without a reply, because later write calls and close_data
    		// rebuild the record from these fields.
    		StatementTools.getVarchar2(cs, 14, c.host);
    		StatementTools.getNumber(cs, 15, c.port);
    		StatementTools.getNumber(cs, 16, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 17, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 18, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 19, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 20, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 21, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 22, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 23, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 24, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 25, c.private_state);
    	} catch (SQLException e) {
    		// Wraps the SQLException as CoreRuntimeException, keeping it as the cause.
    		throw new CoreRuntimeException("utl_smtp.write_data call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Sends a text chunk of the body through sys.utl_smtp.write_data. Like write_raw_data it
     * returns nothing, and its only Java-side effect is the refreshed c. It can be called
     * repeatedly between open_data and close_data with the same c.
     */
    public static void write_data(utl_smtp.connection c, Varchar2 data) {
		// Same layout as write_raw_data: binds 1-12 in, data at bind 13, connection out at binds
		// 14-25.
		final String sql = "declare " +
            		" c \t\tsys.utl_smtp.connection;" +
            		"begin " +
            		"  c.host := ?;" +
            		"  c.port := ?;" +
            		"  c.tx_timeout := ?;" +
            		"  c.private_tcp_con.remote_host := ?;" +
            		"  c.private_tcp_con.remote_port := ?;" +
            		"  c.private_tcp_con.local_host := ?;" +
            		"  c.private_tcp_con.local_port := ?;" +
            		"  c.private_tcp_con.charset := ?;" +
            		"  c.private_tcp_con.newline := ?;" +
            		"  c.private_tcp_con.tx_timeout := ?;" +
            		"  c.private_tcp_con.private_sd := ?;" +
            		"  c.private_state := ?;" +
            		"  " +
            		"  sys.utl_smtp.write_data(c, ?);" +
            		"  " +
                    "  ? := c.host;" +
                    "  ? := c.port;" +
                    "  ? := c.tx_timeout;" +
                    "  ? := c.private_tcp_con.remote_host;" +
                    "  ? := c.private_tcp_con.remote_port;" +
                    "  ? := c.private_tcp_con.local_host;" +
                    "  ? := c.private_tcp_con.local_port;" +
                    "  ? := c.private_tcp_con.charset;" +
                    "  ? := c.private_tcp_con.newline;" +
                    "  ? := c.private_tcp_con.tx_timeout;" +
                    "  ? := c.private_tcp_con.private_sd;" +
                    "  ? := c.private_state;" +
            		"end;";
		// No reply holder, because the block calls a procedure rather than a function.
		CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);
    		// The chunk is bound as a Varchar2.
    		StatementTools.setVarchar2(cs, 13, data);

    		// Same twelve-field output pattern as write_raw_data, starting at bind 14.
    		StatementTools.registerVarchar2(cs, 14);
    		StatementTools.registerNumber(cs, 15);
    		StatementTools.registerNumber(cs, 16);
    		StatementTools.registerVarchar2(cs, 17);
    		StatementTools.registerNumber(cs, 18);
    		StatementTools.registerVarchar2(cs, 19);
    		StatementTools.registerNumber(cs, 20);
    		StatementTools.registerVarchar2(cs, 21);
    		StatementTools.registerVarchar2(cs, 22);
    		StatementTools.registerNumber(cs, 23);
    		StatementTools.registerNumber(cs, 24);
    		StatementTools.registerNumber(cs, 25);

    		// One round trip per chunk, so many small chunks mean many round trips.
    		cs.executeUpdate();

    		// Refreshes c so the next chunk, or close_data, sends the state this write left.
    		StatementTools.getVarchar2(cs, 14, c.host);
    		StatementTools.getNumber(cs, 15, c.port);
    		StatementTools.getNumber(cs, 16, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 17, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 18, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 19, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 20, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 21, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 22, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 23, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 24, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 25, c.private_state);
    	} catch (SQLException e) {
    		// Wraps the SQLException with a label for this routine.
    		throw new CoreRuntimeException("utl_smtp.write_data call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Ends the message body through sys.utl_smtp.close_data and returns the reply. Its bind layout
     * is the same as open_data's.
     */
    public static utl_smtp.reply close_data(utl_smtp.connection c) {
    	// Binds 1-12 rebuild c, bind 13 is the reply code, bind 14 the reply text, and binds 15-26
    	// carry c back out.
    	final String sql = "declare " +
    		" result \tsys.utl_smtp.reply;" +
    		"  c \t\tsys.utl_smtp.connection;" +
    		"begin " +
    		"  c.host := ?;" +
    		"  c.port := ?;" +
    		"  c.tx_timeout := ?;" +
    		"  c.private_tcp_con.remote_host := ?;" +
    		"  c.private_tcp_con.remote_port := ?;" +
    		"  c.private_tcp_con.local_host := ?;" +
    		"  c.private_tcp_con.local_port := ?;" +
    		"  c.private_tcp_con.charset := ?;" +
    		"  c.private_tcp_con.newline := ?;" +
    		"  c.private_tcp_con.tx_timeout := ?;" +
    		"  c.private_tcp_con.private_sd := ?;" +
    		"  c.private_state := ?;" +
    		"  " +
    		"  result := sys.utl_smtp.close_data(c);" +
    		"  " +
    		"  ? := result.code;" +
    		"  ? := result.text;" +
    		"  ? := c.host;" +
    		"  ? := c.port;" +
    		"  ? := c.tx_timeout;" +
    		"  ? := c.private_tcp_con.remote_host;" +
    		"  ? := c.private_tcp_con.remote_port;" +
    		"  ? := c.private_tcp_con.local_host;" +
    		"  ? := c.private_tcp_con.local_port;" +
    		"  ? := c.private_tcp_con.charset;" +
    		"  ? := c.private_tcp_con.newline;" +
    		"  ? := c.private_tcp_con.tx_timeout;" +
    		"  ? := c.private_tcp_con.private_sd;" +
    		"  ? := c.private_state;" +
    		"end;";

    	// Filled from binds 13 and 14 after execution.
    	utl_smtp.reply result = new utl_smtp.reply();
    	CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);

    		// The reply comes first at binds 13 and 14, then the twelve connection outputs.
    		StatementTools.registerNumber(cs, 13);
    		StatementTools.registerVarchar2(cs, 14);
    		StatementTools.registerVarchar2(cs, 15);
    		StatementTools.registerNumber(cs, 16);
    		StatementTools.registerNumber(cs, 17);
    		StatementTools.registerVarchar2(cs, 18);
    		StatementTools.registerNumber(cs, 19);
    		StatementTools.registerVarchar2(cs, 20);
    		StatementTools.registerNumber(cs, 21);
    		StatementTools.registerVarchar2(cs, 22);
    		StatementTools.registerVarchar2(cs, 23);
    		StatementTools.registerNumber(cs, 24);
    		StatementTools.registerNumber(cs, 25);
    		StatementTools.registerNumber(cs, 26);

    		cs.executeUpdate();

    		// Reply first, then the connection fields.
    		StatementTools.getNumber(cs, 13, result.CODE);
    		StatementTools.getVarchar2(cs, 14, result.TEXT);
    		// Refreshes c, so a following mail call for another message, or quit, sends current
    		// state.
    		StatementTools.getVarchar2(cs, 15, c.host);
    		StatementTools.getNumber(cs, 16, c.port);
    		StatementTools.getNumber(cs, 17, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 18, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 19, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 20, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 21, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 22, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 23, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 24, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 25, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 26, c.private_state);
    		return result;
    	} catch (SQLException e) {
    		// Wraps the SQLException with a label for this routine.
    		throw new CoreRuntimeException("utl_smtp.close_data call", e);
    	} finally {
    		StatementTools.closeStatement(cs);
    	}
    }

    /**
     * Ends the session through sys.utl_smtp.quit and returns the reply. c is still refreshed
     * afterwards, so the Java object reflects whatever state the PL/SQL record holds after
     * quitting.
     */
    public static utl_smtp.reply quit(utl_smtp.connection c) {
    	// Same layout as open_data and close_data: binds 1-12 in, reply at binds 13 and 14,
    	// connection out at binds 15-26.
    	final String sql = "declare " +
    		" result \tsys.utl_smtp.reply;" +
    		"  c \t\tsys.utl_smtp.connection;" +
    		"begin " +
    		"  c.host := ?;" +
    		"  c.port := ?;" +
    		"  c.tx_timeout := ?;" +
    		"  c.private_tcp_con.remote_host := ?;" +
    		"  c.private_tcp_con.remote_port := ?;" +
    		"  c.private_tcp_con.local_host := ?;" +
    		"  c.private_tcp_con.local_port := ?;" +
    		"  c.private_tcp_con.charset := ?;" +
    		"  c.private_tcp_con.newline := ?;" +
    		"  c.private_tcp_con.tx_timeout := ?;" +
    		"  c.private_tcp_con.private_sd := ?;" +
    		"  c.private_state := ?;" +
    		"  " +
    		"  result := sys.utl_smtp.quit(c);" +
    		"  " +
    		"  ? := result.code;" +
    		"  ? := result.text;" +
    		"  ? := c.host;" +
    		"  ? := c.port;" +
    		"  ? := c.tx_timeout;" +
    		"  ? := c.private_tcp_con.remote_host;" +
    		"  ? := c.private_tcp_con.remote_port;" +
    		"  ? := c.private_tcp_con.local_host;" +
    		"  ? := c.private_tcp_con.local_port;" +
    		"  ? := c.private_tcp_con.charset;" +
    		"  ? := c.private_tcp_con.newline;" +
    		"  ? := c.private_tcp_con.tx_timeout;" +
    		"  ? := c.private_tcp_con.private_sd;" +
    		"  ? := c.private_state;" +
    		"end;";

    	// Filled from binds 13 and 14 after execution.
    	utl_smtp.reply result = new utl_smtp.reply();
    	CallableStatement cs = null;
    	try {
    		cs = OperationContext.get().getCurrentConnection().prepareCall(sql);

    		StatementTools.setVarchar2(cs, 1, c.host);
    		StatementTools.setNumber(cs, 2, c.port);
    		StatementTools.setNumber(cs, 3, c.tx_timeout);
    		StatementTools.setVarchar2(cs, 4, c.private_tcp_con.remote_host);
    		StatementTools.setNumber(cs, 5, c.private_tcp_con.remote_port);
    		StatementTools.setVarchar2(cs, 6, c.private_tcp_con.local_host);
    		StatementTools.setNumber(cs, 7, c.private_tcp_con.local_port);
    		StatementTools.setVarchar2(cs, 8, c.private_tcp_con.charset);
    		StatementTools.setVarchar2(cs, 9, c.private_tcp_con.newline);
    		StatementTools.setNumber(cs, 10, c.private_tcp_con.tx_timeout);
    		StatementTools.setNumber(cs, 11, c.private_tcp_con.private_sd);
    		StatementTools.setNumber(cs, 12, c.private_state);

    		// Registration order matches the out assignments in the block: code, text, then the
    		// connection fields.
    		StatementTools.registerNumber(cs, 13);
    		StatementTools.registerVarchar2(cs, 14);
    		StatementTools.registerVarchar2(cs, 15);
    		StatementTools.registerNumber(cs, 16);
    		StatementTools.registerNumber(cs, 17);
    		StatementTools.registerVarchar2(cs, 18);
    		StatementTools.registerNumber(cs, 19);
    		StatementTools.registerVarchar2(cs, 20);
    		StatementTools.registerNumber(cs, 21);
    		StatementTools.registerVarchar2(cs, 22);
    		StatementTools.registerVarchar2(cs, 23);
    		StatementTools.registerNumber(cs, 24);
    		StatementTools.registerNumber(cs, 25);
    		StatementTools.registerNumber(cs, 26);

    		// Runs the block. If quit fails in the database, c keeps the state it had before the
    		// call.
    		cs.executeUpdate();

    		// Reply first, then the connection fields.
    		StatementTools.getNumber(cs, 13, result.CODE);
    		StatementTools.getVarchar2(cs, 14, result.TEXT);
    		StatementTools.getVarchar2(cs, 15, c.host);
    		StatementTools.getNumber(cs, 16, c.port);
    		StatementTools.getNumber(cs, 17, c.tx_timeout);
    		StatementTools.getVarchar2(cs, 18, c.private_tcp_con.remote_host);
    		StatementTools.getNumber(cs, 19, c.private_tcp_con.remote_port);
    		StatementTools.getVarchar2(cs, 20, c.private_tcp_con.local_host);
    		StatementTools.getNumber(cs, 21, c.private_tcp_con.local_port);
    		StatementTools.getVarchar2(cs, 22, c.private_tcp_con.charset);
    		StatementTools.getVarchar2(cs, 23, c.private_tcp_con.newline);
    		StatementTools.getNumber(cs, 24, c.private_tcp_con.tx_timeout);
    		StatementTools.getNumber(cs, 25, c.private_tcp_con.private_sd);
    		StatementTools.getNumber(cs, 26, c.private_state);
    		// Returned after c has been refreshed from the record.
    		return result;
    	} catch (SQLException e) {
    		// Wraps the SQLException with a label for this routine.
    		throw new CoreRuntimeException("utl_smtp.quit call", e);
    	} finally {
    		// Closes the statement whether quit succeeded or failed.
    		StatementTools.closeStatement(cs);
    	}
    }
}
