/*
 * Runs the security checks that gate a method adapter. check wraps the adapter and applies, in
 * order: access rights, the belong-group lock, the adapter's own priority check, the read-only
 * invocation check and, when a function name is given, the method-object call check. Each check
 * reads method, class and object ids from the adapter and the user from SessionContext. A denial
 * is reported through MethodUtils.BUSINESS_API.message_err with code -20999.
 */
package ru.fentetec.platform.business.runtime.method;

import ru.fentetec.platform.business.runtime.SecurityPackage;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.orm.metamodel.MethodType;

public class MethodChecker {

    private IMethodAdapter adapter;

    public MethodChecker(IMethodAdapter adapter) {
        this.adapter = adapter;
    }

    public static void check(IMethodAdapter adapter, boolean validate, String funcName) {
        MethodChecker checker = new MethodChecker(adapter);

        checker.checkMethodAccess();
        checker.checkBelongGroup();
        adapter.checkMethodPriority();

        checker.checkInvocationAccessible(validate);

        if (funcName != null) {
            checker.checkMethodCall(funcName);
        }
    }

    // Get Methods

    private MetaMethodWrapper getMethod() {
        return adapter.getMethod();
    }

    private String getClassId() {
        return adapter.getClassId();
    }

    private String getObjectId() {
        return adapter.getExactObjectId();
    }

    // Check Methods

    /**
     * Проверка прав на выполнение метода.  Если доступ разрешен – то продолжаем действовать дальше.  Иначе -
     * выдаем ошибку.
     */
    public void checkMethodAccess() {

        // A missing method, or one marked absolutely accessible, skips all rights lookups.
        if (getMethod() == null || getMethod().isAbsolutelyAccessible())
            return;

        String methodId = getMethod().getId();
        // When a source method id is set, rights are looked up under that id instead of this
        // method's own id.
        if (getMethod().getSourceMethodId() != null) {
            methodId = getMethod().getSourceMethodId();
        }

        SecurityPackage security = SessionContext.get().getPackage(SecurityPackage.class);
        boolean res;
        if (getMethod().getMethodType() == MethodType.LIST) {
            String usr = SessionContext.get().getAuthenticatedUser().getUserName();
            // For a LIST method with no access group but with both class and object id, the object
            // id is split on commas and access is asked with no object id or group, stopping at
            // the first denial. Other LIST cases pass the whole object id and the access group.
            if (getMethod().getAccessGroup() == null && getClassId() != null && getObjectId() != null) {
                res = true;
                String[] ids = (getObjectId()).split(",");
                for (int i = 0; i <= ids.length - 1; i++) {

                    res = security.mtd_accessible(getClassId(), methodId, usr, null, null,
                            getMethod().isAbsolutelyAccessible());

                    if (!res) {
                        break;
                    }
                }
            } else {
                res = security
                        .mtd_accessible(getClassId(), methodId, usr, getObjectId(), getMethod().getAccessGroup(),
                                getMethod().isAbsolutelyAccessible());
            }
        } else if (getMethod().getMethodType() == MethodType.FILTER) {
            // FILTER methods use a separate rights call that takes only class, method and user,
            // with no object or group.
            String usr = SessionContext.get().getAuthenticatedUser().getUserName();
            res = security.crt_accessible(getClassId(), methodId, usr);
        } else {
            String usr = SessionContext.get().getAuthenticatedUser().getUserName();
            res = security
                    .mtd_accessible(getClassId(), methodId, usr, getObjectId(), getMethod().getAccessGroup(),
                            getMethod().isAbsolutelyAccessible());
        }

        // A denial is first written to the audit log under the key objectId.classId.ACCESS_DENIED,
        // then reported as NOT_ACCESSIBLE with the method's short name.
        if (!res) {
            MethodUtils.AUDIT_SERVICE
                .writeLog("L", getObjectId() + "." + getClassId() + ".ACCESS_DENIED", null, methodId, null, null, true);
            MethodUtils.BUSINESS_API.message_err(-20999, "EXEC", "NOT_ACCESSIBLE", getMethod().getShortName());
        }
    }

    /**
     * Проверка группы принадлежности метода на блокировку.
     */
    public void checkBelongGroup() {
        if (getMethod() == null) {
            return;
        }

        if (!SessionContext.get().getPackage(SecurityPackage.class)
                .check_belonggroup(getMethod().getBelongGroup())) {
            MethodUtils.BUSINESS_API.message_err(-20999, "EXEC", "LOCKED_BELONG_GROUP", getMethod().getBelongGroup());
        }
    }

    /**
     *  Запрещаем запускать метод, который может произвести изменение данных, поскольку клиент работает в режиме RO
     */
    public void checkInvocationAccessible(boolean flag_validate) {
        // Unlike the two checks above, there is no null test here, so the adapter must have a
        // method. Silent method objects are exempt from the read-only check.
        if (getMethod().isSilentMethodObj())
            return;
        if (!SessionContext.get().getPackage(SecurityPackage.class)
                .invocation_accessible(adapter.getMethodId(), flag_validate, adapter.isReadOnly()))
            MethodUtils.BUSINESS_API.message_err(-20999, "EXEC", "READ_ONLY");
    }

    public void checkMethodCall(String func_name) {
        // Only method objects go through the call check. It receives the user, method id, object,
        // class, function name, owner class id and short name.
        if (getMethod().isMethodObj()) {
            SessionContext.get().getPackage(SecurityPackage.class)
                    .checkmethodscall(SessionContext.get().getAuthenticatedUser().getUserName(), adapter.getMethodId(),
                            getObjectId(), getClassId(), func_name, getMethod().getOwnerClass()
                            .getId(), getMethod().getShortName());
        }
    }
}
