/*
 * Declares how a connection's named context attributes are read out, loaded back, and whether they
 * are loaded.
 */
package ru.fentetec.platform.core.container.connection;

import java.util.Map;

import ru.fentetec.platform.core.container.dao.SysContextAttribute;

public interface ConnectionContext {
	Map<String, SysContextAttribute> download();
	void upload(Map<String, SysContextAttribute> attributeMap, boolean asFilled);
	boolean isUploaded();
}
