package ru.fentetec.platform.core.container.connection.session;

import java.math.BigDecimal;
import java.util.Properties;
import java.util.Set;

import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.dao.Database;

/**
 * Управление сессиями пользователей.
 * Привязан к базе данных.
 */

public interface SessionService {

	/**
	 * @return имя, локально однозначно идентифицирующее набор свойств и доступных по ним объектов, инкапсулированных в конкретном сервисе
	 */
	String getId();

	/**
	 * Открыть сессию для пользователя.
	 * @param user пользователь
	 * @param host имя сервера приложений
	 * @param lightSession признак (не)лёгкой сессии
	 * @param sessionProperties доступные в рамках сессии настроечные свойства
	 * @return идентификатор сессии
	 */
	Integer open(User user, String host, boolean lightSession, Properties sessionProperties) throws SessionLimitExceededException;

	/**
	 * Закрыть сессию пользователя
	 * @param sessionId идентификатор сессии
	 */
	void close(Integer sessionId);

	/**
	 * Сохранить информацию о сессии, заданную пользователем, для репликации в другом окружении
	 * @param sessionId идентификатор сессии
	 * @param info информация о сессии - свойства, текстовый ключ/значение
	 */
	void replicate(Integer sessionId, String info);

	/**
	 * Получить идентификаторы сессии на определенном узле
	 * @param hostname имя сервера приложений, на котором искать
	 * @return идентификаторы сессии
	 */
	Set<Integer> getAllSessionIds(String hostname);

	/**
	 * Обнулить сессии на определенном узле
	 * @param hostname имя сервера приложений, на котором очистить все сессии
	 */
	void clear(String hostname);

	/**
	 * Проверка наличия сессии
	 * @param sessionId идентификатор сессии
	 * @return true, если сессия существует
	 */
    boolean checkSessionExists(Integer sessionId);
	
	/**
	 * Информация о сессии oracle
	 * @param sessionId идентификатор сессии
	 * @return часть информации о сессии - id сессии oracle и т.д.
	 */
	SessionInfo getSessionInfo(Integer sessionId);
	
	/**
	 * Gives one SessionService per Database.
	 */
	interface Provider {

		SessionService get(Database database);

	}

	/**
	 * A plain mutable holder with public fields; any field may be left null.
	 */
	class SessionInfo {
		public Integer id;
		/**
		 * The trailing field comments refer to Oracle session data, as the interface comments say.
		 */
		public BigDecimal instance; // instance id
		public BigDecimal sid; // oracle session id
		public String sesId; // oracle session guid
        public String osUser; // os user
        public String oraUser; // oracle user
        public String userName; // user name
        public String info; // session info
	}
}
