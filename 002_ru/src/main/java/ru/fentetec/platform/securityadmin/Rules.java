/*
 * Changes a subject's rules and object rights through DAOs reached via the ISecadmin instance,
 * writing an audit entry for each change made. The three change methods return quietly on missing
 * arguments, then run secadmin's user checks before any write. Adding a rule or an object right
 * first grants class rights with "0" when the subject lacks them. setSubjClassRights rebuilds a
 * whole class: it clears the rights, runs the SQL that ObjectRights generates, and then applies
 * the per-object lists.
 */
package ru.fentetec.platform.securityadmin;

import com.google.common.base.Strings;

import java.util.function.Function;

import ru.fentetec.platform.securityadmin.dao.IDao;
import ru.fentetec.platform.securityadmin.dao.IMetadataDao;
import ru.fentetec.platform.securityadmin.dao.IUadmDao;
import ru.fentetec.platform.securityadmin.model.IUser;

/**
 * <p>Title: Администратор СКД </p>
 * <p>Description: Объединяет методы изменения групповых правил и прав на объекты</p>
 */
public class Rules implements IRules {
    private ISecadmin secadmin;
    private IAuditLogger auditLogger;
    private ObjectRights objectRights;

    @Override
    public void setSecadmin(ISecadmin secadmin) {
        this.secadmin = secadmin;
    }

    @Override
    public void setAuditLogger(IAuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    @Override
    public void setObjectRights(ObjectRights objectRights) {
        this.objectRights = objectRights;
    }

    /**
     * Изменение групповых правил пользователя.
     */
    @Override
    public void changeRule(String classId, String subjectId, String attributeId,
                           String attributeValue, Integer attributeLevel, String accessGroup,
                           ChangeModeEnum mode) throws SecadminException {
        // Incomplete input is ignored without an exception or an audit entry.
        if (Strings.isNullOrEmpty(classId) ||
                Strings.isNullOrEmpty(subjectId) ||
                Strings.isNullOrEmpty(attributeId) ||
                Strings.isNullOrEmpty(attributeValue) ||
                attributeLevel == null) {
            return;
        }

        // Read-only mode, deleted users and inaccessible users are rejected with an exception
        // before anything is written.
        secadmin.checkReadonly();
        IUser user = secadmin.getUser(subjectId);
        secadmin.checkUserDeleted(user);
        secadmin.checkUserAccessible(user.getShortName(), user.getUserProperties());

        String attrId = null;
        String vClassId = classId.toUpperCase().trim();
        String vAttributeId = attributeId.toUpperCase().trim();

        // The qualifier is kept when it exists for the class; otherwise it is mapped through
        // getColumn. If neither gives a value, the rule is refused with Secadmin_BadQualifier.
        if (mode == ChangeModeEnum.ADD) {
            if (getMetadataDao().isQualExists(vClassId, vAttributeId))
                attrId = vAttributeId;
            else
                attrId = getMetadataDao().getColumn(vClassId, vAttributeId);
            if (Strings.isNullOrEmpty(attrId)) {
                throw new SecadminException(String.format(Messages.Secadmin_BadQualifier, vAttributeId, vClassId));
            }
            if (!getUadmDao().hasClassRights(user.getShortName(), vClassId)) {
                secadmin.changeClassRights(vClassId, user.getShortName(), "0", ChangeModeEnum.ADD);
            }
            // An identical rule that is already present ends the call without writing or logging,
            // so repeating an add changes nothing.
            if (getUadmDao().hasRule(vClassId, user.getShortName(), attrId, attributeValue,
                    attributeLevel, accessGroup)) {
                return;
            }
            getUadmDao().addRule(vClassId, user.getShortName(), attrId, attributeValue, attributeLevel,
                    accessGroup);
            // The log records the qualifier as given, not the resolved attrId.
            auditLogger.logRuleChanged(Messages.Secadmin_RuleWasAdded,
                    user, vClassId, attributeLevel, vAttributeId, attributeValue, accessGroup);
        } else if (mode == ChangeModeEnum.REMOVE) {
            // Removal does not fail on an unknown qualifier: it falls back to the given id when
            // getColumn finds no mapping.
            attrId = vAttributeId;
            if (!getMetadataDao().isQualExists(vClassId, vAttributeId)) {
                String column = getMetadataDao().getColumn(vClassId, vAttributeId);
                if (!Strings.isNullOrEmpty(column))
                    attrId = column;
            }
            getUadmDao().deleteRule(vClassId, user.getShortName(), attrId,
                    attributeValue, attributeLevel, accessGroup);
            auditLogger.logRuleChanged(Messages.Secadmin_RuleWasDeleted,
                    user, vClassId, attributeLevel, vAttributeId, attributeValue, accessGroup);
        }
    }

    /**
     * Изменение прав на конкретный объект некого класса.
     */
    @Override
    public void changeObjectRight(String subjectId, String classId, String objectId,
                                  boolean isRejected, ChangeModeEnum mode,
                                  Function<String, String> classGetter) throws SecadminException {
        if (Strings.isNullOrEmpty(classId)
                || Strings.isNullOrEmpty(subjectId)
                || Strings.isNullOrEmpty(objectId))
            return;
        secadmin.checkRoles(true, true, true, false);

        IUser user = secadmin.getUser(subjectId);
        secadmin.checkUserDeleted(user);
        secadmin.checkUserAccessible(user.getShortName(), user.getUserProperties());
        String vClassId = classId.toUpperCase().trim();

        if (mode == ChangeModeEnum.ADD || mode == ChangeModeEnum.INVERSE) {
            if (!getUadmDao().hasClassRights(user.getShortName(),
                    vClassId)) {
                secadmin.changeClassRights(vClassId,
                        user.getShortName(), "0", ChangeModeEnum.ADD);
            }
            // ADD stops early when the same right with the same flag already exists. INVERSE
            // ignores the passed flag and uses the value getAllowMetaObjectRight returns for the
            // object.
            if (mode == ChangeModeEnum.ADD) {
                if (getUadmDao().hasMetaObjectRight(user.getShortName(), objectId, isRejected)) {
                    return;
                }
            } else { // mode == ChangeModeEnum.INVERSE
                isRejected = getUadmDao().getAllowMetaObjectRight(user.getShortName(), objectId);
            }

            getUadmDao().setObjectRightList(user.getShortName(),
                    vClassId, objectId,
                    isRejected, classGetter);
            // The audit message follows the final flag, so an inverted right is logged by its new
            // state.
            String message = isRejected ? Messages.Secadmin_ObjWasDenied : Messages.Secadmin_ObjWasPermitted;
            auditLogger.logObjectRightChanged(message, user, objectId);
        } else if (mode == ChangeModeEnum.REMOVE) {
            getUadmDao().deleteObjectRightList(user.getShortName(), objectId);
            auditLogger.logObjectRightChanged(Messages.Secadmin_ObjWasDeleted, user, objectId);
        }

    }

    /**
     * Изменение прав субъекта на объекты класса.
     */
    @Override
    public void setSubjClassRights(String subjectId, String classId, ChangeModeEnum mode) throws SecadminException {
        if (Strings.isNullOrEmpty(classId) || Strings.isNullOrEmpty(subjectId)) {
            return;
        }
        secadmin.checkRoles(true, true, true, false);

        IUser user = secadmin.getUser(subjectId);
        secadmin.checkUserDeleted(user);
        secadmin.checkUserAccessible(user.getShortName(), user.getUserProperties());
        //Удаляем все права на объекты
        getUadmDao().deleteObjectRights(user.getShortName(), classId);
        //Если удалить все права
        if (mode == ChangeModeEnum.REMOVE) {
            // REMOVE leaves the subject with no object rights in this class.
            return;
        }
        //Генерируем сами запросы и выполняем их
        objectRights.init(subjectId, classId);
        // Grants from the "" rules run before revocations from the "-" rules, so a denial can
        // remove rows the grant just inserted. Either statement is null when its group has nothing
        // to do.
        String allowedObjectsSql = objectRights.getAddRightsSql();
        getUadmDao().changeObjectRightsByRules(allowedObjectsSql);
        String rejectedObjectsSql = objectRights.getDeleteRightsSql();
        getUadmDao().changeObjectRightsByRules(rejectedObjectsSql);
        //Удаляем и добавляем права на основе списка
        getUadmDao().deleteObjectRightsByList(user.getShortName(), classId);
        getUadmDao().addObjectRightsByList(user.getShortName(), classId);
    }

    /**
     * The cast requires the instance passed to setSecadmin to also implement IDao; otherwise it
     * throws ClassCastException.
     */
    private IUadmDao getUadmDao() {
        return ((IDao) secadmin).getUadmDao();
    }

    private IMetadataDao getMetadataDao() {
        return ((IDao) secadmin).getMetadataDao();
    }
}
