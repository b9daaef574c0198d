/*
 * Administers users, groups and their access rights on top of two data stores reached through
 * getUadmDao() and getMetadataDao(). Most public operations follow the same path: normalize names
 * to trimmed upper case, load the acting user through initPack, refuse restricted administrators
 * in checkRoles, apply ownership and security-domain rules, write through the DAO and then send an
 * audit record to the IAuditLogger. Role flags and the root-domain flag are computed on first use
 * and then kept for the life of the instance. setLogger must run before setCurrentUser, because
 * setCurrentUser forwards the name to the logger. Method, criteria and transition rights hang
 * under class rights: granting one of them first grants the class, and revoking a class removes
 * them one by one.
 */
package ru.fentetec.platform.securityadmin;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fentetec.platform.securityadmin.dao.AbstractDao;
import ru.fentetec.platform.securityadmin.model.IMetaObject;
import ru.fentetec.platform.securityadmin.model.IUser;
import ru.fentetec.platform.securityadmin.model.SecurityDomainEntry;
import ru.fentetec.platform.securityadmin.model.SubjEqualEntry;
import ru.fentetec.platform.securityadmin.model.SubjectType;
import ru.fentetec.platform.securityadmin.model.UserLockStatus;
import ru.fentetec.platform.securityadmin.model.UserProperties;
import ru.fentetec.platform.core.container.security.orm.UserProperty;
import ru.fentetec.platform.securityadmin.model.UserPropertyTexts;

/**
 * Keeps per-instance state about one acting administrator (name, loaded user, cached role flags),
 * so one instance is tied to the caller set by setCurrentUser.
 */
public class Secadmin extends AbstractDao implements ISecadmin {

    /**
     * Separator used to build property strings such as DML + LOCK name, and to frame the denied
     * names in canChangeRoles, for example "|ADMIN|LOCK|".
     */
    private static final String DML = "|";
    /**
     * normalizeFullname cuts longer full names to this many characters: a 130-character name is
     * stored as its first 100.
     */
    private static final int FULLNAME_LENGTH = 100;
    /**
     * OWNER and GOWNER hold the same value, and isOwner accepts either one case-insensitively. The
     * owner account may act on itself, cannot be locked, and is the only one allowed to create
     * domain-less user administrators from the root domain.
     */
    private static final String OWNER = "IBS";
    private static final String GOWNER = "IBS";
    /**
     * Table and column passed to isAppUserExists by checkSystemUser: a non-owner user saved
     * without LOCK must already have a row there.
     */
    private static final String CHECK_USER_TABLE = "Z#USER";
    private static final String CHECK_USER_COLUMN = "C_USERNAME";
    /**
     * Name of the global setting read by checkReadonly; a value starting with Y (any case) or 1
     * makes every administrator read-only.
     */
    private static final String UADMIN_READ_ONLY = "UADMIN_READ_ONLY";

    /**
     * Diagnostic log for skipped calls (missing class, method, group, unknown mode), kept apart
     * from the audit logger.
     */
    private static Logger secadmLogger = LoggerFactory.getLogger(Secadmin.class);

    /**
     * Defaults to the owner name until setCurrentUser runs; after that it is trimmed upper case,
     * and a null argument becomes "".
     */
    private String currentUserName = OWNER;
    /**
     * Tri-state caches: null means not yet computed. The first check that needs a flag computes it
     * from the current user's properties and keeps it; nothing here resets them, including
     * setCurrentUser.
     */
    private Boolean isReadonly = null;
    private Boolean isSyncUsergroups = null;
    private Boolean isInfoSecurityAdmin = null;
    private Boolean isTechnologist = null;
    /**
     * Cached by isRootDomainUser in the same way: null until first asked, then fixed.
     */
    private Boolean bRootDomainUser = null;

    /**
     * Loaded by initPack and reloaded only when currentUserName no longer matches its short name.
     */
    private IUser currentUser;
    /**
     * Receives every audit record; set through setLogger and used directly, so it must be set
     * before any other call.
     */
    private IAuditLogger logger;

    @Override
    public void setCurrentUser(String currentuser) {
        // " ivanov " becomes "IVANOV"; the same form is what initPack compares against the loaded
        // user's short name.
        this.currentUserName = Strings.nullToEmpty(currentuser).trim().toUpperCase();
        logger.setCurrentUser(this.currentUserName);
    }

    @Override
    public String getCurrentUser() {
        return this.currentUserName;
    }

    @Override
    public void setLogger(IAuditLogger logger) {
        this.logger = logger;
    }

    /**
     * On creation nothing existed before, so each line is formatted with "" as the old value. A
     * null or empty OS user or domain adds no line.
     */
    private void addOsLogWhenCreate(StringBuilder message, String vOsUser, String vOsDomain) {
        if (!(Strings.isNullOrEmpty(vOsUser))) {
            message.append(System.lineSeparator());
            message.append(String.format(Messages.Secadmin_LogChangeOsUser, "", Strings.nullToEmpty(vOsUser)));
        }

        if (!(Strings.isNullOrEmpty(vOsDomain))) {
            message.append(System.lineSeparator());
            message.append(String.format(Messages.Secadmin_LogChangeOsDomain, "", Strings.nullToEmpty(vOsDomain)));
        }
    }

    /**
     * Groups carry no OS domain, so the domain argument is null and only the OS user line can
     * appear.
     */
    private void addOsLogWhenCreate(StringBuilder message, String vOsUser) {
        addOsLogWhenCreate(message, vOsUser, null);
    }

    /**
     * Compares stored and new values after turning null into "", so null and "" count as equal.
     * Stored null and new "" adds nothing; stored "u1" and new null logs a change from "u1" to "".
     */
    private void addOsLogWhenEdit(StringBuilder message, String vOsUser, String vOsDomain, IUser user) {

        if (!Strings.nullToEmpty(user.getOsUser()).equals(Strings.nullToEmpty(vOsUser))) {
            message.append(System.lineSeparator());
            message.append(String.format(Messages.Secadmin_LogChangeOsUser, Strings.nullToEmpty(user.getOsUser()), Strings.nullToEmpty(vOsUser)));
        }

        if (!Strings.nullToEmpty(user.getOsDomain()).equals(Strings.nullToEmpty(vOsDomain))) {
            message.append(System.lineSeparator());
            message.append(String.format(Messages.Secadmin_LogChangeOsDomain, Strings.nullToEmpty(user.getOsDomain()), Strings.nullToEmpty(vOsDomain)));
        }
    }

    /**
     * Passes a null new domain, so a group whose stored OS domain is non-empty also gets a domain
     * line, from that value to "".
     */
    private void addOsLogWhenEdit(StringBuilder message, String vOsUser, IUser group) {
        addOsLogWhenEdit(message, vOsUser, null, group);
    }

    /**
     * Writes one audit record only when the builder holds text. userType "U" picks the user
     * template and any other value the group template; name and full name head the collected
     * lines.
     */
    private void setLogChangeProps(StringBuilder logMessage, String username, String fullname, String userType) throws SecadminException {
        if (logMessage.length() > 0) {
            String message = null;
            if (userType.equals("U")) {
                message = String.format(Messages.Secadmin_ChangeUserShort, username, fullname, logMessage.toString());
            } else {
                message = String.format(Messages.Secadmin_ChangeGroup, username, fullname, logMessage.toString());
            }
            logger.logUserPropsChanged(message);
        }
    }

    /**
     * Returns "" on success and also returns "" without doing anything when username or fullname
     * is null or empty; every refusal is a SecadminException. Checks run in this order: duplicate
     * name, accessibility, domain rights, registration, OS account uniqueness; then the write and
     * the audit records follow.
     */
    @Override
    public String createUser(String username, String fullname, String properties, String description, String osUser, String osDomain, String securityDomain) throws SecadminException {

        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(fullname)) {
            return "";
        }
        // The normalized name is used for every lookup and for the write; the raw argument is only
        // reused in the description record.
        String userShortName = Strings.nullToEmpty(username).trim().toUpperCase();

        initPack();
        // Flags: read-only and sync-groups administrators and technologists are refused;
        // information-security administrators may create users.
        checkRoles(true, true, false, true);

        IUser user = getUadmDao().getUser(userShortName);
        if (user != null) {
            throw new SecadminException(String.format(Messages.Secadmin_HaveUser, userShortName));
        }

        UserProperties userProperties = new UserProperties(properties);
        // Blocks creating a user under the acting user's own name or the owner name unless acting
        // as owner, and applies the domain rules for UADMIN and UPICKER.
        checkUserAccessible(userShortName, userProperties);

        canCreateUser(userProperties);

        // A root-domain administrator may create a domain-less user administrator only when acting
        // as owner. Any other administrator must name a domain they administer, and each
        // restricted role being granted must be among that domain's admin privileges. The empty
        // old properties make every requested role count as newly added.
        if (isRootDomainUser()) {
            if (isUAdmin(userProperties) && Strings.isNullOrEmpty(securityDomain) && !isOwner(currentUser)) {
                throw new SecadminException(Messages.Secadmin_DoNotHaveRights);
            }
        } else {
            if (Strings.isNullOrEmpty(securityDomain)) {
                throw new SecadminException(Messages.Secadmin_DoNotHaveRights);
            }
            // A null entry means the acting user has no standing in the named domain, and it is
            // reported as missing rights.
            SecurityDomainEntry securityDomainEntry = getUadmDao().getSecurityDomainEntry(securityDomain, true, currentUserName);
            if (securityDomainEntry == null) {
                throw new SecadminException(Messages.Secadmin_DoNotHaveRights);
            }
            canChangeRoles(userProperties, new UserProperties(""), securityDomainEntry);
        }

        // Users created with LOCK skip the registration check, so a locked account can exist
        // before it is registered in the application table.
        if (!userProperties.hasProperty(UserProperty.LOCK)) {
            checkSystemUser(userShortName);
        }

        // "<NO VALUE>" in any case means no OS account and becomes null; any other value,
        // including "", passes through.
        String vOsUser = "<NO VALUE>".equalsIgnoreCase(osUser) ? null : osUser;
        String vOsDomain = "<NO VALUE>".equalsIgnoreCase(osDomain) ? null : osDomain;
        // The uniqueness lookup is skipped only when the user has no SESSION property and both OS
        // fields are null or empty. With no SESSION and osUser "<NO VALUE>", both become null and
        // creation proceeds without a lookup.
        boolean checkExist = true;
        if (!userProperties.hasProperty(UserProperty.SESSION) && Strings.isNullOrEmpty(vOsUser) && Strings.isNullOrEmpty(vOsDomain)) {
            checkExist = false;
        }

        // When the DAO reports an existing match, control falls past this block to the exceptions
        // below.
        if (!checkExist || !getUadmDao().isUserExists(userShortName, vOsDomain, vOsUser)) {
            String userFullname = normalizeFullname(fullname);
            getUadmDao().createUser(userShortName, userFullname, SubjectType.USER, userProperties.toString(), vOsUser, vOsDomain, description, currentUserName);

            // The creation record shows the lock status formatted from three nulls, because a new
            // user has no lock history.
            String logMessage = String.format(Messages.Secadmin_CreateUser, userShortName, userProperties.toString(), UserLockStatus.UserLockStatusConverter.formatUserStatus(null, null, null));
            logger.logSubjectAdded(logMessage);

            // Runs for every new user, with securityDomain exactly as passed, including null or
            // empty for root-domain administrators.
            getUadmDao().setUserSecurityDomain(userShortName, securityDomain);

            // Putting LOCK into the baseline keeps it out of the added-properties record: a new
            // user with LOCK and ADMIN is logged as gaining only ADMIN.
            String oldProperties = "";
            if (userProperties.hasProperty(UserProperty.LOCK)) {
                oldProperties = DML + UserProperty.LOCK.name;
            }
            String propertyChanges = propertyChanges(userProperties, new UserProperties(oldProperties));
            if (!Strings.isNullOrEmpty(propertyChanges)) {
                String message = String.format(Messages.Secadmin_ChangeUserShort, userShortName, userFullname, propertyChanges);
                logger.logUserPropsChanged(message);
            }

            // OS account lines go into a separate audit record from the property changes above.
            StringBuilder osLogMessage = new StringBuilder();

            addOsLogWhenCreate(osLogMessage, vOsUser, vOsDomain);
            setLogChangeProps(osLogMessage, userShortName, userFullname, "U");
            // A null description writes no record; an empty one is still logged. The raw username
            // is used here, not the normalized one.
            if (description != null) {
                String logMessageDescription = String.format(Messages.Secadmin_LogChangeDescriptionUser, username, "", description);
                logger.logSubjectAdded(logMessageDescription);
            }

            return "";
        }

        // Reached only after a positive uniqueness lookup. Both OS fields set picks the
        // domain-and-user message; only the OS user picks the user message; otherwise the domain
        // message is formatted with vOsDomain, which may be null when only SESSION forced the
        // lookup.
        if (!(Strings.isNullOrEmpty(vOsDomain)) && !(Strings.isNullOrEmpty(vOsUser))) {
            throw new SecadminException(String.format(Messages.Secadmin_HaveDomainUser, vOsDomain, vOsUser));
        }
        if (!(Strings.isNullOrEmpty(vOsUser))) {
            throw new SecadminException(String.format(Messages.Secadmin_HaveUser, vOsUser));
        }
        throw new SecadminException(String.format(Messages.Secadmin_HaveDomain, vOsDomain));
    }

    /**
     * Edits an existing user that is not deleted. An empty fullname keeps the stored one, empty or
     * "<NO VALUE>" properties keep the stored set, and "<NO VALUE>" for an OS field keeps that
     * stored field. Returns "" in every non-exception case.
     */
    @Override
    public String editUser(String username, String fullname, String properties, String description, String osUser, String osDomain, String securityDomain) throws SecadminException {
        if (Strings.isNullOrEmpty(username)) {
            return "";
        }
        // From here on the normalized name is used for lookups, the DAO write and the uniqueness
        // check.
        username = Strings.nullToEmpty(username).trim().toUpperCase();

        initPack();
        checkRoles(true, true, false, true);

        IUser user = getUadmDao().getUser(username);
        if (user == null) {
            throw new SecadminException(String.format(Messages.Secadmin_NoUser, username));
        }

        // Both DELETED and TO_DELETED block editing, as in checkUserDeleted, but with a message
        // about changing a deleted user.
        if (UserLockStatus.DELETED.equals(user.getUserLockStatus()) || UserLockStatus.TO_DELETED.equals(user.getUserLockStatus())) {
            throw new SecadminException(String.format(Messages.Secadmin_ChangingDeleted, username));
        }

        if (Strings.isNullOrEmpty(fullname)) {
            fullname = user.getFullName();
        }

        UserProperties userProperties;
        if (Strings.isNullOrEmpty(properties) || "<NO VALUE>".equalsIgnoreCase(properties)) {
            userProperties = new UserProperties((user.getProperties()));
        } else {
            userProperties = new UserProperties(properties);
        }
        // Parsed from the stored string; it is the baseline for the accessibility, role and lock
        // checks.
        UserProperties oldProperties = new UserProperties(user.getProperties());

        // Accessibility is checked against the stored roles, and again against the new ones only
        // when the edit promotes a non-administrator to UADMIN or UPICKER.
        checkUserAccessible(user.getShortName(), oldProperties);
        if (isUAdmin(userProperties) && !isUAdmin(oldProperties)) {
            checkUserAccessible(username, userProperties);
        }

        // checkUserAccessible above already refuses the owner as a target unless the acting user
        // is the owner, so this branch runs only when the owner edits itself. The listed flags are
        // set to fixed values through modifyProperties whatever was requested, all its rights are
        // revoked, and the role and registration checks are skipped.
        if (isOwner(user)) {
            userProperties.modifyProperties(UserProperty.OREPORT, true);
            userProperties.modifyProperties(UserProperty.SENIOR, true);
            userProperties.modifyProperties(UserProperty.ALLOBJECTS, false);
            userProperties.modifyProperties(UserProperty.SESSION, false);
            userProperties.modifyProperties(UserProperty.OPEN_SESSION, true);
            userProperties.modifyProperties(UserProperty.INIT_SESSION, true);
            userProperties.modifyProperties(UserProperty.UADMIN, false);
            userProperties.modifyProperties(UserProperty.UPICKER, false);
            userProperties.modifyProperties(UserProperty.ADMIN, false);
            userProperties.modifyProperties(UserProperty.PICKER, false);
            userProperties.modifyProperties(UserProperty.LOCK, false);
            userProperties.modifyProperties(UserProperty.REVISOR, false);
            getUadmDao().revokeAllRights(user.getShortName());
        } else {
            canEditUser(userProperties, oldProperties, user.getUserLockStatus());

            // For a non-root administrator the domain entry is looked up for the edited user and
            // the acting user; added restricted roles must be in its admin privileges. Dropping
            // UADMIN and UPICKER also clears the domain admin privileges the user held.
            if (!isRootDomainUser()) {

                SecurityDomainEntry securityDomainEntry = getUadmDao().getSecurityDomainEntry(username, currentUserName);

                canChangeRoles(userProperties, oldProperties, securityDomainEntry);

                if (!isUAdmin(userProperties) && isUAdmin(oldProperties)) {
                    getUadmDao().clearDomainUadminPriviligies(user.getShortName());
                }
            }

            // Same rule as in createUser: only users left without LOCK must be registered in the
            // application table.
            if (!userProperties.hasProperty(UserProperty.LOCK)) {
                checkSystemUser(username);
            }
        }

        // OS fields are read, and uniqueness checked, only when the user keeps SESSION or an OS
        // argument is non-empty. Otherwise both stay null and are written as null.
        String vOsUser = null;
        String vOsDomain = null;
        boolean checkExist = false;

        if (userProperties.hasProperty(UserProperty.SESSION) || !Strings.isNullOrEmpty(osUser) || !Strings.isNullOrEmpty(osDomain)) {
            vOsUser = "<NO VALUE>".equalsIgnoreCase(osUser) ? null : osUser;
            vOsDomain = "<NO VALUE>".equalsIgnoreCase(osDomain) ? null : osDomain;
            checkExist = true;
        }

        // Same message selection as in createUser; a positive lookup aborts the edit before
        // anything is written.
        if (checkExist) {
            if (getUadmDao().isUserExists(username, vOsDomain, vOsUser)) {
                if (!(Strings.isNullOrEmpty(vOsDomain)) && !(Strings.isNullOrEmpty(vOsUser))) {
                    throw new SecadminException(String.format(Messages.Secadmin_HaveDomainUser, vOsDomain, vOsUser));
                }
                if (!(Strings.isNullOrEmpty(vOsUser))) {
                    throw new SecadminException(String.format(Messages.Secadmin_HaveUser, vOsUser));
                }
                throw new SecadminException(String.format(Messages.Secadmin_HaveDomain, vOsDomain));
            }
        }

        // "<NO VALUE>" means keep the stored value. The substitution happens after the uniqueness
        // lookup, so that lookup saw null for this field.
        if ("<NO VALUE>".equalsIgnoreCase(osUser)) {
            vOsUser = user.getOsUser();
        }
        if ("<NO VALUE>".equalsIgnoreCase(osDomain)) {
            vOsDomain = user.getOsDomain();
        }
        getUadmDao().editUser(username, fullname, userProperties.toString(), vOsUser, vOsDomain, description);

        // Full name, property and OS changes are gathered into one record, headed by the stored
        // short name and stored full name.
        StringBuilder logMessage = new StringBuilder();
        if (!user.getFullName().equals(fullname)) {
            logMessage.append(System.lineSeparator());
            logMessage.append(String.format(Messages.Secadmin_LogChangeFullname, user.getFullName(), fullname));
        }

        // Diffs against a fresh parse of the stored properties, so for the owner the forced flags
        // appear in the record as well.
        String propertyChanges = propertyChanges(userProperties, new UserProperties(user.getProperties()));
        if (!Strings.isNullOrEmpty(propertyChanges)) {
            logMessage.append(propertyChanges);
        }

        addOsLogWhenEdit(logMessage, vOsUser, vOsDomain, user);
        setLogChangeProps(logMessage, user.getShortName(), user.getFullName(), "U");

        // null and "" descriptions compare equal, so switching between them is not logged.
        String oldDescription = Strings.nullToEmpty(user.getDescription());
        String newDescription = Strings.nullToEmpty(description);
        if (!oldDescription.equals(newDescription)) {
            String logMessageDescription = String.format(Messages.Secadmin_LogChangeDescriptionUser, user.getShortName(), oldDescription, newDescription);
            logger.logUserPropsChanged(logMessageDescription);
        }

        return "";
    }

    /**
     * Returns silently when either name is null or empty. Only root-domain administrators may
     * create groups, and that is checked after the duplicate lookup. Groups are stored through
     * createUser with SubjectType.GROUP, null properties and no OS domain.
     */
    @Override
    public void createGroup(String username, String fullname, String description, String osUser) throws SecadminException {
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(fullname)) {
            return;
        }
        String usernameupper = Strings.nullToEmpty(username).trim().toUpperCase();

        initPack();
        checkRoles(true, true, false, true);

        // A name already taken by a group is reported with the same message as a duplicate user.
        IUser group = getUadmDao().getGroup(usernameupper);
        if (group != null) {
            throw new SecadminException(String.format(Messages.Secadmin_HaveUser, usernameupper));
        }
        checkRootUadmin();

        // The OS user is optional; the uniqueness lookup runs only when one is given, with a null
        // domain.
        String vOsUser = null;
        if (!Strings.isNullOrEmpty(osUser)) {
            vOsUser = osUser;
            if (getUadmDao().isUserExists(usernameupper, null, vOsUser)) {
                throw new SecadminException(String.format(Messages.Secadmin_HaveUser, vOsUser));
            }
        }

        String groupFullname = normalizeFullname(fullname);
        getUadmDao().createUser(usernameupper, groupFullname, SubjectType.GROUP, null, vOsUser, null, description, currentUserName);

        String logMessage = String.format(Messages.Secadmin_CreateGroup, usernameupper);
        logger.logSubjectAdded(logMessage);

        StringBuilder osLogMessage = new StringBuilder();

        addOsLogWhenCreate(osLogMessage, vOsUser);
        setLogChangeProps(osLogMessage, usernameupper, groupFullname, "G");
        if (description != null) {
            // As in createUser, the raw username appears in the description record.
            String logMessageDescription = String.format(Messages.Secadmin_LogChangeDescriptionGroup, username, "", description);
            logger.logSubjectAdded(logMessageDescription);
        }
    }

    /**
     * Unlike editUser, an empty fullname returns without changes instead of keeping the stored
     * name. The group must exist, not be deleted, and the acting user must be in the root domain.
     */
    @Override
    public void editGroup(String shortname, String fullname, String description, String osUser) throws SecadminException {
        if (Strings.isNullOrEmpty(shortname) || Strings.isNullOrEmpty(fullname)) {
            return;
        }

        String usernameupper = Strings.nullToEmpty(shortname).trim().toUpperCase();

        initPack();
        checkRoles(true, true, false, true);

        IUser group = getUadmDao().getGroup(usernameupper);
        if (group == null) {
            throw new SecadminException(String.format(Messages.Secadmin_GroupNotFound, usernameupper));
        }
        checkUserDeleted(group);
        checkRootUadmin();

        String newFullName = normalizeFullname(fullname);

        // The OS user is replaced by the argument, so an empty osUser is written as null; stored
        // properties and OS domain are written back unchanged.
        String vOsUser = null;
        if (!Strings.isNullOrEmpty(osUser)) {
            vOsUser = osUser;
            if (getUadmDao().isUserExists(usernameupper, null, vOsUser)) {
                throw new SecadminException(String.format(Messages.Secadmin_HaveUser, vOsUser));
            }
        }

        String oldDescription = Strings.nullToEmpty(group.getDescription());
        String newDescription = Strings.nullToEmpty(description);

        getUadmDao().editUser(usernameupper, newFullName, group.getProperties(), vOsUser, group.getOsDomain(), description);

        // The full-name and OS record is written only when the full name or the OS user changed;
        // the description gets its own record below.
        if (!group.getFullName().equals(newFullName) || !Strings.nullToEmpty(group.getOsUser()).equals(Strings.nullToEmpty(vOsUser))) {
            StringBuilder logMessage = new StringBuilder();
            if (!group.getFullName().equals(newFullName)) {
                logMessage.append(System.lineSeparator());
                logMessage.append(String.format(Messages.Secadmin_LogChangeFullname, group.getFullName(), newFullName));
            }
            addOsLogWhenEdit(logMessage, vOsUser, group);
            setLogChangeProps(logMessage, group.getShortName(), group.getFullName(), "G");
        }
        if (!oldDescription.equals(newDescription)) {
            String logMessageDescription = String.format(Messages.Secadmin_LogChangeDescriptionGroup, group.getShortName(), oldDescription, newDescription);
            logger.logUserPropsChanged(logMessageDescription);
        }
    }

    /**
     * Requires an existing, non-deleted group and a root-domain administrator; the DAO carries out
     * the removal.
     */
    @Override
    public void deleteGroup(String shortname) throws SecadminException {
        if (Strings.isNullOrEmpty(shortname)) {
            return;
        }
        String usernameupper = Strings.nullToEmpty(shortname).trim().toUpperCase();

        initPack();
        checkRoles(true, true, false, true);

        IUser group = getUadmDao().getGroup(usernameupper);
        if (group == null) {
            throw new SecadminException(String.format(Messages.Secadmin_GroupNotFound, usernameupper));
        }
        checkUserDeleted(group);
        checkRootUadmin();

        getUadmDao().deleteGroup(usernameupper);

        logger.logUserPropsChanged(String.format(Messages.Secadmin_DeleteGroup, usernameupper));
    }

    /**
     * Grants or revokes class rights for a user or group. These flags refuse read-only,
     * sync-groups and information-security administrators but let technologists through. Empty
     * arguments, an unknown class and an unknown mode (including null) only return or log, while
     * an unknown or deleted subject throws.
     */
    @Override
    public void changeClassRights(String classid, String username, String notInMenu, ChangeModeEnum mode) throws SecadminException {
        if (Strings.isNullOrEmpty(classid) || Strings.isNullOrEmpty(username)) {
            return;
        }

        initPack();
        checkRoles(true, true, true, false);

        IUser user = getUser(username);
        checkUserDeleted(user);
        // Requires a root-domain administrator, a target without REVISOR, and for users a target
        // that is neither the acting user nor the owner; groups pass.
        checkRightsAccessible(user);

        IMetaObject classObject = getMetadataDao().getClass(classid);
        if (classObject == null) {
            secadmLogger.info(String.format(Messages.Secadmin_ClassNotFound, classid));
            return;
        }

        if (mode == ChangeModeEnum.ADD) {
            setClassRights(user, classid, notInMenu);
        } else if (mode == ChangeModeEnum.REMOVE) {
            deleteClassRights(user, classid);
        } else {
            secadmLogger.error(String.format(Messages.Secadmin_ChangeTypeError, classid));
        }
    }

    /**
     * Looks the method up by class and short name; a grant passes no method type and true for the
     * last flag.
     */
    @Override
    public void changeMethodRights(String classid, String shortname, String username, ChangeModeEnum mode) throws SecadminException {
        if (Strings.isNullOrEmpty(classid) || Strings.isNullOrEmpty(shortname) || Strings.isNullOrEmpty(username)) {
            return;
        }

        initPack();
        checkRoles(true, true, true, false);

        IUser user = getUser(username);
        checkUserDeleted(user);
        checkRightsAccessible(user);

        IMetaObject methodObject = getMetadataDao().getMethod(classid, shortname);
        if (methodObject == null) {
            secadmLogger.info(String.format(Messages.Secadmin_MethodNotFound, classid, shortname));
            return;
        }

        if (mode == ChangeModeEnum.ADD) {
            setMethodRights(user, classid, methodObject, null, true);
        } else if (mode == ChangeModeEnum.REMOVE) {
            deleteMethodRights(user, classid, methodObject);
        } else {
            secadmLogger.error(String.format(Messages.Secadmin_ChangeTypeError2, classid, shortname));
        }
    }

    /**
     * The criteria object is found by short name alone; classid only scopes the rights rows and
     * the messages.
     */
    @Override
    public void changeCriteriaRights(String classid, String shortname, String username, ChangeModeEnum mode) throws SecadminException {
        if (Strings.isNullOrEmpty(classid) || Strings.isNullOrEmpty(shortname) || Strings.isNullOrEmpty(username)) {
            return;
        }

        initPack();
        checkRoles(true, true, true, false);

        IUser user = getUser(username);
        checkUserDeleted(user);
        checkRightsAccessible(user);

        IMetaObject criteriaObject = getMetadataDao().getCriteria(shortname);
        if (criteriaObject == null) {
            secadmLogger.info(String.format(Messages.Secadmin_CriteriaNotFound, classid, shortname));
            return;
        }

        if (mode == ChangeModeEnum.ADD) {
            setCriteriaRights(user, classid, criteriaObject, null, null, null);
        } else if (mode == ChangeModeEnum.REMOVE) {
            deleteCriteriaRights(user, classid, criteriaObject);
        } else {
            secadmLogger.error(String.format(Messages.Secadmin_ChangeTypeError2, classid, shortname));
        }
    }

    /**
     * Same pattern as method rights: a grant adds the class right first when missing, and a revoke
     * needs both class and transition rights present.
     */
    @Override
    public void changeTransitionRights(String classid, String shortname, String username, ChangeModeEnum mode) throws SecadminException {
        if (Strings.isNullOrEmpty(classid) || Strings.isNullOrEmpty(shortname) || Strings.isNullOrEmpty(username)) {
            return;
        }

        initPack();
        checkRoles(true, true, true, false);

        IUser user = getUser(username);
        checkUserDeleted(user);
        checkRightsAccessible(user);

        IMetaObject transitionObject = getMetadataDao().getTransition(classid, shortname);
        if (transitionObject == null) {
            secadmLogger.info(String.format(Messages.Secadmin_TransitionNotFound, classid, shortname));
            return;
        }

        if (mode == ChangeModeEnum.ADD) {
            setTransitionRights(user, classid, transitionObject);
        } else if (mode == ChangeModeEnum.REMOVE) {
            deleteTransitionRights(user, classid, transitionObject);
        } else {
            secadmLogger.error(String.format(Messages.Secadmin_ChangeTypeError2, classid, shortname));
        }
    }

    /**
     * The strictest flag set: all four restricted administrator kinds are refused, and only
     * root-domain administrators pass. Missing groups are logged, not thrown.
     */
    @Override
    public void changeGroupWithGroup(String destGroupId, String groupId, ChangeModeEnum mode) throws SecadminException {
        if (Strings.isNullOrEmpty(destGroupId) || Strings.isNullOrEmpty(groupId)) {
            return;
        }

        initPack();
        checkRoles(true, true, true, true);

        checkRootUadmin();
        String destGroupIdUpper = destGroupId.trim().toUpperCase();
        IUser destGroup = getUadmDao().getGroup(destGroupIdUpper);
        if (destGroup == null) {
            secadmLogger.info(String.format(Messages.Secadmin_GroupNotFound, destGroupIdUpper));
            return;
        }

        String groupIdUpper = groupId.trim().toUpperCase();
        IUser group = getUadmDao().getGroup(groupIdUpper);
        if (group == null) {
            secadmLogger.info(String.format(Messages.Secadmin_GroupNotFound, groupIdUpper));
            return;
        }

        // ADD calls updateSubjEqual before addSubjEqual for the same pair; REMOVE uses the
        // normalized ids and names the destination group as the owner of the link.
        if (mode == ChangeModeEnum.ADD) {
            getUadmDao().updateSubjEqual(destGroup.getShortName(), group.getShortName());
            getUadmDao().addSubjEqual(destGroup.getShortName(), group.getShortName());
            logger.logGroupEqualityChanged(Messages.Secadmin_AddGroupToGroup, destGroup, group);
        } else if (mode == ChangeModeEnum.REMOVE) {
            getUadmDao().deleteSubjectFromSubject(destGroupIdUpper, groupIdUpper, destGroupIdUpper);
            logger.logGroupEqualityChanged(Messages.Secadmin_DeleteGroupFromGroup, destGroup, group);
        } else {
            secadmLogger.error(String.format(Messages.Secadmin_ChangeTypeError, destGroupId));
        }

    }

    /**
     * The only operation here that lets sync-groups administrators through. Names go to the DAO as
     * given, without trimming or upper-casing, and there is no root-domain or deleted-subject
     * check.
     */
    @Override
    public void changeGroupWithUser(String username, String groupId, ChangeModeEnum mode) throws SecadminException {
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(groupId)) {
            return;
        }

        initPack();
        checkRoles(true, false, false, true);

        IUser user = getUadmDao().getUser(username);
        if (user == null) {
            secadmLogger.info(String.format(Messages.Secadmin_UserNotFound, username));
            return;
        }

        IUser group = getUadmDao().getGroup(groupId);
        if (group == null) {
            secadmLogger.info(String.format(Messages.Secadmin_GroupNotFound, groupId));
            return;
        }

        // The user itself is passed as the owner of the membership link, on both add and remove.
        if (mode == ChangeModeEnum.ADD) {
            getUadmDao().insertSubjectToSubject(username, groupId, username);
            logger.logUserEqualityChanged(Messages.Secadmin_AddUserToGroup, user, group);
        } else if (mode == ChangeModeEnum.REMOVE) {
            getUadmDao().deleteSubjectFromSubject(username, groupId, username);
            logger.logUserEqualityChanged(Messages.Secadmin_DeleteUserFromGroup, user, group);
        } else {
            secadmLogger.error(String.format(Messages.Secadmin_ChangeTypeError, groupId));
        }
    }

    /**
     * Grants or revokes extended object rights, which only groups may hold. A USER subject throws
     * for ADD and REMOVE; with any other mode it falls through to the error log at the end.
     */
    @Override
    public void changeObjectRightsEx(String subjectId, String objectId, String classId, String referenceClassId, ChangeModeEnum mode) throws SecadminException {
        if (Strings.isNullOrEmpty(subjectId) || Strings.isNullOrEmpty(objectId) || Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(referenceClassId)) {
            return;
        }

        initPack();
        checkRoles(true, true, true, false);

        String subjectShortName = Strings.nullToEmpty(subjectId).trim().toUpperCase();
        IUser subject = getUadmDao().getUser(subjectShortName);
        if (subject == null) {
            throw new SecadminException(String.format(Messages.Secadmin_SubjectNotFound, subjectShortName));
        }
        if (subject.getType() == SubjectType.USER) {
            if (mode == ChangeModeEnum.ADD) {
                throw new SecadminException(String.format(Messages.Secadmin_AddObjRightsError, subject.getShortName()));
            } else if (mode == ChangeModeEnum.REMOVE) {
                throw new SecadminException(String.format(Messages.Secadmin_DeleteObjRightsError, subject.getShortName()));
            }
        }
        checkUserDeleted(subject);
        checkRightsAccessible(subject);

        IMetaObject classObject = getMetadataDao().getClass(classId);
        if (classObject == null) {
            secadmLogger.info(String.format(Messages.Secadmin_ClassNotFound, classId));
            return;
        }

        IMetaObject referenceClassObject = getMetadataDao().getClass(referenceClassId);
        if (referenceClassObject == null) {
            secadmLogger.info(String.format(Messages.Secadmin_ClassNotFound, referenceClassId));
            return;
        }

        // The existence check is keyed by subject, object and reference class, not by classId, so
        // ADD on an existing row and REMOVE on a missing one return without an audit record.
        boolean hasObjectRightsEx = getUadmDao().hasObjectRightsEx(subject.getShortName(), objectId, referenceClassId);
        if (mode == ChangeModeEnum.ADD) {
            if (hasObjectRightsEx) {
                return;
            }
            getUadmDao().addObjectRightsEx(subject.getShortName(), objectId, classId, referenceClassId);
            logger.logObjectRightsExChanged(Messages.Secadmin_ObjExWasPermitted, subject, objectId, classId, referenceClassId);
        } else if (mode == ChangeModeEnum.REMOVE) {
            if (!hasObjectRightsEx) {
                return;
            }
            getUadmDao().deleteObjectRightsEx(subject.getShortName(), objectId, referenceClassId);
            logger.logObjectRightsExChanged(Messages.Secadmin_ObjExWasDenied, subject, objectId, classId, referenceClassId);
        } else {
            secadmLogger.error(String.format(Messages.Secadmin_ChangeTypeError, subjectId));
        }
    }

    @Override
    public void recreateOracleUser(String username, String fullname, String properties, String osUser, String osDomain, String securityDomain) throws SecadminException {
    }

    /**
     * Sets LOCKED with the acting administrator recorded; the audit record uses the user object
     * read before the change.
     */
    @Override
    public void lockUser(String username, Date dateLock, Date dateUnlock) throws SecadminException {
        IUser user = getUserToChangeLockStatus(username);

        getUadmDao().changeUserLockStatus(user.getShortName(), UserLockStatus.LOCKED, currentUserName);

        logger.logUserChangeLock(Messages.Secadmin_UserLock, user);
    }

    /**
     * Sets the status back to NONE with the same checks as lockUser.
     */
    @Override
    public void unlockUser(String username, Date dateUnlock) throws SecadminException {
        IUser user = getUserToChangeLockStatus(username);

        getUadmDao().changeUserLockStatus(user.getShortName(), UserLockStatus.NONE, currentUserName);

        logger.logUserChangeLock(Messages.Secadmin_UserUnLock, user);
    }

    /**
     * Shared checks for lock changes: the owner and the acting user themselves are refused, then
     * the accessibility and edit checks run with old and new properties both equal to the stored
     * set.
     */
    private IUser getUserToChangeLockStatus(String username) throws SecadminException {
        initPack();
        checkRoles(true, true, false, true);

        IUser user = getUser(username);

        if (isOwner(user) || currentUserName.equalsIgnoreCase(username)) {
            throw new SecadminException(Messages.Secadmin_DoNotHaveRights);
        }

        UserProperties userProps = user.getUserProperties();
        checkUserAccessible(user.getShortName(), userProps);
        canEditUser(userProps, userProps, user.getUserLockStatus());

        return user;
    }

    /**
     * Reloads only when nothing is cached or the cached short name differs, for example after
     * setCurrentUser switches from "A" to "B". getUser throws when the acting user does not exist,
     * so every operation calling this fails for an unknown caller.
     */
    private void initPack() throws SecadminException {
        if (currentUser != null && currentUserName.equalsIgnoreCase(currentUser.getShortName())) {
            return;
        }
        currentUser = getUser(currentUserName);
    }

    /**
     * Each requested flag that is true raises the same read-only message. Properties are loaded
     * only when a requested flag is still uncached; once all requested flags are cached, the check
     * methods get null and use the stored results.
     */
    @Override
    public void checkRoles(boolean checkReadonly, boolean checkSyncUserGroups, boolean checkInfoSecurityAdmin, boolean checkTechnologist) throws SecadminException {
        initPack();

        UserProperties properties = null;
        if (checkReadonly && isReadonly == null || checkSyncUserGroups && isSyncUsergroups == null ||
                checkInfoSecurityAdmin && isInfoSecurityAdmin == null || checkTechnologist && isTechnologist == null) {
            if (currentUser == null) {
                throw new SecadminException(String.format(Messages.Secadmin_NoCurrentUser, currentUserName));
            }
            properties = currentUser.getUserProperties();
        }

        if (checkReadonly) {
            checkReadonly(properties);
        }

        if (checkSyncUserGroups) {
            checkSyncUsergroups(properties);
        }

        if (checkInfoSecurityAdmin) {
            checkInfoSecurityAdmin(properties);
        }

        if (checkTechnologist) {
            checkTechnologist(properties);
        }
    }

    /**
     * Public single check, always given the current user's properties; if the flag is already
     * cached it is not recomputed.
     */
    @Override
    public void checkReadonly() throws SecadminException {
        initPack();

        if (currentUser == null) {
            throw new SecadminException(String.format(Messages.Secadmin_NoCurrentUser, currentUserName));
        }

        checkReadonly(currentUser.getUserProperties());
    }

    /**
     * Read-only when the global setting is true, when the user has REVISOR, or when the UADMIN
     * property's value equals the READ_ONLY name.
     */
    private void checkReadonly(UserProperties properties) throws SecadminException {
        if (isReadonly == null) {
            isReadonly = isSettingTrue(getMetadataDao().getSetting(UADMIN_READ_ONLY)) ||
                    isRevisor(properties) ||
                    (properties != null && UserProperty.READ_ONLY.name.equalsIgnoreCase(properties.getValue(UserProperty.UADMIN)));
        }
        if (isReadonly) {
            throw new SecadminException(Messages.Secadmin_ReadOnly);
        }
    }

    private boolean isRevisor(UserProperties properties) {
        return properties != null && properties.hasProperty(UserProperty.REVISOR);
    }

    /**
     * Used by operations reserved for the root domain; the result comes from the cached
     * root-domain flag.
     */
    private void checkRootUadmin() throws SecadminException {
        if (!isRootDomainUser()) {
            throw new SecadminException(Messages.Secadmin_NotRootUAdmin);
        }
    }

    /**
     * True for the owner or for an acting user with no domain recorded; cached on first call.
     */
    private boolean isRootDomainUser() throws SecadminException {
        if (bRootDomainUser == null) {
            bRootDomainUser = isOwner(currentUser) || Strings.isNullOrEmpty(getUadmDao().getUserDomain(currentUserName));
        }
        return bRootDomainUser;
    }

    /**
     * "Yes", "y" and "10" count as true; "no", "" and null as false.
     */
    private boolean isSettingTrue(String value) {
        return !Strings.isNullOrEmpty(value) && (value.toUpperCase().startsWith("Y") || value.startsWith("1"));
    }

    /**
     * The user counts as a sync-groups administrator when the UADMIN property's value equals the
     * SYNC_GROUPS name.
     */
    private void checkSyncUsergroups(UserProperties properties) throws SecadminException {
        if (isSyncUsergroups == null) {
            isSyncUsergroups = properties != null && UserProperty.SYNC_GROUPS.name.equalsIgnoreCase(properties.getValue(UserProperty.UADMIN));
        }
        if (isSyncUsergroups) {
            throw new SecadminException(Messages.Secadmin_ReadOnly);
        }
    }

    private void checkInfoSecurityAdmin(UserProperties properties) throws SecadminException {
        if (isInfoSecurityAdmin == null) {
            isInfoSecurityAdmin = properties != null && UserProperty.INFO_SECURITY_ADMIN.name.equalsIgnoreCase(properties.getValue(UserProperty.UADMIN));
        }
        if (isInfoSecurityAdmin) {
            throw new SecadminException(Messages.Secadmin_ReadOnly);
        }
    }

    private void checkTechnologist(UserProperties properties) throws SecadminException {
        if (isTechnologist == null) {
            isTechnologist = properties != null && UserProperty.TECHNOLOGIST.name.equalsIgnoreCase(properties.getValue(UserProperty.UADMIN));
        }
        if (isTechnologist) {
            throw new SecadminException(Messages.Secadmin_ReadOnly);
        }
    }

    /**
     * Presence alone counts, so a UADMIN property whose value marks read-only or sync-groups still
     * makes the subject a user administrator.
     */
    private boolean isUAdmin(UserProperties properties) {
        return properties != null && (properties.hasProperty(UserProperty.UADMIN) || properties.hasProperty(UserProperty.UPICKER));
    }

    /**
     * An existing class right is updated, and audited only when the DAO reports a change; a
     * missing one is inserted and always audited. Cascading grants pass null for notInMenu.
     */
    private void setClassRights(IUser user, String classId, String notInMenu) throws SecadminException {
        String username = user.getShortName();
        if (getUadmDao().hasClassRights(username, classId)) {
            if (getUadmDao().updateClassRights(username, classId, notInMenu)) {
                logger.logClassRightsChanged(Messages.Secadmin_ClassWasChanged, user, classId);
            }
        } else {
            getUadmDao().addClassRights(username, classId, notInMenu);
            logger.logClassRightsChanged(Messages.Secadmin_ClassWasAdded, user, classId);
        }
    }

    /**
     * With no class right the call still writes a "changed" audit record and returns. Otherwise
     * the child rights are removed first, each with its own audit record, then the class row, the
     * object rights list and the extended object rights.
     */
    private void deleteClassRights(IUser user, String classId) throws SecadminException {
        String username = user.getShortName();
        if (!getUadmDao().hasClassRights(username, classId)) {
            logger.logClassRightsChanged(Messages.Secadmin_ClassWasChanged, user, classId);
            return;
        }

        deleteRightsByClass(user, classId);

        getUadmDao().deleteClassRights(username, classId);
        getUadmDao().deleteObjectRightsList(username, classId);
        getUadmDao().deleteObjectRightsEx(username, classId);

        logger.logClassRightsChanged(Messages.Secadmin_ClassWasDeleted, user, classId);
    }

    /**
     * Order is criteria, then methods, then transitions; each step returns early when the subject
     * holds none of that kind.
     */
    private void deleteRightsByClass(IUser user, String classId) throws SecadminException {
        deleteCriteriaRightsByClass(user, classId);
        deleteMethodRightsByClass(user, classId);
        deleteTransitionRightsByClass(user, classId);
    }

    private void deleteCriteriaRightsByClass(IUser user, String classId) throws SecadminException {
        String username = user.getShortName();
        if (!getUadmDao().hasCriteriaRights(username, classId, null)) {
            return;
        }

        // Each id is resolved through metadata, and deleteCriteriaRights checks again that the
        // right still exists before deleting and auditing.
        Collection<String> objectIds = getUadmDao().getCriteriaWithRightsByClass(username, classId);
        for (String id : objectIds) {
            deleteCriteriaRights(user, classId, getMetadataDao().getCriteriaById(id));
        }
    }

    private void deleteMethodRightsByClass(IUser user, String classId) throws SecadminException {
        String username = user.getShortName();
        if (!getUadmDao().hasMethodRights(username, classId)) {
            return;
        }

        // Runs before the per-method loop, once the subject is known to hold method rights for the
        // class.
        getUadmDao().deleteCheckMethodRights(username, classId);

        Collection<String> objectIds = getUadmDao().getMethodsWithRightsByClass(username, classId);
        for (String id : objectIds) {
            deleteMethodRights(user, classId, getMetadataDao().getMethodById(id));
        }
    }

    private void deleteTransitionRightsByClass(IUser user, String classId) throws SecadminException {
        String username = user.getShortName();
        if (!getUadmDao().hasTransitionRights(username, classId)) {
            return;
        }

        Collection<String> objectIds = getUadmDao().getTransitionsWithRightsByClass(username, classId);
        for (String id : objectIds) {
            deleteTransitionRights(user, classId, getMetadataDao().getTransitionById(id));
        }
    }

    /**
     * A missing class right is granted first with notInMenu null, which writes its own audit
     * record. A method already granted returns without an audit record.
     */
    private void setMethodRights(IUser user, String classId, IMetaObject methodObject, String methodType, boolean mkProcView) throws SecadminException {
        String username = user.getShortName();
        if (!getUadmDao().hasClassRights(username, classId)) {
            setClassRights(user, classId, null);
        }

        if (mkProcView) {
            String methType = methodType;
            if (Strings.isNullOrEmpty(methType)) {
                methType = methodObject.getType();
            }
            if ("R".equalsIgnoreCase(methType)) {
            }
        }

        if (getUadmDao().hasMethodRights(username, classId, methodObject.getId())) {
            return;
        }
        getUadmDao().addMethodRights(username, classId, methodObject.getId());

        logger.logMethodRightsChanged(Messages.Secadmin_MethodWasAdded, user, classId, methodObject);
    }

    private void deleteMethodRights(IUser user, String classId, IMetaObject methodObject) throws SecadminException {
        String username = user.getShortName();
        // Requires both the class right and the method right; the delete itself is keyed by user
        // and method id only.
        if (getUadmDao().hasClassRights(username, classId) && getUadmDao().hasMethodRights(user.getShortName(), classId, methodObject.getId())) {
            getUadmDao().deleteMethodRights(username, methodObject.getId());
            logger.logMethodRightsChanged(Messages.Secadmin_MethodWasDeleted, user, classId, methodObject);
        }
    }

    /**
     * An existing criteria right is updated and audited as a print change only when the DAO
     * reports a change; otherwise it is added. implicit also scopes the existence check.
     */
    private void setCriteriaRights(IUser user, String classId, IMetaObject criteriaObject, Boolean implicit, Boolean toPrinter, Boolean toFile) throws SecadminException {
        String username = user.getShortName();
        if (!getUadmDao().hasClassRights(username, classId)) {
            setClassRights(user, classId, null);
        }

        if (getUadmDao().hasCriteriaRights(user.getShortName(), classId, criteriaObject.getId(), implicit)) {
            if (getUadmDao().updateCriteriaRights(user.getShortName(), classId, criteriaObject.getId(), implicit, toFile, toPrinter)) {
                logger.logCriteriaRightsPrintChanged(Messages.Secadmin_CriteriaPrintWasChanged, user, classId, criteriaObject, toPrinter, toFile);
            }
        } else {
            getUadmDao().addCriteriaRights(username, classId, criteriaObject.getId(), implicit, toFile, toPrinter);
            logger.logCriteriaRightsChanged(Messages.Secadmin_CriteriaWasAdded, user, classId, criteriaObject);
        }
    }

    private void deleteCriteriaRights(IUser user, String classId, IMetaObject criteriaObject) throws SecadminException {
        String username = user.getShortName();
        // Passing null for implicit in the existence check; the delete is keyed by user and
        // criteria id only.
        if (getUadmDao().hasClassRights(username, classId) && getUadmDao().hasCriteriaRights(username, classId, criteriaObject.getId(), null)) {
            getUadmDao().deleteCriteriaRights(username, criteriaObject.getId());
            logger.logCriteriaRightsChanged(Messages.Secadmin_CriteriaWasDeleted, user, classId, criteriaObject);
        }
    }

    /**
     * Grants the class right first when missing; a transition already granted returns without an
     * audit record.
     */
    private void setTransitionRights(IUser user, String classId, IMetaObject transitionObject) throws SecadminException {
        String username = user.getShortName();
        if (!getUadmDao().hasClassRights(username, classId)) {
            setClassRights(user, classId, null);
        }
        if (getUadmDao().hasTransitionRights(username, classId, transitionObject.getId())) {
            return;
        }
        getUadmDao().addTransitionRights(username, classId, transitionObject.getId());

        logger.logTransitionRightsChanged(Messages.Secadmin_TransitionWasAdded, user, classId, transitionObject);
    }

    private void deleteTransitionRights(IUser user, String classId, IMetaObject transitionObject) throws SecadminException {
        String username = user.getShortName();
        if (getUadmDao().hasClassRights(username, classId) && getUadmDao().hasTransitionRights(username, classId, transitionObject.getId())) {
            getUadmDao().deleteTransitionRights(username, transitionObject.getId());
            logger.logTransitionRightsChanged(Messages.Secadmin_TransitionWasDeleted, user, classId, transitionObject);
        }
    }

    /**
     * DELETED and TO_DELETED both count as deleted and are reported as a missing user.
     */
    @Override
    public void checkUserDeleted(IUser user) throws SecadminException {
        if (UserLockStatus.DELETED.equals(user.getUserLockStatus()) || UserLockStatus.TO_DELETED.equals(user.getUserLockStatus())) {
            throw new SecadminException(String.format(Messages.Secadmin_NoUser, user.getShortName()));
        }
    }

    /**
     * First rule: acting on yourself or on the owner is refused unless you are the owner. A
     * root-domain administrator is then only refused for a user-administrator target with no
     * domain, unless acting as owner. Other administrators may handle non-administrator targets
     * freely, and user administrators only when canCreateUserInDomain allows it.
     */
    @Override
    public void checkUserAccessible(String username, UserProperties properties) throws SecadminException {
        if ((currentUserName.equalsIgnoreCase(username) || isOwner(username)) && !isOwner(currentUser)) {
            throw new SecadminException(Messages.Secadmin_DoNotHaveRights);
        }

        boolean isUAdmin = isUAdmin(properties);
        if (isRootDomainUser()) {
            String usrDomain = getUadmDao().getUserDomain(username);
            if (isUAdmin && Strings.isNullOrEmpty(usrDomain)) {
                if (!isOwner(currentUser)) {
                    throw new SecadminException(Messages.Secadmin_DoNotHaveRights);
                }
            }
            return;
        }

        if (isUAdmin) {
            if (!canCreateUserInDomain(username, currentUserName)) {
                throw new SecadminException(Messages.Secadmin_DoNotHaveRights);
            }
        }
    }

    /**
     * Removes temporary rights a user copied from another subject. An ownerUser of spaces passes
     * the empty check, becomes "" after trimming, and then all top-level temporary rights of the
     * user are revoked.
     */
    @Override
    public void removeCopyRights(String selfUser, String ownerUser) throws SecadminException {
        if (Strings.isNullOrEmpty(selfUser) || Strings.isNullOrEmpty(ownerUser)) {
            return;
        }

        initPack();
        checkRoles(true, true, false, true);

        IUser user = getUser(selfUser);
        checkUserDeleted(user);

        revokeCopyRights(user.getShortName(), ownerUser);
    }

    /**
     * Both subjects must exist, or getUser throws, and the receiving user must not be deleted.
     * ownerUser reaches setUserEqual as given, without normalization.
     */
    @Override
    public void addCopyRights(String selfUser, String ownerUser, Collection<String> included, Collection<String> excluded) throws SecadminException {
        if (Strings.isNullOrEmpty(selfUser) || Strings.isNullOrEmpty(ownerUser)) {
            return;
        }

        initPack();
        checkRoles(true, true, false, true);

        IUser user = getUser(selfUser);
        checkUserDeleted(user);

        IUser owner = getUser(ownerUser);

        setUserEqual(user.getShortName(), ownerUser, included, excluded);
        logger.logUserEqualityChanged(Messages.Secadmin_AddUserToUser, owner, user);

    }

    /**
     * included and excluded must be non-null. With no exclusions and the owner not in included,
     * only the direct link is set, owned by equalID. Otherwise the direct link is inserted when
     * the owner update touched no row, links to the subjects equalID owns are added, and unless
     * included names equalID, equalID's own equalities and subjID's dependants are linked,
     * skipping excluded names.
     */
    private void setUserEqual(String subjID, String equalID, Collection<String> included, Collection<String> excluded) throws SecadminException {
        int ownerUpdateCount = getUadmDao().updateOwnerSubjEqual(subjID, equalID, equalID);

        if (excluded.isEmpty() && !included.contains(equalID)) {
            getUadmDao().setOwnerEqual(subjID, equalID, equalID);
            return;
        }

        if (ownerUpdateCount == 0) {
            getUadmDao().insertSubjectToSubject(subjID, equalID, equalID);
        }

        for (String s : getUadmDao().getOwnSubjEqual(equalID)) {
            getUadmDao().setOwnerEqual(subjID, s, equalID);
        }

        if (included.contains(equalID)) {
            return;
        }

        for (String s : getUadmDao().getEqualSubjEqual(equalID)) {
            if (!excluded.contains(s)) {
                getUadmDao().setOwnerEqual(subjID, s, equalID);
            }
        }
        // Dependants of subjID receive subjID itself with subjID as owner; for example, if S
        // depends on subjID and is not excluded, the pair (S, subjID) is owned by subjID.
        for (String s : getUadmDao().getSubjEqual(subjID)) {
            if (!excluded.contains(s)) {
                getUadmDao().setOwnerEqual(s, subjID, subjID);
            }
        }
    }

    /**
     * An owner that is empty after trimming selects every top-level temporary right; otherwise
     * only those granted from that owner. Each one is audited even when deleteSubjEqual finds
     * nothing to remove.
     */
    private void revokeCopyRights(String selfUser, String ownerUser) throws SecadminException {
        String ownerUpper = Strings.nullToEmpty(ownerUser).trim().toUpperCase();

        Collection<String> equals;
        if (ownerUpper.length() == 0) {
            equals = getUadmDao().getTopLevelTemporaryUserRights(selfUser);
        } else {
            equals = getUadmDao().getTopLevelTemporaryUserRights(selfUser, ownerUpper);
        }

        for (String equal : equals) {
            deleteSubjEqual(selfUser, equal);
            logger.logTempDeleteRights(Messages.Secadmin_Untrust, selfUser, equal);
        }
    }

    /**
     * For every row in the hierarchy, checkDirectEqual looks for another path to the same equal
     * that avoids the link being revoked: with none the row is deleted, otherwise its owner is
     * switched to the first hop of that path.
     */
    private void deleteSubjEqual(String subjId, String equalId) throws SecadminException {
        if (!getUadmDao().hasIndirectly(subjId, equalId)) {
            return;
        }
        Set<SubjEqualEntry> hierarchy = getUadmDao().getHierarchySubjEqual(subjId, equalId);

        for (SubjEqualEntry se : hierarchy) {
            String eq = checkDirectEqual(se.getSubj(), se.getEqual(), subjId, equalId, new ArrayList<String>());
            if (eq == null) {
                getUadmDao().deleteSubjEqual(se.getSubj(), se.getEqual());
            } else {
                getUadmDao().updateOwnerSubjEqual(se.getSubj(), se.getEqual(), eq);
            }
        }
    }

    /**
     * Depth-first search that returns the first direct equal of subjId that either is aEqualId or
     * leads to it. With A's direct equals [B, X], aEqualId X, and X among B's equals, the result
     * is B. The visited list is shared across the whole search, so each subject is expanded once.
     * Hitting the size cap returns null, which the caller treats as no path.
     */
    public String checkDirectEqual(String subjId, String aEqualId, String adSubjId, String adEqualId, List<String> subjs)
            throws SecadminException {
        // stop on cycles and on overly deep hierarchies
        if (subjs.contains(subjId) || subjs.size() > 500) {
            return null;
        }
        subjs.add(subjId);
        List<String> eqs = getUadmDao().getDirectEqual(subjId, adSubjId, adEqualId);
        for (String eq : eqs) {
            if (!aEqualId.equals(eq)) {
                String r = checkDirectEqual(eq, aEqualId, adSubjId, adEqualId, subjs);
                if (r == null) {
                    continue;
                }
            }
            return eq;
        }
        return null;
    }

    /**
     * Allowed only when a domain entry exists and the user's domain differs, ignoring case, from
     * the administrator's: user domain "D1" with admin domain "d1" gives false, "D2" with "D1"
     * gives true.
     */
    private boolean canCreateUserInDomain(String username, String currentUser) throws SecadminException {
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(currentUser)) {
            return false;
        }

        SecurityDomainEntry securityDomainEntry = getUadmDao().getSecurityDomainEntry(username, currentUser);

        return securityDomainEntry != null && !Strings.nullToEmpty(securityDomainEntry.getUserDomain()).equalsIgnoreCase(securityDomainEntry.getAdmDomain());
    }

    private void canCreateUser(UserProperties properties) {
    }

    private void canEditUser(UserProperties newProperties, UserProperties oldProperties, UserLockStatus oldLockStatus) {
    }

    private void checkRightsAccessible(IUser user) throws SecadminException {
        if (areRightsAccessible(user)) {
            return;
        }

        throw new SecadminException(Messages.Secadmin_DoNotHaveRights);
    }

    /**
     * Failing the root-domain or REVISOR checks throws instead of returning false; any group
     * passes, and a user passes only when it is neither the acting user nor the owner.
     */
    private boolean areRightsAccessible(IUser user) throws SecadminException {
        checkRootUadmin();
        checkRevisor(user);

        if (SubjectType.GROUP.equals(user.getType())) {
            return true;
        }

        return !currentUser.getShortName().equalsIgnoreCase(user.getShortName()) && !isOwner(user);
    }

    private void checkRevisor(IUser user) throws SecadminException {
        if (isRevisor(user.getUserProperties())) {
            throw new SecadminException(Messages.Secadmin_DoNotHaveRights);
        }
    }

    /**
     * Normalizes the name and throws for an unknown subject; both targets and the acting user are
     * loaded through here.
     */
    @Override
    public IUser getUser(String username) throws SecadminException {
        String usernameupper = Strings.nullToEmpty(username).trim().toUpperCase();

        IUser user = getUadmDao().getUser(usernameupper);
        if (user == null) {
            throw new SecadminException(String.format(Messages.Secadmin_NoUser, usernameupper));
        }

        return user;
    }

    /**
     * Calls fillUserid on the DAO first, then returns the next user id it reports.
     */
    @Override
    public long fillUserid() throws SecadminException {
        getUadmDao().fillUserid();
        return getUadmDao().getNextUserid();
    }


    /**
     * A null name stays null, because nullToEmpty gives length 0 and the original argument is
     * returned.
     */
    private String normalizeFullname(String name) {
        return Strings.nullToEmpty(name).length() > FULLNAME_LENGTH ? name.substring(0, FULLNAME_LENGTH) : name;
    }

    private boolean isOwner(IUser user) {
        return user != null && isOwner(user.getShortName());
    }

    private boolean isOwner(String username) {
        return !Strings.isNullOrEmpty(username) && (OWNER.equalsIgnoreCase(username) || GOWNER.equalsIgnoreCase(username));
    }

    /**
     * CHECK_USER_TABLE is a non-empty constant, so the guard passes and only owner names skip the
     * registration lookup.
     */
    private void checkSystemUser(String username) throws SecadminException {
        if (!Strings.isNullOrEmpty(CHECK_USER_TABLE)) {
            if (!isOwner(username)) {
                if (!getUadmDao().isAppUserExists(CHECK_USER_TABLE, CHECK_USER_COLUMN, username)) {
                    throw new SecadminException(String.format(Messages.Secadmin_NotRegistered, username));
                }
            }
        }
    }

    /**
     * Only properties added relative to the old set are checked, so removing a role is never
     * refused here. A restricted property passes when its name is contained in the domain's admin
     * privileges: adding ADMIN and LOCK with only ADMIN there throws with "|LOCK|".
     */
    private void canChangeRoles(UserProperties newProperties, UserProperties oldProperties, SecurityDomainEntry securityDomainEntry) throws SecadminException {
        Map<String, String> diffProps = newProperties.getAdded(oldProperties);

        StringBuilder denied = new StringBuilder();
        for (Map.Entry<String, String> prop : diffProps.entrySet()) {
            switch (UserProperty.valueOfName(prop.getKey())) {
                case UADMIN:
                case UPICKER:
                case PICKER:
                case PDADMIN:
                case ADMIN:
                case LOCK:
                case REVISOR:
                    if (!securityDomainEntry.getAdmPriviliges().contains(prop.getKey())) {
                        if (denied.length() == 0) {
                            denied.append(DML);
                        }
                        denied.append(prop.getKey());
                        denied.append(DML);
                    }
                    break;
            }
        }
        if (denied.length() > 0) {
            throw new SecadminException(String.format(Messages.Secadmin_CannotChangePrivs, denied.toString()));
        }
    }

    /**
     * Three passes, for removed, added and changed properties, each entry starting with a line
     * separator, so the result is "" exactly when nothing differs. A change from "" to "5" is
     * written as a removal line followed by an added-with-value line.
     */
    private String propertyChanges(UserProperties newProperties, UserProperties oldProperties) {
        StringBuilder changeLog = new StringBuilder();

        for (Map.Entry<String, String> entry : newProperties.getDeleted(oldProperties).entrySet()) {
            changeLog.append(System.lineSeparator());
            // Role entries are shown by readable role name; other properties by readable property
            // name, with the value when it is non-empty.
            if (UserProperty.isRole(entry.getKey())) {
                String roleName = UserPropertyTexts.getReadableRole(entry.getKey(), entry.getValue());
                changeLog.append(String.format(Messages.Secadmin_LogRemRole, roleName));
            } else {
                String propertyName = UserPropertyTexts.getReadableName(entry.getKey());
                if (Strings.isNullOrEmpty(entry.getValue())) {
                    changeLog.append(String.format(Messages.Secadmin_LogDelProp, propertyName));
                } else {
                    changeLog.append(String.format(Messages.Secadmin_LogDelPropValue2, propertyName, entry.getValue()));
                }
            }
        }

        Set<Map.Entry<String, String>> added = newProperties.getAdded(oldProperties).entrySet();
        for (Map.Entry<String, String> entry : added) {
            changeLog.append(System.lineSeparator());

            if (UserProperty.isRole(entry.getKey())) {
                String roleName = UserPropertyTexts.getReadableRole(entry.getKey(), entry.getValue());
                changeLog.append(String.format(Messages.Secadmin_LogAddRole, roleName));
            } else {
                String propertyName = UserPropertyTexts.getReadableName(entry.getKey());

                if (Strings.isNullOrEmpty(entry.getValue())) {
                    changeLog.append(String.format(Messages.Secadmin_LogAddProp, propertyName));
                } else {
                    changeLog.append(String.format(Messages.Secadmin_LogAddPropValue, propertyName, entry.getValue()));
                }
            }
        }

        for (Map.Entry<String, String> entry : newProperties.getChanged(oldProperties).entrySet()) {
            String propertyName = UserPropertyTexts.getReadableName(entry.getKey());
            changeLog.append(System.lineSeparator());
            String oldValue = oldProperties.getValue(UserProperty.valueOfName(entry.getKey()));

            if (Strings.isNullOrEmpty(entry.getValue())) {
                if (Strings.isNullOrEmpty(oldValue)) {
                    changeLog.append(String.format(Messages.Secadmin_LogDelProp, propertyName));
                } else {
                    changeLog.append(String.format(Messages.Secadmin_LogDelPropValue2, propertyName, oldValue));
                }

                changeLog.append(System.lineSeparator());
                changeLog.append(String.format(Messages.Secadmin_LogAddProp, propertyName));
            } else if (Strings.isNullOrEmpty(oldValue)) {
                changeLog.append(String.format(Messages.Secadmin_LogDelProp, propertyName));

                changeLog.append(System.lineSeparator());
                changeLog.append(String.format(Messages.Secadmin_LogAddPropValue, propertyName, entry.getValue()));
            } else {
                changeLog.append(String.format(Messages.Secadmin_LogChangePropValue, propertyName, oldValue, entry.getValue()));
            }
        }

        return changeLog.toString();
    }

    @Override
    public void becomeUser(String username) throws SecadminException {
    }

    /**
     * Password operations are refused by wrapping UnsupportedOperationException in the checked
     * SecadminException that callers already handle.
     */
    @Override
    public void changePassword(String shortName, String password) throws SecadminException {
        throw new SecadminException(new UnsupportedOperationException("changePassword"));
    }

    @Override
    public void resetPassword(String shortName) throws SecadminException {
        throw new SecadminException(new UnsupportedOperationException("resetPassword"));
    }

    @Override
    public void expirePassword(String shortName) throws SecadminException {
        throw new SecadminException(new UnsupportedOperationException("expirePassword"));
    }

    /**
     * Profile operations go straight to the DAO; unlike the subject operations, no acting-user
     * load, role check or audit record precedes them.
     */
    @Override
    public void removeProfile(String profileName) throws SecadminException {
        getUadmDao().removeProfile(profileName);
    }

    @Override
    public void createProfileProperty(String profileName, String propertyName, String value, String description) throws SecadminException {
        getUadmDao().createProfileProperty(profileName, propertyName, value, description);
    }

    @Override
    public void editProfileProperty(String profileName, String propertyName, String value, String description) throws SecadminException {
        getUadmDao().editProfileProperty(profileName, propertyName, value, description);
    }

    @Override
    public void deleteProfileProperty(String profileName, String propertyName) throws SecadminException {
        getUadmDao().deleteProfileProperty(profileName, propertyName);
    }

}
