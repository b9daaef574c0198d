/*
 * Exposes DBMS_ALERT procedures as static Java methods, each running an anonymous PL/SQL block on
 * the connection held by the current OperationContext. Every method prepares its statement, binds
 * inputs with StatementTools and executes. It then copies any OUT values into the mutable Varchar2
 * or Number holders the caller passed in, and closes the statement in finally. The connection
 * itself is not closed here, since it belongs to the operation context. Any SQLException is
 * rethrown as the unchecked CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class ora_dbms_alert {

	public ora_dbms_alert() {
	}
	
	public static void set_defaults(ru.fentetec.platform.core.runtime.type.Number sensitivity) {
		Connection connection = OperationContext.get().getCurrentConnection();
		
		PreparedStatement ps = null;
		
		try {
			ps = connection.prepareStatement("BEGIN dbms_alert.set_defaults(?); END;");
			StatementTools.setNumber(ps, 1, sensitivity);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_alert.remove call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}
	}
	
	public static void register(Varchar2 name) {
		Connection connection = OperationContext.get().getCurrentConnection();
		
		PreparedStatement ps = null;
		
		try {
			ps = connection.prepareStatement("BEGIN dbms_alert.register(?); END;");
			StatementTools.setVarchar2(ps, 1, name);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_alert.register call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}
	}
	
	/**
	 * The cleanup flag is not bound as a PL/SQL boolean: it goes in as a plain parameter and is
	 * converted inside the block by valmgr.char2bool, so it must arrive in a form that function
	 * accepts.
	 */
	public static void register(Varchar2 name, ru.fentetec.platform.core.runtime.type.Boolean cleanup) {
		Connection connection = OperationContext.get().getCurrentConnection();
		
		PreparedStatement ps = null;
		
		try {
			ps = connection.prepareStatement("BEGIN dbms_alert.register(?,valmgr.char2bool(?)); END;");
			StatementTools.setVarchar2(ps, 1, name);
			StatementTools.setBoolean(ps, 2, cleanup);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_alert.register call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}
	}	
	
	public static void remove(Varchar2 name) {
		
		Connection connection = OperationContext.get().getCurrentConnection();
		
		PreparedStatement ps = null;
		
		try {
			ps = connection.prepareStatement("BEGIN dbms_alert.remove(?); END;");
			StatementTools.setVarchar2(ps, 1, name);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_alert.remove call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}
	}	
	
	public static void removeall() {
		Connection connection = OperationContext.get().getCurrentConnection();
		
		PreparedStatement ps = null;
		
		try {
			ps = connection.prepareStatement("BEGIN dbms_alert.removeall; END;");
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_alert.removeall call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}
	}
	
	/**
	 * name and timeout are inputs, while message and status are registered as OUT parameters,
	 * which is why a CallableStatement is used. After execution the OUT values are written into
	 * the caller's holders, replacing their prior contents rather than being returned.
	 */
	public static void waitone(Varchar2 name, Varchar2 message, ru.fentetec.platform.core.runtime.type.Number status,
			ru.fentetec.platform.core.runtime.type.Number timeout) {
		
		Connection connection = OperationContext.get().getCurrentConnection();
		
		CallableStatement cs = null;
		
		try {
			cs = connection.prepareCall("BEGIN dbms_alert.waitone(?,?,?,?); END;");
			StatementTools.setVarchar2(cs, 1, name);
			StatementTools.registerVarchar2(cs, 2);
			StatementTools.registerNumber(cs, 3);
			StatementTools.setNumber(cs, 4, timeout);
			
			cs.executeUpdate();
			
			// OUT values can be read only after executeUpdate, so these reads must stay after the
			// call.
			StatementTools.getVarchar2(cs, 2, message);
			StatementTools.getNumber(cs, 3, status);

		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_alert.waitone call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}	
	
	
	/**
	 * Unlike waitone, name is also an OUT parameter here: it receives the name of whichever
	 * registered alert fired, alongside its message and status.
	 */
	public static void waitany(Varchar2 name, Varchar2 message, ru.fentetec.platform.core.runtime.type.Number status,
			ru.fentetec.platform.core.runtime.type.Number timeout) {
		
		Connection connection = OperationContext.get().getCurrentConnection();
		
		CallableStatement cs = null;
		
		try {
			cs = connection.prepareCall("BEGIN dbms_alert.waitany(?,?,?,?); END;");
			StatementTools.registerVarchar2(cs, 1);
			StatementTools.registerVarchar2(cs, 2);
			StatementTools.registerNumber(cs, 3);
			StatementTools.setNumber(cs, 4, timeout);
			
			cs.executeUpdate();
			
			// Each holder is filled from the position it was registered at, name from 1, message
			// from 2, status from 3.
			StatementTools.getVarchar2(cs, 1, name);
			StatementTools.getVarchar2(cs, 2, message);
			StatementTools.getNumber(cs, 3, status);

		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_alert.waitany call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}		
	
	/**
	 * signal only binds inputs, so nothing is read back after execution.
	 */
	public static void signal(Varchar2 name, Varchar2 message) {
		
		Connection connection = OperationContext.get().getCurrentConnection();
		
		PreparedStatement ps = null;
		
		try {
			ps = connection.prepareStatement("BEGIN dbms_alert.signal(?,?); END;");
			StatementTools.setVarchar2(ps, 1, name);
			StatementTools.setVarchar2(ps, 2, message);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_alert.signal call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}
	}	
}
