/*
 * Receives the pool settings and returns the settings the next step should use.
 */
package ru.fentetec.platform.core.dao.datasource.impl;

import java.util.Properties;

public interface PoolSettingsTransformer {
	Properties handle(Properties properties);
}
