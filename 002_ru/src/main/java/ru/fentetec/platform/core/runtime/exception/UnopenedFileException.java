/*
 * Unchecked error for an operation on a file that is not open, code -22289.
 */
package ru.fentetec.platform.core.runtime.exception;

public class UnopenedFileException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public UnopenedFileException() {
		super("unopened_file", -22289, "файл не открыт");
	}
}
