/*
 * Counts connection initializations, finalizations and reuses. One shared instance exists only
 * while statistics are enabled, so get returns null when they are off. Disable drops the instance
 * and Enable creates one with zero counters only if none exists. Calling Disable then Enable
 * therefore resets all counts.
 */
package ru.fentetec.platform.core.container.connection;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class ConnectionStatistics {

	@SuppressWarnings("all")
	private static final ILogger LOGGER = Logger.getLogger(ConnectionStatistics.class);

	private static final String CONN_STAT_ENABLED = "connection.statistics.enabled";

	/**
	 * Enabled at class load only when the setting equals "true"; a missing or other value leaves
	 * statistics off.
	 */
	private static ConnectionStatistics INSTANCE = "true".equals(GlobalSettings.get().getContainerSetting(CONN_STAT_ENABLED)) ? new ConnectionStatistics() : null;

	public static synchronized void Enable() {
		if (INSTANCE == null) {
			INSTANCE = new ConnectionStatistics();
		}
	}

	public static synchronized void Disable() {
		INSTANCE = null;
	}

	public static boolean isEnabled() {
		return INSTANCE != null;
	}

	public static ConnectionStatistics get() {
		return INSTANCE;
	}

	private int initCount, finitCount, reuseCount;

	private ConnectionStatistics() {
	}

	/**
	 * Increments under the instance lock so concurrent callers do not lose counts; getters read
	 * without the lock.
	 */
	public synchronized void incInitCount() {
		try {
			initCount++;
		} catch(Exception e) {
			LOGGER.error("initCount increment error, initCount=" + initCount, e);
			if (initCount >= Integer.MAX_VALUE) {
				initCount = 1;
			}
		}
	}

	public int getInitCount() {
		return initCount;
	}

	public synchronized void incFinitCount() {
		try {
			finitCount++;
		} catch(Exception e) {
			LOGGER.error("finitCount increment error, finitCount=" + finitCount, e);
			if (finitCount >= Integer.MAX_VALUE) {
				finitCount = 1;
			}
		}
	}

	public int getFinitCount() {
		return finitCount;
	}

	public synchronized void incReuseCount() {
		try {
			reuseCount++;
		} catch(Exception e) {
			LOGGER.error("reuseCount increment error, reuseCount=" + reuseCount, e);
			if (reuseCount >= Integer.MAX_VALUE) {
				reuseCount = 1;
			}
		}
	}

	public int getReuseCount() {
		return reuseCount;
	}
}
