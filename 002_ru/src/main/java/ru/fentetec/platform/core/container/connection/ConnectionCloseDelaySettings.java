/*
 * Holds four connection close delays in milliseconds. They are read once from container settings
 * given in seconds and can be changed at runtime. Each change restarts connection statistics when
 * they are enabled.
 */
package ru.fentetec.platform.core.container.connection;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class ConnectionCloseDelaySettings {

	@SuppressWarnings("all")
	private static final ILogger LOGGER = Logger.getLogger(ConnectionCloseDelaySettings.class);

	private static final String
			TIME_H = "finit.delay.time", TIME_M = "finit.delay.time.medium-session",
			TIME_L = "finit.delay.time.light-session", TIME_U = "finit.delay.time.user-context";
	/**
	 * Floor for the heavy-session delay, applied both at load and in the setter.
	 */
	private static final long MIN_HEAVY_SESSION_DELAY_TIME = 5000;
	/**
	 * Defaults used when a setting is absent: 20000 ms for heavy sessions, 0 for the others.
	 */
	private static long timeH = 20000, timeM = 0, timeL = 0, timeU = 0;

	static {
		if (GlobalSettings.get().hasContainerSetting(TIME_H)) {
			// Settings are in seconds: 3 gives 3000 ms, which the floor then raises to 5000.
			timeH = GlobalSettings.get().getContainerSettingInt(TIME_H, 0) * 1000;
			if (timeH < MIN_HEAVY_SESSION_DELAY_TIME) {
				timeH = MIN_HEAVY_SESSION_DELAY_TIME;
			}
		}
		if (GlobalSettings.get().hasContainerSetting(TIME_M)) {
			timeM = GlobalSettings.get().getContainerSettingInt(TIME_M, 0) * 1000;
		}
		if (GlobalSettings.get().hasContainerSetting(TIME_L)) {
			timeL = GlobalSettings.get().getContainerSettingInt(TIME_L, 0) * 1000;
		}
		if (GlobalSettings.get().hasContainerSetting(TIME_U)) {
			timeU = GlobalSettings.get().getContainerSettingInt(TIME_U, 0) * 1000;
		}
	}

	public static long getHeavySessionDelayTime() {
		return timeH;
	}
	public static synchronized void setHeavySessionDelayTime(long time) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Setting HeavySessionDelayTime: " + time);
		}
		// Takes milliseconds directly, with no seconds conversion: 3000 becomes 5000, 8000 stays
		// 8000.
		timeH = time > MIN_HEAVY_SESSION_DELAY_TIME ? time : MIN_HEAVY_SESSION_DELAY_TIME;
		resetStatistics();
	}

	public static long getMediumSessionDelayTime() {
		return timeM;
	}
	public static synchronized void setMediumSessionDelayTime(long time) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Setting MediumSessionDelayTime: " + time);
		}
		timeM = time;
		resetStatistics();
	}

	public static long getLightSessionDelayTime() {
		return timeL;
	}
	public static synchronized void setLightSessionDelayTime(long time) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Setting LightSessionDelayTime: " + time);
		}
		timeL = time;
		resetStatistics();
	}

	public static long getUserContextDelayTime() {
		return timeU;
	}
	public static synchronized void setUserContextDelayTime(long time) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Setting UserContextDelayTime: " + time);
		}
		timeU = time;
		resetStatistics();
	}

	/**
	 * Replaces the statistics instance with a fresh one, zeroing its counters, but only when
	 * statistics are already on.
	 */
	private static void resetStatistics() {
		if (ConnectionStatistics.isEnabled()) {
			ConnectionStatistics.Disable();
			ConnectionStatistics.Enable();
		}
	}
}
