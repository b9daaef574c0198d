/*
 * A method feature for variables that declares its own owner method, position, name, short name
 * and type class fields and overrides every accessor for them, so these setters never write the
 * same-named fields in MetaMethodFeature. Only the owner-method, position and short-name getters
 * carry @ToString. Identity changes from the base rule: a variable is keyed by owner method and
 * position, not by short name.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

public class MetaMethodVariable extends MetaMethodFeature {

    /**
     * Shares the value 1L with the base class's own serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Соответсвующий метод
     */
    private MetaMethod ownerMethod;

    /**
     * Позиция аргумента в методе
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
     * Reads this class's field, not the base field of the same name. The base equals and hashCode
     * read the base field, which these setters leave untouched.
     */
    @Override
    @ToString
    public MetaMethod getOwnerMethod() {
        return ownerMethod;
    }

    @Override
    public void setOwnerMethod(MetaMethod ownerMethod) {
        this.ownerMethod = ownerMethod;
    }

    @Override
    @ToString
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @ToString
    public String getShortName() {
        return shortName;
    }

    @Override
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public MetaClass getTypeClass() {
        return typeClass;
    }

    @Override
    public void setTypeClass(MetaClass typeClass) {
        this.typeClass = typeClass;
    }

    /**
     * Accepts only MetaMethodVariable instances, so any other feature kind is unequal from this
     * side, even with the same owner. Two variables at the same position in one method are equal
     * whatever their names. For example, variables named a and b at position 2 of one method are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaMethodVariable) {
            MetaMethodVariable other = (MetaMethodVariable)obj;
            return CoreObjectUtils.compositeEquals(ownerMethod, position, other.ownerMethod, other.position);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the owner method with the int position, which is autoboxed. Variables at
        // positions 0 and 1 of the same method therefore hash from different inputs.
        return CoreObjectUtils.compositeHashCode(ownerMethod, position);
    }

}
