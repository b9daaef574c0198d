/*
 * Answers access questions for the runtime: whether the session user may invoke a method, whether
 * a method or search criterion is open to a named user, and whether a belong group is unlocked. It
 * also runs the configured check methods before a call. Metadata comes from MetamodelDataAccess,
 * grants from SecurityDataAccess and the current user from SessionContext. mtd_accessible and
 * crt_accessible both begin with the admin test in hasAdminRights, which uses the lazily cached
 * adminGrpEnabled flag. checkmethodscall vets each check method with checkMethodValid and then
 * runs it through a method adapter.
 */
package ru.fentetec.platform.business.runtime;

import java.util.Iterator;

import ru.fentetec.platform.business.runtime.method.IMethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodChecker;
import ru.fentetec.platform.business.runtime.method.MethodFactory;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.BaseClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodParameter;
import ru.fentetec.platform.core.container.orm.metamodel.MetaView;
import ru.fentetec.platform.core.container.orm.metamodel.MethodType;
import ru.fentetec.platform.core.container.orm.metamodel.ParameterDirection;
import ru.fentetec.platform.core.container.security.MetamodelSecurity;
import ru.fentetec.platform.core.container.security.orm.User;

/**
 * Пакет для работы с настройками безопасности метамодели.
 */
public class SecurityPackage extends ru.fentetec.platform.core.runtime.type.Package {

    private static final long serialVersionUID = 4787700316428330771L;

    /**
     * Cached ADMIN_GRP_ENABLED option; null until adminGrpEnabled first reads it, then kept for
     * the life of this instance.
     */
    private Boolean isAdminGrpEnabled;

    /**
     * Аналог функции BL.Security.invocation_accessible
     */
    public boolean invocation_accessible(String methodId, boolean validator, boolean readOnly) {
        final User user = SessionContext.get().getAuthenticatedUser();
        // Java precedence groups this as (not owner AND revisor) OR readOnly. The text-type rules
        // therefore apply to a revisor other than the database owner, or to any user when readOnly
        // is true; in every other case the method is accessible.
        if (!GlobalSettings.get().getDbOwnerName().equals(user.getUserName()) && user.isRevisor() || readOnly) {
            MetaMethod method = MetamodelDataAccess.getInstance().getMethodById(methodId);
            MethodType methodType = method.getMethodType();
            // Print and report methods skip the text-type rules and fall through to true.
            if (methodType != MethodType.PRINT && methodType != MethodType.REPORT) {
                // Text type "1" returns validator itself, "2" returns its negation and "3" denies;
                // "0" and any unmatched value allow.
                String textType = method.getTextType();
                if (textType.equals("0")) {
                    return true;
                } else if (textType.equals("1")) {
                    return validator;
                } else if (textType.equals("2")) {
                    return !validator;
                } else if (textType.equals("3")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Аналог функции BL.Security.check_belonggroup
     */
    public boolean check_belonggroup(String bg) {
        // A null or empty group counts as unlocked; otherwise the upper-cased name is checked, and
        // true means it is not locked.
        return bg == null || bg.isEmpty() || !SecurityDataAccess.getInstance().checkBelongGroupLocked(bg.toUpperCase());
    }

    /**
     * Аналог функции BL.Security.checkmethodscall
     */
    public void checkmethodscall(String subjectId, String methodId, String objectId, String objectClassId,
            String callMode, String methodClassId, String methodShortName) {

        // Each check method id returned for this subject and target method is run in turn.
        Iterator<String> it = SecurityDataAccess.getInstance().getAccessibleCheckMethodIds(subjectId, methodId)
                .iterator();
        while (it.hasNext()) {
            MetaMethod checkMethod = MetamodelDataAccess.getInstance().getMethodById(it.next());
            // Follows the extension chain to its last link, so the method executed is the final
            // extension rather than the granted one.
            while (checkMethod.getExtensionMethodId() != null) {
                checkMethod = MetamodelDataAccess.getInstance().getMethodById(checkMethod.getExtensionMethodId());
            }

            // A check method whose signature fails checkMethodValid is reported as BAD_METHOD_TYPE
            // under ClassId.ShortName.
            if (checkMethodValid(checkMethod) == 0) {
                MethodUtils.BUSINESS_API.message_error("ADMIN", "BAD_METHOD_TYPE",
                        checkMethod.getOwnerClass().getId() + "." + checkMethod.getShortName());
            }

            // objectClassId is a reassigned parameter, so it is resolved only on the first pass
            // and reused by later check methods; with no object id, the check method's owner class
            // is used.
            if (objectClassId == null) {
                if (objectId == null) {
                    objectClassId = checkMethod.getOwnerClass().getId();
                } else {
                    // rtl_get_class may rewrite the object id through the container, so objectId
                    // is read back from it.
                    IBusinessAPI.Container<String> objId = new IBusinessAPI.Container<>(objectId);
                    objectClassId = MethodUtils.BUSINESS_API.rtl_get_class(objId, checkMethod.getOwnerClass().getId());
                    objectId = objId.getValue();
                }
            }

            String result = null;
            Object mtdMethodClassId, mtdMethodShortName;
            // When methodClassId is null or empty, the target method's class and short name come
            // from the metamodel; otherwise the given names are used as they stand.
            if (methodClassId == null || methodClassId.isEmpty()) {
                MetaMethod meth = MetamodelDataAccess.getInstance().getMethodById(methodId);
                mtdMethodClassId = MethodUtils.BUSINESS_API.getVarchar2(meth.getOwnerClass().getId());
                mtdMethodShortName = MethodUtils.BUSINESS_API.getVarchar2(meth.getShortName());
            } else {
                mtdMethodClassId = MethodUtils.BUSINESS_API.getVarchar2(methodClassId);
                mtdMethodShortName = MethodUtils.BUSINESS_API.getVarchar2(methodShortName);
            }

            IMethodAdapter adapter = MethodFactory.createAdapter(methodId);

            try {
                // External control is set before init. Positions 2 to 4 then receive the call
                // mode, target class and target short name as varchar2 values, and the adapter is
                // checked, executed and its string result read.
                adapter.setExternalControl(true);
                adapter.init(checkMethod, objectId, objectClassId, false, false);
                adapter.setArgByPosition(2, MethodUtils.BUSINESS_API.getVarchar2(callMode), "_EXECUTE");
                adapter.setArgByPosition(3, mtdMethodClassId, "_EXECUTE");
                adapter.setArgByPosition(4, mtdMethodShortName, "_EXECUTE");
                MethodChecker.check(adapter, false, "EXECUTE");
                adapter.execute();
                result = adapter.getResult();
            } catch (Exception e) {
                // Any exception becomes the result text (its message, or toString when the message
                // is null), so it is reported like a failing check instead of leaving this loop.
                result = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            // A null result means the check passed; any other string is raised as an application
            // error named after the check method.
            if (result != null) {
                MethodUtils.BUSINESS_API.message_app_error(
                        checkMethod.getOwnerClass().getId() + "." + checkMethod.getShortName(), result);
            }
        }
    }

    /**
     * Аналог функции BL.Security.mtd_accessible
     */
    private boolean mtd_accessible(String classId, String methodId, String userName, String objectId,
            String accessGroup, Boolean accessible, String belongGroup, boolean checkAdmin) {

        // Checks run in a fixed order and the first decisive one wins: belong-group lock, session
        // overrides, admin rights, absolute accessibility, method grant, then object access group.
        if (belongGroup != null && !belongGroup.isEmpty()) {
            if (!check_belonggroup(belongGroup)) return false;
        }

        // An options entry keyed by the method id, or a CLIENT_IDENTIFIER in the user environment,
        // denies access before the admin test, so administrators are refused too.
        if (SessionContext.get().getOptionsContextItem(methodId) != null
                || SessionContext.get().getUserEnvContextItem("CLIENT_IDENTIFIER") != null) {
            return false;
        }
        if (checkAdmin) {
            Boolean hasAdminRights = hasAdminRights(userName);
            // Null from hasAdminRights (empty name or unknown user) denies outright; the database
            // owner or an admin is allowed without further checks.
            if (hasAdminRights == null) return false;
            if (GlobalSettings.get().getDbOwnerName().equals(userName) || hasAdminRights) return true;
        }
        // When the caller passes null, the flag comes from the method metadata, and a method that
        // cannot be found denies access.
        if (accessible == null) {
            MetaMethod metaMethod = MetamodelDataAccess.getInstance().getMethodById(methodId);
            if (metaMethod == null) {
                return false;
            }
            accessible = metaMethod.isNullSafeAbsolutelyAccessible();
        }
        if (accessible) {
            return true;
        }
        if (!SecurityDataAccess.getInstance().checkMethodAccessible(methodId, classId, userName)) {
            return false;
        }
        // With a method grant and no access group, access is allowed. Otherwise the object's class
        // is resolved and object access is checked for the upper-cased group.
        if (accessGroup == null || accessGroup.isEmpty()) {
            return true;
        }

        IBusinessAPI.Container<String> objId = new IBusinessAPI.Container<>(objectId);
        String clsId = MethodUtils.BUSINESS_API.rtl_get_class(objId, classId, "MTD_ACCESSIBLE");
        return SecurityDataAccess.getInstance().checkObjAccessible(userName, objId.getValue(), clsId,
                accessGroup.toUpperCase());
    }

    /**
     * Аналог функции BL.Security.mtd_accessible
     */
    public boolean mtd_accessible(String classId, String methodId, String userName, String objectId,
            String accessGroup, Boolean accessible) {
        // Public entry point: no belong group, and the admin check is on.
        return mtd_accessible(classId, methodId, userName, objectId, accessGroup, accessible, null, true);
    }

    /**
     * Аналог функции BL.Security.crt_accessible
     */
    private boolean crt_accessible(String classId, String criteriaId, String userName, boolean checkAdmin) {
        if (checkAdmin) {
            Boolean hasAdminRights = hasAdminRights(userName);
            // A null admin answer denies here as well; the owner or an admin is allowed.
            if (hasAdminRights == null) return false;
            if (GlobalSettings.get().getDbOwnerName().equals(userName) || hasAdminRights(userName)) return true;
        }

        // Otherwise both ids must be non-empty and resolve to a class and a view before the view
        // check runs.
        if (classId == null || classId.isEmpty()) return false;
        if (criteriaId == null || criteriaId.isEmpty()) return false;

        MetaClass metaClass = MetamodelDataAccess.getInstance().getClassById(classId);
        MetaView metaView = MetamodelDataAccess.getInstance().getViewById(criteriaId);
        if (metaClass == null || metaView == null) return false;

        return MetamodelSecurity.getInstance().checkViewAccessible(metaView, metaClass, userName);
    }

    /**
     * Аналог функции BL.Security.crt_accessible
     */
    public boolean crt_accessible(String classId, String criteriaId, String userName) {
        return crt_accessible(classId, criteriaId, userName, true);
    }

    /**
     * Аналог функции BL.Security.f_user_is_admin
     */
    private Boolean hasAdminRights(String userName) {
        // Returns null for a null or empty name, or when the user cannot be found, and both
        // callers treat null as denial.
        if (userName == null || userName.isEmpty()) {
            return null;
        }

        User rtlUser = SessionContext.get().getAuthenticatedUser();
        // For the session's own user, the administrator flag is read directly and the lookups
        // below are skipped.
        if (userName.equals(rtlUser.getUserName())) {
            return rtlUser.isAdministrator();
        }

        // When the ADMIN_GRP_ENABLED option is on, propagated ADMIN_GRP rights make the user an
        // admin.
        if (adminGrpEnabled() && SecurityDataAccess.getInstance().checkRightsPropagation("ADMIN_GRP", userName)) {
            return true;
        }

        User user = UserDataAccess.getInstance().getUser(userName);
        if (user != null) {
            // A revisor counts as admin only when it has no domains; any other existing user is
            // not an admin.
            if (user.isRevisor()) {
                return UserDataAccess.getInstance().getUserDomains(user).isEmpty();
            } else {
                return false;
            }
        }

        return null;
    }

    /**
     * Аналог функции BL.Security.isAdminGrpEnabled
     */
    private boolean adminGrpEnabled() {
        if (isAdminGrpEnabled == null) {
            isAdminGrpEnabled = MethodUtils.BUSINESS_API.executor_option_enabled("ADMIN_GRP_ENABLED");
        }
        return isAdminGrpEnabled;
    }

    /**
     * Аналог функции BL.Security.checkMethodValid
     */
    public static int checkMethodValid(MetaMethod checkMethod) {
        // Returns 1 only for a SIMPLE method with a STRING-based result class whose first three
        // parameters are IN or DEFAULT strings and whose remaining parameters are all DEFAULT;
        // every other case, including a null method, gives 0.
        int result = 0;
        if (checkMethod != null && checkMethod.getMethodType() == MethodType.SIMPLE) {
            MetaClass resultClass = checkMethod.getResultClass();
            if (resultClass != null && resultClass.getBaseClass() == BaseClass.STRING) {
                // Counts leading parameters that match and stops at the first absent or
                // mismatching one, so result reaches 3 only when all three match.
                for (int i = 0; i < 3; i++) {
                    MetaMethodParameter param = checkMethod.getParameterByPosition(i);
                    if (param == null) {
                        break;
                    }
                    ParameterDirection direction = param.getDirection();
                    if (direction != ParameterDirection.IN && direction != ParameterDirection.DEFAULT) {
                        break;
                    }
                    MetaClass mParamClass = param.getTypeClass();
                    if (mParamClass == null || mParamClass.getBaseClass() != BaseClass.STRING) {
                        break;
                    }
                    result++;
                }
                // Example: parameters (IN string, DEFAULT string, IN string, DEFAULT number) count
                // 3 and pass the loop below, giving 1. If the fourth were IN, or only two string
                // parameters existed, the result would be 0.
                if (result == 3) {
                    // параметры, кроме первых трех, должны иметь направление DEFAULT
                    result = 1;
                    for (int i = 3, size = checkMethod.getParameters().size(); i < size; i++) {
                        MetaMethodParameter mParam = checkMethod.getParameterByPosition(i);
                        if (mParam.getDirection() != ParameterDirection.DEFAULT) {
                            result = 0;
                            break;
                        }
                    }
                } else {
                    result = 0;
                }
            }
        }
        return result;
    }

    @Override
    public void initialize() {
        // Реализация не требуется.
    }

}
