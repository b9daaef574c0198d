/*
 * Carries out user, group, lock, password, profile, membership and rights operations by sending
 * named-parameter calls to the database packages secadmin, stdio and executor. Nearly every
 * operation goes through executeQuery, which wraps the call in an anonymous PL/SQL block and binds
 * all arguments as strings from position 1. executeQuerySelect reads single-value lookups such as
 * debug text and stored descriptions. The rights methods resolve metadata objects first and, on
 * ADD, grant class rights before the finer right. Several interface methods throw
 * SecadminException wrapping UnsupportedOperationException.
 */
package ru.fentetec.platform.securityadmin.core1;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ru.fentetec.platform.securityadmin.ChangeModeEnum;
import ru.fentetec.platform.securityadmin.IAuditLogger;
import ru.fentetec.platform.securityadmin.ISecadmin;
import ru.fentetec.platform.securityadmin.SecadminException;
import ru.fentetec.platform.securityadmin.dao.AbstractDao;
import ru.fentetec.platform.securityadmin.dao.SqlCursor;
import ru.fentetec.platform.securityadmin.model.IMetaObject;
import ru.fentetec.platform.securityadmin.model.IUser;
import ru.fentetec.platform.securityadmin.model.UserProperties;

/**
 * Реализация {@link ISecadmin} для платфомы ядро.
 * Реализует основные операции безопасности 
 * (работа с пользователями, паролями, профилями, групповые операции, копирование 
 * и изменение прав)
 *
 */
public class Core1Secadmin extends AbstractDao implements ISecadmin {

	@Override
	public String createUser(String username, String fullname, String properties, String description, String osUser, String osDomain, String securityDomain) throws SecadminException {
		// UserType 'U' marks an ordinary user; createGroup passes 'G' and recreateOracleUser
		// passes 'R' to the same procedure.
		executeQuery("secadmin.CreateUser("
						+ "UsrName => ?, "
						+ "FullName => ?, "
						+ "UserType => 'U', "
						+ "Prop => ?, "
						+ "p_os_user => ?, "
						+ "p_os_domain => ?, "
						+ "SecurityDomain => ?)",
				username, fullname, properties, osUser, osDomain, securityDomain);
		// The debug text is read between CreateUser and the description edit, so the value
		// returned is what executor reports after the create call; a null becomes an empty string.
		String debugText = getDebugText();
		// A null description skips the separate description call entirely.
		if (description != null) {
			executeQuery("secadmin.EditUserDescription("
							+ "UsrName => ?, "
							+ "UserType => 'U', "
							+ "Description => ?)", username, description);
		}
		return Strings.nullToEmpty(debugText);
	}

	@Override
	public String editUser(String username, String fullname, String properties, String description, String osUser, String osDomain, String securityDomain) throws SecadminException {
		executeQuery("secadmin.EditUser("
						+ "UsrName => ?, "
						+ "FullName => ?, "
						+ "Prop => ?, "
						+ "p_os_user => ?, "
						+ "p_os_domain => ?)",
				username, fullname, properties, osUser, osDomain);
		String debugText = getDebugText();
		// The description is rewritten only when it differs from the stored one, with null treated
		// as empty; a null new description against an empty stored one causes no call.
		if (!isOldEqualsNewDescription(username, description)) {
			executeQuery("secadmin.EditUserDescription("
							+ "UsrName => ?, "
							+ "UserType => 'U', "
							+ "Description => ?)", username, description);
		}
		return Strings.nullToEmpty(debugText);
	}

	@Override
	public void setCurrentUser(String currentuser) {
		// не поддрерживается
	}

	@Override
	public String getCurrentUser() {
		try {
			// Any SecadminException while opening, preparing or fetching makes this method return
			// null instead of throwing.
			SqlCursor cursor = new SqlCursor(getUadmDao().getConnection());
			// secadmin.Usr() is selected from dual, so exactly one row is expected.
			cursor.prepare("SELECT secadmin.Usr() FROM dual");
			try {
				cursor.open(true);
				cursor.fetchExactlyOne();
				return cursor.getString(1);
			} finally {
				cursor.close();
			}
		} catch (SecadminException e) {
			return null;
		}
	}

	@Override
	public void setLogger(IAuditLogger logger) {
		//	не поддерживается
	}

	@Override
	public void createGroup(String username, String fullname, String description, String osUser)
			throws SecadminException {
		executeQuery("secadmin.CreateUser("
						+ "UsrName => ?, "
						+ "FullName => ?, "
						+ "UserType => 'G', "
						+ "p_os_user => ?)",
				username, fullname, osUser);
		
		if (description != null) {
			executeQuery("secadmin.EditUserDescription("
							+ "UsrName => ?, "
							+ "UserType => 'G', "
							+ "Description => ?)", username, description);
		}
	}

	@Override
	public void editGroup(String shortname, String fullname, String description, String osUser)
			throws SecadminException {
		executeQuery("secadmin.EditUser("
						+ "UsrName => ?, "
						+ "FullName => ?,  "
						+ "UserType => 'G', "
						+ "p_os_user => ?)",
				shortname, fullname, osUser);
		
		// Same comparison as editUser, so an unchanged description costs one select and no update.
		if (!isOldEqualsNewDescription(shortname, description)) {
			executeQuery("secadmin.EditUserDescription("
							+ "UsrName => ?, "
							+ "UserType => 'G', "
							+ "Description => ?)", shortname, description);
		}
	}
	
	@Override
	public void deleteGroup(String shortname) throws SecadminException {
		// Groups are deleted through the user procedure; no group type is passed.
		executeQuery("secadmin.DeleteUser(?)", shortname);
	}

	@Override
	public void recreateOracleUser(String username, String fullname, String properties, String osUser, String osDomain, String securityDomain)
			throws SecadminException {
		executeQuery("secadmin.CreateUser("
						+ "UsrName => ?, "
						+ "FullName => ?, "
						+ "UserType => 'R', "
						+ "Prop => ?, "
						+ "p_os_user => ?, "
						+ "p_os_domain => ?, "
						+ "SecurityDomain => ?, "
						+ "p_check_3l => '0' = '1')",
				username, fullname, properties, osUser, osDomain, securityDomain);
	}

	@Override
	public void lockUser(String username, Date dateLock, Date dateUnlock) throws SecadminException {
		SqlCursor cursor = new SqlCursor(getUadmDao().getConnection());
		// FullName is passed as an empty literal and LockStatus as TO_LOCK; parameters 2 and 3 are
		// the lock and unlock dates.
		cursor.prepare("begin secadmin.EditUser(UsrName=>?, FullName=>'', LockStatus=>'TO_LOCK', LockDate=>?, UnLockDate=>?); end;");
		cursor.setString(1, username);
		// A null lock date means lock now; dateUnlock is bound as given, even when null.
		cursor.setDate(2, dateLock == null ? new Date() : dateLock);
		cursor.setDate(3, dateUnlock);
		cursor.open(false);
		cursor.close();	
	}

	@Override
	public void unlockUser(String username, Date dateUnlock) throws SecadminException {
		SqlCursor cursor = new SqlCursor(getUadmDao().getConnection());
		cursor.prepare("begin secadmin.EditUser(UsrName=>?, FullName=>'', LockStatus=>'TO_UNLOCK', UnLockDate=>?); end;");
		cursor.setString(1, username);
		// A null unlock date means unlock now.
		cursor.setDate(2, dateUnlock == null ? new Date() : dateUnlock);
		cursor.open(false);
		cursor.close();	
	}

	@Override
	public void changeGroupWithGroup(String destGroup, String sourceGroup, ChangeModeEnum mode) throws SecadminException {
		// Modes other than ADD and REMOVE leave membership unchanged; the same holds for the other
		// change methods below.
		if (mode == ChangeModeEnum.ADD) {
			executeQuery("secadmin.Insert_Group_To_Group(?, ?)", destGroup, sourceGroup);
		}
		else if (mode == ChangeModeEnum.REMOVE) {
			executeQuery("secadmin.Delete_Group_From_Group(?, ?)", destGroup, sourceGroup);
		}
	}

	@Override
	public void changeGroupWithUser(String username, String groupId, ChangeModeEnum mode) throws SecadminException {
		if (mode == ChangeModeEnum.ADD) {
			executeQuery("secadmin.Insert_User_To_Group(?, ?)", username, groupId);
		}
		else if (mode == ChangeModeEnum.REMOVE) {
			executeQuery("secadmin.Delete_User_From_Group(?, ?)", username, groupId);
		}
	}

	@Override
	public void changeClassRights(String classid, String username, String notInMenu, ChangeModeEnum mode) throws SecadminException {
		if (mode == ChangeModeEnum.ADD) {
			executeQuery("secadmin.SetClassRights(?, ?, ?)", classid, username, notInMenu);
		}
		else if (mode == ChangeModeEnum.REMOVE) {
			executeQuery("secadmin.RemoveClassRights(?, ?)", classid, username);
		}
	}

	@Override
	public void changeMethodRights(String classid, String shortname, String username, ChangeModeEnum mode) throws SecadminException {
		// The shortname is resolved to a method object; if none is found the method returns
		// without any database call, whatever the mode.
		IMetaObject methodObject = getMetadataDao().getMethod(classid, shortname);
		if (methodObject == null) {
			return;
		}
		if (mode == ChangeModeEnum.ADD) {
			// ADD first grants class rights with an empty notInMenu when the user lacks them, so
			// the method right is never set without class rights; REMOVE leaves class rights in
			// place.
			if (!getUadmDao().hasClassRights(username, classid)) {
				changeClassRights(classid, username, "", ChangeModeEnum.ADD);
			}
			executeQuery("secadmin.SetMethodRights(?, ?, ?)", classid, methodObject.getId(), username);
		}
		else if (mode == ChangeModeEnum.REMOVE) {
			executeQuery("secadmin.RemoveMethodRights(?, ?, ?)", classid, methodObject.getId(), username);
		}
	}

	@Override
	public void changeCriteriaRights(String classid, String shortname, String username, ChangeModeEnum mode) throws SecadminException {
		// The criteria lookup uses only the shortname, not classid; classid is used only for the
		// class-rights check and the procedure call.
		IMetaObject criteriaObject = getMetadataDao().getCriteria(shortname);
		if (criteriaObject == null) {
			return;
		}
		if (mode == ChangeModeEnum.ADD) {
			if (!getUadmDao().hasClassRights(username, classid)) {
				changeClassRights(classid, username, "", ChangeModeEnum.ADD);
			}
			executeQuery("secadmin.SetCriteriaRights(?, ?, ?)", classid, criteriaObject.getId(), username);
		}
		else if (mode == ChangeModeEnum.REMOVE) {
			executeQuery("secadmin.RemoveCriteriaRights(?, ?, ?)", classid, criteriaObject.getId(), username);
		}
	}

	@Override
	public void changeTransitionRights(String classid, String shortname, String username, ChangeModeEnum mode) throws SecadminException {
		// The transition is looked up by both class and shortname; a missing transition ends the
		// call silently.
		IMetaObject transitionObject = getMetadataDao().getTransition(classid, shortname);
		if (transitionObject == null) {
			return;
		}
		if (mode == ChangeModeEnum.ADD) {
			if (!getUadmDao().hasClassRights(username, classid)) {
				changeClassRights(classid, username, "", ChangeModeEnum.ADD);
			}
			executeQuery("secadmin.SetTransitionRights(?, ?, ?)", classid, transitionObject.getId(), username);
		}
		else if (mode == ChangeModeEnum.REMOVE) {
			executeQuery("secadmin.RemoveTransitionRights(?, ?, ?)", classid, transitionObject.getId(), username);
		}
	}

	@Override
	public void changeObjectRightsEx(String username, String objectId, String classId, String referenceClassId, ChangeModeEnum mode) throws SecadminException {
		if (mode == ChangeModeEnum.ADD) {
			// The fifth argument is a literal sign: '+' for ADD and '-' for REMOVE; the other four
			// arguments are identical in both branches.
			executeQuery("secadmin.SetObjRightsEx(?, ?, ?, ?, '+')",
					username, objectId, classId, referenceClassId);
		}
		else if (mode == ChangeModeEnum.REMOVE) {
			executeQuery("secadmin.SetObjRightsEx(?, ?, ?, ?, '-')",
					username, objectId, classId, referenceClassId);
		}
	}

	@Override
	public void checkRoles(boolean checkReadonly, boolean checkSyncUserGroups, boolean checkInfoSecurityAdmin, boolean checkTechnologist) throws SecadminException {
		// Unsupported here, and the same goes for the checks and lookups that follow; callers get
		// a SecadminException whose cause is UnsupportedOperationException.
		throw new SecadminException(new UnsupportedOperationException("checkRoles"));
	}

	@Override
	public void checkReadonly() throws SecadminException {
		throw new SecadminException(new UnsupportedOperationException("checkReadonly"));
	}

	@Override
	public void checkUserDeleted(IUser user) throws SecadminException {
		throw new SecadminException(new UnsupportedOperationException("checkUserDeleted"));
	}

	@Override
	public void checkUserAccessible(String username, UserProperties properties) throws SecadminException {
		throw new SecadminException(new UnsupportedOperationException("checkUserAccessible"));
	}
	
	@Override
	public IUser getUser(String username) throws SecadminException {
		throw new SecadminException(new UnsupportedOperationException("getUser"));
	}
	
	@Override
	public long fillUserid() throws SecadminException {
		throw new SecadminException(new UnsupportedOperationException("fillUserid"));
	}

	@Override
	public void addCopyRights(String selfUser, String ownerUser, Collection<String> included, Collection<String> excluded) throws SecadminException {
		String mask;
		// included, excluded and ownerUser must be non-null, since all three are dereferenced
		// here. Example: owner "A" with included ["A"] gives mask "NONE". Empty excluded gives a
		// null mask. included ["A","B"] with a non-empty excluded gives "A,B".
		if (included.size() == 1 && ownerUser.equals(included.iterator().next())) {
			mask = "NONE";
		}
		else if (excluded.isEmpty()) {
			mask = null;
		}
		else {
			mask = String.join(",", included);
		}
		
		// Argument order is owner first, then self, the reverse of this method's parameters.
		executeQuery("secadmin.TempCopyRights(?, ?, ?)", ownerUser, selfUser, mask);
	}

	@Override
	public void removeCopyRights(String selfUser, String ownerUser) throws SecadminException {
		// Unlike TempCopyRights, this procedure takes self first, then owner.
		executeQuery("secadmin.TempDeleteRights(?, ?)", selfUser, ownerUser);
	}

	@Override
	public void changePassword(String shortName, String password) throws SecadminException {
		// Bound positionally as user name, then password; FullName is sent as an empty literal, as
		// in the lock calls.
		executeQuery("secadmin.EditUser(UsrName => ?, FullName => '', UserPass => ?)", shortName, password);
	}

	@Override
	public void resetPassword(String shortName) throws SecadminException {
		// If reading the setting fails, the error is passed on and the password stays as it is.
		String battlePassword = getBattlePassword();
		changePassword(shortName, battlePassword);
		
	}

	@Override
	public void expirePassword(String shortName) throws SecadminException {
		// LockStatus TO_EXPIRE is sent with only the user name and an empty FullName.
		executeQuery("secadmin.EditUser(UsrName => ?, FullName => '', LockStatus => 'TO_EXPIRE')", shortName);
	}

	@Override
	public void removeProfile(String profileName) throws SecadminException {
		// The names are all read and the cursor closed before any delete starts; an empty profile
		// yields an empty list and no calls.
		List<String> propertyNames = getAllProfileProperty(profileName);
		for (String propertyName : propertyNames) {
			deleteProfileProperty(profileName, propertyName);
		}
	}

	@Override
	public void createProfileProperty(String profileName, String propertyName, String value, String description) throws SecadminException {
		// Create and edit send the same stdio.set_resource call with the same four positional
		// arguments.
		executeQuery("stdio.set_resource(?, ?, ?, ?)", profileName, propertyName, value, description);
	}

	@Override
	public void editProfileProperty(String profileName, String propertyName, String value, String description) throws SecadminException {
		executeQuery("stdio.set_resource(?, ?, ?, ?)", profileName, propertyName, value, description);
	}

	@Override
	public void deleteProfileProperty(String profileName, String propertyName) throws SecadminException {
		// Deletion reuses set_resource with an empty value and description, naming the parameters
		// explicitly.
		executeQuery("stdio.set_resource(p_profile => ?, p_name  => ?, p_value => '', p_description => '')",
				profileName, propertyName);
	}
	
	@Override
	public void becomeUser(String username) throws SecadminException {
		executeQuery("secadmin.BecomeUser(?)", username);
	}

	private void executeQuery(String sql, String... params) throws SecadminException {
		SqlCursor cursor = new SqlCursor(getUadmDao().getConnection());
		// The caller passes only the call expression; the begin/end wrapper and the trailing
		// semicolon are added here.
		cursor.prepare("begin " + sql + "; end;");
		for (int i = 0; i < params.length; ++i) {
			// JDBC-style parameter indexes are 1-based, so params[0] binds to position 1; every
			// value is bound as a string.
			cursor.setString(i + 1, params[i]);
		}
		cursor.open(false);
		cursor.close();	
	}
	
	private String executeQuerySelect(String sql, String... params) throws SecadminException {
		SqlCursor cursor = new SqlCursor(getUadmDao().getConnection());
		// Unlike executeQuery, the SQL is sent unwrapped, so it must be a complete SELECT
		// returning one column.
		cursor.prepare(sql);
		for (int i = 0; i < params.length; ++i) {
			cursor.setString(i + 1, params[i]);
		}
		try {
			cursor.open(true);
			// Exactly one row is fetched, and column 1 of it is returned.
			cursor.fetchExactlyOne();
			return cursor.getString(1);
		} finally {
			cursor.close();
		}
	}

	private String getDebugText() throws SecadminException {
		return executeQuerySelect("SELECT executor.get_debug_text() FROM dual");
	}

	private String getOldDescription(String username) throws SecadminException {
		return executeQuerySelect("select description from users where username = ?", username);
	}

	private boolean isOldEqualsNewDescription(String username, String description) throws SecadminException {
	    // The user name is trimmed and upper-cased before the lookup, so "user1 " is looked up as
	    // "USER1"; a null name becomes an empty string, and a null stored description becomes
	    // empty.
	    String oldDescription = Strings.nullToEmpty(getOldDescription(Strings.nullToEmpty(username).trim().toUpperCase()));
		String newDescription = Strings.nullToEmpty(description);
		return oldDescription.equals(newDescription);
	}
	
	private String getBattlePassword() throws SecadminException {
		try {
			SqlCursor cursor = new SqlCursor(getUadmDao().getConnection());
			// The reset password is read from the BATTLE_PASS audit setting, one value selected
			// from dual.
			cursor.prepare("SELECT secadmin.aud_setting('BATTLE_PASS') FROM dual");
			try {
				cursor.open(true);
				cursor.fetchExactlyOne();
				return cursor.getString(1);
			} finally {
				cursor.close();
			}
		} catch (SecadminException e) {
			// Passed on, so that resetPassword fails rather than set a null password.
			throw e;
		}
	}
	
	private List<String> getAllProfileProperty(String profileName) throws SecadminException {
		List<String> propertyNames = new ArrayList<String>();
		SqlCursor sql = new SqlCursor(getUadmDao().getConnection());
		// Rows are returned in resource_name order, so deletions in removeProfile follow that
		// order.
		sql.prepare("select resource_name from profiles where profile = ? ORDER BY resource_name");
		sql.setString(1, profileName);
		sql.open(true);
		try {
			// fetch() is called until it returns false; each row adds its first column.
			while(sql.fetch()) {
			    propertyNames.add(sql.getString(1));
			}
		} finally { 
			sql.close(); 
		} 
		return propertyNames;
	}
}
