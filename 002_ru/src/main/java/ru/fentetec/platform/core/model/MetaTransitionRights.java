/*
 * Serializable grant record linking a subject to a state transition of a class. It refers to
 * MetaTransition from the ORM metamodel package, while the other rights beans use model-package
 * types.
 */
package ru.fentetec.platform.core.model;

import ru.fentetec.platform.core.container.orm.metamodel.MetaTransition;

/**
 * Access of a subject to a state transition (object) of a class.
 */
public class MetaTransitionRights implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String objId;
    private String classId;
    private String subjId;
    /**
     * Resolved transition object, set apart from objId and classId, so a caller fills both the ids
     * and this reference.
     */
    private MetaTransition transition;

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

    public MetaTransition getTransition() {
        return transition;
    }

    public void setTransition(MetaTransition transition) {
        this.transition = transition;
    }
}
