/*
 * Holds a signed day-to-second interval as separate day, hour, minute and fractional-second
 * fields, plus a sign and a null flag, and converts it to and from text of the form [+|-]D
 * HH:MI:SS[.F]. Every assign overload (Number, String, Varchar2, another interval) builds or
 * obtains such text and parses it in assign(Varchar2). That method splits the text with
 * toNumberFirstValue and setMillisec and enforces the day and fraction precisions. add and
 * subtract rewrite mixed-sign cases into each other, work on magnitudes, and rebuild the result
 * through setSecond, setDay and setMillisecond in that order. The comparison methods return
 * Boolean.NULL when either side is null, while compareTo orders null before any value.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;

import org.apache.commons.lang.ArrayUtils;

import ru.fentetec.platform.core.runtime.exception.HourMustBeBetweenException;
import ru.fentetec.platform.core.runtime.exception.IntervalNotRecognizedException;
import ru.fentetec.platform.core.runtime.exception.LeadingPrecisionOfTheIntervalIsTooSmallException;
import ru.fentetec.platform.core.runtime.exception.MinutesMustBeBetweenException;
import ru.fentetec.platform.core.runtime.exception.SecondsMustBeBetweenException;

/**
 *
 * Тип Dsinterval (интервал)
 *
 */
public class Dsinterval implements Comparable<Dsinterval>, Serializable, Clonable<Dsinterval>, Nullable {

	private static final long serialVersionUID = 1L;

	/**
	 * Maximum count of significant day digits; parsing, setDay and addition reject a day count
	 * with more digits. The no-argument constructor sets 2.
	 */
	private int dayPrecision;
	/**
	 * Number of fraction digits kept: longer parsed fractions are rounded to it, and toString
	 * prints exactly this many; 0 prints no fraction.
	 */
	private int secondsPrecision;
	/**
	 * Upper bounds for the precision setters; arithmetic results and text comparisons build
	 * intervals at these bounds so they accept the widest values.
	 */
	private int maxDayPrecision = 9;
	private int maxSecondsPrecision = 9;

	/**
	 * Separators of the text form, e.g. +01 02:03:04.500000: a space after the days, a colon
	 * between time parts, a dot before the fraction.
	 */
	private static final String separator_d = " ";
	private static final String separator_t = ":";
	private static final String separator_ms = ".";

	private int int_day = 0;
	private int int_hour = 0;
	private int int_min = 0;
	/**
	 * Whole seconds plus the fraction of a second in one double; getSeconds and getMilliseconds
	 * split it, e.g. 4.5 gives 4 and 0.5.
	 */
	private double int_ss = 0;

	/**
	 * Stays true until a successful parse or setter call; while it is true, toString, compareTo
	 * and getSign ignore the fields.
	 */
	private boolean isNull = true;

	/**
	 * Only the literals "+" and "-" are ever stored here; getSign and signChange rely on that when
	 * they compare with ==.
	 */
	private String sign = "+";

	public Dsinterval() {
		// Defaults describe a day(2) to second(6) interval; the other constructors start here and
		// then change the precisions.
		dayPrecision = 2;
		secondsPrecision = 6;
	}

	/**
	 * Конструктор
	 *
	 * @param value Интервал
	 */
	public Dsinterval(Dsinterval value) {
		this();
		// Copies through text using the default precisions 2 and 6, so a source with more day
		// digits throws and a longer fraction is rounded; copy() keeps the source precisions
		// instead.
		this.assign(value);
	}

	/**
	 * Конструктор
	 *
	 * @param dayPrecision точность дней
	 */
	public Dsinterval(int dayPrecision) {
		this();
		this.setDayPrecision(dayPrecision);
	}

	/**
	 * Конструктор
	 *
	 * @param dayPrecision точность дней (например для класса dsinterval day to second(9))
	 * @param secondsPrecision точность секунд (например для класса dsinterval day
	 *            to second(9))
	 */
	public Dsinterval(int dayPrecision, int secondsPrecision) {
		this();
		this.setDayPrecision(dayPrecision);
		this.setSecondsPrecision(secondsPrecision);
	}

	/**
	 * Установить точность дней (например для класса dsinterval day to second(9))
	 *
	 * @param dayPrecision точность дней
	 * @category SetProperty
	 */
	public void setDayPrecision(int dayPrecision) {
		// The allowed range is 0 to maxDayPrecision; a value outside it throws rather than being
		// clamped.
		if (dayPrecision >= 0 && dayPrecision <= this.maxDayPrecision) {
			this.dayPrecision = dayPrecision;
		} else {
			throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
		}
	}

	/**
	 * Установить точност ьсекунд (например для класса dsinterval day to second(9))
	 *
	 * @param secondsPrecision точность секунд
	 * @category SetProperty
	 */
	public void setSecondsPrecision(int secondsPrecision) {
		if (secondsPrecision >= 0 && secondsPrecision <= this.maxSecondsPrecision) {
			this.secondsPrecision = secondsPrecision;
		} else {
			throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
		}
	}

	/**
	 * Получить точность дней
	 *
	 * @category GetProperty
	 */
	public int getDayPrecision() {
		return dayPrecision;
	}

	/**
	 * Получить точность секунд
	 *
	 * @category GetProperty
	 */
	public int getSecondsPrecision() {
		return secondsPrecision;
	}

	/**
	 * Получить число, равное количеству сутвок в интеравале
	 *
	 * @category GetProperty
	 */
	public int getDay() {
		return int_day;
	}

	/**
	 * Получить число, равное количеству часов в интеравале
	 *
	 * @category GetProperty
	 */
	public int getHour() {
		return int_hour;
	}

	/**
	 * Получить число, равное количеству минут в интеравале
	 *
	 * @category GetProperty
	 */
	public int getMinute() {
		return int_min;
	}

	/**
	 * Получить число, равное количеству секунд в интеравале
	 *
	 * @category GetProperty
	 */
	public int getSeconds() {
		return (int) int_ss;
	}

	/**
	 * Получить число, равное количеству долей секунды в интеравале
	 *
	 * @category GetProperty
	 */
	public double getMilliseconds() {
		return int_ss - (int) int_ss;
	}

	/**
	 * Получить знак
	 *
	 * @category GetProperty
	 */
	public int getSign() {
		// Returns 0 for a null interval, -1 for a negative one and 1 otherwise, including a
		// positive zero interval.
		if (this.isNull_booleanValue()) {
			return 0;
		} else if (sign == "-") {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * Посимвольная замена (аналог translate): символы из _from заменяются
	 * соответствующими символами из _to, символы без пары удаляются
	 *
	 * @param _value Интервал в виде строки
	 * @param _from заменяемые символы
	 * @param _to символы замены
	 * @return строка после замены или null
	 */
	private String translate(String _value, String _from, String _to) {
		// Returns null when _from is null or empty or when _to is null; every caller passes a
		// non-empty _from and "", so callers always get a string back.
		if (_from != null && !_from.isEmpty()) {
			if (_to != null) {
				char REPLACED = 0x01;
				char NOTFOUND = 0x02;

				char[] tmp = _value.toCharArray();
				// Row 1 marks each position: 0 untouched, REPLACED once substituted, NOTFOUND when
				// its character has no partner in _to. The mark stops a substituted character from
				// being matched again by a later _from character, so translate("ab", "ab", "ba")
				// gives "ba", not "aa".
				char[][] array = { tmp, new char[tmp.length] };
				char[] from = _from.toCharArray();
				char[] to = _to.toCharArray();

				for (int i = 0; i < from.length; i++) {
					for (int j = 0; j < array[0].length; j++) {
						if (array[0][j] == from[i] && (array[1][j] <= (char) 0)) {
							if (to.length > i) {
								array[0][j] = to[i];
								array[1][j] = REPLACED;
							} else if (from.length > to.length) {
								array[1][j] = NOTFOUND;
							}
						}
					}
				}

				// Drops the NOTFOUND characters from both rows in step; j advances only when
				// nothing was removed. With _to empty every _from character is dropped, so
				// translate(s, "1234567890", "") leaves just the non-digits, e.g. "12a3" gives
				// "a".
				for (int j = 0; j < array[0].length;) {
					if (array[1][j] == NOTFOUND) {
						array[0] = ArrayUtils.remove(array[0], j);
						array[1] = ArrayUtils.remove(array[1], j);
					} else {
						j++;
					}
				}

				return new String(array[0]);
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * Округление
	 *
	 * @param value Исходное значение
	 * @param precise Точность
	 * @return Округлённое значение
	 */
	private double roundResult(double value, int precise) {
		// Limits the double to 15 significant digits before rounding half-up, so 0.1234565 at
		// precise 6 gives 0.123457.
		BigDecimal x = new BigDecimal(value, new MathContext(15));
		x = x.setScale(precise, BigDecimal.ROUND_HALF_UP);
		return x.doubleValue();
	}

	/**
	 * Перенос переполнения секунд в минуты, часы и дни
	 *
	 */
	private void addition() {
		// Carries at most one step: 60 seconds become a minute, 60 minutes an hour, 24 hours a
		// day. That covers callers that add a fraction of at most one second to whole seconds
		// below 60. It throws when the carried day needs more digits than dayPrecision, e.g. 99
		// becoming 100 at precision 2.
		if (int_ss >= 60) {
			int_ss -= 60;
			int_min += 1;
			if (int_min >= 60) {
				int_min -= 60;
				int_hour += 1;
				if (int_hour >= 24) {
					int_hour -= 24;
					int_day += 1;
					if (String.valueOf(int_day).length() > dayPrecision) {
						throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
					}
				}
			}
		}
	}

	/**
	 * Установить доли секунды в интервале из строки
	 *
	 * @param value Интервал
	 */
	private void setMillisec(String value) {
		double tmp_val = 0;
		// Only digits are accepted after the dot; more than maxSecondsPrecision digits throws,
		// even if they are zeros.
		if (!translate(value, "1234567890", "").isEmpty()) {
			throw new IntervalNotRecognizedException();
		}
		try {
			if (value.length() > this.maxSecondsPrecision) {
				throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
			}
			tmp_val = Double.parseDouble("0.".concat(value));
			// Rounding can reach 1.0: "9999999" at secondsPrecision 6 gives 1.0, so with 59 whole
			// seconds int_ss becomes 60 and addition carries it into the minute.
			if (value.trim().length() > this.secondsPrecision) {
				tmp_val = roundResult(tmp_val, this.secondsPrecision);
			}
		} catch (NumberFormatException e) {
			throw new IntervalNotRecognizedException();
		}
		// Keeps the whole seconds already parsed and replaces any earlier fraction.
		int_ss = (int) int_ss + tmp_val;
		this.addition();
	}

	/**
	 * Преобразование составляющей интервала из строки:
	 *
	 * @param value Интервал
	 * @param maxLength ограничение на длину числа при преобразовании, если число превышает максимальное значение,
	 *            выбрасывается исключение
	 * @param separator разделитель
	 * @return Составляющая интерала
	 */
	private int toNumberFirstValue(Varchar2 value, int maxLength, String separator) {
		// Consumes the leading part of value up to separator and returns it as an int, writing the
		// trimmed rest back into value for the next call. A separator at the very end makes idx +
		// 2 pass the length and throws. With no separator, or one at position 0, the whole text is
		// taken and value is emptied.
		int ret_val = -1;

		String tmp = value.toString();
		int idx = tmp.indexOf(separator);
		if (idx > 0) {
			if (idx + 2 > tmp.length()) {
				throw new IntervalNotRecognizedException();
			}

			tmp = tmp.substring(0, idx).trim();
			value.assign(value.substr(idx + 2).trim());
		} else {
			value.assign("");
		}
		// Strips leading zeros but keeps the last one, so "007" becomes "7" and "000" becomes "0".
		// maxLength therefore counts significant digits, and "007" passes at dayPrecision 2.
		while (tmp.startsWith("0")) {
			if (tmp.length() > 1) {
				tmp = tmp.substring(1);
			} else {
				break;
			}
		}
		// An empty part passes this check but then fails parseInt and is reported as not
		// recognized.
		if (!translate(tmp, "1234567890", "").isEmpty()) {
			throw new IntervalNotRecognizedException();
		}
		if (tmp.length() <= maxLength) {
			try {
				ret_val = Integer.parseInt(tmp);
			} catch (NumberFormatException e) {
				throw new IntervalNotRecognizedException();
			}
		} else {
			throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
		}
		return ret_val;
	}

	/**
	 * Преобразование составляющей интервала из строки:
	 *
	 * @param value Интервал
	 * @param separator разделитель
	 * @return Составляющая интеравала
	 */
	private int toNumberFirstValue(Varchar2 value, String separator) {
		// Splits value the same way as the overload above, but without zero stripping or a length
		// limit; assign(Varchar2) checks the ranges, and a number beyond int range surfaces as
		// IntervalNotRecognizedException.
		int ret_val = -1;

		String tmp = value.toString();
		int idx = tmp.indexOf(separator);
		if (idx > 0) {
			if (idx + 2 > tmp.length()) {
				throw new IntervalNotRecognizedException();
			}

			tmp = tmp.substring(0, idx).trim();
			value.assign(value.substr(idx + 2).trim());
		} else {
			value.assign("");
		}
		if (!translate(tmp, "1234567890", "").isEmpty()) {
			throw new IntervalNotRecognizedException();
		}
		try {
			ret_val = Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
			throw new IntervalNotRecognizedException();
		}
		return ret_val;
	}

	/**
	 * Присвоить тип intervalday from number
	 *
	 * @param _value Интервал
	 * @return Dsinterval
	 */
	public Dsinterval assign(Number _value) {
		// Treats the number as days: the integer part is the day count, and the fraction is
		// expanded into hours, minutes and seconds, rendered as text and parsed by
		// assign(Varchar2). For 1.5 the text is "1 12:0:0.0"; for -0.25 it is "-0 6:0:0.0". For a
		// null Number, newValue is passed on unfilled.
		Varchar2 newValue = new Varchar2();
		int iDay = 0, iHour = 0, iMin = 0;
		double dSec = 0;
		if (_value != null && !_value.isNull_booleanValue()) {
			Number value = new Number(_value);
			if (value.lt(0).booleanValue()) {
				newValue.assign("-");
				value.assign(value.multiply(-1));
			}
			iDay = value.getValue().intValue();

			value.assign(value.subtract(iDay));
			if (value.gt(0d).booleanValue()) {
				value.assign(value.multiply(24));
				iHour = value.getValue().intValue();
				value.assign(value.subtract(iHour));
				if (value.gt(0d).booleanValue()) {
					value.assign(value.multiply(60));
					iMin = value.getValue().intValue();
					value.assign(value.subtract(iMin));
					if (value.gt(0d).booleanValue()) {
						value.assign(value.multiply(60));
						dSec = value.getValue().doubleValue();
					}
				}
			}
			newValue.assign(newValue.concat(Integer.toString(iDay)).concat(separator_d).concat(Integer.toString(iHour))
					.concat(separator_t).concat(Integer.toString(iMin)).concat(separator_t).concat(String.valueOf(dSec)));
		}
		return this.assign(newValue);
	}

	/**
	 * Присвоить тип intervalday from string
	 *
	 * @param value Интервал
	 * @return Dsinterval
	 */
	public Dsinterval assign(String value) {
		return assign(new Varchar2(value));
	}

	/**
	 * Присвоить тип intervalday from varchar2
	 *
	 * @param value Интервал
	 * @return Dsinterval
	 */
	public Dsinterval assign(Varchar2 value) {
		// Accepts [+|-]D HH:MI:SS[.F]: day, hour, minute and seconds are all required and only the
		// fraction is optional, so "1 02:03" throws. A null or empty value resets every field, the
		// sign and the null flag.
		if (value != null && !value.isEmptyString()) {
			Varchar2 _value = value;
			// Before any field is touched, rejects text holding anything besides digits, space,
			// colon and dot once surrounding blanks and leading signs are removed.
			String tmp = translate(_value.trim().ltrim("-").ltrim("+").toString(), "1234567890 :.", "");
			if (!tmp.isEmpty()) {
				throw new IntervalNotRecognizedException();
			}
			_value = _value.trim();
			if (!_value.isEmptyString() && _value.length().gt(0).booleanValue()) {
				// Each parse starts from a positive sign; only a leading "-" flips it.
				sign = "+";
				if (_value.substr(0, 1).eq("+").booleanValue() || _value.substr(0, 1).eq("-").booleanValue()) {
					if (_value.substr(0, 1).eq("-").booleanValue()) {
						sign = "-";
					}
					if (_value.length().gt(1).booleanValue()) {
						// Drops the sign character; a lone sign leaves nothing to parse and
						// throws.
						_value = _value.substr(2).trim();
					} else {
						throw new IntervalNotRecognizedException();
					}
				}
				if (!_value.isEmptyString() && _value.length().gt(0).booleanValue()) {
					// Example: "-1 02:03:04.5" gives sign -, day 1 (at most dayPrecision digits),
					// hour 2, minute 3 and seconds 4, and then setMillisec("5") makes int_ss 4.5.
					// Hours must be below 24, and minutes and seconds below 60.
					int_day = toNumberFirstValue(_value, this.dayPrecision, separator_d);
					if (!_value.isEmptyString() && _value.length().gt(0).booleanValue()) {
						int_hour = toNumberFirstValue(_value, separator_t);
						if (int_hour < 24) {
							if (!_value.isEmptyString() && _value.length().gt(0).booleanValue()) {
								int_min = toNumberFirstValue(_value, separator_t);
								if (int_min < 60) {
									if (!_value.isEmptyString() && _value.length().gt(0).booleanValue()) {
										int_ss = toNumberFirstValue(_value, separator_ms);
										if (int_ss < 60) {
											if (!_value.isEmptyString() && _value.length().gt(0).booleanValue()) {
												this.setMillisec(_value.toString());
											}
										} else {
											throw new SecondsMustBeBetweenException();
										}
									} else {
										throw new IntervalNotRecognizedException();
									}
								} else {
									throw new MinutesMustBeBetweenException();
								}
							} else {
								throw new IntervalNotRecognizedException();
							}
						} else {
							throw new HourMustBeBetweenException();
						}
					} else {
						throw new IntervalNotRecognizedException();
					}
					// Only a fully parsed value clears the null flag.
					isNull = false;
				}
			}
		} else {
			isNull = true;
			int_day = 0;
			int_hour = 0;
			int_min = 0;
			int_ss = 0;
			sign = "+";
		}

		return this;
	}

	/**
	 * Присвоить интервал
	 *
	 * @param other Присваемый интервал
	 * @return Интервал которому присвоили
	 */
	public Dsinterval assign(Dsinterval other) {
		// Copies through the source's text, so this object's own precisions apply: a day count
		// with more digits than dayPrecision throws, and the printed fraction is rounded to
		// secondsPrecision.
		if (other != null && !other.isNull_booleanValue()) {
			this.assign(other.toVarchar2());
		} else {
			this.assign(Null.toVarchar2());
		}

		return this;
	}

	/**
	 * Преобразование интервала в секунды
	 *
	 * @param other Интервал
	 * @return long Интервал в секундах
	 */
	private long intevalToSecond(Dsinterval other) {
		// Counts only hours, minutes and whole seconds, e.g. 1 02:03:04.5 gives 7384; the callers
		// handle days, the fraction and the sign separately.
		return other.getHour() * 60 * 60 + other.getMinute() * 60 + other.getSeconds();
	}

	/**
	 * Перевод сотавыемого знака(+/-)
	 *
	 * @see #getSign() - Получить знак
	 */
	public void signChange() {
		// Also works on a null interval, which lets add and subtract set the result's sign before
		// they fill its fields.
		if (sign == "+") {
			sign = "-";
		} else {
			sign = "+";
		}
	}

	/**
	 * Присвоить значение составляющей секунда
	 *
	 * @param second Кооличество секунд
	 * @category SetProperty
	 */
	public void setSecond(long second) {

		long _second = second;
		// A negative count is accepted only on a null interval, where it sets the sign to minus;
		// the fields then hold the absolute value.
		if (_second < 0 && !isNull) {
			throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
		} else if (_second < 0 && isNull) {
			_second *= -1;
			sign = "-";
		}
		// Splits the total, e.g. 90061 gives day 1, hour 1, minute 1, second 1. Any fraction is
		// discarded, so setMillisecond has to come after this call; the day is not checked against
		// dayPrecision here.
		int_day = (int) _second / 86400;
		int_hour = (int) (_second -= int_day * 86400L) / 3600;
		int_min = (int) (_second -= int_hour * 3600) / 60;
		int_ss = (int) (_second - int_min * 60);
		isNull = false;
	}

	/**
	 * Присвоить значение составляющей день
	 *
	 * @param days Количество дней
	 * @category SetProperty
	 */
	public void setDay(int days) {
		if (days < 0 && !isNull) {
			throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
		} else if (days < 0 && isNull) {
			days *= -1;
			sign = "-";
		}
		// Counts the digits of the absolute value, e.g. 100 throws at dayPrecision 2.
		if (String.valueOf(days).length() > this.dayPrecision) {
			throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
		} else {
			int_day = days;
		}
		isNull = false;
	}

	/**
	 * Присвоить значение доле секунда
	 *
	 * @param milliSecond Колицество долей от секунды
	 * @category SetProperty
	 */
	public void setMillisecond(double milliSecond) {
		if (milliSecond < 0 && !isNull) {
			throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
		} else if (milliSecond < 0 && isNull) {
			milliSecond *= -1;
			sign = "-";
		}
		// Values above one throw. Exactly one, or a fraction that rounds up to one, is carried as
		// a whole second: 0.9999999 at precision 6 rounds to 1.0, adds a second through addition
		// and leaves a zero fraction.
		if (milliSecond > 1) {
			throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
		} else {
			double d_milliss = roundResult(milliSecond, this.secondsPrecision);
			int sec = (int) d_milliss;
			if (sec > 0) {
				int_ss += sec;
				addition();
				d_milliss -= sec;
			}
			int_ss = (int) int_ss + d_milliss;
		}
		isNull = false;
	}

	/**
	 * Вычесть интервал из date
	 *
	 * @param value дата или пустое значение
	 * @return date или пустое значение
	 */
	public Date subtract(Date value) {
		if (this.isNull_booleanValue()) {
			return Null.toDate();
		} else {
			return value.subtract(this);
		}
	}

	/**
	 * Вычесть один интервал из другого
	 *
	 * @param other Вычитаемый интервал
	 * @return Dsinterval результат операции
	 */
	public Dsinterval subtract(Dsinterval other) {
		// The result is built at the maximum precisions; its sign starts positive and is flipped
		// by signChange while its fields are still empty.
		Dsinterval Value = new Dsinterval(this.maxDayPrecision, this.maxSecondsPrecision);
		double new_d_milliss = this.getMilliseconds();
		double t_d_milliss = other.getMilliseconds();
		long hvostBegin = intevalToSecond(this);
		long hvostEnd = intevalToSecond(other);
		long hvost = 0;
		int new_int_day = this.getDay();
		int t_int_day = other.getDay();

		// Returns null when either side is a null interval.
		if (other != null && !other.isNull_booleanValue() && !this.isNull_booleanValue()) {

			// Both negative: (-a) - (-b) equals b - a, computed on positive copies.
			if (this.getSign() < 0 && this.getSign() == other.getSign()) {
				// (-a) - (-b) = b - a
				Dsinterval ValueThis = new Dsinterval(this.maxDayPrecision, this.maxSecondsPrecision);
				Value.assign(other);
				Value.signChange();
				ValueThis.assign(this);
				ValueThis.signChange();

				return Value.subtract(ValueThis);
			}

			// Reached only when both signs are positive; mixed signs go to the else branch as this
			// + (-other). Days, time-of-day seconds and fractions are subtracted separately, then
			// borrows settle the sign.
			if (this.getSign() >= 0 && other.getSign() >= 0 || this.getSign() == other.getSign()) {
				new_int_day = (t_int_day > 0) ? new_int_day - t_int_day : new_int_day;
				hvost = hvostBegin - hvostEnd;
				new_d_milliss = new_d_milliss - t_d_milliss;
				// A positive fraction with a negative whole part moves one second into the
				// fraction. Example: 00:00:05.7 - 00:00:08.2 gives hvost -3 and fraction 0.5,
				// turned into -2 and -0.5. The next step flips the fraction back to 0.5, and the
				// hvost step below sets the minus sign, giving -2.5.
				if (new_d_milliss > 0.d && (new_int_day < 0 || new_int_day == 0 && hvost < 0L)) {
					hvost += 1L;
					new_d_milliss -= 1;
				}
				// A negative fraction borrows a second when the total is positive. Example: +1
				// 00:00:10.2 - +0 00:00:20.5 gives day 1, hvost -10 and fraction -0.3, which
				// become -11 and 0.7. The day borrow below then gives day 0 and 86389 seconds,
				// i.e. 23:59:49.7.
				if (new_d_milliss < 0.d) {
					if (new_int_day == 0 && hvost == 0) {
						Value.signChange();
						new_d_milliss = new_d_milliss * (-1);
					} else if ((new_int_day >= 0 && hvost > 0) || new_int_day > 0) {
						hvost -= 1L;
						new_d_milliss += +1;
					} else {
						new_d_milliss = new_d_milliss * (-1);
					}
				}

				// A negative seconds part flips the sign when there are zero days, or borrows one
				// day (86400 seconds) when the days are positive.
				if (hvost < 0L) {
					if (new_int_day == 0) {
						Value.signChange();
						hvost *= -1L;
					} else if (new_int_day > 0) {
						new_int_day--;
						hvost += 86400L;
					} else {
						hvost *= -1L;
					}
				} else if (hvost > 0 && new_int_day < 0) {
					// Positive seconds with negative days: e.g. 00:00:30 - 1 00:00:10 gives day -1
					// and hvost 20, turned into 86380 seconds and day 0 with a minus sign, i.e. -0
					// 23:59:40.
					hvost = 86400 - hvost;
					if (++new_int_day == 0) {
						Value.signChange();
					}
				}
				if (new_int_day < 0) {
					Value.signChange();
					new_int_day *= -1;
				}

				// By here the day count and hvost are non-negative. setSecond overwrites the day
				// and drops the fraction, so setDay and setMillisecond have to follow it.
				Value.setSecond(hvost);
				Value.setDay(new_int_day);
				Value.setMillisecond(new_d_milliss);

			} else {
				// Mixed signs: this minus other equals this plus the negated other.
				Value.assign(other);
				Value.signChange();

				return this.add(Value);
			}
		} else {
			return null;
		}

		return Value;
	}

	/**
	 * Прибали интервал к date
	 *
	 * @param value дата или пустое значение
	 * @return date или пустое значение
	 */
	public Date add(Date value) {
		if (this.isNull_booleanValue()) {
			return Null.toDate();
		} else {
			return value.add(this);
		}
	}

	/**
	 * Прибавить один интервал к другому
	 *
	 * @param other Прибавляемый интервал
	 * @return Dsinterval результат операции
	 * @see #subtract - Вычесть один интервал из другого
	 */
	public Dsinterval add(Dsinterval other) {
		double new_d_milliss = this.getMilliseconds();
		double t_d_milliss = other.getMilliseconds();
		long hvostBegin = intevalToSecond(this);
		long hvostEnd = intevalToSecond(other);
		long hvost = hvostBegin + hvostEnd;
		int new_int_day = this.getDay();
		int t_int_day = other.getDay();

		if (other != null && !other.isNull_booleanValue() && !this.isNull_booleanValue()) {

			// Mixed signs become a subtraction of magnitudes: a + (-b) is a - b, and (-a) + b is b
			// - a.
			if (this.getSign() != other.getSign()) {
				if (this.getSign() > 0) {
					Dsinterval Value = other.copy();
					Value.signChange();

					return subtract(Value);
				} else {
					Dsinterval Value = this.copy();
					Value.signChange();

					return other.subtract(Value);
				}
			}
			Dsinterval Value = new Dsinterval(this.maxDayPrecision, this.maxSecondsPrecision);
			// Both negative: the magnitudes are summed and the result is made negative.
			if (this.getSign() == other.getSign() && this.getSign() < 0) {
				Value.signChange();
			}

			new_d_milliss += t_d_milliss;
			// Two fractions sum to below 2, so at most one second carries.
			if (new_d_milliss >= 1) {
				new_d_milliss -= 1;
				hvost += 1;
			}
			// Whole days contained in the summed seconds move to the day count. Example:
			// 23:59:59.6 + 00:00:00.5 gives a fraction of about 0.1 and 86400 seconds, so one day
			// and 0 seconds.
			int tmp = (int) (hvost / (long) 86400);
			if (tmp > 0) {
				new_int_day += tmp;
				hvost -= (long) (tmp * 24 * 60 * 60);
			}
			new_int_day += t_int_day;

			// Same setter order as in subtract; a day total beyond nine digits throws in setDay.
			Value.setSecond(hvost);
			Value.setDay(new_int_day);
			Value.setMillisecond(new_d_milliss);

			return Value;
		} else {
			return null;
		}
	}

	/**
	 * Преобразовать в Varchar2
	 *
	 * @return строку или пустое значение
	 */
	public Varchar2 toVarchar2() {
		return this.isNull_booleanValue() ? Null.toVarchar2() : new Varchar2(this.toString());
	}

	/**
	 * Преобразовать в строку
	 *
	 * @return строку
	 */
	@Override
	public String toString() {
		// A null interval prints as Java null, not as text.
		if (this.isNull_booleanValue()) {
			return null;
		}
		String s = "";
		String strValue = "";
		s = sign;
		strValue = Integer.toString(this.getDay());
		// Pads the day with zeros to dayPrecision digits by formatting with spaces and replacing
		// them; hours, minutes and seconds get two digits the same way. Example: day 5, 1 h 2 min
		// 3.25 s at precisions 2 and 6 prints "+05 01:02:03.250000", which assign(Varchar2) reads
		// back.
		s = s.concat(String.format("%" + dayPrecision + "s", strValue).replace(separator_d.charAt(0), '0'));
		strValue = Integer.toString(this.getHour());
		s = s.concat(separator_d).concat(String.format("%2s", strValue).replace(separator_d.charAt(0), '0'));
		strValue = Integer.toString(this.getMinute());
		s = s.concat(separator_t).concat(String.format("%2s", strValue).replace(separator_d.charAt(0), '0'));
		strValue = Integer.toString(this.getSeconds());
		s = s.concat(separator_t).concat(String.format("%2s", strValue).replace(separator_d.charAt(0), '0'));
		if (this.secondsPrecision > 0) {
			// Prints the fraction with secondsPrecision digits and cuts off the leading zero and
			// separator.
			strValue = String.format("%." + this.secondsPrecision + "f", this.getMilliseconds()).substring(2);
			s = s.concat(separator_ms).concat(strValue);
		}
		return s;
	};

	/**
	 * Сравнение интервалов
	 *
	 * @param du сравниваемый интервал
	 * @return -1 если интервал меньше , 0 если равен , 1 если интервал больше
	 */
	@Override
	public int compareTo(Dsinterval du) {
		boolean b = du.isNull_booleanValue();

		int this_int_day = this.getDay();
		int du_int_day = du.getDay();
		int signPlus = 1;
		double this_d_ms, du_d_md;
		long hvostThis, hvostDu;
		boolean a;
		// Two null intervals compare as equal; null sorts before any value.
		if (((a = isNull_booleanValue()) && b)) {
			return 0;
		} else if (a || b) {
			return a ? -1 : 1;
		} else {
			// Any positive value, including +0, ranks above any negative one, including -0.
			if (this.getSign() != du.getSign()) {
				if (this.getSign() > 0) {
					return 1;
				} else {
					return -1;
				}
			} else {
				// With equal signs the magnitudes are compared by day first, then time-of-day
				// seconds, then fraction; signPlus reverses the result for negatives, e.g. -2 days
				// against -1 day gives -1.
				signPlus = (this.getSign() < 0) ? -1 : 1;

				if (this_int_day == du_int_day) {
					hvostThis = intevalToSecond(this);
					hvostDu = intevalToSecond(du);
					if (hvostThis == hvostDu) {
						this_d_ms = this.getMilliseconds();
						du_d_md = du.getMilliseconds();
						if (this_d_ms == du_d_md) {
							return 0;
						} else if (this_d_ms > du_d_md) {
							return 1 * signPlus;
						} else {
							return (-1) * signPlus;
						}
					} else if (hvostThis > hvostDu) {
						return 1 * signPlus;
					} else {
						return (-1) * signPlus;
					}
				} else if (this_int_day > du_int_day) {
					return 1 * signPlus;
				} else {
					return (-1) * signPlus;
				}
			}
		}
	}

	/**
	 * Сравнение интервала и varchar2
	 *
	 * @param object сравниваемое значение
	 * @return -1 если интервал меньше , 0 если равен , 1 если интервал больше
	 * @see #compareTo(Dsinterval)
	 */
	public int compareTo(Varchar2 object) {
		// Parses the text at maximum precisions, so up to nine day digits are accepted whatever
		// this object's precision; text that does not parse throws.
		return this.compareTo(new Dsinterval(this.maxDayPrecision, this.maxSecondsPrecision).assign(object));
	}

	public boolean equals(Dsinterval object) {
		// Gives false whenever either side is null, including two nulls, although compareTo calls
		// two nulls equal.
		if (object != null && !object.isNull_booleanValue() && !this.isNull_booleanValue()) {
			if (compareTo(object) == 0) {
				return true;
			}
		} else {
			return false;
		}

		return false;
	}

	public boolean equals(Varchar2 object) {
		return this.equals(new Dsinterval(this.maxDayPrecision, this.maxSecondsPrecision).assign(object));
	}

	@Override
	public boolean equals(Object o) {
		// Compares through text: any object's toString is parsed as an interval, so text that does
		// not parse throws from assign instead of giving false. A null interval's toString is
		// null, which gives false.
		String str = (o != null) ? o.toString() : null;
		if (str != null && !str.isEmpty()) {
			return this.equals(new Varchar2(str));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Null gives 0. Otherwise the hash comes from the sign and the stored fields, which do not
		// depend on the precisions.
		return this.isNull ? 0 : (sign + int_day + separator_d + int_hour + separator_t + int_min + separator_t + int_ss).hashCode();
	}

	@Override
	public Dsinterval copy() {
		// Keeps this object's precisions, unlike the copy constructor, which uses the defaults.
		return new Dsinterval(this.dayPrecision, this.secondsPrecision).assign(this);
	}

	@Override
	public Boolean isNull() {
		return Boolean.valueOf(isNull_booleanValue());
	}

	@Override
	public boolean isNull_booleanValue() {
		return isNull;
	}

	// =
	public Boolean eq(Dsinterval object) {
		// Three-valued: Boolean.NULL when either side is null, otherwise true or false from
		// equals.
		if (!isNull_booleanValue() && object != null && !object.isNull_booleanValue()) {
			return Boolean.valueOf(equals(object));
		} else {
			return Boolean.NULL;
		}
	}

	public Boolean eq(Varchar2 object) {
		// An empty Varchar2 counts as null here.
		if (!isNull_booleanValue() && object != null && !object.isEmptyString()) {
			return Boolean.valueOf(equals(object));
		} else {
			return Boolean.NULL;
		}
	}

	// !=
	public Boolean ne(Dsinterval object) {
		if (!isNull_booleanValue() && object != null && !object.isNull_booleanValue()) {
			// eq cannot give NULL here because the same guard has already passed.
			return Boolean.not(eq(object));
		} else {
			return Boolean.NULL;
		}
	}

	public Boolean ne(Varchar2 object) {
		if (!isNull_booleanValue() && object != null && !object.isEmptyString()) {
			return Boolean.not(eq(object));
		} else {
			return Boolean.NULL;
		}
	}

	// >
	public Boolean gt(Dsinterval object) {
		if (!isNull_booleanValue() && object != null && !object.isNull_booleanValue()) {
			// Ordering comes from compareTo, so a negative interval ranks below any positive one.
			return Boolean.valueOf(compareTo(object) > 0);
		} else {
			return Boolean.NULL;
		}
	}

	public Boolean gt(Varchar2 object) {
		if (!isNull_booleanValue() && object != null && !object.isEmptyString()) {
			return Boolean.valueOf(compareTo(object) > 0);
		} else {
			return Boolean.NULL;
		}
	}

	// <
	public Boolean lt(Dsinterval object) {
		if (!isNull_booleanValue() && object != null && !object.isNull_booleanValue()) {
			return Boolean.valueOf(compareTo(object) < 0);
		} else {
			return Boolean.NULL;
		}
	}

	public Boolean lt(Varchar2 object) {
		if (!isNull_booleanValue() && object != null && !object.isEmptyString()) {
			return Boolean.valueOf(compareTo(object) < 0);
		} else {
			return Boolean.NULL;
		}
	}

	// >=
	public Boolean ge(Dsinterval object) {
		if (!isNull_booleanValue() && object != null && !object.isNull_booleanValue()) {
			return Boolean.valueOf(compareTo(object) >= 0);
		} else {
			return Boolean.NULL;
		}
	}

	public Boolean ge(Varchar2 object) {
		if (!isNull_booleanValue() && object != null && !object.isEmptyString()) {
			return Boolean.valueOf(compareTo(object) >= 0);
		} else {
			return Boolean.NULL;
		}
	}

	// <=
	public Boolean le(Dsinterval object) {
		if (!isNull_booleanValue() && object != null && !object.isNull_booleanValue()) {
			return Boolean.valueOf(compareTo(object) <= 0);
		} else {
			return Boolean.NULL;
		}
	}

	public Boolean le(Varchar2 object) {
		if (!isNull_booleanValue() && object != null && !object.isEmptyString()) {
			return Boolean.valueOf(compareTo(object) <= 0);
		} else {
			return Boolean.NULL;
		}
	}

}
