/*
 * Exposes a static alert API that forwards each call unchanged to the matching method of
 * ora_dbms_alert, and keeps no state beyond one constant. The only logic of its own is in the
 * three-argument waitone and waitany overloads. They put the shared maxwait constant in as the
 * timeout, then reach the proxy through their four-argument siblings. Every other method,
 * including register, signal and the remove calls, passes its arguments straight through.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_alert;

public class dbms_alert extends Package {

    private static final long serialVersionUID = 1L;
    /**
     * Default timeout used by the three-argument wait overloads; being public, callers can also
     * pass it to the four-argument forms to get the same limit.
     */
    public static final Number maxwait = new Number(86400000);

    public static void set_defaults (Number sensitivity) {
        ora_dbms_alert.set_defaults(sensitivity);
    }

    public static void register (Varchar2 name) {
        ora_dbms_alert.register(name);
    }

    /**
     * Passes the cleanup flag on to the proxy; the one-argument form above omits it entirely,
     * leaving that case to the proxy's own overload.
     */
    public static void register (Varchar2 name, Boolean cleanup) {
        ora_dbms_alert.register(name, cleanup);
    }

    /**
     * ========================================================================================================================================================
     * Remove specific alert by name.
     * ========================================================================================================================================================
     */
    public static void remove (Varchar2 name) {
        ora_dbms_alert.remove(name);
    }

    public static void removeall () {
        ora_dbms_alert.removeall();
    }

    /**
     * ========================================================================================================================================================
     * Wait for a single registered alert, using maxwait as the timeout.
     * ========================================================================================================================================================
     */
    public static void waitone (Varchar2 name, Varchar2 message, Number status) {
        // Routing through the four-argument overload rather than calling the proxy directly keeps
        // a single path to ora_dbms_alert.waitone, so changes there cover both forms.
        waitone(name, message, status, maxwait);
    }

    /**
     * ========================================================================================================================================================
     * Wait for a single registered alert.
     * ========================================================================================================================================================
     */
    public static void waitone (Varchar2 name, Varchar2 message, Number status, Number timeout) {
        ora_dbms_alert.waitone(name, message, status, timeout);
    }

    public static void waitany (Varchar2 name, Varchar2 message, Number status) {
        // Same defaulting as waitone: maxwait fills the timeout and the call goes through the
        // four-argument overload below.
        waitany(name, message, status, maxwait);
    }

    public static void waitany (Varchar2 name, Varchar2 message, Number status, Number timeout) {
        ora_dbms_alert.waitany(name, message, status, timeout);
    }

    /**
     * Forwards name and message as given; nothing here checks whether that name was registered.
     */
    public static void signal (Varchar2 name, Varchar2 message) {
        ora_dbms_alert.signal(name, message);
    }

    /**
     * Nothing to set up, since the class holds only static constants and forwarders.
     */
    @Override
    public void initialize () { }
}
