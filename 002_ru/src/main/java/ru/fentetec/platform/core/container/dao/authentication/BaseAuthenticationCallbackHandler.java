package ru.fentetec.platform.core.container.dao.authentication;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Base of the login callback handlers: offers each callback of a request to handle(Callback) in
 * turn. A callback the subclass does not answer is left as it is, so a login module that asks
 * for more than the handler knows (an optional client info, say) decides itself whether that
 * is an error.
 */
public abstract class BaseAuthenticationCallbackHandler implements CallbackHandler {

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // A null array counts as no callbacks rather than an error.
        if (callbacks == null) {
            return;
        }
        // Callbacks are offered in array order. The boolean result of handle(Callback) is ignored,
        // so an unanswered callback raises nothing here.
        for (Callback callback : callbacks) {
            handle(callback);
        }
    }

    /**
     * Answers one callback.
     *
     * @return true when the callback was answered
     */
    protected abstract boolean handle(Callback callback);
}
