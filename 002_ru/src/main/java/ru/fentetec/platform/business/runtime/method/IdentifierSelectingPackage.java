/*
 * Single-operation contract for initializing the selection conditions of selected fields.
 */
package ru.fentetec.platform.business.runtime.method;

public interface IdentifierSelectingPackage {

    /**
     * Инициализация условий отбора
     */
    void initializeConditionSelectedFields();

}
