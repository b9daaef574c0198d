/*
 * Writes security audit entries. Each public method checks whether its event category is enabled
 * in a fixed category list, and some look up class metadata. It then fills the caller's format
 * pattern with user and metadata fields through String.format and hands the text to writeLog.
 * writeLog forwards the text, together with the stored current user name, to the DAO returned by
 * the inherited getUadmDao. The acting user is kept in one mutable field, so setCurrentUser must
 * run before any event reaches writeLog, or the call fails with a NullPointerException.
 */
package ru.fentetec.platform.securityadmin;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;

import ru.fentetec.platform.securityadmin.dao.AbstractDao;
import ru.fentetec.platform.securityadmin.model.IMetaObject;
import ru.fentetec.platform.securityadmin.model.IUser;
import ru.fentetec.platform.securityadmin.model.SubjectType;

/**
 * Формирует протокол безопасности
 *
 */
public class AuditLogger extends AbstractDao implements IAuditLogger {

    /**
     * Pipe-delimited list of enabled categories. isDiaryEnabled matches codes against it as
     * substrings, so removing a code here silences every log method gated on that code.
     */
    private static final String DIARY_LEVEL = "|USR|EQU|PRO|RUL|OBJ|CLS|CRI|TRA|MTH|";
    private static final String LOG_LEVEL_USR = "USR";
    private static final String LOG_LEVEL_EQU = "EQU";
    private static final String LOG_LEVEL_CLS = "CLS";
    private static final String LOG_LEVEL_CRI = "CRI";
    private static final String LOG_LEVEL_TRA = "TRA";
    private static final String LOG_LEVEL_MTH = "MTH";
    private static final String LOG_LEVEL_OBJ = "OBJ";
    private static final String LOG_LEVEL_RUL = "RUL";
    /**
     * Event code stored only with user-property changes; the other writes here pass a null code.
     */
    private static final String CODE_PROPS = "PROPS";

    /**
     * Short name of the acting user, written with every entry; it stays null until setCurrentUser
     * runs.
     */
    private String currentUser;


    @Override
    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public void logSubjectAdded(String message) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_USR)) return;
        writeLog(message, LOG_LEVEL_USR, null, null, null, null);
    }

    @Override
    public void logUserPropsChanged(String message) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_USR)) return;
        writeLog(message, LOG_LEVEL_USR, false, null, CODE_PROPS, null);
    }

    @Override
    public void logClassRightsChanged(String message, IUser user, String classId) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_CLS)) return;
        // The class must resolve in metadata; an unknown classId ends the call without writing
        // anything.
        IMetaObject classObject = getMetadataDao().getClass(classId);
        if (classObject == null) return;
        // The format arguments are positional: user kind label, user short name, user full name,
        // class full name, class short name. The message pattern selects them with %s or %n$s.
        String msg = String.format(message, getUserTypeText(user), user.getShortName(), user.getFullName(),
                classObject.getFullname(), classObject.getShortname());
        writeLog(msg, LOG_LEVEL_CLS, false, null, null, null);
    }

    @Override
    public void logMethodRightsChanged(String message, IUser user, String classId, IMetaObject methodObject)
            throws SecadminException {
        logMetaObjectRightsChanged(message, user, classId, methodObject, LOG_LEVEL_MTH);
    }

    @Override
    public void logCriteriaRightsChanged(String message, IUser user, String classId, IMetaObject criteriaObject)
            throws SecadminException {
        logMetaObjectRightsChanged(message, user, classId, criteriaObject, LOG_LEVEL_CRI);
    }

    @Override
    public void logCriteriaRightsPrintChanged(String message, IUser user, String classId,
                                              IMetaObject criteriaObject, Boolean toPrinter, Boolean toFile)
            throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_CRI)) return;
        IMetaObject classObject = getMetadataDao().getClass(classId);
        if (classObject == null) return;
        // Nullable flags become three-state text; for example, toPrinter=true and toFile=null give
        // "1" and "null" as the tenth and eleventh format arguments.
        String toPrinterStr = "null";
        if (toPrinter != null)
            toPrinterStr = toPrinter ? "1" : "0";
        String toFileStr = "null";
        if (toFile != null)
            toFileStr = toFile ? "1" : "0";
        // Unlike logClassRightsChanged, the class short name comes before the full name here, as
        // the fourth and fifth arguments.
        String msg = String.format(message, getUserTypeText(user), user.getShortName(), user.getFullName(),
                classObject.getShortname(), classObject.getFullname(), criteriaObject.getFullname(),
                criteriaObject.getClassId(), criteriaObject.getShortname(), criteriaObject.getId(),
                toPrinterStr, toFileStr);
        writeLog(msg, LOG_LEVEL_CRI, false, null, null, null);
    }

    @Override
    public void logTransitionRightsChanged(String message, IUser user, String classId, IMetaObject transitionObject)
            throws SecadminException {
        logMetaObjectRightsChanged(message, user, classId, transitionObject, LOG_LEVEL_TRA);
    }

    @Override
    public void logUserEqualityChanged(String message, IUser subject, IUser group) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_USR)) return;
        String msg = String.format(message, subject.getShortName(), group.getShortName());
        writeLog(msg, LOG_LEVEL_USR, null, null, null, null);
    }

    public void logSubjectUserChange(String message, IUser subject, IUser group) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_USR)) return;
        String msg = String.format(message, subject.getShortName(), group.getShortName());
        writeLog(msg, LOG_LEVEL_USR, null, null, null, null);
    }

    @Override
    public void logUserChangeLock(String message, IUser user) throws SecadminException {
        // Both format arguments receive the user's short name.
        String msg = String.format(message, user.getShortName(), user.getShortName());
        writeLog(msg, LOG_LEVEL_USR, null, null, null, null);
    }

    @Override
    public void logGroupEqualityChanged(String message, IUser subject, IUser group) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_EQU)) return;
        String msg = String.format(message, subject.getShortName(), group.getShortName());
        writeLog(msg, LOG_LEVEL_USR, null, null, null, null);
    }


    @Override
    public void logObjectRightsExChanged(String message, IUser user, String objectId, String classId,
                                         String referenceClassId) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_OBJ)) return;
        IMetaObject classObject = getMetadataDao().getClass(classId);
        if (classObject == null) return;
        // The class lookup only decides whether to write; the raw classId, not the class name, is
        // formatted.
        String msg = String.format(message, getUserTypeText(user), user.getShortName(),
                objectId, classId, referenceClassId);
        writeLog(msg, LOG_LEVEL_OBJ, false, null, null, null);
    }

    @Override
    public void logRuleChanged(String message, IUser subject, String classId, Integer attributeLevel,
                               String attributeId, String attributeValue, String accessGroup) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_RUL)) return;
        // attributeLevel is unboxed here, so a null level throws NullPointerException; a passed
        // level of 0 appears in the text as 1.
        String msg = String.format(message, getUserTypeText(subject), subject.getShortName(), classId,
                attributeLevel + 1, attributeId, attributeValue, accessGroup);
        writeLog(msg, LOG_LEVEL_OBJ, false, null, null, null);
    }

    @Override
    public void logObjectRightChanged(String message, IUser subject, String objectId)
            throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_OBJ)) return;
        String msg = String.format(message, getUserTypeText(subject), subject.getShortName(), objectId);
        writeLog(msg, LOG_LEVEL_OBJ, false, null, null, null);
    }


    @Override
    public void logTempDeleteRights(String message, String selfSubject, String ownerSubject) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_USR)) return;
        String msg = String.format(message, selfSubject, ownerSubject);
        writeLog(msg, LOG_LEVEL_USR, false, null, null, null);
    }

    public void logAddGroupToGroup(String message, IUser destGroup, IUser sourceGroup) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_USR)) return;
        // The source group is the first format argument and the destination the second, the
        // reverse of the parameter order.
        String msg = String.format(message, sourceGroup.getShortName(), destGroup.getShortName());
        writeLog(msg, LOG_LEVEL_USR, null, null, null, null);
    }

    public void logAddUserToGroup(String message, IUser user, IUser group) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_USR)) return;
        String msg = String.format(message, user.getShortName(), group.getShortName());
        writeLog(msg, LOG_LEVEL_USR, null, null, null, null);
    }

    public void logDeleteUserToGroup(String message, IUser user, IUser group) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_USR)) return;
        String msg = String.format(message, user.getShortName(), group.getShortName());
        writeLog(msg, LOG_LEVEL_USR, null, null, null, null);
    }

    public void logDeleteGroupFromGroup(String message, IUser delGroup, IUser group) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_USR)) return;
        String msg = String.format(message, delGroup.getShortName(), group.getShortName());
        writeLog(msg, LOG_LEVEL_USR, null, null, null, null);
    }

    public void logObjectRightsChanged(String message, IUser user, String objectId, String classId,
                                       String referenceClassId) throws SecadminException {
        if (!isDiaryEnabled(LOG_LEVEL_OBJ)) return;
        IMetaObject classObject = getMetadataDao().getClass(classId);
        if (classObject == null) return;
        String msg = String.format(message, getUserTypeText(user), user.getShortName(),
                objectId, classId, referenceClassId);
        writeLog(msg, LOG_LEVEL_OBJ, false, null, null, null);
    }

    /**
     * Shared by method, criteria and transition logging. logLevel is both the gate and the
     * category written, and nine arguments are formatted, the last four taken from the target
     * object.
     */
    private void logMetaObjectRightsChanged(String message, IUser user, String classId,
                                            IMetaObject object, String logLevel) throws SecadminException {
        if (!isDiaryEnabled(logLevel)) return;
        IMetaObject classObject = getMetadataDao().getClass(classId);
        if (classObject == null) return;
        String msg = String.format(message, getUserTypeText(user), user.getShortName(), user.getFullName(),
                classObject.getFullname(), classObject.getShortname(), object.getFullname(),
                object.getClassId(), object.getShortname(), object.getId());
        writeLog(msg, logLevel, false, null, null, null);
    }

    /**
     * Any type other than SubjectType.USER, including null, is labelled as a user group.
     */
    private String getUserTypeText(IUser user) {
        return SubjectType.USER.equals(user.getType()) ?
                Messages.Secadmin_User : Messages.Secadmin_UserGroup;
    }

    private void writeLog(String message, String logLevel, Boolean doOut, BigDecimal id, String code, BigDecimal audsid)
            throws SecadminException {
        // Throws NullPointerException when setCurrentUser has not been called; this happens before
        // the DAO call, so no entry is written.
        Preconditions.checkNotNull(currentUser);
        // A null logLevel would skip the category check; every caller in this class passes a
        // non-null category.
        if (logLevel == null || isDiaryEnabled(logLevel)) {
            getUadmDao().writeLog(currentUser, code, message, audsid);
        }
    }

    /**
     * Substring test: "CLS" is found inside "|CLS|", so it returns true; a code absent from
     * DIARY_LEVEL returns false and the calling method returns early.
     */
    private boolean isDiaryEnabled(String code) {
        return DIARY_LEVEL.contains(code);
    }

}
