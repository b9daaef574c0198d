/*
 * Service interface for system-level data: NLS parameters, sequence ids, WebAPI mode, context
 * attributes and the database server version. It is resolved once through ServiceUtils.lookup. The
 * ID and WebAPI-mode defaults read only SequinceIdService and GlobalSettings, so they work without
 * the implementation.
 */
package ru.fentetec.platform.core.container.dao;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.SequinceIdService;
import ru.fentetec.platform.core.runtime.exception.DataAccessException;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface SystemDataAccess {
	SystemDataAccess INSTANCE = ServiceUtils.lookup(SystemDataAccess.class);
	
	static SystemDataAccess getInstance() {
		return INSTANCE;
	}
	
	String getNlsParameterValue(String parameterId, NlsSource source);

	public static enum WebAPIImplMode {
		APPSERVER,
		PROXY,
		CBR
	}

	public static enum NlsSource {
		USER, //значение из из сессии пользователя
		DATABASE //значение по умолчанию из бд (обычно из таблицы database_properties)
	}

	default long getIDSequenceNextValue(){
		return SequinceIdService.getSeqId();
	}

	/**
	 * Precedence: CBR mode wins over proxy mode, and proxy wins over the web.api.impl setting.
	 * Only null, empty or exactly "appserver" (case-sensitive) gives APPSERVER. Any other value,
	 * such as "AppServer" or "proxy", throws RuntimeException.
	 */
	default WebAPIImplMode getWebAPIImplMode(){
		String settings = GlobalSettings.get().getContainerSetting("web.api.impl");
		if (GlobalSettings.get().isCbrMode()) {
			return WebAPIImplMode.CBR;
		} else if (GlobalSettings.get().isProxyMode()) {
			return WebAPIImplMode.PROXY;
		} else if ("appserver".equals(settings) || settings==null || settings.isEmpty()) {
			return WebAPIImplMode.APPSERVER;
		} else {
			throw new RuntimeException("Неопознаный режим реализации WebAPI");
		}
	}

	SysContextAttribute getSysContextAttribute(String namespace, String attribute) throws DataAccessException;

	String getDBServerVersion() throws DataAccessException;

}
