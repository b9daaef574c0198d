/*
 * Checks that the name-password callback handler answers each JAAS prompt it knows from its
 * constructor values. The name prompt gets the user, the password prompt gets the characters of
 * the secret, and a text prompt named clientInfo gets the third value. A text prompt with any
 * other name keeps a null answer, and the prompts after it in the same array are still filled.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;

import org.junit.jupiter.api.Test;

class BaseAuthenticationCallbackHandlerTest {

    @Test
    void everyPromptOfTheRequestIsAnswered() throws Exception {
        NameCallback name = new NameCallback("username");
        PasswordCallback password = new PasswordCallback("password", false);
        TextInputCallback info = new TextInputCallback("clientInfo");
        new NamePasswordAuthenticationCallbackHandler("IVAN", "secret", "host1")
                .handle(new Callback[] {name, password, info});
        assertEquals("IVAN", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());
        assertEquals("host1", info.getText());
    }

    @Test
    void unknownPromptIsLeftUnansweredWithoutStoppingTheOthers() throws Exception {
        TextInputCallback other = new TextInputCallback("otp");
        NameCallback name = new NameCallback("username");
        // The unknown prompt comes first in the array, so the filled name prompt after it shows
        // that handling goes on past an unknown prompt.
        new NamePasswordAuthenticationCallbackHandler("IVAN", "secret", null).handle(new Callback[] {other, name});
        assertNull(other.getText());
        assertEquals("IVAN", name.getName());
    }
}
