/*
 * Deprecated alias inheriting everything from the identically named class in
 * ru.fentetec.platform.oracle.runtime.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public class dbms_xmlparser extends ru.fentetec.platform.oracle.runtime.dbms_xmlparser {
}
