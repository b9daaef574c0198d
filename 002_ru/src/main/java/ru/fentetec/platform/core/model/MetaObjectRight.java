package ru.fentetec.platform.core.model;

/**
 * Right of a subject on one object (instance) of a class; a rejected right denies the
 * object instead of granting it.
 */
public class MetaObjectRight implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String classId;
    private String objId;
    private String subjId;
    /**
     * The flag defaults to false, so a right that is never marked grants access.
     */
    private boolean rejected;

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

    public String getSubjId() {
        return subjId;
    }

    public void setSubjId(String subjId) {
        this.subjId = subjId;
    }

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }
}
