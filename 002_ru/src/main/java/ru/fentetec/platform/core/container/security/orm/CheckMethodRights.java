/*
 * Records, for one User subject, a method id paired with a check method id plus an integer
 * position. Equality and hash code use subject, methodId and checkMethodId through
 * CoreObjectUtils, so position plays no part in identity: two records differing only in position
 * compare equal and share a hash code.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

public class CheckMethodRights extends CoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private User subject;
    private String methodId;
    private String checkMethodId;
    /**
     * Outside equals and hashCode, so changing it doesn't change the record's identity or its
     * place in a set or map.
     */
    private int position;

    public User getSubject() {
        return subject;
    }

    public void setSubject(User subject) {
        this.subject = subject;
    }

    public String getMethodId() {
        return methodId;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

    public String getCheckMethodId() {
        return checkMethodId;
    }

    public void setCheckMethodId(String checkMethodId) {
        this.checkMethodId = checkMethodId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean equals(Object obj) {
        // An obj of another type, or null, fails the instanceof test and yields false.
        if (obj instanceof CheckMethodRights) {
            CheckMethodRights other = (CheckMethodRights) obj;
            return CoreObjectUtils.compositeEquals(subject, methodId, checkMethodId, other.subject, other.methodId, other.checkMethodId);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(subject, methodId, checkMethodId);
    }
}
