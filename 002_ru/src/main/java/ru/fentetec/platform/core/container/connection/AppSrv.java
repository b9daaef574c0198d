package ru.fentetec.platform.core.container.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.connection.session.BadSessionException;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.container.connection.session.initialization.InitializableConnectionService;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Сервис для получения соединений с БД
 * сессии, инициализированных при открытии пользовательской сессии.
 */
public class AppSrv {
	private static final ILogger LOGGER = Logger.getLogger(AppSrv.class);
	private static final Collection<InitializableConnectionService.Provider> connectionServiceProviders = new ArrayList<>();

	static {
		ServiceLoader.load(InitializableConnectionService.Provider.class).forEach(connectionServiceProviders::add);
		if (connectionServiceProviders.isEmpty()) {
			LOGGER.warn("Connection service providers is empty!");
		}
	}

	private final InitializableConnectionService initializableConnectionService;
	private ConnectionCloseDelayService closeDelayService;

	private AppSrv(InitializableConnectionService svc) {
		if (svc == null) {
			throw new NullPointerException();
		}
		initializableConnectionService = svc;
		closeDelayService = new ConnectionCloseDelayService(svc.getId());
	}

	/**
	 * Получить сервис для работы с соединениями с БД.
	 *
	 * @param db объект, описывающий учетные данные для соединения с БД.
	 * @return сервис для работы с соединением с БД.
	 */
	public static AppSrv get(Database db) {
		// Outside an operation context a fresh, uncached instance is built.
		if (!OperationContext.isEstablished()) {
			return create(db);
		} else {
			return SessionContext.get().getSrvServices().computeIfAbsent(db, AppSrv::create);
		}
	}

	private static AppSrv create(Database db) {
		AppSrv result = null;
		for (InitializableConnectionService.Provider p : connectionServiceProviders) {
			InitializableConnectionService svc = p.get(db);
			if (svc == null) {
				continue;
			}
			if (result != null) {
				throw new IllegalStateException("More than one " + InitializableConnectionService.class.getSimpleName() + " found");
			}
			result = new AppSrv(svc);
		}
		if (result == null) {
			// Unlike AppAdm, a database with no provider is an error, not null.
			throw new IllegalArgumentException("No one " + InitializableConnectionService.class.getSimpleName() + " found");
		}
		return result;
	}

	/**
	 * Получить в пользовательской сессии инициализированное соединение с БД.
	 * Приоритет отдается закрытому и ранее использованному соединению,
	 * в противном случае открывается новое соединение с БД.
	 *
	 * @return инициализированное соединение с БД пользовательской сессии.
	 * @throws SQLException        если не удается получить соединение.
	 * @throws BadSessionException если сессия некорректна.
	 */
	Connection getConnection(AppAdm adm) throws SQLException, BadSessionException {
		if (adm == null) {
			// Without a user session, a plain uninitialised connection is returned.
			return initializableConnectionService.getConnection();
		}
		try {
			if (adm.isBad()) {
				throw new BadSessionException("Session isn't suitable for use");
			}
			ConnectionWrapper conn;
			try {
				// Connections held by the delayed-close service are reused for this session id
				// first.
				conn = closeDelayService.getConnection(adm.getSessionId());
			} catch (Exception e) {
				throw new SQLException(e);
			}
			if (conn == null) {
				// Новое соединение, инициализируемое для сессии пользователя
				conn = getWrappedConnection(initializableConnectionService.getConnection(), adm);
			} else {
				if (conn.isClosed()) {
					// A reused connection closed underneath us makes the whole session unusable.
					throw new BadSessionException("Connection has been automatically closed.");
				}
				if (ConnectionStatistics.isEnabled()) {
					ConnectionStatistics.get().incReuseCount();
				}
			}
			return conn;
		} catch (BadSessionException e) {
			// Any bad-session error closes the user session before the error is rethrown.
			adm.closeQuietly();
			throw e;
		}
	}

	/**
	 * Получить сервис для работы с соединениями с БД.
	 *
	 * @return сервис получения соединений с БД.
	 */
	InitializableConnectionService getInitializableConnectionService() {
		return initializableConnectionService;
	}

	/**
	 * Получить сервис, для отложенного закрытия соединений с БД.
	 */
	ConnectionCloseDelayService getConnectionCloseDelayService() {
		return closeDelayService;
	}

	/**
	 * Получить количество соединений, ожидающих инициализации.
	 *
	 * @return количество соединений, ожидающих инициализации новой сессии.
	 */
	public int getWaitInitCount() {
		return initializableConnectionService.getWaitInitCount();
	}

	/**
	 * Получить время ожидания инициализации соединения.
	 *
	 * @return время ожидания инициализации соединения.
	 */
	public int getWaitInitTime() {
		return initializableConnectionService.getWaitInitTime();
	}

	private ConnectionWrapper getWrappedConnection(Connection conn, AppAdm adm)
			throws SQLException, BadSessionException {
		boolean kill = false;
		try {
			ConnectionWrapper cw = new ConnectionWrapper(conn, adm, this);
			if (ConnectionService.get().getRequiredInitializationLevel() != InitSessionLevel.WITHOUT_INITIALIZATION) {
				// Initialisation needs an open session id.
				if (adm.getSessionId() == null) {
					throw new BadSessionException("Session identifier is null");
				}
				try {
					cw.init(ConnectionService.get().getRequiredInitializationLevel());
				} catch (RuntimeException e) {
					// Searches the whole cause chain for an invalid-connection SQLException.
					for (Throwable t = e; t != null; t = t.getCause()) {
						if (t instanceof SQLException && JDBCUtil.isConnectionInvalidException((SQLException) t)) {
							kill = true;
						}
					}
					throw e;
				}
			}
			return cw;
		} catch (RuntimeException e) {
			LOGGER.error("Connection error: " + e.getMessage(), e);
			// A dead connection is killed and reported as a bad session. Otherwise it is closed
			// and the original error is rethrown.
			if (kill) {
				ConnectionService.killConnection(conn);
				throw new BadSessionException(e.getMessage(), e);
			}
			conn.close();
			throw e;
		}
	}

}
