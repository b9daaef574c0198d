/*
 * Checks stdio.qsort, which sorts buf in place. By default it splits on newlines and keeps the
 * leading and trailing separators, and with a given separator and FALSE it sorts in descending
 * order.
 */
package ru.fentetec.platform.business.runtime.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * The string and number helpers of stdio that other packages call.
 */
class StdioTest {

	@Test
	void qsortSortsPiecesAndKeepsOuterSeparators() {
		Varchar2 buf = new Varchar2("\nc\na\nb\n");
		stdio.qsort(buf);
		assertEquals("\na\nb\nc\n", buf.getValue());
	}

	@Test
	void qsortDescendingWithOwnSeparator() {
		Varchar2 buf = new Varchar2("a,c,b");
		stdio.qsort(buf, new Varchar2(","), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
		assertEquals("c,b,a", buf.getValue());
	}
}
