/*
 * Checks that subtracting 3.2 seconds from 1.5 seconds borrows across the fractional part and
 * gives a negative interval of 1.7 seconds.
 */
package ru.fentetec.platform.core.runtime.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DsintervalTest {

	@Test
	void subtractBorrowsFromFraction() {
		Dsinterval r = new Dsinterval().assign("0 0:0:1.5").subtract(new Dsinterval().assign("0 0:0:3.2"));
		assertEquals(0, r.compareTo(new Dsinterval().assign("-0 0:0:1.7")));
	}
}
