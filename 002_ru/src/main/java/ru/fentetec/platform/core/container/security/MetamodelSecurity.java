/*
 * Answers access questions about metamodel classes, views, methods and transitions for the user
 * authenticated in the current SessionContext. Most checks combine a rights lookup in
 * SecurityDataAccess, which administrator status can bypass, with two session conditions. Those
 * conditions deny access when a CLIENT_IDENTIFIER user environment item is set, or when an options
 * item is stored under the element's id. The class is a stateless singleton that reads the session
 * afresh on every call, so the session must hold an authenticated user.
 */
package ru.fentetec.platform.core.container.security;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaTransition;
import ru.fentetec.platform.core.container.orm.metamodel.MetaView;
import ru.fentetec.platform.core.container.security.orm.User;

public class MetamodelSecurity {

    private static final MetamodelSecurity INSTANCE = new MetamodelSecurity();

    public static MetamodelSecurity getInstance() {
        return INSTANCE;
    }

    /**
     * Удалось или нет получить доступ к классу.
     *
     * @param metaClass   класс.
     * @param onlyInMenu  признак проверки, что класс используется с пунктом меню.
     * @return            признак доступа.
     */
    public boolean checkClassAccessible(MetaClass metaClass, boolean onlyInMenu) {

        // Rights are checked first. Only after they pass do the session conditions apply, and they
        // apply to administrators too.
        if (!checkClassAccessibleOnly(metaClass, onlyInMenu)) {
            return false;
        }

        return checkClientIdentifier() && checkOwnerOptionsAccess(metaClass.getId());

    }

    public boolean checkClassAccessible(MetaClass metaClass) {
        return checkClassAccessible(metaClass, false);
    }

    /**
     * Удалось или нет получить доступ к классу.
     *
     * @param metaClass   класс.
     * @param onlyInMenu  признак проверки, что класс используется с пунктом меню.
     * @return            признак доступа.
     */
    public boolean checkClassAccessibleOnly(MetaClass metaClass, boolean onlyInMenu) {
        // Administrators pass without a database check. Others need a grant for the class id,
        // optionally limited to classes used with a menu item. The session conditions are not
        // applied here.
        return (isUserAdmin()
                || SecurityDataAccess.getInstance().checkClassAccessible(metaClass.getId(), getUserName(), onlyInMenu));
    }

    public boolean checkClassAccessibleOnly(MetaClass metaClass) {
        return checkClassAccessibleOnly(metaClass, false);
    }

    public List<String> getUserGroups(String subjectId) {
        return SecurityDataAccess.getInstance().getUserGroups(subjectId);
    }

    /**
     * Проверка передачи прав на атрибут.
     *
     * @param subjectId - субъект.
     * @param property  - атрибут.
     * @return - доступность.
     */
    public boolean checkPropertyPropogation(String subjectId, String property) {
        return SecurityDataAccess.getInstance().checkPropertyPropogation(subjectId, property);
    }

    public boolean checkViewAccessible(MetaView metaView, MetaClass metaClass, String userName) {

        // Uadmin users pass before any other condition, including the session ones.
        // Administrators, by contrast, skip only the rights lookup.
        if (isUadmin()) {
            return true;
        }

        if (!isUserAdmin()) {
            if (!SecurityDataAccess.getInstance().checkViewAccessible(
                    (metaView.getSourceViewId() == null) ? metaView.getId() : metaView.getSourceViewId(),
                    metaClass == null ? null : metaClass.getId(), userName)) {
                return false;
            }
        }

        return checkClientIdentifier() && checkOwnerOptionsAccess(metaView.getId());
    }

    public boolean checkViewAccessible(MetaView metaView, MetaClass metaClass) {
        return checkViewAccessible(metaView, metaClass, getUserName());
    }

    public boolean checkMethodAccessible(MetaMethod metaMethod, MetaClass metaClass) {

        // Methods flagged absolutely accessible skip the rights lookup as an administrator would,
        // but still face the session conditions. When there is no class, the class-independent
        // rights check is used.
        boolean absolutelyAccessible = metaMethod.isNullSafeAbsolutelyAccessible();
        if (!absolutelyAccessible && !isUserAdmin()) {
            boolean hasMethodRights = (metaClass == null)
                ? SecurityDataAccess.getInstance().checkMethodAccessibleNoClass(metaMethod.getId(), getUserName())
                : SecurityDataAccess.getInstance().checkMethodAccessible(metaMethod.getId(), metaClass.getId(), getUserName());
            if (!hasMethodRights)
                return false;
        }

        return checkClientIdentifier() && checkOwnerOptionsAccess(metaMethod.getId());
    }

    public boolean checkMethodGroupSystemAccessible(MetaClass metaClass, User methodGroupUser) {
        // True only when the method group belongs to the user named %SYSTEM% and the current user
        // may reach the class. The class check uses no menu restriction and no session conditions.
        return "%SYSTEM%".equals(methodGroupUser.getUserName()) && checkClassAccessibleOnly(metaClass);
    }

    /**
     * Transitions get no session conditions. Administrators always pass, and others need only a
     * grant for the transition within the class, so metaClass must not be null here.
     */
    public boolean checkTransitionAccessible(MetaTransition metaTransition, MetaClass metaClass) {

        if (!isUserAdmin()) {
            boolean hasTransitionRights = SecurityDataAccess.getInstance().checkTransitionAccessible(metaTransition.getId(), metaClass.getId(),
                getUserName());
            if (!hasTransitionRights)
                return false;
        }
        return true;
    }

    /**
     * Rights propagation from the given group to the current user is what counts as membership.
     */
    public boolean checkUserBelongsGroup(String groupId) {
        return SecurityDataAccess.getInstance().checkRightsPropagation(groupId, getUserName());
    }

    public Collection<String> getUserAccessibleClassesRights(String userName) {
        return SecurityDataAccess.getInstance().getAccessibleClassesRights(userName);
    }

    public Collection<String> getAccessibleClassesRightsViewHierarchy(String userName, Set<String> hierarchyClasses) {
        return SecurityDataAccess.getInstance().getAccessibleClassesRightsViewHierarchy(userName, hierarchyClasses);
    }

    public Collection<String> getUserAccessibleClassesRights() {
        return getUserAccessibleClassesRights(getUserName());
    }

    public Collection<String> getUserAccessibleClassesFromCriteria(MetaView metaView, String userName) {
        return SecurityDataAccess.getInstance().getAccessibleClassesFromCriteria(metaView, userName);
    }

    public Collection<String> getUserAccessibleClassesInCriteria(MetaView metaView) {
        return getUserAccessibleClassesFromCriteria(metaView, getUserName());
    }

    public String getUserName() {
        return SessionContext.get().getAuthenticatedUser().getUserName();
    }

    public boolean isUserAdmin() {
        return SessionContext.get().getAuthenticatedUser().isAdministrator();
    }

    public boolean isUserRevisor() {
        return SessionContext.get().getAuthenticatedUser().isRevisor();
    }

    public boolean isUadmin(){
        return SessionContext.get().getAuthenticatedUser().isUadmin();
    }

    public boolean hasProperty(String propertyName) {
        return SessionContext.get().getAuthenticatedUser().hasProperty(propertyName);
    }

    /**
     * An element is denied as soon as the session holds an options item under its id.
     */
    private boolean checkOwnerOptionsAccess(String modelElementId) {
        return (SessionContext.get().getOptionsContextItem(modelElementId) == null);
    }

    /**
     * Any value stored under CLIENT_IDENTIFIER denies access in each check that applies this
     * condition.
     */
    private boolean checkClientIdentifier() {
        return (SessionContext.get().getUserEnvContextItem("CLIENT_IDENTIFIER") == null);
    }

}
