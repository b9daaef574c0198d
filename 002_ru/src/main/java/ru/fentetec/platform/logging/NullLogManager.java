/*
 * ILogManager whose shutdown does nothing, returned when no logging provider exists.
 */
package ru.fentetec.platform.logging;

public class NullLogManager implements ILogManager {
	@Override
	public void shutdown() {
		// "Do nothing" :)
	}
}
