/*
 * Serializable bean for one criterion: its id, the id of its class, a short name and a MetaClass
 * reference, each set and read on its own with no checks.
 */
package ru.fentetec.platform.core.model;

/**
 * Criterion (view) of a metaclass.
 */
public class MetaCriteria implements IMetaObject {
    private static final long serialVersionUID = 1L;

    private String id;
    private String classId;
    private String shortName;
    /**
     * Kept apart from classId; neither setter updates the other field, so a caller fills both
     * itself.
     */
    private MetaClass metaClass;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }
}
