/*
 * Forwards set_ev with its five arguments unchanged to ora_dbms_system. The two constants are not
 * used within this class, and initialize does nothing.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_system;

public class dbms_system extends Package {

	private static final long serialVersionUID = 1L;
	public static final Number FREE_ALL_RESOURCES = new ru.fentetec.platform.core.runtime.type.Number(1);
    public static final Number REINITIALIZE = new ru.fentetec.platform.core.runtime.type.Number(2);
	
	/**
	 * Performs no argument checks, so nulls pass through to the proxy.
	 */
	public static void set_ev (
			Number sid,
			Number serial, 
			Number event, 
			Number level, 
			Varchar2 name
			){
		ora_dbms_system.set_ev (sid, serial, event, level, name );
	}
	
	@Override
	public void initialize() {
		
	}

}
