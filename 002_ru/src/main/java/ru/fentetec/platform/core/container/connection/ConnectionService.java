/*
 * Static helpers that unwrap a JDBC connection to ConnectionWrapper, ConnectionBuffer or
 * KillableConnection and act only when the unwrap succeeds. Each instance also holds per-operation
 * settings: the required initialization level, the interceptor holder and the close-delay flag.
 * The current instance comes from OperationContext.
 */
package ru.fentetec.platform.core.container.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.dao.datasource.KillableConnection;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class ConnectionService {
	@SuppressWarnings("all")
	private static final ILogger LOGGER = Logger.getLogger(ConnectionService.class);

	public static ConnectionService get() {
		return OperationContext.get().accessConnectionService();
	}

	/**
	 * Returns empty when the connection does not wrap the type or the check throws SQLException,
	 * so callers quietly do nothing.
	 */
	public static <T> Optional<T> unwrap(Connection conn, Class<T> iface) {
		try {
			if (conn.isWrapperFor(iface)) {
				return Optional.ofNullable(conn.unwrap(iface));
			}
		} catch (SQLException ignore) {}
		return Optional.empty();
	}

	public static void dropConnection(Connection conn) {
		dropConnection(conn, false);
	}

	/**
	 * With restore, the AppAdm is reopened only if it is still open after the drop.
	 */
	public static void dropConnection(Connection conn, boolean restore) {
		Optional<ConnectionWrapper> cw = unwrap(conn, ConnectionWrapper.class);
		cw.ifPresent(ConnectionWrapper::drop);
		if(restore) {
			cw.map(ConnectionWrapper::getAppAdm).filter(AppAdm::isOpened).ifPresent(AppAdm::reopen);
		}
	}

	/**
	 * Kills only connections that unwrap to KillableConnection. The finally drops the wrapper in
	 * every case, even when kill fails and the error is rethrown as CoreRuntimeException.
	 */
	public static void killConnection(Connection conn) {
		LOGGER.debug("Killing connection");
		try {
			if (conn.isWrapperFor(KillableConnection.class)) {
				conn.unwrap(KillableConnection.class).kill();
			}
		} catch (Exception e) {
			LOGGER.error("Kill connection error: " + e.getMessage(), e);
			throw new CoreRuntimeException("kill_connection call", e);
		} finally {
			dropConnection(conn);
		}
	}

	public static AppAdm getAppAdm(Connection conn) {
		return unwrap(conn, ConnectionWrapper.class).map(ConnectionWrapper::getAppAdm).orElse(null);
	}

	public static void setInitializationLevel(Connection conn, InitSessionLevel level) {
		unwrap(conn, ConnectionWrapper.class).ifPresent(cw -> cw.init(level));
	}

	public static InitSessionLevel getInitializationLevel(Connection conn) {
		// Plain connections that are not wrappers report WITHOUT_INITIALIZATION.
		return unwrap(conn, ConnectionWrapper.class).map(ConnectionWrapper::getCurrentInitLevel).orElse(InitSessionLevel.WITHOUT_INITIALIZATION);
	}

	public static void readBuffer(Connection conn) {
		unwrap(conn, ConnectionBuffer.class).ifPresent(ConnectionBuffer::read);
	}

	public static String getBuffer(Connection conn) {
		// Returns null when the connection has no buffer.
		return unwrap(conn, ConnectionBuffer.class).map(ConnectionBuffer::release).orElse(null);
	}

	public static void setCloseDelayTime(Connection conn, Long time) {
		unwrap(conn, ConnectionWrapper.class).ifPresent(cw -> cw.setCloseDelayTime(time));
	}

	public static void setDefaultCloseDelayTime(Connection conn) {
		setCloseDelayTime(conn, null);
	}

	private final ConnectionInterceptor.Holder interceptorHolder;

	/**
	 * Level required unless changed: LIGHT_INITIALIZATION.
	 */
	private InitSessionLevel initializationLevel = InitSessionLevel.LIGHT_INITIALIZATION;

	private boolean connectionCloseDelay = true;

	public ConnectionService() {
		interceptorHolder = new ConnectionInterceptor.Holder();
		// Passing null installs an EmptyInstance, so the holder always has an interceptor.
		setInterceptor(null);
	}

	public InitSessionLevel getRequiredInitializationLevel() {
		return initializationLevel;
	}

	public void setRequiredInitializationLevel(InitSessionLevel level) {
		this.initializationLevel = level;
	}

	public void setInterceptor(ConnectionInterceptor interceptor) {
		if (interceptor == null) {
			interceptor = getInterceptorFactory().create();
		}

		interceptorHolder.set(interceptor);
	}

	ConnectionInterceptor.Holder getInterceptorHolder() {
		return interceptorHolder;
	}

	public boolean hasConnectionCloseDelayEnabled() {
		return connectionCloseDelay;
	}

	public void setConnectionCloseDelayEnabled(boolean value) {
		connectionCloseDelay = value;
	}

	/**
	 * Each call builds a new factory that returns a new EmptyInstance.
	 */
	private static ConnectionInterceptor.Factory getInterceptorFactory() {
		return new ConnectionInterceptor.Factory() {

			@Override
			public ConnectionInterceptor create() {
				return new ConnectionInterceptor.EmptyInstance();
			}
		};
	}
}
