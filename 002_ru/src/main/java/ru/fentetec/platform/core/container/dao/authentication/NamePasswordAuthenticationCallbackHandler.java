/*
 * Callback handler that fills JAAS name, password and text callbacks from constructor values,
 * matching each one by its exact prompt string.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;

public class NamePasswordAuthenticationCallbackHandler extends BaseAuthenticationCallbackHandler {
	private final String userName;
	private final String userPassword;
	private final String clientInfo;

	public NamePasswordAuthenticationCallbackHandler(String userName,String userPassword,String clientInfo){
		this.userName=userName;
		this.userPassword=userPassword;
		this.clientInfo=clientInfo;
	}

	@Override
	protected boolean handle(Callback callback) {
		// Only the prompts "username", "password" and "clientInfo" are answered, and matching is
		// case-sensitive. Any other prompt or callback type returns false. A null password is
		// passed on as a null char array.
		if (callback instanceof NameCallback) {
			if ("username".equals(((NameCallback)callback).getPrompt())) {
				((NameCallback) callback).setName(userName);
				return true;
			}
		} else if (callback instanceof PasswordCallback) {
			if ("password".equals(((PasswordCallback)callback).getPrompt())) {
				((PasswordCallback) callback).setPassword(userPassword==null?null:userPassword.toCharArray());
				return true;
			}
		} else if (callback instanceof TextInputCallback) {
			if ("clientInfo".equals(((TextInputCallback)callback).getPrompt())) {
				((TextInputCallback)callback).setText(clientInfo);
				return true;
			}
		}
		return false;
	}
}
