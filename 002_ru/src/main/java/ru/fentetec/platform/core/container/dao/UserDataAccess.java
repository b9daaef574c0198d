package ru.fentetec.platform.core.container.dao;

import java.util.List;
import java.util.function.Predicate;

import ru.fentetec.platform.core.container.security.orm.Domain;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface UserDataAccess {
    /**
     * Экземпляр интерфейса для работы с информацией о пользователе
     */
    public static UserDataAccess getInstance() { return INSTANCE; }

    /**
     * Resolved once, when the interface is first initialised.
     */
    public static final UserDataAccess INSTANCE = ServiceUtils.lookup(UserDataAccess.class);



    /**
     * Passes the name on unchanged, so the caller must upper-case it.
     */
    default User getUser(String userName) {
        return getUserByName(userName);
    }

    /**
     * Получить пользователя по имени, приведенному к верхнему регистру
     * @param userName имя пользователя в верхнем регистре
     */
    User getUserByName(String userName);

    /**
     * Получение юзера по доменному имени
     * @param osDomain домен
     * @param osUser пользователь вроски
     * @return пользователь
     */
    User getUserByOS(String osDomain, String osUser, boolean caseSensitive);

    /**
     * Defaults to a case-insensitive match.
     */
    default User getUserByOS(String osDomain, String osUser) {
        return getUserByOS(osDomain,osUser,false);
    }

    /**
     * Получение пользователя по id пользователя из edoc3
     * @param edocUserId id пользователя в edoc3
     * @return экземпляр User
     */
    User getEdocUser(String edocUserId);

    /**
     * Получение пользователя по имени сертификата и серийному номеру
     * @param certSubject имя сертификата
     * @param certSerial серийный номер
     * @return экземпляр User
     */
    User getUserByCert(String certSubject, String certSerial);

    /**
     * The predicate is applied to the user's lock status.
     */
    boolean checkLockStatus(User user, Predicate<String> lockStatusTester);
    
    List<Domain> getUserDomains(User user);
}
