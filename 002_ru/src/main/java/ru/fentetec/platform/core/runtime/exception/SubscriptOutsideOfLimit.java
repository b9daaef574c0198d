/*
 * Unchecked error for a subscript outside the allowed limit, code -6532, fixed Russian message.
 */
package ru.fentetec.platform.core.runtime.exception;

public class SubscriptOutsideOfLimit extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public SubscriptOutsideOfLimit() {
		super("subscript_outside_of_limit", -6532, "Индекс превышает пределы");
	}

}
