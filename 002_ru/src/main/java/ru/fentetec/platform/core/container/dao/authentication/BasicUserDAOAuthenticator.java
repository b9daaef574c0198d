/*
 * Name/password JAAS authenticator, built for either a plain login or a password change depending
 * on the constructor. It supplies the callback handler and the JAAS configuration names to the
 * generic UserDAOAuthenticator. It maps a password-expiry database error to
 * PasswordExpiredException, and it resolves the User by the upper-cased login name.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.PasswordExpiredException;
import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.security.orm.User;

public class BasicUserDAOAuthenticator extends UserDAOAuthenticator<CallbackHandler, PasswordExpiredException> {
    private final CallbackHandler callbackHandler;
    private final String userName;

    public BasicUserDAOAuthenticator(String userName, String userPassword, String clientInfo) {
        this.userName=userName;
        this.callbackHandler = new NamePasswordAuthenticationCallbackHandler(userName,userPassword,clientInfo);
    }

    /**
     * Picks the change-password handler, which additionally answers the "NewPassword" prompt.
     */
    public BasicUserDAOAuthenticator(String userName, String oldPassword, String newPassword, String clientInfo) {
        this.userName=userName;
        this.callbackHandler = new ChangePasswordAuthenticationCallbackHandler(userName, oldPassword, newPassword,clientInfo);
    }

    @Override
    protected CallbackHandler createCallbackHandler() {
        // The same handler instance built in the constructor is returned for every configuration
        // tried.
        return callbackHandler;
    }

    @Override
    protected List<String> getJAASConfigNameList(GlobalSettings globalSettings) throws RuntimeException {
        return globalSettings.getJAASConfigName();
    }

    @Override
    protected void authenticateOnIteration(LoginContext loginContext, CallbackHandler callbackHandler) throws SpecificDAOAuthenticationException, LoginException {
        try {
            authenticate(loginContext);
        } catch (LoginException e) {
            Throwable cause=e.getCause();
            // Only a LoginException whose direct cause is a SQLException with error code 28001 is
            // converted. The PasswordExpiredException is passed to setSpecificException and the
            // result is thrown; every other login failure is rethrown as is.
            if (cause instanceof SQLException && ((SQLException)cause).getErrorCode()==28001) {
                throw setSpecificException(new PasswordExpiredException(e));
            }
            throw e;
        }
    }
    
    @Override
    protected User getUser(Subject subject) {
        Connection connection=getPrivateCredentials(subject, Connection.class);
        // When the subject carries a JDBC Connection credential, the user is found by the
        // upper-cased login name and its login history is loaded on that connection. Any failure
        // while loading the history is ignored, so the user is still returned.
        if (connection!=null) {
                User user;

                user = getUserByName();
                try {
                    SecurityDataAccess.getInstance().loadUserLoginHistory(user,connection);
                } catch (Exception e) {}

                return user;
        }
        return super.getUser(subject);
    }

    private User getUserByName() {
        // StringUtils.upperCase yields null for a null userName, so the lookup then receives null.
        return UserDataAccess.getInstance().getUserByName(StringUtils.upperCase(userName));
    }

    @Override
    protected User getUserDirect() {
        return getUserByName();
    }
}
