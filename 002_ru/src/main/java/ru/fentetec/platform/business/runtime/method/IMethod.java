/*
 * Extends the base method contract with sub-methods, which are started by method id and then
 * addressed by a string qualifier.
 */
package ru.fentetec.platform.business.runtime.method;

public interface IMethod extends IBaseMethod {
    String MESSAGE_DEFAULT = "DEFAULT";

    String beginSubMethod(String methodId) throws RuntimeException;

    void endSubMethod(String qualifier) throws IllegalArgumentException;

    ISubMethod getSubMethod(String qualifier) throws IllegalArgumentException;
}
