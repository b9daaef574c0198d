/*
 * Serializable grant record linking a subject to a method: objId names the method, classId its
 * class and subjId the subject. It implements only Serializable, not IMetaObject.
 */
package ru.fentetec.platform.core.model;

/**
 * Access of a subject to a method (object) of a class.
 */
public class MetaMethodRights implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String objId;
    private String classId;
    private String subjId;
    /**
     * Resolved method object, set apart from objId and classId; no setter here keeps the reference
     * and the ids in step.
     */
    private MetaMethod method;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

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

    public MetaMethod getMethod() {
        return method;
    }

    public void setMethod(MetaMethod method) {
        this.method = method;
    }
}
