/*
 * Read access to named container settings, with a separate existence check.
 */
package ru.fentetec.platform.core.runtime.service;

public interface SettingService {
	boolean hasContainerSetting(String name);

	String getContainerSetting(String name);
}
