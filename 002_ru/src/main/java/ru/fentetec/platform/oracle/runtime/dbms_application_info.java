/*
 * Gives callers the session application-info operations, forwarding each to
 * ora_dbms_application_info. set_module, read_client_info and set_client_info are instance
 * methods, so they need a package instance. read_module and set_session_longops are static. Most
 * of the class is a ladder of set_session_longops overloads. Each takes a longer prefix of the
 * nine parameters, fills the rest with fixed defaults, and makes the same nine-argument proxy
 * call.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_application_info;

public class dbms_application_info extends Package {

    private static final long serialVersionUID = 1L;
    /**
     * Not read by any method here; it is only exposed for callers.
     */
    public static final Number set_session_longops_nohint = new Number(-1);

    public void set_module (Varchar2 module_name, Varchar2 action_name) {
        ora_dbms_application_info.set_module(module_name, action_name);
    }

    /**
     * Returns nothing, so any value read can only come back through the client_info argument
     * handed to the proxy.
     */
    public void read_client_info (Varchar2 client_info) {
        ora_dbms_application_info.read_client_info(client_info);
    }

    public void set_client_info (Varchar2 client_info) {
        ora_dbms_application_info.set_client_info(client_info);
    }

    /**
     * Static, unlike the client-info methods above; s1 and s2 go straight through, and with a void
     * return they are the only channel for anything read.
     */
    public static void read_module (Varchar2 s1, Varchar2 s2) {
        ora_dbms_application_info.read_module(s1, s2);
    }

    /**
     * No package state to initialise.
     */
    @Override
    public void initialize () {

    }

    /**
     * Shortest form. op_name and units become new Varchar2(), target, context, sofar and totalwork
     * become 0, and target_desc becomes "unknown target". For example, set_session_longops(r, s)
     * calls the proxy with r, s, new Varchar2(), 0, 0, 0, 0, "unknown target", new Varchar2().
     */
    public static void set_session_longops (Number rindex, Number slno) {
        ora_dbms_application_info.set_session_longops(rindex, slno, new Varchar2(), new Number(0), new Number(0), new Number(0), new Number(0), new Varchar2("unknown target"), new Varchar2());
    }

    public static void set_session_longops (Number rindex, Number slno, Varchar2 op_name) {
        ora_dbms_application_info.set_session_longops(rindex, slno, op_name, new Number(0), new Number(0), new Number(0), new Number(0), new Varchar2("unknown target"), new Varchar2());
    }

    public static void set_session_longops (Number rindex, Number slno, Varchar2 op_name, Number target) {
        ora_dbms_application_info.set_session_longops(rindex, slno, op_name, target, new Number(0), new Number(0), new Number(0), new Varchar2("unknown target"), new Varchar2());
    }

    /**
     * Each step down the ladder swaps one default for a caller argument. Defaults are built fresh
     * on every call, so no default object is shared between calls.
     */
    public static void set_session_longops (Number rindex, Number slno, Varchar2 op_name, Number target, Number context) {
        ora_dbms_application_info.set_session_longops(rindex, slno, op_name, target, context, new Number(0), new Number(0), new Varchar2("unknown target"), new Varchar2());
    }

    public static void set_session_longops (Number rindex, Number slno, Varchar2 op_name, Number target, Number context, Number sofar) {
        ora_dbms_application_info.set_session_longops(rindex, slno, op_name, target, context, sofar, new Number(0), new Varchar2("unknown target"), new Varchar2());
    }

    public static void set_session_longops (Number rindex, Number slno, Varchar2 op_name, Number target, Number context, Number sofar, Number totalwork) {
        ora_dbms_application_info.set_session_longops(rindex, slno, op_name, target, context, sofar, totalwork, new Varchar2("unknown target"), new Varchar2());
    }

    /**
     * Only units is defaulted here.
     */
    public static void set_session_longops (Number rindex, Number slno, Varchar2 op_name, Number target, Number context, Number sofar, Number totalwork, Varchar2 target_desc) {
        ora_dbms_application_info.set_session_longops(rindex, slno, op_name, target, context, sofar, totalwork, target_desc, new Varchar2());
    }

    /**
     * Full form. All eight overloads call the proxy with this same argument order, so a change to
     * the proxy's parameters must be repeated in each.
     */
    public static void set_session_longops (Number rindex, Number slno, Varchar2 op_name, Number target, Number context, Number sofar, Number totalwork, Varchar2 target_desc, Varchar2 units) {
        ora_dbms_application_info.set_session_longops(rindex, slno, op_name, target, context, sofar, totalwork, target_desc, units);
    }
}
