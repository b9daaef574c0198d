/*
 * Serializable grant record linking a subject to a criterion: objId names the criterion, classId
 * its class and subjId the subject. It implements only Serializable, not IMetaObject like the
 * metaclass beans.
 */
package ru.fentetec.platform.core.model;

/**
 * Access of a subject to a criterion (object) of a class.
 */
public class MetaCriteriaRights implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String objId;
    private String classId;
    private String subjId;
    /**
     * Resolved criterion object, set apart from objId and classId, so a caller must fill both the
     * ids and this reference.
     */
    private MetaCriteria criteria;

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

    public MetaCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(MetaCriteria criteria) {
        this.criteria = criteria;
    }
}
