/*
 * Performs one NTLM exchange step by passing the held context and raw message bytes to the
 * data-access layer. A protocol failure is stored as the specific exception and surfaces as
 * SpecificAuthenticationException.
 */
package ru.fentetec.platform.core.container.authentication;

import javax.security.auth.login.LoginException;

import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.dao.authentication.NTLMProtocolAuthenticationContext;
import ru.fentetec.platform.core.container.dao.authentication.NTLMProtocolAuthenticationException;
import ru.fentetec.platform.core.container.security.orm.User;

public class NTLMProtocolAuthenticator extends AuthenticatorWithSpecificException<NTLMProtocolAuthenticationException> {

	private final NTLMProtocolAuthenticationContext context;

	private final byte[] type1Or3Message;

	public NTLMProtocolAuthenticator(NTLMProtocolAuthenticationContext context, byte[] type1Or3Message) {
		this.context = context;
		// Both the context and the array are kept by reference, so changes the caller makes before
		// authenticate runs are seen by that call.
		this.type1Or3Message = type1Or3Message;
	}

	@Override
	public User authenticate() throws SpecificAuthenticationException, LoginException, RuntimeException {
		try {
			return SecurityDataAccess.getInstance().authenticateUser(this.context, this.type1Or3Message);
		}
		catch (NTLMProtocolAuthenticationException e) {
			throw setSpecificException(e);
		}
	}
}
