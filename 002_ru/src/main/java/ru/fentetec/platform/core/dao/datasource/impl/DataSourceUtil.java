/*
 * Loads pool settings from pool-settings.xml through Configurator, then passes them through every
 * PoolSettingsTransformer found by ServiceLoader in turn. Each transformer receives the previous
 * one's result.
 */
package ru.fentetec.platform.core.dao.datasource.impl;

import java.util.Properties;
import java.util.ServiceLoader;

import ru.fentetec.platform.configuration.Configurator;

public class DataSourceUtil {
	private static final String POOL_SETTINGS_FILE_NAME = "pool-settings.xml";

	@SuppressWarnings("deprecation")
	public static Properties getProperties() {
		Properties result = Configurator.getPropertySettings(POOL_SETTINGS_FILE_NAME);

		for (PoolSettingsTransformer transformer : ServiceLoader.load(PoolSettingsTransformer.class)) {
			result = transformer.handle(result);
		}

		return result;
	}
}
