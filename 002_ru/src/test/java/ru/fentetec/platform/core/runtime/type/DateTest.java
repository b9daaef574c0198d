/*
 * Exercises the runtime DATE type through its public methods. Each test builds values from a
 * java.sql.Timestamp and reads results back through to_char with one fixed 24-hour ISO model, so
 * every expected string shows date and time to the second. Parsing tests go the other way, from
 * text and a format model to a DATE. Error cases are checked through the negative ORA code carried
 * by CoreRuntimeException.
 */
package ru.fentetec.platform.core.runtime.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NotAValidMonthException;

/**
 * Rules of the PL/SQL DATE: format models both ways, arithmetic, NULL, comparison, TRUNC/ROUND.
 */
class DateTest {

	/**
	 * Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form, so every test literal is written that
	 * way.
	 */
	private static Date d(String ts) {
		return new Date(Timestamp.valueOf(ts));
	}

	/**
	 * One format model is used for all comparisons, so results show whole seconds and no
	 * language-dependent names.
	 */
	private static String fmt(Date date) {
		return date.to_char("YYYY-MM-DD HH24:MI:SS").getValue();
	}

	// ------------------------------------------------------------ to_char

	@Test
	void numericElementsArePaddedUnlessFillMode() {
		Date x = d("2024-02-05 13:07:09");
		// Fill mode FM drops the leading zeros of DD and MM, and HH12 with AM turns 13:07 into
		// 01:07 with the meridian PM.
		assertEquals("05.02.2024 13:07:09", x.to_char("DD.MM.YYYY HH24:MI:SS").getValue());
		assertEquals("5.2.2024", x.to_char("FMDD.MM.YYYY").getValue());
		assertEquals("01:07 PM", x.to_char("HH12:MI AM").getValue());
	}

	@Test
	void namesFollowLanguageAndCaseOfElement() {
		Date x = d("2024-02-05 00:00:00");
		// Month pads the name to a fixed width, so February gets one trailing blank before the
		// literal space. DY in upper case gives an upper-case abbreviation. fmday gives a
		// lower-case name with the padding removed, and a bare language name without
		// NLS_DATE_LANGUAGE = is accepted too.
		assertEquals("February  05", x.to_char("Month DD", "NLS_DATE_LANGUAGE = AMERICAN").getValue());
		assertEquals("ПН, 05 ФЕВ", x.to_char("DY, DD MON", "NLS_DATE_LANGUAGE = RUSSIAN").getValue());
		assertEquals("понедельник", x.to_char("fmday", "RUSSIAN").getValue());
	}

	@Test
	void quotedTextAndWeekElements() {
		// 30 December 2024 is day 365 of a leap year. It falls in ISO week 01 of ISO year 2025
		// because that week's Thursday, 2 January, is in 2025. Text in double quotes is copied
		// literally, so the quoted Q and IW are not format elements.
		Date x = d("2024-12-30 00:00:00");
		assertEquals("day 365 of 2024, Q4, IW01/IYYY2025",
				x.to_char("\"day\" DDD \"of\" YYYY, \"Q\"Q, \"IW\"IW/\"IYYY\"IYYY").getValue());
	}

	@Test
	void defaultFormatComesFromNlsParameters() {
		// With no model, toVarchar2 uses the default date format, which here gives day.month.year
		// and drops the time.
		assertEquals("05.02.2024", d("2024-02-05 13:07:09").toVarchar2().getValue());
	}

	// ------------------------------------------------------------ text to date

	@Test
	void parseWithFormatModel() {
		assertEquals("2024-02-05 13:07:09", fmt(new Date("05.02.2024 13:07:09", "DD.MM.YYYY HH24:MI:SS")));
		// Slashes in the text parse against the dots of the model, single-digit day and month are
		// accepted, and HH with AM turns 1 PM into 13:00.
		assertEquals("2024-02-05 13:00:00", fmt(new Date("5/2/2024 1 PM", "DD.MM.YYYY HH AM")));
	}

	@Test
	void rrPutsTwoDigitYearNearCurrentCentury() {
		// RR places a two-digit year near the current century: 24 gives 2024 and 75 gives 1975.
		assertEquals("2024-02-05 00:00:00", fmt(new Date("05.02.24", "DD.MM.RR")));
		assertEquals("1975-02-05 00:00:00", fmt(new Date("05.02.75", "DD.MM.RR")));
	}

	@Test
	void parseMonthNamesInDateLanguage() {
		// Month names are parsed in the given language: the Russian full name in lower case and
		// the English abbreviation MAR both give March.
		assertEquals("2024-03-08 00:00:00", fmt(new Date("8 март 2024", "DD MONTH YYYY", "NLS_DATE_LANGUAGE = RUSSIAN")));
		assertEquals("2024-03-08 00:00:00", fmt(new Date("08-MAR-2024", "DD-MON-YYYY", "NLS_DATE_LANGUAGE = AMERICAN")));
	}

	@Test
	void defaultParseAcceptsIsoAndRussianForms() {
		// Without a model, both the ISO year-first form and the day.month.year form are
		// recognised.
		assertEquals("2024-02-05 10:11:12", fmt(new Date("2024-02-05 10:11:12")));
		assertEquals("2024-02-05 00:00:00", fmt(new Date("05.02.2024")));
	}

	@Test
	void badInputRaisesOracleErrors() {
		// Each malformed input has its own code. 30 February gives -1847, and month 13 throws
		// NotAValidMonthException. Text left after the model ends gives -1830, letters where
		// digits are expected give -1858, and an unknown element in a to_char model gives -1821.
		assertEquals(-1847, assertThrows(CoreRuntimeException.class, () -> new Date("30.02.2024", "DD.MM.YYYY")).getErrorCode());
		assertThrows(NotAValidMonthException.class, () -> new Date("05.13.2024", "DD.MM.YYYY"));
		assertEquals(-1830, assertThrows(CoreRuntimeException.class, () -> new Date("05.02.2024 12", "DD.MM.YYYY")).getErrorCode());
		assertEquals(-1858, assertThrows(CoreRuntimeException.class, () -> new Date("ab.02.2024", "DD.MM.YYYY")).getErrorCode());
		assertEquals(-1821, assertThrows(CoreRuntimeException.class, () -> d("2024-02-05 00:00:00").to_char("DD.QQQ.BAD")).getErrorCode());
	}

	@Test
	void emptyTextIsNull() {
		// An empty string parses to a NULL DATE rather than raising an error.
		assertTrue(new Date("", "DD.MM.YYYY").isNull_booleanValue());
	}

	// ------------------------------------------------------------ arithmetic

	@Test
	void addingNumbersCountsDays() {
		Date x = d("2024-02-28 12:00:00");
		// Numbers count days, so 1.5 days from noon on 28 February 2024 crosses the leap day and
		// lands at midnight on 1 March, and 1/24 adds one hour. A seventh of a day is 12342.857
		// seconds, which ends up as 12343 seconds, that is 03:25:43.
		assertEquals("2024-03-01 00:00:00", fmt(x.add(new Number(new BigDecimal("1.5")))));
		assertEquals("2024-02-28 13:00:00", fmt(x.add(new Number(1).divide(24))));
		assertEquals("2024-02-27 12:00:00", fmt(x.subtract(new Number(1))));
		// a DATE keeps whole seconds
		assertEquals("2024-01-01 03:25:43", fmt(d("2024-01-01 00:00:00").add(new Number(1).divide(7))));
	}

	@Test
	void differenceOfDatesIsDays() {
		// Subtracting dates gives days as a number: 36 hours gives 1.5, and an earlier date minus
		// a later one is negative. compareTo is used so that scale does not matter.
		assertEquals(0, new BigDecimal("1.5").compareTo(d("2024-03-02 12:00:00").subtract(d("2024-03-01 00:00:00")).getValue()));
		assertEquals(0, new BigDecimal("-1").compareTo(d("2024-03-01 00:00:00").subtract(d("2024-03-02 00:00:00")).getValue()));
	}

	@Test
	void addMonthsKeepsLastDayOfMonth() {
		// 31 January plus one month is clamped to 29 February 2024. Because 29 February is the
		// last day of its month, adding a month moves it to 31 March. The fraction of -1.7 is
		// dropped, so 15 March goes back to 15 February, and the time of day is kept.
		assertEquals("2024-02-29 10:00:00", fmt(d("2024-01-31 10:00:00").add_months(new Number(1))));
		assertEquals("2024-03-31 00:00:00", fmt(d("2024-02-29 00:00:00").add_months(new Number(1))));
		assertEquals("2024-02-15 00:00:00", fmt(d("2024-03-15 00:00:00").add_months(new Number(new BigDecimal("-1.7")))));
	}

	@Test
	void monthsBetween() {
		// The same day of month gives a whole number with the time ignored, so 15 March against 15
		// January 10:00 gives exactly 2. Two month-end days also give a whole 1. Otherwise the day
		// difference is divided by 31, giving 15/31, which is compared at ten decimals.
		assertEquals(0, new BigDecimal(2).compareTo(d("2024-03-15 00:00:00").months_between(d("2024-01-15 10:00:00")).getValue()));
		assertEquals(0, new BigDecimal(1).compareTo(d("2024-02-29 00:00:00").months_between(d("2024-01-31 00:00:00")).getValue()));
		BigDecimal part = d("2024-03-16 00:00:00").months_between(d("2024-03-01 00:00:00")).getValue();
		assertEquals(0, new BigDecimal(15).divide(new BigDecimal(31), 10, java.math.RoundingMode.HALF_UP)
				.compareTo(part.setScale(10, java.math.RoundingMode.HALF_UP)));
	}

	@Test
	void nextAndLastDay() {
		// next_day takes a day name in Russian or an English abbreviation and keeps the time.
		// Friday after Monday 5 February is the 9th, and MON on a Monday gives the following
		// Monday rather than the same day. last_day of February 2024 is the 29th.
		Date x = d("2024-02-05 08:30:00"); // Monday
		assertEquals("2024-02-09 08:30:00", fmt(x.next_day(new Varchar2("ПЯТНИЦА"))));
		assertEquals("2024-02-12 08:30:00", fmt(x.next_day("MON")));
		assertEquals("2024-02-29 08:30:00", fmt(x.last_day()));
	}

	// ------------------------------------------------------------ NULL and comparison

	@Test
	void nullPropagates() {
		// A NULL on either side, whether a NULL DATE or a NULL Number, gives a NULL result from
		// arithmetic, to_char and trunc.
		Date n = new Date();
		assertTrue(n.add(new Number(1)).isNull_booleanValue());
		assertTrue(d("2024-01-01 00:00:00").add(new Number()).isNull_booleanValue());
		assertTrue(n.subtract(d("2024-01-01 00:00:00")).isNull_booleanValue());
		assertTrue(n.to_char("DD").isNull_booleanValue());
		assertTrue(n.trunc().isNull_booleanValue());
	}

	@Test
	void comparisonIsThreeValued() {
		Date a = d("2024-01-01 00:00:00");
		Date b = d("2024-01-02 00:00:00");
		// Comparing with NULL gives NULL. a between a and NULL is NULL because the upper test
		// cannot be settled. b between a and a is false because b lies above the known upper
		// bound.
		assertTrue(a.lt(b).booleanValue());
		assertFalse(a.ge(b).booleanValue());
		assertTrue(a.ne(b).booleanValue());
		assertTrue(a.eq(new Date()).isNull_booleanValue());
		assertTrue(a.between(a, new Date()).isNull_booleanValue());
		assertFalse(b.between(a, a).booleanValue());
	}

	@Test
	void inListWithNullElement() {
		Date a = d("2024-01-01 00:00:00");
		// A match anywhere in the list gives true; with no match the result is NULL if the list
		// holds a NULL, and false otherwise.
		assertTrue(a.in(new Date[] { new Date(), d("2024-01-01 00:00:00") }).booleanValue());
		assertTrue(a.in(new Date[] { new Date(), d("2024-01-02 00:00:00") }).isNull_booleanValue());
		assertFalse(a.in(new Date[] { d("2024-01-02 00:00:00") }).booleanValue());
	}

	@Test
	void sortOrderPutsNullLast() {
		// For sorting, compareTo places a NULL DATE after a set value and treats two NULLs as
		// equal.
		assertTrue(new Date().compareTo(d("2024-01-01 00:00:00")) > 0);
		assertTrue(d("2024-01-01 00:00:00").compareTo(new Date()) < 0);
		assertEquals(0, new Date().compareTo(new Date()));
	}

	// ------------------------------------------------------------ TRUNC / ROUND

	@Test
	void truncUnits() {
		// Q truncates to the first day of the quarter, 1 July. IW and D both go back to Monday 19
		// August under the settings in effect. An unknown unit gives the same -1821 as a bad
		// to_char element.
		Date x = d("2024-08-21 13:47:31"); // Wednesday
		assertEquals("2024-08-21 00:00:00", fmt(x.trunc()));
		assertEquals("2024-01-01 00:00:00", fmt(x.trunc("YYYY")));
		assertEquals("2024-07-01 00:00:00", fmt(x.trunc("Q")));
		assertEquals("2024-08-01 00:00:00", fmt(x.trunc("MM")));
		assertEquals("2024-08-19 00:00:00", fmt(x.trunc("IW")));
		assertEquals("2024-08-19 00:00:00", fmt(x.trunc("D")));
		assertEquals("2024-08-21 13:00:00", fmt(x.trunc("HH24")));
		assertEquals("2024-08-21 13:47:00", fmt(x.trunc("MI")));
		assertEquals(-1821, assertThrows(CoreRuntimeException.class, () -> x.trunc("XX")).getErrorCode());
	}

	@Test
	void roundUnits() {
		// ROUND goes up at the midpoint: noon rounds to the next day while 11:59:59 rounds down,
		// 16 August rounds to September, 1 July rounds to the next year, and 13:30 rounds to
		// 14:00.
		assertEquals("2024-08-22 00:00:00", fmt(d("2024-08-21 12:00:00").round("DD")));
		assertEquals("2024-08-21 00:00:00", fmt(d("2024-08-21 11:59:59").round("DD")));
		assertEquals("2024-09-01 00:00:00", fmt(d("2024-08-16 00:00:00").round("MM")));
		assertEquals("2025-01-01 00:00:00", fmt(d("2024-07-01 00:00:00").round("YYYY")));
		assertEquals("2024-08-21 14:00:00", fmt(d("2024-08-21 13:30:00").round("HH")));
	}
}
