/*
 * Represents a nullable SQL-style decimal number and provides its arithmetic, three-valued
 * comparisons, parsing and formatting with number format models, and transcendental functions. A
 * value lives either as an exact long in cachedLong or as a BigDecimal in value, and the isLong
 * and bgInitialized flags record which form is current; getValue builds the BigDecimal lazily from
 * the long. Arithmetic takes a long fast path when overflow is ruled out; otherwise it works in
 * BigDecimal and passes the result through castToCore1 to bound its digits. A NULL operand
 * propagates: arithmetic returns Null.toNumber() and comparisons return Boolean.NULL. Text input
 * flows from the constructors through processStringWithFormat and searchFormat to processString
 * and saveNumberFromString, and output flows through to_char, toHex and to_char_TM.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.ForbiddenAssignException;
import ru.fentetec.platform.core.runtime.exception.InvalidNumberFormatModelException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.exception.ZeroDivideException;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.core.runtime.util.ThreadSafeMathContext;

/**
 * Тип перекрывающий встроенный тип Number
 * Точность хранения - 45 значащих цифр
 */
public class Number implements Comparable<Number>, Element<Number>, Serializable, Clonable<Number>, Nullable, TableKey<Number> {
    private static final long serialVersionUID = 1L;
    // Точность по умолчанию
    private final static int DEFAULT_PRECISION = 45;
    // количество знаков после разделителя. По умолчанию - не ограничено:
    public final static int DEFAULT_SCALE = -1;

    /**
     * Read-only variant: every public assign overload throws ForbiddenAssignException, so a
     * Constant keeps the value it was constructed with.
     */
    static public class Constant extends Number implements IConstant {
        private static final long serialVersionUID = 7821998894114519559L;

        /**
         * Leaves the value NULL; the shared NULL instance is built this way.
         */
        public Constant() {
            super();
        }

        public Constant(long value) {
            super();
            // Calls the base assign(long) through super, because the overriding assign(long) below
            // would throw.
            super.assign(value);
        }

        /**
         * Each override below refuses the change instead of storing the value, so code that
         * assigns into a constant fails at that point.
         */
        @Override
        public Number assign(BigDecimal other) {
            throw new ForbiddenAssignException();
        }

        @Override
        public Number assign(double other) {
            throw new ForbiddenAssignException();
        }

        @Override
        public Number assign(int other) {
            throw new ForbiddenAssignException();
        }

        @Override
        public Number assign(long other) {
            throw new ForbiddenAssignException();
        }

        @Override
        public Number assign(Number other) {
            throw new ForbiddenAssignException();
        }

        @Override
        public Number assign(Varchar2 other) {
            throw new ForbiddenAssignException();
        }

    }

    // Точность для деления с нужной точностью
    private final static MathContext DIV_PRECISION = new MathContext(90, RoundingMode.HALF_UP);

    /**
     * Keys searched in the params and nlsparams strings; the numeric-characters key is matched
     * case-insensitively, while the currency key uses a case-sensitive indexOf.
     */
    private static final String NLS_NUMERIC_CHARS = "NLS_NUMERIC_CHARACTERS";
    private static final String NLS_CURRENCY = "NLS_CURRENCY";

    /**
     * Message used for every parse failure raised by processString.
     */
    private static final String ERR_CONVERT_CHAR_TO_NUMBER = "PL/SQL: : ошибка преобразования символа в число";

    // Обозначение знака числа в начале строки
    private static final String NLS_S = "S";
    // Обозначение знака числа в конце строки
    private static final String NLS_MI = "MI";
    // Обозначение валюты в строке
    // Валюта и знак числа не могут одновременно стоять в конце или в начале
    // строки
    private static final String NLS_L = "L";

    // Обозначение группирующего разделителя в конфигурационной строке
    private static final String NLS_G_ = ",";
    /**
     * NLS_G and NLS_D are the default group and decimal characters, and they are also the symbol
     * forms that a format model may use instead of G and D.
     */
    private static final char NLS_G = ',';
    // Обозначение десятичного разделителя в конфигурационной строке
    private static final String NLS_D_ = ".";
    private static final char NLS_D = '.';
    /**
     * Default session numeric characters, with the decimal mark first and the group mark second;
     * sessionNC arguments are read in the same order (charAt(0) is the decimal, charAt(1) is the
     * group).
     */
    private static final String NLS_NC = NLS_D_ + NLS_G_;

    /**
     * Characters that a format may start with for processStringWithFormat to accept it; any other
     * first character, such as 'B' or 'G', makes parsing throw ValueErrorException.
     */
    private static final String firstInFormat = "90.DLS";

    /**
     * Maximum currency symbol width in to_char: longer symbols are cut to this length, and blank
     * padding reserves this width whenever L is used.
     */
    private static final int defaultDlinaPodCur = 10;

    /**
     * If both operands are below Long.MAX_VALUE / 2 in magnitude, their sum or difference fits in
     * a long.
     */
    private static final long MAX4ADD = Long.MAX_VALUE / 2;
    /**
     * This is about 3.04e9; two factors below it give a product under Long.MAX_VALUE.
     */
    private static final long MAX4MULTIPLY = (long) Math.sqrt(Long.MAX_VALUE);

    // для проверки на длину числа
    private static final BigDecimal BD_MaxLong = new BigDecimal(Long.MAX_VALUE);

    // для возведения в степень
    private final static BigDecimal eFromOracle = new BigDecimal("2.71828182845904523536028747135266249776");

    /**
     * Shared NULL value. Because it is a Constant, any assign call on it throws, so it stays NULL.
     */
    public static final Number NULL = new Constant();

    /**
     * BigDecimal form. It is meaningful only while bgInitialized is true and may be null while
     * only the long form is current.
     */
    private BigDecimal value;

    /**
     * Set by initialize together with initialized; assign takes the precision and rounding mode
     * from it.
     */
    private MathContext ctx;

    /**
     * Declared scale. A negative value means values are rounded to ctx precision instead of to a
     * fixed number of decimals. While not initialized the field is 0, but getScale reports
     * DEFAULT_SCALE.
     */
    private int scale;

    /**
     * Exact integer form, valid only while isLong is true. Both forms may be current at once, and
     * each mutator either keeps them in step or clears the flag of the stale one.
     */
    private long cachedLong;
    private boolean isLong = false;


    /**
     * True once a precision/scale constructor has run; from then on assign checks and rounds
     * values against ctx and scale.
     */
    private boolean initialized = false;

    /**
     * Starts true; only a path that stores a value clears it.
     */
    private boolean isNull = true;
    private boolean bgInitialized = false;

    /**
     * Returns a fresh instance on each call, so callers may mutate the result.
     */
    public static Number ZERO() {
        return new Number(0);
    }

    public static Number ONE() {
        return new Number(1);
    }

    /**
     * Creates a NULL number with no declared precision or scale.
     */
    public Number() {

    }

    /**
     * Copies only the value; the source's precision and scale are not carried over.
     */
    public Number(Number value) {
        assign(value);
    }

    public Number(int value) {
        assign(value);
    }

    public Number(double value) {
        assign(value);
    }

    public Number(long value) {
        assign(value);
    }

    /**
     * A null Long leaves the number NULL.
     */
    public Number(Long value) {
        if (value != null) {
            assign(value.longValue());
        }
    }

    /**
     * @param precision
     * @param scale
     */
    public Number(int precision, int scale) {
        initialize(precision, scale);
    }

    /**
     * @param precision
     * @param scale
     * @param value
     */
    public Number(int precision, int scale, double value) {
        // initialize has to run before assign, so that the value is checked and rounded against
        // the declared size.
        this(precision, scale);
        assign(value);
    }

    /**
     * @param value
     */
    public Number(BigDecimal value) {
        if (value == null) {
            return;
        }
        // A value is cached as a long only when its scale is zero, so 5 is cached but 5.0 (scale
        // 1) is kept only as a BigDecimal, and so is an integer beyond the long range. The value
        // is stored as given, without castToCore1.
        if (value.scale() == 0) {
            try {
                cachedLong = value.longValueExact();
                isLong = true;
            } catch (ArithmeticException ex) {
            }
        }
        isNull = false;
        this.value = value;
        this.bgInitialized = true;
    }

    /**
     * Matches optional spaces, an optional sign, digits, an optional point, then digit runs that
     * may each carry an exponent, then spaces; CASE_INSENSITIVE lets 'e' through. Every part is
     * optional, so blank text matches and is rejected later, after trimming. For example, "
     * -12.5E3 " matches and "1,000" does not.
     */
    private final static String NUMBER_PATTERN_STRING = " *[-+]?[0-9]*\\.?([0-9]+([E][-+]?[0-9]+)?)* *";

    private final static Pattern NUMBER_PATTERN = Pattern.compile(NUMBER_PATTERN_STRING, Pattern.CASE_INSENSITIVE);

    /**
     * Expects trimmed, already validated text. Integers that fit a long go only into cachedLong.
     * Text that Long.valueOf rejects (a fraction, an exponent or more than 19 digits) is stored as
     * a BigDecimal bounded by castToCore1.
     */
    private void saveNumberFromString(String value) {
        try {
            cachedLong = Long.valueOf(value).longValue();
            isLong = true;
        } catch (NumberFormatException ex) {
            this.value = castToCore1(new BigDecimal(value));
            this.bgInitialized = true;
        }
        this.isNull = false;

    }

    /**
     * Если передается пустая строка, результатом становится NULL.
     *
     * @param value
     */
    public Number(String value) {
        // A null or empty string gives NULL. Any other text is parsed with '.' as the decimal mark
        // and ',' as the group mark.
        if ((value == null) || (value.length() == 0)) {
            return;
        }

        // processString throws ValueErrorException on malformed text rather than returning an
        // empty result.
        String realValue = processString(value, NLS_D, NLS_G, "");
        if ((realValue == null) || (realValue.length() == 0)) {
            return;
        }
        saveNumberFromString(realValue);
    }

    public Number(Varchar2 value, Varchar2 format) {
        if ((value == null) || value.isNull_booleanValue() || (format == null) || format.isNull_booleanValue()) {
            return;
        }
        String fmt;
        // The format is upper-cased; a trailing X selects hexadecimal parsing and passes on the
        // rest of the format, so "ff" read with "XX" gives 255.
        if ((fmt = format.getValue().toUpperCase()).endsWith("X")) {
            assignHex(value.getValue(), fmt.substring(0, fmt.length() - 1));
            return;
        }
        // Uses no nlsparams and takes the decimal and group marks from NLS_NC.
        String realValue = processStringWithFormat(value.getValue(), fmt, "", NLS_NC);
        if ((realValue == null) || (realValue.length() == 0)) {
            return;
        }
        saveNumberFromString(realValue);
    }

    /**
     * @param value
     * @param sessionNC
     */
    public Number(String value, String sessionNC) {
        if ((value == null) || (value.length() == 0)) {
            return;
        }
        // sessionNC needs at least two characters, the decimal mark then the group mark. Only the
        // decimal mark is mapped to '.'; the group mark matters only when it is a space, because
        // then padded text is refused.
        value = processString(value, sessionNC.charAt(0), sessionNC.charAt(1), "");
        if ((value == null) || (value.length() == 0)) {
            return;
        }
        saveNumberFromString(value);
    }

    /**
     * Если передается пустая строка, результатом становится NULL.
     *
     * @param value_
     * @param format_
     * @param nlsparams
     * @param sessionNC
     */
    public Number(String value_, String format_, String nlsparams, String sessionNC) {
        if ((value_ == null) || (value_.length() == 0)) {
            return;
        }
        // An empty format gives NULL as well.
        if ((format_ == null) || (format_.length() == 0)) {
            return;
        }

        String format;
        // --- Форматирующие элементы ---
        // FM Возвращает значение с убранными пробелами в начале и в конце;
        // X Возвращает число в шестнадцатеричном представлении,
        // можно использовать только с целыми числами.
        if ((format = format_.toUpperCase().replaceAll("(f|F)(m|M)", "")).endsWith("X")) {
            // FM was removed anywhere in the format just before the X test, so "FMXX" also reads
            // hexadecimal.
            assignHex(value_, format.substring(0, format.length() - 1));
            return;
        }

        // Checks the sign, the separators and the digit counts against the format, and returns
        // plain digits with an optional leading '-'.
        final String value = processStringWithFormat(value_, format, nlsparams, sessionNC);

        if ((value == null) || (value.length() == 0)) {
            return;
        }

        // Uses the same storage rule as saveNumberFromString: a long when possible, otherwise a
        // BigDecimal bounded by castToCore1.
        try {
            cachedLong = Long.valueOf(value).longValue();
            isLong = true;
        } catch (NumberFormatException ex) {
            this.value = castToCore1(new BigDecimal(value));
            this.bgInitialized = true;
        }
        this.isNull = false;
    }

    /**
     * @return the value
     */
    public BigDecimal getValue() {
        // Builds the BigDecimal from cachedLong the first time it is requested and keeps it; a
        // NULL number returns null.
        if (!isNull && !bgInitialized) {
            initBigDecimal();
        }
        return value;
    }

    public boolean isLong() {
        return isLong;
    }

    /**
     * Throws IllegalStateException for NULL and for values that are not exact longs (fractions or
     * out-of-range integers); power and exp catch this to switch to Apfloat. A successful
     * conversion is cached, so later calls and fast paths reuse it.
     */
    public long getLongValue() {
        if (isLong) {
            return cachedLong;
        }
        if (isNull) {
            throw new IllegalStateException("Value isn't long");
        }
        // пытаемся упаковать значение
        try {
            cachedLong = getValue().longValueExact();
            isLong = true;
        } catch (final ArithmeticException ex) {
            throw new IllegalStateException("Value isn't long");
        }
        return cachedLong;
    }

    public int getIntValue() {
        // getLongValue runs first so that cachedLong is filled before the range check reads it;
        // for example, 3000000000 passes getLongValue but fails here with CoreRuntimeException
        // -1426.
        if ((getLongValue() <= Integer.MAX_VALUE) && (cachedLong >= Integer.MIN_VALUE)) {
            return (int) cachedLong;
        }
        throw new CoreRuntimeException("NUMERIC_OVERFLOW", -1426, "Числовое переполнение");
    }

    public int castToInt() {
        // BigDecimal.intValue drops the fraction and keeps only the low 32 bits of large values
        // without raising an error.
        return getValue().intValue();
    }

    /**
     * @param precision
     * @param scale
     */
    private void initialize(int precision, int scale) {
        // Only the first call has an effect, so precision and scale stay fixed for the life of the
        // instance.
        if (!initialized) {
            ctx = ThreadSafeMathContext.getMaxContext(precision);

            this.scale = scale;

            initialized = true;
        }
    }

    private void initBigDecimal() {
        // Does nothing unless the long form is the only current one.
        if (!isNull && isLong && !bgInitialized) {
            value = new BigDecimal(cachedLong);
            bgInitialized = true;
        }
    }

    /**
     * @see Nullable#isNull()
     */
    @Override
    public Boolean isNull() {
        return Boolean.valueOf(isNull);
    }

    @Override
    public boolean isNull_booleanValue() {
        return isNull;
    }

    public int getPrecision() {
        // Numbers built without a precision and scale report 45 and -1.
        return initialized ? ctx.getPrecision() : DEFAULT_PRECISION;
    }

    public int getScale() {
        return initialized ? scale : DEFAULT_SCALE;
    }

    private String processString(String value, char dot, char separator, String format) {
        // При пробеле-разделителе не считать числом строку с ведущим или ведомым пробелом
        if ((separator == ' ') && (value.startsWith(" ") || value.endsWith(" "))) {
            // With a space as the group mark, padded text is ambiguous, so it is refused before
            // trimming.
            throw new ValueErrorException(ERR_CONVERT_CHAR_TO_NUMBER);
        }

        // Maps the session decimal mark to '.', so a ',' session turns "3,5" into "3.5". Group
        // marks are not removed here; processStringWithFormat strips them beforehand.
        if (dot != NLS_D) {
            value = value.replace(dot, NLS_D);
        }
        final Matcher m = NUMBER_PATTERN.matcher(value);
        if (!m.matches()) {
            throw new ValueErrorException(ERR_CONVERT_CHAR_TO_NUMBER);
        }

        // The pattern allows surrounding spaces. Trimming yields the text the caller stores, and
        // blank input becomes empty and is refused below.
        value = value.trim();

        if (value.length() == 0) {
            throw new ValueErrorException(ERR_CONVERT_CHAR_TO_NUMBER);
        }
        return value;
    }

    private static boolean canAdd(final long n1, final long n2) {
        return (Math.abs(n1) < MAX4ADD) && (Math.abs(n2) < MAX4ADD);
    }

    private static boolean canMultiply(final long n1, final long n2) {
        return (Math.abs(n1) < MAX4MULTIPLY) && (Math.abs(n2) < MAX4MULTIPLY);
    }

    /**
     * @see Number#add(Number)
     * @param augend
     * @return
     */
    public Number add(BigDecimal augend) {
        // NULL on either side propagates as NULL.
        if (isNull || (augend == null)) {
            return Null.toNumber();
        }
        // The long fast path needs an augend of scale 0 that fits a long, e.g. 7 + 5 gives 12
        // stored as a long. Otherwise, or when canAdd fails, the sum is computed in BigDecimal and
        // bounded by castToCore1.
        if (isLong && (augend.scale() == 0)) {
            try {
                final long other = augend.longValueExact();
                if (canAdd(cachedLong, other)) {
                    return new Number(cachedLong + other);
                }
            } catch (final ArithmeticException ex) {
            }
        }
        return new Number(castToCore1(augend.add(getValue())));
    }

    public Date add(final Date augend) {
        // Delegates to Date.add, so number + date behaves like date + number; NULL on either side
        // gives a NULL date.
        return !isNull && (augend.getValue() != null) ? augend.add(this) : Null.toDate();
    }

    public Number add(Number augend) {
        // The fast path is taken only when both sides are current longs; canAdd keeps the sum
        // inside the long range.
        if ((augend == null) || augend.isNull || isNull) {
            return Null.toNumber();
        }
        if (isLong && augend.isLong) {
            if (canAdd(cachedLong, augend.cachedLong)) {
                return new Number(cachedLong + augend.cachedLong);
            }
        }
        return new Number(castToCore1(getValue().add(augend.getValue())));
    }

    public Number add(int augend) {
        if (isNull) {
            return Null.toNumber();
        }
        return isLong && canAdd(cachedLong, augend) ? new Number(cachedLong + augend) : new Number(castToCore1(getValue().add(new BigDecimal(augend))));
    }

    public Number add(long augend) {
        if (isNull) {
            return Null.toNumber();
        }
        return isLong && canAdd(cachedLong, augend) ? new Number(cachedLong + augend) : new Number(castToCore1(getValue().add(new BigDecimal(augend))));
    }

    public Number add(double augend) {
        // new BigDecimal(double) keeps the exact binary value, so adding 0.1 adds slightly more
        // than one tenth before castToCore1 bounds the digits; the double comparisons use
        // BigDecimal.valueOf instead.
        return add(new BigDecimal(augend));
    }

    /** @deprecated use {@link #subtract(BigDecimal)} */
    @Deprecated
    public Number substract(final BigDecimal subtrahend) {
        return subtract(subtrahend);
    }

    /** @deprecated use {@link #subtract(Number)} */
    @Deprecated
    public Number substract(final Number subtrahend) {
        return subtract(subtrahend);
    }

    /** @deprecated use {@link #subtract(int)} */
    @Deprecated
    public Number substract(final int subtrahend) {
        return subtract(subtrahend);
    }

    public Number subtract(BigDecimal subtrahend) {
        if (isNull || (subtrahend == null)) {
            return Null.toNumber();
        }
        // Same fast path as add, and canAdd also guarantees that the difference fits.
        if (isLong && (subtrahend.scale() == 0)) {
            try {
                final long other = subtrahend.longValueExact();
                if (canAdd(cachedLong, other)) {
                    return new Number(cachedLong - other);
                }
            } catch (final ArithmeticException ex) {
            }
        }
        return new Number(castToCore1(getValue().subtract(subtrahend)));
    }

    public Number subtract(Number subtrahend) {
        if (isNull || (subtrahend == null) || subtrahend.isNull) {
            return Null.toNumber();
        }
        if (isLong && subtrahend.isLong) {
            if (canAdd(cachedLong, subtrahend.cachedLong)) {
                return new Number(cachedLong - subtrahend.cachedLong);
            }
        }
        return new Number(castToCore1(getValue().subtract(subtrahend.getValue())));
    }

    public Number subtract(int subtrahend) {
        if (isNull) {
            return Null.toNumber();
        }
        return isLong && canAdd(cachedLong, subtrahend) ? new Number(cachedLong - subtrahend) : new Number(castToCore1(getValue().subtract(new BigDecimal(subtrahend))));
    }

    public Number subtract(double subtrahend) {
        return subtract(new BigDecimal(subtrahend));
    }

    /**
     * Mutates in place. On the long path the cached BigDecimal is dropped because it no longer
     * matches; on the BigDecimal path isLong stays false.
     */
    public void inc() {
        if (!isNull) {
            if (isLong) {
                cachedLong++;
                if (bgInitialized) {
                    bgInitialized = false;
                    value = null;
                }
            } else {
                value = castToCore1(getValue().add(BigDecimal.ONE));
            }
        }
    }

    public void dec() {
        if (!isNull) {
            if (isLong) {
                cachedLong--;
                if (bgInitialized) {
                    bgInitialized = false;
                    value = null;
                }
            } else {
                value = castToCore1(getValue().subtract(BigDecimal.ONE));
            }
        }
    }

    /**
     * Both factors must be below MAX4MULTIPLY for the long path, so 4000000000 * 2 goes through
     * BigDecimal even though the product would fit.
     */
    public Number multiply(BigDecimal multiplicand) {
        if (isNull || (multiplicand == null)) {
            return Null.toNumber();
        }
        if (isLong && (multiplicand.scale() == 0)) {
            try {
                final long other = multiplicand.longValueExact();
                if (canMultiply(cachedLong, other)) {
                    return new Number(cachedLong * other);
                }
            } catch (final ArithmeticException ex) {
            }
        }
        return new Number(castToCore1(getValue().multiply(multiplicand)));
    }

    public Number multiply(Number multiplicand) {
        if (isNull || (multiplicand == null) || multiplicand.isNull) {
            return Null.toNumber();
        }
        if (isLong && multiplicand.isLong) {
            if (canMultiply(cachedLong, multiplicand.cachedLong)) {
                return new Number(cachedLong * multiplicand.cachedLong);
            }
        }
        return new Number(castToCore1(getValue().multiply(multiplicand.getValue())));
    }

    public Number multiply(int multiplicand) {
        if (isNull) {
            return Null.toNumber();
        }
        return isLong && canMultiply(cachedLong, multiplicand) ? new Number(cachedLong * multiplicand) : new Number(castToCore1(getValue().multiply(new BigDecimal(multiplicand))));
    }

    public Number multiply(double multiplicand) {
        return multiply(new BigDecimal(multiplicand));
    }

    public Number divide(BigDecimal divisor) {
        if (isNull || (divisor == null)) {
            return Null.toNumber();
        }
        // A zero divisor is rejected before any other work.
        if (divisor.compareTo(BigDecimal.ZERO) == 0) {
            throw new ZeroDivideException();
        }
        if (isLong && (divisor.scale() == 0)) {
            try {
                final long other = divisor.longValueExact();
                // The long path is used only when the division is exact, e.g. 10 / 5 gives the
                // long 2. For 10 / 4 the remainder is 2, so BigDecimal yields 2.5, castToCore1
                // sets its scale to 38 (scale 1, precision 2, diff -1, so 40 - 1 - 1), and
                // toString prints 2.5.
                if (cachedLong % other == 0) {
                    return new Number(cachedLong / other);
                }
            } catch (final ArithmeticException ex) {
            }
        }
        return new Number(castToCore1(getValue().divide(divisor, DIV_PRECISION)));
    }

    public Number divide(Number divisor) {
        if (isNull || (divisor == null) || divisor.isNull) {
            return Null.toNumber();
        }
        // Uses the long form when it is current and otherwise compares the BigDecimal with zero.
        if ((divisor.isLong && (divisor.cachedLong == 0)) || (divisor.getValue().compareTo(BigDecimal.ZERO) == 0)) {
            throw new ZeroDivideException();
        }
        if (isLong && divisor.isLong) {
            if (cachedLong % divisor.cachedLong == 0) {
                if (divisor.cachedLong == 0) {
                    throw new ZeroDivideException();
                }
                return new Number(cachedLong / divisor.cachedLong);
            }
        }
        return new Number(castToCore1(getValue().divide(divisor.getValue(), DIV_PRECISION)));
    }

    public Number divide(int divisor) {
        if (isNull) {
            return Null.toNumber();
        }
        if (divisor == 0) {
            throw new ZeroDivideException();
        }
        // The int divisor takes the long path only when the division is exact; otherwise it
        // divides at 90 digits and bounds the result with castToCore1.
        return isLong && (cachedLong % divisor == 0) ? new Number(cachedLong / divisor) : new Number(castToCore1(getValue().divide(new BigDecimal(divisor), DIV_PRECISION)));
    }

    public Number divide(double divisor) {
        if (isNull) {
            return Null.toNumber();
        }
        // Zero is checked on the double before conversion. The conversion uses new
        // BigDecimal(double), which keeps the exact binary value.
        if (divisor == 0) {
            throw new ZeroDivideException();
        }
        return divide(new BigDecimal(divisor));
    }

    public Number floor() {
        // floor rounds toward negative infinity and trunc rounds toward zero: floor(-2.5) is -3
        // and trunc(-2.5) is -2.
        return isNull ? Null.toNumber() : trunc(0, RoundingMode.FLOOR);
    }

    public Number trunc() {
        return isNull ? Null.toNumber() : trunc(0, RoundingMode.DOWN);
    }

    public Number trunc(Number _places) {
        if (isNull || (_places == null) || _places.isNull) {
            return Null.toNumber();
        }
        // The places come from the long form, or are rounded HALF_UP from a fraction, so 2.5
        // places means 3.
        return trunc(_places.isLong ? (int) _places.cachedLong : _places.getValue().setScale(0, RoundingMode.HALF_UP).intValue(), RoundingMode.DOWN);
    }

    /**
     * Negative places clear digits left of the point by working on the integer digits as text:
     * 1234.5 with -2 gives "1234", cut to "12", followed by the two zeros from
     * StringLibrary.getString, which is 1200. When the places cover all digits, e.g. 56 with -2,
     * the result is 0. Non-negative places use setScale with rmode.
     */
    private Number trunc(int places, RoundingMode rmode) {
        if (places < 0) {
            String s = isLong && !isNull ? String.valueOf(cachedLong) : getValue().toBigInteger().toString();
            if (s.length() <= 0 - places) {
                return ZERO();
            }
            return new Number(s.substring(0, s.length() + places).concat(StringLibrary.getString("0", 0 - places)));
        }
        return new Number(getValue().setScale(places, rmode));
    }

    public Number ceil() {
        // ceil uses setScale(0, CEILING), rounding toward positive infinity.
        if (isNull) {
            return Null.toNumber();
        }
        // ceil(22.2) = 23
        // ceil(-23.2) =-23
        return new Number(getValue().setScale(0, RoundingMode.CEILING));
    }

    public Number round(Number _places) {
        if (isNull) {
            return Null.toNumber();
        }
        // ROUND( 3.14159 ) 3
        // ROUND(3.14159 , 2.4) 3.14
        // ROUND( 3.14159 , 3 ) 3.142
        // ROUND( 3.14159 , - 2 ) 0
        // ROUND( 25.0 , -2 ) 0
        // ROUND( 25.0 , -1 ) 30
        // ROUND( 45.0 , -3 ) 0
        int places = 0;
        if (_places != null) {
            if (_places.isNull) {
                return Null.toNumber();
            }
            // intValue drops the fraction, so 2.4 places means 2. Null places means 0, while a
            // NULL Number for places gives a NULL result.
            places = _places.getValue().intValue();
        }
        // An integer rounded to 0 places is itself, so it is copied as a long.
        if ((places == 0) && isLong) {
            return new Number(cachedLong);
        }
        // Rounds HALF_UP. Negative places round left of the point, e.g. 25 with -1 gives 3E+1,
        // which toString prints as "30".
        return new Number(getValue().setScale(places, RoundingMode.HALF_UP));
    }

    public static Number abs(Number n) {
        // n must not be null; a NULL n gives NULL.
        if (n.isNull) {
            return Null.toNumber();
        }

        return new Number(n.getValue().abs());
    }

    /**
     *
     * @param other
     */
    public Number assign(BigDecimal other) {
        // checkLong is true, so integral values may collapse to the long form.
        return assign(other, true);
    }

    /**
     * Central store. Zero is handled first; numbers without a declared size, or with scale 0,
     * collapse to a long when exact. Remaining values are rounded to the declared scale or
     * precision and their integer digits are checked against precision minus scale.
     */
    private Number assign(final BigDecimal bdother, final boolean checkLong) {
        if (bdother == null) {
            isNull = true;
            value = null;
            bgInitialized = false;
            cachedLong = 0;
            isLong = false;
        } else {
            isNull = false;
            final int otherSignum = bdother.signum();
            // Zero is kept in both forms at once: long 0 and a BigDecimal at the declared scale,
            // or at scale 0 when no size is declared.
            if (otherSignum == 0) {
                value = ctx != null
                        ? bdother.setScale(scale, ctx.getRoundingMode()) : bdother.setScale(scale);
                cachedLong = 0;
                isLong = true;
                bgInitialized = true;
                return this;
            }
            // An integral value is stored as a long and the method returns here. A fraction makes
            // longValueExact throw, so it goes on to the rounding below; with scale 0, 12.7
            // becomes 13.
            if ((!initialized || (scale == 0)) && checkLong) {
                try {
                    cachedLong = bdother.longValueExact();
                    isLong = true;

                } catch (final ArithmeticException ex) {
                    isLong = false;
                }
                if (isLong) {
                    value = null;
                    bgInitialized = false;
                    return this;
                }
            }
            if (initialized) {
                int precision = ctx.getPrecision();
                final int origPrecision = precision;

                // The integer text of a negative value includes '-', so one more character is
                // allowed. When precision equals scale, the integer part "0" takes one character,
                // so it is allowed as well.
                if ((otherSignum == -1) || ((precision == scale) && bdother.toBigInteger().equals(BigInteger.ZERO))) {
                    precision++;
                }
                // A non-negative scale rounds to a fixed number of decimals with ctx's rounding
                // mode; a negative scale rounds to ctx precision significant digits instead.
                BigDecimal newValue = scale >= 0
                        ? bdother.setScale(scale, ctx.getRoundingMode())
                        : new BigDecimal(bdother.unscaledValue(), bdother.scale(), ctx);

                String strNewValue = newValue.toString();

                // The size check runs only on text without an exponent: the integer digits must
                // fit in precision - scale. With (5,2), 123.456 becomes 123.46 and is accepted,
                // while 1234.5 has four integer digits, more than 3, and throws.
                if (strNewValue == null || !strNewValue.contains("E")) {
                    if (String.valueOf(newValue.toBigInteger()).length() > (precision - scale)) {
                        // A scale larger than the precision, e.g. (2,5), accepts only values below
                        // 1 and limits the digits after the leading zeros to scale - precision =
                        // 3. 0.00012 gives "12" and is accepted; 0.0123 becomes 0.01230, gives
                        // "1230" with 4 digits, and throws.
                        if (newValue.toBigInteger().equals(BigInteger.ZERO) && ((origPrecision - scale) < 0)) {
                            final String signifValue = getSignificantSimbolsAfterDecimal(newValue);
                            if (signifValue.length() > (scale - origPrecision)) {
                                throw new ValueErrorException("PL/SQL: : точность числа слишком большая");
                            }
                        } else {
                            throw new ValueErrorException("PL/SQL: : точность числа слишком большая");
                        }
                    }
                }
                value = newValue;
            } else {
                // Numbers without a declared size store the BigDecimal unchanged, without
                // castToCore1.
                value = bdother;
            }
            isLong = false;
            bgInitialized = true;
        }
        return this;
    }

    /**
     * Walks the text, skipping the sign and any leading '0', ',' and '.' characters up to the
     * first other character, and returns the rest including trailing zeros; "0.01230" gives
     * "1230".
     */
    private String getSignificantSimbolsAfterDecimal(final BigDecimal valueIn) {
        String valueStr = String.valueOf(valueIn);
        String newValueStr = "";
        int startIdx = 0;
        boolean flag = true;
        String v;
        if (valueIn.signum() < 0) {
            startIdx = 1;
        }
        for (int i = startIdx; i < valueStr.length(); i++) {
            v = valueStr.substring(i, i + 1);
            if (flag) {
                if (!v.equalsIgnoreCase("0") && !(v.equalsIgnoreCase(NLS_G_)) && !(v.equalsIgnoreCase(NLS_D_))) {
                    flag = false;
                    newValueStr += v;
                }
            } else {
                newValueStr += v;
            }
        }
        return newValueStr;
    }

    /**
     * A NULL source clears both forms. A long source goes through assign(long), so the precision
     * check applies. A BigDecimal source passes checkLong false, so it is not collapsed to a long
     * here.
     */
    public Number assign(Number other) {
        if ((other == null) || other.isNull) {
            isNull = true;
            value = null;
            bgInitialized = false;
            cachedLong = 0;
            isLong = false;
        } else if (other.isLong) {
            assign(other.cachedLong);
        } else {
            assign(other.getValue(), false);
        }
        return this;
    }

    /**
     * A null Varchar2 gives NULL; otherwise Varchar2.toNumber does the conversion.
     */
    public Number assign(Varchar2 other) {
        if (other == null) {
            assign(Null.toNumber());
        } else {
            assign(other.toNumber());
        }
        return this;
    }

    public Number assign(int other) {
        return assign((long) other);
    }

    public Number assign(long other) {
        if (initialized) {
            // The digit count of the absolute value must not exceed the precision, so precision 3
            // rejects 1000. Scale is not applied on this path.
            if (Long.valueOf(Math.abs(other)).toString().length() > ctx.getPrecision()) {
                throw new ValueErrorException("PL/SQL: : точность числа слишком большая, ошибка числа или значения.");
            }
        }
        value = null;
        isNull = false;
        cachedLong = other;
        isLong = true;
        bgInitialized = false;
        return this;
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 0.1 stays exactly 0.1, unlike the double
     * overloads of add, subtract, multiply and divide.
     */
    public Number assign(double other) {
        assign(BigDecimal.valueOf(other));
        return this;
    }

    /**
     * Returns NULL when either side is NULL. Integral operands compare as longs; otherwise
     * compareTo ignores scale, so 2 equals 2.00.
     */
    public Boolean eq(BigDecimal other) {
        if (isNull || (other == null)) {
            return Boolean.NULL;
        }
        if (isLong && (other.scale() == 0)) {
            try {
                final long lOther = other.longValueExact();
                return Boolean.valueOf(cachedLong == lOther);
            } catch (final ArithmeticException ex) {
            }
        }
        return Boolean.valueOf(getValue().compareTo(other) == 0);
    }

    /**
     * @see Element#eq(Element)
     */
    @Override
    public Boolean eq(Number other) {
        if (isNull || (other == null) || other.isNull) {
            return Boolean.NULL;
        }
        if (isLong && other.isLong) {
            return Boolean.valueOf(cachedLong == other.cachedLong);
        }
        return Boolean.valueOf(getValue().compareTo(other.getValue()) == 0);
    }

    public Boolean eq(int other) {
        if (isNull) {
            return Boolean.NULL;
        }
        if (isLong) {
            return Boolean.valueOf(cachedLong == other);
        }

        return Boolean.valueOf(getValue().compareTo(new BigDecimal(other)) == 0);
    }

    public Boolean eq(double other) {
        return eq(BigDecimal.valueOf(other));
    }

    /**
     * Negates eq through Boolean.not, which receives Boolean.NULL whenever eq produces it.
     */
    public Boolean ne(BigDecimal other) {
        return Boolean.not(eq(other));
    }

    /**
     * @see Element#ne(Element)
     */
    @Override
    public Boolean ne(Number other) {
        return Boolean.not(eq(other));
    }

    public Boolean ne(int other) {
        return Boolean.not(eq(other));
    }

    public Boolean ne(double other) {
        return Boolean.not(eq(other));
    }

    public Boolean gt(BigDecimal other) {
        if (isNull || (other == null)) {
            return Boolean.NULL;
        }
        if (isLong && (other.scale() == 0)) {
            try {
                final long lOther = other.longValueExact();
                // Since isLong is true here, getLongValue simply returns cachedLong.
                return Boolean.valueOf(getLongValue() > lOther);
            } catch (final ArithmeticException ex) {
            }
        }
        return Boolean.valueOf(getValue().compareTo(other) > 0);
    }

    public Boolean gt(Number other) {
        if (isNull || (other == null) || other.isNull) {
            return Boolean.NULL;
        }
        if (isLong && other.isLong) {
            return Boolean.valueOf(cachedLong > other.cachedLong);
        }
        return Boolean.valueOf(getValue().compareTo(other.getValue()) > 0);
    }

    public Boolean gt(int other) {
        if (isNull) {
            return Boolean.NULL;
        }
        if (isLong) {
            return Boolean.valueOf(cachedLong > other);
        }
        return Boolean.valueOf(getValue().compareTo(new BigDecimal(other)) > 0);
    }

    public Boolean gt(double other) {
        return gt(BigDecimal.valueOf(other));
    }

    public Boolean lt(BigDecimal other) {
        if (isNull || (other == null)) {
            return Boolean.NULL;
        }
        if (isLong && (other.scale() == 0)) {
            try {
                final long lOther = other.longValueExact();
                return Boolean.valueOf(cachedLong < lOther);
            } catch (final ArithmeticException ex) {
            }
        }

        return Boolean.valueOf(getValue().compareTo(other) < 0);
    }

    public Boolean lt(Number other) {
        if (isNull || (other == null) || other.isNull) {
            return Boolean.NULL;
        }
        if (isLong && other.isLong) {
            return Boolean.valueOf(cachedLong < other.cachedLong);
        }
        return Boolean.valueOf(getValue().compareTo(other.getValue()) < 0);
    }

    public Boolean lt(int other) {
        if (isNull) {
            return Boolean.NULL;
        }
        if (isLong) {
            return Boolean.valueOf(cachedLong < other);
        }
        return Boolean.valueOf(getValue().compareTo(new BigDecimal(other)) < 0);
    }

    public Boolean lt(double other) {
        return lt(BigDecimal.valueOf(other));
    }

    public Boolean ge(BigDecimal other) {

        if (isNull || (other == null)) {
            return Boolean.NULL;
        }
        if (isLong && (other.scale() == 0)) {
            try {
                final long lOther = other.longValueExact();
                return Boolean.valueOf(cachedLong >= lOther);
            } catch (final ArithmeticException ex) {
            }
        }

        return Boolean.valueOf(getValue().compareTo(other) >= 0);
    }

    public Boolean ge(Number other) {
        if (isNull || (other == null) || other.isNull) {
            return Boolean.NULL;
        }
        if (isLong && other.isLong) {
            return Boolean.valueOf(cachedLong >= other.cachedLong);
        }
        return Boolean.valueOf(getValue().compareTo(other.getValue()) >= 0);
    }

    public Boolean ge(int other) {
        if (isNull) {
            return Boolean.NULL;
        }
        if (isLong) {
            return Boolean.valueOf(cachedLong >= other);
        }
        return Boolean.valueOf(getValue().compareTo(new BigDecimal(other)) >= 0);
    }

    public Boolean ge(double other) {
        return ge(BigDecimal.valueOf(other));
    }

    public Boolean le(BigDecimal other) {

        if (isNull || (other == null)) {
            return Boolean.NULL;
        }
        if (isLong && (other.scale() == 0)) {
            try {
                final long lOther = other.longValueExact();
                return Boolean.valueOf(cachedLong <= lOther);
            } catch (final ArithmeticException ex) {
            }
        }

        return Boolean.valueOf(getValue().compareTo(other) <= 0);
    }

    public Boolean le(Number other) {
        if (isNull || (other == null) || other.isNull) {
            return Boolean.NULL;
        }
        if (isLong && other.isLong) {
            return Boolean.valueOf(cachedLong <= other.cachedLong);
        }
        return Boolean.valueOf(getValue().compareTo(other.getValue()) <= 0);
    }

    public Boolean le(int other) {
        if (isNull) {
            return Boolean.NULL;
        }
        if (isLong) {
            return Boolean.valueOf(cachedLong <= other);
        }
        return Boolean.valueOf(getValue().compareTo(new BigDecimal(other)) <= 0);
    }

    public Boolean le(double other) {
        return le(BigDecimal.valueOf(other));
    }

    /**
     * NULL is checked first, then inverted bounds give FALSE. Only long values are supported, and
     * a fractional value throws NotImplemented.
     */
    public Boolean between(long mini, long maxi) {
        if (isNull) {
            return Boolean.NULL;
        }
        if (mini > maxi) {
            return Boolean.FALSE;
        }
        if (isLong) {
            return Boolean.valueOf(((cachedLong >= mini) & (cachedLong <= maxi)));
        }
        throw new NotImplemented("Number.between this=" + value);
    }

    @Override
    public Boolean in(Number[] list) {
        // A NULL value, a null list or an empty list gives NULL.
        if (isNull || (list == null) || (list.length == 0)) {
            return Boolean.NULL;
        }
        boolean indikator = false;
        for (final Number other : list) {
            // Follows SQL IN rules: a match gives TRUE; with no match, any NULL element makes the
            // result NULL. So 3 in (3, NULL) is TRUE, 3 in (1, NULL) is NULL and 3 in (1, 2) is
            // FALSE.
            if ((other == null) || other.isNull) {
                indikator = true;
            } else {
                if (eq(other).booleanValue()) {
                    return Boolean.TRUE;
                }
            }
        }
        if (indikator) {
            return Boolean.NULL;
        }
        return Boolean.FALSE;
    }

    public Varchar2 toVarchar2() {
        return isNull ? Null.toVarchar2() : new Varchar2(toString());
    }

    public NVarchar2 toNVarchar2() {
        return isNull ? Null.toNVarchar2() : new NVarchar2(toString());
    }

    public Varchar2 toVarchar2(String sessionNC) {
        // Only the decimal mark is mapped, because toString emits no group marks.
        return isNull ? Null.toVarchar2() : new Varchar2(toString().replace(NLS_D, sessionNC.charAt(0)));
    }

    /**
     * fmt still ends in X. Without FM there is one extra leading space: 255 with "XXXX" gives "
     * FF", with "0XXX" gives " 00FF", and with "FMXXXX" gives "FF". A mask too short for the
     * digits, such as "X", gives a '#' filler.
     */
    private String toHex(String fmt) {
        if (isNull) {
            return "";
        }
        long ishod;
        if (isLong) {
            ishod = cachedLong;
        } else {
            // Fractions are first rounded HALF_UP to an integer; the rounded Number comes from a
            // scale-0 BigDecimal, whose constructor caches the long when it is in range.
            final Number x = this.round(new Number(0));
            ishod = x.cachedLong;
        }
        // Negative values cannot be shown in hexadecimal, so the output is a '#' filler.
        if (ishod < 0) {
            return StringLibrary.getString("#", fmt.length() + 1);
        }
        String res = Long.toHexString(ishod);

        final String fmt_;
        boolean estFM = false;
        if ((estFM = (fmt_ = fmt.toUpperCase()).startsWith("FM"))) {
            fmt = fmt_.substring(2);
        } else {
            fmt = fmt_;
        }
        int dlina, razmer;
        if ((dlina = fmt.length()) < (razmer = res.length())) {
            return StringLibrary.getString("#", dlina);
        } else if (dlina != razmer) {
            if (fmt.startsWith("0")) {
                res = StringLibrary.getString("0", dlina - razmer) + res;
            } else if (fmt.startsWith("X")) {
                if (!estFM) {
                    res = StringLibrary.getString(" ", dlina - razmer) + res;
                }
            } else {
                throw new ValueErrorException();
            }
        }
        if (!estFM) {
            res = " " + res;
        }
        return res.toUpperCase();
    }

    public Varchar2 to_char(Varchar2 fmt, String sessionNC, String sessionCur) {
        if (isNull) {
            return Null.toVarchar2();
        }
        // A NULL format that Varchar2 does not report as an empty string gives the plain text with
        // the session decimal mark.
        if (fmt.isNull_booleanValue() && !fmt.isEmptyString()) {
            return toVarchar2(sessionNC);
        }
        // An empty-string format falls back to default TM rendering.
        if (fmt.isEmptyString()) {
            return to_char("", "", sessionNC, sessionCur);
        }
        String fmt_;
        // A format ending in X (any case) goes to toHex with the whole format string.
        if ((fmt_ = fmt.getValue()).toUpperCase().endsWith("X")) {
            return new Varchar2(this.toHex(fmt_));
        }
        return to_char(fmt_, "", sessionNC, sessionCur);
    }

    /**
     * A NULL number, format or params gives NULL.
     */
    public Varchar2 to_char(Varchar2 fmt, Varchar2 params, String sessionNC, String sessionCur) {
        if (isNull) {
            return Null.toVarchar2();
        }
        if (fmt.isNull_booleanValue()) {
            return Null.toVarchar2();
        }
        if (params.isNull_booleanValue()) {
            return Null.toVarchar2();
        }
        return to_char(fmt.getValue(), params.getValue(), sessionNC, sessionCur);
    }

    /**
     * Strips modifiers in a fixed order: trailing then leading S, then FM, then, outside TM,
     * trailing MI, L at either end and a leading B. It then validates the digit mask, renders the
     * rounded absolute value, inserts group marks, pads with zeros and spaces, and adds the
     * currency and sign.
     */
    private Varchar2 to_char(String fmt, final String params, final String sessionNC, final String sessionCur) {

        final boolean umolch;
        // umolch records that the default format was requested, which changes to_char_TM's output
        // for very large and very small values.
        if (fmt.isEmpty()) {
            umolch = true;
            fmt = "TM";
        } else {
            umolch = false;
        }
        // The flag is inverted: true means FM is absent. Padding happens only when FM is absent,
        // and trailing-zero trimming only when FM is present.
        boolean existsFM = true; // FM отсутствует
        String fmt_ = fmt.toUpperCase();
        boolean existsS = false; // имеется знак на любом конце
        boolean startS = true; // имеется S с начала

        // A trailing S is taken first and startS records its position; a second S at the front
        // then throws.
        if (fmt_.endsWith(NLS_S)) {
            existsS = true;
            startS = false;
            fmt_ = fmt_.substring(0, fmt_.length() - 1);
        }
        if (fmt_.startsWith(NLS_S)) {
            if (existsS) {
                throw new InvalidNumberFormatModelException(fmt);
            }
            existsS = true;
            fmt_ = fmt_.substring(1);
        }
        if (fmt_.startsWith("FM")) {
            existsFM = false;
            fmt_ = fmt_.substring(2);
        }

        // The sign comes from the stored value before rounding; the digits below use the absolute
        // value.
        final boolean minus = !isNull && ((isLong && (cachedLong < 0)) || (getValue().signum() == -1));

        // Only TM and TM9 are accepted. With S, only a leading S is allowed, and it adds '+' to
        // non-negative values.
        if (fmt_.startsWith("TM")) {
            if (!fmt_.equals("TM") && !fmt_.equals("TM9")) {
                throw new InvalidNumberFormatModelException(fmt);
            }
            String res = to_char_TM(umolch);
            String d = NLS_D_;
            // The decimal mark comes from NLS_NUMERIC_CHARACTERS in params when
            // StringLibrary.getNumChars yields at least two characters, and otherwise from
            // sessionNC.
            final int posNumChars = params.toUpperCase().indexOf(NLS_NUMERIC_CHARS);
            final String numChars;
            if ((posNumChars >= 0) && ((numChars = StringLibrary.getNumChars(params, posNumChars)) != null)
                    && (numChars.length() > 1)) {
                d = numChars.substring(0, 1);
            } else {
                d = sessionNC.substring(0, 1);
            }
            res = res.replace(NLS_D_, d);
            if (existsS) {
                if (!startS) {
                    throw new InvalidNumberFormatModelException(fmt);
                }
                if (!minus) {
                    res = "+" + res;
                }
            }
            return new Varchar2(res);
        }

        boolean existsMI = false; // имеется MI
        // MI is accepted only at the end and cannot be combined with S.
        if (fmt_.endsWith(NLS_MI)) {
            existsMI = true;
            fmt_ = fmt_.substring(0, fmt_.length() - 2);
        }
        if (existsMI && existsS) {
            throw new InvalidNumberFormatModelException(fmt);
        }

        boolean existsL = false; // имеется L
        boolean startL = true; // имеется L с начала
        if (fmt_.startsWith(NLS_L)) {
            existsL = true;
            fmt_ = fmt_.substring(1);
        } else if (fmt_.endsWith(NLS_L)) {
            existsL = true;
            startL = false;
            fmt_ = fmt_.substring(0, fmt_.length() - 1);
        }

        boolean netB = true; // не имеется B в начале строки формата
        if (fmt_.startsWith("B")) {
            netB = false;
            fmt_ = fmt_.substring(1);
        }

        // The mask may not start with a group mark.
        if (fmt_.startsWith("G") || fmt_.startsWith(NLS_G_)) {
            throw new InvalidNumberFormatModelException(fmt);
        }
        final boolean existsD; // имеется D или .
        int dlina;
        if ((dlina = fmt_.length()) > 0) {
            char litera;
            boolean bukva = false, neBukva = false;
            int indDot = -1;
            for (int k = 0; k < dlina; k++) {
                // The non-short-circuit | evaluates every clause, so bukva and neBukva record
                // whether a letter form (D, G) or a symbol form ('.', ',') was seen; any other
                // character fails. Mixing the two forms, as in "9G9.9", throws, and the switch
                // rejects a group mark after the decimal mark and a second decimal mark.
                if (!(((litera = fmt_.charAt(k)) == '9') | ((litera == '0'))
                        | ((neBukva |= ((litera == NLS_G) | (litera == NLS_D))))
                        | ((bukva |= ((litera == 'D') | (litera == 'G')))))) {
                    throw new InvalidNumberFormatModelException(fmt);
                }
                if (bukva & neBukva) {
                    throw new InvalidNumberFormatModelException(fmt);
                }
                switch (litera) {
                    case NLS_G:
                    case 'G':
                        if (indDot >= 0) {
                            throw new InvalidNumberFormatModelException(fmt);
                        }
                        break;
                    case NLS_D:
                    case 'D':
                        if (indDot >= 0) {
                            throw new InvalidNumberFormatModelException(fmt);
                        }
                        indDot = k;
                        break;
                    case '0':
                    case '9':
                        break;
                    default:
                        throw new InvalidNumberFormatModelException(fmt);
                }
            }
        }

        // у нас есть правильный формат числа

        String d = NLS_D_;
        String g = NLS_G_;

        // Letter forms are rewritten as symbol forms so that later code handles only '.' and ','.
        // The output marks d and g then come from params or the session; with symbol forms they
        // stay '.' and ','.
        if ((fmt_.indexOf('G') >= 0) || (fmt_.indexOf('D') >= 0)) {

            // Заменяем в формате на символы с обоих сторон

            fmt_ = fmt_.replace('G', NLS_G);
            fmt_ = fmt_.replace('D', NLS_D);

            // В параметрах ищем NLS_NUMERIC_CHARS
            final int posNumChars = params.toUpperCase().indexOf(NLS_NUMERIC_CHARS);
            final String numChars;
            if ((posNumChars >= 0) && ((numChars = StringLibrary.getNumChars(params, posNumChars)) != null)
                    && (numChars.length() > 1)) {
                d = numChars.substring(0, 1);
                g = numChars.substring(1, 2);
            } else {
                d = sessionNC.substring(0, 1);
                g = sessionNC.substring(1, 2);
            }
        }
        // forCheck starts as the mask width and later holds the remaining width used for left
        // padding.
        int forCheck = fmt_.length(); // проверка правильности длины строки

        String afterDot = "";
        int numAfterDot = 0; // количество символов после точки
        int indDvFmt;

        // всегда обработка целой части начинается с проверки на точку во
        // входном

        final String fmt_part;
        // The number of mask positions after the decimal mark sets the rounding scale.
        if ((existsD = ((indDvFmt = fmt_.indexOf(NLS_D)) >= 0))) {
            afterDot = fmt_.substring(indDvFmt + 1);
            numAfterDot = afterDot.length();
        }
        BigDecimal chislo = BigDecimal.ZERO;
        String res;

        // Zero with a fractional mask becomes "0." plus zeros; chislo stays zero, so a B mask
        // blanks it.
        if ((isNull || eq(0).booleanValue()) && (numAfterDot > 0)) {
            res = "0." + StringLibrary.getString("0", numAfterDot);
        } else {
            // Rounds HALF_UP to the mask decimals and drops the sign: -3.456 with "9.99" gives
            // "3.46".
            res = (isNull ? "0"
                    : ((chislo = getValue().setScale(numAfterDot, RoundingMode.HALF_UP).abs())).toString());
        }

        // B blanks a value that rounds to zero. Without FM the blank is the mask width plus one
        // sign position, plus the currency width when L is given and params is empty.
        if (!netB && (chislo.compareTo(BigDecimal.ZERO) == 0)) { // B
            if (existsFM) { // FM не используется
                if (existsL) { // существует L
                    if (params.length() != 0) {
                        return new Varchar2("");
                    }
                    return new Varchar2(
                            StringLibrary.getString(" ", forCheck + 1 + defaultDlinaPodCur));
                }
                return new Varchar2(StringLibrary.getString(" ", forCheck + 1));
            }
            if (existsL) {
                if (params.length() != 0) {
                    throw new ValueErrorException();
                }
                return new Varchar2("");
            }
            return new Varchar2("");
        }

        if (indDvFmt >= 0) {
            fmt_ = fmt_.substring(0, indDvFmt);
        }

        // fmt_part is the integer mask after the leading run that countRepeatSymb counts over '9'
        // and ','; it is used below to pad with zeros up to the mask's '0' positions.
        fmt_part = fmt_.substring(StringLibrary.countRepeatSymb(fmt_, "9,", 0, true));

        // A fraction-only result loses its "0" and uses d, so 0.5 with "9.99" gives ".50".
        if ((res.length() > 2) && res.startsWith("0.")) {
            // Заменяем начальный 0 --
            res = d + res.substring(2);
        } else {
            // Целая часть не помещается в формат
            if (StringLibrary.countRepeatSymb(fmt_.replace(NLS_G_, ""), "90", 0,
                    true) < (res.replace(NLS_D_, "").length() - numAfterDot)) {
                // When there are more integer digits than 9/0 positions, the output is a '#'
                // filler of mask width plus one, extended by the currency width when L is used.
                String s = StringLibrary.getString("#", forCheck + 1);
                if (existsL) {
                    s += StringLibrary.getString("#", defaultDlinaPodCur);
                }
                return new Varchar2(s);
            }

            String str = "";
            // begin marks the end of the integer digits; str starts as the fraction, led by d.
            int begin = res.indexOf(NLS_D_);
            if (begin < 0) {
                begin = res.length();
            } else {
                str = d + res.substring(begin + 1);
            }

            // An index of 0 or less means no group mark after the first position; a leading group
            // mark was already rejected.
            if (fmt_.indexOf(NLS_G) <= 0) {
                // Группирующий разделитель не существует
                res = res.substring(0, begin) + str;
            } else {

                // Стоит проверить, нужно ли добавить групирачий, если
                // это предусмотрено в формате

                int count = 0;
                int numD = 0; // количество знаков в группе
                boolean useG = false;
                // Walks the integer digits from right to left. At each group start, numD becomes
                // the length of the mask's trailing 9/0 run, and that run and its separator are
                // cut from the mask so that the next group reads the next run. For example,
                // 1234567 with "9,999,999" gives "1,234,567".
                for (int i = begin - 1; i >= 0; i--) {

                    String grp = "";

                    // для начала смотрим, заканчивается ли входная
                    // строка формата на gr9

                    if (count == 0) {
                        numD = StringLibrary.countRepeatSymb(fmt_, "90", fmt_.length() - 1, false);
                        useG = fmt_.indexOf(NLS_G) > 0;
                        if ((numD > 0) && ((numD + 1) < fmt_.length())) {
                            fmt_ = fmt_.substring(0, fmt_.length() - numD - 1);
                        }
                    }

                    count++;

                    if ((count == numD) && (numD > 0)) {
                        count = 0;
                        if (useG) {
                            grp = g;
                        }
                        numD = 0;
                    }

                    str = grp + res.substring(i, i + 1) + str;

                }
                res = str;
            }
        }

        int num_fmt_part;
        // Pads with zeros where the mask has '0' before the digits: 0.5 with "0.99" gives "0.50",
        // while "9.99" gives ".50".
        if ((num_fmt_part = fmt_part.length()) > 0) {
            // определАЕМ количество предполагаемых 9/0
            String s = "";
            int m;
            if ((m = res.indexOf(d)) >= 0) {
                if (m <= num_fmt_part) {
                    s = fmt_part.substring(0, num_fmt_part - m);
                }
            } else {
                if ((m = res.length()) <= num_fmt_part) {
                    s = fmt_part.substring(0, num_fmt_part - m);
                }
            }
            if (s.length() > 0) {
                res = s.replace('9', '0').replace(NLS_G_, g) + res;
            }
        }

        // всё главное посчитано;
        // теперь нужно сделать правильное оформление: если начинается на
        // G, нужно убрать G, если у нас не заполнена целая часть,
        // дополняем пробелами, но при условии, что после точки нет места:

        if (res.startsWith(g)) {
            // A group mark left at the very front is dropped.
            res = res.substring(1);
        }

        // forCheck now holds the width left over for padding.
        forCheck -= res.length();

        // A mask with a decimal mark but no fraction digits still shows the mark, so 5 with "9."
        // gives "5.".
        if (existsD) {
            int z;
            if ((z = res.lastIndexOf(d)) < 0) {
                res += d;
                forCheck--;
            }
        }
        // With FM, trailing zeros are dropped only under the '9' positions at the end of the
        // fraction mask: 1.5 with "FM9.99" is "1.50" trimmed by one to "1.5", while "FM9.90" has
        // no trailing 9 and keeps "1.50".
        if (!existsFM && (numAfterDot > 0)) {
            // Нужно пофиксить запись нулей в конце

            int num9; // сколько 9 на самом деле после
            // разделителя
            int num0; // сколько 0 на самом деле после
            // разделителя

            // сколько значимых символов(9) используется в формате после
            // точки
            num9 = StringLibrary.countRepeatSymb(afterDot, "9", numAfterDot - 1, false);

            // сколько значимых символов(0 на самом деле) результат имеет
            // после точки

            num0 = StringLibrary.countRepeatSymb(res, "0", res.length() - 1, false);

            if (num0 >= num9) {
                res = res.substring(0, res.length() - num9);
            } else {
                res = res.substring(0, res.length() - num0);
            }
        }

        int dlinaCur = 0;

        if (existsL) {
            String cur = "";
            final int posCur;
            // The currency is the NLS_CURRENCY value between single quotes in params, otherwise
            // sessionCur, cut to defaultDlinaPodCur characters.
            if ((posCur = params.indexOf(NLS_CURRENCY)) >= 0) {
                cur = StringLibrary.getTagValue(params, "'", "'", posCur);
            }
            if ((cur == null) || (cur.length() == 0)) {
                cur = sessionCur;
            }
            if (cur.length() > defaultDlinaPodCur) {
                cur = cur.substring(0, defaultDlinaPodCur);
            }
            dlinaCur = cur.length();
            if (startL) {
                res = cur.concat(res);
            } else {
                res = res.concat(cur);
            }
        }
        if (minus) {
            // A negative value gets '-' in front, except that MI or a trailing S puts it at the
            // end.
            if (!(existsMI || (existsS && !startS))) {
                res = "-" + res;
            } else {
                res += "-";
            }
        } else if (existsFM) {
            // Non-negative value without FM and with no params: S gives '+', MI gives a trailing
            // blank, and otherwise a leading blank holds the sign position.
            if (params.length() == 0) {
                if (existsS) {
                    res = startS ? "+" + res : res + "+";
                } else if (existsMI) {
                    res += " ";
                } else {
                    res = " " + res;
                }
            } else {
                if (existsMI) {
                    res += " ";
                } else if (existsS) {
                    res = startS ? "+" + res : res + "+";
                }
            }
        } else {
            if (existsS) {
                res = startS ? "+" + res : res + "+";
            }
        }

        // Left padding is added only without FM and with no params; the currency is counted at its
        // full 10-character width.
        if ((params.length() <= 0) && existsFM) {
            if (existsL) {
                res = StringLibrary.getString(" ", forCheck + (defaultDlinaPodCur - dlinaCur)) + res;
            } else {
                res = StringLibrary.getString(" ", forCheck) + res;
            }
        }

        return new Varchar2(res);
    }

    public Varchar2 chr() {
        if (isNull) {
            return Null.toVarchar2();
        }
        return new Varchar2(StringLibrary.chr(isLong ? getIntValue() : getValue().intValue()));
    }

    public static Number minus(BigDecimal n) {
        return n == null ? Null.toNumber() : new Number(n.negate());
    }

    /**
     * A long is negated directly; any other value goes through its BigDecimal.
     */
    public static Number minus(Number n) {
        if ((n == null) || n.isNull) {
            return Null.toNumber();
        }
        return n.isLong ? new Number(-n.cachedLong) : minus(n.getValue());
    }

    public static Number minus(int n) {
        return new Number(-n);
    }

    public static Number minus(double n) {
        return new Number(-n);
    }

    /**
     * Produces canonical text: plain digits with no exponent, no leading zeros, no trailing
     * fractional zeros and no zero before the point. For example, 0.5 gives ".5", -2.50 gives
     * "-2.5" and 0.000 gives "0".
     */
    @Override
    public String toString() {
        if (isNull) {
            return "";
        }

        String s;
        if (isLong) {
            s = String.valueOf(cachedLong);
        } else {
            // A negative scale, such as 3E+1 from round, is printed as integer digits, "30".
            if (getValue().scale() < 0) {

                s = getValue().toBigIntegerExact().toString();
            } else {
                s = getValue().toPlainString();
            }
        }
        int indE = 0;
        String hvost = "";
        if ((indE = s.indexOf("E")) > 0) {
            hvost = s.substring(indE);
            s = s.substring(0, indE);
        }

        String znak = "";
        if (((isLong) && (cachedLong < 0)) || (!(isLong) && (getValue().signum() < 0))) {
            znak = "-";
            s = s.substring(1);
        }

        // Leading zeros are removed; a value whose integer text is all zeros, such as "0", becomes
        // empty and returns "0".
        s = s.substring(StringLibrary.countRepeatSymb(s, "0", 0, true));
        if (s.equals("")) {
            return "0";
        }
        int k;
        if ((k = s.indexOf(NLS_D_)) >= 0) {
            int m, n;
            n = StringLibrary.countRepeatSymb(s, "0", (m = s.length()) - 1, false);
            if ((s = s.substring(0, m - n)).equals(NLS_D_)) {
                return "0";
            } else if (s.endsWith(NLS_D_)) {
                s = s.substring(0, k);
            }
        }
        return znak.concat(s).concat(hvost);
    }

    /**
     * NULL sorts before every non-null value and two NULLs compare equal, unlike eq, which yields
     * NULL. The long path runs first, which is sound because the shown code sets isLong only
     * together with a stored value. other must not be null.
     */
    @Override
    public int compareTo(Number other) {
        if (isLong && other.isLong) {
            return cachedLong < other.cachedLong ? -1 : cachedLong == other.cachedLong ? 0 : 1;
        }
        if (isNull || other.isNull) {
            return isNull && other.isNull ? 0 : isNull ? -1 : 1;
        }
        return getValue().compareTo(other.getValue());
    }

    /**
     * Follows compareTo, so numerically equal values of different scale are equal, and two NULLs
     * are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if ((o instanceof Number) && (compareTo((Number) o) == 0))
            return true;
        return false;
    }

    /**
     * NULL hashes to 0; long values hash their long, and other values hash their BigDecimal.
     */
    @Override
    public int hashCode() {
        if (isLong) {
            return Long.hashCode(cachedLong);
        }
        if (isNull) {
            return 0;
        }
        return getValue().hashCode();
    }

    public Varchar2 concat(String augend) {
        return concat(new Varchar2(augend));
    }

    /**
     * A NULL number yields augend itself, and a NULL augend yields the number's text, so NULL acts
     * like an empty string here.
     */
    public Varchar2 concat(Varchar2 augend) {
        if (isNull) {
            return augend;
        }
        if (augend.getValue() == null) {
            return this.toVarchar2();
        }
        return new Varchar2(this.toVarchar2().concat(augend.getValue()));
    }

    /**
     * Returns NULL if either side is NULL. Integral exponents use exact BigDecimal.pow; other
     * exponents go to Apfloat at 45 digits.
     */
    public Number power(Number augend) {
        if (isNull) {
            return Null.toNumber();
        }
        if (augend.isNull) {
            return Null.toNumber();
        }
        // Rejects zero raised to a negative power, and a negative base with an exponent that is
        // not held as a long.
        if (((this.getValue().compareTo(BigDecimal.ZERO) == 0) && (augend.getValue().compareTo(BigDecimal.ZERO) < 0))
                || ((this.getValue().compareTo(BigDecimal.ZERO) < 0) && !(augend.isLong))) {
            throw new ValueErrorException();
        }

        try {
            int k;
            // A negative k is computed as 1 / x^-k at 90 digits, so 2^-2 gives 0.25. A
            // non-integral exponent makes getIntValue throw IllegalStateException, which is
            // swallowed so control reaches Apfloat; other failures, including an exponent outside
            // the int range (CoreRuntimeException), become ValueErrorException.
            if ((k = augend.getIntValue()) >= 0) {
                return new Number(castToCore1(this.getValue().pow(k)));
            }
            return new Number(castToCore1(BigDecimal.valueOf(1).divide(this.getValue().pow(-k), DIV_PRECISION)));
        } catch (final IllegalStateException ex) {
        } catch (final Throwable ex) {
            throw new ValueErrorException("Number.power.second " + ex.getMessage() + " " + this.toString() + " "
                    + augend.toString());
        }

        // Works in Apfloat at 45 digits; toString(true) gives fixed-point text, which
        // Number(String) parses back.
        final Apfloat osnovanie = new Apfloat(getValue(), DEFAULT_PRECISION);
        final Apfloat pokazatel = new Apfloat(augend.getValue(), DEFAULT_PRECISION);
        try {
            final Apfloat res = ApfloatMath.pow(osnovanie, pokazatel);
            return new Number(res.toString(true));
        } catch (final Throwable ex) {
            throw new ValueErrorException("Number.power.second " + ex.getMessage() + " " + this.toString() + " "
                    + augend.toString());
        }
    }

    public Number exp() {
        if (isNull) {
            return Null.toNumber();
        }
        int k;
        try {
            // Integer arguments use powers of eFromOracle, so exp(-1) is 1 divided by that
            // constant at 90 digits, then bounded by castToCore1. A fraction reaches Apfloat
            // through the IllegalStateException from getIntValue.
            if ((k = getIntValue()) >= 0) {
                return new Number(castToCore1(eFromOracle.pow(k)));
            }
            return new Number(castToCore1(BigDecimal.valueOf(1).divide(eFromOracle.pow(-k), DIV_PRECISION)));
        } catch (final IllegalStateException ex) {
        }

        final Apfloat chislo = new Apfloat(getValue(), DEFAULT_PRECISION);

        Apfloat res;
        try {
            res = ApfloatMath.exp(chislo);
            return new Number(res.toString(true));
        } catch (final Throwable ex) {
            throw new ValueErrorException("Number.exp " + ex.getMessage() + " " + this.toString());
        }
    }

    public Number log(final Number base) {
        if (isNull) {
            return Null.toNumber();
        }
        if (base.isNull) {
            return Null.toNumber();
        }
        // Requires a positive value and a positive base other than 1; ApfloatMath.log(a, b) is the
        // logarithm of a in base b, so 8 in base 2 gives 3.
        if (this.getValue().compareTo(BigDecimal.ZERO) > 0
                && base.getValue().compareTo(BigDecimal.ZERO) > 0
                && base.getValue().compareTo(BigDecimal.ONE) != 0) {
            final Apfloat a = new Apfloat(getValue(), DEFAULT_PRECISION);
            final Apfloat b = new Apfloat(base.getValue(), DEFAULT_PRECISION);
            final Apfloat res = ApfloatMath.log(a, b);
            return new Number(res.toString(true));
        }
        throw new ValueErrorException();
    }

    public Number ln() {
        if (isNull) {
            return Null.toNumber();
        }
        final BigDecimal znach;
        if ((znach = this.getValue()).compareTo(BigDecimal.ZERO) <= 0) {
            throw new ValueErrorException();
        }

        final Apfloat chislo = new Apfloat(znach, DEFAULT_PRECISION);

        final Apfloat res = ApfloatMath.log(chislo);
        return new Number(res.toString(true));
    }

    public Number sqrt() {
        if (isNull) {
            return Null.toNumber();
        }

        if (this.getValue().compareTo(BigDecimal.ZERO) < 0) {
            throw new ValueErrorException();
        }

        final Apfloat chislo = new Apfloat(getValue(), DEFAULT_PRECISION);
        try {
            final Apfloat res = ApfloatMath.sqrt(chislo);
            return new Number(res.toString(true));
        } catch (final Throwable ex) {
            throw new ValueErrorException("Number.sqrt" + ex.getMessage() + " " + this.toString());
        }

    }

    /**
     * Parses the whole text as a base-16 long, ignoring the format. Text that Long.parseLong
     * rejects, such as non-hex characters or a value beyond the signed 64-bit range, raises
     * NotImplemented.
     */
    private void assignHex(final String hex, String format) {
        try {
            cachedLong = Long.parseLong(hex, 16);
            this.isLong = true;
            this.isNull = false;
        } catch (final NumberFormatException ex1) {
            throw new NotImplemented("Number.assignHex");
        }
    }

    /**
     * Renders with at most 40 significant digits (chisTzifr), handling separately zero, an integer
     * part of more than 40 digits, a pure fraction, a plain integer, and a number with both parts.
     * umolch selects the behaviour for the default format.
     */
    private String to_char_TM(final boolean umolch) {
        final int chisTzifr = 40;
        BigDecimal bigDec;
        int compare;
        if ((compare = (bigDec = getValue()).compareTo(BigDecimal.ZERO)) == 0) {
            return "0";
        }

        final String znak;
        if (compare < 0) {
            bigDec = bigDec.multiply(BigDecimal.valueOf(-1));
            znak = "-";
        } else {
            znak = "";
        }

        boolean estDrob = false;
        String intPart;
        try {
            intPart = bigDec.toBigIntegerExact().toString();
        } catch (final Throwable ex) {
            estDrob = true;
            intPart = bigDec.toBigInteger().toString();
        }

        final int dlinaIntPart;
        // Over 40 integer digits: the value is rounded to 40 significant digits with negative
        // places. The default format returns that plain text; otherwise plain text is kept while
        // it is under 64 characters (65 when positive).
        if ((dlinaIntPart = intPart.length()) > chisTzifr) {
            String stroka = this.round(new Number(chisTzifr - dlinaIntPart)).toString();
            if (umolch) {
                return stroka;
            }
            final int limit;
            if (znak.equals("-")) {
                stroka = stroka.substring(1);
                limit = 64;
            } else {
                limit = 65;
            }

            if (stroka.length() < limit) {
                return znak + stroka;
            }

            final int dlina;
            final int sdvig;

            int skoko = 0;
            // Scientific form: sdvig, the digit count minus one, becomes the exponent; trailing
            // zeros are stripped, and the mantissa is cut to 40 digits, rounded up when the 41st
            // digit is 5 or more.
            if ((skoko = StringLibrary.countRepeatSymb(stroka, "0", (sdvig = (dlina = stroka.length()) - 1),
                    false)) > 0) {
                stroka = stroka.substring(0, dlina - skoko);
            }

            if (stroka.length() > chisTzifr) {
                if (Integer.valueOf(stroka.substring(chisTzifr, chisTzifr + 1)).intValue() >= 5) {
                    stroka = new BigInteger(stroka.substring(0, chisTzifr)).add(BigInteger.ONE).toString();
                } else {
                    stroka = stroka.substring(0, chisTzifr);
                }
            }

            return znak + stroka.substring(0, 1) + NLS_D_ + stroka.substring(1) + "E+" + String.valueOf(sdvig);
        }

        // For a value below 1, toString gives ".xxx", so drobPart.substring(1) holds the digits
        // after the point.
        if (intPart.equals("0")) {
            String drobPart = this.toString();
            if (znak.equals("-")) {
                drobPart = drobPart.substring(1);
            }
            int indE;
            if ((indE = drobPart.indexOf("E")) < 0) {
                String hvost = drobPart.substring(1);
                // Из окружения убираем хвостики
                int k;
                // The rounding places are 40 plus the count k of leading zeros, minus one when k
                // is odd.
                if ((k = StringLibrary.countRepeatSymb(hvost, "0", 0, true)) > 0) {
                    if ((k % 2) == 1) {
                        drobPart = this.round(new Number(chisTzifr - 1 + k)).toString();
                    } else {
                        drobPart = this.round(new Number(chisTzifr + k)).toString();
                    }
                } else {
                    drobPart = this.round(new Number(chisTzifr)).toString();
                }
                return drobPart;
            }

            int sdvig;
            // The part after "E" and its sign, minus one, gives the shift; 128 or more is not
            // supported.
            if ((sdvig = Integer.valueOf(drobPart.substring(indE + 2)).intValue() - 1) >= 128) {
                throw new NotImplemented("Number.to_char(TM)=" + this.toString());
            }

            String hvost = drobPart.substring(indE);
            drobPart = drobPart.substring(0, indE).replace(NLS_D_, "");
            int dlina = drobPart.length();
            int limit = !((sdvig % 2) == 1) ? chisTzifr : chisTzifr - 1;
            drobPart = (new Number(drobPart)).round(new Number(limit - dlina)).toString();

            int skoko;
            if ((skoko = StringLibrary.countRepeatSymb(drobPart, "0", (dlina = drobPart.length()) - 1, false)) > 0) {
                drobPart = drobPart.substring(0, dlina -= skoko);
            }

            // Shifts of 24 or more choose between a long run of zeros and exponent notation,
            // depending on umolch, the sign and the digit count.
            if (sdvig >= 24) {
                int predel;

                if (umolch) {
                    if (znak.equals("")) {
                        predel = 98;
                    } else {
                        predel = 97;
                    }
                    if (sdvig < predel) {
                        return znak + NLS_D_ + StringLibrary.getString("0", sdvig) + drobPart;
                    }
                    int j;
                    if (sdvig >= 99) {
                        j = predel - 5;
                    } else {
                        j = predel - 4;
                    }

                    int m;
                    if ((m = drobPart.substring(1).length()) > 0) {
                        return znak + drobPart.substring(0, 1) + NLS_D_ + drobPart.substring(1)
                                + StringLibrary.getString("0", j - m) + hvost;
                    }
                    return znak + drobPart.substring(0, 1) + NLS_D_ + StringLibrary.getString("0", j) + hvost;
                }

                if ((dlina < limit) && ((((znak.equals("")) && (sdvig < 26)))
                        | ((sdvig < 62) && (dlina - 1) <= sdvig))) {
                    return znak + NLS_D_ + StringLibrary.getString("0", sdvig) + drobPart;
                }
                if (drobPart.substring(1).length() > 0) {
                    return znak + drobPart.substring(0, 1) + NLS_D_ + drobPart.substring(1) + hvost;
                }
                return znak + drobPart.substring(0, 1) + hvost;
            }
            skoko = Math.min(chisTzifr, drobPart.length());
            return znak + NLS_D_ + StringLibrary.getString("0", sdvig) + drobPart.substring(0, skoko);
        }

        // An integer of at most 40 digits is printed whole.
        if (!estDrob) {
            return znak + intPart;
        }

        // Число с целой и дробной частью

        String stroka = this.toString();
        if (znak.equals("-")) {
            stroka = stroka.substring(1);
        }
        int dlinaInt;
        int limit;
        // dlinaInt is the count of integer digits. The total length limit is 40 when it is odd and
        // 41 when it is even; text over the limit is rounded to limit - 1 - dlinaInt places.
        if ((dlinaInt = stroka.indexOf(NLS_D_)) % 2 == 1) {
            limit = chisTzifr;
        } else {
            limit = chisTzifr + 1;
        }

        if (stroka.length() > limit) {
            stroka = this.round(new Number(limit - 1 - dlinaInt)).toString();
            if (znak.equals("-")) {
                stroka = stroka.substring(1);
            }
        }
        if (stroka.endsWith(NLS_D_)) {
            stroka = stroka.substring(0, stroka.length() - 1);
        }
        return znak + stroka;
    }

    /**
     * Bounds digits after BigDecimal arithmetic. With a positive scale, diff is scale minus
     * precision and the new scale is 40 + diff adjusted by its parity: 1/3 at 90 digits has diff 0
     * and becomes 40 decimals, 2.5 has diff -1 and gets scale 38, and 0.0012 has diff 2 and gets
     * scale 42. Integers within the long range are returned unchanged; larger ones get scale 40 -
     * precision - (precision % 2), so 50 digits round to a multiple of 10^10.
     */
    private BigDecimal castToCore1(final BigDecimal value) {
        int diff, sc, pr;
        if ((sc = value.scale()) > 0) {
            if ((diff = sc - value.precision()) >= 0) {
                return value.setScale(40 + diff - diff % 2, RoundingMode.HALF_UP);
            } else {
                return value.setScale(40 + diff + diff % 2, RoundingMode.HALF_UP);
            }
        }
        if (value.abs().compareTo(BD_MaxLong) <= 0) {
            return value;
        }
        return value.setScale(40 - (pr = value.precision()) - (pr % 2), RoundingMode.HALF_UP);
    }

    /**
     * Returns true for letter forms (D, G) and false for symbol forms ('.', ','). It throws on a
     * repeated decimal mark, on mixed forms, on a group mark after the decimal mark and on a group
     * mark at position 0. "99G999D99" gives true, "99,999.99" gives false and "9G9.9" throws.
     */
    private boolean searchFormat(final String format) {
        int k;
        if ((k = format.indexOf("D")) >= 0) {
            if ((k == format.lastIndexOf("D")) && (format.indexOf(NLS_D_) < 0)) {
                int m;
                if ((m = format.indexOf("G")) > 0) {
                    if ((m < k) && (format.lastIndexOf("G") < k)) {
                        return true;
                    }
                    throw new ValueErrorException(format);
                } else if (m == 0) {
                    throw new ValueErrorException();
                }
                if (format.indexOf(NLS_G_) >= 0) {
                    throw new ValueErrorException(format);
                }
                return true;
            }
            throw new ValueErrorException(format);
        } else if ((k = format.indexOf(NLS_D_)) >= 0) {
            if ((k == format.lastIndexOf(NLS_D_)) && (format.indexOf("D") < 0)) {
                int p;
                if ((p = format.indexOf(NLS_G_)) > 0) {
                    if ((p < k) && (format.lastIndexOf(NLS_G_) < k)) {
                        return false;
                    }
                    throw new ValueErrorException(format);
                } else if (p == 0) {
                    throw new ValueErrorException();
                }
                if (format.indexOf("G") >= 0) {
                    throw new ValueErrorException(format);
                }
                return false;
            }
            throw new ValueErrorException(format);
        }

        // Without any decimal mark, G or ',' alone decides the form, and a mask with neither
        // counts as the symbol form.
        if ((k = format.indexOf("G")) > 0) {
            if (format.indexOf(NLS_G_) >= 0) {
                throw new ValueErrorException(format);
            }
            return true;
        } else if (k == 0) {
            throw new ValueErrorException(format);
        }
        if ((k = format.indexOf(NLS_G_)) > 0) {
            return false;
        } else if (k == 0) {
            throw new ValueErrorException(format);
        }
        return false;

    }

    /**
     * нужно проверить на наличие , или . в двух видах
     *
     * @param value_
     * @param format
     * @param nlsparams
     * @param sessionNC
     * @return
     */
    private String processStringWithFormat(String value_, String format, final String nlsparams,
                                           final String sessionNC) {

        // Parses text against a format whose first character is in firstInFormat; an empty format
        // is also accepted, and anything else throws ValueErrorException.
        if (format.equals("") || (firstInFormat.indexOf(String.valueOf(format.charAt(0))) >= 0)) {
            final boolean S = format.startsWith(NLS_S);

            final boolean positive = value_.startsWith("+");
            boolean negative = value_.startsWith("-");

            // A leading '+' needs an S format, a leading '-' is accepted with or without S, and S
            // without a sign is an error; S is removed from the format together with the sign.
            if (negative || positive) {
                if (S) {
                    value_ = value_.substring(1);
                    format = format.substring(1);
                } else if (negative) {
                    value_ = value_.substring(1);
                } else {
                    throw new ValueErrorException();
                }
            } else if (S) {
                throw new ValueErrorException();
            }

            // Исходное число нужно прооверить на наличие в конце - или +
            final boolean MI = format.endsWith(NLS_MI);

            // A trailing sign needs MI and no leading sign, and MI without a trailing sign is an
            // error.
            if (value_.endsWith("-") || value_.endsWith("+")) {
                if (negative || positive) {
                    throw new ValueErrorException();
                }
                if (MI) {
                    negative = value_.endsWith("-");
                    value_ = value_.substring(0, value_.length() - 1);
                    format = format.substring(0, format.length() - 2);
                } else {
                    throw new ValueErrorException();
                }
            } else if (MI) {
                throw new ValueErrorException();
            }

            // Session marks are the defaults. For letter forms, NLS_NUMERIC_CHARACTERS in
            // nlsparams replaces them and must name two distinct characters; symbol forms use '.'
            // and ','.
            char dot = sessionNC.charAt(0);
            char separator = sessionNC.charAt(1);

            final String nachalo;
            final String hvost;
            int m;
            // nachalo and hvost are the integer and fraction masks with group marks removed; their
            // lengths cap the digit counts checked below.
            if (searchFormat(format)) {
                // В формате используются D и G
                if ((m = format.indexOf("D")) >= 0) {
                    nachalo = format.substring(0, m).replace("G", "");
                    hvost = format.substring(m + 1);
                } else {
                    nachalo = format.replace("G", "");
                    hvost = "";
                }

                // В параметрах
                // может быть указанны символы десятичного разделителя и
                // разделителя групп разрядов

                if ((nlsparams != null) && !nlsparams.equals("")) {
                    int posNumChars;

                    if ((posNumChars = nlsparams.toUpperCase().indexOf(NLS_NUMERIC_CHARS)) >= 0) {
                        final String numChars;
                        if ((numChars = StringLibrary.getNumChars(nlsparams, posNumChars)) == null) {
                            throw new ValueErrorException("Number [" + nlsparams + "]");
                        }
                        if ((dot = numChars.charAt(0)) == (separator = numChars.charAt(1))) {
                            throw new ValueErrorException("Number [" + nlsparams + "]");
                        }
                    }
                }

            } else {
                // Point and comma in the format stand for themselves.
                dot = NLS_D;
                separator = NLS_G;
                if ((m = format.indexOf(NLS_D_)) >= 0) {
                    nachalo = format.substring(0, m).replace(NLS_G_, "");
                    hvost = format.substring(m + 1);
                } else {
                    nachalo = format.replace(NLS_G_, "");
                    hvost = "";
                }
            }

            // Проверяем на соответствие групп и разделитей целой и
            // дробной части

            if ((value_.indexOf(String.valueOf(dot)) >= 0) & ((format.indexOf("D") < 0) & (format.indexOf(NLS_D_) < 0))) {
                // A decimal mark in the value when the format has none is an error.
                throw new ValueErrorException();
            }

            // Убираем из входной строки группирующие разделители
            value_ = value_.replace(String.valueOf(separator), "");

            // Входное число теоретически должно соответствовать формату

            final String value = processString(value_, dot, separator, format);

            final String str1;
            final String str2;

            // The digit counts are compared with the masks: "1,234.5" against "9,999.9" becomes
            // "1234.5", with 4 ≤ 4 and 1 ≤ 1, and is accepted; "12345" against "9,999" has 5
            // digits, more than 4, and is rejected.
            if ((m = value.indexOf(NLS_D_)) >= 0) {
                str1 = value.substring(0, m);
                str2 = value.substring(m + 1);
            } else {
                str1 = value;
                str2 = "";
            }

            if (str1.length() > nachalo.length()) {
                throw new ValueErrorException();
            }
            if (str2.length() > hvost.length()) {
                throw new ValueErrorException();
            }
            // The sign comes from a leading '-' or from a trailing '-' under MI; a value of
            // exactly "0" is returned unsigned.
            if (negative & !value.equals("0")) {
                return "-" + value;
            }
            return value;
        }

        throw new ValueErrorException();

    }

    /**
     * The copy goes through Number(Number), so it carries the value but no precision or scale.
     */
    @Override
    public Number copy() {
        return new Number(this);
    }

    @Override
    public Number getKeyValue() {
        if (isLong) {
            return this;
        } else {
            return round(null); // Округление до целого
        }
    }

}
