/*
 * Service interface answering whether a named system option is enabled, resolved once through
 * ServiceUtils.lookup.
 */
package ru.fentetec.platform.core.container.dao;

import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface SystemOptions {
	SystemOptions INSTANCE = ServiceUtils.lookup(SystemOptions.class);

	static SystemOptions getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a Boolean that may be null; the caller in SecurityDataAccess treats anything other
	 * than TRUE as disabled.
	 */
	Boolean checkOptionEnabled(String optionName);
}
