/*
 * Checked exception whose only constructor takes no argument and always sets one fixed message.
 */
package ru.fentetec.platform.business.runtime.fio;

public class InvalidFileHandleException extends Exception {

	private static final long serialVersionUID = 1L;

	InvalidFileHandleException() {
		super("Invalid handle reference");
	}
	
}
