package ru.fentetec.platform.jaas;

import javax.security.auth.login.LoginException;

/**
 * Исключение для передачи сообщения в виде массива байтов.
 * 
 * 
 */
public class BytesMessageException extends LoginException {
	private static final long serialVersionUID = 1L;
	private final byte[] type2Message;

	/**
	 * Keeps the given array reference; the getter returns that same array.
	 */
	public BytesMessageException(byte[] type2Message) {
		this.type2Message = type2Message;
	}

	/**
	 * Сообщение в виде массива байтов.
	 * 
	 * @return Сообщение в виде массива байтов.
	 */
	public byte[] getType2Message() {
		return type2Message;
	}
}
