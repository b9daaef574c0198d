/*
 * Re-exports dbms_transaction under this package as a final, empty subclass.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public final class dbms_transaction extends ru.fentetec.platform.oracle.runtime.dbms_transaction {
}
