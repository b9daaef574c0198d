/*
 * Lists the lock states a user can be in and converts them to and from the stored string. toEnum
 * turns null or empty into NONE and toString turns NONE or null back into null, so NONE is stored
 * as no value.
 */
package ru.fentetec.platform.core.container.security.orm;

import org.apache.commons.lang.StringUtils;

public enum UserLockStatus {

    NONE, TO_EXPIRE, EXPIRED, TO_LOCK, LOCKED,

    TO_UNLOCK, TO_DELETED, DELETED;

    public static String toString(UserLockStatus attribute) {
        if (attribute == UserLockStatus.NONE || attribute == null) {
            return null;
        }
        return attribute.toString();
    }

    public static UserLockStatus toEnum(String dbData) {
        if (StringUtils.isEmpty(dbData)) {
            return UserLockStatus.NONE;
        }
        return UserLockStatus.valueOf(dbData);
    }
}
