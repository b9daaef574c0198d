/*
 * Serializable rule record: for class classId and subject subjId it selects objects whose
 * attribute attributeId has attributeValue. The bean only stores these values as given; neither
 * the matching nor the combination by level is done here.
 */
package ru.fentetec.platform.core.model;

/**
 * Rule giving a subject access to the objects of a class whose attribute (attributeId)
 * has the given value. Rules of one access group are combined by level.
 */
public class MetaObjectRule implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String classId;
    private String subjId;
    private String attributeId;
    /**
     * Kept as text whatever the type of the attribute.
     */
    private String attributeValue;
    /**
     * Boxed, so null when unset; code ordering rules by level must handle that before unboxing.
     */
    private Integer attributeLevel;
    /**
     * Plain string key; rules with equal strings form one group.
     */
    private String accessGroup;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getSubjId() {
        return subjId;
    }

    public void setSubjId(String subjId) {
        this.subjId = subjId;
    }

    public String getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(String attributeId) {
        this.attributeId = attributeId;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public Integer getAttributeLevel() {
        return attributeLevel;
    }

    public void setAttributeLevel(Integer attributeLevel) {
        this.attributeLevel = attributeLevel;
    }

    public String getAccessGroup() {
        return accessGroup;
    }

    public void setAccessGroup(String accessGroup) {
        this.accessGroup = accessGroup;
    }
}
