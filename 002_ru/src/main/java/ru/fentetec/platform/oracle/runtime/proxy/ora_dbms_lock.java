/*
 * Calls Oracle DBMS_LOCK request, release and allocate_unique on the current operation's
 * connection, returning status codes and handles through the platform types. Request and release
 * each come in an id overload and a Varchar2 handle overload. After a successful call, request
 * passes the id or handle to LockClearService.store and release passes it to
 * LockClearService.delete, on the same connection. allocate_unique produces a Varchar2 handle that
 * fits the handle overloads.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;
import ru.fentetec.platform.oracle.runtime.sql.LockClearService;

public class ora_dbms_lock {

	/**
	 * Returns the status code from DBMS_LOCK.RELEASE in a new Number. A SQL failure throws
	 * instead, so null is never returned.
	 */
	public static Number release(Number id){
		
		CallableStatement cs 		= null;
		Number 			  ret		= null;
		
        try {
            Connection conn = OperationContext.get().getCurrentConnection();
            
            // The function result is bound at position 1, so it must be registered before execute
            // and read after it.
            cs = conn.prepareCall("begin ? := dbms_lock.release(?); end;");
            
            StatementTools.registerNumber(cs, 1);
            StatementTools.setNumber(cs, 2, id);
            cs.execute();
            
            ret = new Number();
            
            StatementTools.getNumber(cs, 1, ret);
            
            // id must be non-null, since getValue is called on it. The delete runs whatever status
            // was returned, including a status reporting that nothing was released.
            LockClearService.delete(conn, id.getValue());
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_lock.release call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        return ret;
	}
	
	/**
	 * Releases by a handle such as one produced by allocate_unique, and passes the handle's value
	 * to LockClearService.delete.
	 */
	public static Number release(Varchar2 lockhandle){
		CallableStatement cs 		= null;
		Number 			  ret		= null;
		
        try {
            Connection conn = OperationContext.get().getCurrentConnection();
            
            cs = conn.prepareCall("begin ? := dbms_lock.release(?); end;");
            
            StatementTools.registerNumber(cs, 1);
            StatementTools.setVarchar2(cs, 2, lockhandle);
            cs.execute();
            
            ret = new Number();
            
            StatementTools.getNumber(cs, 1, ret);

            LockClearService.delete(conn, lockhandle.getValue());
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_lock.release call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        return ret;
	}
	
	/**
	 * Requests the lock by id with the given mode and timeout, and returns the DBMS_LOCK.REQUEST
	 * status code. release_on_commit is sent as a character value from TypeUtils.bool_char and
	 * converted back by valmgr.char2bool in the block.
	 */
	public static Number request(Number  id, Number lockmode, Number timeout, Boolean release_on_commit){
		CallableStatement cs 		= null;
		Number 			  ret		= null;
		
        try {
            Connection conn = OperationContext.get().getCurrentConnection();
            
            cs = conn.prepareCall("begin ? := dbms_lock.request(?, ?, ?, valmgr.char2bool(?)); end;");
            
            StatementTools.registerNumber(cs, 1);
            StatementTools.setNumber(cs, 2, id);
            StatementTools.setNumber(cs, 3, lockmode);
            StatementTools.setNumber(cs, 4, timeout);
            StatementTools.setVarchar2(cs, 5, TypeUtils.bool_char(release_on_commit));
            
            cs.execute();
            
            ret = new Number();
            
            StatementTools.getNumber(cs, 1, ret);
            
            // Runs after every successful execute, regardless of the status in ret, so an id is
            // stored even when the request did not obtain the lock.
            LockClearService.store(conn, id.getValue());
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_lock.request call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        return ret;
	}
	
	/**
	 * Handle variant of request; the handle's value, not a numeric id, is what goes to
	 * LockClearService.store.
	 */
	public static Number request(Varchar2 lockhandle, Number lockmode, Number timeout, Boolean release_on_commit){
		CallableStatement cs 		= null;
		Number 			  ret		= null;
		
        try {
            Connection conn = OperationContext.get().getCurrentConnection();
            
            cs = conn.prepareCall("begin ? := dbms_lock.request(?, ?, ?, valmgr.char2bool(?)); end;");
            
            StatementTools.registerNumber(cs, 1);
            StatementTools.setVarchar2(cs, 2, lockhandle);
            StatementTools.setNumber(cs, 3, lockmode);
            StatementTools.setNumber(cs, 4, timeout);
            StatementTools.setVarchar2(cs, 5, TypeUtils.bool_char(release_on_commit));
            
            cs.execute();
            
            ret = new Number();
            
            StatementTools.getNumber(cs, 1, ret);

            LockClearService.store(conn, lockhandle.getValue());
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_lock.request call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

        return ret;
	}
	
	/**
	 * lockhandle is output only: its incoming value is not sent, and after execute it is
	 * overwritten with the handle read from position 2. Nothing is passed to LockClearService
	 * here.
	 */
	public static void allocate_unique(Varchar2 lockname, Varchar2	lockhandle, Number expiration_secs){
		CallableStatement cs 		= null;
		
        try {
            Connection conn = OperationContext.get().getCurrentConnection();         
            cs = conn.prepareCall("begin dbms_lock.allocate_unique(?, ?, ?); end;");
            StatementTools.setVarchar2(cs, 1, lockname);
            StatementTools.registerVarchar2(cs, 2);
            StatementTools.setNumber(cs, 3, expiration_secs);
            
            cs.execute();
            
            StatementTools.getVarchar2(cs, 2, lockhandle);
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_lock.allocate_unique call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }

      
	}
}
