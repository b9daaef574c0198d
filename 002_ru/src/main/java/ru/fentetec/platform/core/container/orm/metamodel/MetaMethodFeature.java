/*
 * Abstract base for the metadata of one named feature of a method: its owner method, position,
 * full and short name, type class, reference type, bindings string, default value, criteria string
 * and an optional view with its view class. Equality and hashing use only the owner method and the
 * short name, so position, type and the other settings never affect identity. The view and the
 * view class each have a null-safe id getter, so callers can get an id without checking for null
 * first. Nothing here validates or parses the stored strings.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

public abstract class MetaMethodFeature extends CoreObject implements Serializable {

    public static final long serialVersionUID = 1L;

    public static final String VAR_PREFIX = "V_";

    /**
     * The two parameter prefixes differ only in the character after the P: an underscore in
     * PARAM_PREFIX and a hash sign in PARAM_PREFIX2.
     */
    public static final String PARAM_PREFIX = "P_";

    public static final String PARAM_PREFIX2 = "P#";

    /**
     * Соответсвующий метод
     */
    private MetaMethod ownerMethod;

    /**
     * Позиция в методе
     */
    private int position;

    /**
     * Имя аргумента
     */
    protected String name;

    /**
     * Короткое имя аргумента
     */
    protected String shortName;

    /**
     * Класс аргумента
     */
    private MetaClass typeClass;

    /**
     * Тип взаимоотношения аргумента с классом
     */
    private ReferenceType referenceType;

    /**
     * Строка спецификации назначения аргументов
     */
    private String bindingsString;

    /**
     * Значение по умолчанию
     */
    private String defaultValue;

    /**
     * Kept as a raw string; no method in this class reads or parses it.
     */
    private String criteriaString;

    /**
     * Source for getViewId, which returns null while this is unset.
     */
    private MetaView view;

    /**
     * Source for getViewClassId, which returns null while this is unset.
     */
    private MetaClass viewClass;

    public MetaMethod getOwnerMethod() {
        return ownerMethod;
    }

    public void setOwnerMethod(MetaMethod ownerMethod) {
        this.ownerMethod = ownerMethod;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public MetaClass getTypeClass() {
        return typeClass;
    }

    public void setTypeClass(MetaClass typeClass) {
        this.typeClass = typeClass;
    }

    /**
     * Two features are equal when they have the same owner method and short name, even if their
     * positions, names or types differ. The instanceof test accepts any subclass, so from this
     * side a parameter and another feature kind with the same owner and short name compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaMethodFeature) {
            MetaMethodFeature other = (MetaMethodFeature)obj;
            return CoreObjectUtils.compositeEquals(ownerMethod, shortName, other.ownerMethod, other.shortName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, which keeps the two methods consistent.
        // Changing the short name or owner of a feature already stored in a hash-based collection
        // changes its hash.
        return CoreObjectUtils.compositeHashCode(ownerMethod, shortName);
    }

    public ReferenceType getReferenceType() {
        return referenceType;
    }

    /**
     * The argument is named featureType but is stored as the reference type.
     */
    public void setReferenceType(ReferenceType featureType) {
        this.referenceType = featureType;
    }

    public String getBindingsString() {
        return bindingsString;
    }

    public void setBindingsString(String bindingsString) {
        this.bindingsString = bindingsString;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getCriteriaString() {
        return criteriaString;
    }

    public void setCriteriaString(String criteriaString) {
        this.criteriaString = criteriaString;
    }

    public MetaView getView() {
        return view;
    }

    /**
     * Returns null when no view is set, otherwise the view's own id.
     */
    public String getViewId() {
        if (view == null) {
            return null;
        }
        return view.getId();
    }

    public void setView(MetaView view) {
        this.view = view;
    }

    public MetaClass getViewClass() {
        return viewClass;
    }

    /**
     * Same pattern as getViewId: null without a view class, otherwise that class's id.
     */
    public String getViewClassId() {
        if (viewClass == null) {
            return null;
        }
        return viewClass.getId();
    }

    public void setViewClass(MetaClass viewClass) {
        this.viewClass = viewClass;
    }

}
