package ru.fentetec.platform.securityadmin;

import java.util.function.Function;

/**
 * Утилитный класс для работы с правилами доступа
 *
 */
public interface IRules {

    /**
     * Wiring setters. These collaborators must be set before any rule change is made.
     */
    void setSecadmin(ISecadmin secadmin);

    void setAuditLogger(IAuditLogger auditLogger);

    void setObjectRights(ObjectRights dao);

    /**
     * Changes an access rule for a subject on a class attribute value. The mode selects whether
     * the rule is added, removed or inverted.
     */
    void changeRule(String subject, String classId, String attributeId, String attributeValue,
                    Integer accessGroup, String rule, ChangeModeEnum mode)
            throws SecadminException;

    /**
     * Изменяет право субъекта на объект класса
     *
     * @param subjName короткое имя пользователя или группы
     * @param classId id класса
     * @param objectId id объекта
     * @param enable признак предоставления права
     * @param mode режим добавления, удаления или инверсии права
     * @param externalIdResolver преобразование идентификатора объекта
     * @throws SecadminException в случае возникновения ошибки
     */
    void changeObjectRight(String subjName, String classId, String objectId,
                           boolean enable, ChangeModeEnum mode, Function<String, String> externalIdResolver)
            throws SecadminException;

    /**
     * Changes a subject's rights on a whole class, according to mode.
     */
    void setSubjClassRights(String subjName, String classId, ChangeModeEnum mode)
            throws SecadminException;
}
