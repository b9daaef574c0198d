/*
 * Ties a User subject to an object id with an optional notInMenu flag. Identity is the subject and
 * objectId pair, compared and hashed through CoreObjectUtils; notInMenu is left out, so changing
 * it keeps the record's identity.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

public class ClassRights extends CoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private User subject;
    private String objectId;
    /**
     * Boxed so it can stay unset; isNotInMenu returns it as it is, possibly null.
     */
    private Boolean notInMenu;

    @ToString
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setNotInMenu(Boolean notInMenu) {
        this.notInMenu = notInMenu;
    }

    public Boolean isNotInMenu() {
        return notInMenu;
    }

    public boolean isNullSafeNotInMenu() {
        // Treats an unset flag as false, so callers get a primitive without a null check: null
        // gives false, FALSE gives false, TRUE gives true.
        return notInMenu == null ? false : notInMenu.booleanValue();
    }

    @ToString
    public User getSubject() {
        return subject;
    }

    public void setSubject(User subject) {
        this.subject = subject;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ClassRights) {
            ClassRights other = (ClassRights) obj;
            return CoreObjectUtils.compositeEquals(subject, objectId, other.subject, other.objectId);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(subject, objectId);
    }
}
