/*
 * Stores three ids, a subject id, an equal id and an owner id, all as plain strings rather than
 * User references. All three make up the identity passed to CoreObjectUtils in equals and
 * hashCode, so the same subject and equal pair under different owners are separate records.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

public class SubjEqual extends CoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    String subjId;
    String equalId;
    String ownerId;

    @ToString
    public String getSubjId() {
        return subjId;
    }

    /**
     * Package-private, like the other setters, so only this package assigns the ids.
     */
    void setSubjId(String subjId) {
        this.subjId = subjId;
    }

    @ToString
    public String getEqualId() {
        return equalId;
    }

    void setEqualId(String equalId) {
        this.equalId = equalId;
    }

    @ToString
    public String getOwnerId() {
        return ownerId;
    }

    void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SubjEqual) {
            SubjEqual other = (SubjEqual) obj;
            return CoreObjectUtils.compositeEquals(subjId, equalId, ownerId, other.subjId, other.equalId, other.ownerId);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(subjId, equalId, ownerId);
    }
}
