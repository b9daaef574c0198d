package ru.fentetec.platform.jaas;

import javax.security.auth.callback.Callback;

/**
 * Каллбэк для получения сообщения в виде массива байтов.
 * 
 * 
 */
public class BytesMessageCallback implements Callback {
	/**
	 * Holds the raw message bytes exactly as set; null until a handler sets it.
	 */
	private byte[] type1Or3Message;

	public byte[] getType1Or3Message() {
		return type1Or3Message;
	}

	public void setType1Or3Message(byte[] type1Or3Message) {
		this.type1Or3Message = type1Or3Message;
	}
}
