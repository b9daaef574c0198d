/*
 * Forwards transaction calls to ora_dbms_transaction; the class holds no state, and its initialize
 * is empty.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_transaction;

public class dbms_transaction extends Package {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {
	}
     
	public static void read_only () {
		ora_dbms_transaction.read_only();
	}

	/**
	 * With no argument given, create_transaction defaults to FALSE before the call is forwarded.
	 */
	public Varchar2 local_transaction_id (){
		return local_transaction_id(ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
	}

	public Varchar2 local_transaction_id (ru.fentetec.platform.core.runtime.type.Boolean create_transaction){
		return ora_dbms_transaction.local_transaction_id(create_transaction);
	}
	
}
