/*
 * Answers access-rights questions for a subject id by running named queries on the security DAO,
 * which is taken from the supplier on each call. Most checks bind string parameters, turn caching
 * off so each answer reflects the rights stored at that moment, cap the result at one row and
 * treat any returned row as a grant. Optional class or access-group arguments choose between query
 * variants. Two static JDBC helpers read group name mappings and a user's group memberships from a
 * connection the caller supplies.
 */
package ru.fentetec.platform.core.container.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.security.UserAccessChecker;
import ru.fentetec.platform.core.container.security.orm.ClassRights;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.hibernate.Query;

public abstract class AbstractSecurityDataAccess implements SecurityDataAccess {
    private Supplier<DAO> securityDaoSupplier;

    protected AbstractSecurityDataAccess(Supplier<DAO> securityDaoSupplier) {
        this.securityDaoSupplier = securityDaoSupplier;
    }

    protected DAO getSecurityDAO() {
        return securityDaoSupplier.get();
    }

    @Override
    public boolean checkClassAccessible(String classId, String subjectId, boolean onlyInMenu) {
        Query query = getSecurityDAO().getNamedQuery("CHECK_CLASS_RIGHTS");
        query.setString("CLASS_ID", classId);
        query.setString("SUBJECT_ID", subjectId);
        query.setCacheable(false);
        // Each row of this query is an array whose first element is the ClassRights entity, and
        // only the first row is read.
        Object[] obj = (Object[]) query.setMaxResults(1).uniqueResult();
        ClassRights classRights = null;
        if (obj != null) {
            classRights = (ClassRights) obj[0];
        }
        // No rights row means no access. With onlyInMenu false, any row grants access; with
        // onlyInMenu true, the class must also not be flagged as kept out of the menu. For
        // example, a row with that flag set gives true for onlyInMenu=false and false for
        // onlyInMenu=true.
        if (classRights == null) {
            return false;
        } else {
            return !onlyInMenu || !classRights.isNullSafeNotInMenu();
        }
    }

    @Override
    public boolean checkViewAccessible(String viewId, String classId, String subjectId) {
        Query query;
        // A null classId selects the variant without a class, so CLASS_ID is bound only in the
        // other branch.
        if (classId == null) {
            query = getSecurityDAO().getNamedQuery("CHECK_VIEW_RIGHTS_NO_CLASS");
        } else {
            query = getSecurityDAO().getNamedQuery("CHECK_VIEW_RIGHTS_WITH_CLASS");
            query.setString("CLASS_ID", classId);
        }
        query.setString("VIEW_ID", viewId);
        query.setString("SUBJECT_ID", subjectId);
        query.setCacheable(false);
        // The one-row cap keeps uniqueResult to a single row, and any row at all means the view is
        // accessible.
        return query.setMaxResults(1).uniqueResult() != null;
    }

    @Override
    public boolean checkRightsPropagation(String subjectFrom, String subjectTo) {
        // subjectFrom is bound as EQUALID and subjectTo as SUBJID, and any matching row counts as
        // propagation.
        Query query = getSecurityDAO().getNamedQuery("CHECK_RIGHTS_PROPAGATION");
        query.setCacheable(false);
        query.setString("EQUALID", subjectFrom);
        query.setString("SUBJID", subjectTo);
        return query.setMaxResults(1).uniqueResult() != null;
    }

    @Override
    public boolean checkPropertyPropogation(String subject, String property) {
        Query query = getSecurityDAO().getNamedQuery("USER_EQUALS");
        query.setString("SUBJID", subject);
        query.setCacheable(false);
        // Walks the users returned for the subject and stops at the first one that has the
        // property. Users whose properties are null are skipped before hasProperty is called, and
        // an empty result gives false.
        for (Object result : query.list()) {
            User res = (User) result;
            if ((res.getProperties() != null) && res.hasProperty(property)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkBelongGroupLocked(String groupId) {
        Query query = getSecurityDAO().getNamedQuery("CHECK_BELONGGROUP_LOCKED");
        query.setCacheable(false);
        query.setString("GROUPID", groupId);
        // True when the query finds any row for the group id.
        return query.setMaxResults(1).uniqueResult() != null;
    }

    @Override
    public boolean checkAddressAccessible(String address, String subjectId) {
        Query query = getSecurityDAO().getNamedQuery("CHECK_ADDRESS_RIGHTS");
        query.setString("SUBJECT_ID", subjectId);
        query.setString("ADDRESS", address);
        query.setCacheable(false);
        return query.setMaxResults(1).uniqueResult() != null;
    }

    @Override
    public boolean checkRefAccessible(String subjectId, String objectId, String rightClassId, String classId) {
        Query query;
        // classId selects the variant, while the subject, object and right-class ids are bound in
        // both.
        if (classId == null) {
            query = getSecurityDAO().getNamedQuery("CHECK_REF_ACCESSIBLE_NO_CLASS");
        } else {
            query = getSecurityDAO().getNamedQuery("CHECK_REF_ACCESSIBLE_WITH_CLASS");
            query.setString("CLASS_ID", classId);
        }
        query.setCacheable(false);
        query.setString("SUBJECT_ID", subjectId);
        query.setString("OBJECT_ID", objectId);
        query.setString("RCLASS_ID", rightClassId);
        return query.setMaxResults(1).uniqueResult() != null;
    }

    @Override
    public boolean checkObjAccessible(String subjectId, String objectId, String classId, String accessGroup) {
        Query query;
        // There are three variants: no class, class only, or class plus access group. accessGroup
        // matters only when classId is given; with a null classId it is ignored.
        if (classId == null) {
            query = getSecurityDAO().getNamedQuery("CHECK_OBJ_ACCESSIBLE_NO_CLASS");
        } else {
            if (accessGroup == null) {
                query = getSecurityDAO().getNamedQuery("CHECK_OBJ_ACCESSIBLE_WITH_CLASS");
            } else {
                query = getSecurityDAO().getNamedQuery("CHECK_OBJ_ACCESSIBLE_WITH_CLASS_AND_ACCESSGROUP");
                query.setString("ACCESS_GROUP", accessGroup);
            }
            query.setString("CLASS_ID", classId);
        }
        query.setString("SUBJECT_ID", subjectId);
        query.setString("OBJECT_ID", objectId);
        query.setCacheable(false);
        return query.setMaxResults(1).uniqueResult() != null;
    }

    @Override
    public boolean checkMethodAccessibleNoClass(String methodId, String subjectId) {
        Query query = getSecurityDAO().getNamedQuery("CHECK_METHOD_RIGHTS_NO_CLASS");
        query.setString("METHOD_ID", methodId);
        query.setString("SUBJECT_ID", subjectId);
        query.setCacheable(false);
        return query.setMaxResults(1).uniqueResult() != null;
    }

    @Override
    public boolean checkMethodAccessible(String methodId, String classId, String subjectId) {
        // classId is always bound here, and checkMethodAccessibleNoClass covers the case without a
        // class.
        Query query = getSecurityDAO().getNamedQuery("CHECK_METHOD_RIGHTS_WITH_CLASS");
        query.setString("CLASS_ID", classId);
        query.setString("METHOD_ID", methodId);
        query.setString("SUBJECT_ID", subjectId);
        query.setCacheable(false);
        return query.setMaxResults(1).uniqueResult() != null;
    }

    @Override
    public boolean checkTransitionAccessible(String transitionId, String classId, String subjectId) {
        Query query = getSecurityDAO().getNamedQuery("CHECK_TRANSITION_RIGHTS");
        query.setString("TRANSITION_ID", transitionId);
        query.setString("CLASS_ID", classId);
        query.setString("SUBJECT_ID", subjectId);
        query.setCacheable(false);
        return query.setMaxResults(1).uniqueResult() != null;
    }

    @Override
    public List<String> getAccessibleCheckMethodIds(String subjectId, String methodId) {
        Query query = getSecurityDAO().getNamedQuery("GET_ACCESSIBLE_CHECK_METHODS");
        query.setString("SUBJECT_ID", subjectId);
        query.setString("METHOD_ID", methodId);
        query.setCacheable(false);
        // Returns the full id list with no row cap and no caching.
        return query.list();
    }

    @Override
    public boolean checkUserAllowed(User user, boolean allowUAdmin) {
        // Passes the database owner name from the global settings, read at call time, to a new
        // UserAccessChecker.
        return new UserAccessChecker().checkUserAllowed(user, allowUAdmin, GlobalSettings.get().getDbOwnerName());
    }

    /**
     * Maps each group's OS name to its security group name for every USERS row of type G. The
     * connection belongs to the caller and is not closed here.
     */
    protected static Map<String, String> getGroups(Connection conn) throws SQLException {
        Map<String, String> groups = new HashMap<>();
        ResultSet set = null;
        PreparedStatement statement = null;
        try {
            // The $$$ marker goes through JDBCUtil.replaceOwner before the statement is prepared.
            String sql = "SELECT USERNAME, OS_USER AS OS_USER FROM $$$.USERS WHERE TYPE='G'";
            statement = conn.prepareStatement(JDBCUtil.replaceOwner(sql));
            set = statement.executeQuery();
            while (set.next()) {
                String secGroup = set.getString("USERNAME");
                String adGroup = set.getString("OS_USER");
                // A group without an OS name uses its own name as the key. When two groups share a
                // key, the first row read keeps it; e.g. rows (ADMINS, null) then (OPS, ADMINS)
                // leave ADMINS mapped to ADMINS.
                if (adGroup == null || adGroup.isEmpty()) {
                    adGroup = secGroup;
                }
                if (!groups.containsKey(adGroup)) {
                    groups.put(adGroup, secGroup);
                }
            }
        } finally {
            // Closing in finally releases the result set and the statement even when the query
            // throws.
            JDBCUtil.closeQuietly(set);
            JDBCUtil.closeQuietly(statement);
        }
        return groups;
    }

    /**
     * Lists the usernames of users and groups that the given user is equated to through
     * SUBJ_EQUAL, where the owner is the user itself or a user of type U. The user itself is
     * excluded, as are DELETED and TO_DELETE entries and entries whose properties contain
     * '|KERNEL'.
     */
    protected static List<String> getUserGroups(Connection conn, String username) throws SQLException {
        List<String> userGroups = new ArrayList<>();
        ResultSet set = null;
        PreparedStatement statement = null;
        try {
            String sql = "select u.username from $$$.users u, $$$.subj_equal se "
                    + "where (se.subj_id = se.owner_id"
                    + " or se.owner_id=(select username from $$$.users where username=se.owner_id and type='U'))"
                    + "and se.equal_id = u.username and se.subj_Id = ? "
                    + "and se.subj_id <> se.equal_id "
                    + "and coalesce(u.lock_status, ' ') not in ('DELETED', 'TO_DELETE') "
                    + "and u.type in ('U', 'G') "
                    + "and instr(coalesce(u.properties, '|'), '|KERNEL') = 0";
            statement = conn.prepareStatement(JDBCUtil.replaceOwner(sql));
            // The username is bound as a parameter and matched against subj_id.
            statement.setString(1, username);
            set = statement.executeQuery();
            while (set.next()) {
                userGroups.add(set.getString("USERNAME"));
            }
        } finally {
            JDBCUtil.closeQuietly(set);
            JDBCUtil.closeQuietly(statement);
        }
        return userGroups;
    }
}
