/*
 * Pins down the three-valued conversions of rtl: text to Boolean, Boolean to chosen or default
 * text, and Boolean to one of three given Numbers.
 */
package ru.fentetec.platform.business.runtime.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * The boolean/text/number conversions of rtl that other packages call.
 */
class RtlTest {

	@Test
	void charBoolTreatsOnlyZeroAsFalse() {
		// Both "1" and "Y" read as true and "0" as false, while an empty Varchar2 gives a null
		// Boolean rather than false.
		assertTrue(rtl.char_bool(new Varchar2("1")).booleanValue());
		assertTrue(rtl.char_bool(new Varchar2("Y")).booleanValue());
		assertEquals(false, rtl.char_bool(new Varchar2("0")).booleanValue());
		assertTrue(rtl.char_bool(new Varchar2()).isNull_booleanValue());
	}

	@Test
	void boolCharMapsThreeValues() {
		Varchar2 t = new Varchar2("T");
		Varchar2 f = new Varchar2("F");
		Varchar2 n = new Varchar2("N");
		// The state of the Boolean picks one of the three texts, and the null state takes the last
		// one.
		assertEquals("T", rtl.bool_char(Boolean.TRUE, t, f, n).getValue());
		assertEquals("F", rtl.bool_char(Boolean.FALSE, t, f, n).getValue());
		assertEquals("N", rtl.bool_char(new Boolean(), t, f, n).getValue());
	}

	@Test
	void boolCharDefaultsAreOneAndZero() {
		// With fewer texts, or with nulls in their place, the result falls back to "1" and "0". A
		// null Boolean still gives a null result.
		assertEquals("1", rtl.bool_char(Boolean.TRUE).getValue());
		assertEquals("0", rtl.bool_char(Boolean.FALSE, new Varchar2("yes")).getValue());
		assertEquals("0", rtl.bool_char(Boolean.FALSE, null, null, null).getValue());
		assertTrue(rtl.bool_char(new Boolean()).isNull_booleanValue());
	}

	@Test
	void boolNumReturnsTheGivenNumbers() {
		Number one = new Number(1);
		Number zero = new Number(0);
		Number none = new Number();
		// assertSame shows that the very Number instances passed in come back, not copies.
		assertSame(one, rtl.bool_num(Boolean.TRUE, one, zero, none));
		assertSame(zero, rtl.bool_num(Boolean.FALSE, one, zero, none));
		assertSame(none, rtl.bool_num(new Boolean(), one, zero, none));
	}
}
