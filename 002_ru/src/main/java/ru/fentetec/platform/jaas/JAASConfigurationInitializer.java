package ru.fentetec.platform.jaas;

/**
 * Класс инициализации/деинициализации JAAS конфигурации. Пытается инициализировать реализацию Configuration из Core JAAS
 * Configuration.
 * 
 * 
 */
public class JAASConfigurationInitializer {

	/**
	 * A fresh instance is created each time, but it is discarded if one is already active.
	 */
	public static void initialize() {
		new JAASConfiguration().initialize();
	}

	/**
	 * Safe to call when not initialized: the not-initialized exception is swallowed.
	 */
	public static void deinitialize() {
		try {
			JAASConfiguration.getInstance().deinitialize();
		} catch (IllegalStateException ignore) {
		}
	}
}
