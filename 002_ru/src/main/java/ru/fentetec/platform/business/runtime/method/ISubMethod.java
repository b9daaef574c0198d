/*
 * Marker type for sub-methods that adds nothing to the base method contract.
 */
package ru.fentetec.platform.business.runtime.method;

public interface ISubMethod extends IBaseMethod {
}
