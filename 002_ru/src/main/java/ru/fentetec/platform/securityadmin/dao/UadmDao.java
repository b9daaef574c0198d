/*
 * Data-access layer for security administration. It reads and writes accounts and groups in users,
 * per-subject rights in the class, method, criteria, transition and object-rights tables, trust
 * links in subj_equal, security-domain entries, audit diaries and profiles. Every method builds a
 * new SqlCursor on the shared connection field, so setConnection must run before any other call.
 * Each call follows the same sequence: prepare, bind by 1-based index, open(true) for queries or
 * open(false) for statements, then close. Most read methods turn a NO_DATA_FOUND SecadminException
 * into false, null or an empty collection. Paged listings pass through the public
 * getUsers/getGroups checks into the private getUsers, which builds a windowed query.
 */
package ru.fentetec.platform.securityadmin.dao;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import ru.fentetec.platform.core.model.MetaClassRights;
import ru.fentetec.platform.core.model.MetaCriteriaRights;
import ru.fentetec.platform.core.model.MetaMethodRights;
import ru.fentetec.platform.core.model.MetaObjectRight;
import ru.fentetec.platform.core.model.MetaObjectRightEx;
import ru.fentetec.platform.core.model.MetaObjectRule;
import ru.fentetec.platform.core.model.MetaSubGroup;
import ru.fentetec.platform.core.model.MetaTransitionRights;
import ru.fentetec.platform.securityadmin.Messages;
import ru.fentetec.platform.securityadmin.SecadminException;
import ru.fentetec.platform.securityadmin.model.IUser;
import ru.fentetec.platform.securityadmin.model.SecurityDomainEntry;
import ru.fentetec.platform.securityadmin.model.SubjEqualEntry;
import ru.fentetec.platform.securityadmin.model.SubjectType;
import ru.fentetec.platform.securityadmin.model.UserImpl;
import ru.fentetec.platform.securityadmin.model.UserLockStatus;
import ru.fentetec.platform.securityadmin.utils.FilterClauseBuilder;
import ru.fentetec.platform.securityadmin.utils.RowPerPageLimits;
import ru.fentetec.platform.securityadmin.utils.clausebuilder.Glue;

/**
 * Stateless apart from the connection field, so one instance can serve several calls in sequence
 * as long as they share that connection. Every write runs on the connection as given; nothing here
 * commits or rolls back.
 */
public class UadmDao implements IUadmDao {

    /**
     * Whitelist for sortBy, which is pasted into the ORDER BY text rather than bound. The names
     * are the aliases given in the inner select of the private getUsers (u.name as fullname,
     * u.username as shortname, Lock_Status), so any new sortable column needs a matching alias
     * there.
     */
    private static final Set<String> SORT_USER_COLUMN = new HashSet<>(Arrays.asList("fullname", "shortname", "lock_status"));
    /**
     * Whitelist for orderType, which is also spliced into SQL text. The check lower-cases the
     * input first, so "DESC" and "Asc" both pass, but "descending" is rejected.
     */
    private static final Set<String> ORDER_TYPE_COLUMNS = new HashSet<>(Arrays.asList("asc", "desc"));
    /**
     * Identifier shape accepted for a column name in isAppUserExists: a letter or underscore
     * first, then letters, digits, '_', '$' or '#'. "user_name" and "login$1" match; "a b", "x;y"
     * and "1col" do not.
     */
    private static final Pattern SIMPLE_IDENTIFIER = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_$#]*");

    /**
     * Shared by every SqlCursor this class creates; it stays null until setConnection is called.
     * It is protected so subclasses can reuse the same connection.
     */
    protected Connection connection;

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Normalises the name before lookup: null becomes "", then it is trimmed and upper-cased, so "
     * ivanov " is looked up as "IVANOV". An empty result makes the private getUser return null
     * without a query. The empty extra clause means any subject type, user or group, can match.
     */
    public IUser getUser(String shortName) throws SecadminException {
        return getUser(Strings.nullToEmpty(shortName).trim().toUpperCase(), "");
    }

    /**
     * Unpaged list of every account of type 'U', sorted by lower(fullname) ascending through the
     * private one-argument overload.
     */
    public Collection<IUser> getUsers() throws SecadminException {
        return getUsers(" where type = 'U'");
    }

    /**
     * Paged and searchable list of users. The sort column and direction are checked before any SQL
     * is built, because both end up as plain text in the query; an invalid or null value throws a
     * SecadminException with the offending value. The row bounds come from RowPerPageLimits and
     * are bound as parameters later.
     */
    public Collection<IUser> getUsers(Integer page, Integer size, List<String> searchFields, String searchText, String sortBy, String orderType, Glue additionalClauses) throws SecadminException {
        Integer from = RowPerPageLimits.from(page, size);
        Integer to = RowPerPageLimits.to(page, size);

        final boolean haveSortColumn = sortBy != null && SORT_USER_COLUMN.contains(sortBy.toLowerCase(Locale.ROOT));
        if (!haveSortColumn) {
            throw new SecadminException(String.format(Messages.Secadmin_WrongField, sortBy));
        }
        final boolean validOrderType = orderType != null && ORDER_TYPE_COLUMNS.contains(orderType.toLowerCase(Locale.ROOT));
        if (!validOrderType) {
            throw new SecadminException(String.format(Messages.Secadmin_WrongOrderSort, orderType));
        }

        // The clause starts with "where" because the private getUsers appends " and (filter)" to
        // it. With additionalClauses null it becomes "where type = 'U' and 1 = 1", which keeps the
        // AND chain valid.
        String clause = String.format("where type = 'U' and %s", additionalClauses == null ? "1 = 1" : additionalClauses.build());

        return getUsers(searchFields, searchText, sortBy, orderType, from, to, clause);
    }

    /**
     * Выборка пользователей для отчета сведений по лицензии
     *
     * @return пользователи АС (без KERNEL, не удалённые и не заблокированные)
     */
    public Collection<IUser> getUsers4License() throws SecadminException {
        // nvl maps a null properties value to '|', and instr then finds no '|KERNEL', so accounts
        // without properties stay in the list. A null lock_status counts as not locked.
        String where = " where type = 'U' and instr(nvl(properties, '|'), '|KERNEL')= 0 and (lock_status is null or lock_status not in ('DELETED', 'LOCKED'))";
        return getUsers(where);
    }

    /**
     * The left join to sys.all_users combined with "sys.username is null" keeps only accounts that
     * have no database-level user of the same name. The filter drops DELETED, TO_DELETE, LOCKED
     * and TO_UNLOCK case-insensitively through upper(), and also drops KERNEL and SESSION
     * properties. Only five fields of each UserImpl are filled; type, dates and lock data stay
     * unset.
     */
    public Collection<IUser> getAllNonOracleUsers() throws SecadminException {
        // Выбираем все НЕ Oracle-овские учетные записи
        SqlCursor sql = new SqlCursor(this.connection);
        // The joins to sec_domain_entries and security_domains add no selected columns. Rows are
        // ordered by lower(u.username), so the order ignores case.
        String query = "select u.name, u.username, u.properties, u.os_domain, u.os_user from users u\r\n       left join sys.all_users sys on sys.username = u.username\r\n       left join sec_domain_entries sde on u.username = sde.user_id\r\n       left join security_domains d on d.id = sde.domain_id\r\n       where u.type is not null and u.type = 'U'\r\n       and not upper(nvl(u.lock_status, '*')) in ('DELETED', 'TO_DELETE', 'LOCKED', 'TO_UNLOCK')\r\n       and instr(nvl(u.properties, '|'), '|KERNEL') = 0\r\n       and instr(nvl(u.properties, '|'), '|SESSION') = 0  and sys.username is null\r\n\t\torder by Lower(u.username) ";
        sql.prepare(query);
        sql.open(true);
        try {
            List<IUser> result = new ArrayList<IUser>();
            while (sql.fetch()) {
                UserImpl user = new UserImpl();
                user.setFullName(sql.getString(1));
                user.setShortName(sql.getString(2));
                user.setProperties(sql.getString(3));
                user.setOsDomain(sql.getString(4));
                user.setOsUser(sql.getString(5));
                result.add(user);
            }
            return result;
        } finally {
            sql.close(); //чтобы не забыть закрыть курсор
        }
    }

    /**
     * Same name normalisation as getUser, restricted to groups. nvl(instr(properties,'|KERNEL'),0)
     * = 0 keeps groups whose properties are null, because instr on null yields null and nvl turns
     * that into 0.
     */
    public IUser getGroup(String shortName) throws SecadminException {
        return getUser(Strings.nullToEmpty(shortName).trim().toUpperCase(),
                " and type = 'G' and nvl(instr(properties, '|KERNEL'), 0) = 0");
    }

    /**
     * Unpaged list of non-KERNEL groups sorted by lower(fullname) ascending.
     */
    public Collection<IUser> getGroups() throws SecadminException {
        return getUsers(" where type = 'G' and nvl(instr(properties, '|KERNEL'), 0) = 0");
    }

    /**
     * Group counterpart of the paged getUsers. It applies the same whitelist checks, and its base
     * clause keeps type 'G' and drops KERNEL groups before any extra clauses or search filter are
     * applied.
     */
    public Collection<IUser> getGroups(Integer page, Integer size, List<String> searchFields, String searchText, String sortBy, String orderType, Glue additionalClauses) throws SecadminException {
        Integer from = RowPerPageLimits.from(page, size);
        Integer to = RowPerPageLimits.to(page, size);

        final boolean haveSortColumn = sortBy != null && SORT_USER_COLUMN.contains(sortBy.toLowerCase(Locale.ROOT));
        if (!haveSortColumn) {
            throw new SecadminException(String.format(Messages.Secadmin_WrongField, sortBy));
        }
        final boolean validOrderType = orderType != null && ORDER_TYPE_COLUMNS.contains(orderType.toLowerCase(Locale.ROOT));
        if (!validOrderType) {
            throw new SecadminException(String.format(Messages.Secadmin_WrongOrderSort, orderType));
        }

        String clause = String.format("where type = 'G' and nvl(instr(properties, '|KERNEL'), 0) = 0 and %s", additionalClauses == null ? "1 = 1" : additionalClauses.build());

        return getUsers(searchFields, searchText, sortBy, orderType, from, to, clause);
    }

    /**
     * Creation takes three steps in order. First fillUserid gives a sequence id to any existing
     * row that lacks one. Then getNextUserid draws a fresh value for the new row. Finally a
     * self-link (username, username, username) is inserted into subj_equal. The trust queries
     * depend on that self-link: addSubjEqual and setOwnerEqual join through rows whose subj_id or
     * equal_id is the subject itself.
     */
    public void createUser(String username, String fullname, SubjectType userType, String properties, String osUser, String osDomain, String description, String currentUser) throws SecadminException {
        fillUserid();
        long id = getNextUserid();
        SqlCursor sql = new SqlCursor(connection);
        // created comes from the database clock (current_timestamp), not from the JVM. The
        // SubjectType enum is stored through its converter's column code.
        sql.prepare("insert into users (username, name, type, properties, userid, created, user_created, os_user, os_domain, description) values(?, ?, ?, ?, ?, current_timestamp, ?, ?, ?, ?)");
        sql.setString(1, username);
        sql.setString(2, fullname);
        sql.setString(3, SubjectType.SubjectTypeConverter.convertToDatabaseColumn(userType));
        sql.setString(4, properties);
        sql.setLong(5, id);
        sql.setString(6, currentUser);
        sql.setString(7, osUser);
        sql.setString(8, osDomain);
        sql.setString(9, description);
        sql.open(false);
        sql.close();

        insertSubjectToSubject(username, username, username);
    }

    /**
     * Overwrites all five editable columns with the values given, so a null argument clears that
     * column. Type, lock data and userid are untouched. If the username does not exist, no row
     * changes and nothing signals it.
     */
    public void editUser(String username, String fullname, String properties, String osUser, String osDomain, String description) throws SecadminException {
        SqlCursor sql = new SqlCursor(connection);
        sql.prepare("update users set name = ?, properties = ?, os_user = ?, os_domain = ?, description = ? where username = ?");
        sql.setString(1, fullname);
        sql.setString(2, properties);
        sql.setString(3, osUser);
        sql.setString(4, osDomain);
        sql.setString(5, description);
        sql.setString(6, username);
        sql.open(false);
        sql.close();
    }

    /**
     * Each matching row draws its own nextval from app.seq_id, so rows with a null userid get
     * distinct ids. Rows that already have a userid keep it.
     */
    public void fillUserid() throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("update users set userid = nextval('app.seq_id') where userid is null");
        sql.open(false);
        sql.close();
    }

    /**
     * Every call consumes one value of app.seq_id, even when the caller does not use it.
     */
    public long getNextUserid() throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("select nextval('app.seq_id')");
        sql.open(true);
        try {
            sql.fetchExactlyOne();
            return sql.getLong(1);
        } finally {
            sql.close();
        }
    }

    /**
     * Returns null for a null or empty name, "" when the user has no domain entry, and otherwise a
     * domain_id. With FETCH FIRST ROW ONLY and no ORDER BY, a user with several entries gets
     * whichever row the database returns first.
     */
    public String getUserDomain(String username) throws SecadminException {
        if (Strings.isNullOrEmpty(username)) {
            return null;
        }

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select domain_id from sec_domain_entries where user_id = ? FETCH FIRST ROW ONLY");
            sql.setString(1, username);
            sql.open(true);
            try {
                if (!sql.fetch()) {
                    return "";
                }
                return sql.getString(1);
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return "";
            }
            throw e;
        }
    }

    /**
     * Возвращает признак наличия доступа к классу-объекту
     *
     * @param username - имя пользователя-владельца
     * @param classId  - метакласс-объект
     * @return признак наличия
     */
    public boolean hasClassRights(String username, String classId) throws SecadminException {
        // Empty or null arguments short-circuit to false without touching the database.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(classId)) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select '1' from Class_Rights where Subj_Id = ? and Obj_Id = ?");
            sql.setString(1, username);
            sql.setString(2, classId);
            sql.open(true);
            try {
                // Reaching the next line means the cursor produced a row. When there is none, the
                // catch below turns NO_DATA_FOUND into false, and any other error is rethrown.
                sql.fetchExactlyOne();
                return true;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Null or empty subject or class makes this a silent no-op. An empty notInMenu is stored as
     * "0".
     */
    public void addClassRights(String username, String classId, String notInMenu) throws SecadminException {
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(classId)) {
            return;
        }
        String vNotInMenu = notInMenu;
        if (Strings.isNullOrEmpty(vNotInMenu)) {
            vNotInMenu = "0";
        }
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("insert into Class_Rights (Subj_Id, Obj_Id, Not_In_Menu) values(?, ?, ?)");
        sql.setString(1, username);
        sql.setString(2, classId);
        sql.setString(3, vNotInMenu);
        sql.open(false);
        sql.close();
    }

    /**
     * Returns true only when the flag really changed. The "Not_In_Menu<>?" condition skips rows
     * already holding the value. For example, stored "0" with notInMenu "1" updates one row and
     * returns true, while stored "1" with "1" returns false. A null notInMenu makes the <>
     * comparison unknown, so no row matches and the result is false.
     */
    public boolean updateClassRights(String username, String classId, String notInMenu) throws SecadminException {
        int rowsUpdated = 0;
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("update Class_Rights set Not_In_Menu = nvl(?, Not_In_Menu) where Subj_Id = ? and Obj_Id = ? and Not_In_Menu<>?");
        sql.setString(1, notInMenu);
        sql.setString(2, username);
        sql.setString(3, classId);
        sql.setString(4, notInMenu);
        rowsUpdated = sql.openUpdate();
        sql.close();
        return rowsUpdated > 0;
    }

    /**
     * Removes only the class row; method, criteria and transition rights for that class are left
     * in place.
     */
    public void deleteClassRights(String username, String classId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from Class_Rights where Subj_Id = ? and Obj_Id = ?");
        sql.setString(1, username);
        sql.setString(2, classId);
        sql.open(false);
        sql.close();
    }

    /**
     * Возвращает признак наличия доступа к методу-объекту
     *
     * @param username - имя пользователя-владельца
     * @param classId  - метакласс-класс
     * @param methodId - метод-объект класса
     * @return признак наличия
     */
    public boolean hasMethodRights(String username, String classId, String methodId) throws SecadminException {
        // Unlike the insert in addMethodRights, the bind order here is method id at 2 and class id
        // at 3, matching Obj_Id then Class_Id in the WHERE.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(methodId)) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select '1' from METHOD_RIGHTS where Subj_Id = ? and Obj_Id = ? and Class_Id = ?");
            sql.setString(1, username);
            sql.setString(2, methodId);
            sql.setString(3, classId);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return true;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Возвращает признак наличия доступа к классу-методу
     *
     * @param username - имя пользователя-владельца
     * @param classId  - метакласс-класс
     * @return признак наличия
     */
    public boolean hasMethodRights(String username, String classId) throws SecadminException {
        // Class-level variant: true when the subject holds a right on any method of the class.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(classId)) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select '1' from METHOD_RIGHTS where Subj_Id = ? and Class_Id = ?");
            sql.setString(1, username);
            sql.setString(2, classId);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return true;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Collects the method ids (Obj_Id) the subject may use in this class. The list is empty when
     * there are none, either from an empty fetch loop or from NO_DATA_FOUND.
     */
    public Collection<String> getMethodsWithRightsByClass(String username, String classId) throws SecadminException {
        List<String> result = new ArrayList<String>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select Obj_Id from METHOD_RIGHTS where Subj_Id = ? and Class_Id = ?");
            sql.setString(1, username);
            sql.setString(2, classId);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    result.add(sql.getString(1));
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * The column order is subj, obj, class, so the method id is bound second and the class id
     * third.
     */
    public void addMethodRights(String username, String classId, String methodId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("insert into method_rights (subj_id, obj_id, class_id) values (?, ?, ?)");
        sql.setString(1, username);
        sql.setString(2, methodId);
        sql.setString(3, classId);
        sql.open(false);
        sql.close();
    }

    /**
     * Matches on method id only, so a method id shared by several classes loses its rights in all
     * of them.
     */
    public void deleteMethodRights(String username, String methodId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from METHOD_RIGHTS where Subj_Id = ? and Obj_Id = ?");
        sql.setString(1, username);
        sql.setString(2, methodId);
        sql.open(false);
        sql.close();
    }

    /**
     * The subquery reads method_rights, so this must run before the subject's method rights for
     * the class are deleted. Otherwise no check rows will match.
     */
    public void deleteCheckMethodRights(String username, String classId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from CHECK_METHOD_RIGHTS where Subj_Id = ? and Method_Id " +
                "IN (select obj_id from method_rights where Subj_Id=? and Class_Id=?)");
        sql.setString(1, username);
        sql.setString(2, username);
        sql.setString(3, classId);
        sql.open(false);
        sql.close();
    }

    /**
     * Two SQL texts are needed because "implicit = null" never matches. A null implicit selects
     * only rows whose implicit is null, not rows with any value. true is stored as 'Y' and false
     * as 'N', so the fourth parameter is bound only when implicit is set.
     */
    public boolean hasCriteriaRights(String username, String classId, String criteriaId, Boolean implicit) throws SecadminException {
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(criteriaId)) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            if (implicit == null) {
                sql.prepare("select '1' from CRITERIA_RIGHTS where Subj_Id = ? and Obj_Id = ? and Class_Id = ? and implicit is null FETCH FIRST ROW ONLY");
            } else {
                sql.prepare("select '1' from CRITERIA_RIGHTS where Subj_Id = ? and Obj_Id = ? and Class_Id = ? and implicit = ? FETCH FIRST ROW ONLY");
            }
            sql.setString(1, username);
            sql.setString(2, criteriaId);
            sql.setString(3, classId);
            if (implicit != null) {
                sql.setString(4, implicit ? "Y" : "N");
            }
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return true;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Class-level form of the criteria check. The implicit flag selects the SQL variant and the
     * number of bound parameters the same way as in the four-argument overload.
     */
    public boolean hasCriteriaRights(String username, String classId, Boolean implicit) throws SecadminException {
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(classId)) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            if (implicit == null) {
                sql.prepare("select '1' from CRITERIA_RIGHTS where Subj_Id = ? and Class_Id = ? and implicit is null FETCH FIRST ROW ONLY");
            } else {
                sql.prepare("select '1' from CRITERIA_RIGHTS where Subj_Id = ? and Class_Id = ? and implicit = ? FETCH FIRST ROW ONLY");
            }
            sql.setString(1, username);
            sql.setString(2, classId);
            if (implicit != null) {
                sql.setString(3, implicit ? "Y" : "N");
            }
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return true;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * No implicit filter here, so criteria granted with 'Y', 'N' or null all appear.
     */
    public Collection<String> getCriteriaWithRightsByClass(String username, String classId) throws SecadminException {
        List<String> result = new ArrayList<String>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select Obj_Id from CRITERIA_RIGHTS where Subj_Id = ? and Class_Id = ?");
            sql.setString(1, username);
            sql.setString(2, classId);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    result.add(sql.getString(1));
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * The SQL column order is IMPLICIT, To_Printer, To_File, which differs from the parameter
     * order of the signature. A null flag becomes a literal null in the VALUES list, and paramNum
     * advances only for bound flags. For example, implicit=true, toFile=false, toPrinter=null
     * yields "values (?, ?, ?, ?, null, ?)" with 'Y' bound at 4 and '0' at 5.
     */
    public void addCriteriaRights(String username, String classId, String criteriaId, Boolean implicit, Boolean toFile, Boolean toPrinter) throws SecadminException {
        StringBuilder sqlText = new StringBuilder();
        sqlText.append("insert into CRITERIA_RIGHTS (SUBJ_ID, OBJ_ID, CLASS_ID, IMPLICIT, To_Printer, To_File) values (?, ?, ?, ");
        sqlText.append(implicit != null ? "?" : "null");
        sqlText.append(", ");
        sqlText.append(toPrinter != null ? "?" : "null");
        sqlText.append(", ");
        sqlText.append(toFile != null ? "?" : "null");
        sqlText.append(")");

        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare(sqlText.toString());
        int paramNum = 1;
        sql.setString(paramNum++, username);
        sql.setString(paramNum++, criteriaId);
        sql.setString(paramNum++, classId);
        if (implicit != null) {
            sql.setString(paramNum++, implicit ? "Y" : "N");
        }
        if (toPrinter != null) {
            sql.setString(paramNum++, toPrinter ? "1" : "0");
        }
        if (toFile != null) {
            sql.setString(paramNum, toFile ? "1" : "0");
        }
        sql.open(false);
        sql.close();
    }

    /**
     * Removes the criteria for the subject in every class and for every implicit value.
     */
    public void deleteCriteriaRights(String username, String criteriaId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from CRITERIA_RIGHTS where Subj_Id = ? and Obj_Id = ?");
        sql.setString(1, username);
        sql.setString(2, criteriaId);
        sql.open(false);
        sql.close();
    }

    /**
     * Returns false without a query when there is nothing to set. Otherwise it returns true once
     * the statement runs, even if no row matched. Only the non-null flags appear in SET. For
     * example, toFile=true, toPrinter=null, implicit=null builds "set To_File = ? where ... and
     * implicit is null", with '1', username, criteriaId and classId bound at 1 to 4.
     */
    public boolean updateCriteriaRights(String username, String classId, String criteriaId, Boolean implicit, Boolean toFile, Boolean toPrinter) throws SecadminException {
        if (toFile == null && toPrinter == null) {
            return false;
        }
        StringBuilder sqlText = new StringBuilder();
        sqlText.append("update CRITERIA_RIGHTS set");
        if (toFile != null) {
            sqlText.append(" To_File = ?");
        }
        if (toPrinter != null) {
            // The comma is needed only when both assignments are present.
            if (toFile != null) {
                sqlText.append(",");
            }
            sqlText.append(" To_Printer = ?");
        }
        sqlText.append(" where Subj_Id = ? and Obj_Id = ? and Class_Id = ? and implicit ");
        if (implicit == null) {
            sqlText.append("is null");
        } else {
            sqlText.append("= ?");
        }
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare(sqlText.toString());
        int paramNum = 1;
        if (toFile != null) {
            sql.setString(paramNum++, toFile ? "1" : "0");
        }
        if (toPrinter != null) {
            sql.setString(paramNum++, toPrinter ? "1" : "0");
        }
        sql.setString(paramNum++, username);
        sql.setString(paramNum++, criteriaId);
        sql.setString(paramNum++, classId);
        if (implicit != null) {
            sql.setString(paramNum, implicit ? "Y" : "N");
        }
        sql.open(false);
        sql.close();
        return true;
    }

    /**
     * Возвращает признак наличия доступа к транзишену
     *
     * @param username     - имя пользователя-владельца
     * @param classId      - метакласс-класс
     * @param transitionId - транзишен
     * @return признак наличия
     */
    public boolean hasTransitionRights(String username, String classId, String transitionId) throws SecadminException {
        // Transition counterpart of hasMethodRights: the transition id is bound as Obj_Id at 2 and
        // the class at 3.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(transitionId)) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select '1' from TRANSITION_RIGHTS where Subj_Id = ? and Obj_Id = ? and Class_Id = ?");
            sql.setString(1, username);
            sql.setString(2, transitionId);
            sql.setString(3, classId);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return true;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Возвращает признак наличия доступа к транзишену
     *
     * @param username - имя пользователя-владельца
     * @param classId  - метакласс
     * @return признак наличия
     */
    public boolean hasTransitionRights(String username, String classId) throws SecadminException {
        // True when the subject holds a right on any transition of the class.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(classId)) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select '1' from TRANSITION_RIGHTS where Subj_Id = ? and Class_Id = ?");
            sql.setString(1, username);
            sql.setString(2, classId);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return true;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Returns the transition ids the subject holds in this class, or an empty list when there are
     * none.
     */
    public Collection<String> getTransitionsWithRightsByClass(String username, String classId) throws SecadminException {
        List<String> result = new ArrayList<String>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select Obj_Id from TRANSITION_RIGHTS where Subj_Id = ? and Class_Id = ?");
            sql.setString(1, username);
            sql.setString(2, classId);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    result.add(sql.getString(1));
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * As with methods, the transition id goes into OBJ_ID and the class into CLASS_ID.
     */
    public void addTransitionRights(String username, String classId, String transitionId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("insert into TRANSITION_RIGHTS (SUBJ_ID, OBJ_ID, CLASS_ID) values(?, ?, ?)");
        sql.setString(1, username);
        sql.setString(2, transitionId);
        sql.setString(3, classId);
        sql.open(false);
        sql.close();
    }

    /**
     * Matches on transition id only, across all classes.
     */
    public void deleteTransitionRights(String username, String transitionId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from TRANSITION_RIGHTS where Subj_Id = ? and Obj_Id = ?");
        sql.setString(1, username);
        sql.setString(2, transitionId);
        sql.open(false);
        sql.close();
    }

    /**
     * whereClause is appended directly after "u.username = ?", so it must be empty or begin with a
     * space and "and", as getUser and getGroup pass. Columns are read by position 1 to 14 in the
     * order of the select list, so adding or moving a column means renumbering the getters below.
     */
    private IUser getUser(String shortName, String whereClause) throws SecadminException {
        if (Strings.isNullOrEmpty(shortName)) {
            return null;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            String query = "select u.name,\r\n       u.username,\r\n       u.type,\r\n       u.properties,\r\n       u.date_lock,\r\n       u.date_unlock,\r\n       u.created,\r\n       u.user_created,\r\n       u.os_domain,\r\n       u.os_user,\r\n       u.description,\r\n       u.user_locked,\r\n       u.userid,\r\n       u.Lock_Status\r\n  from users u\r\n where u.username = ?" + whereClause;
            sql.prepare(query);
            sql.setString(1, shortName);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                UserImpl user = new UserImpl();
                user.setFullName(sql.getString(1));
                user.setShortName(sql.getString(2));
                // The type and lock-status codes go through the enum converters; the mapping of
                // unknown codes is up to those converters.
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
                return user;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Defaults: no search fields, order by lower(fullname) ascending, and row numbers from 1 up to
     * but not including Integer.MAX_VALUE. The whereClause must start with "where", because the
     * core method appends " and (...)".
     */
    private Collection<IUser> getUsers(String whereClause) throws SecadminException {
        return getUsers(Collections.emptyList(), "", "fullname", "asc", 1, Integer.MAX_VALUE, whereClause);
    }

    /**
     * Builds a three-level query. The innermost select renames columns (fullname, shortname) and
     * computes trust. The middle level applies the filter, numbers rows with row_number() over the
     * sort, and counts the filtered rows with count(*) over (partition by 1). The outer level
     * keeps row numbers in [from, to), so from 11 and to 21 return rows 11 to 20. total_rows is
     * the count before paging.
     */
    private Collection<IUser> getUsers(List<String> searchFields, String searchText, String sortBy, String orderType, Integer from, Integer to, String additionalClause) throws SecadminException {
        try {
            int statementIndex = 1;
            // The loop below binds one parameter per search field, so the clause must hold exactly
            // one "?" per entry of searchFields. When no filter comes back, "1 = 1" keeps the
            // parenthesised AND valid.
            String filterClause = FilterClauseBuilder.getFilterClause(searchFields, "?");
            String whereClause = String.format("%s and (%s)", additionalClause, Strings.isNullOrEmpty(filterClause) ? "1 = 1" : filterClause);
            // sortBy and orderType are pasted in as text; the public callers have already checked
            // them against the whitelists. The same ORDER BY appears in the window, in the middle
            // select and at the end, so the final rows come back in page order.
            String orderClause = String.format(" order by lower(%s) %s", sortBy, orderType);
            String limitClause = "where row_number >= ? and row_number < ?";

            SqlCursor sql = new SqlCursor(this.connection);
            // trust counts subj_equal rows where this user is the subject, is not the owner, and
            // the equal is the owner. In other words, it counts links granted by someone else.
            String query = "select u.* from (\r\n    select\r\n        u.*,\r\n        row_number() over (" + orderClause + ") AS row_number,\r\n        count(*) over (partition by 1) AS total_rows\r\n    from (\r\n        select u.name as fullname,\r\n            u.username as shortname,\r\n            u.type,\r\n            u.properties,\r\n            u.date_lock,\r\n            u.date_unlock,\r\n            u.created,\r\n            u.user_created,\r\n            u.os_domain,\r\n            u.os_user,\r\n            u.description,\r\n            u.user_locked,\r\n            u.userid,\r\n            u.Lock_Status,\r\n            nvl((SELECT count(1) FROM subj_equal se WHERE se.subj_id = u.username AND se.subj_id <> se.owner_id AND se.equal_id = se.owner_id), 0) as trust\r\n        from users u\r\n    ) u\r\n    " + whereClause + "\r\n    " + orderClause + "\r\n) u\r\n" + limitClause + orderClause;
            sql.prepare(query);
            // The search text is lower-cased and wrapped in % for each field. For example, "Ivan"
            // becomes "%ivan%" for every field; the field name itself is used only by
            // FilterClauseBuilder.
            for (String field : searchFields) {
                sql.setString(statementIndex++, "%" + searchText.toLowerCase(Locale.ROOT) + "%");
            }
            // The page bounds are bound after the search values because the limit clause comes
            // last in the query text; placeholder order must follow text order.
            sql.setInteger(statementIndex++, from);
            sql.setInteger(statementIndex++, to);
            sql.open(true);
            try {
                List<IUser> result = new ArrayList<IUser>();
                while (sql.fetch()) {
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
                    // Columns 15 to 17 are the computed trust, row_number and total_rows. Any
                    // trust count above zero marks the user as trusted.
                    user.setTrust(sql.getInteger(15) > 0);
                    user.setRowNumber(sql.getInteger(16));
                    user.setTotalRows(sql.getInteger(17));

                    result.add(user);
                }
                return result;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Makes subjId the owner of its link to equalId. The "owner_id <> ?" condition leaves links it
     * already owns untouched. Empty arguments make this a no-op.
     */
    public void updateSubjEqual(String subjId, String equalId) throws SecadminException {
        if (Strings.isNullOrEmpty(subjId) || Strings.isNullOrEmpty(equalId)) {
            return;
        }

        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("update subj_equal set owner_id = ? where subj_id = ? and equal_id = ? and owner_id <> ?");
        sql.setString(1, subjId);
        sql.setString(2, subjId);
        sql.setString(3, equalId);
        sql.setString(4, subjId);
        sql.open(false);
        sql.close();
    }

    /**
     * Adds the link subjId→equalId plus the transitive links it implies. Set a holds everyone who
     * already reaches subjId, including subjId through its self-link. Set b holds everything
     * equalId reaches, including equalId itself. Each missing pair of a.subj_id and b.equal_id is
     * inserted. For example, with rows (X,S) and (E,F) plus self-links, addSubjEqual(S,E) inserts
     * (S,E,S), (S,F,E), (X,E,S) and (X,F,S).
     */
    public void addSubjEqual(String subjId, String equalId) throws SecadminException {
        if (Strings.isNullOrEmpty(subjId) || Strings.isNullOrEmpty(equalId)) {
            return;
        }

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // The CASE picks the owner. The direct pair (subjId, equalId) gets subjId. Other pairs
            // starting at subjId get equalId, since they come through that subject. Pairs starting
            // from anyone else get subjId. "not exists" keeps pairs that are already present out.
            sql.prepare("select a.subj_id, b.equal_id, \r\n" +
                    "case a.subj_id when ? then case b.equal_id when ? then ? else ? end else ? end owner_id \r\n" +
                    "from subj_equal a, subj_equal b \r\n" +
                    "where a.equal_id = ? and b.subj_id = ? \r\n" +
                    "and not exists (select 1 from subj_equal se where se.subj_id = a.subj_id and se.equal_id = b.equal_id)");
            sql.setString(1, subjId);
            sql.setString(2, equalId);
            sql.setString(3, subjId);
            sql.setString(4, equalId);
            sql.setString(5, subjId);
            sql.setString(6, subjId);
            sql.setString(7, equalId);
            sql.open(true);

            try {
                while (sql.fetch()) {
                    String from_subject = sql.getString(1);
                    String to_subject = sql.getString(2);
                    String owner = sql.getString(3);
                    // Rows are inserted while the cursor is still open, but the not-exists check
                    // ran against the table as it was when the query opened.
                    insertSubjectToSubject(from_subject, to_subject, owner);
                }
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    /**
     * First the existing link subj→equal is handed to ownerId, unless it is already owned by
     * ownerId or by subj itself. Then missing links from subj to everything equalId reaches are
     * inserted.
     */
    public void setOwnerEqual(String subjId, String equalId, String ownerId) throws SecadminException {
        if (Strings.isNullOrEmpty(subjId) || Strings.isNullOrEmpty(equalId) || Strings.isNullOrEmpty(ownerId)) {
            return;
        }

        replaceOwnerSubjEqual(subjId, equalId, ownerId);

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // a.subj_id is fixed to subjId and a.equal_id to subjId, so the join uses subj's
            // self-link. The CASE therefore always yields ownerId, and every inserted row gets
            // that owner. For example, if E reaches F, setOwnerEqual(S,E,O) inserts (S,E,O) and
            // (S,F,O) when they are missing.
            sql.prepare("select a.subj_id,b.equal_id, (case when a.subj_id = ? then ? else ? end) owner_id\r\n    " +
                    "from subj_equal a, subj_equal b\r\n   where a.equal_id=? and b.subj_id=?\r\n     and a.subj_id=? and not exists (select 1 from subj_equal se where se.subj_id=a.subj_id and se.equal_id=b.equal_id)");
            sql.setString(1, subjId);
            sql.setString(2, ownerId);
            sql.setString(3, subjId);
            sql.setString(4, subjId);
            sql.setString(5, equalId);
            sql.setString(6, subjId);
            sql.open(true);

            try {
                while (sql.fetch()) {
                    String from_subject = sql.getString(1);
                    String to_subject = sql.getString(2);
                    String owner = sql.getString(3);
                    insertSubjectToSubject(from_subject, to_subject, owner);
                }
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    /**
     * A plain insert with no existence check. Callers that might create duplicates filter first,
     * as addSubjEqual and setOwnerEqual do with "not exists".
     */
    public void insertSubjectToSubject(String fromSubject, String toSubject, String owner) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("insert into subj_equal (subj_id, equal_id, owner_id) values(?, ?, ?)");
        sql.setString(1, fromSubject);
        sql.setString(2, toSubject);
        sql.setString(3, owner);
        sql.open(false);
        sql.close();
    }

    /**
     * All three columns must match, so a link with a different owner stays.
     */
    public void deleteSubjectFromSubject(String fromSubject, String toSubject, String owner) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from subj_equal where subj_id=? and equal_id=? and owner_id=?");
        sql.setString(1, fromSubject);
        sql.setString(2, toSubject);
        sql.setString(3, owner);
        sql.open(false);
        sql.close();
    }

    /*
     * Запись в журнал аудита действий пользователя (topic 'U')
     */
    public void writeLog(String currentUserName, String code, String message, BigDecimal audsid) throws SecadminException {
        // The database login name is read from connection metadata and joined with the application
        // user. For example, "APP" and "ivanov" become "APP.ivanov" in user_id. A SQLException
        // from the metadata is wrapped in SecadminException.
        String connectionUserName;
        try {
            connectionUserName = this.connection.getMetaData().getUserName();
        } catch (SQLException e) {
            throw new SecadminException(e);
        }
        // Only texts longer than 4000 characters are cut, counted in UTF-16 units. nullToEmpty is
        // used just for the length test, so a null message is still stored as null.
        String messageText = Strings.nullToEmpty(message).length() > 4000 ? message.substring(0, 4000) : message;

        SqlCursor sql = new SqlCursor(this.connection);
        // The id comes from the aud.diary_id sequence and the time from the database clock. The
        // topic 'U' marks user-action entries.
        sql.prepare("insert into aud.diary3 (id, time, audsid, user_id, topic, code, text) values(nextval('aud.diary_id'), current_timestamp, ?, ?, ?, ?, ?)");
        sql.setBigDecimal(1, audsid);
        sql.setString(2, connectionUserName + "." + currentUserName);
        sql.setString(3, "U");
        sql.setString(4, code);
        sql.setString(5, messageText);
        sql.open(false);
        sql.close();
    }

    /**
     * Запись в лог импорта пользователей и ролей
     *
     * @param applicationName наименование приложения для журнала
     * @param code            код
     * @param message         сообщение
     */
    public void writeLogUserRegister(String applicationName, String code, String message, BigDecimal audsid) throws SecadminException {
        // Same truncation rule as writeLog. The entry goes to aud.diary5 with topic 'I', and the
        // application name is stored as user_id without a connection-user prefix. Both methods
        // draw ids from the same aud.diary_id sequence.
        String messageText = Strings.nullToEmpty(message).length() > 4000 ? message.substring(0, 4000) : message;

        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("insert into aud.diary5 (id, time, audsid, user_id, topic, code, text) values(nextval('aud.diary_id'), current_timestamp, ?, ?, ?, ?, ?)");
        sql.setBigDecimal(1, audsid);
        sql.setString(2, applicationName);
        sql.setString(3, "I");
        sql.setString(4, code);
        sql.setString(5, messageText);
        sql.open(false);
        sql.close();
    }

    /**
     * Проверка принадлежности конкретного доменного пользователя к пулу доменов текущего администратора домена.
     *
     * @param username    Имя доменного пользователя
     * @param currentUser Имя учетки текущего администратора
     * @return Запись представляет собой или запись в SEC_DOMAIN_ENTRIES с запрошенным юзером или null для запросившего.
     */
    public SecurityDomainEntry getSecurityDomainEntry(String username, String currentUser) throws SecadminException {
        // Returns null without a query when either name is empty.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(currentUser)) {
            return null;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // Finds a domain of the admin (adm) that is listed as parent of the user's domain
            // (usr) in sec_domain_equals. Only the first match is used.
            sql.prepare("select usr.domain_id, adm.domain_id, adm.uadmin_properties \r\n" +
                    "from sec_domain_equals eqs, sec_domain_entries adm, sec_domain_entries usr \r\n" +
                    "where eqs.child_id = usr.domain_id and usr.user_id = ? \r\n" +
                    "and eqs.parent_id = adm.domain_id and adm.user_id = ? FETCH FIRST ROW ONLY"); // Для стандартной выборки под доменные учетки
            sql.setString(1, username);
            sql.setString(2, currentUser);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                // The constructor takes the admin domain, the admin's uadmin_properties and then
                // the user's domain, which is the reverse of the select order for column 1.
                return new SecurityDomainEntry(sql.getString(2), sql.getString(3), sql.getString(1));
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Считывает из детального описания пула доменов уровни, хранимые в виде признаков текущего администратора ролей
     *
     * @param domainId    Наименование запрашиваемого домена
     * @param including   Признак того, что список возвращаемых уровней включает в себя уровень начального домена
     * @param currentUser Имя текущего администратора
     * @return Код начального домена и список уровней хранятся одиночной записи совокупности строк по связанным доменам.
     * Возвращает null, если домена нет в пуле текущего администратора.
     */
    public SecurityDomainEntry getSecurityDomainEntry(String domainId, boolean including, String currentUser) throws SecadminException {
        // Returns null without a query when domainId or currentUser is empty.
        if (Strings.isNullOrEmpty(domainId) || Strings.isNullOrEmpty(currentUser)) {
            return null;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // Looks up the admin's own entry whose domain is registered as a parent of domainId.
            // If the admin has several matching entries, only the first row is read.
            sql.prepare("select usr.domain_id, usr.uadmin_properties \r\n" +
                    "from sec_domain_equals eqs, sec_domain_entries usr \r\n" +
                    "where eqs.child_id =  ? \r\n" +
                    "and usr.domain_id = eqs.parent_id and usr.user_id =  ? FETCH FIRST ROW ONLY");
            sql.setString(1, domainId);
            sql.setString(2, currentUser);
            sql.open(true);
            try {
                sql.fetchExactlyOne();

                // When the parent found is domainId itself, compared case-insensitively, the entry
                // counts only if including is true. For example, a request for "D1" whose matching
                // parent is "d1" with including=false gives null.
                if (!including && domainId.equalsIgnoreCase(sql.getString(1))) {
                    return null;
                }

                return new SecurityDomainEntry(sql.getString(1), sql.getString(2), domainId);
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Проверка принадлежности конкретного пользователя к указанной таблицы приложения
     *
     * @param table    Объект БД для запроса (таблица)
     * @param column   Колоночная составляющая запроса
     * @param username Имя доменного пользователя
     * @return true, если юзер есть в таблице таблице приложения
     */
    public boolean isAppUserExists(String table, String column, String username) throws SecadminException {
        // Missing arguments give false rather than an error.
        if (Strings.isNullOrEmpty(table) || Strings.isNullOrEmpty(column) || Strings.isNullOrEmpty(username)) {
            return false;
        }
        // The column is inserted as bare SQL text, so it must match SIMPLE_IDENTIFIER; otherwise
        // the call throws with the column name in the message.
        if (!SIMPLE_IDENTIFIER.matcher(column).matches()) {
            throw new SecadminException(String.format(Messages.Secadmin_WrongField, column));
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // The table becomes a quoted identifier with inner double quotes doubled. For example,
            // my"tab becomes "my""tab". Quoted identifiers are matched exactly, case included, so
            // the caller must pass the name in its stored case.
            sql.prepare("select count(1) from " + "\"" + table.replace("\"", "\"\"") + "\"" + " where " + column + " =  ?");
            sql.setString(1, username);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return sql.getInteger(1) > 0;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Подтверждения уникальности данных ОС
     *
     * @param username Имя запрашиваемого пользователя
     * @param osDomain Домен пользователя ОС, для которого требуется проверка
     * @param osUser   Имя пользователя ОС
     * @return true - в случае неоднозначности ОЗ
     */
    public boolean isUserExists(String username, String osDomain, String osUser) throws SecadminException {
        // A query runs only when username is set and at least one OS field is set. Otherwise the
        // result is false.
        if (Strings.isNullOrEmpty(username) || (Strings.isNullOrEmpty(osDomain) && Strings.isNullOrEmpty(osUser))) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);

            boolean isDomainNull = Strings.isNullOrEmpty(osDomain);
            boolean isOsUserNull = Strings.isNullOrEmpty(osUser);

            // Three cases select the SQL. With both fields set, both must match. With only osUser,
            // the other row must have a null os_domain. With only osDomain, it must have a null
            // os_user. An empty string counts as absent. The parameter at 1 is common to all
            // three, so it is bound after the branch.
            if (!isDomainNull && !isOsUserNull) {
                sql.prepare("select count(1) from users where username <> ? and os_user = ? and os_domain = ?");
                sql.setString(2, osUser);
                sql.setString(3, osDomain);
            } else if (!isOsUserNull) {
                sql.prepare("select count(1) from users where username <> ? and os_user = ? and os_domain is null");
                sql.setString(2, osUser);
            } else {
                sql.prepare("select count(1) from users where username <> ? and os_domain = ? and os_user is null");
                sql.setString(2, osDomain);
            }
            sql.setString(1, username);

            sql.open(true);
            try {
                sql.fetchExactlyOne();
                // Any other account with the same OS identity makes the result true. The username
                // <> ? condition keeps the account's own row from counting.
                return sql.getInteger(1) > 0;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Записывает в запись пользователя SEC_DOMAIN_ENTRIES наименование Домена безопасности, к которому принадлежат обрабатываемый домен и для которого делается импорт
     *
     * @param username       Имя нового доменного пользователя
     * @param securityDomain Наименование связанного домена
     */
    public void setUserSecurityDomain(String username, String securityDomain) throws SecadminException {
        // An empty domain is a no-op. username is not checked here.
        if (Strings.isNullOrEmpty(securityDomain)) {
            return;
        }

        // Вместо merge
        int updatedRows = 0;
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("update sec_domain_entries set domain_id = ? where user_id = ?");
            sql.setString(1, securityDomain);
            sql.setString(2, username);
            // Update first and insert only when nothing was updated. For example, a user with an
            // entry has its domain_id replaced, while a new user gets a fresh row.
            updatedRows = sql.openUpdate();
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }

        if (updatedRows > 0) {
            return;
        }

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("insert into sec_domain_entries (user_id, domain_id) values (?, ?)");
            sql.setString(1, username);
            sql.setString(2, securityDomain);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    /**
     * Очистка признаков пулов администрирования владельца домена безопасности
     *
     * @param username Имя доменного пользователя
     */
    public void clearDomainUadminPriviligies(String username) throws SecadminException {
        // Clears uadmin_properties on every domain entry of the user; the entries themselves stay.
        if (Strings.isNullOrEmpty(username)) {
            return;
        }

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("update sec_domain_entries set uadmin_properties = null where user_id = ?");
            sql.setString(1, username);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    /**
     * Removes the subject's allow/deny list entries for one class.
     */
    public void deleteObjectRightsList(String username, String classId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from Object_Rights_List where Subj_Id = ? and Class_Id = ?");
        sql.setString(1, username);
        sql.setString(2, classId);
        sql.open(false);
        sql.close();
    }

    /**
     * This overload matches on Class_Id. The three-argument overload further down matches on
     * Obj_Id and Right_Class_Id instead.
     */
    public void deleteObjectRightsEx(String username, String classId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from Object_Rights_Ex where Subj_Id = ? and Class_Id = ?");
        sql.setString(1, username);
        sql.setString(2, classId);
        sql.open(false);
        sql.close();
    }

    public void revokeAllRights(String username) throws SecadminException {
        if (Strings.isNullOrEmpty(username)) {
            return;
        }

        // Each table is cleared separately, and NO_DATA_FOUND on any of them does not stop the
        // rest. Any other error aborts the loop, leaving the earlier deletes done on this
        // connection.
        List<String> revokes = Arrays.asList(
                "delete from class_rights where subj_id = ?",
                "delete from object_rules where subj_id = ?",
                "delete from object_rights       where subj_id = ?",
                "delete from object_rights_ex    where subj_id = ?",
                "delete from object_rights_list  where subj_id = ?",
                "delete from criteria_rights     where subj_id = ?",
                "delete from method_rights       where subj_id = ?",
                "delete from check_method_rights where subj_id = ?",
                "delete from transition_rights   where subj_id = ?"
        );
        for (String command : revokes) {
            try {
                SqlCursor sql = new SqlCursor(this.connection);
                sql.prepare(command);
                sql.setString(1, username);
                sql.open(false);
                sql.close();
            } catch (SecadminException e) {
                if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                    throw e;
                }
            }
        }

        // Удаление связей между объектами
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // AND binds tighter than OR, so this is (subj=u and equal<>u) or (equal=u and
            // subj<>u). It removes links in both directions but keeps the self-link (u,u).
            // deleteGroup removes that self-link afterwards.
            sql.prepare("delete from subj_equal where subj_id = ? and equal_id <> ? \r\nor equal_id= ? and subj_id <> ?");
            sql.setString(1, username);
            sql.setString(2, username);
            sql.setString(3, username);
            sql.setString(4, username);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    /**
     * Блокировка/разблокировка пользователя
     *
     * @param username    пользователь, для которого меняется статус
     * @param status      требуемый статус
     * @param currentUser текущий пользователь, от которого автоматически идет установка блокировки
     * @throws SecadminException
     */
    public void changeUserLockStatus(String username, UserLockStatus status, String currentUser) throws SecadminException {
        // Missing arguments make this a no-op.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(currentUser) || status == null) {
            return;
        }

        // Only LOCKED and NONE are handled; any other status writes nothing. The filter type='U'
        // means groups are never changed. Lock and unlock times come from the JVM clock through
        // new Date(), not from the database.
        if (status == UserLockStatus.LOCKED) {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("update users set lock_status = ?, user_locked = ?, date_lock = ?, date_unlock = ? where username = ? and type='U'");
            sql.setString(1, UserLockStatus.UserLockStatusConverter.convertToDatabaseColumn(status));
            sql.setString(2, currentUser);
            // Locking stamps date_lock and clears date_unlock, so the pair always describes the
            // latest lock.
            sql.setDate(3, new Date());
            sql.setDate(4, null);
            sql.setString(5, username);
            sql.open(false);
            sql.close();
        } else if (status == UserLockStatus.NONE) {
            SqlCursor sql = new SqlCursor(this.connection);
            // Unlocking sets date_unlock but keeps date_lock. user_locked records who made the
            // change in both cases.
            sql.prepare("update users set lock_status = ?, user_locked = ?, date_unlock = ? where username = ? and type='U'");
            sql.setString(1, UserLockStatus.UserLockStatusConverter.convertToDatabaseColumn(status));
            sql.setString(2, currentUser);
            sql.setDate(3, new Date());
            sql.setString(4, username);
            sql.open(false);
            sql.close();
        }
    }

    /**
     * Проверка наличия распрямленного права для пользователя
     */
    public boolean hasObjectRightsEx(String username, String objectId, String referenceClassId) throws SecadminException {
        // Matches on Right_Class_Id, the reference class, not on Class_Id.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(objectId) || Strings.isNullOrEmpty(referenceClassId)) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select count(1) from Object_Rights_Ex where Subj_Id = ? and Obj_Id = ? and Right_Class_Id = ?");
            sql.setString(1, username);
            sql.setString(2, objectId);
            sql.setString(3, referenceClassId);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return sql.getInteger(1) > 0;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
            return false;
        }
    }

    /**
     * Добавление права доступа к объекту класса
     *
     * @param username          принимающий доступ
     * @param objectId          метаобъект доступа
     * @param classId           класс, к которому принадлежит метаобъект
     * @param referenceClassId  класс-справочник поиска метаобъекта
     * @throws SecadminException
     */
    public void addObjectRightsEx(String username, String objectId, String classId, String referenceClassId) throws SecadminException {
        // All four values are required; if any is missing nothing is inserted.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(objectId) || Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(referenceClassId)) {
            return;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("insert into Object_Rights_Ex (Subj_Id, Obj_Id, Class_Id, Right_Class_Id) values (?, ?, ?, ?)");
            sql.setString(1, username);
            sql.setString(2, objectId);
            sql.setString(3, classId);
            sql.setString(4, referenceClassId);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    /**
     * Удаление распрямленного права для пользователя
     *
     * @param username          принимающий доступ
     * @param objectId          метаобъект доступа
     * @param referenceClassId  класс-справочник поиска метаобъекта
     * @throws SecadminException
     */
    public void deleteObjectRightsEx(String username, String objectId, String referenceClassId) throws SecadminException {
        // The pair is matched on object and reference class, whatever the stored Class_Id.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(objectId) || Strings.isNullOrEmpty(referenceClassId)) {
            return;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("delete from object_rights_ex where subj_id=? and obj_id=? and right_class_id=?");
            sql.setString(1, username);
            sql.setString(2, objectId);
            sql.setString(3, referenceClassId);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    // Правила

    public boolean hasRule(String classId, String username, String attributeId, String attributeValue, Integer attributeLevel, String accessGroup) throws SecadminException {
        // username and accessGroup are not checked. A null in either makes its "=" comparison
        // unknown, so the count is 0 and the result is false.
        if (Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(attributeId) || Strings.isNullOrEmpty(attributeValue) || attributeLevel == null) {
            return false;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select count(1) from object_rules where class_id=? and subj_id=? and attr_id=? and attr_value=? and attr_level=? and access_group=?");
            sql.setString(1, classId);
            sql.setString(2, username);
            sql.setString(3, attributeId);
            sql.setString(4, attributeValue);
            sql.setInteger(5, attributeLevel);
            sql.setString(6, accessGroup);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return sql.getInteger(1) > 0;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
        return false;
    }

    public void addRule(String classId, String username, String attributeId, String attributeValue, Integer attributeLevel, String accessGroup) throws SecadminException {
        // The same guard as hasRule applies: an empty class, attribute or value, or a null level,
        // writes nothing.
        if (Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(attributeId) || Strings.isNullOrEmpty(attributeValue) || attributeLevel == null) {
            return;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("insert into object_rules(class_id, subj_id, attr_id, attr_value, attr_level, access_group) " +
                    " values (?, ?, ?, ?, ?, ?)");
            sql.setString(1, classId);
            sql.setString(2, username);
            sql.setString(3, attributeId);
            // Values longer than 4000 characters are stored as their first 4000. deleteRule cuts
            // the same way, so it still matches the stored row.
            sql.setString(4, attributeValue.length() > 4000 ? attributeValue.substring(0, 4000) : attributeValue);
            sql.setInteger(5, attributeLevel);
            sql.setString(6, accessGroup);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    public void deleteRule(String classId, String username, String attributeId, String attributeValue, Integer attributeLevel, String accessGroup) throws SecadminException  {
        if (Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(attributeId) || Strings.isNullOrEmpty(attributeValue) || attributeLevel == null) {
            return;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // The delete needs all six values to match. Because attributeValue is cut the same way
            // as in addRule, a long value still finds its stored row.
            sql.prepare("delete from object_rules where class_id=? and subj_id=? and attr_id=? and attr_value=? and attr_level=? and access_group=?");
            sql.setString(1, classId);
            sql.setString(2, username);
            sql.setString(3, attributeId);
            sql.setString(4, attributeValue.length() > 4000 ? attributeValue.substring(0, 4000) : attributeValue);
            sql.setInteger(5, attributeLevel);
            sql.setString(6, accessGroup);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    //Запрет/разрешение доступа к метаобъекту

    public void setObjectRightList(String subjectId, String classId, String objectId, boolean isRejected, Function<String, String> classGetter) throws SecadminException {
        // Missing subject, class or object makes this a no-op.
        if (Strings.isNullOrEmpty(subjectId) || Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(objectId)) {
            return;
        }

        // Вместо merge
        int updatedRows = 0;
        // The update matches on subject and object only, so an existing entry changes its sign
        // whatever its class_id. Sign "-" means rejected and "+" allowed.
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("update object_rights_list set allow = ? where subj_id = ? and obj_id=?");
            sql.setString(1, isRejected ? "-" : "+");
            sql.setString(2, subjectId);
            sql.setString(3, objectId);
            updatedRows = sql.openUpdate();
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }

        if (updatedRows > 0) {
            return;
        }

        // classGetter runs only when a new row is needed. It can map the given class to the one
        // stored in class_id; if it is null, classId is stored unchanged.
        String realClassId = classId;
        if (classGetter != null) {
            realClassId = classGetter.apply(classId);
        }

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("insert into object_rights_list (subj_id, obj_id, allow, class_id) values (?, ?, ?, ?)");
            sql.setString(1, subjectId);
            sql.setString(2, objectId);
            sql.setString(3, isRejected ? "-" : "+");
            sql.setString(4, realClassId);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    //Удаление настройки прав доступа на метаобъект

    public void deleteObjectRightList(String subjectId, String objectId) throws SecadminException  {
        // Removes the entry in whichever class it was stored.
        if (Strings.isNullOrEmpty(subjectId) || Strings.isNullOrEmpty(objectId)) {
            return;
        }

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("delete from object_rights_list where subj_id = ? and obj_id=?");
            sql.setString(1, subjectId);
            sql.setString(2, objectId);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    // Запрет/разрешение доступа ко всему классу

    public void deleteObjectRights(String subjectId, String classId) throws SecadminException {
        // Deletes the subject's object_rights rows for the whole class.
        if (Strings.isNullOrEmpty(subjectId) || Strings.isNullOrEmpty(classId)) {
            return;
        }

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("delete from object_rights where subj_Id=? and class_id=?");
            sql.setString(1, subjectId);
            sql.setString(2, classId);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    public void addObjectRights(String subjectId, String classId) throws SecadminException {
        // Always throws a SecadminException wrapping UnsupportedOperationException; no rows are
        // written.
        throw new SecadminException(new UnsupportedOperationException("addObjectRights"));
    }

    /**
     * Удаляет предоставленные ранее от имени пользователя прямые полные права, если в отчуждаемом списке он фигурирует сам
     * @param subjectId код пользователя
     * @param classId Класс объекта, для которого стоит запрет на доступ ко всему указанному классу
     */
    public void deleteObjectRightsByList(String subjectId, String classId) throws SecadminException {
        // Only subjectId is checked; classId is bound as given.
        if (Strings.isNullOrEmpty(subjectId)) {
            return;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // Deletes object_rights rows whose object appears in the subject's list for classId,
            // whether the list entry is '+' or '-'.
            sql.prepare("delete from object_rights o where subj_id=? and exists\r\n" +
                    "    (select 1 from object_rights_list l where subj_id=? and l.obj_id=o.obj_id and l.class_id=?)");
            sql.setString(1, subjectId);
            sql.setString(2, subjectId);
            sql.setString(3, classId);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    /**
     * Предоставляет полные права доступа на объекты родительского класса (отчуждаемый список), если в отчуждаемом списке пользователь фигурирует как основной
     * @param subjectId код пользователя
     * @param classId Класс объекта, для которого стоит запрет на доступ ко всему указанному классу
     */
    public void addObjectRightsByList(String subjectId, String classId) throws SecadminException {
        // Copies every '+' entry of the subject's list for the class into object_rights, taking
        // access_group from the list rows. Running deleteObjectRightsByList first removes the rows
        // this would copy again, so the pair leaves object_rights matching the current '+'
        // entries.
        if (Strings.isNullOrEmpty(subjectId)) {
            return;
        }
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("insert into object_rights (subj_id, obj_id, class_id, access_group)\r\n" +
                    "   select subj_id, obj_id, class_id, access_group from object_rights_list\r\n" +
                    "    where subj_id=? and class_id=? and Allow='+'");
            sql.setString(1, subjectId);
            sql.setString(2, classId);
            sql.openUpdate();
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }

    /**
     * Получает список правил обработки объекта
     * @param subjectId владелец привилегии
     * @param classId класс объекта, для которого выполняется запрос
     * @return коллекция правил обработки данного поддерева классов
     */
    public Collection<MetaObjectRule> getObjectRules(String subjectId, String classId) throws SecadminException {
        // Rules come back ordered by attr_level, and a null access_group is turned into "".
        // classId and subjectId come from the arguments, not from the rows.
        Collection<MetaObjectRule> rules = new ArrayList<>();

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select o_r.access_group, o_r.attr_id, o_r.attr_level, o_r.attr_value \r\n" +
                    " from object_rules o_r\r\n" +
                    " where o_r.subj_id = ? and o_r.class_id = ?\r\n" +
                    "order by o_r.attr_level");
            sql.setString(1, subjectId);
            sql.setString(2, classId);
            sql.open(true);
            try {
                while(sql.fetch()) {
                    MetaObjectRule rule = new MetaObjectRule();
                    rule.setAccessGroup(Strings.nullToEmpty(sql.getString(1)));
                    rule.setAttributeId(sql.getString(2));
                    rule.setAttributeLevel(sql.getInteger(3));
                    rule.setAttributeValue(sql.getString(4));
                    rule.setClassId(classId);
                    rule.setSubjId(subjectId);
                    rules.add(rule);
                }
            } finally {
                sql.close();
            }
            return rules;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }

            throw e;
        }
    }

    public void changeObjectRightsByRules(String objectsSql) throws SecadminException {
        // The statement text comes wholly from the caller and runs with no bound parameters; an
        // empty text is skipped.
        if (Strings.isNullOrEmpty(objectsSql)) {
            return;
        }

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare(objectsSql);
            sql.open(false);
            sql.close();
        } catch (SecadminException e) {
            if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                throw e;
            }
        }
    }


    /**
     * One MetaClassRights per class row of the subject. The subject id comes from the argument.
     */
    public Collection<MetaClassRights> getClassRights(String username) throws SecadminException {
        List<MetaClassRights> result = new ArrayList<MetaClassRights>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select obj_id, not_in_menu from CLASS_RIGHTS where subj_id = ?");
            sql.setString(1, username);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    MetaClassRights cr = new MetaClassRights();
                    cr.setObjId(sql.getString(1));
                    cr.setNotInMenu(sql.getString(2));
                    cr.setSubjId(username);
                    result.add(cr);
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Lists criteria with their class; the implicit and printer/file flags are not read.
     */
    public Collection<MetaCriteriaRights> getCriteriaRights(String username) throws SecadminException {
        List<MetaCriteriaRights> result = new ArrayList<MetaCriteriaRights>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select obj_id, class_id from CRITERIA_RIGHTS where subj_id = ?");
            sql.setString(1, username);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    MetaCriteriaRights cr = new MetaCriteriaRights();
                    cr.setObjId(sql.getString(1));
                    cr.setClassId(sql.getString(2));
                    cr.setSubjId(username);
                    result.add(cr);
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Lists the subject's method rights as method id plus class id.
     */
    public Collection<MetaMethodRights> getMethodRights(String username) throws SecadminException {
        List<MetaMethodRights> result = new ArrayList<MetaMethodRights>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select obj_id, class_id from METHOD_RIGHTS where subj_id = ?");
            sql.setString(1, username);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    MetaMethodRights mr = new MetaMethodRights();
                    mr.setObjId(sql.getString(1));
                    mr.setClassId(sql.getString(2));
                    mr.setSubjId(username);
                    result.add(mr);
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Lists the subject's transition rights as transition id plus class id.
     */
    public Collection<MetaTransitionRights> getTransitionRights(String username) throws SecadminException {
        List<MetaTransitionRights> result = new ArrayList<MetaTransitionRights>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select obj_id, class_id from TRANSITION_RIGHTS where subj_id = ?");
            sql.setString(1, username);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    MetaTransitionRights tr = new MetaTransitionRights();
                    tr.setObjId(sql.getString(1));
                    tr.setClassId(sql.getString(2));
                    tr.setSubjId(username);
                    result.add(tr);
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Метод получения всех распрямленных прав
     *
     * @param username имя пользователя-владельца
     * @return коллекция распрямленных прав
     * @throws SecadminException
     */
    public Collection<MetaObjectRightEx> getMetaObjectRightEx(String username) throws SecadminException {
        List<MetaObjectRightEx> result = new ArrayList<MetaObjectRightEx>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // Maps right_class_id to referenceClassId, the column hasObjectRightsEx and the
            // three-argument deleteObjectRightsEx match on.
            sql.prepare("select obj_id, class_id, right_class_id from object_rights_ex where subj_id = ?");
            sql.setString(1, username);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    MetaObjectRightEx tr = new MetaObjectRightEx();
                    tr.setObjId(sql.getString(1));
                    tr.setClassId(sql.getString(2));
                    tr.setReferenceClassId(sql.getString(3));
                    tr.setSubjId(username);
                    result.add(tr);
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }

            throw e;
        }
    }


    /**
     * Метод получения всех включающих групп
     *
     * @param username имя пользователя-владельца
     * @return коллекция включающих групп
     * @throws SecadminException
     */
    public Collection<MetaSubGroup> getGroupsIncludingGroup(String username) throws SecadminException {
        List<MetaSubGroup> result = new ArrayList<MetaSubGroup>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // Keeps links the subject owns itself, excluding its self-link, and only when the
            // subject is a group. The equal side must have no '|KERNEL' in its properties; null
            // properties pass through nvl. Both inner joins also drop links whose either end has
            // no users row.
            sql.prepare(
                "select \n" +
                "    se.equal_id, \n" +
                "    se.subj_id, \n" +
                "    se.owner_id \n" +
                "from \n" +
                "    subj_equal se \n" +
                "join users eq  on se.equal_id=eq.username \n" +
                "join users subj  on se.subj_id=subj.username \n" +
                "where \n" +
                "    se.subj_id=? \n" +
                "    and se.equal_id<>? \n" +
                "    and se.subj_id=se.owner_id \n" +
                "    and subj.type='G' \n" +
                "    and nvl(instr(eq.properties, '|KERNEL'), 0) = 0");
            sql.setString(1, username);
            sql.setString(2, username);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    MetaSubGroup sg = new MetaSubGroup();
                    sg.setEqualId(sql.getString(1));
                    sg.setSubjId(sql.getString(2));
                    sg.setOwnerId(sql.getString(3));
                    result.add(sg);
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    public Collection<MetaObjectRule> getMetaObjectRules(String username) throws SecadminException {

        List<MetaObjectRule> result = new ArrayList<MetaObjectRule>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // Unlike getObjectRules, this reads every class, applies no ordering and keeps a null
            // access_group as null.
            sql.prepare("select class_id, attr_id, attr_value, attr_level, access_group from object_rules where subj_id = ?");
            sql.setString(1, username);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    MetaObjectRule tr = new MetaObjectRule();
                    tr.setClassId(sql.getString(1));
                    tr.setAttributeId(sql.getString(2));
                    tr.setAttributeValue(sql.getString(3));
                    tr.setAttributeLevel(sql.getInteger(4));
                    tr.setAccessGroup(sql.getString(5));
                    tr.setSubjId(username);
                    result.add(tr);
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    public Collection<MetaObjectRight> getMetaObjectRightsList(String username) throws SecadminException {
        List<MetaObjectRight> result = new ArrayList<MetaObjectRight>();

        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select class_id, obj_id, allow from object_rights_list where subj_id = ?");
            sql.setString(1, username);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    MetaObjectRight tr = new MetaObjectRight();
                    tr.setClassId(sql.getString(1));
                    tr.setObjId(sql.getString(2));
                    // A row counts as rejected only when allow, trimmed, is exactly "-". A padded
                    // "- " is trimmed first and also counts. Null and "+" give not rejected.
                    tr.setRejected("-".equals(Strings.nullToEmpty(sql.getString(3)).trim()));
                    tr.setSubjId(username);
                    result.add(tr);
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    public Set<String> getAllUniqueObjectRightsClassIds(String username) throws SecadminException {
        Set<String> result = new HashSet<>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // A set is used, and distinct is applied in SQL, so each class id appears once.
            sql.prepare("select distinct class_id from object_rights where subj_id = ?");
            sql.setString(1, username);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    result.add(sql.getString(1));
                }
            } finally {
                sql.close();
            }
            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptySet();
            }
            throw e;
        }
    }

    /**
     * Checks for an entry with exactly the requested sign. An entry with the other sign gives
     * false, just as no entry does.
     */
    public boolean hasMetaObjectRight(String username, String objectId, boolean isRejected) throws SecadminException {
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select 1 from object_rights_list where subj_id = ? and obj_id = ? and allow = ?");
            sql.setString(1, username);
            sql.setString(2, objectId);
            sql.setString(3, isRejected ? "-" : "+");
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return true;
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Defaults to allowed: true when there is no entry. false only when the first entry's allow is
     * exactly "-", with no trimming here, unlike getMetaObjectRightsList.
     */
    public boolean getAllowMetaObjectRight(String username, String objectId) throws SecadminException {
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select allow from object_rights_list where subj_id = ? and obj_id = ? FETCH FIRST 1 ROWS ONLY");
            sql.setString(1, username);
            sql.setString(2, objectId);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                return !Strings.nullToEmpty(sql.getString(1)).equals("-");
            } finally {
                sql.close();
            }
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return true;
            }
            throw e;
        }
    }

    //Удаление группы

    public void deleteGroup(String groupId) throws SecadminException {
        // The order matters. revokeAllRights removes every right and every trust link except the
        // self-link. The self-link is then deleted explicitly, and only then the users row. The
        // username is not checked to be a group.
        revokeAllRights(groupId);

        // Удаление связей между объектами
        SqlCursor sql1 = new SqlCursor(this.connection);
        sql1.prepare("delete from subj_equal where subj_id=? and equal_id=? and owner_id=?");
        sql1.setString(1, groupId);
        sql1.setString(2, groupId);
        sql1.setString(3, groupId);
        sql1.open(false);
        sql1.close();

        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from users where username=?");
        sql.setString(1, groupId);
        sql.open(false);
        sql.close();
    }

    /**
     * Returns ownerUser once for each link from selfUser to ownerUser that ownerUser owns, when
     * ownerUser is an account of type 'U' and differs from selfUser. Otherwise the list is empty.
     */
    public Collection<String> getTopLevelTemporaryUserRights(String selfUser, String ownerUser) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("select equal_id from subj_equal, users where subj_id=? and owner_id=equal_id and username=equal_id and type='U' and subj_id<>equal_id and equal_id=?");
        sql.setString(1, selfUser);
        sql.setString(2, ownerUser);
        sql.open(true);
        List<String> result = new ArrayList<>();
        try {
            while(sql.fetch()) {
                result.add(sql.getString(1));
            }
        } finally {
            sql.close();
        }
        return result;
    }

    /**
     * Lists every account of type 'U' that owns its own link from selfUser, excluding selfUser's
     * self-link.
     */
    public Collection<String> getTopLevelTemporaryUserRights(String selfUser) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("select equal_id from subj_equal, users where subj_id=? and owner_id=equal_id and username=equal_id and type='U' and subj_id<>equal_id");
        sql.setString(1, selfUser);
        sql.open(true);
        List<String> result = new ArrayList<>();
        try {
            while(sql.fetch()) {
                result.add(sql.getString(1));
            }
        } finally {
            sql.close();
        }
        return result;
    }

    /**
     * True when the link subject→equal exists and is owned by one of its two ends. Links whose
     * owner is a third subject do not count.
     */
    public boolean hasIndirectly(String subjectId, String equalId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("select count(1) from subj_equal where subj_id = ? and equal_id = ? and owner_id in (?, ?)");
        sql.setString(1, subjectId);
        sql.setString(2, equalId);
        sql.setString(3, subjectId);
        sql.setString(4, equalId);
        sql.open(true);
        try {
            sql.fetchExactlyOne();
            return sql.getInteger(1) > 0;
        } finally {
            sql.close();
        }
    }

    /**
     * Removes the link with any owner, including the self-link when both ids are equal.
     */
    public void deleteSubjEqual(String subjectId, String equalId) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from subj_equal where subj_id=? and equal_id=?");
        sql.setString(1, subjectId);
        sql.setString(2, equalId);
        sql.open(false);
        sql.close();
    }

    /**
     * Unconditional owner change; returns the number of rows open(false) reports as affected.
     */
    public int updateOwnerSubjEqual(String subjectId, String equalId, String newOwner) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("update subj_equal set owner_id=? where subj_id=? and equal_id=?");
        sql.setString(1, newOwner);
        sql.setString(2, subjectId);
        sql.setString(3, equalId);
        int n = sql.open(false);
        sql.close();
        return n;
    }

    /**
     * Leaves rows already owned by newOwner or by the subject itself, so a link the subject owns
     * keeps that owner. setOwnerEqual calls this before inserting derived links.
     */
    public void replaceOwnerSubjEqual(String subjectId, String equalId, String newOwner) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("update subj_equal set owner_id=? where subj_id=? and equal_id=? and owner_id<>? and owner_id<>?");
        sql.setString(1, newOwner);
        sql.setString(2, subjectId);
        sql.setString(3, equalId);
        sql.setString(4, newOwner);
        sql.setString(5, subjectId);
        sql.open(false);
        sql.close();
    }

    /**
     * Set a1 holds subjects that reach subjectId; set a2 holds targets that equalId reaches. Among
     * existing links between those pairs, it keeps derived ones (owner is neither end) plus the
     * direct pair itself. For example, after addSubjEqual(S,E) with (X,S) and (E,F) present, the
     * call (S,E) returns (S,E), (S,F), (X,E) and (X,F).
     */
    public Set<SubjEqualEntry> getHierarchySubjEqual(String subjectId, String equalId) throws SecadminException {
        Set<SubjEqualEntry> result = new HashSet<>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            sql.prepare("select se.subj_id, se.equal_id\r\n" +
                    "\tfrom (select * from (select subj_id from subj_equal where equal_id = ?) a1, (select equal_id from subj_equal where subj_id = ?) a2) a, subj_equal se\r\n" +
                    "\twhere se.subj_id = a.subj_id and se.equal_id = a.equal_id and (se.owner_id not in (se.subj_id,se.equal_id) or (se.subj_id = ? and se.equal_id = ?))");
            sql.setString(1, subjectId);
            sql.setString(2, equalId);
            sql.setString(3, subjectId);
            sql.setString(4, equalId);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    SubjEqualEntry se =  new SubjEqualEntry();
                    se.setSubj(sql.getString(1));
                    se.setEqual(sql.getString(2));
                    result.add(se);
                }
            } finally {
                sql.close();
            }

            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptySet();
            }
            throw e;
        }
    }

    /**
     * Получение непосредственно пользователей, непосредственное доверие которым я как владелец имею.
     * @param subjId Код текущей учетки
     * @param adSubjId Код субъекта исключаемой связи
     * @param adEqualId Код доверенного исключаемой связи
     * @return список кодов доверенных учеток
     * @throws SecadminException
     */
    public List<String> getDirectEqual(String subjId, String adSubjId, String adEqualId) throws SecadminException {
        List<String> result = new ArrayList<>();
        try {
            SqlCursor sql = new SqlCursor(this.connection);
            // owner_id in (subj_id, equal_id) keeps only links owned by one of their ends. Since
            // subj_id is fixed to subjId, the exclusion of (adSubjId, adEqualId) matters only when
            // adSubjId equals subjId. If both excluded ids are null, the last condition is unknown
            // and no rows are returned.
            sql.prepare("select equal_id from subj_equal\r\n" +
                    "            where subj_id = ? and equal_id <> subj_id and owner_id in (subj_id,equal_id) and\r\n" +
                    "                  (subj_id <> ? or equal_id <> ?)");
            sql.setString(1, subjId);
            sql.setString(2, adSubjId);
            sql.setString(3, adEqualId);
            sql.open(true);
            try {
                while (sql.fetch()) {
                    result.add(sql.getString(1));
                }
            } finally {
                sql.close();
            }

            return result;
        } catch (SecadminException e) {
            if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    public Collection<IUser> geTemporaryUserRights(String userName) throws SecadminException {
        // Экранирование кавычек, так как имя подставляется прямо в текст запроса
        String safeUserName = userName == null ? null : userName.replace("'", "''");
        // The filter refers to the aliases u.shortname and u.lock_status of the inner select in
        // the private getUsers, and starts with "where" as that method expects. It keeps active
        // non-KERNEL accounts other than the user that own some link of the user and have no
        // security-domain entry. A null userName is printed as the text null.
        String where = String.format("   where nvl(u.lock_status, ' ') NOT IN ('DELETED', 'TO_DELETE')\r\n" +
            "   AND InStr(NVL(u.properties, '|'), '|KERNEL')= 0\r\n" +
            "   AND u.type = 'U'\r\n" +
            "   AND u.shortname <> '%s'\r\n" +
            "   AND u.shortname IN (\r\n" +
            "      SELECT owner_id\r\n" +
            "      FROM subj_equal\r\n" +
            "      WHERE subj_id = '%s')\r\n" +
            "      AND u.shortname NOT IN (SELECT e.user_id FROM sec_domain_entries e)", safeUserName, safeUserName);

        return getUsers(where);
    }

    /**
     * Получение списка прямого доверия
     * @param subjId Код текущей учетки
     * @return Список доверительных юзеров
     */
    public List<String> getOwnSubjEqual(String subjId) throws SecadminException {
        List<String> result = new ArrayList<>();

        SqlCursor sql = new SqlCursor(this.connection);
        // Lists the subjects the subject has trusted itself: links it owns, excluding its
        // self-link.
        sql.prepare("select equal_id from subj_equal where subj_id=? and owner_id=? and equal_id<>subj_id");
        sql.setString(1, subjId);
        sql.setString(2, subjId);
        sql.open(true);
        try {
            while(sql.fetch()) {
                result.add(sql.getString(1));
            }
        } finally {
            sql.close();
        }

        return result;
    }

    /**
     * Получение списка доверительных себе групп
     * @param subjId Код текущей учетки
     * @return Список доверительных юзеров
     */
    public List<String> getEqualSubjEqual(String subjId) throws SecadminException {
        List<String> result = new ArrayList<>();

        SqlCursor sql = new SqlCursor(this.connection);
        // Lists the links from subjId that are owned by the equal side, excluding the self-link.
        sql.prepare("select equal_id from subj_equal where subj_id=? and owner_id=equal_id and equal_id<>subj_id");
        sql.setString(1, subjId);
        sql.open(true);
        try {
            while(sql.fetch()) {
                result.add(sql.getString(1));
            }
        } finally {
            sql.close();
        }
        return result;
    }

    /**
     * Получение списка доверителей
     * @param equalId
     * @return Список доверительных учеток
     */
    public List<String> getSubjEqual(String equalId) throws SecadminException {
        List<String> result = new ArrayList<>();

        SqlCursor sql = new SqlCursor(this.connection);
        // Reverse lookup: the subjects linked to equalId whose links equalId owns, excluding its
        // self-link.
        sql.prepare("select subj_id from subj_equal where equal_id=? and owner_id=equal_id and equal_id<>subj_id");
        sql.setString(1, equalId);
        sql.open(true);
        try {
            while(sql.fetch()) {
                result.add(sql.getString(1));
            }
        } finally {
            sql.close();
        }
        return result;
    }

    public void setObjRights(String objectId, String subjectId, String sign, String accessGroup, String classId) throws SecadminException {
        // Always throws a SecadminException wrapping UnsupportedOperationException; nothing is
        // written.
        throw new SecadminException(new UnsupportedOperationException("setObjRights"));
    }

    public boolean isExistsProfile(String profileName) throws SecadminException {
        final SqlCursor cursor = new SqlCursor(this.connection);
        cursor.prepare("SELECT COUNT(*) FROM profiles WHERE PROFILE=?");
        cursor.setString(1, profileName);
        // Here open sits inside the try, so the cursor is closed even if open or the fetch fails.
        try {
            cursor.open(true);
            cursor.fetchExactlyOne();
            return cursor.getLong(1) > 0;
        } finally {
            cursor.close();
        }
    }

    public void removeProfile(String profileName) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        // Deletes every property row of the profile, since there is one row per resource_name.
        sql.prepare("delete from profiles where profile = ?");
        sql.setString(1, profileName);
        sql.open(false);
        sql.close();
    }

    /**
     * Признак наличия в профиле БД свойства с таким именем
     *
     * @param profileName  Имя профиля
     * @param propertyName Имя свойства
     * @return есть или нет
     */
    public boolean isExistsProfileProperty(String profileName, String propertyName) throws SecadminException {
        // True when the profile already has a row for this property name; the count comes back as
        // a long.
        final SqlCursor cursor = new SqlCursor(this.connection);
        cursor.prepare("SELECT COUNT(*) FROM profiles WHERE PROFILE=? AND RESOURCE_NAME=?");
        cursor.setString(1, profileName);
        cursor.setString(2, propertyName);
        try {
            cursor.open(true);
            cursor.fetchExactlyOne();
            return cursor.getLong(1) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds one property row to the profile. isExistsProfileProperty can be used first to choose
     * between this and editProfileProperty.
     */
    public void createProfileProperty(String profileName, String propertyName, String value, String description) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("insert into profiles (profile, resource_name, value, description) values(?, ?, ?, ?)");
        sql.setString(1, profileName);
        sql.setString(2, propertyName);
        sql.setString(3, value);
        sql.setString(4, description);
        sql.open(false);
        sql.close();
    }

    public void editProfileProperty(String profileName, String propertyName, String value, String description) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        // Both value and description are overwritten, so a null description clears the stored one.
        sql.prepare("update profiles set value = ?, description = ? where profile = ? and resource_name = ?");
        sql.setString(1, value);
        sql.setString(2, description);
        sql.setString(3, profileName);
        sql.setString(4, propertyName);
        sql.open(false);
        sql.close();
    }

    /**
     * Removes a single property of the profile; the other properties stay.
     */
    public void deleteProfileProperty(String profileName, String propertyName) throws SecadminException {
        SqlCursor sql = new SqlCursor(this.connection);
        sql.prepare("delete from profiles where profile = ? and resource_name = ?");
        sql.setString(1, profileName);
        sql.setString(2, propertyName);
        sql.open(false);
        sql.close();
    }
}
