/*
 * Deprecated subclass adding nothing, so the oracle runtime dbms_alert is reachable here.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public class dbms_alert extends ru.fentetec.platform.oracle.runtime.dbms_alert {
}
