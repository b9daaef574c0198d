/*
 * Deprecated alias inheriting everything from the identically named class in
 * ru.fentetec.platform.oracle.runtime.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public class utl_encode extends ru.fentetec.platform.oracle.runtime.utl_encode {
}
