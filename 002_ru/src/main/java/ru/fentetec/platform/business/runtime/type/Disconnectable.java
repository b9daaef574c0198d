package ru.fentetec.platform.business.runtime.type;

/**
 * Interface for entities that have a disconnect function
 */
public interface Disconnectable {
	/**
	 * Releases whatever the implementer holds open.
	 */
	public void disconnect();
}
