/*
 * Declares user, group and rights administration over one JDBC connection. It covers loading users
 * and groups and creating, editing and locking users. It also covers granting and revoking class,
 * method, criteria, transition and object rights, attribute rules, subject equivalences, security
 * domains and profiles. Many rights come as has, add, update or delete members that callers can
 * combine to check before writing. UadminDaoFactory pairs a connection test with a DAO supplier,
 * so a caller can choose an implementation per connection.
 */
package ru.fentetec.platform.securityadmin.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import ru.fentetec.platform.core.model.MetaClassRights;
import ru.fentetec.platform.core.model.MetaCriteriaRights;
import ru.fentetec.platform.core.model.MetaMethodRights;
import ru.fentetec.platform.core.model.MetaObjectRight;
import ru.fentetec.platform.core.model.MetaObjectRightEx;
import ru.fentetec.platform.core.model.MetaObjectRule;
import ru.fentetec.platform.core.model.MetaSubGroup;
import ru.fentetec.platform.core.model.MetaTransitionRights;
import ru.fentetec.platform.securityadmin.SecadminException;
import ru.fentetec.platform.securityadmin.model.IUser;
import ru.fentetec.platform.securityadmin.model.SecurityDomainEntry;
import ru.fentetec.platform.securityadmin.model.SubjEqualEntry;
import ru.fentetec.platform.securityadmin.model.SubjectType;
import ru.fentetec.platform.securityadmin.model.UserLockStatus;
import ru.fentetec.platform.securityadmin.utils.clausebuilder.Glue;

public interface IUadmDao {

	/**
	 * Core1UadmDao builds every cursor on this connection, so it must be set before any other
	 * call.
	 */
	void setConnection(Connection connection);
	Connection getConnection();
	
	/**
	 * In Core1UadmDao the name is trimmed and upper-cased, and a null, empty or unknown name gives
	 * null rather than an exception.
	 */
	IUser getUser(String shortName) throws SecadminException;
	IUser getGroup(String shortName) throws SecadminException;
	Collection<IUser> getUsers() throws SecadminException;
	/**
	 * The paged, searched form; page, size, search fields and text, sort key and direction
	 * parallel IMetadataDao.getObjects.
	 */
	Collection<IUser> getUsers(Integer page, Integer size, List<String> searchFields, String searchText, String orderby, String orderType, Glue glue) throws SecadminException;
	Collection<IUser> getUsers4License() throws SecadminException;
	Collection<IUser> getGroups() throws SecadminException;
	Collection<IUser> getGroups(Integer page, Integer size, List<String> searchFields, String searchText, String orderby, String orderType, Glue glue) throws SecadminException;
	/**
	 * userType arrives as a SubjectType. Core1UadmDao reads the stored type back through
	 * SubjectType.SubjectTypeConverter.
	 */
	void createUser(String shortName, String fullName, final SubjectType userType, String properties, String osDomain, 
				String osUser, String desciption, String user_created) throws SecadminException;
	void editUser(String shortName, String fullName, String properties, String osDomain, String osUser, String desciption) throws SecadminException;
	/**
	 * The new status arrives as a UserLockStatus. Core1UadmDao reads the stored status back
	 * through UserLockStatus.UserLockStatusConverter.
	 */
	void changeUserLockStatus(String shortName, final UserLockStatus userNewLockStatus, String userName) throws SecadminException;
	String getUserDomain(String shortName) throws SecadminException;
	/**
	 * Class rights form a group of check, add and update; add and update both take the access
	 * group.
	 */
	boolean hasClassRights(String subjectId, String classId) throws SecadminException;
	void addClassRights(String subjectId, String classId, String accessGroup) throws SecadminException;
	boolean updateClassRights(String subjectId, String classId, String accessGroup) throws SecadminException;
	boolean hasMethodRights(String subjectId, String classId, String methodId) throws SecadminException;
	void addMethodRights(String subjectId, String classId, String methodId) throws SecadminException;
	/**
	 * The criteria check takes only the select flag, while add and update take select, insert and
	 * update flags.
	 */
	boolean hasCriteriaRights(String subjectId, String classId, String methodId, final Boolean isSelect) throws SecadminException;
	void addCriteriaRights(String subjectId, String classId, String methodId, final Boolean isSelect, final Boolean isInsert, final Boolean isUpdate) throws SecadminException;
	boolean updateCriteriaRights(String subjectId, String classId, String methodId, final Boolean isSelect, final Boolean isInsert, final Boolean isUpdate) throws SecadminException;
	boolean hasTransitionRights(String subjectId, String classId, String methodId) throws SecadminException;
	void addTransitionRights(String subjectId, String classId, String methodId) throws SecadminException;
	/**
	 * Subject equivalences go from one subject to another. setOwnerEqual also names an owner for
	 * the pair.
	 */
	void addSubjEqual(String subjectIdFrom, String subjectIdWhere) throws SecadminException;
	void setOwnerEqual(String ownerId, String subjectIdFrom, String subjectIdWhere) throws SecadminException;
	void updateSubjEqual(String subjectIdFrom, String subjectIdWhere) throws SecadminException;
	void deleteGroup(String shortName) throws SecadminException;
			
	public void writeLog(String currentUserName, String code, String message, BigDecimal audsid) throws SecadminException;
			
	public void writeLogUserRegister(String applicationName, String code, String message, BigDecimal audsid) throws SecadminException;
			
	/**
	 * Two overloads, one of which adds the isApple flag.
	 */
	SecurityDomainEntry getSecurityDomainEntry(final String applicationName, final boolean isApple, final String domainName) throws SecadminException;
	SecurityDomainEntry getSecurityDomainEntry(final String applicationName, final String domainName) throws SecadminException;
	boolean isAppUserExists(String applicationName, String userName, final String domainName) throws SecadminException;
	boolean isUserExists(String userName, String osUser, final String domainName) throws SecadminException;
	void setUserSecurityDomain(String userLogin, String domainNameName) throws SecadminException;
	void clearDomainUadminPriviligies(String domainName) throws SecadminException;
	/**
	 * revokeAllRights takes only the subject, while each delete below it also takes one method,
	 * criteria, transition or class id.
	 */
	void revokeAllRights(String subjectId) throws SecadminException ;
	void deleteTransitionRights(String subjectId, String methodId) throws SecadminException ;
	void deleteCriteriaRights(String subjectId, String methodId) throws SecadminException ;
	void deleteMethodRights(String subjectId, String methodId) throws SecadminException ;
	void deleteClassRights(String subjectId, String classId) throws SecadminException ;
	/**
	 * Object rights with an explicit object id are keyed by subject, object and class; only the
	 * add also takes an access group.
	 */
	boolean hasObjectRightsEx(String subjectId, String objectId, String classId) throws SecadminException;
	void addObjectRightsEx(String subjectId, String objectId, String classId, String accessGroup) throws SecadminException;
	void deleteObjectRightsEx(String subjectId, String objectId, String classId) throws SecadminException;
	/**
	 * All three rule operations share one signature. In Core1UadmDao addRule cuts the value to
	 * 4000 characters and deleteRule binds only the class and user.
	 */
	boolean hasRule(String classId, String username, String attributeId, String attributeValue, Integer attributeLevel, String accessGroup) throws SecadminException;
	void addRule(String classId, String username, String attributeId, String attributeValue, Integer attributeLevel, String accessGroup) throws SecadminException;
	void deleteRule(String classId, String username, String attributeId, String attributeValue, Integer attributeLevel, String accessGroup) throws SecadminException;
	/**
	 * objectIdList carries the object ids in one string, unlike the per-object methods above.
	 */
	void setObjectRightList(String subjectId, String classId, String objectIdList, boolean isAllowNotIntersect, Function<String, String> mapper) throws SecadminException;
	void deleteObjectRightList(String subjectId, String classId) throws SecadminException;
	/**
	 * In Core1UadmDao both call RULES.Set_Subj_Class_Rights; the delete form adds 'DELETE' as a
	 * third argument.
	 */
	void addObjectRights(String subjectId, String classId) throws SecadminException;
	void deleteObjectRights(String subjectId, String classId) throws SecadminException;
	void deleteObjectRightsByList(String subjectId, String classId) throws SecadminException;
	void addObjectRightsByList(String subjectId, String classId) throws SecadminException;
	Collection<MetaObjectRule> getObjectRules(String subjectId, String classId) throws SecadminException;
	void changeObjectRightsByRules(String subjectId) throws SecadminException;
	/**
	 * Class-level overloads of the checks above, without a method id; the criteria form keeps its
	 * select flag.
	 */
	boolean hasTransitionRights(String subjectId, String classId) throws SecadminException;
	boolean hasMethodRights(String subjectId, String classId) throws SecadminException;
	boolean hasCriteriaRights(String subjectId, String classId, Boolean isSelect) throws SecadminException;
	/**
	 * Each returns the ids of one member kind in the class for which the subject holds rights.
	 */
	Collection<String> getMethodsWithRightsByClass(String subjectId, String classId) throws SecadminException;
	Collection<String> getCriteriaWithRightsByClass(String subjectId, String classId) throws SecadminException;
	Collection<String> getTransitionsWithRightsByClass(String subjectId, String classId) throws SecadminException;
	void deleteCheckMethodRights(String subjectId, String classId) throws SecadminException;
	void deleteObjectRightsList(String subjectId, String classId) throws SecadminException;
	void deleteObjectRightsEx(String subjectId, String classId) throws SecadminException;
			
	/**
	 * Read-only listings of everything recorded for one subject, one collection per kind of right.
	 */
	Collection<MetaClassRights> getClassRights(String subjectId) throws SecadminException;
	Collection<MetaCriteriaRights> getCriteriaRights(String subjectId) throws SecadminException;
	Collection<MetaMethodRights> getMethodRights(String subjectId) throws SecadminException;
	Collection<MetaTransitionRights> getTransitionRights(String subjectId) throws SecadminException;
	Collection<MetaSubGroup> getGroupsIncludingGroup(String subjectId) throws SecadminException;
	Collection<MetaObjectRightEx> getMetaObjectRightEx(String subjectId) throws SecadminException;
	Collection<MetaObjectRule> getMetaObjectRules(String subjectId) throws SecadminException;
	Collection<MetaObjectRight> getMetaObjectRightsList(String subjectId) throws SecadminException;
	Set<String> getAllUniqueObjectRightsClassIds(String subjectId) throws SecadminException;
	/**
	 * isAllowNotIntersect matches the flag of the same name in setObjectRightList.
	 */
	boolean hasMetaObjectRight(String subjectId, String objectId, boolean isAllowNotIntersect) throws SecadminException;
	boolean getAllowMetaObjectRight(String subjectId, String objectId) throws SecadminException;

	/**
	 * A symmetric pair keyed by subject type, entity id and entity type.
	 */
	void deleteSubjectFromSubject(String subjectType, String entityId, String entityType) throws SecadminException;
	void insertSubjectToSubject(String subjectType, String entityId, String entityType) throws SecadminException;
	void fillUserid() throws SecadminException;
	long getNextUserid() throws SecadminException;
	/**
	 * Two overloads; the longer one also narrows by equalSubjectId.
	 */
	Collection<String> getTopLevelTemporaryUserRights(final String subjectId, final String equalSubjectId) throws SecadminException;
	Collection<String> getTopLevelTemporaryUserRights(final String subjectId) throws SecadminException;
	boolean hasIndirectly(String userId, String entityId) throws SecadminException;

	/**
	 * Maintains equivalence links: removal, owner replacement and lookups of the direct, owned,
	 * equal and whole hierarchy.
	 */
	void deleteSubjEqual(String subjectId, String equalSubjectId) throws SecadminException;
	int updateOwnerSubjEqual(String oldOwner, String newOwner, String equalSubjectId) throws SecadminException;
	void replaceOwnerSubjEqual(String oldOwner, String newOwner, String equalSubjectId) throws SecadminException;
	Set<SubjEqualEntry> getHierarchySubjEqual(String subjectId, String closeType) throws SecadminException;
	List<String> getDirectEqual(String subjectId, String subjectType, String equalSubjectType) throws SecadminException;
	Collection<IUser> geTemporaryUserRights(final String username) throws SecadminException;
	List<String> getOwnSubjEqual(String subjectId) throws SecadminException;
	List<String> getEqualSubjEqual(String subjectId) throws SecadminException;
	List<String> getSubjEqual(String subjectId) throws SecadminException;
	/**
	 * Core1UadmDao passes all five arguments unchanged to secadmin.SetObjRights.
	 */
	void setObjRights(String objectId, String subjectId, String sign, String accessGroup, String classId) throws SecadminException;
	/**
	 * Profiles and their properties: existence checks, removal of a profile, and creating, editing
	 * or deleting one property, which carries a value and a description.
	 */
	boolean isExistsProfile(String profileName) throws SecadminException;
	void removeProfile(String profileName) throws SecadminException;
	boolean isExistsProfileProperty(String profileName, String propertyName) throws SecadminException;
	void createProfileProperty(String profileName, String propertyName, String propertyValue, String description) throws SecadminException;
	void editProfileProperty(String profileName, String propertyName, String propertyValue, String description) throws SecadminException;
	void deleteProfileProperty(String profileName, String propertyName) throws SecadminException;
	Collection<IUser> getAllNonOracleUsers() throws SecadminException;

	/**
	 * Combines test(Connection) with get(), so a caller can test a connection against each factory
	 * and take the DAO from one that accepts it.
	 */
	interface UadminDaoFactory extends Predicate<Connection>, Supplier<IUadmDao> {}
}
