/*
 * Writes rights and rules through single calls to database packages in anonymous PL/SQL blocks,
 * and reads a user with one select on the users table. Each write prepares its block, binds
 * arguments by position, opens the cursor without fetching and closes it. The public getUser
 * normalizes the name and passes it to a private overload. That overload maps one row onto
 * UserImpl and turns NO_DATA_FOUND into null.
 */
package ru.fentetec.platform.securityadmin.dao;

import com.google.common.base.Strings;

import java.math.BigDecimal;

import ru.fentetec.platform.securityadmin.SecadminException;
import ru.fentetec.platform.securityadmin.model.IUser;
import ru.fentetec.platform.securityadmin.model.SubjectType;
import ru.fentetec.platform.securityadmin.model.UserImpl;
import ru.fentetec.platform.securityadmin.model.UserLockStatus;

public class Core1UadmDao extends UadmDao {

	@Override
	public void writeLog(String currentUserName, String code, String message, BigDecimal audsid)
		throws SecadminException {

	}

	@Override
	public void writeLogUserRegister(String applicationName, String code, String message, BigDecimal audsid)
		throws SecadminException {

	}

	@Override
	public IUser getUser(String shortName) throws SecadminException {
		// Trims and upper-cases the name, so " jsmith " is looked up as "JSMITH". A null name
		// becomes "", which returns null without a query, and the empty second argument adds no
		// condition.
		return this.getUser(
			Strings.nullToEmpty(shortName).trim().toUpperCase(),
			""
		);
	}

	@Override
	public void deleteRule(String classId, String username, String attributeId, String attributeValue,
		Integer attributeLevel, String accessGroup)
		throws SecadminException {

		// Only classId and username are bound to RULES.REMOVE_RULES; the other arguments do not
		// reach the procedure.
		SqlCursor sql = new SqlCursor(connection);
		sql.prepare("begin RULES.REMOVE_RULES(?, ?); end;");
		sql.setString(1, classId);
		sql.setString(2, username);
		sql.open(false);
		sql.close();
	}

	@Override
	public void addRule(String classId, String username, String attributeId, String attributeValue,
							  Integer attributeLevel, String accessGroup)
		throws SecadminException {
		SqlCursor sql = new SqlCursor(connection);
		sql.prepare("begin RULES.SET_RULES(?, ?, ?, ?, ?, ?); end;");
		sql.setString(1, classId);
		sql.setString(2, username);
		sql.setString(3, attributeId);
		// A value longer than 4000 characters is cut to its first 4000, so a 4500-character value
		// is sent as characters 0 to 3999. attributeValue must not be null.
		sql.setString(4, attributeValue.length() > 4000 ? attributeValue.substring(0, 4000) : attributeValue);
		sql.setInteger(5, attributeLevel);
		sql.setString(6, accessGroup);
		sql.open(false);
		sql.close();
	}

	@Override
	public void addObjectRights(String subjectId, String classId)
		throws SecadminException {

		SqlCursor sql = new SqlCursor(connection);
		// Calls the same procedure as deleteObjectRights, which adds 'DELETE' as a third argument;
		// this form passes only two.
		sql.prepare("begin RULES.Set_Subj_Class_Rights(?, ?); end;");
		sql.setString(1, subjectId);
		sql.setString(2, classId);
		sql.open(false);
		sql.close();
	}

	@Override
	public void deleteObjectRights(String subjectId, String classId)
		throws SecadminException {

		SqlCursor sql = new SqlCursor(connection);
		sql.prepare("begin RULES.Set_Subj_Class_Rights(?, ?, 'DELETE'); end;");
		sql.setString(1, subjectId);
		sql.setString(2, classId);
		sql.open(false);
		sql.close();
	}

	@Override
	public void setObjRights(String objectId, String subjectId, String sign, String accessGroup, String classId)
		throws SecadminException {

		SqlCursor sql = new SqlCursor(connection);
		// Passes all five arguments to secadmin.SetObjRights in their declared order.
		sql.prepare("begin secadmin.SetObjRights(?, ?, ?, ?, ?); end;");
		sql.setString(1, objectId);
		sql.setString(2, subjectId);
		sql.setString(3, sign);
		sql.setString(4, accessGroup);
		sql.setString(5, classId);
		sql.open(false);
		sql.close();
	}

	/**
	 * whereClause is appended right after "where u.username = ?", so a non-empty value must begin
	 * with a connective such as " and ". Only the username is bound, at index 1.
	 */
	private IUser getUser(String shortName, String whereClause) throws SecadminException {
		if (Strings.isNullOrEmpty(shortName)) return null;
		try {
			SqlCursor sql = new SqlCursor(connection);
			// The final column counts sys.all_users rows that have the same username, or 0 if
			// there are none. Columns 1 to 15 are in the order the reads below expect.
			String query = "select u.name," + "\r\n" +
				"       u.username," + "\r\n" +
				"       u.type," + "\r\n" +
				"       u.properties," + "\r\n" +
				"       u.date_lock," + "\r\n" +
				"       u.date_unlock," + "\r\n" +
				"       u.created," + "\r\n" +
				"       u.user_created," + "\r\n" +
				"       u.os_domain," + "\r\n" +
				"       u.os_user," + "\r\n" +
				"       u.description," + "\r\n" +
				"       u.user_locked," + "\r\n" +
				"       u.userid," + "\r\n" +
				"       u.Lock_Status," + "\r\n" +
				"\t\tnvl((select count(1) from sys.all_users a where a.username = u.username), 0) as oracle_user" + "\r\n" +
				"  from users u" + "\r\n" +
				" where u.username = ?" + whereClause;
			sql.prepare(query);
			sql.setString(1, shortName);
			sql.open(true);
			try {
				// Expects a single row. A missing row surfaces as NO_DATA_FOUND, which the catch
				// below returns as null.
				sql.fetchExactlyOne();
				UserImpl user = new UserImpl();
				user.setFullName(sql.getString(1));
				user.setShortName(sql.getString(2));
				user.setType(SubjectType.SubjectTypeConverter.convertToEntityAttribute(sql.getString(3)));
				user.setProperties(sql.getString(4));
				user.setDateLock(sql.getDate(5));
				user.setDateUnlock(sql.getDate(6));
				user.setCreated(sql.getDate(7));
				user.setUserCreated(sql.getString(8));
				user.setOsDomain(sql.getString(9));
				user.setOsUser(sql.getString(10));
				user.setDescription(sql.getString(11));
				user.setUserLocked(sql.getString(12));
				user.setUserId(sql.getBigDecimal(13));
				user.setUserLockStatus(UserLockStatus.UserLockStatusConverter.convertToEntityAttribute(sql.getString(14)));
				// Any positive count means the username also appears in sys.all_users.
				user.setOracleUser(sql.getInteger(15) > 0);
				return user;
			}
			finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			else {
				throw e;
			}
		}
	}
}
