/*
 * Metamodel record for one attribute of a class. It links an owner class and an attribute id to a
 * short name, the class that declares the attribute, a position and a required flag. Only the
 * owner class and attribute id go to CoreObjectUtils in equals and hashCode, so the other fields
 * can change without changing how records compare.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * метакласс "класс - справочник атрибутов"
 * 
 */
public class MetaClassAttribute extends CoreObject implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * владелец
     */
    private MetaClass ownerClass;
    
    /**
     * идентификатор атрибута
     */
    private String attributeId;

    /**
     * краткое наименование атрибута - поле по которому производится связывание
     * со значением в CORE_OBJECT_ATTRIBUTES
     */
    private String name;

    /**
     * класс в котором описан данный атрибут
     */
    private MetaClass selfClass;

    /**
     * номер атрибута 
     */
    private int position;
    
    /**
     * признак обязательности
     */
    private String required;

    @ToString
    public MetaClass getOwnerClass() {
        return ownerClass;
    }

    public void setOwnerClass(MetaClass ownerClass) {
        this.ownerClass = ownerClass;
    }

    @ToString
    public String getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(String attributeId) {
        this.attributeId = attributeId;
    }

    @ToString
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The declaring class is held apart from ownerClass, so the two can differ. Neither equals nor
     * hashCode reads it.
     */
    public MetaClass getSelfClass() {
        return selfClass;
    }

    public void setSelfClass(MetaClass selfClass) {
        this.selfClass = selfClass;
    }

    @ToString
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * required is kept as a String rather than a boolean and is returned exactly as set, including
     * null.
     */
    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaClassAttribute) {
            MetaClassAttribute other = (MetaClassAttribute) obj;
            // Only ownerClass and attributeId from both sides are compared. name, position and
            // required play no part, and any object that is not a MetaClassAttribute, including
            // null, gives false.
            return CoreObjectUtils.compositeEquals(ownerClass,
                    attributeId,
                    other.ownerClass,
                    other.attributeId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares. Don't change ownerClass or
        // attributeId while the record is a key in a hash-based collection.
        return CoreObjectUtils.compositeHashCode(ownerClass, attributeId);
    }

}
