package ru.fentetec.platform.core.container.dao.authentication;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.security.orm.User;

/**
 * Базовый класс аутентификаторов, определяющих учетную запись пользователя системы.
 * Для этого непосредственно аутентификатор должен установить значение параметра user.
 *
 * @param <TCallbackHandler> Класс обработчика параметров при входе в систему
 * @param <TException> Класс настраиваемого исключения аутентификации
 */
public abstract class UserDAOAuthenticator<TCallbackHandler extends CallbackHandler, TException extends Exception> extends DAOAuthenticator {

    //пользователь токена
    private User user;

    //настраиваемое исключение аутентификации
    private TException specificException;

    /**
     * Защищенный конструктор класса аутентификаторов базы данных. 
     * Не предполагает создания новых экземпляров извне (используются классы-наследники)
     */
    protected UserDAOAuthenticator() {
    }

    /**
     * Попытка аутентификации текущего пользователя системы. 
     * Перебирает конфигурации из getJAASConfigNameList() до первой успешной попытки; если ни одна не удалась,
     * выбрасывается последнее полученное исключение LoginException.
     */
    @Override
    public void authenticate() throws SpecificDAOAuthenticationException, LoginException, RuntimeException {
        // One handler instance is shared by every configuration tried below, so any state it keeps
        // carries over between attempts.
        TCallbackHandler callbackHandler = createCallbackHandler();
        // Stays null if the configuration list is empty; the throw below then raises
        // NullPointerException instead of LoginException.
        LoginException lastException = null;
        for (String jaasConfigName : getJAASConfigNameList(GlobalSettings.get())) {
            // Created outside the try, so a LoginException from the constructor (for example an
            // unknown configuration name) ends the whole loop instead of moving to the next name.
            LoginContext loginContext = new LoginContext(jaasConfigName, callbackHandler);
            try {
                // Only LoginException moves on to the next configuration;
                // SpecificDAOAuthenticationException and runtime errors end the loop at once.
                authenticateOnIteration(loginContext, callbackHandler);
                return;
            } catch (LoginException e) {
                lastException = e;
            }
        }
        // Reports only the failure of the last configuration tried; earlier failures are
        // discarded.
        throw lastException;
    }

    /**
     * Создает обработчик параметров входа в систему.
     *
     * @return Обработчик параметров входа в систему
     */
    protected abstract TCallbackHandler createCallbackHandler();

    /**
     * Возвращает список имен конфигураций для используемых спецификаций авторизации
     *
     * @param settings глобальные настройки
     * @return Список имен конфигураций
     */
    protected abstract List<String> getJAASConfigNameList(GlobalSettings settings) throws RuntimeException;

    /**
     * Выполняет попытку авторизации на установленной спецификации
     *
     * @param loginContext контекст логина
     * @param callbackHandler обработчик параметров аутентификации
     * @throws SpecificDAOAuthenticationException ошибка аутентификации
     * @throws LoginException ошибка настройки контекста авторизации
     */
    protected abstract void authenticateOnIteration(LoginContext loginContext,
            TCallbackHandler callbackHandler) throws SpecificDAOAuthenticationException, LoginException;

    @Override
    protected void login(LoginContext loginContext) throws SpecificDAOAuthenticationException, LoginException {
        super.login(loginContext);
        // The user is resolved only after the superclass login returns normally, so a failed login
        // leaves the previous value of user unchanged.
        user = getUser(loginContext.getSubject());
    }

    /**
     * Находит учетную запись аутентифицированного пользователя токена. Может быть переопределен при отличных от 
     * getPrivateCredentials(Subject, Class) методах определения пользователя
     *
     * @param subject Аутентифицированный токен
     * @return Найденный пользователь базы данных (если найден)
     */
    protected User getUser(Subject subject) {
        // Properties in the private credentials select lookup by OS domain and user; without them
        // the subclass hook getUserDirect decides.
        Properties properties = getPrivateCredentials(subject, Properties.class);
        // CASE_SENSITIVE must be stored as a Boolean object, because the cast fails with
        // ClassCastException for a string such as "true".
        return properties != null
                ? UserDataAccess.getInstance().getUserByOS(
                        properties.getProperty("OS_DOMAIN"),
                        properties.getProperty("OS_USER"),
                        (boolean) properties.getOrDefault("CASE_SENSITIVE", false))
                : getUserDirect();
    }

    /**
     * Возвращает первое найденное свойство токена нужного класса. Возвращает null, если токен не содержит свойств нужного класса
     *
     * @param subject Аутентифицированный токен
     * @param credentialsClass Класс свойства
     * @return Первое найденное свойство токена (любое, в случае если их несколько штук)
     */
    protected static <T> T getPrivateCredentials(Subject subject, Class<T> credentialsClass) {
        T credentials = null;
        // Subject credential sets are unordered, so with several matching credentials the one
        // returned is arbitrary.
        Iterator<T> iterator = subject.getPrivateCredentials(credentialsClass).iterator();
        if (iterator.hasNext()) {
            credentials = iterator.next();
        }
        return credentials;
    }

    /**
     * Находит пользователя без учета данных токена, переданного аутентификации
     * @return Найденный пользователь базы данных
     */
    protected User getUserDirect() {
        // Default returns null, so without Properties credentials no user is found unless a
        // subclass overrides this.
        return null;
    }

    /**
     * Возвращает учетную запись найденного пользователя.
     *
     * @return Учетная запись найденного пользователя
     */
    public User getUser() {
        return user;
    }

    /**
     * Возвращает последнее настраиваемое исключение аутентификации
     *
     * @return Последнее настраиваемое исключение аутентификации
     */
    public TException getSpecificException() {
        return this.specificException;
    }

    /**
     * Устанавливает настраиваемое исключение аутентификации
     *
     * @param specificException Настраиваемое исключение аутентификации
     * @return Стандартное исключение аутентификациии
     */
    protected SpecificDAOAuthenticationException setSpecificException(TException specificException) {
        // The detailed exception is kept for getSpecificException, and the caller throws the
        // returned generic exception.
        this.specificException = specificException;
        return new SpecificDAOAuthenticationException();
    }
}
