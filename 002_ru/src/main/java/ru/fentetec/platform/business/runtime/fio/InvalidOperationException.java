/*
 * Checked exception that carries only a message; only this package can construct it.
 */
package ru.fentetec.platform.business.runtime.fio;

public class InvalidOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	InvalidOperationException(String message) {
		super(message);
	}
	
}
