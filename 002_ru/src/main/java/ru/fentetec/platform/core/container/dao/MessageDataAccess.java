package ru.fentetec.platform.core.container.dao;

import ru.fentetec.platform.core.container.orm.Message;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface MessageDataAccess {
	/**
	 * Resolved once, when the interface is first initialised.
	 */
	MessageDataAccess INSTANCE = ServiceUtils.lookup(MessageDataAccess.class);

	/**
	 * Returns the instance resolved when the interface was initialised. It is not looked up again
	 * on each call.
	 */
	static MessageDataAccess getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the message stored under topic and code, or null when there is none.
	 */
	Message getMessage(String topic, String code);

}
