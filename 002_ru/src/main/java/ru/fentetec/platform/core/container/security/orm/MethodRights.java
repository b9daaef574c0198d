/*
 * Links a User subject to a method id and the id of the method's class. All three fields form the
 * identity: equals and hashCode pass them in the same order to CoreObjectUtils, so keep the two
 * lists in step when adding a field.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

public class MethodRights extends CoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private User subject;
    private String methodId;
    private String methodClassId;

    public User getSubject() {
        return subject;
    }

    public void setSubject(User subject) {
        this.subject = subject;
    }

    public String getMethodClassId() {
        return methodClassId;
    }

    public void setMethodClassId(String methodClassId) {
        this.methodClassId = methodClassId;
    }

    public String getMethodId() {
        return methodId;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MethodRights) {
            MethodRights other = (MethodRights) obj;
            // The other object's fields are read directly because it has passed the instanceof
            // check; an instance of a subclass passes that check too.
            return CoreObjectUtils.compositeEquals(subject, methodId, methodClassId, other.subject, other.methodId, other.methodClassId);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(subject, methodId, methodClassId);
    }
}
