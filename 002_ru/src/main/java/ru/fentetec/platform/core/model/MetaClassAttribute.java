package ru.fentetec.platform.core.model;

/**
 * Attribute of a metaclass, owned either by the class itself or by one of its parts.
 * The attrId is the key under which the owner keeps the attribute.
 */
public class MetaClassAttribute implements IMetaObject {
    private static final long serialVersionUID = 1L;

    private String attrId;
    /**
     * The two owner setters are independent, and neither clears the other.
     */
    private MetaClass metaClass;
    /**
     * It is up to the caller to set only the owner that applies.
     */
    private MetaClassPart classPart;

    public String getAttrId() {
        return attrId;
    }

    public void setAttrId(String attrId) {
        this.attrId = attrId;
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    public MetaClassPart getClassPart() {
        return classPart;
    }

    public void setClassPart(MetaClassPart classPart) {
        this.classPart = classPart;
    }
}
