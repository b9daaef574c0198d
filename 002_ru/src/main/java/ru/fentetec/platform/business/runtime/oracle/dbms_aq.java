/*
 * Final deprecated subclass adding nothing to the oracle runtime dbms_aq.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public final class dbms_aq extends ru.fentetec.platform.oracle.runtime.dbms_aq {
}
