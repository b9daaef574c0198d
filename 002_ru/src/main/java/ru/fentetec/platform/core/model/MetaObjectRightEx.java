package ru.fentetec.platform.core.model;

/**
 * Extended right of a subject on an object of a class, reached through a reference
 * from another class (referenceClassId).
 */
public class MetaObjectRightEx implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String classId;
    private String objId;
    /**
     * This names the class whose reference leads to the object, not the object's own class.
     */
    private String referenceClassId;
    /**
     * There is no rejected flag here, unlike MetaObjectRight, so every row of this kind grants.
     */
    private String subjId;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getReferenceClassId() {
        return referenceClassId;
    }

    public void setReferenceClassId(String referenceClassId) {
        this.referenceClassId = referenceClassId;
    }

    public String getSubjId() {
        return subjId;
    }

    public void setSubjId(String subjId) {
        this.subjId = subjId;
    }
}
