/*
 * Holds the callback handler and LoginContext from the first NTLM round together, so the second
 * round reuses exactly these two objects.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import javax.security.auth.login.LoginContext;

public class NTLMProtocolAuthenticationContext {
    private final NTLMProtocolAuthenticationCallbackHandler callbackHandler;
    private final LoginContext loginContext;

    public NTLMProtocolAuthenticationContext(NTLMProtocolAuthenticationCallbackHandler callbackHandler, LoginContext loginContext) {
        this.callbackHandler = callbackHandler;
        this.loginContext = loginContext;
    }

    public NTLMProtocolAuthenticationCallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    public LoginContext getLoginContext() {
        return loginContext;
    }

}
