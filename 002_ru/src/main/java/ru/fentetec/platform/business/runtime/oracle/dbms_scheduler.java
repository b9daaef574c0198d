/*
 * Keeps dbms_scheduler reachable here, inheriting all behaviour unchanged.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public class dbms_scheduler extends ru.fentetec.platform.oracle.runtime.dbms_scheduler {
}
