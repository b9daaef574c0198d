/*
 * Holds a pair of ids, a group id and an equal id, as a serializable CoreObject whose identity is
 * that pair alone. equals and hashCode both hand the same two fields, in the same order, to
 * CoreObjectUtils, so two instances with matching ids act as one key in hash-based collections.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

public class BelongGroupEqual extends CoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    String groupId;
    String equalId;

    @ToString
    public String getGroupId() {
        return groupId;
    }

    /**
     * Setters are package-private, so only code in this package can fill the pair.
     */
    void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @ToString
    public String getEqualId() {
        return equalId;
    }

    void setEqualId(String equalId) {
        this.equalId = equalId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BelongGroupEqual) {
            BelongGroupEqual other = (BelongGroupEqual) obj;
            return CoreObjectUtils.compositeEquals(groupId, equalId, other.groupId, other.equalId);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(groupId, equalId);
    }

}
