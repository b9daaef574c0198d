/*
 * Deprecated subclass adding nothing to ru.fentetec.platform.oracle.runtime.utl_smtp, so it
 * behaves exactly like it.
 */
package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public class utl_smtp extends ru.fentetec.platform.oracle.runtime.utl_smtp {

}
