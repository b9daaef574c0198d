/*
 * Kinds of row change a before-trigger reacts to; invokeTrigger passes the constant's name to the
 * trigger.
 */
package ru.fentetec.platform.business.runtime.triggers;

public enum TriggerEvent {
    INSERTING, 
    UPDATING, 
    DELETING;
}
