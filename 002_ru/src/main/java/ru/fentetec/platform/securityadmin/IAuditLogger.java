package ru.fentetec.platform.securityadmin;

import ru.fentetec.platform.securityadmin.model.IMetaObject;
import ru.fentetec.platform.securityadmin.model.IUser;

/**
 * Протокол безопасности
 *
 */
public interface IAuditLogger {

    /**
     * Задает текущего пользователя, который будет использоваться в методах логгирования
     * @param currentUser короткое имя текущего пользователя
     */
    void setCurrentUser(String currentUser);

    /**
     * Заносит в протокол событие добавление пользователя/группы пользователей
     * @param message текст сообщения
     * @throws SecadminException в случае возникновения ошибки
     */
    void logSubjectAdded(String message) throws SecadminException;

    /**
     * Заносит в протокол событие изменения свойств (полей) пользователя
     * @param message текст сообщения
     * @throws SecadminException в случае возникновения ошибки
     */
    void logUserPropsChanged(String message) throws SecadminException;

    /**
     * Заносит в протокол событие изменения свойств класса для пользователя/группы пользователей
     * @param message текст сообщения
     * @param user загруженные данные пользователя
     * @param classId id класса
     * @throws SecadminException в случае возникновения ошибки
     */
    void logClassRightsChanged(String message, IUser user, String classId) throws SecadminException;

    /**
     * Заносит в протокол событие изменения свойств метода для пользователя/группы пользователей
     * @param message текст сообщения
     * @param user загруженные данные пользователя
     * @param classId id класса
     * @param methodObject данные об исполняемом методе
     * @throws SecadminException в случае возникновения ошибки
     */
    void logMethodRightsChanged(String message, IUser user, String classId,
                                IMetaObject methodObject) throws SecadminException;

    /**
     * Заносит в протокол событие изменения свойств критерия для пользователя/группы пользователей
     * @param message текст сообщения
     * @param user загруженные данные пользователя
     * @param classId id класса
     * @param criteriaObject данные о критерии
     * @throws SecadminException в случае возникновения ошибки
     */
    void logCriteriaRightsChanged(String message, IUser user, String classId,
                                  IMetaObject criteriaObject) throws SecadminException;

    /**
     * Заносит в протокол событие изменения свойств отчета для пользователя/группы пользователей
     * @param message текст сообщения
     * @param user загруженные данные пользователя
     * @param classId id класса
     * @param criteriaObject данные о критерии
     * @param toPrinter параметр toPrinter
     * @param toFile параметр toFile
     * @throws SecadminException в случае возникновения ошибки
     */
    void logCriteriaRightsPrintChanged(String message, IUser user, String classId,
                                  IMetaObject criteriaObject, Boolean toPrinter, Boolean toFile) throws SecadminException;

    /**
     * Заносит в протокол событие изменения свойств перехода для пользователя/группы пользователей
     * @param message текст сообщения
     * @param user загруженные данные пользователя
     * @param classId id класса
     * @param transitionObject данные о переходе
     * @throws SecadminException в случае возникновения ошибки
     */
    void logTransitionRightsChanged(String message, IUser user, String classId,
                                    IMetaObject transitionObject) throws SecadminException;

    /**
     * Заносит в протокол событие добавления/удаления пользователя из другой группы пользователей
     * @param message текст сообщения
     * @param subject загруженные данные пользователя
     * @param group загруженные данные пользователя
     * @throws SecadminException в случае возникновения ошибки
     */
    void logUserEqualityChanged(String message, IUser subject, IUser group) throws SecadminException;

    /**
     * Заносит в протокол событие добавления/удаления пользователя из группы пользователей
     * @param message текст сообщения
     * @param subject загруженные данные пользователя
     * @param group загруженные данные пользователя
     * @throws SecadminException в случае возникновения ошибки
     */
    void logGroupEqualityChanged(String message, IUser subject, IUser group) throws SecadminException;

    /**
     * Заносит в протокол событие изменения свойств объекта для пользователя/группы пользователей
     * @param message текст сообщения
     * @param user загруженные данные пользователя
     * @param objectId id объекта
     * @param classId id класса
     * @param referenceClassId id ссылочного класса
     * @throws SecadminException в случае возникновения ошибки
     */
    void logObjectRightsExChanged(String message, IUser user, String objectId,
                                  String classId, String referenceClassId) throws SecadminException;

    /**
     * Заносит в протокол событие изменения правила для пользователя/группы пользователей
     * @param message текст сообщения
     * @param subject загруженные данные пользователя
     * @param classId id класса
     * @param attributeLevel уровень (номер) атрибута
     * @param attributeId id атрибута
     * @param attributeValue id, заданного значения атрибута
     * @param accessGroup id уровня доступа
     * @throws SecadminException в случае возникновения ошибки
     */
    void logRuleChanged(String message, IUser subject, String classId, Integer attributeLevel,
                        String attributeId, String attributeValue, String accessGroup) throws SecadminException;

    /**
     * Заносит в протокол событие изменения прав на объект для пользователя/группы пользователей
     * @param message текст сообщения
     * @param subject загруженные данные пользователя
     * @param objectId id изменяемого объекта
     * @throws SecadminException в случае возникновения ошибки
     */
    void logObjectRightChanged(String message, IUser subject, String objectId)
            throws SecadminException;

    /**
     * Заносит в протокол событие установки блокировки на пользователя/группу пользователей
     * @param message текст сообщения
     * @param user данные пользователя
     * @throws SecadminException в случае возникновения ошибки
     */
    void logUserChangeLock(String message, IUser user) throws SecadminException;

    /**
     * Заносит в протокол событие удаления всех прав пользователя кроме прав на объекты
     * @param message текст сообщения
     * @param subject1 короткое имя группы/пользователя которой удалили права
     * @param subject2 короткое имя группы/пользователя которой копировали права
     * @throws SecadminException в случае возникновения ошибки
     */
    void logTempDeleteRights(String message, String subject1, String subject2) throws SecadminException;

}
