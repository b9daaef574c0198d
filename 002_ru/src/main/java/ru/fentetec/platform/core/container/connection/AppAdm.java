/*
 * Opens, keeps and closes a user's session in a database through a SessionService, which is
 * resolved once per Database from ServiceLoader providers. Instances live in the session context's
 * map, one per service id. Each instance saves its session id and user to the session context and
 * restores them when created, so a later request re-attaches to the open session and replicates
 * it. open retries after session-limit and data-access errors. close first closes every
 * initialized connection, grouped in stacks per connection service id, and then ends the session.
 */
package ru.fentetec.platform.core.container.connection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.Stack;

import ru.fentetec.platform.core.container.ContainerBootstrap;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.UserContextInitializer;
import ru.fentetec.platform.core.container.connection.session.SessionLimitExceededException;
import ru.fentetec.platform.core.container.connection.session.SessionService;
import ru.fentetec.platform.core.container.connection.session.initialization.InitializationLevelMismatchException;
import ru.fentetec.platform.core.runtime.exception.DataAccessException;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.dao.TransactionContext;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Сервис для открытия, регистрации и закрытия сессий в разных СУБД.
 */
public class AppAdm {

	private static final ILogger LOGGER = Logger.getLogger(AppAdm.class);

	/**
	 * Filled once in the static block. When it is empty, every database resolves to the no-op
	 * placeholder service.
	 */
	private static final Collection<SessionService.Provider> sessionServiceProviders = new ArrayList<>();
	/**
	 * Shared by all threads, this cache keeps one resolved service per Database, placeholder
	 * included, so the provider search runs once per database.
	 */
	private static Map<Database, SessionService> dbToSessionService;

	static {
		ServiceLoader.load(SessionService.Provider.class).forEach(sessionServiceProviders::add);
		if (sessionServiceProviders.isEmpty()) {
			LOGGER.warn("Session service providers is empty!");
		}
		dbToSessionService = Collections.synchronizedMap(new HashMap<>());
	}

	private final SessionService sessionService;
	/**
	 * Keyed by the InitializableConnectionService id, as getInitializedConnections uses it. Each
	 * stack holds the wrappers initialized for this session, and closeConnections empties them.
	 */
	private final Map<String, Stack<ConnectionWrapper>> initializedConnections = new HashMap<>();

	private User user;
	private Integer sessionId;
	private boolean opened;
	private boolean bad;
	private Long sessionLogonTime;
	private Properties properties;

	private AppAdm(SessionService svc) {
		if (svc == null) {
			throw new NullPointerException();
		}
		sessionService = svc;
		// Because state is restored in the constructor, a newly created instance can already be
		// opened if a session was saved under the same service id.
		restoreState();
	}

	/**
	 * Получить сервис для работы с сессиями в СУБД.
	 * Будет возвращено null, если сервис не имеет отношения к указанной базе данных.
	 *
	 * @param db база данных, для которой требуется получить сервис.
	 * @return сервис сессий пользователя для указанной базы данных.
	 */
	public static AppAdm get(Database db) {
		// Returns null outside an operation context, or when the database has only the placeholder
		// service, which has a null id.
		if (!OperationContext.isEstablished() || getSessionService(db) == null) {
			return null;
		}
		// create may hand back an existing instance with the same service id, so several databases
		// can map to one AppAdm.
		return SessionContext.get().getAdmServices().computeIfAbsent(db, AppAdm::create);
	}

	/**
	 * Получить сервис для работы с сессиями пользователя в базе данных.
	 * Сервис-провайдер загружается с помощью {@link ServiceLoader}
	 * и ищется реализация интерфейса {@link SessionService}.
	 * Выбрасывается исключение, если на classpath есть 2 и более подходящие имплементации.
	 * При отсутствии готовой имплементации в качестве результата возвращается null.
	 *
	 * @param db база данных, для которой ищется сервис.
	 * @return сервис, готовый к работе, если он доступен.
	 */
	public static SessionService getSessionService(Database db) {
		SessionService ss = dbToSessionService.computeIfAbsent(db, AppAdm::createSessionService);
		// A null id marks the placeholder, so callers get null instead of a service that does
		// nothing.
		return ss.getId() == null ? null : ss;
	}

	private static SessionService createSessionService(Database db) {
		SessionService result = null;
		// Every provider is asked. If two return a service for the same database,
		// IllegalStateException propagates out of computeIfAbsent and nothing is cached for that
		// database.
		for (SessionService.Provider provider : sessionServiceProviders) {
			SessionService svc = provider.get(db);
			if (svc == null) {
				continue;
			}
			if (result != null) {
				throw new IllegalStateException("More than one " + SessionService.class.getSimpleName() + " found");
			}
			result = svc;
		}
		if (result == null) {
			// Placeholder service: its id is null, open yields a null session id, and the other
			// operations do nothing or return null or false.
			result = new SessionService() {
				@Override
				public String getId() {
					return null;
				}

				@Override
				public Integer open(User user, String httpSessionId, boolean retry, Properties properties) throws SessionLimitExceededException {
					return null;
				}

				@Override
				public void close(Integer sessionId) {
				}

				@Override
				public void replicate(Integer sessionId, String httpSessionId) {
				}

				@Override
				public Set<Integer> getAllSessionIds(String hostName) {
					return null;
				}

				@Override
				public void clear(String hostName) {
				}

				@Override
				public boolean checkSessionExists(Integer sessionId) {
					return false;
				}

				@Override
				public SessionInfo getSessionInfo(Integer sessionId) {
					return null;
				}
			};
		}

		return result;
	}

	private static AppAdm create(Database db) {
		// The entry is already present because get calls getSessionService before create. Example:
		// two databases served under one service id share one AppAdm, so opening the session for
		// one also opens it for the other.
		SessionService ss = dbToSessionService.get(db);
		for (AppAdm adm : SessionContext.get().getAdmServices().values()) {
			if (adm.getSessionService().getId().equals(ss.getId())) {
				return adm;
			}
		}
		return new AppAdm(ss);
	}

	/**
	 * Закрыть все открытые пользовательские сессии.
	 */
	public static void closeAll() {
		LOGGER.debug("Closing all services");
		Map<Database, AppAdm> services = SessionContext.get().getAdmServices();
		for (AppAdm svc : services.values()) {
			// A shared instance appears once per database key, but after its first close opened is
			// false and it is skipped. Exceptions are logged one by one, so one failure does not
			// stop the rest.
			if (svc != null && svc.opened) {
				try {
					svc.close();
				} catch (Exception e) {
					LOGGER.error("Close service error: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Удалить из отдельных СУБД данные об открытых сессиях.
	 */
	public static void clearAll() {
		String fullHostName = ContainerBootstrap.getFullHostName();
		// An empty host name skips clearing. A TransactionContext wraps the whole stream and is
		// revoked even if a clear throws.
		if (!fullHostName.isEmpty()) {
			TransactionContext.establish();
			try {
				CDAContainer.get().getAllDatabases()
						.map(AppAdm::getSessionService)
						.filter(Objects::nonNull)
						.forEach(ss -> ss.clear(fullHostName));
			} finally {
				TransactionContext.revoke();
			}
		}
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public SessionService getSessionService() {
		return sessionService;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isBad() {
		return bad;
	}

	void markAsBad() {
		bad = true;
	}

	public User getUser() {
		return user;
	}

	public Integer getSessionId() {
		return sessionId;
	}

	public Long getSessionLogonTime() {
		return sessionLogonTime;
	}

	Stack<ConnectionWrapper> getInitializedConnections(AppSrv srv) {
		// The stack is created lazily per connection service id in a plain HashMap, with no
		// synchronization.
		String key = srv.getInitializableConnectionService().getId();
		Stack<ConnectionWrapper> stack = initializedConnections.get(key);
		if (stack == null) {
			stack = new Stack<>();
			initializedConnections.put(key, stack);
		}
		return stack;
	}

	/**
	 * Открыть сессию с идентификатором http сессии из текущего контекста.
	 *
	 * @param user            пользователь системы.
	 * @param canKillSessions признак разрешения закрывать другие сессии при достижении лимита одновременных подключений.
	 */
	public void open(User user, boolean canKillSessions) throws SessionLimitExceededException, InterruptedException {
		open(user, SessionContext.get().getHttpSessionId(), canKillSessions);
	}

	/**
	 * Открыть сессию пользователя.
	 *
	 * @param user            пользователь системы.
	 * @param httpSessionId   идентификатор http сессии
	 * @param canKillSessions признак разрешения закрывать другие сессии при достижении лимита одновременных подключений.
	 */
	public void open(User user, String httpSessionId, boolean canKillSessions)
			throws SessionLimitExceededException, InterruptedException {
		try {
			doOpen(user, httpSessionId, canKillSessions);
		} catch (SessionLimitExceededException e) {
			if (canKillSessions) {
				// When canKillSessions is true, only the first attempt may kill other sessions. Up
				// to 12 more attempts follow without killing, each failure followed by a 2 s
				// sleep, which is about 24 s at most.
				int cnt = 12; // 12*2c = 24c
				while (cnt-- > 0) {
					try {
						doOpen(user, httpSessionId, false);
					} catch (SessionLimitExceededException e1) {
						Thread.sleep(2000);
						continue;
					}
					break;
				}
				// cnt reaches -1 only when all 12 retries fail, because the loop test decrements
				// once more; success on the last try breaks out with cnt at 0. In that case the
				// first exception is thrown, not the last retry's.
				if (cnt < 0) {
					throw e;
				}
			} else {
				throw e;
			}
		} catch (DataAccessException e) {
			// Waits 10 s when the user looks locked or the lock check fails, and 5 s otherwise. It
			// then makes one retry without killing sessions, and a second failure propagates.
			if (isUserStillLocked(user)) {
				Thread.sleep(10000);
			}
			else {
				Thread.sleep(5000);
			}
			doOpen(user, httpSessionId, false);
		}
	}

	public void reopen() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Reopen service " + sessionService);
		}
		try {
			if (isOpened()) {
				// close(false) leaves the closed state unsaved; the open that follows saves the
				// new state. On any failure the session is closed quietly and the error is
				// rethrown wrapped in RuntimeException.
				close(false);
			}
			open(SessionContext.get().getAuthenticatedUser(), false);
			SessionContext.get().logNetworkInformation();
		} catch (Exception e) {
			closeQuietly();
			throw new RuntimeException(e);
		}
	}

	public void closeQuietly() {
		if (isOpened()) {
			try {
				close();
			} catch (Exception ex) {
				// INFO Специально проигнорировано
			}
		}
	}

	private void saveState() {
		// The state is stored under the service id, so restoreState in any instance sharing that
		// id picks it up.
		SessionContext.get().saveAppAdmState(sessionService.getId(), this);
	}

	private void restoreState() {
		String userSessionServiceId = sessionService.getId();
		sessionId = SessionContext.get().restoreAppAdmSessionId(userSessionServiceId);
		user = SessionContext.get().restoreAppAdmUser(userSessionServiceId);
		sessionLogonTime = SessionContext.get().restoreAppAdmSessionLogonTime(userSessionServiceId);
		// Without both a session id and a user, the instance stays closed.
		if (sessionId == null || user == null) {
			return;
		}
		opened = true;
		// A monitor session is marked opened but is not replicated, and no context initializers
		// run for it.
		if (SessionContext.get().isMonitorSession()) {
			LOGGER.debug("Restore monitor session " + sessionId + ": not replicated");
		} else {
			LOGGER.debug("Restore session " + sessionId);
			// Order: the session checker is disabled, the session is replicated to the current
			// HTTP session id, and then every UserContextInitializer runs.
			OperationContext.get().disableUserSessionChecker();
			sessionService.replicate(sessionId, SessionContext.get().getHttpSessionId());
			fireInitContext();
		}
	}

	private static void fireInitContext() {
		LOGGER.debug("user context initialization.");
		for (UserContextInitializer initializer : UserContextInitializer.Holder.getInstances()) {
			initializer.initializeContext();
		}
	}

	private void doOpen(User user, String httpSessionId, boolean canKillSessions) throws SessionLimitExceededException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Opening service " + sessionService);
		}
		if (user == null) {
			throw new NullPointerException("User can't be null");
		}
		if (opened) {
			throw new RuntimeException("Service is already opened");
		}
		// Fields change only after the service returns, so a throwing open leaves the instance
		// closed and unchanged. The returned session id may be null, and that is stored as is.
		sessionId = sessionService.open(user, httpSessionId, canKillSessions, properties);
		this.user = user;
		bad = false;
		opened = true;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Service is opened with session id: " + sessionId);
		}
		saveState();
	}

	public void close() throws SQLException {
		close(true);
	}

	public void close(boolean isSaveState) throws SQLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Closing service " + sessionService);
		}
		// Closing an instance that is already closed throws. closeAll and closeQuietly check
		// opened first to avoid this.
		if (!opened) {
			throw new RuntimeException("Service is already closed");
		}
		// Connections are closed before the session. The finally block resets the fields even when
		// the service's close throws, so the instance can be opened again.
		closeConnections();
		try {
			sessionService.close(sessionId);
		} finally {
			sessionId = null;
			user = null;
			opened = false;
			if (isSaveState) {
				saveState();
			}
		}
	}

	private void closeConnections() {
		for (Stack<ConnectionWrapper> connections : initializedConnections.values()) {
			closeConnections(connections);
		}
	}

	/**
	 * The loop takes the bottom element each pass and ends only when firstElement finds the stack
	 * empty and throws NoSuchElementException. This method removes a wrapper itself only after a
	 * general close failure, in which case it also kills the connection. An
	 * InitializationLevelMismatchException is neither logged nor handled.
	 */
	private void closeConnections(Stack<ConnectionWrapper> connections) {
		LOGGER.debug("Closing all initialized connections");
		ConnectionWrapper cw;
		do {
			try {
				cw = connections.firstElement();
				try {
					cw.closeWrappedConnection();
				} catch (InitializationLevelMismatchException e) {
				} catch (Exception e) {
					LOGGER.error("Close connection error: " + e.getMessage(), e);
					ConnectionService.killConnection(cw);
					connections.remove(cw);
				}
			} catch (NoSuchElementException e) {
				cw = null;
			}
		} while (cw != null);
	}

	private boolean isUserStillLocked(User user) {
		try {
			// Returns true when the status is LOCKED or TO_UNLOCK, because the throw is caught by
			// the handler below, and also when the lookup fails. Example: status "ACTIVE" returns
			// false, and a status lookup that throws returns true.
			if (UserDataAccess.getInstance().checkLockStatus(user, ls -> "LOCKED".equals(ls) || "TO_UNLOCK".equals(ls))) {
				throw new RuntimeException("User is locked");
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}
}
