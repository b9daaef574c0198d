/*
 * Wraps DBMS_APPLICATION_INFO procedures the same way, running anonymous PL/SQL blocks on the
 * current OperationContext connection. Setters use a PreparedStatement with input binds only.
 * Readers use a CallableStatement, register OUT parameters before executing and copy the results
 * into the caller's Varchar2 or Number holders afterwards. Each statement is closed in finally,
 * and SQLException is rethrown as CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public final class ora_dbms_application_info {


	/**
	 * Sets the MODULE and ACTION name.
	 */
	public static void set_module(Varchar2 module_name, Varchar2 action_name) {
		
		PreparedStatement cs = null;

		try {
			cs = OperationContext.get().getCurrentConnection().prepareStatement(
					"begin dbms_application_info.set_module(?,?); end;");
			
			// Positions follow the procedure's argument order, module first and then action.
			StatementTools.setVarchar2(cs, 1, module_name);
			StatementTools.setVarchar2(cs, 2, action_name);

			cs.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_application_info.set_module call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}

	}
	
	
	/**
	 * Reads the value of the CLIENT_INFO field for the current session.
	 */	
	public static void read_client_info(Varchar2 client_info) {

		CallableStatement cs = null;

		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(
					"begin dbms_application_info.read_client_info(?); end;");

			// The single parameter is OUT only: client_info's current value is not sent, only
			// overwritten after execution.
			StatementTools.registerVarchar2(cs, 1);
			cs.execute();

			StatementTools.getVarchar2(cs, 1, client_info);

		} catch (SQLException e) {
			throw new CoreRuntimeException("ddbms_application_info.read_client_info call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}

	}
	
	/**
	 * Sets the CLIENT_INFO field for the current session.
	 */
	public static void set_client_info(Varchar2 client_info) {

		PreparedStatement ps = null;

		try {
			ps = OperationContext.get().getCurrentConnection().prepareStatement(
					"begin dbms_application_info.set_client_info(?); end;");
			StatementTools.setVarchar2(ps, 1, client_info);

			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_application_info.set_client_info call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}

	}
	
	/**
	 * Reads the values of the MODULE and ACTION fields for the current session.
	 */
	public static void read_module(Varchar2 s1, Varchar2 s2) {
		
		CallableStatement cs = null;

		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(
					"begin dbms_application_info.read_module(?, ?); end;");

			// Both positions are OUT only; after execution s1 receives the module and s2 the
			// action.
			StatementTools.registerVarchar2(cs, 1);
			StatementTools.registerVarchar2(cs, 2);

			cs.executeUpdate();

			StatementTools.getVarchar2(cs, 1, s1);
			StatementTools.getVarchar2(cs, 2, s2);

		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_application_info.read_module call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}

	}
	
	/**
	 * Sets a row in the V$SESSION_LONGOPS view.
	 */
	public static void set_session_longops(ru.fentetec.platform.core.runtime.type.Number rindex,
										   ru.fentetec.platform.core.runtime.type.Number slno,
										   Varchar2 op_name,
										   ru.fentetec.platform.core.runtime.type.Number target,
										   ru.fentetec.platform.core.runtime.type.Number context,
										   ru.fentetec.platform.core.runtime.type.Number sofar,
										   ru.fentetec.platform.core.runtime.type.Number totalwork,
										   Varchar2 target_desc,
										   Varchar2 units) {
		
		CallableStatement cs = null;
		
		final String sql = "begin dbms_application_info.set_session_longops(?,?,?,?,?,?,?,?,?); end;";

		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			
			// rindex and slno are IN OUT: each is bound as input and registered as output at the
			// same position, then read back after execution into the same holders. The caller
			// passes them back on later calls to keep updating the same V$SESSION_LONGOPS row.
			StatementTools.setNumber(cs, 1, rindex);
			StatementTools.registerNumber(cs, 1);
			
			StatementTools.setNumber(cs, 2, slno);
			StatementTools.registerNumber(cs, 2);
			
			// The remaining positions are inputs only, in the procedure's argument order: op_name,
			// target, context, sofar, totalwork, target_desc, units.
			StatementTools.setVarchar2(cs, 3, op_name);
			StatementTools.setNumber(cs, 4, target);
			StatementTools.setNumber(cs, 5, context);
			StatementTools.setNumber(cs, 6, sofar); 
			StatementTools.setNumber(cs, 7, totalwork);
			StatementTools.setVarchar2(cs, 8, target_desc);
			StatementTools.setVarchar2(cs, 9, units);

			cs.executeUpdate();

			StatementTools.getNumber(cs, 1, rindex);
			StatementTools.getNumber(cs, 2, slno);
			
		} catch (SQLException e) {
			// Unlike the other wrappers, the message carries the full SQL text rather than just
			// the procedure name.
			throw new CoreRuntimeException(sql, e);
		} finally {
			StatementTools.closeStatement(cs);
		}

	}
	
}
