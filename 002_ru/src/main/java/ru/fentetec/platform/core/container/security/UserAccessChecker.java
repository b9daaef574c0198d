/*
 * Decides whether mainUser is allowed for the requested username. It first rejects a missing user,
 * a type other than U, and a deleted or locked account. It then accepts a matching own name, or
 * else an allowed role held with none of the excluded session properties. Each rejection is logged
 * as an error.
 */
package ru.fentetec.platform.core.container.security;

import org.apache.commons.lang.StringUtils;

import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.container.security.orm.UserLockStatus;
import ru.fentetec.platform.core.container.security.orm.UserProperties;
import ru.fentetec.platform.core.container.security.orm.UserProperty;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class UserAccessChecker {
    private static final ILogger LOG = Logger.getLogger(UserAccessChecker.class);

    public boolean checkUserAllowed(User mainUser, boolean isCheckUAdmin, String username) {
        if (mainUser == null) {
            LOG.error("User is null!");
            return false;
        }
        if (!"U".equalsIgnoreCase(mainUser.getType())) {
            LOG.error("Wrong user type!");
            return false;
        }
        if (UserLockStatus.DELETED.equals(mainUser.getUserLockStatus()) || UserLockStatus.LOCKED.equals(mainUser.getUserLockStatus())) {
            LOG.error("User is deleted or locked!");
            return false;
        }
        // Names compare ignoring case, and a null user name counts as empty. A match is allowed
        // with no role check.
        if (StringUtils.defaultString(mainUser.getUserName()).equalsIgnoreCase(username)) {
            return true;
        }
        boolean isOperator;
        boolean isUAdmin;
        boolean isRevisor;
        boolean isNotAllowedRoles;
        boolean isAllowedRoles;
        UserProperties userProperties = mainUser.getUserProperties();
        // An operator holds SESSION without LOCK. UADMIN counts only when its value is empty.
        isOperator = !userProperties.hasProperty(UserProperty.LOCK) && userProperties.hasProperty(UserProperty.SESSION);
        isUAdmin = userProperties.hasProperty(UserProperty.UADMIN) && StringUtils.isEmpty(userProperties.getValue(UserProperty.UADMIN));
        isRevisor = userProperties.hasProperty(UserProperty.REVISOR);

        // && binds tighter than ||, so this reads isOperator || (isCheckUAdmin && isUAdmin) ||
        // isRevisor. For example, a uadmin with no other role passes only when isCheckUAdmin is
        // true.
        isAllowedRoles = isOperator || (isCheckUAdmin ? true : false ) && isUAdmin || isRevisor;
        // Any of INIT_SESSION, OPEN_SESSION or PDADMIN rejects the user even when an allowed role
        // is present.
        isNotAllowedRoles = userProperties.hasProperty(UserProperty.INIT_SESSION)
                || userProperties.hasProperty(UserProperty.OPEN_SESSION)
                || userProperties.hasProperty(UserProperty.PDADMIN);
        if (!isAllowedRoles || isNotAllowedRoles) {
            LOG.error("User has wrong roles!");
            return false;
        }
        return true;
    }
}
