/*
 * Checks that one year minus three years gives two years with a negative sign and zero months; the
 * sign is held apart from the year field.
 */
package ru.fentetec.platform.core.runtime.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Arithmetic of the PL/SQL INTERVAL YEAR TO MONTH.
 */
class YmintervalTest {

	@Test
	void subtractLargerYears() {
		Yminterval d = new Yminterval().assign("1-00").subtract(new Yminterval().assign("3-00"));
		assertEquals(-2, d.getSign() * d.getYear());
		assertEquals(0, d.getMonth());
	}
}
