/*
 * Describes one constraint declared on a metaclass: its class id, name, condition text, status,
 * owning class and attribute names. Class id and name are stored in upper case, and setStatus
 * turns "ENABLED"/"DISABLED" into "ENABLE"/"DISABLE" so both spellings end up as the same value.
 * Equality and hashing use class id, name, condition and status, but getIdentifier uses only the
 * name. The owning metaClass and the attribute list play no part in equality.
 */
package ru.fentetec.platform.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import ru.fentetec.platform.core.model.util.Strings;

//<B>MetaConstraint</B> содержит данные об ограничении, описанном в метаклассе.

public class MetaConstraint implements Identifiable, IMetaObject, IMetaDisplayName {
    private static final long serialVersionUID = 1L;
    /**
     * The status stored when setStatus receives null.
     */
    private static final String DEFAULT_VALUE = "ENABLE";
    private static final String ENABLED = "ENABLED";
    private static final String DISABLED = "DISABLED";

    private String classId;              //Идентификатор класса
    private String name;                //Имя ограничения
    private String condition;           //Условие ограничения
    private String status;              //Состояние ограничения
    private MetaClass metaClass;        //Класс-владелец
    private Collection<String> attributes; //Атрибуты ограничения


    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = Strings.toUpperCase(classId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = Strings.toUpperCase(name);
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getStatus() {
        return status;
    }

    /**
     * In any case, "Enabled" loses its last letter and becomes "ENABLE", and "disabled" becomes
     * "DISABLE". Any other text is only upper-cased, so "novalidate" becomes "NOVALIDATE".
     */
    public void setStatus(String status) {
        if (status == null) {
            this.status = DEFAULT_VALUE;
        } else if (ENABLED.equalsIgnoreCase(status) || DISABLED.equalsIgnoreCase(status)) {
            this.status = status.substring(0, status.length() - 1).toUpperCase();
        } else {
            this.status = status.toUpperCase();
        }
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    @Override
    public Identifier getIdentifier() {
        // Two constraints with the same name in different classes get equal identifiers, although
        // equals tells them apart by classId.
        return new Identifier(MetaConstraint.class, getName());
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        MetaConstraint that = (MetaConstraint) other;
        // metaClass and attributes are left out, so constraints that differ only in owner or
        // attribute list are equal.
        return  Objects.equals(classId, that.classId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(condition, that.condition) &&
                Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classId, name, condition, status);
    }

    @Override
    public String getDisplayName() {
        return new StringBuilder("[").append(getClassId()).append("].").append(getName()).toString();
    }

    public Collection<String> getAttributes() {
        // When no list was set, a new empty list is returned on each call, and names added to it
        // are not stored in the constraint.
        return attributes == null ? new ArrayList<>() : attributes;
    }

    public void setAttributes(Collection<String> attributes) {
        this.attributes = attributes;
    }
}
