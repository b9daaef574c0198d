/*
 * Links one method to one method group and records the method's position in that group. Identity
 * is the (group, method) pair, so a hash-based set holds one member per method per group. Position
 * is left out of equals and hashCode.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

public class MetaMethodGroupMember extends CoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    // Владелец
    private MetaMethodGroup ownerGroup;
    // Входящий метод
    private MetaMethod ownerMethod;
    // Позиция метода в группе
    private Integer position;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaMethodGroupMember) {
            MetaMethodGroupMember other = (MetaMethodGroupMember)obj;
            return CoreObjectUtils.compositeEquals(ownerGroup, ownerMethod, other.ownerGroup, other.ownerMethod);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, listed method first. Position is excluded, so
        // reordering members in a group never changes their hashes.
        return CoreObjectUtils.compositeHashCode(ownerMethod, ownerGroup);
    }

    public MetaMethodGroup getOwnerGroup() {
        return ownerGroup;
    }

    public void setOwnerGroup(MetaMethodGroup ownerGroup) {
        this.ownerGroup = ownerGroup;
    }

    public MetaMethod getOwnerMethod() {
        return ownerMethod;
    }

    public void setOwnerMethod(MetaMethod ownerMethod) {
        this.ownerMethod = ownerMethod;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    /**
     * An Integer, so it stays null until setPosition is called.
     */
    public Integer getPosition() {
        return position;
    }
}
