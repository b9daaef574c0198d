/*
 * Aggregate of everything configured for one user group: its identity fields, seven lists of grant
 * records, one per kind of right, and a list of its subgroup links. Each list is stored by
 * reference as passed to its setter and returned as is, with no copy, so changes made through a
 * getter's result change this bean. Lists start null, not empty, so a reader must check for null
 * before iterating a kind that was never set.
 */
package ru.fentetec.platform.core.model;

import java.util.List;

/**
 * User group as described by the configuration, with all the rights to deploy for it.
 */
public class MetaUsergroup implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String groupId;
    private String name;
    private String description;
    /**
     * Plain string kept apart from groupId; nothing here links the two.
     */
    private String osUser;
    /**
     * Each MetaClassRights carries its own subjId, which this bean does not check against groupId.
     */
    private List<MetaClassRights> classes;
    private List<MetaMethodRights> methods;
    private List<MetaCriteriaRights> criterias;
    /**
     * Transition rights, each able to hold a resolved MetaTransition.
     */
    private List<MetaTransitionRights> trans;
    /**
     * Attribute-based object rules, then rights on single objects and extended rights reached
     * through references.
     */
    private List<MetaObjectRule> objectRules;
    private List<MetaObjectRight> objectRights;
    private List<MetaObjectRightEx> objectRightExs;
    /**
     * Links of this group to other groups, as MetaSubGroup rows.
     */
    private List<MetaSubGroup> subgroups;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public List<MetaClassRights> getClasses() {
        return classes;
    }

    public void setClasses(List<MetaClassRights> classes) {
        this.classes = classes;
    }

    public List<MetaMethodRights> getMethods() {
        return methods;
    }

    public void setMethods(List<MetaMethodRights> methods) {
        this.methods = methods;
    }

    public List<MetaCriteriaRights> getCriterias() {
        return criterias;
    }

    public void setCriterias(List<MetaCriteriaRights> criterias) {
        this.criterias = criterias;
    }

    public List<MetaTransitionRights> getTrans() {
        return trans;
    }

    public void setTrans(List<MetaTransitionRights> trans) {
        this.trans = trans;
    }

    public List<MetaObjectRule> getObjectRules() {
        return objectRules;
    }

    public void setObjectRules(List<MetaObjectRule> objectRules) {
        this.objectRules = objectRules;
    }

    public List<MetaObjectRight> getObjectRights() {
        return objectRights;
    }

    public void setObjectRights(List<MetaObjectRight> objectRights) {
        this.objectRights = objectRights;
    }

    public List<MetaObjectRightEx> getObjectRightExs() {
        return objectRightExs;
    }

    public void setObjectRightExs(List<MetaObjectRightEx> objectRightExs) {
        this.objectRightExs = objectRightExs;
    }

    public List<MetaSubGroup> getSubgroups() {
        return subgroups;
    }

    public void setSubgroups(List<MetaSubGroup> subgroups) {
        this.subgroups = subgroups;
    }
}
