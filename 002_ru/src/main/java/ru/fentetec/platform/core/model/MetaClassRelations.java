package ru.fentetec.platform.core.model;

/**
 * One row of the class hierarchy: the ancestor (parent) of a class (child) and how many
 * levels lie between them; distance 0 is the class itself.
 */
public class MetaClassRelations implements IMetaObject {
    private static final long serialVersionUID = 1L;

    private String parentId;
    private String childId;
    /**
     * For C extends B extends A, the row (A, C) has distance 2 and (C, C) has 0. The value is null
     * until set.
     */
    private Integer distance;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }
}
