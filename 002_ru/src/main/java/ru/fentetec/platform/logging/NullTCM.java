package ru.fentetec.platform.logging;

/**
 * Used when no logging service exists; put values are discarded and get always gives null.
 */
public class NullTCM implements ITcm {
	@Override
	public void put(String key, String value) {
		// "Do nothing" :)
	}

	@Override
	public Object get(String key) {
		// Callers must handle null, since nothing given to put is ever returned.
		return null;
	}

	@Override
	public void remove(String key) {
		// "Do nothing" :)
	}

	@Override
	public void clear() {
		// "Do nothing" :)
	}
}
