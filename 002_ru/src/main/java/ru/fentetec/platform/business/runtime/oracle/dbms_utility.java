/*
 * Re-exports dbms_utility here as a final subclass with no additions.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public final class dbms_utility extends ru.fentetec.platform.oracle.runtime.dbms_utility {
}
