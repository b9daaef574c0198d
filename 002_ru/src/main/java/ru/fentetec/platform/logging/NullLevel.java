/*
 * Placeholder level whose only behavior is its fixed display text.
 */
package ru.fentetec.platform.logging;

public class NullLevel implements ILevel {
	@Override
	public String toString() {
		return "Null Level";
	}
}
