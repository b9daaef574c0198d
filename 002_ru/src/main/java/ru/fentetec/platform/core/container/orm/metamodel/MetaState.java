/*
 * A named state belonging to an owner class and identified within it by stateId. It also holds a
 * case-filter flag, the short name of a validation method and a separate owner-with-state id
 * string. getValidateMethod turns the stored short name into a MetaMethod through a fresh
 * MetamodelDataAccess lookup on every call, scoped by the owner class id. Equality and hashing use
 * the owner class and stateId only.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

public class MetaState extends CoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Владелец
     */
    private MetaClass ownerClass;

    /**
     * Together with ownerClass, forms the identity used by equals and hashCode.
     */
    private String stateId;

    private String name;

    /**
     * Three-valued: null, true or false. isCaseFilter returns it as stored, while
     * isNullSafeCaseFilter treats null as false.
     */
    private Boolean caseFilter;

    /**
     * Короткое имя метода проверки, выполняемого для данного состояния
     */
    private String validateMethodShortName;

    /**
     * Идентификатор владельца данного состояния
     */
    private String ownerClassWithStateId;
    

    public MetaClass getOwnerClass() {
        return ownerClass;
    }

    public void setOwnerClass(MetaClass ownerClass) {
        this.ownerClass = ownerClass;
    }

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Looks the method up by short name within the owner class's id on every call, with nothing
     * cached. The owner class must be set first, or getOwnerClass().getId() throws a
     * NullPointerException.
     */
    public MetaMethod getValidateMethod() {
        return MetamodelDataAccess.getInstance().getMethodByShortName(getValidateMethodShortName(), getOwnerClass().getId());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaState) {
            MetaState other = (MetaState)obj;
            // States with the same owner class and stateId are equal even when their names or
            // validation methods differ.
            return CoreObjectUtils.compositeEquals(ownerClass, stateId, other.ownerClass, other.stateId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(ownerClass, stateId);
    }

    public void setCaseFilter(Boolean caseFilter) {
        this.caseFilter = caseFilter;
    }

    /**
     * May return null, so unboxing the result directly, for example in an if condition, throws a
     * NullPointerException while the flag is unset.
     */
    public Boolean isCaseFilter() {
        return caseFilter;
    }

    /**
     * Maps null to false: an unset flag gives false, Boolean.TRUE gives true.
     */
    public boolean isNullSafeCaseFilter() {
        return caseFilter == null ? false : caseFilter.booleanValue();
    }

    public void setValidateMethodShortName(String validateMethodShortName) {
        this.validateMethodShortName = validateMethodShortName;
    }

    public String getValidateMethodShortName() {
        return validateMethodShortName;
    }

    /**
     * Получение ownerClassWithStateId
     * @return Возвращает ownerClassWithStateId.
     */
    public String getOwnerClassWithStateId() {
        return ownerClassWithStateId;
    }

    /**
     * Установка ownerClassWithStateId
     * @param ownerClassWithStateId ownerClassWithStateId для установки.
     */
    public void setOwnerClassWithStateId(String ownerClassWithStateId) {
        this.ownerClassWithStateId = ownerClassWithStateId;
    }

}
