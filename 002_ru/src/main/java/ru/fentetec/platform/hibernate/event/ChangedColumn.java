/*
 * Mutable holder describing one changed column of an updated entity: its old and new values, its
 * column names, the mapped attribute, a boolean array of not-cached flags, and flags marking it as
 * structure, system, service-related or not cached. Every field starts as false or null and is
 * filled only through setters, so readers must cope with values that were never set.
 */
package ru.fentetec.platform.hibernate.event;

import org.hibernate.tuple.NonIdentifierAttribute;

/**
 * Описание: Класс, описывающий изменения пришедшие из обновления сущности.
 */
public class ChangedColumn {

    private boolean isStructure = false;
    private boolean isSystem = false;
    private boolean isServiced = false;	//Признак того, что колонка относится к сервисам
    private boolean notCached = false;

    /**
     * Both states stay null until set, and that cannot be told apart from a column whose real
     * value is null.
     */
    private Object oldState = null;
    private Object newState = null;

    /**
     * An array rather than a single name, so one entry can hold several column names.
     */
    private String[] colName = null;
    private NonIdentifierAttribute prop = null;
    /**
     * The setters store the arrays by reference, so later changes the caller makes to them show
     * through the getters.
     */
    private boolean[] notCachedSubs = null;

    public void setStructure(boolean isStructure) {
        this.isStructure = isStructure;
    }

    public boolean isStructure() {
        return isStructure;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setNotCached(boolean notCached) {
        this.notCached = notCached;
    }

    public boolean isNotCached() {
        return notCached;
    }

    public void setOldState(Object oldState) {
        this.oldState = oldState;
    }

    public Object getOldState() {
        return oldState;
    }

    public void setNewState(Object newState) {
        this.newState = newState;
    }

    public Object getNewState() {
        return newState;
    }

    public void setColName(String[] colName) {
        this.colName = colName;
    }

    public String[] getColName() {
        return colName;
    }

    public void setProp(NonIdentifierAttribute prop) {
        this.prop = prop;
    }

    public NonIdentifierAttribute getProp() {
        return prop;
    }

    public void setNotCachedSubs(boolean[] notCachedSubs) {
        this.notCachedSubs = notCachedSubs;
    }

    public boolean[] getNotCachedSubs() {
        return notCachedSubs;
    }

    public void setServiced(boolean isServiced) {
        this.isServiced = isServiced;
    }

    public boolean isServiced() {
        return isServiced;
    }
}
