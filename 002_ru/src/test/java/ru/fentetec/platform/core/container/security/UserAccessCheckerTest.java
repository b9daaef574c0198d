/*
 * Checks that the access checker allows an operator of type U whose pipe-delimited property list
 * names SESSION twice, when it is called with false and the IBS argument.
 */
package ru.fentetec.platform.core.container.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.container.security.orm.User;

class UserAccessCheckerTest {

    @Test
    void operatorWithARepeatedPropertyIsAllowed() {
        User user = new User();
        user.setUserName("IVANOV");
        user.setType("U");
        user.setProperties("|SESSION|PROFILE A|SESSION|");
        assertTrue(new UserAccessChecker().checkUserAllowed(user, false, "IBS"));
    }
}
