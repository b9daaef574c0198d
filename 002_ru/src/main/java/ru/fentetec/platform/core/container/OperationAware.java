/*
 * Declares one no-argument callback, prepareOperation, for implementing classes to supply.
 */
package ru.fentetec.platform.core.container;

public interface OperationAware {

    void prepareOperation();

}
