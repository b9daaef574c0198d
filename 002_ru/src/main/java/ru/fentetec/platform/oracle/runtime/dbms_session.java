/*
 * Provides session-level operations, most of which forward straight to ora_dbms_session.
 * set_context may first store the value in the platform session context, and then it always
 * forwards. reset_package instead calls SessionPackage.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.business.runtime.SessionPackage;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_session;

public class dbms_session extends Package {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Action flags for modify_package_state; nothing else in this class refers to them.
	 */
	public static final Number FREE_ALL_RESOURCES = new ru.fentetec.platform.core.runtime.type.Number(1);
    public static final Number REINITIALIZE = new ru.fentetec.platform.core.runtime.type.Number(2);

   
	public static Varchar2 unique_session_id (){
		return ora_dbms_session.unique_session_id();
	}
	
	public static void set_context (
			Varchar2 namespace, 
			Varchar2 attribute, 
			Varchar2 value, 
			Varchar2 username,
			Varchar2 client_id
			 ){
		// Stores the value locally when username is a Java null or a typed null, or when the
		// authenticated user's name equals it.
		if (username == null || username.isNull_booleanValue() || SessionContext.get().getAuthenticatedUser().getUserName().equals(username)){
			// getValue unwraps namespace, attribute and value, so a Java null in any of them
			// throws NullPointerException before the forward.
			SessionContext.get().putContextItem(namespace.getValue(), attribute.getValue(), value.getValue());
		}
		// Forwards whether or not the value was stored locally.
		ora_dbms_session.set_context(namespace, attribute, value, username, client_id );
	}
	
	public static void set_context (
			Varchar2 namespace, 
			Varchar2 attribute, 
			Varchar2 value, 
			Varchar2 username
			 ){
		// Fills the missing client id with a typed null rather than a Java null.
		set_context(namespace, attribute, value, username, Null.toVarchar2());
	}
	
	public static void set_context (
			Varchar2 namespace, 
			Varchar2 attribute, 
			Varchar2 value
			 ){
		set_context(namespace, attribute, value, Null.toVarchar2(), Null.toVarchar2());
	}
	
	public static ru.fentetec.platform.core.runtime.type.Boolean is_role_enabled (
			Varchar2 role){
		return ora_dbms_session.is_role_enabled (role);

	}

	public static void modify_package_state (
			ru.fentetec.platform.core.runtime.type.Number action_flags){
		ora_dbms_session.modify_package_state (action_flags);

	}
	
	/**
	 * Resets through the platform's SessionPackage, not through the proxy.
	 */
	public static void reset_package (){
		SessionPackage.reset_package();
	}

	public static void set_sql_trace (ru.fentetec.platform.core.runtime.type.Boolean sql_trace){
		ora_dbms_session.set_sql_trace( sql_trace  );
	}
	
	public static void session_trace_enable (				
				ru.fentetec.platform.core.runtime.type.Boolean p_waits,
				ru.fentetec.platform.core.runtime.type.Boolean p_binds
			 ){
		
		ora_dbms_session.session_trace_enable (				
				p_waits,
				p_binds
			 );
	}
	public static void session_trace_disable (){
		
		ora_dbms_session.session_trace_disable ();
	}
	public static void free_unused_user_memory (){
		
		ora_dbms_session.free_unused_user_memory ();
	}
	public static void set_identifier (
			Varchar2 p_client_id
			 ){
		
		ora_dbms_session.set_identifier (
				p_client_id
			 );
	}

	@Override
	public void initialize() {
		
	}
	
}
