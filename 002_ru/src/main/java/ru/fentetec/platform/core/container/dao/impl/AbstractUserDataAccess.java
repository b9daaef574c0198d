/*
 * Looks up User records and their domains through a DAO taken from the supplier on each call.
 * Users are found by name as identifier, by OS domain and user, by certificate subject and issuer,
 * or by key id through a named query. Certificate lookups reuse the OS user and OS domain columns.
 * checkLockStatus reads the lock status with plain JDBC on the DAO's current connection while
 * session initialization is switched off.
 */
package ru.fentetec.platform.core.container.dao.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.container.dao.DAOUtils;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.security.orm.Domain;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.hibernate.Query;

public abstract class AbstractUserDataAccess implements UserDataAccess {
    
    private Supplier<DAO> daoSupplier;

    protected AbstractUserDataAccess(Supplier<DAO> daoSupplier) {
        this.daoSupplier = daoSupplier;
    }

        
    @Override
    public User getUserByName(String userName) {
        return DAOUtils.getById(daoSupplier.get(), User.class, userName);
    }
            
    @Override
    public User getUserByOS(String osDomain, String osUser, boolean caseSensitive) {
        DAO dao = daoSupplier.get();
        Query query;
        // When caseSensitive is false, both columns and parameters are upper-cased, so a domain of
        // 'dom' matches a stored 'DOM'.
        if (caseSensitive) {
            query = dao.createQuery("from User u where u.osDomain = :OS_DOMAIN and u.osUser = :OS_USER");
        } else {
            query = dao.createQuery("from User u where upper(u.osDomain) = upper(:OS_DOMAIN) and upper(u.osUser) = upper(:OS_USER)");
        }
        query.setString("OS_DOMAIN", osDomain);
        query.setString("OS_USER", osUser);
        query.setCacheable(false);
        User user = (User) query.uniqueResult();
        if (user != null) {
            user.getId();
        }
        return user;
    }

    @Override
    public User getUserByCert(String subjectDN, String issuerDN) {
        // The subject DN is matched against osUser and the issuer DN against osDomain, both
        // compared exactly.
        Query query = daoSupplier.get().createQuery("from User u where u.osUser = :OS_USER and u.osDomain = :OS_DOMAIN");
        query.setString("OS_USER", subjectDN);
        query.setString("OS_DOMAIN", issuerDN);
        query.setCacheable(false);
        return (User) query.uniqueResult();
    }    

    @Override
    public User getEdocUser(String keyId) {
        Query query = daoSupplier.get().getNamedQuery("EDOC_USER_GET");
        query.setString("KEY_ID", keyId);
        query.setCacheable(false);
        return (User) query.uniqueResult();
    }
    
    @Override
    public boolean checkLockStatus(User user, Predicate<String> checker) {
        PreparedStatement ps = null;
        InitSessionLevel initializationLevel = null;
        try {
            // Saves the current required initialization level, then switches initialization off
            // before the connection is used. The finally block restores the saved level even when
            // the query fails, so later connections get their earlier level back.
            initializationLevel = ConnectionService.get().getRequiredInitializationLevel();
            ConnectionService.get().setRequiredInitializationLevel(InitSessionLevel.WITHOUT_INITIALIZATION);
            ps = daoSupplier.get().getCurrentConnection().prepareStatement("select LOCK_STATUS from USERS where NAME = ?");
            ps.setString(1, user.getUserName());
            ResultSet rs = ps.executeQuery();
            // A user with no row gives false. Otherwise the checker decides on the LOCK_STATUS
            // value, which may be null.
            if (!rs.next()) return false;
            return checker.test(rs.getString("LOCK_STATUS"));
        } catch (SQLException e) {
            // SQL errors are rethrown unchecked, with the original exception as the cause.
            throw new RuntimeException(e);
        } finally {
            ConnectionService.get().setRequiredInitializationLevel(initializationLevel);
            JDBCUtil.closeQuietly(ps);
        }
    }

    @Override
    public List<Domain> getUserDomains(User user) {
        List<Domain> list = DAOUtils.getElements(daoSupplier.get(), "USER_DOMAINS", true, "UID", user.getUserName());
        // Never returns null: a null result from DAOUtils.getElements becomes an empty list.
        return list != null ? list : new ArrayList<>();
    }
}
