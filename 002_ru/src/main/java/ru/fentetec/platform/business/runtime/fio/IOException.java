/*
 * Checked exception built from either a message or a wrapped cause; only this package can
 * construct it.
 */
package ru.fentetec.platform.business.runtime.fio;

public class IOException extends Exception {

	private static final long serialVersionUID = 1L;

	IOException(String message) {
		super(message);
	}
	
	IOException(Throwable cause){
		super(cause);
	}
	
}
