/*
 * Checks that assign copies the element values, so changing an element of the copy, taken through
 * get, leaves the source table's element at 5.
 */
package ru.fentetec.platform.core.runtime.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.business.runtime.SqlPackage.number_table;

class IndexByTableTest {

	@Test
	void assignCopiesValues() {
		number_table a = new number_table();
		a.set(new Number(1), new Number(5));
		number_table b = new number_table();
		b.assign(a);
		b.get(new Number(1)).assign(new Number(7));
		assertEquals(5, a.get(new Number(1)).getIntValue());
	}
}
