/*
 * Callback handler for password changes: it answers the "NewPassword" password prompt with the new
 * password and passes every other callback to the name/password parent.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;

public class ChangePasswordAuthenticationCallbackHandler extends NamePasswordAuthenticationCallbackHandler {
    private final String newPassword;

    public ChangePasswordAuthenticationCallbackHandler(String userName, String userPassword, String newPassword,String clientInfo) {
        super(userName, userPassword,clientInfo);
        this.newPassword = newPassword;
    }

    @Override
    protected boolean handle(Callback callback) {
        if (callback instanceof PasswordCallback) {
            // The prompt match is exact; a "password" prompt falls through to the parent and
            // receives the old password. A null new password is passed on as a null char array.
            if ("NewPassword".equals(((PasswordCallback) callback).getPrompt())) {
                ((PasswordCallback) callback).setPassword(newPassword==null?null:newPassword.toCharArray());
                return true;
            }
        }
        return super.handle(callback);
    }
}
