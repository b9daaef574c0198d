package ru.fentetec.platform.core.container;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.security.auth.Subject;

import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.authentication.BasicAuthenticator;
import ru.fentetec.platform.core.container.authentication.IAuthenticator;
import ru.fentetec.platform.core.container.authentication.NTLMProtocolAuthenticator;
import ru.fentetec.platform.core.container.authentication.SpecificAuthenticationException;
import ru.fentetec.platform.core.container.authentication.SubjectAuthenticator;
import ru.fentetec.platform.core.container.authentication.UserAuthenticator;
import ru.fentetec.platform.core.container.connection.AppAdm;
import ru.fentetec.platform.core.container.connection.AppSrv;
import ru.fentetec.platform.core.container.connection.ConnectionContext;
import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.connection.session.SessionLimitExceededException;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.container.dao.LicensingDataAccess;
import ru.fentetec.platform.core.container.dao.PasswordExpiredException;
import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.dao.SysContextAttribute;
import ru.fentetec.platform.core.container.dao.SystemDataAccess;
import ru.fentetec.platform.core.container.dao.authentication.NTLMProtocolAuthenticationContext;
import ru.fentetec.platform.core.container.dao.authentication.NTLMProtocolAuthenticationException;
import ru.fentetec.platform.core.container.event.BusinessApplicationBundleUpdatedEvent;
import ru.fentetec.platform.core.container.event.BusinessApplicationBundleUpdatedEventListener;
import ru.fentetec.platform.core.container.event.EventListeners;
import ru.fentetec.platform.core.container.event.HttpSessionReplicatedEvent;
import ru.fentetec.platform.core.container.event.HttpSessionReplicatedEventListener;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.container.service.ISessionService;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.ITransientPackage;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Сессия пользователя
 */
public class SessionContext {
  private static final ILogger LOG = Logger.getLogger(SessionContext.class);

  public static final String ATTRIBUTE_ITEM_PREFIX                   = "item.";
  private static final String  ATTRIBUTE_NLS_PREFIX                  = "nls.";
  private static final String  ATTRIBUTE_NLS_DB_PREFIX               = "nls.db.";
  private static final String  ATTRIBUTE_COLUMNS_LIST_PREFIX         = "column.list.";
  private static final String  ATTRIBUTE_VIEW_DATA_COLUMNS_DESCRIPTION_PREFIX      = "view.data.columns.description.";
  private static final String  ATTRIBUTE_USER_LOGIN_HISTORY          = "user.login.history";
  private static final String ATTRIBUTE_USER_ATTRIBUTES             = "user.attributes.";
  private static final String ATTRIBUTE_BAD_SESSION                 = "bad-session-error";
  private static final String ATTRIBUTE_PACKAGES                    = "packages";
  private static final String  ATTRIBUTE_ADM_SERVICES                = "adm-services";
  private static final String  ATTRIBUTE_SRV_SERVICES                = "srv-services";
  private static final String ATTRIBUTE_SEC_SERVICES                 = "sec-services";
  private static final String ATTRIBUTE_AUTH_EXCEPTION               = "auth.exception";
  private static final String ATTRIBUTE_AUTHENTICATION_CONTEXT       = "authentication.context";
  private static final String ATTRIBUTE_SYSTEM_NET_ADDRESS_IP        = "system.net.address.ip";
  private static final String ATTRIBUTE_SYSTEM_NET_ADDRESS_MAC       = "system.net.address.mac";
  private static final String ATTRIBUTE_CLIENT_NETWORK_INFORMATION   = "client.network.information";
  private static final String SESSION_ID_KEY = "connection_service_session_id_key";
  private static final String SESSION_USER_KEY = "connection_service_session_user_key";
  private static final String SESSION_LOGON_TIME_KEY = "connection_service_session_logontime_key";
  private static final String  ATTRIBUTE_STATISTICS                  = "statistics";
  private static final String  ATTRIBUTE_MONITOR_FLAG                = "monitor";
  @Deprecated
  private static final String  ATTRIBUTE_EXTRA_LOGGING_FLAG          = "extraLogging";
  private static final String  ATTRIBUTE_SYS_CONTEXT                 = "syscontext";
  private static final String  ATTRIBUTE_USER                        = User.class.getName();
  private static final String  ATTRIBUTE_BUSINESS_APPLICATION_BUNDLE_VERSION
                                                                     = "business.application.bundle.version";
  private static final String  DEFAULT_IP_ADDRESS                    = "   .   .   .   ";
  private static final String  DEFAULT_MAC_ADDRESS                   = "            ";
  public static final String IBS_SYSTEM_NAMESPACE     =
    GlobalSettings.get().getDbOwnerName() + "_SYSTEM";
  public static final String IBS_USER_NAMESPACE       =
    GlobalSettings.get().getDbOwnerName() + "_USER";
  public static final String IBS_SETTS                =
    GlobalSettings.get().getDbOwnerName() + "_SETTS";
  public static final String IBS_OPTIONS_NAMESPACE    =
    GlobalSettings.get().getDbOwnerName() + "_OPTIONS";
  public static final String                IBS_GLOBAL_NAMESPACE = GlobalSettings.get().getDbOwnerName() + "_GLOBAL";
  public static final String                USERENV_NAMESPACE = "USERENV";
  private static final String ATTR_CHANGE_MODEL = "CHANGE_MODEL";
  private static final String ATTR_ID = "ID";
  private static final String ATTR_USR = "USR";
  private static final String ATTR_USER = "USER";
  private static final String ATTR_ADMIN = "ADMIN";
  private static final String ATTRIBUTE_PASSIVE_SESSION_TIMEOUT = "passive.session.timeout";
  private static final String ATTRIBUTE_LOGOUT_LISTENERS      = "logout-listeners";
  private static final String ATTRIBUTE_RANDOM                = "random";
  private static final IAuditService AUDIT_SERVICE =
                                              ServiceUtils.lookup(IAuditService.class);

  private static final ISessionService SESSION_SERVICE =
                                              ServiceUtils.lookup(ISessionService.class, null, false);

  private final ContextBackend backend;
  private final String httpSessionId;

  /** Номер виртуальной сессии */
  private String virtualSessionId;
  /**
   * Количество записей, с которыми происходит работа в запросе
   */
  private int             recordCount;

  /**
   * Возвращает сессию пользователя.
   */
  public static SessionContext get() {
    return OperationContext.get().accessSessionContext();
  }

  public static void establish(ContextBackend backend, String httpSessionId) {
    // The new context is put in place before listeners run, so they see it through get().
    OperationContext.setSessionContext(SessionContextFactory.createSessionContext(backend, httpSessionId), false);

    if (backend instanceof ContextBackend.Replicable && ((ContextBackend.Replicable) backend).isReplicated()) {
      HttpSessionReplicatedEvent event = new HttpSessionReplicatedEvent(httpSessionId);
      for (HttpSessionReplicatedEventListener listener :
          EventListeners.get().getHttpSessionReplicatedEventListeners()) {
        listener.onHttpSessionReplicated(event);
      }
    }
  }

  public static void establishLocal() {
    OperationContext.setSessionContext(SessionContextFactory.createSessionContext(new MapBackend(), null), true);
  }

  public static void establishLocal(ContextBackend backend) {
    OperationContext.setSessionContext(SessionContextFactory.createSessionContext(backend, null), true);
  }

  public static void establishLocal(ContextBackend backend, Class<? extends SessionContext> clasz) {
    OperationContext.setSessionContext(SessionContextFactory.createSessionContext(backend, null, clasz), true);
  }

  public static void establishLocal(ContextBackend backend, String job_id) {
    OperationContext.setSessionContext(SessionContextFactory.createSessionContext(backend, job_id), true);
  }

  private final Map<Class<? extends ContextItem>, ContextItem> usedItems = new HashMap<>();
  /**
   * Пакеты сессии, ключом является имя класса пакета
   */
  private Map<String, ru.fentetec.platform.core.runtime.type.Package> usedPackages;
  private static final LongTransaction.Factory<LongTransaction> TRANSACTION_FACTORY =
                                               new LongTransaction.Factory<LongTransaction>() {
                                                 @Override
                                                 public LongTransaction createLongTransaction(String key) {
                                                   return new LongTransaction(key);
                                                 }
                                               };
  protected LongTransaction longTransaction;

  private boolean markPackagesWithSessionScope = false;
  private boolean needRemovePackages = true;

  /**
   * Конструктор, заполняющий данные по сессии пользователя
   *
   * @param backend ресурс, хранящий атрибуты сессии
   * @param httpSessionId идентификатор пользовательской сессии, восстановленной средствами сервера приложений
   */
  protected SessionContext(ContextBackend backend, String httpSessionId) {
    recordCount = 0;
    this.backend = backend;
    this.httpSessionId = httpSessionId;
    virtualSessionId = null;
    usedPackages = getPackages();
    longTransaction = resumeLongTransaction();

    // Package removal outside logout is off unless the container setting is enabled.
    needRemovePackages = false;
    if(GlobalSettings.get().isContainerSettingEnabled("session.packages.clear")) {
      needRemovePackages = true;
    }
  }

  public void setRowCount(int recordCount) {
    this.recordCount = recordCount;
  }

  public int getRowCount() {
    return recordCount;
  }

  public boolean hasLongTransaction()
  {
    return longTransaction != null && longTransaction.isActive();
  }
  private LongTransaction resumeLongTransaction() {
    // A stored key with no matching transaction in the table is logged and treated as none; the
    // stale key is left in the backend.
    String key = (String) backend.getAttribute("LongTransactionTable.key");
    if(key == null) {
      return null;
    }
    LongTransaction tr = LongTransactionTable.getInstance().getTransaction(key);
    if(tr == null) {
      LOG.warn("LongTransaction is declared but not present; it will be ignored");
    }
    return tr;
  }
  /**
   * Сброс сессии
   */
  public void abort() {
    backend.dispose();
  }

  /**
   * Получить идентификатор загруженной http сессии
   *
   * @return строковый идентификатор http сессии
   */
  public String getHttpSessionId() {
    return httpSessionId;
  }

  /**
   * Вернуть номер базовой сессии
   */
  public Integer getUserSessionId(DAO dao) {
    if(dao == null) {
      throw new NullPointerException("DAO is null");
    }

    Database db = dao.getDatabaseUnit().getDatabase(dao.getCurrentDatabaseType());
    if(db == null) {
      throw new NullPointerException("Database is null");
    }
    AppAdm adm = AppAdm.get(db);
    if(adm == null) {
      return null;
    }

    return adm.getSessionId();
  }

  /**
   * Установить новый номер виртуальной сессии.
   */
  public void setVirtualSessionId(String virtualSessionId) {
    this.virtualSessionId = virtualSessionId;
  }

  /**
   * Получить контекстный объект по его типу.
   */
  public <T extends ContextItem> T getItem(Class<T> itemClass) {
    return getItem(itemClass, false, false);
  }

  /**
   * Получить контекстный объект по его типу с признаком использования в
   * функциональности с виртуальными сессиями
   *
   * @param itemClass
   * @param forVirtualSession
   * @param force
   */
  public <T extends ContextItem> T getItem(Class<T> itemClass, boolean forVirtualSession, boolean force) {
    T item = null;

    if(!force) {
      item = itemClass.cast(usedItems.get(itemClass));
      if(item != null) {
        return item;
      }
    }

    try {
      item = itemClass.newInstance();
      // A forced call builds a new item over the same stored attributes and replaces the cached
      // one. Virtual-session items get the virtual session id appended to the attribute prefix, so
      // each virtual session keeps its own copy, e.g. "item.a.B.17" next to the plain "item.a.B".
      item.restore(new NestedBackend(ATTRIBUTE_ITEM_PREFIX + itemClass.getCanonicalName() + (forVirtualSession
          && isVirtualSession() ? "." + virtualSessionId : ""), backend));

      usedItems.put(itemClass, item);
    } catch (Exception e) {
      throw new RuntimeException("Unable to create context item " + itemClass.getName(), e);
    }

    return item;
  }

  /**
   * Проверяет, работает ли пользователь в виртуальной сессии
   */
  private boolean isVirtualSession() {
    return virtualSessionId != null &&
           !virtualSessionId.isEmpty();
  }

  /**
   * Возвращает указанный типизированный пакет из контекста сессии пользователя.
   * Если в процессе работы сессии пакет не использовался, то его контекст
   * создаётся заново и автоматически инициализируется.
   *
   * @param packageClass тип возвращаемого пакета
   * @return Контекст пакета
   */
  @SuppressWarnings("unchecked")
  public <T extends ru.fentetec.platform.core.runtime.type.Package> T getPackage(Class<T> packageClass) {
    return getPackage(packageClass, true);
  }

  /**
   * Возвращает указанный типизированный пакет из контекста сессии пользователя.
   * Если в процессе работы сессии пакет не использовался, то его контекст
   * создаётся заново и, ели указано, автоматически инициализируется.
   *
   * @param packageClass тип возвращаемого пакета
   * @param init нужно ли инициализировать вновь созданный контекст
   * @return контекст пакета
   */
  @SuppressWarnings("unchecked")
  public <T extends ru.fentetec.platform.core.runtime.type.Package> T getPackage(Class<T> packageClass, boolean init) {
    return getPackage(packageClass, null, init);
  }

  private static IPackageFactory packageFactory = ServiceUtils.lookup(IPackageFactory.class, null, false);

  /**
   * Возвращает указанный типизированный пакет из контекста сессии пользователя.
   * Если в процессе работы сессии пакет не использовался, то его контекст
   * создаётся заново и, ели указано, автоматически инициализируется.
   *
   * @param packageClass    тип возвращаемого пакета
   * @param instanceSupplier поставщик экземпляра пакета, если он еще не
   *                         создан; если не задан, экземпляр создаётся
   *                         через packageClass.newInstance().
   * @param init            нужно ли инициализировать вновь созданный контекст
   * @return контекст пакета
   */
  public <T extends ru.fentetec.platform.core.runtime.type.Package> T getPackage(Class<T> packageClass,
      Supplier<T> instanceSupplier, boolean init) {
    T pkg;
    boolean isNewPkg = false;
    try {
      if(usedPackages == null) {
        usedPackages = getPackages();
      }
      // Transient packages live in the operation context, not the session map, so they are dropped
      // when the operation ends; without an operation they fall back to the session map below.
      if(ITransientPackage.class.isAssignableFrom(packageClass) && OperationContext.isEstablished()) {
        pkg = OperationContext.get().getPackage(packageClass);
      } else {
        pkg = packageClass.cast(usedPackages.get(packageClass.getName()));
      }

      if(pkg == null) {
        isNewPkg = true;
        // The factory may clear the init flag through the AtomicBoolean, for example when it
        // returns an already initialized package; the flag it leaves is what decides
        // initialization below.
        if(packageFactory != null) {
          AtomicBoolean needInit = new AtomicBoolean(init);
          pkg = packageFactory.create(packageClass, needInit);
          init = needInit.get();
        }

        // A null from the factory, or no factory at all, falls back to the supplier or to the
        // no-argument constructor.
        if(pkg == null) {
          pkg = instanceSupplier == null ? packageClass.newInstance() : instanceSupplier.get();
        }
        // The scope flag is fixed when the package is created; later changes to
        // markPackagesWithSessionScope do not touch packages already in the map.
        pkg.setSessionScope(isMarkPackagesWithSessionScope());
        if(pkg instanceof ITransientPackage) {
          if(OperationContext.isEstablished()) {
            OperationContext.get().trackPackage(pkg);
          } else {
            LOG.warn("No operation context for transient package " + pkg.getClass().getName() + ", use as persistent.");
            usedPackages.put(packageClass.getName(), pkg);
          }
        } else {
          usedPackages.put(packageClass.getName(), pkg);
        }
      } else if(pkg instanceof OperationAware) {
        ((OperationAware) pkg).prepareOperation();
      }
    } catch (ClassCastException e) {
      BusinessApplicationBundleUpdatedEvent event = new BusinessApplicationBundleUpdatedEvent();
      for (BusinessApplicationBundleUpdatedEventListener listener :
          EventListeners.get().getBusinessApplicationBundleUpdatedEventListeners()) {
        listener.onBusinessApplicationBundleUpdated(event);
      }

      usedPackages.clear();
      throw new CoreRuntimeException("existing state of packages has been discarded", -4068,
          "Текущее состояние пакетов было сброшено.");
    } catch (Exception e) {
      if(e instanceof CoreRuntimeException) {
        throw (CoreRuntimeException) e;
      }
      throw new CoreRuntimeException(e);
    }
    // Initialization runs outside the try above, so a failure in initialize() is not taken as a
    // bundle change, and the package stays in the map uninitialized.
    if(isNewPkg && init) {
      try {
        pkg.initialize();
      } catch (Exception e) {
        if(e instanceof CoreRuntimeException) {
          throw (CoreRuntimeException) e;
        }
        throw new CoreRuntimeException(e);
      }
    }
    return pkg;
  }

  private Map<String, ru.fentetec.platform.core.runtime.type.Package> getPackages() {
    @SuppressWarnings("unchecked")
    Map<String, ru.fentetec.platform.core.runtime.type.Package> packages = getSessionAttribute(Map.class, ATTRIBUTE_PACKAGES);
    if(packages == null) {
      packages = new HashMap<>();
      setSessionAttribute(ATTRIBUTE_PACKAGES, packages);
    }

    return packages;
  }

  /**
   * Возвращает коллекцию всех имен пакетов, используемых в текущей сессии (в
   * неизменяемом виде)
   *
   * @return коллекция имен пакетов, используемых в сессии
   */
  public Collection<String> getUsedPackageNames() {
    return Collections.unmodifiableCollection(getPackages().keySet());
  }

  public void removePackages() {
    removePackages(false);
  }
  /**
   * Удаляет установленные пакеты из контекста сессии
   *
   * @param force Признак того, чтобы удалить все пакеты в сессии
   */
  public void removePackages(boolean force) {
    // Unless forced, removal runs only when the "session.packages.clear" container setting was on
    // when the context was built; then only packages without session scope are removed.
    if(!this.needRemovePackages && !force) {
      return;
    }

    Iterator<Map.Entry<String, ru.fentetec.platform.core.runtime.type.Package>> i = usedPackages.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry<String, ru.fentetec.platform.core.runtime.type.Package> pkg = i.next();
      // deinitialize() runs before the entry is removed; when it throws, the package and the ones
      // after it stay in the map.
      if(pkg != null && (force || !pkg.getValue().isSessionScope())) {
        pkg.getValue().deinitialize();
        i.remove();
      }
    }
  }

  /**
   * Возвращает коллекцию всех открытых административных вызовов сессии
   *
   * @return коллекция АПИ сервисов сессии
   */
  public Map<Database, AppAdm> getAdmServices() {
    Map<Database, AppAdm> services = getSessionAttribute(Map.class, ATTRIBUTE_ADM_SERVICES);
    if(services == null) {
      services = new HashMap<>();
      setSessionAttribute(ATTRIBUTE_ADM_SERVICES, services);
    }

    return services;
  }

  /**
   * Возвращает коллекцию всех открытых служебных вызовов сессии
   *
   * @return коллекция АПИ сервисов сессии
   */
  public Map<Database, AppSrv> getSrvServices() {
    Map<Database, AppSrv> services = getSessionAttribute(Map.class, ATTRIBUTE_SRV_SERVICES);
    if(services == null) {
      services = new HashMap<>();
      setSessionAttribute(ATTRIBUTE_SRV_SERVICES, services);
    }

    return services;
  }

  /**
   * Залогиниться с параметрами сессии и признаком входа по сертификату
   *
   * @param userName          Имя пользователя
   * @param userPassword      Пароль пользователя
   * @param clientInfo        Информация о клиенте
   * @param canKillSessions   Флаг, можно ли открывать сессию если лимит исчерпан
   *                                  в таком случае, будет вызвано исключение SessionLimitExceededException
   */
  public void login(String userName, String userPassword, String clientInfo, boolean canKillSessions,
                    boolean monitorSession, boolean loginByCert)
      throws PasswordExpiredException, SessionLimitExceededException {

    authenticate(userName, userPassword, clientInfo, loginByCert);

    if(monitorSession) {
      registerMonitorSession();
    } else {
      registerSession(canKillSessions);
    }
  }

  /**
   * Залогиниться с параметрами сессии
   *
   * @param userName          Имя пользователя
   * @param userPassword      Пароль пользователя
   * @param clientInfo        Информация о клиенте
   * @param canKillSessions   Флаг, можно ли открывать сессию если лимит исчерпан
   *                                  в таком случае, будет вызвано исключение SessionLimitExceededException
   */
  public void login(String userName, String userPassword, String clientInfo, boolean canKillSessions,
                    boolean monitorSession)
      throws PasswordExpiredException, SessionLimitExceededException
  {
    login(userName, userPassword, clientInfo, canKillSessions, monitorSession, false);
  }

  /**
   * Установить текущего пользователя прошедшим аутентификацию
   *
   * @param userName
   *            логин пользователя
   * @param userPassword
   *            пароль пользователя
   * @param clientInfo 
   *            информация о клиенте
   * 
   * @param loginByCert
   *            аутентификация по сертификату
   * @throws PasswordExpiredException
   *             если у пользователя истек пароль
   */
  public void authenticate(String userName, String userPassword, String clientInfo, boolean loginByCert)
      throws PasswordExpiredException, CoreRuntimeException
  {
    BasicAuthenticator authenticator = new BasicAuthenticator(userName, userPassword, clientInfo, loginByCert);

    try {
      authenticate(authenticator);
    } catch (SpecificAuthenticationException e) {
      PasswordExpiredException exception = authenticator.getSpecificException();
      setAuthException(exception);
      throw exception;
    }
  }

  public void authenticate(User user) throws CoreRuntimeException
  {
    UserAuthenticator authenticator = new UserAuthenticator(user);
    try {
      authenticate(authenticator);
    } catch (SpecificAuthenticationException e) {
      throw recreateAndSaveAuthenticationError(e);
    }
  }

  public void authenticate(Subject subject) throws CoreRuntimeException
  {
    SubjectAuthenticator authenticator = new SubjectAuthenticator(subject);
    try {
      authenticate(authenticator);
    } catch (SpecificAuthenticationException e) {
      throw recreateAndSaveAuthenticationError(e);
    }
  }

  public byte[] authenticate(byte[] authorizationMessage, String clientInfo)
      throws CoreRuntimeException
  {
    // The stored NTLM context is taken and cleared before the exchange, so a finished or failed
    // handshake never leaves it behind; only a challenge step below stores a new one.
    NTLMProtocolAuthenticator authenticator =
          new NTLMProtocolAuthenticator(getAuthenticationContext(), authorizationMessage);
    setAuthenticationContext(null);

    try {
      LicensingDataAccess.getInstance().checkAutoLogonLicense();
      authenticate(authenticator);
      return null;
    } catch (SpecificAuthenticationException e) {
      NTLMProtocolAuthenticationException exception = authenticator.getSpecificException();
      setAuthenticationContext(exception.getContext());
      return exception.getType2Message();
    }
  }

  /**
   * Установить текущего пользователя прошедшим аутентификацию
   * @param authenticator объект проверки пользователя
   */
  private void authenticate(IAuthenticator authenticator) throws SpecificAuthenticationException, CoreRuntimeException
  {
    // The license is checked before any credentials are looked at; its failure passes on unwrapped
    // and is not saved as the auth exception.
    LicensingDataAccess.getInstance().checkLicense();

    try {
      // The previous auth error is cleared first, so getAuthException() only shows the result of
      // this attempt.
      setAuthException(null);
      User user = authenticator.authenticate();
      if(user == null) {
        throw new Exception("Пользователь не зарегистрирован в системе!");
      }
      // Administrator rights are put on the user before it is stored in the session, so the stored
      // user already carries the flag.
      setAdministrator(user);
      setAuthenticatedUser(user);
    } catch (SpecificAuthenticationException e) {
      throw e;
    } catch (Exception e) {
      throw recreateAndSaveAuthenticationError(e);
    }
  }

  public void setAdministrator(User user) {
    user.setAdministrator(SecurityDataAccess.getInstance().checkAdministratorRights(user));
  }

  private CoreRuntimeException recreateAndSaveAuthenticationError(Exception e) {
    CoreRuntimeException exception = new CoreRuntimeException(e);
    setAuthException(exception);
    return exception;
  }

  private NTLMProtocolAuthenticationContext getAuthenticationContext() {
    return getSessionAttribute(NTLMProtocolAuthenticationContext.class, ATTRIBUTE_AUTHENTICATION_CONTEXT);
  }

  private void setAuthenticationContext(NTLMProtocolAuthenticationContext context) {
    setSessionAttribute(ATTRIBUTE_AUTHENTICATION_CONTEXT, context);
  }

  /**
   * Зарегистрировать в системе сессию, начатую с помощью setAuthenticatedUser
   * 
   * @param canKillSessions   Флаг, можно ли открывать сессию если лимит исчерпан
   *                                  в таком случае, будет вызвано исключение SessionLimitExceededException
   *
   * @throws SessionLimitExceededException
   *             если исчерпан лимит количества сессий на период
   */
  public void registerSession(boolean canKillSessions) throws SessionLimitExceededException, CoreRuntimeException {
    registerSession(canKillSessions, null);
  }
  public void registerSession(boolean canKillSessions, Properties properties) throws SessionLimitExceededException, CoreRuntimeException {
    try {
      User user = getAuthenticatedUser();
      if(LOG.isInfoEnabled()) {
        LOG.info("Starting session for user " + user.getName());
      }

      // Order matters: database sessions are opened first, then the transaction context is reset
      // so later work sees the new sessions, then the initialization level is set and context
      // initializers run.
      registerUser(user, canKillSessions, properties);

      OperationContext.get().resetTransactionContext();

      ConnectionService.get().setRequiredInitializationLevel(InitSessionLevel.LIGHT_INITIALIZATION);

      fireInitContext();
    }
    catch (SessionLimitExceededException e) {
      throw e;
    }
    catch (Exception e) {
      throw new CoreRuntimeException(e);
    }
  }

  public void registerMonitorSession() throws CoreRuntimeException {
    try {
      User user = getAuthenticatedUser();
      if(LOG.isInfoEnabled()) {
        LOG.info("Starting monitor session for user " + user.getName());
      }

      setMonitorSession();
    } catch (Exception e) {
      throw new CoreRuntimeException(e);
    }
  }

  /**
   * Разрегистрировать сессию в системе
   */
  public void logout() {
    // Listeners run first, while the session and its packages are still there; the set is cleared
    // after they run so they fire only once.
    Set<ILogoutListener> listeners = getLogoutListeners();
    if(listeners != null) {
      for (ILogoutListener listener : listeners) {
        listener.onLogout();
      }

      listeners.clear();
    }

    ConnectionService.setDefaultCloseDelayTime(OperationContext.get().getCurrentConnection());

    // All packages are dropped here, including session-scoped ones, because the user is leaving.
    removePackages(true);

    // Если при выходе осталась незавершённая длинная транзакция, нужно её завершить
    if(hasLongTransaction()) {
      endLongTransaction();
    }
    // Сбрасываем транзакционный контекст
    OperationContext.get().resetTransactionContext();
    try {
      AppAdm.closeAll();
    } catch (Exception e) {
      throw new CoreRuntimeException(e);
    }

    // reset() clears the backend, so the user and cached attributes are gone; getPackages() then
    // makes a new empty map in the cleared backend.
    backend.reset();
    usedItems.clear();
    usedPackages = getPackages();
  }

  /**
   * AppAdm sessions are opened on every database that has one and is not yet open. If any fails,
   * the ones opened in this call are closed and the first error is thrown, so a login never stays
   * half open. The lists are synchronized in case forEach runs in parallel.
   */
  private void registerUser(User user, boolean canKillSessions, Properties properties) throws Exception {
    List<AppAdm> opened = Collections.synchronizedList(new ArrayList<AppAdm>());
    List<Exception> exs = Collections.synchronizedList(new ArrayList<Exception>());
    CDAContainer.get().getAllDatabases().forEach(db -> {
      AppAdm adm = AppAdm.get(db);
      if (adm != null && !adm.isOpened()) {
        try {
          adm.setProperties(properties);
          adm.open(user, canKillSessions);
          opened.add(adm);
        } catch (Exception e) {
          exs.add(e);
        }
      }
    });
    if (!exs.isEmpty()) {
      opened.forEach(AppAdm::closeQuietly);
      throw exs.get(0);
    }
  }

  public static void fireInitContext() {
    for(UserContextInitializer initializer : UserContextInitializer.Holder.getInstances()) {
      initializer.initializeContext();
    }
  }

  protected void setAuthenticatedUser(User user) {
    setSerializableSessionAttribute(ATTRIBUTE_USER, user);
  }

  /**
   * Получить аутентифицированного пользователя
   */
  public User getAuthenticatedUser() throws IllegalStateException {
    User user = getSessionAttribute(User.class, ATTRIBUTE_USER);
    if(user == null) {
      throw new IllegalStateException("Сессия закрыта. Зайдите заново.");
    }
    return user;
  }

  /**
   * Получить имя авторизованного пользователя
   */
  public String getAuthenticatedUserName() throws IllegalStateException {
    return getAuthenticatedUser().getUserName();
  }

  /**
   * Проверка использования авторизации
   */
  public boolean isAuthenticated() {
    return hasSessionAttribute(ATTRIBUTE_USER);
  }

  /**
   * Запомнить историю входов пользователя в систему
   */
  public <T> void setUserLoginHistory(List<T> userLoginHistory) {
    setSessionAttribute(ATTRIBUTE_USER_LOGIN_HISTORY, userLoginHistory);
  }

  /**
   * Получить историю входов пользователя в систему
   */
  public List<?> getUserLoginHistory() {
    return getSessionAttribute(List.class, ATTRIBUTE_USER_LOGIN_HISTORY);
  }

  /**
   * Установить дескрипторы столбцов табличного представления
   */
  public <T> void setColumnsList(String viewID, List<T> columnsList) {
    setSessionAttribute(ATTRIBUTE_COLUMNS_LIST_PREFIX + viewID, columnsList);
  }

  /**
   * Получить дескрипторы столбцов табличного представления
   */
  public List getColumnsList(String viewID) {
    return getSessionAttribute(List.class, ATTRIBUTE_COLUMNS_LIST_PREFIX + viewID);
  }

  /**
   * Установить текущие атрибуты ViewData
   */
  public void setViewDataColumnsDescription(String viewID, ViewDataColumnsDescription viewDataColumnsDescription) {
    setSessionAttribute(ATTRIBUTE_VIEW_DATA_COLUMNS_DESCRIPTION_PREFIX + viewID, viewDataColumnsDescription);
  }

  /**
   * Получить текущие атрибуты ViewData
   */
  public ViewDataColumnsDescription getViewDataColumnsDescription(String viewID) {
    return getSessionAttribute(ViewDataColumnsDescription.class, ATTRIBUTE_VIEW_DATA_COLUMNS_DESCRIPTION_PREFIX + viewID);
  }

  /**
   * получить параметр nls пользователя.
   */
  public String getNlsParameter(String name) {
    return getNlsParameter(name, false);
  }

  /**
   * получить параметр nls пользователя. Если в кэше параметра нет или указано
   * forceRead, то прочитать его заново.
   */
  public String getNlsParameter(String name, boolean forceRead) {
    if(!isAuthenticated()) {
      return null;
    }

    String key = ATTRIBUTE_NLS_PREFIX + name;
    String cachedValue = getSessionAttribute(String.class, key);

    if(cachedValue == null || forceRead) {
      cachedValue = SystemDataAccess.getInstance().getNlsParameterValue(name, SystemDataAccess.NlsSource.USER);
      setSerializableSessionAttribute(key, cachedValue);
    }

    return cachedValue;
  }

  /**
   * Получить параметр nls базы данных.
   * <p>
   * Параметры кешируются.
   * </p>
   */
  public String getNlsDbParameter(String name) {
    if(!isAuthenticated()) {
      return null;
    }

    String key = ATTRIBUTE_NLS_DB_PREFIX + name;
    String cachedValue = getSessionAttribute(String.class, key);

    if(cachedValue == null) {
      cachedValue = SystemDataAccess.getInstance().getNlsParameterValue(name, SystemDataAccess.NlsSource.DATABASE);

      setSerializableSessionAttribute(key, cachedValue);
    }

    return cachedValue;
  }

  /**
   * Установить атрибуты пространства имен
   * SYS_CONTEXT('IBS_SYSTEM_NAMESPACE',<attribute>) для текущей сессии
   * пользователя
   */
  public void putSystemContextItem(String attribute, String value) {
    putContextItem(IBS_SYSTEM_NAMESPACE, attribute, value);
  }

  /**
   * Перечитать из БД атрибут пространства имен
   * SYS_CONTEXT('IBS_SYSTEM_NAMESPACE','CHANGE_MODEL') для текущей сессии
   * пользователя
   */
  public void updateChangeModelContextItem() {
    SysContextAttribute attribute = SystemDataAccess.getInstance().getSysContextAttribute(IBS_SYSTEM_NAMESPACE,
        ATTR_CHANGE_MODEL);
    // The cached attribute is updated in place when present, so references already handed out see
    // the new value; otherwise the freshly read attribute is stored.
    getSysContext().compute(getSysContextKey(IBS_SYSTEM_NAMESPACE, ATTR_CHANGE_MODEL), (k, v) -> {
      if (v == null) {
        return attribute;
      } else {
        v.setValue(attribute.getValue());
        return v;
      }
    });
  }

  /**
   * Установить атрибут пространства имен
   * SYS_CONTEXT('IBS_SYSTEM_NAMESPACE','CHANGE_MODEL')
   */
  public void putChangeModelContextItem(String value) {
    putSystemContextItem(ATTR_CHANGE_MODEL, value);
  }

  /**
   * Получить атрибут пространства имен <code>namespace</code>
   * dbms_session.get_context('IBS_SYSTEM_NAMESPACE','CHANGE_MODEL')
   */
  public String getChangeModelContextItem() {
    return getContextItem(IBS_SYSTEM_NAMESPACE, ATTR_CHANGE_MODEL);
  }

  /**
   * Установить значение атрибута пространства имен для текущей сессии
   * пользователя
   */
  public void putContextItem(String namespace, String attribute, String value) {
    // A null namespace is an error, but a null attribute is silently ignored. Names are
    // upper-cased, so "a" and "A" share one key, e.g. namespace X_USER, attribute "lang" -> key
    // "X_USER.LANG".
    if(namespace == null) {
      throw new IllegalArgumentException("Context namespace cannot be null");
    }
    if(attribute == null) {
      return;
    }

    namespace = namespace.toUpperCase();
    attribute = attribute.toUpperCase();

    Map<String, SysContextAttribute> sysContext = getSysContext();
    String key = getSysContextKey(namespace, attribute);

    SysContextAttribute contextAttribute = sysContext.get(key);
    if(contextAttribute == null) {
      contextAttribute = new SysContextAttribute(namespace, attribute);
      sysContext.put(key, contextAttribute);
    }
    contextAttribute.setValue(value);
  }

  /**
   * Получить атрибут пространства имен <code>namespace</code>
   * dbms_session.get_context(namespace, attribute)
   */
  public String getContextItem(String namespace, String attribute) {
    if(namespace == null) {
      throw new IllegalArgumentException("Context namespace cannot be null");
    }
    if(attribute == null) {
      return null;
    }

    namespace = namespace.toUpperCase();
    attribute = attribute.toUpperCase();

    Map<String, SysContextAttribute> sysContext = getSysContext();
    String key = getSysContextKey(namespace, attribute);

    SysContextAttribute contextAttribute = null;
    // USERENV values are never read from the cache; they are looked up each time, although the
    // result is still put into the map below.
    if(isContextCached(namespace)) {
      contextAttribute = sysContext.get(key);
    }

    // A missing user attribute is cached as an empty attribute, so getUserContextItem then uses
    // the system default. ID is never cached and is taken from the operation context on every
    // call. USR and USER both give the user name; ADMIN gives "1" or "0"; CHANGE_MODEL starts at
    // "0".
    if(contextAttribute == null) {
      if(IBS_USER_NAMESPACE.equals(namespace)) {
        contextAttribute = new SysContextAttribute(namespace, attribute);
      }else if(IBS_SYSTEM_NAMESPACE.equals(namespace)) {
        if(attribute.equalsIgnoreCase(ATTR_ID)) {
          return OperationContext.get().getSessionId().toString();
        }else if(attribute.equalsIgnoreCase(ATTR_USR)) {
          contextAttribute = new SysContextAttribute(namespace, attribute);
          contextAttribute.setValue(SessionContext.get().getAuthenticatedUserName());
        }else if(attribute.equalsIgnoreCase(ATTR_USER)) {
          contextAttribute = new SysContextAttribute(namespace, attribute);
          contextAttribute.setValue(SessionContext.get().getAuthenticatedUserName());
        }else if(attribute.equalsIgnoreCase(ATTR_ADMIN)) {
          contextAttribute = new SysContextAttribute(namespace, attribute);
          contextAttribute.setValue(get().getAuthenticatedUser().isAdministrator() ? "1" : "0");
        }else if(attribute.equalsIgnoreCase(ATTR_CHANGE_MODEL)) {
          contextAttribute = new SysContextAttribute(namespace, attribute);
          contextAttribute.setValue("0");
        }else {
          contextAttribute = SystemDataAccess.getInstance().getSysContextAttribute(namespace, attribute);
        }
      }else {
        contextAttribute = SystemDataAccess.getInstance().getSysContextAttribute(namespace, attribute);
      }
      sysContext.put(key, contextAttribute);
    }
    return contextAttribute.getValue();
  }

  private boolean isContextCached(String namespace) {
    return !namespace.equalsIgnoreCase(USERENV_NAMESPACE);
  }
  /**
   * Удалить из контекста атрибут пространства имен <code>namespace</code>
   *
   * @param namespace
   *          пространство имен
   * @param attribute
   *          имя удаляемого атрибута
   */
  public void removeContextItem(String namespace, String attribute) {
    if (namespace == null) {
      throw new IllegalArgumentException("Context namespace cannot be null");
    }
    if (attribute == null) {
      return;
    }

    namespace = namespace.toUpperCase();
    attribute = attribute.toUpperCase();

    Map<String, SysContextAttribute> sysContext = getSysContext();
    String key = getSysContextKey(namespace, attribute);
    sysContext.remove(key);
  }

  /**
   * Удалить из контекста атрибут глобального пространства имен
   * {@link #IBS_GLOBAL_NAMESPACE} с названием attribute
   */
  public void removeGlobalContextItem(String attribute) {
    removeContextItem(IBS_GLOBAL_NAMESPACE, attribute);
  }

  /**
   * Получить значение атрибута пространства имен <code>namespace</code>, как
   * флаг <br/> dbms_session.get_context(namespace, attribute)
   */
  public boolean getContextItemFlag(String namespace, String attribute) {
    String value = getContextItem(namespace, attribute);
    // Only the exact string "1" counts as true; null, "0", "Y" and others are false.
    return "1".equals(value);
  }

  /**
   * Получить значение пользовательской настройки
   *
   * @param attribute имя настройки
   * @return значение настройки
   */
  public String getUserContextItem(String attribute) {
    return getUserContextItem(attribute, true);
  }

  /**
   * Получить значение пользовательской настройки
   *
   * @param attribute        имя настройки
   * @param useSystemDefault если настройка не определена у пользователя, смотреть в значении по-умолчанию
   * @return значение настройки
   */
  public String getUserContextItem(String attribute, boolean useSystemDefault) {
    String value = getContextItem(IBS_USER_NAMESPACE, attribute);

    if(value == null && useSystemDefault) {
      LOG.debug("Attribute " + attribute + " not found in owner's context, using system setting");
      value = GlobalSettings.get().getSystemSettingsValue(attribute);
    }

    return value;
  }

  /**
   * <i>Устанавливает значение пользовательской настроки на сессии</i>
   *
   * @param attribute имя настройки
   * @param value значение настройки
   */
  public void putUserContextItem(String attribute, String value) {
    putContextItem(IBS_USER_NAMESPACE, attribute, value);
  }

  /**
   * Установить значение глобальной настройки
   */
  public void putGlobalContextItem(String attribute, String value) {
    putContextItem(IBS_GLOBAL_NAMESPACE, attribute, value);
  }

  /**
   * Получить значение настройки в рамках сессии
   * <p>
   * SYS_CONTEXT(IBS_OPTIONS_NAMESPACE, attribute)
   *
   * @param attribute имя настройки
   * @return значение настройки, либо null если не установлено
   */
  public String getOptionsContextItem(String attribute) {
    return getContextItem(IBS_OPTIONS_NAMESPACE, attribute);
  }

  /**
   * Получить значение атрибута пространства имен USERENV (не кэшируется)
   * @param attribute имя настройки
   * @return значение настройки или null
   */
  public String getUserEnvContextItem(String attribute) {
    return getContextItem(USERENV_NAMESPACE, attribute);
  }

  /**
   * Залить в БД существующие настройки в текущей сессии
   *
   * @param connection открытое соединение с БД
   */
  public void uploadUserContextItems(Connection connection) {
    ConnectionService.unwrap(connection, ConnectionContext.class)
      .ifPresent(c -> c.upload(getSysContext(), false));
  }

  /**
   * Залить все настройки текущей сессии в БД
   */
  public void uploadAllUserContextItems(Connection connection) {
    ConnectionService.unwrap(connection, ConnectionContext.class)
        .ifPresent(c -> c.upload(getSysContext(), true));
  }

  /**
   * Загрузить в текущий сеанс все настройки пользователя из БД
   */
  public void downloadUserContextItems(Connection connection) {
    ConnectionService.unwrap(connection, ConnectionContext.class)
      .ifPresent(c -> {
        // Downloaded attributes overwrite cached ones with the same key; cached keys not in the
        // download are kept.
        Map<String, SysContextAttribute> dwnlContext = c.download();
        Map<String, SysContextAttribute> sysContext = getSysContext();
        for (SysContextAttribute contextAttribute : dwnlContext.values()) {
          String key = getSysContextKey(contextAttribute.getNamespace(), contextAttribute.getName());
          sysContext.put(key, contextAttribute);
        }
      });
  }

  /**
   * Поиск длинной транзакции в сессии или создание, если она не существует.
   */
  protected void checkLongTransaction() {
    // The key goes into the backend so a later SessionContext for the same session finds the
    // transaction again through resumeLongTransaction().
    if(longTransaction == null) {
      initLongTransaction();
      backend.putAttribute("LongTransactionTable.key", longTransaction.getKey());

      OperationContext.get().setLongTransaction(longTransaction);
    }
  }

  /**
   * Открыть длинную транзакцию
   *
   * @throws IllegalStateException - ошибка при открытии длинной транзакции при
   * виртуальной сессии
   */
  public void beginLongTransaction() throws IllegalStateException {
    // Нельзя открывать длинную транзакцию в виртуальной сессии
    if(isVirtualSession()) {
      throw new IllegalStateException("Нельзя открывать длинную транзакцию в виртуальной сессии.");
    }

    checkLongTransaction();

    longTransaction.setActive(true);
  }

  /**
   * Установить точку сохранения в транзакционной таблице, если она есть.
   *
   * @param savePoint идентификатор точки сохранения
   */
  public void setSavePoint(Integer savePoint) {
    if(longTransaction != null) {
      longTransaction.setSavePoint(savePoint);
    }
  }

  /**
   * Получить идентификатор точки сохранения из транзакционной таблицы, если она
   * есть.
   *
   * @return идентификатор точки сохранения или null, если таковой нет
   */
  public Integer getSavePoint() {
    return longTransaction == null ? null : longTransaction.getSavePoint();
  }

  /**
   * Закрыть открытую длинную транзакцию
   */
  public void endLongTransaction() {
    if(longTransaction != null) {
      longTransaction.setActive(false);
    }
  }

  /**
   * Получить ссылку на установленное в текущей сессии состояние длинной транзакции
   *
   * @return ссылка на состояние транзакции, либо null, если оно не установлено
   */
  public LongTransaction getLongTransaction() {
    return this.longTransaction;
  }

  protected void initLongTransaction() {
    longTransaction = LongTransactionTable.getInstance().createLongTransaction(TRANSACTION_FACTORY);
  }

  /**
   * Является ли текущая сессия "наблюдательной"?
   *
   * @return true - если текущая сессия наблюдательная
   */
  public boolean isMonitorSession() {
    Boolean flag = getSessionAttribute(Boolean.class, ATTRIBUTE_MONITOR_FLAG);
    return flag != null && flag;
  }

  /**
   * Проверить, помечена ли сессия как ошибочная
   *
   * @see #getAuthException()
   */
  public boolean isBadSession() {
    Boolean flag = getSessionAttribute(Boolean.class, ATTRIBUTE_BAD_SESSION);
    return flag != null && flag;
  }

  public void setBadSession(boolean badSession) {
    setSerializableSessionAttribute(ATTRIBUTE_BAD_SESSION, badSession);
  }

  /**
   * Установить маркер дополнительного логгирования
   */
  @Deprecated
  public void setExtraLogging() {
    setSerializableSessionAttribute(ATTRIBUTE_EXTRA_LOGGING_FLAG, true);
  }

  /**
   * Проверить наличие маркера дополнительного логгирования
   */
  @Deprecated
  public boolean isExtraLogging() {
    try {
      Boolean flag = getSessionAttribute(Boolean.class, ATTRIBUTE_EXTRA_LOGGING_FLAG);
      return flag != null && flag;
    }
    catch (IllegalStateException e) {/*игнорируем*/}

    return false;
  }

  void onOperationFinished() {
    for (ContextItem item : usedItems.values()) {
      item.store();
    }
  }

  public void saveAppAdmState(String key, AppAdm adm) {
    // An empty or null key is only logged; the values are still saved under keys like
    // "_connection_service_session_id_key".
    if(key == null || key.isEmpty()){
      LOG.warn("url of RDMS is not initialized or not defined in app service");
    }

    setSerializableSessionAttribute(key + "_" + SESSION_ID_KEY, adm.getSessionId());
    setSerializableSessionAttribute(key + "_" + SESSION_USER_KEY, adm.getUser());
    setSerializableSessionAttribute(key + "_" + SESSION_LOGON_TIME_KEY, adm.getSessionLogonTime());
  }

  public Integer restoreAppAdmSessionId(String key) {
    return get().getSessionAttribute(Integer.class, key + "_" + SESSION_ID_KEY);
  }

  public User restoreAppAdmUser(String key) {
    return get().getSessionAttribute(User.class, key + "_" + SESSION_USER_KEY);
  }

  public Long restoreAppAdmSessionLogonTime(String key) {
    return get().getSessionAttribute(Long.class, key + "_" + SESSION_LOGON_TIME_KEY);
  }

  /**
   * Добавить атрибут в пространство имен <code>namespace</code>
   *
   * @param namespace пространство имен
   * @param name имя атрибута
   * @param value значение атрибута
   */
  public <T> void setSessionAttribute(String namespace, String name, T value) {
    // User attributes in one namespace share a single map under "user.attributes.<namespace>"; the
    // map is put into the backend once and changed in place afterwards.
    Map<String, T> map = getSessionAttribute(Map.class, ATTRIBUTE_USER_ATTRIBUTES + namespace);

    if(map == null) {
      map = new HashMap<>();
      setSessionAttribute(ATTRIBUTE_USER_ATTRIBUTES + namespace, map);
    }

    map.put(name, value);
  }

  /**
   * Получить атрибут из пространства имен <code>namespace</code>
   *
   * @param namespace пространство имен
   * @param name имя атрибута
   */
  public <T> T getSessionAttribute(String namespace, String name) {
    Map<String, T> map = getSessionAttribute(Map.class, ATTRIBUTE_USER_ATTRIBUTES + namespace);

    if(map == null) {
      return null;
    }

    return map.get(name);
  }

  /**
   * Replicable backends get the value through the replicated path, so it follows the HTTP session
   * to other nodes; the other setters use plain putAttribute.
   */
  private <T extends Serializable> void setSerializableSessionAttribute(String attributeName, T value) {
    if (backend instanceof ContextBackend.Replicable) {
      ((ContextBackend.Replicable) backend).putReplicatedAttribute(attributeName, value);
    } else {
      backend.putAttribute(attributeName, value);
    }
  }
  /**
   * Добавить атрибут.
   * 
   * @param attributeName
   *            имя атрибута
   */
  public <T> void setSessionAttribute(String attributeName, T value) {
    backend.putAttribute(attributeName, value);
  }

  /**
   * Получить сессионный атрибут с проверкой типа
   * 
   * @param attributeName
   *            имя атрибута
   */
  public <T> T getSessionAttribute(Class<T> c, String attributeName) {

    // A stored value of the wrong type throws ClassCastException instead of returning null.
    return c.cast(backend.getAttribute(attributeName));
  }

  protected boolean hasSessionAttribute(String attributeName) {
    return backend.hasAttribute(attributeName);
  }

  private Map<String, SysContextAttribute> getSysContext() {

    @SuppressWarnings("unchecked")
    Map<String, SysContextAttribute> sysContext = getSessionAttribute(Map.class, ATTRIBUTE_SYS_CONTEXT);
    if(sysContext == null) {
      sysContext = new HashMap<>();
      setSessionAttribute(ATTRIBUTE_SYS_CONTEXT, sysContext);
    }
    return sysContext;
  }

  private String getSysContextKey(String namespace, String attribute) {
    return namespace + "." + attribute;
  }

  /**
   * Установить флаг наблюдательной сессии
   */
  private void setMonitorSession() {
    setSerializableSessionAttribute(ATTRIBUTE_MONITOR_FLAG, true);
  }

  private void setAuthException(Exception e) {
    setSessionAttribute(ATTRIBUTE_AUTH_EXCEPTION, e);
  }

  /**
   * Исключение, которое привело к неудачной аутентификации
   * @see #isBadSession()
   */
  public Exception getAuthException() {
    return getSessionAttribute(Exception.class, ATTRIBUTE_AUTH_EXCEPTION);
  }

  /**
   * Установить признак того, что пакеты в текущей сессии будут <b>пакетами сессии</b>
   * @param markPackagesWithSessionScope <code>true</code> для установки признака
   */
  public void setMarkPackagesWithSessionScope(boolean markPackagesWithSessionScope)
  {
    this.markPackagesWithSessionScope = markPackagesWithSessionScope;
  }

  /**
   * Получить признак того, что пакеты в текущей сессии будут <b>пакетами сессии</b>
   * @return <code>true</code>, если да
   */
  public boolean isMarkPackagesWithSessionScope()
  {
    return markPackagesWithSessionScope;
  }

  /**
   * Вернуть объект статистики для сессии
   */
  public Object getStatistics() {
    return getSessionAttribute(Object.class, ATTRIBUTE_STATISTICS);
  }

  /**
   * Установить объект статистики для сессии
   */
  public void setStatistics(Object statistics) {
    setSessionAttribute(ATTRIBUTE_STATISTICS, statistics);
  }

  /**
   * Вернуть версию бизнесс приложения в сессии
   */
  public String getBusinessApplicationBundleVersion() {
    return getSessionAttribute(String.class, ATTRIBUTE_BUSINESS_APPLICATION_BUNDLE_VERSION);
  }

  /**
   * Установить версию бизнесс приложения в сессии
   */
  public void setBusinessApplicationBundleVersion(String baBundleVersion) {
    setSessionAttribute(ATTRIBUTE_BUSINESS_APPLICATION_BUNDLE_VERSION, baBundleVersion);
  }

  /**
   * Вернуть таймаут для пассивных сессий
   */
  public Integer getPassiveSessionTimeout() {
    Integer passiveSessionTimeout = getSessionAttribute(Integer.class, ATTRIBUTE_PASSIVE_SESSION_TIMEOUT);

    if(passiveSessionTimeout == null) {
      // A missing timeout is reported as 0.
      return 0;
    }

    return passiveSessionTimeout;
  }

  /**
   * Установить таймаут для пассивных сессий
   *
   * @param passiveSessionTimeout - таймаут
   */
  public void setPassiveSessionTimeout(Integer passiveSessionTimeout) {
    setSerializableSessionAttribute(ATTRIBUTE_PASSIVE_SESSION_TIMEOUT, passiveSessionTimeout);
  }

  /**
   * Признак режима скриптов
   *
   * @return false, если обычная сессия
   */
  public boolean inScriptsMode() {
    return false;
  }

  /**
   * Признак режима проигрывания скриптов
   *
   * @return false, если обычная сессия
   */
  public boolean inScriptsPlayMode() {
    return false;
  }

  /**
   * Получить разрешение на фиксацию транзакции
   *
   * @return true, если фиксация разрешена
   */
  public boolean getCommitAllowed() {
    return true;
  }

  /**
   * Добавить обработчик выхода
   *
   * @param listener обработчик выхода
   */
  public void addLogoutListener(ILogoutListener listener) {
    getLogoutListeners(true).add(listener);
  }

  private Set<ILogoutListener> getLogoutListeners() {
    return getLogoutListeners(false);
  }

  /**
   * Only addLogoutListener creates the set; readers get null when nothing was registered.
   */
  private Set<ILogoutListener> getLogoutListeners(boolean create) {

    @SuppressWarnings("unchecked")
    Set<ILogoutListener> listeners = getSessionAttribute(Set.class, ATTRIBUTE_LOGOUT_LISTENERS);
    if(create && listeners == null) {
      listeners = new HashSet<>();
      setSessionAttribute(ATTRIBUTE_LOGOUT_LISTENERS, listeners);
    }
    return listeners;
  }

  /**
   * Генерировать случайный идентификатор
   *
   * @return случайный идентификатор
   */
  public String generateRandomId() {
    // One Random per session is stored and reused. Ids are decimal longs and may be negative, e.g.
    // "-4821".
    Random random = getSessionAttribute(Random.class, ATTRIBUTE_RANDOM);
    if(random == null) {
      random = new Random();
      setSessionAttribute(ATTRIBUTE_RANDOM, random);
    }

    return Long.toString(random.nextLong());
  }

  /**
   * Получить IP adress
   *
   * @return IP адрес
   */
  public String getIpAddress() {
    String value = getSessionAttribute(String.class, ATTRIBUTE_SYSTEM_NET_ADDRESS_IP);

    return value != null ? value : DEFAULT_IP_ADDRESS;
  }

  /**
   * Установить IP adress
   *
   * @param ipAddress - IP адрес
   */
  public void setIpAddress(String ipAddress) {
    setSessionAttribute(ATTRIBUTE_SYSTEM_NET_ADDRESS_IP, ipAddress);
  }

  /**
   * Получить MAC adress
   *
   * @return MAC адрес
   */
  public String getMacAddress() {
    String value = getSessionAttribute(String.class, ATTRIBUTE_SYSTEM_NET_ADDRESS_MAC);

    return value != null ? value : DEFAULT_MAC_ADDRESS;
  }

  /**
   * Установить MAC adress
   *
   * @param macAddress - MAC адрес
   */
  public void setMacAddress(String macAddress) {
    setSessionAttribute(ATTRIBUTE_SYSTEM_NET_ADDRESS_MAC, macAddress);
  }

  public void setNetworkInformation(NetworkInformation networkInformation) {
    // The session service is told first; setNetworkInformation needs a non-null argument, while
    // logNetworkInformation() with no argument may pass null, which only the proxy path checks.
    setSessionInformation(networkInformation);
    setSessionAttribute(ATTRIBUTE_CLIENT_NETWORK_INFORMATION, networkInformation);
    logNetworkInformation(networkInformation);
  }

  public void logNetworkInformation() {
    logNetworkInformation(getSessionAttribute(NetworkInformation.class, ATTRIBUTE_CLIENT_NETWORK_INFORMATION));
  }

  private void setSessionInformation(NetworkInformation networkInformation) {
    if(SESSION_SERVICE == null){
      return;
    }

    SESSION_SERVICE.setSessionInformation(
        OperationContext.get().getSessionId(),
        networkInformation.getClientIP(),
        networkInformation.getModuleName()
    );
  }

  private void logNetworkInformation(NetworkInformation networkInformation) {
    // In proxy mode the nodes are registered through one PL/SQL block on the current connection,
    // and SQL errors are only logged. Otherwise the audit service registers them and the operation
    // transaction is committed.
    if(GlobalSettings.get().isProxyMode()) {
      logNetworkInformationProxy(networkInformation);
    } else {
      AUDIT_SERVICE.registerNode(
          "REG_CLIENT",
          networkInformation.getClientName(),
          networkInformation.getClientIP(),
          networkInformation.getClientUser(),
          networkInformation.getModuleName()
      );

      // The terminal server node is registered only when at least one of its three fields is set.
      if(networkInformation.getTerminalServerIP() != null
          || networkInformation.getTerminalServerName() != null
          || networkInformation.getTerminalServerUser() != null) {
        AUDIT_SERVICE.registerNode(
            "REG_TERMSRV",
            networkInformation.getTerminalServerName(),
            networkInformation.getTerminalServerIP(),
            networkInformation.getTerminalServerUser(),
            null
        );
      }

      OperationContext.get().commitTransaction();
    }
  }

  private static void logNetworkInformationProxy(NetworkInformation networkInformation) {
    if(networkInformation == null) {
      return;
    }

    try {
      Connection c = OperationContext.get().getCurrentConnection();

      String cName = networkInformation.getClientName();
      String cIp = networkInformation.getClientIP();
      String cUser = networkInformation.getClientUser();
      String cModuleName = networkInformation.getModuleName();

      String tsName = networkInformation.getTerminalServerName();
      String tsIp = networkInformation.getTerminalServerIP();
      String tsUser = networkInformation.getTerminalServerUser();

      boolean hasTerminalServer = tsName != null || tsIp != null || tsUser != null;

      // "$$$" is the owner placeholder replaced by JDBCUtil.replaceOwner. The terminal server call
      // and its three parameters, 5 to 7, are added only when that server is known, so the bind
      // count always matches the SQL.
      String sql = "begin ";

      sql += "$$$.nav.network_register_node('0', ?, ?, ?, ?);";

      if(hasTerminalServer) {
        sql += "$$$.nav.network_register_node('2', ?, ?, ?);";
      }

      sql += "commit; end;";

      PreparedStatement st = null;
      try {
        st = c.prepareStatement(JDBCUtil.replaceOwner(sql));

        st.setString(1, cName);
        st.setString(2, cIp);
        st.setString(3, cUser);
        st.setString(4, cModuleName);

        if(hasTerminalServer) {
          st.setString(5, tsName);
          st.setString(6, tsIp);
          st.setString(7, tsUser);
        }

        st.executeUpdate();
      }
      finally {
        if(st != null) {
          st.close();
        }
      }
    }
    catch (SQLException e) {
      LOG.error(e.getMessage(), e);
    }
  }
}
