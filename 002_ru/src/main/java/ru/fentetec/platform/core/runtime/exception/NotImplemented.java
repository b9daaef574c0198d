package ru.fentetec.platform.core.runtime.exception;

/**
 * A feature the runtime does not emulate; code -3001 (ORA-03001). The text names the place.
 */
public class NotImplemented extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public NotImplemented(String where) {
		// For example, storage_mgr gives "ru.fentetec.platform.core.packages.storage_mgr:
		// нереализованная функция".
		super("not_implemented", -3001, where + ": нереализованная функция");
	}

}
