/*
 * Fixed-code exception for a NULL collection; its code -6531 matches the entry in
 * CoreRuntimeException.standardText, so equalsTo(-6531) holds.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * COLLECTION_IS_NULL, code -6531 (ORA-06531).
 */
public class ReferenceToUninitializedCollection extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ReferenceToUninitializedCollection() {
		super("collection_is_null", -6531, "ссылка на неинициализированный набор");
	}

}
