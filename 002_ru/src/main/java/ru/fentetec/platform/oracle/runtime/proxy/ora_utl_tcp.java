/*
 * Exposes the database's utl_tcp package to Java by running one anonymous PL/SQL block per call on
 * the database connection of the current OperationContext. The Java connection object carries the
 * eight fields of the PL/SQL utl_tcp.connection record between calls. Each per-connection method
 * binds those fields into a local record, invokes the utl_tcp routine, and then reads every field
 * back into the same Java object. open_connection is the only method here that builds a connection
 * object, so the other per-connection methods expect one it has filled. Every method binds by
 * position, wraps any SQLException in a CoreRuntimeException naming the routine, and closes the
 * statement in finally.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Has no fields and only static methods, so all connection state lives in the caller's connection
 * objects and in the database session.
 */
public class ora_utl_tcp {

	/**
	 * Reads the CRLF constant of sys.utl_tcp through a single OUT placeholder. Nothing is cached,
	 * so each call makes its own database round trip.
	 */
	public static Varchar2 crlf() {
		Varchar2 result = new Varchar2();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall("begin ?:= sys.utl_tcp.CRLF; end;");
			StatementTools.registerVarchar2(cs, 1);
			cs.executeUpdate();
			// The holder passed to getVarchar2 is the object returned, so the value read from
			// placeholder 1 reaches the caller through it.
			StatementTools.getVarchar2(cs, 1, result);
			return result;
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.CRLF call", e);
		} finally {
			// finally runs after both the return and the throw, so the statement is closed on
			// success and on failure alike.
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Opens a socket through utl_tcp.open_connection, with the eleven arguments bound as
	 * placeholders 1 to 11 in declaration order. It returns a fresh connection object filled from
	 * the record that the call produced, and that object is what the other per-connection methods
	 * take.
	 */
	public static ru.fentetec.platform.oracle.runtime.utl_tcp.connection open_connection(Varchar2 remote_host,
			ru.fentetec.platform.core.runtime.type.Number remote_port, Varchar2 local_host,
			ru.fentetec.platform.core.runtime.type.Number local_port, ru.fentetec.platform.core.runtime.type.Number in_buffer_size,
			ru.fentetec.platform.core.runtime.type.Number out_buffer_size, Varchar2 charset, Varchar2 newline,
			ru.fentetec.platform.core.runtime.type.Number tx_timeout, Varchar2 wallet_path, Varchar2 wallet_password) {
		ru.fentetec.platform.oracle.runtime.utl_tcp.connection result = new ru.fentetec.platform.oracle.runtime.utl_tcp.connection();
		// Placeholders are numbered by their position in this text. The eleven inside
		// open_connection come first (1–11), followed by the eight record reads in the order
		// remote_host, remote_port, local_host, local_port, charset, newline, tx_timeout,
		// private_sd (12–19). Reordering any assignment here means renumbering the register and
		// get calls below.
		String sql = "declare conn utl_tcp.connection; begin " + "	conn := utl_tcp.open_connection(?,?,?,?,?,?,?,?,?,?,?);"
				+ " 	? := conn.remote_host;" + " 	? := conn.remote_port;" + " 	? := conn.local_host;"
				+ " 	? := conn.local_port;" + " 	? := conn.charset;" + " 	? := conn.newline;"
				+ " 	? := conn.tx_timeout;" + " 	? := conn.private_sd; end;";
		CallableStatement cs = null;
		try {
			// The connection is fetched on every call, so the block runs on whatever the current
			// OperationContext holds at that moment. A utl_tcp socket belongs to its database
			// session, so later calls for one connection object must reach that same session.
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, remote_host);
			StatementTools.setNumber(cs, 2, remote_port);
			StatementTools.setVarchar2(cs, 3, local_host);
			StatementTools.setNumber(cs, 4, local_port);
			StatementTools.setNumber(cs, 5, in_buffer_size);
			StatementTools.setNumber(cs, 6, out_buffer_size);
			StatementTools.setVarchar2(cs, 7, charset);
			StatementTools.setVarchar2(cs, 8, newline);
			StatementTools.setNumber(cs, 9, tx_timeout);
			StatementTools.setVarchar2(cs, 10, wallet_path);
			StatementTools.setVarchar2(cs, 11, wallet_password);
			// The registered types must match the record fields. Host names, charset and newline
			// are Varchar2; ports, tx_timeout and private_sd are Number.
			StatementTools.registerVarchar2(cs, 12);
			StatementTools.registerNumber(cs, 13);
			StatementTools.registerVarchar2(cs, 14);
			StatementTools.registerNumber(cs, 15);
			StatementTools.registerVarchar2(cs, 16);
			StatementTools.registerVarchar2(cs, 17);
			StatementTools.registerNumber(cs, 18);
			StatementTools.registerNumber(cs, 19);
			// executeUpdate runs the whole block in one round trip, and the out values are
			// readable only after it returns.
			cs.executeUpdate();
			// The values go into the holders held by result's fields; result itself is not
			// replaced after construction.
			StatementTools.getVarchar2(cs, 12, result.remote_host);
			StatementTools.getNumber(cs, 13, result.remote_port);
			StatementTools.getVarchar2(cs, 14, result.local_host);
			StatementTools.getNumber(cs, 15, result.local_port);
			StatementTools.getVarchar2(cs, 16, result.charset);
			StatementTools.getVarchar2(cs, 17, result.newline);
			StatementTools.getNumber(cs, 18, result.tx_timeout);
			// private_sd is copied back with the rest because every later method sends it in again
			// as placeholder 8 to rebuild the record.
			StatementTools.getNumber(cs, 19, result.private_sd);
			return result;
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.open_connection call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Rebuilds the PL/SQL record from conn in placeholders 1–8 and closes it with
	 * utl_tcp.close_connection. It then writes the record's fields, as they stand after the close,
	 * back into conn through placeholders 9–16. A null conn throws NullPointerException at the
	 * first bind, and that exception is not wrapped in CoreRuntimeException.
	 */
	public static void close_connection(ru.fentetec.platform.oracle.runtime.utl_tcp.connection conn) {
		// The bind order 1–8 is remote_host, remote_port, local_host, local_port, charset,
		// newline, tx_timeout, private_sd, the same order every per-connection method here uses.
		// The out reads repeat that order after the utl_tcp call.
		String sql = "declare conn utl_tcp.connection; begin " + "	conn.remote_host := ?;" + "	conn.remote_port := ?;"
				+ "	conn.local_host := ?;" + "	conn.local_port := ?;" + "	conn.charset := ?;" + "	conn.newline := ?;"
				+ "	conn.tx_timeout := ?;" + "	conn.private_sd := ?;" + "	utl_tcp.close_connection(conn);"
				+ "	? := conn.remote_host;" + "	? := conn.remote_port;" + "	? := conn.local_host;"
				+ "	? := conn.local_port;" + "	? := conn.charset;" + "	? := conn.newline;"
				+ "	? := conn.tx_timeout;" + "	? := conn.private_sd; end;";
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, conn.remote_host);
			StatementTools.setNumber(cs, 2, conn.remote_port);
			StatementTools.setVarchar2(cs, 3, conn.local_host);
			StatementTools.setNumber(cs, 4, conn.local_port);
			StatementTools.setVarchar2(cs, 5, conn.charset);
			StatementTools.setVarchar2(cs, 6, conn.newline);
			StatementTools.setNumber(cs, 7, conn.tx_timeout);
			// Binding private_sd together with the other seven fields makes the record that
			// utl_tcp receives match the one open_connection returned.
			StatementTools.setNumber(cs, 8, conn.private_sd);
			StatementTools.registerVarchar2(cs, 9);
			StatementTools.registerNumber(cs, 10);
			StatementTools.registerVarchar2(cs, 11);
			StatementTools.registerNumber(cs, 12);
			StatementTools.registerVarchar2(cs, 13);
			StatementTools.registerVarchar2(cs, 14);
			StatementTools.registerNumber(cs, 15);
			StatementTools.registerNumber(cs, 16);
			cs.executeUpdate();
			// Copying back into the same conn holders lets the caller see the record after the
			// close, even though the method returns nothing.
			StatementTools.getVarchar2(cs, 9, conn.remote_host);
			StatementTools.getNumber(cs, 10, conn.remote_port);
			StatementTools.getVarchar2(cs, 11, conn.local_host);
			StatementTools.getNumber(cs, 12, conn.local_port);
			StatementTools.getVarchar2(cs, 13, conn.charset);
			StatementTools.getVarchar2(cs, 14, conn.newline);
			StatementTools.getNumber(cs, 15, conn.tx_timeout);
			StatementTools.getNumber(cs, 16, conn.private_sd);
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.close_connection call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Closes every utl_tcp connection of the database session behind getCurrentConnection. Java
	 * connection objects are not touched, so their fields keep the values from their last call.
	 */
	public static void close_all_connections() {
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall("begin utl_tcp.close_all_connections(); end;");
			cs.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.close_all_connection call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Returns the result of utl_tcp.available for conn, passing timeout through unchanged. The
	 * function result takes placeholder 9, between the record binds and timeout, so timeout is 10
	 * and the record reads shift to 11–18. For example, remote_host is read from 11 here but from
	 * 9 in close_connection.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number available(ru.fentetec.platform.oracle.runtime.utl_tcp.connection conn,
			ru.fentetec.platform.core.runtime.type.Number timeout) {
		String sql = "declare conn utl_tcp.connection; begin " + "	conn.remote_host := ?;" + "	conn.remote_port := ?;"
				+ "	conn.local_host := ?;" + "	conn.local_port := ?;" + "	conn.charset := ?;" + "	conn.newline := ?;"
				+ "	conn.tx_timeout := ?;" + "	conn.private_sd := ?;" + "	? := utl_tcp.available(conn, ?);"
				+ "	? := conn.remote_host;" + "	? := conn.remote_port;" + "	? := conn.local_host;"
				+ "	? := conn.local_port;" + "	? := conn.charset;" + "	? := conn.newline;"
				+ "	? := conn.tx_timeout;" + "	? := conn.private_sd; end;";
		// A fresh holder is made per call, so a value returned earlier is not overwritten by a
		// later call.
		ru.fentetec.platform.core.runtime.type.Number result = new ru.fentetec.platform.core.runtime.type.Number();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, conn.remote_host);
			StatementTools.setNumber(cs, 2, conn.remote_port);
			StatementTools.setVarchar2(cs, 3, conn.local_host);
			StatementTools.setNumber(cs, 4, conn.local_port);
			StatementTools.setVarchar2(cs, 5, conn.charset);
			StatementTools.setVarchar2(cs, 6, conn.newline);
			StatementTools.setNumber(cs, 7, conn.tx_timeout);
			StatementTools.setNumber(cs, 8, conn.private_sd);
			// Registering 9 before binding 10 does not matter to JDBC, which binds by index, not
			// by the order of the calls.
			StatementTools.registerNumber(cs, 9);
			StatementTools.setNumber(cs, 10, timeout);
			StatementTools.registerVarchar2(cs, 11);
			StatementTools.registerNumber(cs, 12);
			StatementTools.registerVarchar2(cs, 13);
			StatementTools.registerNumber(cs, 14);
			StatementTools.registerVarchar2(cs, 15);
			StatementTools.registerVarchar2(cs, 16);
			StatementTools.registerNumber(cs, 17);
			StatementTools.registerNumber(cs, 18);
			cs.executeUpdate();
			StatementTools.getNumber(cs, 9, result);
			StatementTools.getVarchar2(cs, 11, conn.remote_host);
			StatementTools.getNumber(cs, 12, conn.remote_port);
			StatementTools.getVarchar2(cs, 13, conn.local_host);
			StatementTools.getNumber(cs, 14, conn.local_port);
			StatementTools.getVarchar2(cs, 15, conn.charset);
			StatementTools.getVarchar2(cs, 16, conn.newline);
			StatementTools.getNumber(cs, 17, conn.tx_timeout);
			StatementTools.getNumber(cs, 18, conn.private_sd);
			return result;
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.available call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Reads one line into data and returns the Number result of utl_tcp.read_line. data is IN OUT
	 * at placeholder 10: its current value is sent in, and after the call the same holder receives
	 * what the server returned. remove_crlf and peek are bound at 11 and 12 with
	 * StatementTools.setBoolean and pass through valmgr.char2bool inside the block before reaching
	 * utl_tcp.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number read_line(ru.fentetec.platform.oracle.runtime.utl_tcp.connection conn,
			Varchar2 data, ru.fentetec.platform.core.runtime.type.Boolean remove_crlf, ru.fentetec.platform.core.runtime.type.Boolean peek) {
		String sql = "declare conn utl_tcp.connection; begin " + "	conn.remote_host := ?;" + "	conn.remote_port := ?;"
				+ "	conn.local_host := ?;" + "	conn.local_port := ?;" + "	conn.charset := ?;" + "	conn.newline := ?;"
				+ "	conn.tx_timeout := ?;" + "	conn.private_sd := ?;"
				+ "	? := utl_tcp.read_line(conn, ?, valmgr.char2bool(?), valmgr.char2bool(?));"
				+ "	? := conn.remote_host;" + "	? := conn.remote_port;" + "	? := conn.local_host;"
				+ "	? := conn.local_port;" + "	? := conn.charset;" + "	? := conn.newline;"
				+ "	? := conn.tx_timeout;" + "	? := conn.private_sd; end;";
		ru.fentetec.platform.core.runtime.type.Number result = new ru.fentetec.platform.core.runtime.type.Number();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, conn.remote_host);
			StatementTools.setNumber(cs, 2, conn.remote_port);
			StatementTools.setVarchar2(cs, 3, conn.local_host);
			StatementTools.setNumber(cs, 4, conn.local_port);
			StatementTools.setVarchar2(cs, 5, conn.charset);
			StatementTools.setVarchar2(cs, 6, conn.newline);
			StatementTools.setNumber(cs, 7, conn.tx_timeout);
			StatementTools.setNumber(cs, 8, conn.private_sd);
			StatementTools.registerNumber(cs, 9);
			StatementTools.setVarchar2(cs, 10, data);
			// Setting and registering the same index makes 10 an IN OUT parameter. Without the
			// register, the getVarchar2(cs, 10, data) call below would have no out value to read.
			StatementTools.registerVarchar2(cs, 10);
			StatementTools.setBoolean(cs, 11, remove_crlf);
			StatementTools.setBoolean(cs, 12, peek);
			// With 9 to 12 taken by the result, data and the two flags, the record reads run from
			// 13 to 20.
			StatementTools.registerVarchar2(cs, 13);
			StatementTools.registerNumber(cs, 14);
			StatementTools.registerVarchar2(cs, 15);
			StatementTools.registerNumber(cs, 16);
			StatementTools.registerVarchar2(cs, 17);
			StatementTools.registerVarchar2(cs, 18);
			StatementTools.registerNumber(cs, 19);
			StatementTools.registerNumber(cs, 20);
			cs.executeUpdate();
			StatementTools.getNumber(cs, 9, result);
			// The caller's own data object receives the line, so the argument doubles as the
			// output alongside the returned Number.
			StatementTools.getVarchar2(cs, 10, data);
			StatementTools.getVarchar2(cs, 13, conn.remote_host);
			StatementTools.getNumber(cs, 14, conn.remote_port);
			StatementTools.getVarchar2(cs, 15, conn.local_host);
			StatementTools.getNumber(cs, 16, conn.local_port);
			StatementTools.getVarchar2(cs, 17, conn.charset);
			StatementTools.getVarchar2(cs, 18, conn.newline);
			StatementTools.getNumber(cs, 19, conn.tx_timeout);
			StatementTools.getNumber(cs, 20, conn.private_sd);
			return result;
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.read_line call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Sends data through utl_tcp.write_line and returns that routine's result from placeholder 9.
	 * data is IN only at placeholder 10, so the caller's holder is left unchanged, and the record
	 * reads sit at 11–18.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number write_line(ru.fentetec.platform.oracle.runtime.utl_tcp.connection conn,
			Varchar2 data) {
		String sql = "declare conn utl_tcp.connection; begin " + "	conn.remote_host := ?;" + "	conn.remote_port := ?;"
				+ "	conn.local_host := ?;" + "	conn.local_port := ?;" + "	conn.charset := ?;" + "	conn.newline := ?;"
				+ "	conn.tx_timeout := ?;" + "	conn.private_sd := ?;" + "	? := utl_tcp.write_line(conn, ?);"
				+ "	? := conn.remote_host;" + "	? := conn.remote_port;" + "	? := conn.local_host;"
				+ "	? := conn.local_port;" + "	? := conn.charset;" + "	? := conn.newline;"
				+ "	? := conn.tx_timeout;" + "	? := conn.private_sd; end;";
		ru.fentetec.platform.core.runtime.type.Number result = new ru.fentetec.platform.core.runtime.type.Number();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, conn.remote_host);
			StatementTools.setNumber(cs, 2, conn.remote_port);
			StatementTools.setVarchar2(cs, 3, conn.local_host);
			StatementTools.setNumber(cs, 4, conn.local_port);
			StatementTools.setVarchar2(cs, 5, conn.charset);
			StatementTools.setVarchar2(cs, 6, conn.newline);
			StatementTools.setNumber(cs, 7, conn.tx_timeout);
			StatementTools.setNumber(cs, 8, conn.private_sd);
			StatementTools.registerNumber(cs, 9);
			StatementTools.setVarchar2(cs, 10, data);
			StatementTools.registerVarchar2(cs, 11);
			StatementTools.registerNumber(cs, 12);
			StatementTools.registerVarchar2(cs, 13);
			StatementTools.registerNumber(cs, 14);
			StatementTools.registerVarchar2(cs, 15);
			StatementTools.registerVarchar2(cs, 16);
			StatementTools.registerNumber(cs, 17);
			StatementTools.registerNumber(cs, 18);
			cs.executeUpdate();
			StatementTools.getNumber(cs, 9, result);
			StatementTools.getVarchar2(cs, 11, conn.remote_host);
			StatementTools.getNumber(cs, 12, conn.remote_port);
			StatementTools.getVarchar2(cs, 13, conn.local_host);
			StatementTools.getNumber(cs, 14, conn.local_port);
			StatementTools.getVarchar2(cs, 15, conn.charset);
			StatementTools.getVarchar2(cs, 16, conn.newline);
			StatementTools.getNumber(cs, 17, conn.tx_timeout);
			StatementTools.getNumber(cs, 18, conn.private_sd);
			return result;
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.write_line call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Returns the line from utl_tcp.get_line as a new Varchar2 instead of filling a caller holder
	 * the way read_line does. The result is registered as Varchar2 at 9, the flags take 10 and 11
	 * through valmgr.char2bool, and the record comes back at 12–19.
	 */
	public static Varchar2 get_line(ru.fentetec.platform.oracle.runtime.utl_tcp.connection conn,
			ru.fentetec.platform.core.runtime.type.Boolean remove_crlf, ru.fentetec.platform.core.runtime.type.Boolean peek) {
		String sql = "declare conn utl_tcp.connection; begin " + "	conn.remote_host := ?;" + "	conn.remote_port := ?;"
				+ "	conn.local_host := ?;" + "	conn.local_port := ?;" + "	conn.charset := ?;" + "	conn.newline := ?;"
				+ "	conn.tx_timeout := ?;" + "	conn.private_sd := ?;"
				+ "	? := utl_tcp.get_line(conn, valmgr.char2bool(?), valmgr.char2bool(?));" + "	? := conn.remote_host;"
				+ "	? := conn.remote_port;" + "	? := conn.local_host;" + "	? := conn.local_port;"
				+ "	? := conn.charset;" + "	? := conn.newline;" + "	? := conn.tx_timeout;"
				+ "	? := conn.private_sd; end;";
		Varchar2 result = new Varchar2();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, conn.remote_host);
			StatementTools.setNumber(cs, 2, conn.remote_port);
			StatementTools.setVarchar2(cs, 3, conn.local_host);
			StatementTools.setNumber(cs, 4, conn.local_port);
			StatementTools.setVarchar2(cs, 5, conn.charset);
			StatementTools.setVarchar2(cs, 6, conn.newline);
			StatementTools.setNumber(cs, 7, conn.tx_timeout);
			StatementTools.setNumber(cs, 8, conn.private_sd);
			StatementTools.registerVarchar2(cs, 9);
			StatementTools.setBoolean(cs, 10, remove_crlf);
			StatementTools.setBoolean(cs, 11, peek);
			StatementTools.registerVarchar2(cs, 12);
			StatementTools.registerNumber(cs, 13);
			StatementTools.registerVarchar2(cs, 14);
			StatementTools.registerNumber(cs, 15);
			StatementTools.registerVarchar2(cs, 16);
			StatementTools.registerVarchar2(cs, 17);
			StatementTools.registerNumber(cs, 18);
			StatementTools.registerNumber(cs, 19);
			cs.executeUpdate();
			// Unlike the other per-connection methods, the value at 9 is read as Varchar2,
			// matching the registerVarchar2 call above.
			StatementTools.getVarchar2(cs, 9, result);
			StatementTools.getVarchar2(cs, 12, conn.remote_host);
			StatementTools.getNumber(cs, 13, conn.remote_port);
			StatementTools.getVarchar2(cs, 14, conn.local_host);
			StatementTools.getNumber(cs, 15, conn.local_port);
			StatementTools.getVarchar2(cs, 16, conn.charset);
			StatementTools.getVarchar2(cs, 17, conn.newline);
			StatementTools.getNumber(cs, 18, conn.tx_timeout);
			StatementTools.getNumber(cs, 19, conn.private_sd);
			return result;
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.get_line call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Reads bytes into data and returns the Number result of utl_tcp.read_raw. data at placeholder
	 * 10 is IN OUT through the Raw helpers, len is 11, peek goes through valmgr.char2bool at 12,
	 * and the record is read back from 13–20.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number read_raw(ru.fentetec.platform.oracle.runtime.utl_tcp.connection conn,
			Raw data, ru.fentetec.platform.core.runtime.type.Number len, ru.fentetec.platform.core.runtime.type.Boolean peek) {
		String sql = "declare conn utl_tcp.connection; begin " + "	conn.remote_host := ?;" + "	conn.remote_port := ?;"
				+ "	conn.local_host := ?;" + "	conn.local_port := ?;" + "	conn.charset := ?;" + "	conn.newline := ?;"
				+ "	conn.tx_timeout := ?;" + "	conn.private_sd := ?;"
				+ "	? := utl_tcp.read_raw(conn, ?, ?, valmgr.char2bool(?));" + "	? := conn.remote_host;"
				+ "	? := conn.remote_port;" + "	? := conn.local_host;" + "	? := conn.local_port;"
				+ "	? := conn.charset;" + "	? := conn.newline;" + "	? := conn.tx_timeout;"
				+ "	? := conn.private_sd; end;";
		ru.fentetec.platform.core.runtime.type.Number result = new ru.fentetec.platform.core.runtime.type.Number();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, conn.remote_host);
			StatementTools.setNumber(cs, 2, conn.remote_port);
			StatementTools.setVarchar2(cs, 3, conn.local_host);
			StatementTools.setNumber(cs, 4, conn.local_port);
			StatementTools.setVarchar2(cs, 5, conn.charset);
			StatementTools.setVarchar2(cs, 6, conn.newline);
			StatementTools.setNumber(cs, 7, conn.tx_timeout);
			StatementTools.setNumber(cs, 8, conn.private_sd);
			StatementTools.registerNumber(cs, 9);
			StatementTools.setRaw(cs, 10, data);
			// Index 10 is registered as Raw to match the getRaw call after execution; registering
			// a different type would break that read.
			StatementTools.registerRaw(cs, 10);
			StatementTools.setNumber(cs, 11, len);
			StatementTools.setBoolean(cs, 12, peek);
			StatementTools.registerVarchar2(cs, 13);
			StatementTools.registerNumber(cs, 14);
			StatementTools.registerVarchar2(cs, 15);
			StatementTools.registerNumber(cs, 16);
			StatementTools.registerVarchar2(cs, 17);
			StatementTools.registerVarchar2(cs, 18);
			StatementTools.registerNumber(cs, 19);
			StatementTools.registerNumber(cs, 20);
			cs.executeUpdate();
			StatementTools.getNumber(cs, 9, result);
			// The bytes returned by the server land in the caller's data holder rather than in a
			// new Raw.
			StatementTools.getRaw(cs, 10, data);
			StatementTools.getVarchar2(cs, 13, conn.remote_host);
			StatementTools.getNumber(cs, 14, conn.remote_port);
			StatementTools.getVarchar2(cs, 15, conn.local_host);
			StatementTools.getNumber(cs, 16, conn.local_port);
			StatementTools.getVarchar2(cs, 17, conn.charset);
			StatementTools.getVarchar2(cs, 18, conn.newline);
			StatementTools.getNumber(cs, 19, conn.tx_timeout);
			StatementTools.getNumber(cs, 20, conn.private_sd);
			return result;
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.read_raw call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Writes data through utl_tcp.write_raw, with len at placeholder 11, and returns that
	 * routine's result from 9. data is IN only, so unlike in read_raw it is not registered and its
	 * holder is left as it was; the record reads use 12–19.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number write_raw(ru.fentetec.platform.oracle.runtime.utl_tcp.connection conn,
			Raw data, ru.fentetec.platform.core.runtime.type.Number len) {
		String sql = "declare conn utl_tcp.connection; begin " + "	conn.remote_host := ?;" + "	conn.remote_port := ?;"
				+ "	conn.local_host := ?;" + "	conn.local_port := ?;" + "	conn.charset := ?;" + "	conn.newline := ?;"
				+ "	conn.tx_timeout := ?;" + "	conn.private_sd := ?;" + "	? := utl_tcp.write_raw(conn, ?, ?);"
				+ "	? := conn.remote_host;" + "	? := conn.remote_port;" + "	? := conn.local_host;"
				+ "	? := conn.local_port;" + "	? := conn.charset;" + "	? := conn.newline;"
				+ "	? := conn.tx_timeout;" + "	? := conn.private_sd; end;";
		ru.fentetec.platform.core.runtime.type.Number result = new ru.fentetec.platform.core.runtime.type.Number();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, conn.remote_host);
			StatementTools.setNumber(cs, 2, conn.remote_port);
			StatementTools.setVarchar2(cs, 3, conn.local_host);
			StatementTools.setNumber(cs, 4, conn.local_port);
			StatementTools.setVarchar2(cs, 5, conn.charset);
			StatementTools.setVarchar2(cs, 6, conn.newline);
			StatementTools.setNumber(cs, 7, conn.tx_timeout);
			StatementTools.setNumber(cs, 8, conn.private_sd);
			StatementTools.registerNumber(cs, 9);
			StatementTools.setRaw(cs, 10, data);
			StatementTools.setNumber(cs, 11, len);
			StatementTools.registerVarchar2(cs, 12);
			StatementTools.registerNumber(cs, 13);
			StatementTools.registerVarchar2(cs, 14);
			StatementTools.registerNumber(cs, 15);
			StatementTools.registerVarchar2(cs, 16);
			StatementTools.registerVarchar2(cs, 17);
			StatementTools.registerNumber(cs, 18);
			StatementTools.registerNumber(cs, 19);
			cs.executeUpdate();
			StatementTools.getNumber(cs, 9, result);
			StatementTools.getVarchar2(cs, 12, conn.remote_host);
			StatementTools.getNumber(cs, 13, conn.remote_port);
			StatementTools.getVarchar2(cs, 14, conn.local_host);
			StatementTools.getNumber(cs, 15, conn.local_port);
			StatementTools.getVarchar2(cs, 16, conn.charset);
			StatementTools.getVarchar2(cs, 17, conn.newline);
			StatementTools.getNumber(cs, 18, conn.tx_timeout);
			StatementTools.getNumber(cs, 19, conn.private_sd);
			return result;
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.write_raw call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Has the same shape as read_line plus a length. data at 10 is an IN OUT Varchar2, len at 11
	 * goes to utl_tcp.read_text, peek at 12 passes through valmgr.char2bool, and the record
	 * returns at 13–20. The text read lands in the caller's data holder, and the Number result
	 * comes from placeholder 9.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number read_text(ru.fentetec.platform.oracle.runtime.utl_tcp.connection conn,
			Varchar2 data, ru.fentetec.platform.core.runtime.type.Number len, ru.fentetec.platform.core.runtime.type.Boolean peek) {
		String sql = "declare conn utl_tcp.connection; begin " + "	conn.remote_host := ?;" + "	conn.remote_port := ?;"
				+ "	conn.local_host := ?;" + "	conn.local_port := ?;" + "	conn.charset := ?;" + "	conn.newline := ?;"
				+ "	conn.tx_timeout := ?;" + "	conn.private_sd := ?;"
				+ "	? := utl_tcp.read_text(conn, ?, ?, valmgr.char2bool(?));" + "	? := conn.remote_host;"
				+ "	? := conn.remote_port;" + "	? := conn.local_host;" + "	? := conn.local_port;"
				+ "	? := conn.charset;" + "	? := conn.newline;" + "	? := conn.tx_timeout;"
				+ "	? := conn.private_sd; end;";
		ru.fentetec.platform.core.runtime.type.Number result = new ru.fentetec.platform.core.runtime.type.Number();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, conn.remote_host);
			StatementTools.setNumber(cs, 2, conn.remote_port);
			StatementTools.setVarchar2(cs, 3, conn.local_host);
			StatementTools.setNumber(cs, 4, conn.local_port);
			StatementTools.setVarchar2(cs, 5, conn.charset);
			StatementTools.setVarchar2(cs, 6, conn.newline);
			StatementTools.setNumber(cs, 7, conn.tx_timeout);
			StatementTools.setNumber(cs, 8, conn.private_sd);
			StatementTools.registerNumber(cs, 9);
			StatementTools.setVarchar2(cs, 10, data);
			// Registering 10 as Varchar2 after setting it makes data IN OUT, which the
			// getVarchar2(cs, 10, data) call below relies on.
			StatementTools.registerVarchar2(cs, 10);
			StatementTools.setNumber(cs, 11, len);
			StatementTools.setBoolean(cs, 12, peek);
			StatementTools.registerVarchar2(cs, 13);
			StatementTools.registerNumber(cs, 14);
			StatementTools.registerVarchar2(cs, 15);
			StatementTools.registerNumber(cs, 16);
			StatementTools.registerVarchar2(cs, 17);
			StatementTools.registerVarchar2(cs, 18);
			StatementTools.registerNumber(cs, 19);
			StatementTools.registerNumber(cs, 20);
			cs.executeUpdate();
			StatementTools.getNumber(cs, 9, result);
			StatementTools.getVarchar2(cs, 10, data);
			StatementTools.getVarchar2(cs, 13, conn.remote_host);
			StatementTools.getNumber(cs, 14, conn.remote_port);
			StatementTools.getVarchar2(cs, 15, conn.local_host);
			StatementTools.getNumber(cs, 16, conn.local_port);
			StatementTools.getVarchar2(cs, 17, conn.charset);
			StatementTools.getVarchar2(cs, 18, conn.newline);
			StatementTools.getNumber(cs, 19, conn.tx_timeout);
			StatementTools.getNumber(cs, 20, conn.private_sd);
			return result;
		} catch (SQLException e) {
			throw new CoreRuntimeException("utl_tcp.read_text call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	/**
	 * Text counterpart of write_raw: data at 10 and len at 11 are IN only, the result comes from
	 * 9, and the record is read back from 12–19.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number write_text(ru.fentetec.platform.oracle.runtime.utl_tcp.connection conn,
			Varchar2 data, ru.fentetec.platform.core.runtime.type.Number len) {
		String sql = "declare conn utl_tcp.connection; begin " + "	conn.remote_host := ?;" + "	conn.remote_port := ?;"
				+ "	conn.local_host := ?;" + "	conn.local_port := ?;" + "	conn.charset := ?;" + "	conn.newline := ?;"
				+ "	conn.tx_timeout := ?;" + "	conn.private_sd := ?;" + "	? := utl_tcp.write_text(conn, ?, ?);"
				+ "	? := conn.remote_host;" + "	? := conn.remote_port;" + "	? := conn.local_host;"
				+ "	? := conn.local_port;" + "	? := conn.charset;" + "	? := conn.newline;"
				+ "	? := conn.tx_timeout;" + "	? := conn.private_sd; end;";
		ru.fentetec.platform.core.runtime.type.Number result = new ru.fentetec.platform.core.runtime.type.Number();
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, conn.remote_host);
			StatementTools.setNumber(cs, 2, conn.remote_port);
			StatementTools.setVarchar2(cs, 3, conn.local_host);
			StatementTools.setNumber(cs, 4, conn.local_port);
			StatementTools.setVarchar2(cs, 5, conn.charset);
			StatementTools.setVarchar2(cs, 6, conn.newline);
			StatementTools.setNumber(cs, 7, conn.tx_timeout);
			StatementTools.setNumber(cs, 8, conn.private_sd);
			StatementTools.registerNumber(cs, 9);
			StatementTools.setVarchar2(cs, 10, data);
			StatementTools.setNumber(cs, 11, len);
			StatementTools.registerVarchar2(cs, 12);
			StatementTools.registerNumber(cs, 13);
			StatementTools.registerVarchar2(cs, 14);
			StatementTools.registerNumber(cs, 15);
			StatementTools.registerVarchar2(cs, 16);
			StatementTools.registerVarchar2(cs, 17);
			StatementTools.registerNumber(cs, 18);
			StatementTools.registerNumber(cs, 19);
			cs.executeUpdate();
			StatementTools.getNumber(cs, 9, result);
			// All eight fields come back even after a write, because the record variable in the
			// block exists only for this call and conn is the only place its state survives.
			StatementTools.getVarchar2(cs, 12, conn.remote_host);
			StatementTools.getNumber(cs, 13, conn.remote_port);
			StatementTools.getVarchar2(cs, 14, conn.local_host);
			StatementTools.getNumber(cs, 15, conn.local_port);
			StatementTools.getVarchar2(cs, 16, conn.charset);
			StatementTools.getVarchar2(cs, 17, conn.newline);
			StatementTools.getNumber(cs, 18, conn.tx_timeout);
			StatementTools.getNumber(cs, 19, conn.private_sd);
			return result;
		} catch (SQLException e) {
			// Only SQLException is wrapped, so a runtime exception thrown by a bind helper or a
			// null conn propagates as it is, after finally has closed the statement.
			throw new CoreRuntimeException("utl_tcp.write_text call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

}
