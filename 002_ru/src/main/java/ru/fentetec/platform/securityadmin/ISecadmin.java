package ru.fentetec.platform.securityadmin;

import java.util.Collection;
import java.util.Date;

import ru.fentetec.platform.securityadmin.model.IUser;
import ru.fentetec.platform.securityadmin.model.UserProperties;

/**
 * Работа с пользователями, группами и правами доступа
 *
 */
public interface ISecadmin {

    /**
     * Строка с, которой начинается сообщение в ошибке при некорректном значении параметра,
     * после которой и до окончания сообщения пишем само значение.
     */
    String NO_VALUE = "<NO VALUE>";

    /**
     * Short name of the acting user. Operations check roles and write protocol records on behalf
     * of this user.
     */
    void setCurrentUser(String currentUser);

    /**
     * Returns the value previously set by setCurrentUser.
     */
    String getCurrentUser();

    /**
     * Protocol sink for audit records produced by the administration operations.
     */
    void setLogger(IAuditLogger logger);

    /**
     * Создание пользователя
     *
     * @return сообщение об ошибке или null в случае успеха
     **/
    String createUser(String userGroup, String name, String fullname, String password, String email, String phone,
                      String note) throws SecadminException;

    /**
     * Изменение данных пользователя
     *
     * @param userName пользователь
     * @param name короткое имя
     * @param fullname полное имя
     * @param password пароль
     * @param email адрес электронной почты
     * @param phone телефон
     * @param note примечание
     * @return сообщение об ошибке или null в случае успеха
     */
    String editUser(String userName, String name, String fullname, String password, String email, String phone,
                    String note) throws SecadminException;

    /** Создаем группу */
    void createGroup(String group, String name, String fullname, String mainGroupName) throws SecadminException;

    /** Изменение обязательных параметров в группе доступа */
    void editGroup(String group, String name, String fullname, String mainGroupName) throws SecadminException;

    /** Удаление группы */
    void deleteGroup(String group) throws SecadminException;

    /**
     * Блокировка пользователя на время указанного периода
     *
     * @param userName имя блокируемого пользователя
     * @param startDate дата начала периода блокировки
     * @param endDate дата окончания периода блокировки
     */
    void lockUser(String userName, Date startDate, Date endDate) throws SecadminException;
    /**
     * Recreates the database account for the user with the given password, tablespaces, access
     * space and list of specifications.
     */
    void recreateOracleUser(String user, String pass, String tablespace, String tempTablespace,
                            String accessSpaceName, String listSpecsName) throws SecadminException;

    /**
     * Разблокировка указанного пользователя
     * @param userName имя разблокируемого пользователя
     * @param endDate дата окончания периода блокировки
     */
    void unlockUser(String userName, Date endDate) throws SecadminException;

    /**
     * Изменяет вхождение groupName в targetGroup
     *
     * @param groupName группа, которую включаем в targetGroup
     * @param targetGroup группа, в которую включаем groupName
     * @param mode режим изменения
     */
    void changeGroupWithGroup(String groupName, String targetGroup, ChangeModeEnum mode) throws SecadminException;

    /**
     * Изменяет вхождение targetUser в groupName
     *
     * @param groupName группа, в которую включаем targetUser
     * @param targetUser пользователь, которого включаем в groupName
     * @param mode режим изменения
     */
    void changeGroupWithUser(String groupName, String targetUser, ChangeModeEnum mode) throws SecadminException;

    /**
     * Изменяем права на класс
     *
     * @param subjName заданный пользователь
     * @param classId id класса
     * @param objectId id объекта
     * @param changeMode режим изменения
     */
    void changeClassRights(String subjName, String classId, String objectId, ChangeModeEnum changeMode)
            throws SecadminException;

    /**
     * Изменяем права на методы
     *
     * @param subjName заданный пользователь
     * @param classId id класса
     * @param methodId id метода
     * @param changeMode режим изменения
     */
    void changeMethodRights(String subjName, String classId, String methodId, ChangeModeEnum changeMode)
            throws SecadminException;

    /**
     * Изменяем права на критерии
     *
     * @param subjName заданный пользователь
     * @param classId id класса
     * @param criteriaId id критерия
     * @param changeMode режим изменения
     */
    void changeCriteriaRights(String subjName, String classId, String criteriaId, ChangeModeEnum changeMode)
            throws SecadminException;

    /**
     * Изменяем права на переходы
     *
     * @param subjName заданный пользователь
     * @param classId id класса
     * @param transitionId id перехода
     * @param changeMode режим изменения
     */
    void changeTransitionRights(String subjName, String classId, String transitionId, ChangeModeEnum changeMode)
            throws SecadminException;

    /**
     * Изменяем права на объект в таблицах исключений
     *
     * @param subjName заданный пользователь
     * @param classId id класса
     * @param objectId id объекта
     * @param referenceClassId id ссылочного класса
     * @param changeMode режим изменения
     */
    void changeObjectRightsEx(String subjName, String classId, String objectId, String referenceClassId,
                          ChangeModeEnum changeMode) throws SecadminException;

    /**
     * Each flag enables one role or state check for the current user. An exception is thrown when
     * a check fails.
     */
    void checkRoles(boolean checkUser, boolean checkAdmin, boolean checkGroup, boolean checkReadonly)
            throws SecadminException;

    /**
     * Проверка флага readonly
     */
    void checkReadonly() throws SecadminException;

    /**
     * Throws when the given user is marked as deleted.
     */
    void checkUserDeleted(IUser user) throws SecadminException;

    /**
     * Throws when the named user cannot be accessed. forCopyMode supplies properties used when
     * accessibility is checked while copying rights.
     */
    void checkUserAccessible(String name, UserProperties forCopyMode) throws SecadminException;

    /**
     * Выполнение установки и запрос на значение userid
     */
    long fillUserid() throws SecadminException;

    /**
     * Loads a user or group by short name.
     */
    IUser getUser(String name) throws SecadminException;

    /**
     * Удаление прав из targetSubject, которые по своей сути дублирует прав из sourceSubject
     *
     * @param sourceSubject заданный пользователь1 (имя копируемой группы)
     * @param targetSubject заданный пользователь2 (имя группы, куда копировать)
     */
    void removeCopyRights(String sourceSubject, String targetSubject) throws SecadminException;

    /**
     * Копирование прав
     *
     * @param subjName заданный пользователь или группа пользователей
     * @param targetUser пользователь или группа, куда копируются права
     * @param classIds коллекция id классов
     * @param objectIds коллекция id объектов
     */
    void addCopyRights(String subjName, String targetUser, Collection<String> classIds,
                       Collection<String> objectIds) throws SecadminException;

    /**
     * Изменения пароля у пользователя
     *
     * @param userName имя изменяемого пользователя
     * @param password новый пароль
     * */
    void changePassword(String userName, String password) throws SecadminException;

    /**
     * Сброс пароля у пользователя
     *
     * @param userName имя изменяемого пользователя
     */
    void resetPassword(String userName) throws SecadminException;

    /**
     * Помечает пароль пользователя как истекший
     *
     * @param userName имя изменяемого пользователя
     */
    void expirePassword(String userName) throws SecadminException;

    /**
     * Deletes a profile by name.
     */
    void removeProfile(String profilename) throws SecadminException;

    /**
     * Adds a named property to a profile. The property has a literal value and a computed
     * expression.
     */
    void createProfileProperty(String profileName, String nameProperty, String valueProperty, String expressionProp)
            throws SecadminException;

    /**
     * Changes the value and expression of an existing profile property.
     */
    void editProfileProperty(String profileName, String nameProperty, String valueProperty, String expressionProp)
            throws SecadminException;

    /**
     * Removes a named property from a profile.
     */
    void deleteProfileProperty(String profileName, String nameProperty) throws SecadminException;

    /**
     * Вход в систему под указанным пользователем
     */
    void becomeUser(String name) throws SecadminException;

}
