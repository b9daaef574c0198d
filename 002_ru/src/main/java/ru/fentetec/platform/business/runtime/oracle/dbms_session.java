/*
 * Makes dbms_session available under this package, adding nothing of its own.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public class dbms_session extends ru.fentetec.platform.oracle.runtime.dbms_session {
}
