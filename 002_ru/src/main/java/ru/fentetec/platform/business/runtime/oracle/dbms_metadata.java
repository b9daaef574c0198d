/*
 * Deprecated subclass adding nothing; it keeps the oracle runtime dbms_metadata reachable here.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public class dbms_metadata extends ru.fentetec.platform.oracle.runtime.dbms_metadata {

}
