/*
 * Unchecked error for an array subscript beyond the element count, code -6533, fixed Russian
 * message.
 */
package ru.fentetec.platform.core.runtime.exception;

public class SubscriptBeyondCount extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public SubscriptBeyondCount() {
		super("subscript_beyond_count", -6533, "Индекс выходит за пределы счетчика массива");
	}

}
