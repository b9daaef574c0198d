/*
 * Service interface for security checks and user authentication, resolved once through
 * ServiceUtils.lookup into INSTANCE. The three authenticateUser defaults each build a fresh
 * authenticator per call, run authenticate(), then read the resolved User from it. Where the
 * authenticator signals SpecificDAOAuthenticationException, the typed exception it holds is
 * rethrown instead. Most access checks are abstract and are left to the looked-up implementation.
 * checkAdministratorRights combines a SystemOptions flag, group propagation through
 * checkRightsPropagation and the user's domains from UserDataAccess.
 */
package ru.fentetec.platform.core.container.dao;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import ru.fentetec.platform.core.container.dao.authentication.BasicUserDAOAuthenticator;
import ru.fentetec.platform.core.container.dao.authentication.NTLMProtocolAuthenticationContext;
import ru.fentetec.platform.core.container.dao.authentication.NTLMProtocolAuthenticationException;
import ru.fentetec.platform.core.container.dao.authentication.NTLMProtocolUserDAOAuthenticator;
import ru.fentetec.platform.core.container.dao.authentication.SpecificDAOAuthenticationException;
import ru.fentetec.platform.core.container.dao.authentication.SubjectDAOAuthenticator;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaView;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface SecurityDataAccess {
	
	/**
	 * Looked up once when the interface is initialized, so getInstance and INSTANCE always return
	 * this same object.
	 */
	SecurityDataAccess INSTANCE = ServiceUtils.lookup(SecurityDataAccess.class);
	
	static SecurityDataAccess getInstance() {
		return INSTANCE;
	}

	String ADMIN_GROUP = "ADMIN_GRP";
	
    /**
     * A failed login that the authenticator recorded as specific, such as an expired password,
     * surfaces here as PasswordExpiredException rather than as the generic marker exception.
     */
    default User authenticateUser(String userName,String userPassword,String clientInfo) throws LoginException,RuntimeException, PasswordExpiredException {
    	BasicUserDAOAuthenticator authenticator=new BasicUserDAOAuthenticator(userName,userPassword,clientInfo);

		try{
			authenticator.authenticate();
			return authenticator.getUser();
		} catch (SpecificDAOAuthenticationException e) {
			throw authenticator.getSpecificException();
		}
    }
    
    /**
     * No JAAS login is run here: the user is resolved only from the credentials and principals
     * already held by the subject, and it may come back null.
     */
    default User authenticateUser(Subject subject) throws RuntimeException {
    	SubjectDAOAuthenticator authenticator=new SubjectDAOAuthenticator(subject);
    	authenticator.authenticate();
    	return authenticator.getUser();
    }

	/**
	 * The first call, with a type 1 message and a null context, ends in
	 * NTLMProtocolAuthenticationException carrying the type 2 challenge and a context. The caller
	 * must pass that context back with the client's type 3 message to finish the handshake.
	 */
	default User authenticateUser(ru.fentetec.platform.core.container.dao.authentication.NTLMProtocolAuthenticationContext context, byte[] type1Or3Message) throws LoginException, RuntimeException, NTLMProtocolAuthenticationException {
		NTLMProtocolUserDAOAuthenticator authenticator = new NTLMProtocolUserDAOAuthenticator(context, type1Or3Message);
		try {
			authenticator.authenticate();
			return authenticator.getUser();
		} catch (SpecificDAOAuthenticationException e) {
			throw authenticator.getSpecificException();
		}
	}

    /**
     * Смена пароля для ПРС методом входа на сервер с указанием старого и нового пароля пользователя
     * Обращение к серверу производится под учетной записью указанного пользователя со старым паролем
     *
     * @param userId имя пользователя
     * @param newPassword новый пароль
     * @param oldPassword старый пароль
     * @param clientInfo информация о клиенте
     * @return смена пароля успешна
     * @throws Exception
     */
	static boolean changeUserPassword(String userId, String newPassword, String oldPassword, String clientInfo) throws Exception {
		// The four-argument constructor installs ChangePasswordAuthenticationCallbackHandler, so
		// the login receives both the old and the new password. The method returns true only when
		// authenticate() completes without throwing. DataAccessException is rewrapped with a
		// message, and any other exception propagates unchanged.
		try {
			new BasicUserDAOAuthenticator(userId, oldPassword, newPassword, clientInfo).authenticate();
			return true;
		} catch (ru.fentetec.platform.core.runtime.exception.DataAccessException e) {
			throw new ru.fentetec.platform.core.runtime.exception.DataAccessException("Password Change Service not supported in current configuration.", e);
		}
	}

	/**
	 * @param user - User
	 * @param connection - Connection
	 */
	@Deprecated
	void loadUserLoginHistory(User user, Connection connection);
	
	boolean checkClassAccessible(String classId,String subjectId,boolean requireFullClassRights);

	/**
	 * Defaults requireFullClassRights to false.
	 */
	default boolean checkClassAccessible(String classId,String subjectId) {
		return checkClassAccessible(classId,subjectId,false);
	}
	
	boolean checkViewAccessible(String viewId,String subjectId,String action);
	
	Collection<MetaClass> getAccessibleGuides();
	
	Collection<MetaClass>  getAccessibleTypes();
	
	boolean checkRightsPropagation(String groupId, String subjectId);

	boolean checkPropertyPropogation(String metaClass,String propogationName);

	boolean checkBelongGroupLocked(String subjectId);

	boolean checkAddressAccessible(String subjectId, String address);

	boolean checkRefAccessible(String attribute, String refId, String userId, String actionId);
	
	boolean checkObjAccessible(String metaClass, String objId, String userId, String actionId);
	
	boolean checkMethodAccessibleNoClass(String classId, String userId);

	boolean checkMethodAccessible(String classId, String methodId, String userId);
	
	boolean checkTransitionAccessible(String classId,String transitionId, String userId);

	List<String> getAccessibleCheckMethodIds(String classId, String userId);

	Map<String,Object> getUserLastSuccessfulLoginInfo(User user);

	default Boolean checkAdministratorRights(User user){
		// если свойство установлено в true то проверяем, участвует ли преобладающий субъект в полномочиях (допуск ADMIN_GRP)
		// система полномочий может не использоваться, или пользователь может входить в группу ADMIN_GRP непрямо
		Boolean res = SystemOptions.getInstance().checkOptionEnabled("ADMIN_GRP_ENABLED");
		// checkOptionEnabled may return null; Boolean.TRUE.equals treats null as disabled, so
		// propagation is checked only when the option is exactly TRUE.
		if (Boolean.TRUE.equals(res)) {
			res = checkRightsPropagation(ADMIN_GROUP, user.getUserName());
		}
		// For example, with the option off a user is still an administrator if isRevisor() is true
		// and getUserDomains returns an empty list. With the option on and propagation false, the
		// same revisor test is applied.
		return  Boolean.TRUE.equals(res) || (user.isRevisor() && UserDataAccess.getInstance().getUserDomains(user).isEmpty());
	}

	void synchronizeUserGroups(String userName, List<String> groupIds, Consumer<String> groupNameProvider);

	Collection<String> getAccessibleClassesFromCriteria(MetaView view, String userId);

	Collection<String> getAccessibleClassesRights(String userId);

	Collection<String> getAccessibleClassesRightsViewHierarchy(String userId, Set<String> guidesIds);
	
	List<String> getUserGroups(String userId);
	
	List<String> getSynchronizeUserGroupsHasAdded();

	List<String> getSynchronizeUserGroupsHasRemoved();

	boolean checkUserAllowed(User user, boolean throwException);

}
