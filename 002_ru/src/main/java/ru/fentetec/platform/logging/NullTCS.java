package ru.fentetec.platform.logging;

/**
 * Used when no logging service exists; pushed values are discarded.
 */
public class NullTCS implements ITcs {
	@Override
	public void push(String s) {
		// "Do nothing" :)
	}

	@Override
	public void clear() {
		// "Do nothing" :)
	}
}
