/*
 * Service interface for reading, saving and deleting Setting records, resolved once through
 * ServiceUtils.lookup into INSTANCE.
 */
package ru.fentetec.platform.core.container.dao;

import java.util.Collection;

import ru.fentetec.platform.core.container.orm.Setting;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface SettingsDataAccess {
	SettingsDataAccess INSTANCE = ServiceUtils.lookup(SettingsDataAccess.class);
	
	static SettingsDataAccess getInstance() {
		return INSTANCE;
	}
	
	Collection<Setting> getSettings();

	Setting getSetting(String id);

	void save(Setting setting);

	void delete(Setting setting);

}
