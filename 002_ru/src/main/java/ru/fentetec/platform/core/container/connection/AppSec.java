package ru.fentetec.platform.core.container.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

import ru.fentetec.platform.core.dao.Database;

/**
 * Сервис для получения соединений с БД пользовательской сессии.
 */
public class AppSec {

	/**
	 * Providers are loaded once. None is needed: get then returns null.
	 */
	private static final Collection<SecurityConnectionService.Provider> connectionServiceProviders = new ArrayList<>();

	static {
		ServiceLoader.load(SecurityConnectionService.Provider.class).forEach(connectionServiceProviders::add);
	}

	private final SecurityConnectionService securityConnectionService;

	private AppSec(SecurityConnectionService svc) {
		if (svc == null) throw new NullPointerException();
		securityConnectionService = svc;
	}

	/**
	 * Получить экземпляр обертки над соединением с БД пользовательской сессии.
	 *
	 * @param db объект, описывающий учетные данные для соединения с БД.
	 * @return обертка над соединением с БД пользовательской сессии.
	 */
	public static AppSec get(Database db) {
		// Unlike AppSrv, every call builds a new instance and nothing is cached.
		AppSec result = null;
		for (SecurityConnectionService.Provider p : connectionServiceProviders) {
			SecurityConnectionService svc = p.get(db);
			if (svc == null) {
				continue;
			}
			if (result != null) {
				// More than one matching provider is a configuration error.
				throw new IllegalStateException("More than one " + SecurityConnectionService.class.getSimpleName() + " found");
			}
			result = new AppSec(svc);
		}
		// Null when no provider serves this database.
		return result;
	}

	/**
	 * Получить соединение с БД пользовательской сессии.
	 *
	 * @return соединение с БД пользовательской сессии.
	 * @throws SQLException если не удается получить соединение.
	 */
	public Connection getConnection() throws SQLException {
		return securityConnectionService.getConnection();
	}

}
