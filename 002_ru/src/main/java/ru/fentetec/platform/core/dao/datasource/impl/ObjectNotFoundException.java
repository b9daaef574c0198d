package ru.fentetec.platform.core.dao.datasource.impl;

/**
 * Исключение, которое бросается, когда запрошенный объект (например, источник данных по
 * псевдониму) не найден. Unchecked, so lookups declared without throws clauses can raise it.
 */
public class ObjectNotFoundException extends RuntimeException {

	/**
	 * Fixed at 1; change it only when the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
