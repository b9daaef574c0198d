/*
 * Wraps a JDBC connection so that it can be set up for a user session at a chosen initialization
 * level, tracked on a per-session stack of initialized connections, and closed either at once or
 * after a delay. When a fresh connection is initialized, the connection currently on top of the
 * stack is temporarily finalized and this one is pushed on top. finit and drop take a wrapper off
 * the stack and re-initialize whatever becomes the new top. Every stack change runs while holding
 * that stack's monitor. Statement and savepoint calls go to the inner connection, with an
 * interceptor notified of SQL, savepoints and rollbacks.
 */
package ru.fentetec.platform.core.container.connection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Stack;

import ru.fentetec.platform.core.container.connection.session.BadSessionException;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.container.connection.session.initialization.InitializableConnection;
import ru.fentetec.platform.core.container.connection.session.initialization.InitializationLevelMismatchException;
import ru.fentetec.platform.core.dao.datasource.FlyingConnection;
import ru.fentetec.platform.core.dao.sql.AbstractConnectionWrapper;
import ru.fentetec.platform.core.runtime.util.CallStackUtil;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class ConnectionWrapper extends AbstractConnectionWrapper {
	private AppAdm adm;
	private AppSrv srv;
	/*
	 * Current initialization's level of the connection.
	 * This level can be higher than required
	 */
	private InitSessionLevel currentInitLevel = InitSessionLevel.WITHOUT_INITIALIZATION;
	/*
	 * The level of the initialization required, but not necessarily actual, i.e. current level of the initialization can be higher or lower.
	 * The level is used when connection re-initialization.
	 * If the required level is lower than current, the current level will not be replaced with the required.
	 */
	private InitSessionLevel requiredInitLevel = InitSessionLevel.WITHOUT_INITIALIZATION;
	
	/**
	 * Explicit close delay; null means getCloseDelayTime derives the delay from the current
	 * initialization level.
	 */
	private Long closeDelayTime;
	/**
	 * Fixed at construction: true only when the service has close delay switched on and the inner
	 * connection wraps FlyingConnection; false if that check throws.
	 */
	private boolean closeDelayEnabled;

	private static final ILogger LOGGER = Logger.getLogger(ConnectionWrapper.class);
	
	/**
	 * Holder taken once here; each statement call asks it for the current interceptor via get().
	 */
	private ConnectionInterceptor.Holder interceptor;

	/**
	 * adm and srv are required; either being null fails with NullPointerException before any state
	 * is set.
	 */
	ConnectionWrapper(Connection connection, AppAdm adm, AppSrv srv) {
		super(connection, ConnectionWrapper.class);
		if (adm == null || srv == null) {
			throw new NullPointerException();
		}
		this.adm = adm;
		this.srv = srv;
		
		this.interceptor = ConnectionService.get().getInterceptorHolder();

		try {
			this.closeDelayEnabled =
					ConnectionService.get().hasConnectionCloseDelayEnabled()
							&& connection.isWrapperFor(FlyingConnection.class);
		} catch (SQLException e) {
			this.closeDelayEnabled = false;
		}
	}

	AppAdm getAppAdm() {
		return adm;
	}

	/**
	 * Only ever raises the level: from none to any level, from LIGHT to MEDIUM or HEAVY, from
	 * MEDIUM to HEAVY. For example, init(MEDIUM) on a LIGHT connection re-runs initMe with MEDIUM,
	 * while init(LIGHT) on a MEDIUM connection does nothing. requiredInitLevel is set before
	 * initMe because initMe reads it.
	 */
	void init(InitSessionLevel initLevel) {
		switch (currentInitLevel) {
			case WITHOUT_INITIALIZATION:
				// A first initialization needs both a user and a session id; otherwise
				// NullPointerException.
				if (adm.getUser() != null && adm.getSessionId() != null) {
					requiredInitLevel = initLevel;
					Stack<ConnectionWrapper> initializedConnections = adm.getInitializedConnections(srv);
					synchronized (initializedConnections) {
						if (!initializedConnections.empty()) {
							ConnectionWrapper top = initializedConnections.peek();
							if (top.isInitialized()) {
								try {
									// The previous top is finalized temporarily, but it stays on
									// the stack so finit or drop can later re-initialize it. After
									// a level mismatch it is retried once with the level taken
									// from the exception; a second mismatch propagates out of
									// init.
									top.finitMe(true);
								} catch (InitializationLevelMismatchException e) {
									// the level has been updated from the exception, so finalize again
									top.finitMe(true);
								}
							}
						}
						// A wrapper that was finalized temporarily because another was pushed
						// above it is still on the stack, so it is removed first to avoid a
						// duplicate entry before being pushed back on top.
						removeMeFromInitialized();
						initMe();
						addMeToInitialized();
					}
				}
				else {
					throw new NullPointerException();
				}
				break;
			case LIGHT_INITIALIZATION:
				if (initLevel == InitSessionLevel.MEDIUM_INITIALIZATION ||
					initLevel == InitSessionLevel.HEAVY_INITIALIZATION) {
					requiredInitLevel = initLevel;
					initMe();
				}
				break;
			case MEDIUM_INITIALIZATION:
				if (initLevel == InitSessionLevel.HEAVY_INITIALIZATION) {
					requiredInitLevel = initLevel;
					initMe();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Finalizes this wrapper, takes it off the stack and re-initializes the new top. On a level
	 * mismatch the wrapper stays on the stack, the new top is not touched, and the exception
	 * reaches the caller so finit can be repeated.
	 */
	void finit() throws InitializationLevelMismatchException {
		boolean remove = true;
		boolean initialized = isInitialized();
		Stack<ConnectionWrapper> initializedConnections = adm.getInitializedConnections(srv);
		synchronized (initializedConnections) {
			try {
				if (initialized) {
					finitMe(false);	
				}
			} catch (InitializationLevelMismatchException e) {
				// keep the connection in the stack so that finit can be repeated
				remove = false;
				throw e;
			} finally {
				if (remove) {
					removeMeFromInitialized();
				}
			}
			if (initialized) {
				// Only when this wrapper was initialized is the next top re-initialized.
				initTopOfInitialized();
			}
		}
	}

	/**
	 * Takes the wrapper off the stack without calling the connection's own finalization; only the
	 * recorded level is reset. Any failure is logged, never thrown.
	 */
	void drop() {
		try {
			Stack<ConnectionWrapper> initializedConnections = adm.getInitializedConnections(srv);
			synchronized (initializedConnections) {
				removeMeFromInitialized();
				if (isInitialized()) {
					initTopOfInitialized();
					setFinalized();
				}
			}
		} catch (Exception e) {
			LOGGER.error("Drop connection error: " + e.getMessage(), e);
		}
	}

	/**
	 * The resulting level is whatever InitializableConnection.init returns, which may exceed the
	 * required level; if the inner connection does not expose that interface, the required level
	 * is taken as reached.
	 */
	private void initMe() {
		this.currentInitLevel = ConnectionService.unwrap(this, InitializableConnection.class)
				.map(c -> c.init(adm, srv, requiredInitLevel))
				.orElse(requiredInitLevel);

		if (ConnectionStatistics.isEnabled()) {
			ConnectionStatistics.get().incInitCount();
		}
	}

	/**
	 * On a mismatch the level reported by the exception is recorded and the exception rethrown, so
	 * setFinalized and the counter are skipped and a retry uses the corrected level.
	 */
	private void finitMe(boolean temporarily) throws InitializationLevelMismatchException {
		ConnectionService.unwrap(this, InitializableConnection.class)
				.ifPresent(c -> {
					try {
						c.finit(currentInitLevel, temporarily);
					}
					catch (InitializationLevelMismatchException e) {
						currentInitLevel = e.getCurrentInitializationLevel();
						throw e;
					}
				});

		setFinalized();

		if (ConnectionStatistics.isEnabled()) {
			ConnectionStatistics.get().incFinitCount();
		}
	}

	public boolean isInitialized() {
		return currentInitLevel != InitSessionLevel.WITHOUT_INITIALIZATION;
	}

	InitSessionLevel getCurrentInitLevel() {
		return currentInitLevel;
	}

	private void setFinalized() {
		currentInitLevel = InitSessionLevel.WITHOUT_INITIALIZATION;
	}

	private void addMeToInitialized() {
		Stack<ConnectionWrapper> initializedConnections = adm.getInitializedConnections(srv);
		// Debug output is written only when the stack already holds another wrapper.
		if (LOGGER.isDebugEnabled() && initializedConnections.size() > 0) {
			String output = "addMeToInitialized: " + adm.getSessionId();
	        LOGGER.debug(output + ", size=" + (initializedConnections.size() + 1));
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(output + ", stack=" + CallStackUtil.getCallStackAsString());
            }
		}
		initializedConnections.push(this);
	}

	private void removeMeFromInitialized() {
		Stack<ConnectionWrapper> initializedConnections = adm.getInitializedConnections(srv);
		// Looked up by equals and removed by index, so a wrapper that is not on the stack is
		// ignored.
		int i = initializedConnections.indexOf(this);
		if (i >= 0) {
			if (LOGGER.isDebugEnabled() && initializedConnections.size() > 1) {
			    String output = "removeMeFromInitialized: " + adm.getSessionId();
			    LOGGER.debug(output + ", size=" + initializedConnections.size());
			    if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(output + ", stack=" + CallStackUtil.getCallStackAsString());
                }
            }
			initializedConnections.remove(i);
		}
	}

	private void initTopOfInitialized() {
		Stack<ConnectionWrapper> initializedConnections = adm.getInitializedConnections(srv);
		if (!initializedConnections.empty()) {
			ConnectionWrapper top = initializedConnections.peek();
			// The top is re-initialized at its own requiredInitLevel.
			top.initMe();
		}
	}
	
	/**
	 * An explicit delay wins. Otherwise LIGHT and MEDIUM use the user-context delay when the
	 * ConnectionContext is uploaded, else their own session delay; HEAVY always uses the heavy
	 * delay. An uninitialized connection gets 0, which closeWithDelay treats as close at once.
	 * Example: MEDIUM with no uploaded context returns the medium session delay.
	 */
	long getCloseDelayTime() {
		if (closeDelayTime != null) {
			return closeDelayTime;
		}
		if (isInitialized()) {
			switch(getCurrentInitLevel()) {
				case LIGHT_INITIALIZATION:
					if (ConnectionService.unwrap(this, ConnectionContext.class)
									.map(ConnectionContext::isUploaded)
									.orElse(false)) {
						return ConnectionCloseDelaySettings.getUserContextDelayTime();
					}
					else {
						return ConnectionCloseDelaySettings.getLightSessionDelayTime();
					}					
				case MEDIUM_INITIALIZATION:
					if (ConnectionService.unwrap(this, ConnectionContext.class)
									.map(ConnectionContext::isUploaded)
									.orElse(false)) {
						return ConnectionCloseDelaySettings.getUserContextDelayTime();
					}
					else {
						return ConnectionCloseDelaySettings.getMediumSessionDelayTime();
					}
				case HEAVY_INITIALIZATION:
					return ConnectionCloseDelaySettings.getHeavySessionDelayTime();
				default:
					break;				
			}
		}				
		return 0;
	}
	
	void setCloseDelayTime(Long time) {
		this.closeDelayTime = time;
	}

	void closeWrappedConnection() throws SQLException {
		// Finalization runs before the inner close; if finit throws, the inner connection stays
		// open.
		finit();
		inner.close();
	}
	
	/**
	 * A non-zero delay hands the wrapper to the session's close-delay service instead of closing
	 * it; otherwise it is finalized and closed here.
	 */
	private void closeWithDelay() throws SQLException  {
		long time = 0;
		if (closeDelayEnabled) {
			time = getCloseDelayTime();
		}
		if (time != 0) {
			try {
				srv.getConnectionCloseDelayService().putConnection(adm.getSessionId(), this, time);
			} catch (Exception e) {
				throw new SQLException(e);
			}
		} else {
			try {
				closeWrappedConnection();
			} catch (InitializationLevelMismatchException e) {
				// finitMe has stored the level reported by the mismatch, so the retry recomputes
				// the delay with that level and may now hand the connection to the delay service.
				closeWithDelay();
			} catch (Exception e) {
				// Other failures are logged and the connection is killed; only BadSessionException
				// is rethrown, everything else is swallowed.
				LOGGER.error("Connection close error: " + e.getMessage(), e);
				ConnectionService.killConnection(this);
				if (e instanceof BadSessionException) {
					throw (BadSessionException) e;
				}
			}
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			closeWithDelay();
		} catch(BadSessionException e) {
			// The session is marked bad before the exception reaches the caller.
			adm.markAsBad();
			throw e;
		}
	}

	// Statement wrappers stuff

	@Override
	public Statement createStatement() throws SQLException {
		// Plain statements carry no SQL when created, so no interceptor callback is made here.
		return new StatementWrappers.StatementWrapper(inner.createStatement(), interceptor);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return new StatementWrappers.StatementWrapper(inner.createStatement(resultSetType, resultSetConcurrency),
				interceptor);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return new StatementWrappers.StatementWrapper(
				inner.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), interceptor);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		// The interceptor is notified before preparing, so it sees the SQL even if the inner
		// prepare fails.
		interceptor.get().onConnectionPrepareCall(sql);
		return new StatementWrappers.CallableStatementWrapper(inner.prepareCall(sql), interceptor);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		interceptor.get().onConnectionPrepareCall(sql);
		return new StatementWrappers.CallableStatementWrapper(inner.prepareCall(sql, resultSetType, resultSetConcurrency),
				interceptor);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		interceptor.get().onConnectionPrepareCall(sql);
		return new StatementWrappers.CallableStatementWrapper(
				inner.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), interceptor);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		interceptor.get().onConnectionPrepareStatement(sql);
		return new StatementWrappers.PreparedStatementWrapper(inner.prepareStatement(sql), interceptor);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		interceptor.get().onConnectionPrepareStatement(sql);
		return new StatementWrappers.PreparedStatementWrapper(inner.prepareStatement(sql, autoGeneratedKeys), interceptor);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		interceptor.get().onConnectionPrepareStatement(sql);
		return new StatementWrappers.PreparedStatementWrapper(inner.prepareStatement(sql, columnIndexes), interceptor);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		interceptor.get().onConnectionPrepareStatement(sql);
		return new StatementWrappers.PreparedStatementWrapper(inner.prepareStatement(sql, columnNames), interceptor);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		interceptor.get().onConnectionPrepareStatement(sql);
		return new StatementWrappers.PreparedStatementWrapper(inner.prepareStatement(sql, resultSetType, resultSetConcurrency),
				interceptor);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		interceptor.get().onConnectionPrepareStatement(sql);
		return new StatementWrappers.PreparedStatementWrapper(
				inner.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), interceptor);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		// Stays null when the savepoint has no name, since getSavepointName throws for unnamed
		// savepoints.
		String name = null;
		try {
			name = savepoint.getSavepointName();
		} catch (SQLException e) {
			// an unnamed savepoint has no name
		}
		interceptor.get().onRollbackSavepoint(name);
		inner.rollback(savepoint);
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		interceptor.get().onSetSavepoint(name);
		return inner.setSavepoint(name);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Always claims to wrap Connection, before the parent's check.
		if (iface.equals(Connection.class)) {
			return true;
		}
		return super.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.equals(Connection.class)) {
			// Unwrapping to Connection yields the inner connection, not this wrapper.
			return iface.cast(inner);
		}
		return super.unwrap(iface);
	}
}
