/*
 * Checked exception that carries only a message; only this package can construct it.
 */
package ru.fentetec.platform.business.runtime.fio;

public class FileNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	FileNotFoundException(String message) {
		super(message);
	}
	
}
