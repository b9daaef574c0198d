/*
 * Deprecated alias that only extends the binding interface in the dao package.
 */
package ru.fentetec.platform.business.runtime.method;

@Deprecated
public interface MethodDataSourceBinding extends ru.fentetec.platform.business.runtime.dao.MethodDataSourceBinding {
}
