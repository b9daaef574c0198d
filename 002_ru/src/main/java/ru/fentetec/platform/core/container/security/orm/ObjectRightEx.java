/*
 * Works like a per-object right keyed by subject, object id and object class id, but adds a right
 * class id to the key. All four fields take part in equals and hashCode through CoreObjectUtils,
 * so one subject and object may hold several records, one for each right class id. Package-private
 * setters confine filling to this package.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

public class ObjectRightEx extends CoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    User subject;
    String objectId;
    String objectClassId;
    /**
     * Part of the key: two records equal in the other three fields but with different rightClassId
     * values are distinct.
     */
    String rightClassId;

    @ToString
    public User getSubject() {
        return subject;
    }

    void setSubject(User subject) {
        this.subject = subject;
    }

    @ToString
    public String getObjectId() {
        return objectId;
    }

    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @ToString
    public String getObjectClassId() {
        return objectClassId;
    }

    void setObjectClassId(String objectClassId) {
        this.objectClassId = objectClassId;
    }

    @ToString
    public String getRightClassId() {
        return rightClassId;
    }

    void setRightClassId(String rightClassId) {
        this.rightClassId = rightClassId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ObjectRightEx) {
            ObjectRightEx other = (ObjectRightEx) obj;
            return CoreObjectUtils.compositeEquals(subject, objectId, objectClassId, rightClassId, other.subject, other.objectId, other.objectClassId, other.rightClassId);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(subject, objectId, objectClassId, rightClassId);
    }
}
