/*
 * Checks that regexp_replace with position and occurrence both given as 0 replaces a with x in
 * abc, giving xbc.
 */
package ru.fentetec.platform.core.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

class StandardRegexpTest {

	@Test
	void replaceWithDefaultPositionZero() {
		assertEquals("xbc", standard.regexp_replace(new Varchar2("abc"), new Varchar2("a"), new Varchar2("x"),
				new Number(0), new Number(0), new Varchar2()).getValue());
	}
}
