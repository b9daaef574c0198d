/*
 * Two-round NTLM authenticator. The first round, with no context, goes through the generic
 * UserDAOAuthenticator flow over the auto-logon JAAS configuration list. The login module is
 * expected to throw BytesMessageException with a type 2 challenge, which is turned into
 * NTLMProtocolAuthenticationException. The second round reuses the returned context: it swaps in
 * the type 3 message and completes the login on the same LoginContext.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import java.util.List;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.jaas.BytesMessageException;

public class NTLMProtocolUserDAOAuthenticator extends UserDAOAuthenticator<NTLMProtocolAuthenticationCallbackHandler, NTLMProtocolAuthenticationException> {
	private final NTLMProtocolAuthenticationContext context;
	private final byte[] type1Or3Message;

	public NTLMProtocolUserDAOAuthenticator(NTLMProtocolAuthenticationContext context, byte[] type1Or3Message) {
		this.context = context;
		this.type1Or3Message=type1Or3Message;
	}

	@Override
	public void authenticate() throws SpecificDAOAuthenticationException, LoginException, RuntimeException {
		// A non-null context means this is the type 3 round; the login then runs directly on the
		// kept LoginContext with login followed by logout.
		if (context!=null) {
			context.getCallbackHandler().setType3Message(type1Or3Message);
			authenticate(context.getLoginContext());
		} else
			super.authenticate();
	}

	@Override
	protected NTLMProtocolAuthenticationCallbackHandler createCallbackHandler() {
		return new NTLMProtocolAuthenticationCallbackHandler(type1Or3Message);
	}

	@Override
	protected List<String> getJAASConfigNameList(GlobalSettings globalSettings) throws RuntimeException {
		return globalSettings.getAutoLogonJAASConfigNameList();
	}

	@Override
	protected void authenticateOnIteration(LoginContext loginContext, NTLMProtocolAuthenticationCallbackHandler callbackHandler) throws SpecificDAOAuthenticationException, LoginException {
		try {
			loginContext.login();
			logout(loginContext);
			// In the first round a login that returns normally is not accepted: the context is
			// logged out and the attempt fails with LoginException.
			throw new LoginException("Unexpected behaviour");
		} catch (BytesMessageException e) {
			// A new context pairs this iteration's handler and LoginContext with the type 2
			// challenge, and is recorded through setSpecificException for the caller.
			throw setSpecificException(new NTLMProtocolAuthenticationException(new NTLMProtocolAuthenticationContext(callbackHandler,loginContext), e.getType2Message()));
		}
	}

}
