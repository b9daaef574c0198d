/*
 * Holds one nullable Timestamp and implements PL/SQL DATE arithmetic, TRUNC and ROUND,
 * three-valued comparison, and conversion to and from text. Every calculation reads the value
 * through local(), which converts it to a LocalDateTime in the JVM default zone, and returns a new
 * Date built through of(); only assign and the constructors set the field. Text conversion goes
 * through a single tokenizer that both format() and parse() use. Each takes a Lang chosen by
 * language(), which reads session parameters through nls() and a lazily cached NlsService. A NULL
 * operand returns the matching Null.toDate(), toNumber() or toVarchar2() result before any
 * conversion.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.fentetec.platform.core.runtime.DefaultNlsParameters;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.HourMustBeBetweenException;
import ru.fentetec.platform.core.runtime.exception.MinutesMustBeBetweenException;
import ru.fentetec.platform.core.runtime.exception.NotAValidMonthException;
import ru.fentetec.platform.core.runtime.exception.SecondsMustBeBetweenException;
import ru.fentetec.platform.core.runtime.service.NlsService;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

/**
 * Значение PL/SQL типа DATE (и TIMESTAMP, для которого хранятся доли секунды).
 * <p>
 * A null value is SQL NULL: arithmetic with it gives NULL and comparison operators return the
 * three-valued Boolean NULL. Number operands count days (date + 1/24 is one hour later), the
 * difference of two dates is a Number of days. Text conversion uses Oracle format models (DD, MM,
 * YYYY, RR, MON, MONTH, DY, DAY, HH24, HH12, MI, SS, FF, AM ...) in the date language given by
 * the nlsparams ("NLS_DATE_LANGUAGE = RUSSIAN") or by the session NLS parameters.
 */
public class Date implements Comparable<Date>, Element<Date>, Serializable, Clonable<Date>, Nullable, TableKey<Date> {

	private static final long serialVersionUID = 1L;

	private static final long MS_PER_DAY = 86_400_000L;

	/** Юлианский день 1 января 1970 г. (формат J) */
	private static final long JULIAN_EPOCH = 2_440_588L;

	/**
	 * The only state. null means SQL NULL; nanos carry the fraction of a second, and zero nanos
	 * makes add(Number) treat the value as a plain DATE.
	 */
	private Timestamp value;

	public Date() {
	}

	/**
	 * A null argument leaves the value NULL rather than failing; otherwise assign copies the
	 * Timestamp, so the two Dates share no mutable object.
	 */
	public Date(Date other) {
		this();
		if (other != null)
			assign(other);
	}

	/**
	 * Also takes java.sql.Timestamp and java.sql.Date; the value is copied.
	 */
	public Date(java.util.Date value) {
		this();
		assign(value);
	}

	/**
	 * Text in one of the default forms: YYYY-MM-DD[ HH24:MI:SS[.FF]], DD.MM.YYYY[ HH24:MI:SS] or
	 * the session NLS_DATE_FORMAT. Null or empty text gives NULL.
	 */
	public Date(String value) {
		this();
		// Blank but non-empty text also gives NULL here, because parseDefault trims before it
		// tests for emptiness.
		assign(parseDefault(value));
	}

	public Date(String value, String format) {
		this(value, format, null);
	}

	/**
	 * Text read with the format model; nlsparams may name the date language.
	 */
	public Date(String value, String format, String nlsparams) {
		this();
		// Empty text leaves the value NULL. An empty format falls back to the default forms and
		// ignores nlsparams; otherwise parse uses the format in the language taken from nlsparams.
		if (value != null && !value.isEmpty()) {
			if (format == null || format.isEmpty()) {
				assign(parseDefault(value));
			} else {
				assign(parse(value, format, language(nlsparams)));
			}
		}
	}

	// ------------------------------------------------------------------ value

	public Timestamp getValue() {
		return value;
	}

	@Override
	public Boolean isNull() {
		return Boolean.valueOf(value == null);
	}

	@Override
	public boolean isNull_booleanValue() {
		return value == null;
	}

	public void assign(Date other) {
		this.value = (other == null || other.value == null) ? null : copyOf(other.value);
	}

	public void assign(java.util.Date other) {
		this.value = other == null ? null : copyOf(other);
	}

	@Override
	public Date copy() {
		return new Date(this);
	}

	@Override
	public Date getKeyValue() {
		return this;
	}

	private static Timestamp copyOf(java.util.Date d) {
		// new Timestamp(millis) keeps only millisecond precision, so the nanos of a Timestamp
		// source are copied back to keep micro- and nanoseconds; a plain java.util.Date has none
		// to copy.
		Timestamp t = new Timestamp(d.getTime());
		if (d instanceof Timestamp) {
			t.setNanos(((Timestamp) d).getNanos());
		}
		return t;
	}

	private LocalDateTime local() {
		// Requires a non-null value; every caller either checks value first or works on a result
		// of trunc or of(), which is never NULL.
		return value.toLocalDateTime();
	}

	private static Date of(LocalDateTime ldt) {
		return new Date(Timestamp.valueOf(ldt));
	}

	// ------------------------------------------------------------------ arithmetic

	/**
	 * date + n days. A DATE (no fraction of a second) stays a DATE: the result is rounded to the
	 * second, so date + 1/7 gives 03:25:43, not 03:25:42.857.
	 */
	public Date add(Number days) {
		if (value == null || days == null || days.isNull_booleanValue()) {
			return Null.toDate();
		}
		// Days are scaled to milliseconds exactly in BigDecimal before any rounding, so fractions
		// such as 1/24 lose nothing until the rounding step.
		BigDecimal ms = days.getValue().multiply(BigDecimal.valueOf(MS_PER_DAY));
		// Zero nanos is taken as a plain DATE, so the shift is rounded to whole seconds. For
		// example, 1/7 day is 12342857.14 ms; divided by 1000 and rounded half-up this is 12343 s,
		// which is 03:25:43. A TIMESTAMP whose fraction happens to be zero is rounded the same
		// way.
		if (value.getNanos() == 0) {
			ms = ms.divide(BigDecimal.valueOf(1000L), 0, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(1000L));
		} else {
			ms = ms.setScale(0, RoundingMode.HALF_UP);
		}
		return plusMillis(ms.longValue());
	}

	public Date add(int days) {
		return add(new Number(days));
	}

	public Date add(double days) {
		return add(new Number(days));
	}

	public Date add(Dsinterval interval) {
		if (value == null || interval == null || interval.isNull_booleanValue()) {
			return Null.toDate();
		}
		// Day, hour, minute and second are folded into one count and the sign is applied once at
		// the end, so the fields are used as magnitudes. getMilliseconds() is scaled by 1e9 and
		// rounded into nanoseconds.
		long secs = ((interval.getDay() * 24L + interval.getHour()) * 60L + interval.getMinute()) * 60L
				+ interval.getSeconds();
		long nanos = secs * 1_000_000_000L + Math.round(interval.getMilliseconds() * 1_000_000_000d);
		LocalDateTime r = local().plusNanos(interval.getSign() < 0 ? -nanos : nanos);
		return of(r);
	}

	/**
	 * date + year-month interval: the day of month is kept and cut to the last day of a shorter
	 * month.
	 */
	public Date add(Yminterval interval) {
		if (value == null || interval == null || interval.isNull_booleanValue()) {
			return Null.toDate();
		}
		// plusMonths clamps the day to the end of a shorter month; for example, January 31 plus
		// one month gives February 28 or 29.
		long months = interval.getYear() * 12L + interval.getMonth();
		return of(local().plusMonths(interval.getSign() < 0 ? -months : months));
	}

	/**
	 * date1 - date2: days as a Number, with the fraction of a day.
	 */
	public Number subtract(Date other) {
		if (value == null || other == null || other.value == null) {
			return Null.toNumber();
		}
		// The difference is taken in whole milliseconds, so sub-millisecond nanos are dropped; 36
		// hours apart gives 129600000 / 86400000 = 1.5 days.
		long diff = ChronoUnit.MILLIS.between(other.local(), local());
		return new Number(diff).divide(new Number(MS_PER_DAY));
	}

	public Date subtract(Number days) {
		if (days == null || days.isNull_booleanValue()) {
			return Null.toDate();
		}
		// Delegates to add with Number.minus(days), so subtraction follows the same DATE rounding
		// rule as add.
		return add(Number.minus(days));
	}

	public Date subtract(int days) {
		return add(new Number(-days));
	}

	public Date subtract(Dsinterval interval) {
		if (interval == null || interval.isNull_booleanValue()) {
			return Null.toDate();
		}
		Dsinterval neg = new Dsinterval(interval);
		neg.signChange();
		return add(neg);
	}

	public Date subtract(Yminterval interval) {
		if (value == null || interval == null || interval.isNull_booleanValue()) {
			return Null.toDate();
		}
		long months = interval.getYear() * 12L + interval.getMonth();
		// The sign test is the reverse of add(Yminterval), so a negative interval moves the date
		// forward.
		return of(local().plusMonths(interval.getSign() < 0 ? months : -months));
	}

	private Date plusMillis(long ms) {
		Timestamp t = new Timestamp(value.getTime() + ms);
		// Rebuilds nanos from the new millisecond part plus the sub-millisecond nanos of the
		// original value, so a shift of whole milliseconds keeps the original micro- and
		// nanoseconds. floorMod keeps the millisecond part non-negative for times before 1970.
		t.setNanos((int) Math.floorMod(t.getTime(), 1000L) * 1_000_000 + value.getNanos() % 1_000_000);
		return new Date(t);
	}

	/**
	 * ADD_MONTHS: n is truncated to an integer; when the date is the last day of its month, or the
	 * target month is shorter, the result is the last day of the target month. The time is kept.
	 */
	public Date add_months(Number n) {
		if (value == null || n == null || n.isNull_booleanValue()) {
			return Null.toDate();
		}
		LocalDateTime d = local();
		// n is cut toward zero, so 1.9 adds one month and -1.9 subtracts one.
		long months = n.getValue().setScale(0, RoundingMode.DOWN).longValue();
		LocalDateTime r = d.plusMonths(months);
		// From the last day of a month the result is moved to the last day of the target month.
		// For example, February 28 2023 plus 1 gives March 31, where plusMonths alone would give
		// March 28.
		if (d.getDayOfMonth() == d.toLocalDate().lengthOfMonth()) {
			r = r.with(TemporalAdjusters.lastDayOfMonth());
		}
		return of(r);
	}

	public Date add_months(int n) {
		return add_months(new Number(n));
	}

	/**
	 * MONTHS_BETWEEN(this, other): whole months when both dates have the same day of month or are
	 * both the last day of their months; otherwise the rest is counted in 31-day months, time
	 * included.
	 */
	public Number months_between(Date other) {
		if (value == null || other == null || other.value == null) {
			return Null.toNumber();
		}
		LocalDateTime a = local();
		LocalDateTime b = other.local();
		// Counts months from the year and month alone; the days and time are added below only when
		// the days of month differ.
		long months = (a.getYear() - b.getYear()) * 12L + (a.getMonthValue() - b.getMonthValue());
		boolean lastA = a.getDayOfMonth() == a.toLocalDate().lengthOfMonth();
		boolean lastB = b.getDayOfMonth() == b.toLocalDate().lengthOfMonth();
		if (a.getDayOfMonth() == b.getDayOfMonth() || (lastA && lastB)) {
			return new Number(months);
		}
		// Each side becomes milliseconds since the start of its month. For a = March 15 and b =
		// January 31 of the same year: months = 2, msA - msB = -16 days, and -16/31 gives about
		// 1.4839.
		long msA = (a.getDayOfMonth() - 1) * MS_PER_DAY + a.toLocalTime().toNanoOfDay() / 1_000_000L;
		long msB = (b.getDayOfMonth() - 1) * MS_PER_DAY + b.toLocalTime().toNanoOfDay() / 1_000_000L;
		return new Number(months).add(new Number(msA - msB).divide(new Number(31L * MS_PER_DAY)));
	}

	/**
	 * NEXT_DAY: the first later date that falls on the named day of the week (full or short
	 * name in the date language, or the English name); the time is kept.
	 */
	public Date next_day(Varchar2 dayName) {
		if (value == null || dayName == null || dayName.isNull_booleanValue()) {
			return Null.toDate();
		}
		return next_day(dayName.getValue());
	}

	public Date next_day(String dayName) {
		if (value == null || dayName == null || dayName.isEmpty()) {
			return Null.toDate();
		}
		// Names are matched in the session date language and then in English, and an unknown name
		// raises -1846. TemporalAdjusters.next is strictly later, so asking for MONDAY on a Monday
		// moves a week on.
		DayOfWeek dow = dayOfWeek(dayName.trim(), language(null));
		return of(local().with(TemporalAdjusters.next(dow)));
	}

	/**
	 * LAST_DAY: the last day of the month, time kept.
	 */
	public Date last_day() {
		if (value == null) {
			return Null.toDate();
		}
		return of(local().with(TemporalAdjusters.lastDayOfMonth()));
	}

	// ------------------------------------------------------------------ TRUNC / ROUND

	public Date trunc() {
		return trunc("DD");
	}

	public Date trunc(Varchar2 fmt) {
		// A NULL format gives NULL even when the date itself is not NULL.
		if (fmt == null || fmt.isNull_booleanValue()) {
			return Null.toDate();
		}
		return trunc(fmt.getValue());
	}

	/**
	 * TRUNC(date, fmt): CC, YYYY/YEAR/YY/Y, IYYY, Q, MONTH/MON/MM/RM, WW, IW, W, DDD/DD/J,
	 * DAY/DY/D, HH/HH12/HH24, MI. An unknown unit raises ORA-01821.
	 */
	public Date trunc(String fmt) {
		if (value == null || fmt == null) {
			return Null.toDate();
		}
		LocalDateTime d = local();
		LocalDate day = d.toLocalDate();
		switch (unit(fmt)) {
		case CENTURY:
			return of(LocalDate.of(centuryStart(d.getYear()), 1, 1).atStartOfDay());
		case YEAR:
			return of(day.withDayOfYear(1).atStartOfDay());
		case ISO_YEAR:
			return of(isoYearStart(day).atStartOfDay());
		case QUARTER:
			// Quarter start month: for August, (8-1)/3*3+1 = 7, which gives July 1.
			return of(LocalDate.of(d.getYear(), (d.getMonthValue() - 1) / 3 * 3 + 1, 1).atStartOfDay());
		case MONTH:
			return of(day.withDayOfMonth(1).atStartOfDay());
		case WEEK_OF_YEAR:
			// WW weeks are counted from January 1, not from a weekday: day of year 10 steps back
			// (9 % 7) = 2 days to January 8.
			return of(day.minusDays((day.getDayOfYear() - 1) % 7).atStartOfDay());
		case ISO_WEEK:
			return of(day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay());
		case WEEK_OF_MONTH:
			// W works the same way inside the month: the 10th steps back to the 8th.
			return of(day.minusDays((day.getDayOfMonth() - 1) % 7).atStartOfDay());
		case DAY:
			return of(day.atStartOfDay());
		case START_OF_WEEK:
			// The week start comes from the session language: Monday for RUSSIAN, Sunday for
			// AMERICAN.
			return of(day.with(TemporalAdjusters.previousOrSame(firstDayOfWeek(language(null)))).atStartOfDay());
		case HOUR:
			return of(d.truncatedTo(ChronoUnit.HOURS));
		case MINUTE:
			return of(d.truncatedTo(ChronoUnit.MINUTES));
		default:
			throw formatNotRecognized(fmt);
		}
	}

	public Date round() {
		return round("DD");
	}

	public Date round(Varchar2 fmt) {
		if (fmt == null || fmt.isNull_booleanValue()) {
			return Null.toDate();
		}
		return round(fmt.getValue());
	}

	/**
	 * ROUND(date, fmt): a year rounds up from July 1, a quarter from the 16th day of its second
	 * month, a month from the 16th, a day from noon, an hour from minute 30, a minute from second
	 * 30; weeks round to the nearer start.
	 */
	public Date round(String fmt) {
		if (value == null || fmt == null) {
			return Null.toDate();
		}
		LocalDateTime d = local();
		Unit u = unit(fmt);
		// trunc supplies the lower bound and raises -1821 for an unknown format before the switch,
		// so the default branch below only sees MINUTE.
		Date lower = trunc(fmt);
		LocalDateTime lo = lower.local();
		LocalDateTime hi;
		LocalDateTime mid;
		switch (u) {
		case CENTURY:
			hi = lo.plusYears(100);
			mid = lo.plusYears(50);
			break;
		case YEAR:
			hi = lo.plusYears(1);
			// lo is January 1 here, so withMonth(7) is July 1.
			mid = lo.withMonth(7);
			break;
		case ISO_YEAR:
			// Sixty weeks from an ISO year start always lands inside the next ISO year, because
			// those years have 52 or 53 weeks; isoYearStart then gives that year's first Monday.
			hi = isoYearStart(lo.toLocalDate().plusWeeks(60)).atStartOfDay();
			mid = lo.plusMonths(6);
			break;
		case QUARTER:
			hi = lo.plusMonths(3);
			// For the third quarter, lo is July 1 and mid is August 16.
			mid = lo.plusMonths(1).withDayOfMonth(16);
			break;
		case MONTH:
			hi = lo.plusMonths(1);
			mid = lo.withDayOfMonth(16);
			break;
		case WEEK_OF_YEAR:
		case ISO_WEEK:
		case WEEK_OF_MONTH:
		case START_OF_WEEK:
			hi = lo.plusDays(7);
			// 84 hours is half of a seven-day week.
			mid = lo.plusHours(84);
			break;
		case DAY:
			hi = lo.plusDays(1);
			mid = lo.plusHours(12);
			break;
		case HOUR:
			hi = lo.plusHours(1);
			mid = lo.plusMinutes(30);
			break;
		default: // MINUTE
			hi = lo.plusMinutes(1);
			mid = lo.plusSeconds(30);
			break;
		}
		// A value exactly at the midpoint rounds up; for example, 12:00:00 with DD gives the next
		// day.
		return d.isBefore(mid) ? lower : of(hi);
	}

	private enum Unit {
		CENTURY, YEAR, ISO_YEAR, QUARTER, MONTH, WEEK_OF_YEAR, ISO_WEEK, WEEK_OF_MONTH, DAY, START_OF_WEEK, HOUR, MINUTE, UNKNOWN
	}

	private static Unit unit(String fmt) {
		// Matching ignores case and surrounding spaces; anything unmatched gives UNKNOWN, which
		// trunc turns into -1821.
		switch (fmt.trim().toUpperCase(Locale.ROOT)) {
		case "CC":
		case "SCC":
			return Unit.CENTURY;
		case "SYYYY":
		case "YYYY":
		case "YEAR":
		case "SYEAR":
		case "YYY":
		case "YY":
		case "Y":
		case "RRRR":
		case "RR":
			return Unit.YEAR;
		case "IYYY":
		case "IYY":
		case "IY":
		case "I":
			return Unit.ISO_YEAR;
		case "Q":
			return Unit.QUARTER;
		case "MONTH":
		case "MON":
		case "MM":
		case "RM":
			return Unit.MONTH;
		case "WW":
			return Unit.WEEK_OF_YEAR;
		case "IW":
			return Unit.ISO_WEEK;
		case "W":
			return Unit.WEEK_OF_MONTH;
		case "DDD":
		case "DD":
		case "J":
			return Unit.DAY;
		case "DAY":
		case "DY":
		case "D":
			return Unit.START_OF_WEEK;
		case "HH":
		case "HH12":
		case "HH24":
			return Unit.HOUR;
		case "MI":
			return Unit.MINUTE;
		default:
			return Unit.UNKNOWN;
		}
	}

	private static int centuryStart(int year) {
		// Centuries start in year ...01: 2000 gives 1901 and 2001 gives 2001.
		return (year - 1) / 100 * 100 + 1;
	}

	private static LocalDate isoYearStart(LocalDate d) {
		// An ISO year starts on the Monday on or before January 4. January 1 2021 belongs to ISO
		// year 2020, which started on December 30 2019.
		int isoYear = d.get(IsoFields.WEEK_BASED_YEAR);
		return LocalDate.of(isoYear, 1, 4).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
	}

	// ------------------------------------------------------------------ comparison

	public Boolean eq(Date other) {
		// cmp returns null when either side is NULL, and that becomes the three-valued
		// Boolean.NULL instead of TRUE or FALSE.
		return cmp(other) == null ? Boolean.NULL : Boolean.valueOf(cmp(other) == 0);
	}

	public Boolean ne(Date other) {
		return cmp(other) == null ? Boolean.NULL : Boolean.valueOf(cmp(other) != 0);
	}

	public Boolean lt(Date other) {
		return cmp(other) == null ? Boolean.NULL : Boolean.valueOf(cmp(other) < 0);
	}

	public Boolean le(Date other) {
		return cmp(other) == null ? Boolean.NULL : Boolean.valueOf(cmp(other) <= 0);
	}

	public Boolean gt(Date other) {
		return cmp(other) == null ? Boolean.NULL : Boolean.valueOf(cmp(other) > 0);
	}

	public Boolean ge(Date other) {
		return cmp(other) == null ? Boolean.NULL : Boolean.valueOf(cmp(other) >= 0);
	}

	/**
	 * BETWEEN low AND high: NULL when a needed operand is NULL, as ge(low) AND le(high).
	 */
	public Boolean between(Date low, Date high) {
		return ge(low).and(le(high));
	}

	@Override
	public Boolean in(Date[] list) {
		// An empty list gives NULL. A NULL entry does not stop the search, so a later match still
		// gives TRUE; only when nothing matches does a NULL entry turn FALSE into NULL.
		// Timestamp.equals also compares nanos.
		if (value == null || list == null || list.length == 0)
			return Boolean.NULL;
		boolean sawNull = false;
		for (Date other : list) {
			if (other == null || other.value == null) {
				sawNull = true;
			} else if (value.equals(other.value)) {
				return Boolean.TRUE;
			}
		}
		return sawNull ? Boolean.NULL : Boolean.FALSE;
	}

	private Integer cmp(Date other) {
		if (value == null || other == null || other.value == null)
			return null;
		return value.compareTo(other.value);
	}

	/**
	 * Sort order: NULL after every date, as in ORDER BY ... NULLS LAST.
	 */
	@Override
	public int compareTo(Date other) {
		boolean a = value == null;
		boolean b = other == null || other.value == null;
		// Two NULLs compare equal, and a NULL is greater than any date.
		if (a || b)
			return a == b ? 0 : (a ? 1 : -1);
		return value.compareTo(other.value);
	}

	/**
	 * Two NULL dates are equal here (unlike eq, which gives NULL).
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Date))
			return false;
		Date other = (Date) o;
		// Compares full Timestamps including nanos, consistent with hashCode below.
		return value == null ? other.value == null : value.equals(other.value);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	// ------------------------------------------------------------------ conversion to text

	/**
	 * Text in the session NLS_DATE_FORMAT; NULL gives NULL.
	 */
	public Varchar2 toVarchar2() {
		return to_char();
	}

	public Varchar2 to_char() {
		// The format comes from nls(), so the text depends on the session settings or on the
		// built-in defaults.
		return to_char(nls("NLS_DATE_FORMAT"));
	}

	public Varchar2 to_char(Varchar2 fmt) {
		if (fmt == null || fmt.isNull_booleanValue()) {
			return Null.toVarchar2();
		}
		return to_char(fmt.getValue());
	}

	public Varchar2 to_char(String fmt) {
		return to_char(fmt, (String) null);
	}

	public Varchar2 to_char(Varchar2 fmt, Varchar2 nlsparams) {
		if (fmt == null || fmt.isNull_booleanValue()) {
			return Null.toVarchar2();
		}
		// A null nlsparams reaches language() as null, which selects the session date language.
		return to_char(fmt.getValue(), nlsparams == null ? null : nlsparams.getValue());
	}

	/**
	 * nlsparams is "NLS_DATE_LANGUAGE = X" or just the language name; null or empty means the
	 * session date language.
	 */
	public Varchar2 to_char(String fmt, String nlsparams) {
		if (value == null || fmt == null) {
			return Null.toVarchar2();
		}
		// nanos are passed separately for the FF elements.
		return new Varchar2(format(local(), value.getNanos(), fmt, language(nlsparams)));
	}

	/**
	 * Text in the session NLS_DATE_FORMAT; "" for NULL.
	 */
	@Override
	public String toString() {
		return value == null ? "" : format(local(), value.getNanos(), nls("NLS_DATE_FORMAT"), language(null));
	}

	// ------------------------------------------------------------------ NLS

	/** Язык дат: русский или американский */
	enum Lang {
		/**
		 * Both tables list weekdays with Monday first to match DayOfWeek numbering, so index i is
		 * DayOfWeek.of(i + 1); firstDay affects only the D element and trunc by week.
		 */
		RUSSIAN(new String[] { "ЯНВАРЬ", "ФЕВРАЛЬ", "МАРТ", "АПРЕЛЬ", "МАЙ", "ИЮНЬ", "ИЮЛЬ", "АВГУСТ", "СЕНТЯБРЬ",
				"ОКТЯБРЬ", "НОЯБРЬ", "ДЕКАБРЬ" },
				new String[] { "ЯНВ", "ФЕВ", "МАР", "АПР", "МАЙ", "ИЮН", "ИЮЛ", "АВГ", "СЕН", "ОКТ", "НОЯ", "ДЕК" },
				new String[] { "ПОНЕДЕЛЬНИК", "ВТОРНИК", "СРЕДА", "ЧЕТВЕРГ", "ПЯТНИЦА", "СУББОТА", "ВОСКРЕСЕНЬЕ" },
				new String[] { "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС" }, DayOfWeek.MONDAY),
		AMERICAN(new String[] { "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER",
				"OCTOBER", "NOVEMBER", "DECEMBER" },
				new String[] { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" },
				new String[] { "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY" },
				new String[] { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" }, DayOfWeek.SUNDAY);

		final String[] months;
		final String[] monthsShort;
		final String[] days;
		final String[] daysShort;
		final DayOfWeek firstDay;
		final int monthWidth;
		final int dayWidth;

		Lang(String[] months, String[] monthsShort, String[] days, String[] daysShort, DayOfWeek firstDay) {
			this.months = months;
			this.monthsShort = monthsShort;
			this.days = days;
			this.daysShort = daysShort;
			this.firstDay = firstDay;
			// MONTH and DAY are padded with spaces to these widths unless FM is on; in AMERICAN,
			// MAY becomes MAY followed by six spaces, because SEPTEMBER has nine letters.
			this.monthWidth = maxLen(months);
			this.dayWidth = maxLen(days);
		}

		private static int maxLen(String[] a) {
			int m = 0;
			for (String s : a)
				m = Math.max(m, s.length());
			return m;
		}
	}

	/**
	 * Cached after the first lookup and never cleared, so a service that appears later is not
	 * picked up. Two threads may look it up at the same time; the last write wins.
	 */
	private static volatile NlsService nlsService;

	/**
	 * Session NLS parameter through the NlsService plug-in; the built-in defaults when there is no
	 * plug-in, no session or no value.
	 */
	static String nls(String name) {
		String v = null;
		try {
			NlsService s = nlsService;
			if (s == null) {
				// When ServiceUtils finds no service, the built-in default implementation is used
				// and cached.
				s = ServiceUtils.lookup(NlsService.class, null, false);
				if (s == null) {
					s = new NlsService.DefaultNlsServiceImpl();
				}
				nlsService = s;
			}
			// A RuntimeException from the lookup or from the service is swallowed, and the
			// defaults below are used.
			v = s.getNlsParameter(name);
		} catch (RuntimeException e) {
			// no session context: defaults below
		}
		return v != null ? v : DefaultNlsParameters.getInstance().getParams(name);
	}

	static Lang language(String nlsparams) {
		String lang;
		// Blank nlsparams means the session NLS_DATE_LANGUAGE, then NLS_LANGUAGE. Text naming
		// NLS_DATE_LANGUAGE goes to StringLibrary.getDateNLS, where a result of 1 selects RUSSIAN.
		// Any other text is taken as the language name itself.
		if (nlsparams == null || nlsparams.trim().isEmpty()) {
			lang = nls("NLS_DATE_LANGUAGE");
			if (lang == null)
				lang = nls("NLS_LANGUAGE");
		} else if (nlsparams.toUpperCase(Locale.ROOT).contains("NLS_DATE_LANGUAGE")) {
			return StringLibrary.getDateNLS(nlsparams) == 1 ? Lang.RUSSIAN : Lang.AMERICAN;
		} else {
			lang = nlsparams;
		}
		lang = lang == null ? "" : lang.replace("'", "").trim().toUpperCase(Locale.ROOT);
		// Quotes are stripped and case is ignored. Only names starting with RUS select Russian, so
		// 'russian' gives RUSSIAN while GERMAN, empty text or null gives AMERICAN.
		return lang.startsWith("RUS") ? Lang.RUSSIAN : Lang.AMERICAN;
	}

	private static DayOfWeek firstDayOfWeek(Lang lang) {
		return lang.firstDay;
	}

	private static DayOfWeek dayOfWeek(String name, Lang lang) {
		String n = name.toUpperCase(Locale.ROOT);
		// The requested language is tried first, then English, so English names work in any
		// session.
		for (Lang l : new Lang[] { lang, Lang.AMERICAN }) {
			for (int i = 0; i < 7; i++) {
				if (l.days[i].equals(n) || l.daysShort[i].equals(n)) {
					return DayOfWeek.of(i + 1);
				}
			}
		}
		throw new CoreRuntimeException("not_a_valid_day_of_the_week", -1846, "неверно задан день недели");
	}

	// ------------------------------------------------------------------ format model

	/** Элементы формата даты; при разборе длинные проверяются раньше коротких (IW раньше I) */
	private static final String[] ELEMENTS = sortedByLength(new String[] { "SYYYY", "YYYY", "Y,YYY", "IYYY", "RRRR", "SYEAR", "YEAR", "YYY", "IYY",
			"YY", "IY", "RR", "Y", "I", "MONTH", "MON", "MM", "RM", "DDD", "DD", "DAY", "DY", "D", "HH24", "HH12",
			"HH", "MI", "SSSSS", "SS", "FF1", "FF2", "FF3", "FF4", "FF5", "FF6", "FF7", "FF8", "FF9", "FF", "A.M.",
			"P.M.", "AM", "PM", "SCC", "CC", "Q", "WW", "IW", "W", "J", "X", "TZH", "TZM", "FM", "FX" });

	/**
	 * Arrays.sort on objects is stable, so this sorts by length, longest first, and keeps the
	 * listed order among equal lengths. tokenize depends on this: if HH came before HH24, HH24
	 * would be read as HH and leave 24 unmatched.
	 */
	private static String[] sortedByLength(String[] a) {
		String[] r = a.clone();
		java.util.Arrays.sort(r, (x, y) -> y.length() - x.length());
		return r;
	}

	/**
	 * Copied as literals on output; without FX, on input any run of these characters matches any
	 * single one in the model.
	 */
	private static final String PUNCTUATION = "-/,.;: ";

	private static final class Token {
		final String element; // upper-case element, or null for literal text
		final String text; // the element as written, or the literal

		Token(String element, String text) {
			this.element = element;
			this.text = text;
		}
	}

	/**
	 * Works left to right. Quoted text becomes one literal without its quotes, and each
	 * punctuation character becomes its own literal. Otherwise the first, and so longest, element
	 * that prefixes the rest is taken, compared case-insensitively while the token keeps the
	 * written case for caseAs. Any other character, or an unclosed quote, raises -1821.
	 */
	private static List<Token> tokenize(String fmt) {
		List<Token> tokens = new ArrayList<Token>();
		int i = 0;
		next: while (i < fmt.length()) {
			char c = fmt.charAt(i);
			if (c == '"') {
				int end = fmt.indexOf('"', i + 1);
				if (end < 0)
					throw formatNotRecognized(fmt);
				tokens.add(new Token(null, fmt.substring(i + 1, end)));
				i = end + 1;
				continue;
			}
			if (PUNCTUATION.indexOf(c) >= 0) {
				tokens.add(new Token(null, String.valueOf(c)));
				i++;
				continue;
			}
			String rest = fmt.substring(i).toUpperCase(Locale.ROOT);
			for (String e : ELEMENTS) {
				if (rest.startsWith(e)) {
					tokens.add(new Token(e, fmt.substring(i, i + e.length())));
					i += e.length();
					continue next;
				}
			}
			throw formatNotRecognized(fmt);
		}
		return tokens;
	}

	private static CoreRuntimeException formatNotRecognized(String fmt) {
		return new CoreRuntimeException("date_format_not_recognized", -1821, "формат даты не распознан: " + fmt);
	}

	/**
	 * Case of a text element follows the element: "MONTH" upper, "Month" capitalised, "month"
	 * lower.
	 */
	private static String caseAs(String pattern, String word) {
		// Only the first two letters of the pattern decide: Mon gives Jan, mon gives jan, MON
		// gives JAN.
		if (Character.isLowerCase(pattern.charAt(0)))
			return word.toLowerCase();
		if (pattern.length() > 1 && Character.isLowerCase(pattern.charAt(1)))
			return word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
		return word.toUpperCase();
	}

	/**
	 * Zero-pads the magnitude to width unless FM is on, and adds a minus for negatives; longer
	 * numbers are never cut. num(7, 2, false) is 07 and num(12345, 4, false) is 12345.
	 */
	private static String num(long n, int width, boolean fm) {
		String s = Long.toString(Math.abs(n));
		if (!fm) {
			StringBuilder sb = new StringBuilder();
			for (int k = s.length(); k < width; k++)
				sb.append('0');
			s = sb.append(s).toString();
		}
		return n < 0 ? "-" + s : s;
	}

	private static String pad(String s, int width, boolean fm) {
		if (fm)
			return s;
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width)
			sb.append(' ');
		return sb.toString();
	}

	private static final String[] ROMAN = { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII" };

	static String format(LocalDateTime d, int nanos, String fmt, Lang lang) {
		StringBuilder out = new StringBuilder();
		// Each FM in the model switches fill mode on or off for the elements after it; FX has no
		// effect on output.
		boolean fm = false;
		int year = d.getYear();
		for (Token t : tokenize(fmt)) {
			if (t.element == null) {
				out.append(t.text);
				continue;
			}
			switch (t.element) {
			case "FM":
				fm = !fm;
				break;
			case "FX":
				break;
			case "SYYYY":
				// A positive year gets a leading space where a negative year gets a minus; FM
				// drops the space.
				out.append(year < 0 ? "-" : (fm ? "" : " ")).append(num(Math.abs(year), 4, fm));
				break;
			case "YYYY":
			case "RRRR":
				out.append(num(Math.abs(year), 4, fm));
				break;
			case "Y,YYY":
				// 2024 gives 2,024; the three-digit part is always zero-padded, whatever FM says.
				out.append(Math.abs(year) / 1000).append(',').append(num(Math.abs(year) % 1000, 3, false));
				break;
			case "IYYY":
				out.append(num(d.get(IsoFields.WEEK_BASED_YEAR), 4, fm));
				break;
			case "YEAR":
			case "SYEAR":
				out.append(caseAs(t.text, Integer.toString(year)));
				break;
			case "YYY":
				out.append(num(Math.abs(year) % 1000, 3, fm));
				break;
			case "IYY":
				out.append(num(d.get(IsoFields.WEEK_BASED_YEAR) % 1000, 3, fm));
				break;
			case "YY":
			case "RR":
				out.append(num(Math.abs(year) % 100, 2, fm));
				break;
			case "IY":
				out.append(num(d.get(IsoFields.WEEK_BASED_YEAR) % 100, 2, fm));
				break;
			case "Y":
				out.append(Math.abs(year) % 10);
				break;
			case "I":
				out.append(d.get(IsoFields.WEEK_BASED_YEAR) % 10);
				break;
			case "MONTH":
				out.append(pad(caseAs(t.text, lang.months[d.getMonthValue() - 1]), lang.monthWidth, fm));
				break;
			case "MON":
				out.append(caseAs(t.text, lang.monthsShort[d.getMonthValue() - 1]));
				break;
			case "MM":
				out.append(num(d.getMonthValue(), 2, fm));
				break;
			case "RM":
				out.append(pad(caseAs(t.text, ROMAN[d.getMonthValue() - 1]), 4, fm));
				break;
			case "DDD":
				out.append(num(d.getDayOfYear(), 3, fm));
				break;
			case "DD":
				out.append(num(d.getDayOfMonth(), 2, fm));
				break;
			case "DAY":
				out.append(pad(caseAs(t.text, lang.days[d.getDayOfWeek().getValue() - 1]), lang.dayWidth, fm));
				break;
			case "DY":
				out.append(caseAs(t.text, lang.daysShort[d.getDayOfWeek().getValue() - 1]));
				break;
			case "D":
				// Day number within the week, counted from the language's first day: Monday is 2
				// in AMERICAN (Sunday first) and 1 in RUSSIAN.
				out.append(Math.floorMod(d.getDayOfWeek().getValue() - lang.firstDay.getValue(), 7) + 1);
				break;
			case "HH24":
				out.append(num(d.getHour(), 2, fm));
				break;
			case "HH":
			case "HH12": {
				// Hour 0 prints as 12 and 13 prints as 01.
				int h = d.getHour() % 12;
				out.append(num(h == 0 ? 12 : h, 2, fm));
				break;
			}
			case "MI":
				out.append(num(d.getMinute(), 2, fm));
				break;
			case "SS":
				out.append(num(d.getSecond(), 2, fm));
				break;
			case "SSSSS":
				out.append(num(d.toLocalTime().toSecondOfDay(), 5, fm));
				break;
			case "FF":
				// FF always prints all nine digits, even with FM.
				out.append(String.format("%09d", nanos));
				break;
			case "AM":
			case "PM":
				// Either AM or PM in the model prints the actual half of the day; only the case
				// follows the model.
				out.append(caseAs(t.text, d.getHour() < 12 ? "AM" : "PM"));
				break;
			case "A.M.":
			case "P.M.":
				out.append(caseAs(t.text, d.getHour() < 12 ? "A.M." : "P.M."));
				break;
			case "SCC":
			case "CC":
				// 2000 gives century 20 and 2001 gives 21.
				out.append(num((year - 1) / 100 + 1, 2, fm));
				break;
			case "Q":
				out.append((d.getMonthValue() - 1) / 3 + 1);
				break;
			case "WW":
				// Day of year 8 gives week 02, since WW weeks start on January 1.
				out.append(num((d.getDayOfYear() - 1) / 7 + 1, 2, fm));
				break;
			case "IW":
				out.append(num(d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), 2, fm));
				break;
			case "W":
				out.append((d.getDayOfMonth() - 1) / 7 + 1);
				break;
			case "J":
				// The Julian day is the epoch day plus JULIAN_EPOCH, so January 1 1970 prints
				// 2440588.
				out.append(num(d.toLocalDate().toEpochDay() + JULIAN_EPOCH, 7, fm));
				break;
			case "X":
				out.append('.');
				break;
			case "TZH":
			case "TZM": {
				// The offset is that of the JVM default zone at this local time; the value itself
				// stores no zone.
				int offset = ZoneId.systemDefault().getRules().getOffset(d).getTotalSeconds();
				if (t.element.equals("TZH"))
					out.append(offset < 0 ? '-' : '+').append(num(Math.abs(offset) / 3600, 2, false));
				else
					out.append(num(Math.abs(offset) / 60 % 60, 2, false));
				break;
			}
			default: // FF1..FF9
				// Only FF1..FF9 reach here; the digit count is the third character, so FF3 with
				// 123456789 nanos prints 123.
				int digits = t.element.charAt(2) - '0';
				out.append(String.format("%09d", nanos).substring(0, digits));
				break;
			}
		}
		return out.toString();
	}

	// ------------------------------------------------------------------ text to date

	private static CoreRuntimeException nonNumeric() {
		return new CoreRuntimeException("non_numeric_character", -1858,
				"обнаружен нечисловой символ на месте числового");
	}

	private static CoreRuntimeException literalMismatch() {
		return new CoreRuntimeException("literal_does_not_match_format_string", -1861,
				"литерал не соответствует строке формата");
	}

	private static CoreRuntimeException inputTooLong() {
		return new CoreRuntimeException("format_picture_ends_before_converting_entire_input_string", -1830,
				"шаблон формата даты завершается перед преобразованием всей строки ввода");
	}

	private static CoreRuntimeException badDayOfMonth() {
		return new CoreRuntimeException("day_of_month_must_be_between_1_and_last_day_of_month", -1847,
				"день месяца должен быть между 1 и последним днем месяца");
	}

	/**
	 * Each form is tried with AMERICAN names; a form that raises a CoreRuntimeException, for
	 * example because text is left over, is skipped.
	 */
	private static final String[] DEFAULT_FORMATS = { "YYYY-MM-DD HH24:MI:SS.FF", "YYYY-MM-DD HH24:MI:SS",
			"YYYY-MM-DD", "DD.MM.YYYY HH24:MI:SS", "DD.MM.YYYY" };

	/**
	 * Reads text without an explicit format: the default forms, then the session NLS_DATE_FORMAT.
	 */
	static Timestamp parseDefault(String text) {
		if (text == null || text.trim().isEmpty())
			return null;
		// Replacing T lets 2024-01-02T10:00:00 match the first forms. The session-format attempt
		// at the end receives the original text, not s, and its exception is not caught.
		String s = text.trim().replace('T', ' ');
		for (String f : DEFAULT_FORMATS) {
			try {
				return parse(s, f, Lang.AMERICAN);
			} catch (CoreRuntimeException e) {
				// next form
			}
		}
		return parse(text, nls("NLS_DATE_FORMAT"), language(null));
	}

	/**
	 * TO_DATE. Missing parts default to the first day of the current month of the current year at
	 * 00:00:00. Without FX, numbers may have fewer digits than the element, and any punctuation of
	 * the text matches any punctuation of the format.
	 */
	static Timestamp parse(String text, String fmt, Lang lang) {
		if (text == null || text.isEmpty())
			return null;
		// Defaults are the current year and month, day 1 and midnight; -1 marks DDD, J and SSSSS
		// as not given.
		LocalDate today = LocalDate.now();
		int year = today.getYear();
		int month = today.getMonthValue();
		int day = 1;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int nanos = 0;
		int dayOfYear = -1;
		long julian = -1;
		int secondsOfDay = -1;
		java.lang.Boolean pm = null;
		boolean hour12 = false;

		int p = 0;
		int n = text.length();
		// FX stays on from its position to the end of the model; it is not toggled like FM.
		boolean fx = false;
		for (Token t : tokenize(fmt)) {
			if (t.element == null) {
				// literal or punctuation
				if (fx) {
					if (!text.startsWith(t.text, p))
						throw literalMismatch();
					p += t.text.length();
				} else if (t.text.length() == 1 && PUNCTUATION.indexOf(t.text.charAt(0)) >= 0) {
					while (p < n && PUNCTUATION.indexOf(text.charAt(p)) >= 0)
						p++;
				} else {
					while (p < n && text.charAt(p) == ' ')
						p++;
					if (!text.regionMatches(true, p, t.text, 0, t.text.length()))
						throw literalMismatch();
					p += t.text.length();
				}
				continue;
			}
			// FM has no effect on reading.
			if (t.element.equals("FM"))
				continue;
			if (t.element.equals("FX")) {
				fx = true;
				continue;
			}
			if (!fx)
				while (p < n && text.charAt(p) == ' ')
					p++;
			switch (t.element) {
			case "MONTH":
			case "MON": {
				int[] r = matchName(text, p, lang, true);
				month = r[0];
				p = r[1];
				break;
			}
			case "DAY":
			case "DY": {
				// Day names are checked and skipped; they do not change the date.
				int[] r = matchName(text, p, lang, false);
				p = r[1];
				break;
			}
			case "AM":
			case "PM":
			case "A.M.":
			case "P.M.": {
				// Any of the four meridian elements accepts any of the four spellings; pm records
				// which half of the day was read.
				String rest = text.substring(p).toUpperCase(Locale.ROOT);
				if (rest.startsWith("A.M.") || rest.startsWith("P.M.")) {
					pm = rest.charAt(0) == 'P';
					p += 4;
				} else if (rest.startsWith("AM") || rest.startsWith("PM")) {
					pm = rest.charAt(0) == 'P';
					p += 2;
				} else {
					throw new CoreRuntimeException("am_pm_required", -1855, "требуется AM/A.M. или PM/P.M.");
				}
				break;
			}
			case "RM": {
				String rest = text.substring(p).toUpperCase(Locale.ROOT);
				int found = -1;
				// Keeps the longest numeral that prefixes the text, so XII gives month 12 rather
				// than X or XI.
				for (int k = ROMAN.length - 1; k >= 0; k--) {
					// longest numeral first: XII before XI before X
					if (rest.startsWith(ROMAN[k]) && (found < 0 || ROMAN[k].length() > ROMAN[found].length()))
						found = k;
				}
				if (found < 0)
					throw new NotAValidMonthException();
				month = found + 1;
				p += ROMAN[found].length();
				break;
			}
			case "X":
				if (p < n && text.charAt(p) == '.')
					p++;
				else
					throw literalMismatch();
				break;
			default: {
				// At most maxDigits digits are read, so YYYYMMDD reads 20240102 as 2024, 01 and 02
				// without separators. A sign is accepted only for SYYYY.
				boolean signed = t.element.equals("SYYYY");
				int max = maxDigits(t.element);
				int start = p;
				if (signed && p < n && (text.charAt(p) == '-' || text.charAt(p) == '+'))
					p++;
				int digitsStart = p;
				while (p < n && p - digitsStart < max && Character.isDigit(text.charAt(p)))
					p++;
				if (p == digitsStart)
					throw nonNumeric();
				// With FX every numeric element except fractions needs its full width, so MM
				// against 1/ fails.
				if (fx && p - digitsStart < max && !t.element.startsWith("FF"))
					throw literalMismatch();
				String digits = text.substring(digitsStart, p);
				long v = Long.parseLong(digits);
				if (signed && text.charAt(start) == '-')
					v = -v;
				switch (t.element) {
				case "SYYYY":
				case "YYYY":
				case "IYYY":
					year = (int) v;
					break;
				case "RRRR":
					// Two or fewer digits go through the RR century rule; longer input is taken as
					// the full year.
					year = digits.length() <= 2 ? rr((int) v, today.getYear()) : (int) v;
					break;
				case "YYY":
				case "IYY":
					// The missing leading digits come from the current year: in 2026, YY 5 gives
					// 2005 and Y 7 gives 2027.
					year = today.getYear() / 1000 * 1000 + (int) v;
					break;
				case "YY":
				case "IY":
					year = today.getYear() / 100 * 100 + (int) v;
					break;
				case "Y":
				case "I":
					year = today.getYear() / 10 * 10 + (int) v;
					break;
				case "RR":
					year = digits.length() <= 2 ? rr((int) v, today.getYear()) : (int) v;
					break;
				case "MM":
					if (v < 1 || v > 12)
						throw new NotAValidMonthException();
					month = (int) v;
					break;
				case "DD":
					if (v < 1 || v > 31)
						throw badDayOfMonth();
					day = (int) v;
					break;
				case "DDD":
					dayOfYear = (int) v;
					break;
				case "D":
				case "W":
				case "WW":
				case "IW":
				case "Q":
				case "CC":
				case "SCC":
					// accepted and ignored, as TO_DATE does not build a date from them
					break;
				case "HH24":
					// Only the upper bound is checked, because the digits read are never negative.
					if (v > 23)
						throw new HourMustBeBetweenException();
					hour = (int) v;
					break;
				case "HH":
				case "HH12":
					if (v < 1 || v > 12)
						throw new CoreRuntimeException("hour_must_be_between_1_and_12", -1849, "час должен быть от 1 до 12");
					hour = (int) v;
					hour12 = true;
					break;
				case "MI":
					if (v > 59)
						throw new MinutesMustBeBetweenException();
					minute = (int) v;
					break;
				case "SS":
					if (v > 59)
						throw new SecondsMustBeBetweenException();
					second = (int) v;
					break;
				case "SSSSS":
					if (v > 86399)
						throw new CoreRuntimeException("seconds_in_day_must_be_between_0_and_86399", -1853,
								"секунды дня должны быть от 0 до 86399");
					secondsOfDay = (int) v;
					break;
				case "J":
					julian = v;
					break;
				default: // FF, FF1..FF9
					StringBuilder f = new StringBuilder(digits);
					while (f.length() < 9)
						f.append('0');
					// The digits are right-padded to nine, so 5 means 500000000 ns, half a second.
					nanos = Integer.parseInt(f.substring(0, 9));
					break;
				}
			}
			}
		}
		// Trailing spaces are skipped only without FX; any text still left raises -1830.
		while (p < n && text.charAt(p) == ' ' && !fx)
			p++;
		if (p < n)
			throw inputTooLong();

		// With HH or HH12 the hour counts from 12: 12 AM gives 0, 12 PM stays 12, 3 PM gives 15,
		// and no meridian means AM. Without HH12, PM only adds 12 to hours below 12.
		if (hour12) {
			hour = hour % 12 + (java.lang.Boolean.TRUE.equals(pm) ? 12 : 0);
		} else if (pm != null && pm && hour < 12) {
			hour += 12;
		}
		LocalDate date;
		// J wins over DDD, and both win over year, month and day; only the last path checks the
		// year range.
		if (julian >= 0) {
			date = LocalDate.ofEpochDay(julian - JULIAN_EPOCH);
		} else if (dayOfYear > 0) {
			if (dayOfYear > LocalDate.of(year, 1, 1).lengthOfYear())
				throw new CoreRuntimeException("day_of_year_must_be_between_1_and_365", -1848,
						"день года должен быть от 1 до 365 (366 для високосного года)");
			date = LocalDate.ofYearDay(year, dayOfYear);
		} else {
			if (year == 0 || year < -4712 || year > 9999)
				throw new CoreRuntimeException("year_must_be_between", -1841,
						"(полный) год должен быть между -4713 и +9999, и не равен 0");
			// The day is checked against its month, so DD 31 with MM 04 raises -1847.
			if (day > LocalDate.of(year, month, 1).lengthOfMonth())
				throw badDayOfMonth();
			date = LocalDate.of(year, month, day);
		}
		// SSSSS replaces hour, minute and second entirely; nanos are applied in either case.
		LocalTime time = secondsOfDay >= 0 ? LocalTime.ofSecondOfDay(secondsOfDay) : LocalTime.of(hour, minute, second);
		return Timestamp.valueOf(LocalDateTime.of(date, time.withNano(nanos)));
	}

	/**
	 * RR: a two-digit year is put in the century that keeps it within 50 years of the current
	 * year (RR 49 in 2026 is 2049, RR 50 is 1950).
	 */
	private static int rr(int yy, int currentYear) {
		// With current year 2075 (century 2000, cur 75), yy 10 gives 2110 and yy 80 gives 2080.
		int century = currentYear / 100 * 100;
		int cur = currentYear % 100;
		if (yy < 50)
			return cur < 50 ? century + yy : century + 100 + yy;
		return cur < 50 ? century - 100 + yy : century + yy;
	}

	private static int maxDigits(String element) {
		// These widths limit how many digits are read. Elements not listed, such as MM, DD, HH24,
		// MI, SS, YY, RR and CC, take two, and FFn takes n.
		switch (element) {
		case "SYYYY":
		case "YYYY":
		case "IYYY":
		case "RRRR":
			return 4;
		case "YYY":
		case "IYY":
		case "DDD":
			return 3;
		case "Y":
		case "I":
		case "D":
		case "W":
		case "Q":
			return 1;
		case "SSSSS":
			return 5;
		case "J":
			return 7;
		case "FF":
			return 9;
		default:
			if (element.startsWith("FF"))
				return element.charAt(2) - '0';
			return 2;
		}
	}

	/**
	 * Matches a month (or day) name at position p: full names before short ones, in the date
	 * language and then in English. Returns {1-based number, new position}.
	 */
	private static int[] matchName(String text, int p, Lang lang, boolean months) {
		// Full names are tried before short ones so a full month is not cut short by its
		// abbreviation; the first entry that prefixes the text wins.
		String rest = text.substring(p).toUpperCase(Locale.ROOT);
		for (Lang l : new Lang[] { lang, Lang.AMERICAN }) {
			String[][] lists = months ? new String[][] { l.months, l.monthsShort } : new String[][] { l.days, l.daysShort };
			for (String[] names : lists) {
				for (int k = 0; k < names.length; k++) {
					if (rest.startsWith(names[k])) {
						return new int[] { k + 1, p + names[k].length() };
					}
				}
			}
		}
		if (months)
			throw new NotAValidMonthException();
		throw new CoreRuntimeException("not_a_valid_day_of_the_week", -1846, "неверно задан день недели");
	}
}
