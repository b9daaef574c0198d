/*
 * Carries one field's change as reported by TriggerService: the reflective Field, its old and new
 * values, property name, owning object, qual and three class ids. Values are set only in the
 * constructor and read through getters, so an instance does not change after creation.
 */
package ru.fentetec.platform.core.dao.trigger;

import java.lang.reflect.Field;

public class FieldInfo {

    private Field field;
    private Object oldValue;
    private Object newValue;
    private String qual;
    private String propName;
    private String baseClassId;
    private String selfClassId;
    private String targetClassId;
    private Object owner;

    /**
     * Arguments are stored as given, with no null checks, and their order must match the parameter
     * list, because several of them are adjacent Strings.
     */
    public FieldInfo(Field field, Object oldValue, Object newValue, String qual, String propName, String baseClassId, String selfClassId, String targetClassId, Object owner) {
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.qual = qual;
        this.propName = propName;
        this.baseClassId = baseClassId;
        this.selfClassId = selfClassId;
        this.targetClassId = targetClassId;
        this.owner = owner;
    }

    public Field getField() {
        return field;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public String getQual() {
        return qual;
    }

    public String getPropName() {
        return propName;
    }

    public String getBaseClassId() {
        return baseClassId;
    }

    public String getSelfClassId() {
        return selfClassId;
    }

    public String getTargetClassId() {
        return targetClassId;
    }

    public Object getOwner() {
        return owner;
    }
}
