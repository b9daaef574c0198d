package ru.fentetec.platform.core.dao.datasource;

/**
 * Исключение, которое бросается при превышении
 * количества выделенных из пула коннекшенов
 */
public class MaximumConnectionCountException extends RuntimeException {
	/**
	 * Unchecked, so callers need not declare it.
	 */
	private static final long serialVersionUID = 1L;

	public MaximumConnectionCountException(String message) {
		super(message);
	}
}
