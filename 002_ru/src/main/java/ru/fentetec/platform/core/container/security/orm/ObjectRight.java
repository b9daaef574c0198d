/*
 * Grants a User subject access to one object, named by object id and object class id, with an
 * access group string. Identity covers subject, objectId and objectClassId via CoreObjectUtils;
 * accessGroup is excluded, so records differing only in group compare equal and share a hash code.
 * Setters are package-private, leaving assignment to code in this package.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

public class ObjectRight extends CoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    User subject;
    String objectId;
    String objectClassId;
    String accessGroup;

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

    public String getAccessGroup() {
        return accessGroup;
    }

    void setAccessGroup(String accessGroup) {
        this.accessGroup = accessGroup;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ObjectRight) {
            ObjectRight other = (ObjectRight) obj;
            return CoreObjectUtils.compositeEquals(subject, objectId, objectClassId, other.subject, other.objectId, other.objectClassId);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(subject, objectId, objectClassId);
    }

}
