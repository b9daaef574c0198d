/*
 * Deprecated subclass adding nothing; it keeps the oracle runtime dbms_application_info reachable
 * here.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public class dbms_application_info extends ru.fentetec.platform.oracle.runtime.dbms_application_info {

}
