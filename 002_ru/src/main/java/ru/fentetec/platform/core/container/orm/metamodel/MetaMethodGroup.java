package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Группа методов класса, owned by a user ("%SYSTEM%" for administrative groups). Groups form a
 * tree through parentGroup; subgroups are the groups whose parent is this one. Identity is the id,
 * which MetamodelDataAccess assigns when it creates the group.
 */
public class MetaMethodGroup extends StandardCoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Идентификатор группы */
    private String id;
    /** Наименование группы */
    private String name;
    /** Класс-владелец */
    private MetaClass ownerClass;
    /** Пользователь-владелец */
    private User ownerUser;
    /** Родительская группа */
    private MetaMethodGroup parentGroup;
    /** Позиция группы среди групп класса */
    private Integer position;
    /** Подгруппы */
    private List<MetaMethodGroup> subgroups;

    @Override
    @ToString
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @ToString
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetaClass getOwnerClass() {
        return ownerClass;
    }

    public void setOwnerClass(MetaClass ownerClass) {
        this.ownerClass = ownerClass;
    }

    public User getOwnerUser() {
        return ownerUser;
    }

    public void setOwnerUser(User ownerUser) {
        this.ownerUser = ownerUser;
    }

    public MetaMethodGroup getParentGroup() {
        return parentGroup;
    }

    /**
     * Setting the parent does not add this group to the parent's subgroups list; the two links are
     * set separately.
     */
    public void setParentGroup(MetaMethodGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * An Integer, so null means no position is set. Any ordering by position has to allow for
     * null.
     */
    public void setPosition(Integer position) {
        this.position = position;
    }

    /**
     * Created on first access, so this never returns null.
     */
    public List<MetaMethodGroup> getSubgroups() {
        // An empty list is created on first access and kept. Adding to the returned list changes
        // this group's subgroups.
        if (subgroups == null) {
            subgroups = new ArrayList<MetaMethodGroup>();
        }
        return subgroups;
    }

    /**
     * Accepts null, and the next getSubgroups call then replaces it with a new empty list. A list
     * passed here is kept by reference, not copied.
     */
    public void setSubgroups(List<MetaMethodGroup> subgroups) {
        this.subgroups = subgroups;
    }
}
