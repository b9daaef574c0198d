/*
 * Checks LIKE matching. % and _ are wildcards, and % also spans line breaks. An escape character
 * makes the following wildcard or escape literal, and regex characters in the pattern are plain
 * text. A NULL value, a null pattern or an empty pattern gives NULL.
 */
package ru.fentetec.platform.core.runtime.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * SQL LIKE of Varchar2 and NVarchar2: wildcards, ESCAPE and NULL.
 */
class Varchar2LikeTest {

	@Test
	void percentAndUnderscore() {
		// An escape character that appears nowhere in the pattern changes nothing. _ matches
		// exactly one character, so abbc fails a_c.
		assertTrue(new Varchar2("MyCoolString").like("%ool%", "/").booleanValue());
		assertTrue(new Varchar2("abc").like("a_c").booleanValue());
		assertFalse(new Varchar2("abbc").like("a_c").booleanValue());
	}

	@Test
	void percentMatchesLineBreaks() {
		assertTrue(new Varchar2("a\nb").like("a%b").booleanValue());
	}

	@Test
	void escapedWildcardIsLiteral() {
		assertTrue(new Varchar2("50%").like("50/%", "/").booleanValue());
		assertFalse(new Varchar2("500").like("50/%", "/").booleanValue());
		// Backslash works as an escape like the slash; the Java literal a\\_c is the pattern a\_c.
		assertTrue(new Varchar2("a_c").like("a\\_c", "\\").booleanValue());
		assertFalse(new Varchar2("abc").like("a\\_c", "\\").booleanValue());
	}

	@Test
	void escapedEscapeIsLiteral() {
		assertTrue(new Varchar2("a/b").like("a//b", "/").booleanValue());
	}

	@Test
	void regexCharactersInPatternAreLiteral() {
		// The dot and the parentheses match only themselves, so an x in place of the dot fails.
		assertTrue(new Varchar2("a.b(c)").like("a.b(%)").booleanValue());
		assertFalse(new Varchar2("axb(c)").like("a.b(%)").booleanValue());
	}

	@Test
	void nullValueOrPatternGivesNull() {
		assertTrue(new Varchar2().like("%").isNull_booleanValue());
		assertTrue(new Varchar2("abc").like((String) null).isNull_booleanValue());
		// The empty pattern is treated like a NULL pattern.
		assertTrue(new Varchar2("abc").like("").isNull_booleanValue());
	}

	@Test
	void nvarchar2EscapedWildcard() {
		assertTrue(new NVarchar2("Привет_мир").like("%/_%", "/").booleanValue());
		assertFalse(new NVarchar2("Приветмир").like("%/_%", "/").booleanValue());
		assertEquals(true, new NVarchar2().like("%").isNull_booleanValue());
	}
}
