package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.type.RefCursor;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.QueryHelper;
import ru.fentetec.platform.core.dao.TransactionContext;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplType;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.BadArgumentException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.DateUtil;
import ru.fentetec.platform.core.runtime.util.Hex;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

/**
 * Пакет utils.
 *
 * Пакет предоставляет множество полезных функций, но не имеет собственных переменных.
 */
@PackageImplementation
public final class utils extends ru.fentetec.platform.core.packages.utils
{

	/**
	 * Looks up the Service implementation lazily, on first use of any method that delegates to it.
	 * The holder-class idiom makes that lookup happen only once and in a thread-safe way.
	 */
	private static class ServiceHolder
	{
		private static final Service INSTANCE = ServiceUtils.lookup(Service.class);

	}

	private static final long serialVersionUID = 1L;
	/**
	 * Default range for hash_value and hash_value2, which is 2^30.
	 */
	private static final long DEFAULT_HASH_SIZE = 1073741824L;
	/**
	 * Integer.MAX_VALUE. It serves as the hash range for hash_id and hash_id2 and as the upper
	 * bound in hash_id.
	 */
	private static final long DEFAULT_HASH_ID = 2147483647L;
	/**
	 * 2^32 - 1, the span that hash_id uses to fold values outside the int range.
	 */
	private static final long OVERFLOW_HASH_ID = 4294967295L;
	private static final long DEFAULT_BASE = 0L;

	public interface Service
	{
		Varchar2 session_id();

		Number hash_value(Varchar2 name, Number base, Number hash_size);

		void set_sql_trace(Boolean sql_trace, Boolean p_waits, Boolean p_binds);

		void set_sql_trace_in_session(Number sid, Number serial, Boolean sql_trace, Boolean p_waits, Boolean p_binds);

		void reset_package(boolean p_free_all);

		Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern, Varchar2 replace_string, Number position,
				Number occurrence, Varchar2 match_parameter);

		Number regexp_count(Varchar2 source_string, Varchar2 pattern, Number position, Varchar2 match_parameter);

		Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence,
				Number return_option, Varchar2 match_parameter, Number subexpr);

		Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence,
				Varchar2 match_parameter, Number subexpr);

		Boolean regexp_like(Varchar2 source_string, Varchar2 pattern, Varchar2 match_parameter);

	}

	/**
	 * Declares the platform type ref_cursor, based on pls_integer, for the package's open_cursor
	 * parameter.
	 */
	@PackageImplType(name = "ref_cursor", base = "pls_integer")
	public static class REF_CURSOR extends RefCursor
	{
	}

	public utils()
	{
		super(new CorePackageProviderImpl());
	}

	/**
	 * get_time()
	 *
	 * Функция возвращает значение системного таймера для измерения интервалов времени.
	 *
	 * @result Значение системного таймера.
	 */
	@PackageImplFunction(name = "get_time", resbase = "number")
	public static Number get_time()
	{
		return new Number(DateUtil.getTime());
	}

	/**
	 * error_stack( p_stack, stackSize )
	 *
	 * Функция возвращает сообщение об ошибке и стек состояния базы данных
	 *
	 * @param p_stack
	 *            Флаг включения в результат стек состояния (backtrace представление)
	 * @param stackSize
	 *            Максимальное количество символов в результате
	 * @result Сообщение об ошибке и стек состояния.
	 */
	@PackageImplFunction(name = "error_stack", resbase = "varchar2")
	public static Varchar2 error_stack(
			@PackageImplFunctionParam(name = "p_stack", dir = "in", base = "boolean", def = "true") Boolean p_stack,
			@PackageImplFunctionParam(name = "stackSize", dir = "in", base = "pls_integer", def = "2000") Number stackSize)
	{
		// The stack is formatted before the null check on stackSize further down, so the size is
		// already unboxed here.
		String result = ru.fentetec.platform.core.container.util.StackUtils.format_error_stack(stackSize.getIntValue());
		if (null != result && !result.isEmpty()) {
			// With p_stack set, the backtrace is appended after the error text. Otherwise only a
			// single trailing newline is removed, and inner line breaks stay.
			if (p_stack.booleanValue()) {
				result += ru.fentetec.platform.core.container.util.StackUtils
						.format_error_backtrace(stackSize.getIntValue());
			} else {
				result = result.replaceAll("\n$", "");
			}

			// Cuts the combined message and backtrace to stackSize characters, because each
			// formatter applies the limit only to its own part.
			if (null != stackSize && result.length() > stackSize.getIntValue()) {
				result = result.substring(0, stackSize.getIntValue());
			}
		} else {
			// An empty or null error stack is reported as a successful-completion message rather
			// than as an empty string.
			result = "ORA-0000: normal, successful completion";
		}

		return new Varchar2(result);
	}

	/**
	 * The annotation names this parameter p_db_text, while the Java parameter is still p_stack and
	 * it still controls the backtrace.
	 */
	@PackageImplFunction(name = "error_stack", resbase = "varchar2")
	public static Varchar2 error_stack(
			@PackageImplFunctionParam(name = "p_db_text", dir = "in", base = "boolean", def = "true") Boolean p_stack)
	{
		return error_stack(p_stack, new Number(2000));
	}

	/**
	 * Same as error_stack(TRUE, 2000).
	 */
	public static Varchar2 error_stack()
	{
		return error_stack(Boolean.TRUE);
	}

	/**
	 * call_stack( p_stack_size )
	 *
	 * Функция возвращает стек состояния приложения.
	 *
	 * @param p_stack_size
	 *            Максимальное количество символов в стеке состояния (по умолчанию 2000)
	 *
	 * @result Стек состояния приложения.
	 */
	@PackageImplFunction(name = "call_stack", resbase = "varchar2")
	public static Varchar2 call_stack(
			@PackageImplFunctionParam(name = "p_stack_size", dir = "def", base = "number") Number stackSize)
	{
		return new Varchar2(ru.fentetec.platform.core.container.util.StackUtils.format_call_stack(stackSize.getIntValue()));
	}

	public static Varchar2 call_stack()
	{
		return call_stack(new Number(2000));
	}

	/**
	 * hash_value(name, base, hash_size)
	 *
	 * Функция вычисляет хеш (целочисленный идентификатор) по строке.
	 *
	 * @param name
	 *            Строка, используемая для вычисления хеша
	 * @param base
	 *            Начальное число
	 * @param hash_size
	 *            Размер диапазона значений хеша
	 * @result Хеш строки.
	 */
	@PackageImplFunction(name = "hash_value", resbase = "number")
	public static Number hash_value(
			@PackageImplFunctionParam(name = "name", dir = "in", base = "varchar2") Varchar2 name,
			@PackageImplFunctionParam(name = "base", dir = "in", base = "number", def = "0") Number base,
			@PackageImplFunctionParam(name = "hash_size", dir = "in", base = "number", def = "1073741824") Number hash_size)
	{
		// Delegates to the service, so this hash is not the one hash_value2 computes locally.
		return ServiceHolder.INSTANCE.hash_value(name, base, hash_size);
	}

	public static Number hash_value(Varchar2 name, Number base)
	{
		return hash_value(name, base, new Number(DEFAULT_HASH_SIZE));
	}

	public static Number hash_value(Varchar2 name)
	{
		return hash_value(name, new Number(DEFAULT_BASE), new Number(DEFAULT_HASH_SIZE));
	}

	/**
	 * hash_id( p_num )
	 *
	 * Функция приведения числа к внутреннему целочисленному диапазону Java
	 *
	 * @param p_num
	 *            То число, которое нужно привести к целочисленному диапазону
	 * @result Целочисленное значение
	 */
	@PackageImplFunction(name = "hash_id", resbase = "number")
	public static Number hash_id(@PackageImplFunctionParam(name = "p_num", dir = "in", base = "number") Number p_num)
	{

		// Maps a number into the signed 32-bit range. Below -4294967295 the value is shifted up by
		// 4294967295, values up to 2147483647 pass through unchanged, values up to 4294967295 are
		// folded as 2147483647 - p_num, and anything larger is shifted down by 4294967295. For
		// example, 3000000000 becomes -852516353 and 5000000000 becomes 705032705. The branch
		// order matters because each test relies on the earlier ones having failed.
		if (p_num.le(-OVERFLOW_HASH_ID).booleanValue()) {
			return p_num.add(OVERFLOW_HASH_ID);
		} else if (p_num.le(DEFAULT_HASH_ID).booleanValue()) {
			// Returns a new Number rather than p_num itself, so the caller never gets back an
			// alias of its own argument on this path.
			return new Number(p_num);
		} else if (p_num.le(OVERFLOW_HASH_ID).booleanValue()) {
			return new Number(DEFAULT_HASH_ID).subtract(p_num);
		}
		return p_num.subtract(OVERFLOW_HASH_ID);
	}

	/**
	 * Overload on a string: it hashes instead of folding a number, with range DEFAULT_HASH_ID.
	 */
	public static Number hash_id(Varchar2 p_str)
	{
		return hash_value(p_str, new Number(DEFAULT_BASE), new Number(DEFAULT_HASH_ID));
	}

	@PackageImplFunction(name = "hash_value2", resbase = "number")
	public static Number hash_value2(
			@PackageImplFunctionParam(name = "name", dir = "in", base = "varchar2") Varchar2 name,
			@PackageImplFunctionParam(name = "base", dir = "in", base = "number", def = "0") Number base,
			@PackageImplFunctionParam(name = "hash_size", dir = "in", base = "number", def = "1073741824") Number hash_size)
	{

		// A zero range would make the % below divide by zero. The check comes before the null
		// defaults, so a null hash_size reaches this line first and is only replaced with
		// DEFAULT_HASH_SIZE afterwards.
		if (hash_size.eq(0).booleanValue()) {
			throw new BadArgumentException();
		}

		// A null name hashes like the empty string, and a null base counts as 0.
		String n = name.isNull_booleanValue() ? "" : name.getValue();
		long b = base.isNull_booleanValue() ? 0L : base.getLongValue();
		long hs = hash_size.isNull_booleanValue() ? DEFAULT_HASH_SIZE : hash_size.getLongValue();

		// String.hashCode is computed in Java, so this hash is not the same as the one hash_value
		// gets from the service. The int is widened to long before negation, so Integer.MIN_VALUE
		// becomes 2147483648 instead of staying negative.
		long h = n.hashCode();
		if (h < 0) {
			h = -h;
		}
		// The result lies in [b, b + hs - 1]. With the default hs of 1073741824, an h of
		// 2147483648 gives b + 0. A negative hs still passes the zero check above, and the result
		// then follows Java's sign rules for %.
		return new Number(b + h % hs);
	}

	public static Number hash_value2(Varchar2 name, Number base)
	{
		return hash_value2(name, base, new Number(DEFAULT_HASH_SIZE));
	}

	public static Number hash_value2(Varchar2 name)
	{
		return hash_value2(name, new Number(DEFAULT_BASE), new Number(DEFAULT_HASH_SIZE));
	}

	public static Number hash_id2(Varchar2 p_str)
	{
		return hash_value2(p_str, new Number(DEFAULT_BASE), new Number(DEFAULT_HASH_ID));
	}

	/**
	 * free_memory
	 *
	 * Ничего не делает.
	 */
	@PackageImplFunction(name = "free_memory")
	public static void free_memory()
	{

	}

	/**
	 * sleep( seconds )
	 *
	 * Приостановка приложения на n секунд.
	 *
	 * @param seconds
	 *            Количество секунд
	 */
	@PackageImplFunction(name = "sleep")
	public static void sleep(@PackageImplFunctionParam(name = "seconds", dir = "in", base = "number") Number seconds)
	{
		// A null or SQL NULL duration returns at once without sleeping.
		if (seconds == null || seconds.isNull_booleanValue()) {
			return;
		}

		try {
			// Seconds may be fractional, and they are converted to milliseconds before the long is
			// taken, so 1.5 sleeps 1500 ms.
			Thread.sleep(seconds.multiply(1000).getLongValue());
		} catch (InterruptedException e) {
			// do nothing
		}
	}

	/**
	 * char_hex( value )
	 *
	 * Функция преобразования символьной строки в шестнадцатеричное представление, то есть представление строки из двоичного в текстовый вид.
	 *
	 * @result Текстовое представление строки в шестнадцатеричной системе счисления.
	 */
	public static Varchar2 char_hex(Varchar2 value)
	{
		if (value == null || value.isNull_booleanValue()) {
			return Null.toVarchar2();
		}

		// The hex digits are upper-cased so the output has the same case as RAWTOHEX.
		return new Varchar2(Hex.encodeHexString(value.getValue()).toUpperCase());
	}

	/**
	 * session_id()
	 *
	 * Функция вычисляет уникальный идентификатор сеанса
	 *
	 * @result ID текущего сеанса.
	 */
	public static Varchar2 session_id()
	{
		return ServiceHolder.INSTANCE.session_id();
	}

	/**
	 * hex_int( p_hex )
	 *
	 * Функция преобразования шестнадцатеричного числа формате Oracle RAW в целое число.
	 *
	 * @param p_hex
	 *            Шестнадцатеричное число в формате Oracle RAW
	 * @result Целое число
	 */
	public static Number hex_int(Varchar2 p_hex)
	{

		// Builds an integer from the first four characters of p_hex, read big-endian in base 256.
		// When the first code is above 127, that is its high bit, the result is negated.
		Number i = new Number();
		Number idx = new Number();
		boolean sig = false;
		idx.assign(standard.ascii(p_hex));

		if (idx.gt(127).booleanValue()) {
			idx.assign(idx.subtract(128));
			sig = true;
		}

		for (int j = 2; j <= 4; j++) {
			// substr is 1-based, so j = 2..4 reads the second to fourth characters. The first
			// character was already read through standard.ascii(p_hex).
			i.assign(standard.ascii(p_hex.substr(j, 1)));

			// While the accumulator is still 0, a character replaces it instead of being
			// multiplied in. Leading zero codes therefore add no positions. For example, codes
			// 0,0,1,2 give 1*256+2 = 258, not 0*256^3+...
			if (idx.gt(0).booleanValue()) {
				idx.assign(idx.multiply(256).add(i));
			} else {
				idx.assign(i);
			}
		}

		if (sig) {
			idx.assign(Number.minus(idx));
		}

		return idx;
	}

	/**
	 * str_raw( p_str )
	 *
	 * Функция преобразования строки формата VARCHAR2 в RAW.
	 *
	 * @param p_str
	 *            Строка в формате VARCHAR2
	 * @result Строка в формате RAW.
	 */
	@PackageImplFunction(name = "str_raw", resbase = "raw")
	public static Raw str_raw(@PackageImplFunctionParam(name = "p_str", dir = "in", base = "varchar2") Varchar2 p_str)
	{
		return UtlRaw.cast_to_raw(p_str);
	}

	/**
	 * raw_str( p_raw )
	 *
	 * Функция преобразования строки формата RAW в VARCHAR2.
	 *
	 * @param p_raw
	 *            Строка в формате RAW
	 *
	 * @result Строка в формате VARCHAR2
	 */
	@PackageImplFunction(name = "raw_str", resbase = "varchar2")
	public static Varchar2 raw_str(@PackageImplFunctionParam(name = "p_raw", dir = "in", base = "raw") Raw p_raw)
	{
		return UtlRaw.cast_to_varchar2(p_raw);
	}

	/**
	 * str_raw2( p_str,encoding )
	 *
	 * Функция преобразования строки формата VARCHAR2 в RAW заданной кодовой страницы.
	 *
	 * @param p_str
	 *            Строка
	 * @param encoding
	 *            Кодовая страница.
	 *
	 * @result Строка в формате RAW
	 */
	public static Raw str_raw2(Varchar2 p_str, Number encoding)
	{
		// A missing encoding is an error even when p_str is null. The encoding check therefore
		// comes first.
		if (encoding == null || encoding.isNull_booleanValue()) {
			throw new ValueErrorException();
		} else if (p_str == null || p_str.isNull_booleanValue()) {
			return Null.toRaw();
		}

		String encodeCharset = null;
		// Maps the stdio text-mode constants to Java charset names. Any other code leaves the
		// charset null, and the choice is then left to UtlRaw's overload.
		if (encoding.eq(stdio.DOSTEXT).booleanValue()) {
			encodeCharset = "IBM866";
		} else if (encoding.eq(stdio.UNXTEXT).booleanValue()) {
			encodeCharset = "ISO-8859-5";
		} else if (encoding.eq(stdio.KOITEXT).booleanValue()) {
			encodeCharset = "KOI8-R";
		} else if (encoding.eq(stdio.WINTEXT).booleanValue()) {
			encodeCharset = "WINDOWS-1251";
		}

		return UtlRaw.cast_to_raw(p_str, encodeCharset);
	}

	/**
	 * raw_str2( p_raw,encoding )
	 *
	 * Функция преобразования строки формата RAW заданной кодовой страницы в VARCHAR2.
	 *
	 * @param p_raw
	 *            Строка в формате RAW
	 * @param encoding
	 *            Кодовая страница
	 *
	 * @result Строка в формате VARCHAR2
	 */
	public static Varchar2 raw_str2(Raw p_raw, Number encoding)
	{
		// As in str_raw2, the encoding is checked before the raw value, and unknown codes leave
		// the charset null.
		if (encoding == null || encoding.isNull_booleanValue()) {
			throw new ValueErrorException();
		} else if (p_raw == null || p_raw.isNull_booleanValue()) {
			return Null.toVarchar2();
		}

		String decodeCharset = null;
		if (encoding.eq(stdio.DOSTEXT).booleanValue()) {
			decodeCharset = "IBM866";
		} else if (encoding.eq(stdio.UNXTEXT).booleanValue()) {
			decodeCharset = "ISO-8859-5";
		} else if (encoding.eq(stdio.KOITEXT).booleanValue()) {
			decodeCharset = "KOI8-R";
		} else if (encoding.eq(stdio.WINTEXT).booleanValue()) {
			decodeCharset = "WINDOWS-1251";
		}

		return UtlRaw.cast_to_varchar2(p_raw, decodeCharset);
	}

	/**
	 * str_hex( p_str )
	 *
	 * Функция преобразования строки в текстовую строку, характеризующую её двоичное представление в шестнадцатеричной системе.
	 *
	 * @param p_str
	 *            Строка для преобразования
	 *
	 * @result Текстовое представление двоичной строки в шестнадцатеричной системе счисления
	 */
	public static Varchar2 str_hex(Varchar2 p_str)
	{
		// Returns an empty Varchar2 here, where char_hex returns Null.toVarchar2().
		if (p_str == null || p_str.isNull_booleanValue()) {
			return new Varchar2();
		}

		return standard.rawtohex(UtlRaw.cast_to_raw(p_str));
	}

	/**
	 * hex_str( p_str )
	 *
	 * Функция преобразования двоичной строки, представленной в шестнадцатеричной системе в человеческий вид
	 *
	 * @param p_str
	 *            Двоичная строка в шестнадцатеричной системе
	 *
	 * @result Строка в человеческом виде.
	 */
	@PackageImplFunction(name = "hex_str", resbase = "varchar2")
	public static Varchar2 hex_str(@PackageImplFunctionParam(name = "p_str", dir = "in", base = "varchar2") Varchar2 p_str)
	{
		if (p_str == null || p_str.isNull_booleanValue()) {
			return new Varchar2();
		}

		return UtlRaw.cast_to_varchar2(standard.hextoraw(p_str));
	}

	/**
	 * str_hex2( p_str, encoding )
	 *
	 * Функция преобразования строки в текстовую строку, характеризующую её двоичное представление в шестнадцатеричной системе заданной кодовой страницы.
	 *
	 * @param p_str
	 *            Строка
	 * @param encoding
	 *            Кодовая страница
	 *
	 * @result Текстовое представление двоичной строки в шестнадцатеричной системе счисления
	 */
	public static Varchar2 str_hex2(Varchar2 p_str, Number encoding)
	{
		return standard.rawtohex(str_raw2(p_str, encoding));
	}

	/**
	 * hex_str2( p_hex, encoding )
	 *
	 * Функция преобразования двоичной строки заданной кодовой страницы, представленной в шестнадцатеричной системе в человеческий вид
	 *
	 * @param p_hex
	 *            Двоичная строка, представленный в шестнадцатеричной системе
	 * @param encoding
	 *            Кодовая страница
	 *
	 * @result Строка в человеческом виде
	 */
	public static Varchar2 hex_str2(Varchar2 p_hex, Number encoding)
	{

		// The hex is converted to RAW before raw_str2 checks the encoding, so a bad hex string
		// fails before a missing encoding does.
		return utils.raw_str2(standard.hextoraw(p_hex), encoding);
	}

	/**
	 * Открытие курсора
	 *
	 * @param p_cursor
	 *            Ссылка на курсор
	 * @param p_select
	 *            SQL-запрос, по которому заполняется курсор. Во избежание внедрения SQL-кода не рекомендуется конкатенация переданных параметров и текста запроса.
	 * @param p_vars
	 *            Количество параметров SQL-запроса.
	 * @param p_value1
	 *            Значение параметра 1.
	 * @param p_value2
	 *            Значение параметра 2.
	 * @param p_value3
	 *            Значение параметра 3.
	 * @param p_value4
	 *            Значение параметра 4.
	 * @param p_value5
	 *            Значение параметра 5.
	 */
	private static void opencursor(RefCursor p_cursor,
			Varchar2 p_select, Number p_vars, Varchar2 p_value1, Varchar2 p_value2, Varchar2 p_value3, Varchar2 p_value4,
			Varchar2 p_value5)
	{
		// Binds the first p_vars values as strings at indexes 0 to p_vars-1. A null or
		// non-positive count binds nothing, and any count of 5 or more binds all five.
		Number v_vars = new Number();
		v_vars.assign(standard.nvl(p_vars, new Number(0)));
		if (v_vars.le(0).booleanValue()) {
			// The query text runs as given. Only the values are bound as parameters.
			p_cursor.assign(QueryHelper.scroll(OperationContext.get().getDAO().createSQLQuery(p_select.getValue())));
		} else if (v_vars.eq(1).booleanValue()) {
			p_cursor.assign(QueryHelper.scroll(OperationContext.get().getDAO().createSQLQuery(p_select.getValue())
					.setString(0, p_value1.getValue())));
		} else if (v_vars.eq(2).booleanValue()) {
			p_cursor.assign(QueryHelper.scroll(OperationContext.get().getDAO().createSQLQuery(p_select.getValue())
					.setString(0, p_value1.getValue()).setString(1, p_value2.getValue())));
		} else if (v_vars.eq(3).booleanValue()) {
			p_cursor
					.assign(QueryHelper.scroll(OperationContext.get().getDAO().createSQLQuery(p_select.getValue())
							.setString(0, p_value1.getValue()).setString(1, p_value2.getValue())
							.setString(2, p_value3.getValue())));
		} else if (v_vars.eq(4).booleanValue()) {
			p_cursor.assign(QueryHelper.scroll(OperationContext.get().getDAO().createSQLQuery(p_select.getValue())
					.setString(0, p_value1.getValue()).setString(1, p_value2.getValue())
					.setString(2, p_value3.getValue()).setString(3, p_value4.getValue())));
		} else {
			p_cursor.assign(QueryHelper.scroll(OperationContext.get().getDAO().createSQLQuery(p_select.getValue())
					.setString(0, p_value1.getValue()).setString(1, p_value2.getValue())
					.setString(2, p_value3.getValue()).setString(3, p_value4.getValue())
					.setString(4, p_value5.getValue())));
		}
	}

	/**
	 * open_cursor( p_cursor, p_select, p_raise, p_vars, p_value1 ... p_value5 )
	 *
	 * Функция динамического открытия курсора. Позволяет выполнять SQL запросы и перенаправлять их результат в курсор
	 *
	 * @param p_cursor
	 *            Ссылка на курсор
	 * @param p_select
	 *            SQL-запрос, по которому заполняется курсор. Во избежание внедрения SQL-кода не рекомендуется конкатенация переданных параметров и текста запроса.
	 * @param p_raise
	 *            Признак возбуждения исключения
	 * @param p_vars
	 *            Количество параметров SQL-запроса.
	 * @param p_value1
	 *            Значение параметра 1.
	 * @param p_value2
	 *            Значение параметра 2.
	 * @param p_value3
	 *            Значение параметра 3.
	 * @param p_value4
	 *            Значение параметра 4.
	 * @param p_value5
	 *            Значение параметра 5.
	 * @result Признак успеха/неуспеха выполнения запроса.
	 */
	@PackageImplFunction(name = "open_cursor", resbase = "boolean")
	public static Boolean open_cursor(
			@PackageImplFunctionParam(name = "p_cursor", dir = "inout", selfcase = "udt", base = "ref_cursor") RefCursor p_cursor,
			@PackageImplFunctionParam(name = "p_select", dir = "in", base = "varchar2") Varchar2 p_select,
			@PackageImplFunctionParam(name = "p_raise", dir = "in", base = "boolean", def = "true") Boolean p_raise,
			@PackageImplFunctionParam(name = "p_vars", dir = "in", base = "pls_integer", def = "null") Number p_vars,
			@PackageImplFunctionParam(name = "p_value1", dir = "in", base = "varchar2", def = "null") Varchar2 p_value1,
			@PackageImplFunctionParam(name = "p_value2", dir = "in", base = "varchar2", def = "null") Varchar2 p_value2,
			@PackageImplFunctionParam(name = "p_value3", dir = "in", base = "varchar2", def = "null") Varchar2 p_value3,
			@PackageImplFunctionParam(name = "p_value4", dir = "in", base = "varchar2", def = "null") Varchar2 p_value4,
			@PackageImplFunctionParam(name = "p_value5", dir = "in", base = "varchar2", def = "null") Varchar2 p_value5)
	{

		// Null arguments come from the shorter overloads. p_raise defaults to TRUE, and the
		// missing values become SQL NULL Varchar2 so that getValue can be called on them.
		if (p_raise == null) {
			p_raise = Boolean.TRUE;
		}

		if (p_value1 == null) {
			p_value1 = Null.toVarchar2();
		}

		if (p_value2 == null) {
			p_value2 = Null.toVarchar2();
		}

		if (p_value3 == null) {
			p_value3 = Null.toVarchar2();
		}

		if (p_value4 == null) {
			p_value4 = Null.toVarchar2();
		}

		if (p_value5 == null) {
			p_value5 = Null.toVarchar2();
		}

		// When p_raise is TRUE, exceptions reach the caller. When it is FALSE, only
		// CoreRuntimeException is turned into a FALSE result, and other exceptions still
		// propagate.
		if (p_raise.booleanValue()) {
			opencursor(p_cursor, p_select, p_vars, p_value1, p_value2, p_value3, p_value4, p_value5);
		} else {
			try {
				opencursor(p_cursor, p_select, p_vars, p_value1, p_value2, p_value3, p_value4, p_value5);
			} catch (CoreRuntimeException e) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	public static Boolean open_cursor(RefCursor p_cursor, Varchar2 p_select, Boolean p_raise, Number p_vars,
			Varchar2 p_value1, Varchar2 p_value2, Varchar2 p_value3, Varchar2 p_value4)
	{
		return open_cursor(p_cursor, p_select, p_raise, p_vars, p_value1, p_value2, p_value3, p_value4, null);
	}

	public static Boolean open_cursor(RefCursor p_cursor, Varchar2 p_select, Boolean p_raise, Number p_vars,
			Varchar2 p_value1, Varchar2 p_value2, Varchar2 p_value3)
	{
		return open_cursor(p_cursor, p_select, p_raise, p_vars, p_value1, p_value2, p_value3, null, null);
	}

	public static Boolean open_cursor(RefCursor p_cursor, Varchar2 p_select, Boolean p_raise, Number p_vars,
			Varchar2 p_value1, Varchar2 p_value2)
	{
		return open_cursor(p_cursor, p_select, p_raise, p_vars, p_value1, p_value2, null, null, null);
	}

	public static Boolean open_cursor(RefCursor p_cursor, Varchar2 p_select, Boolean p_raise, Number p_vars,
			Varchar2 p_value1)
	{
		return open_cursor(p_cursor, p_select, p_raise, p_vars, p_value1, null, null, null, null);
	}

	public static Boolean open_cursor(RefCursor p_cursor, Varchar2 p_select, Boolean p_raise, Number p_vars)
	{
		return open_cursor(p_cursor, p_select, p_raise, p_vars, null, null, null, null, null);
	}

	public static Boolean open_cursor(RefCursor p_cursor, Varchar2 p_select, Boolean p_raise)
	{
		return open_cursor(p_cursor, p_select, p_raise, null, null, null, null, null, null);
	}

	public static Boolean open_cursor(RefCursor p_cursor, Varchar2 p_select)
	{
		return open_cursor(p_cursor, p_select, null, null, null, null, null, null, null);
	}

	/**
	 * hex_char( p_hex )
	 *
	 * Функция преобразования строки формата RAW в VARCHAR2.
	 *
	 * @param p_hex
	 *            Строка в формате RAW.
	 *
	 * @result Строка в формате VARCHAR2.
	 */
	public static Varchar2 hex_char(Varchar2 p_hex)
	{
		return hex_str(p_hex);
	}

	/**
	 * set_sql_trace( sql_trace, p_waits, p_binds )
	 *
	 * Функция включения трассировки текущей сессии с возможной трассировкой ожиданий и привязки переменных.
	 *
	 * @param sql_trace
	 *            Признак трассировки (ВКЛ/ВЫКЛ)
	 * @param p_waits
	 *            Признак трассировки ожиданий
	 * @param p_binds
	 *            Признак трассировки связанных переменных
	 */
	public static void set_sql_trace(Boolean sql_trace)
	{
		// The defaults are waits on and binds off.
		set_sql_trace(sql_trace, Boolean.TRUE);
	}

	public static void set_sql_trace(Boolean sql_trace, Boolean p_waits)
	{
		set_sql_trace(sql_trace, p_waits, Boolean.FALSE);
	}

	public static void set_sql_trace(Boolean sql_trace, Boolean p_waits, Boolean p_binds)
	{
		ServiceHolder.INSTANCE.set_sql_trace(sql_trace, p_waits, p_binds);
	}

	/**
	 * set_sql_trace_in_session( sid, serial, sql_trace, p_waits, p_binds )
	 *
	 * Функция включения трассировки в указанной сессии с возможной трассировкой ожиданий и привязки переменных.
	 *
	 * @param sid
	 *            Идентификатор сессии
	 * @param serial
	 *            Порядковый номер сессии
	 * @param sql_trace
	 *            Признак трассировки (ВКЛ/ВЫКЛ)
	 * @param p_waits
	 *            Признак трассировки ожиданий
	 * @param p_binds
	 *            Признак трассировки связанных переменных
	 */
	public static void set_sql_trace_in_session(Number sid, Number serial, Boolean sql_trace, Boolean p_waits,
			Boolean p_binds)
	{
		ServiceHolder.INSTANCE.set_sql_trace_in_session(sid, serial, sql_trace, p_waits, p_binds);
	}

	public static void set_sql_trace_in_session(Number sid, Number serial, Boolean sql_trace, Boolean p_waits)
	{
		set_sql_trace_in_session(sid, serial, sql_trace, p_waits, new Boolean(false));
	}

	public static void set_sql_trace_in_session(Number sid, Number serial, Boolean sql_trace)
	{
		// The defaults are waits on and binds off, the same as in set_sql_trace.
		set_sql_trace_in_session(sid, serial, sql_trace, new Boolean(true), new Boolean(false));
	}

	public static void reset_package(boolean p_free_all)
	{
		ServiceHolder.INSTANCE.reset_package(p_free_all);
	}

	public static void reset_package()
	{
		// The default does not free everything.
		reset_package(false);
	}

	/**
	 * local_transaction_id( b )
	 *
	 * Функция возвращает идентификатор текущей локальной транзакции
	 *
	 * @param b
	 *            Не используется
	 *
	 * @result Идентификатор текущей локальной транзакции
	 */
	public static Varchar2 local_transaction_id(Boolean b)
	{
		// The argument is ignored.
		return local_transaction_id();
	}

	public static Varchar2 local_transaction_id()
	{
		return new Varchar2(TransactionContext.get().getTransactionId());
	}

	/**
	 * regexp_replace ( source_string, pattern, replace_string, position, occurence, match_parameter )
	 *
	 * Функция для выполнения поиска и замены в строке
	 *
	 * @param source_string
	 *            исходная строка
	 * @param pattern
	 *            регулярное выражение
	 * @param replace_string
	 *            строка для замены
	 * @param position
	 *            начальная позиция поиска (по умолчанию = 1)
	 * @param occurrence
	 *            заменяемое значение (по умолчанию = 0 - заменяются все)
	 * @param match_parameter
	 *            справочная информация о поиске
	 * @result Буфер после замены значения
	 */
	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern, Varchar2 replace_string,
			Number position, Number occurrence, Varchar2 match_parameter)
	{
		return ServiceHolder.INSTANCE.regexp_replace(source_string, pattern, replace_string, position, occurrence,
				match_parameter);
	}

	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern, Varchar2 replace_string,
			Number position, Number occurrence)
	{
		// An empty match_parameter is passed straight to the service.
		return ServiceHolder.INSTANCE.regexp_replace(source_string, pattern, replace_string, position, occurrence,
				new Varchar2());
	}

	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern, Varchar2 replace_string,
			Number position)
	{
		// An occurrence of 0 replaces every match.
		return regexp_replace(source_string, pattern, replace_string, position, new Number(0));
	}

	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern, Varchar2 replace_string)
	{
		return regexp_replace(source_string, pattern, replace_string, new Number(1));
	}

	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern)
	{
		// Replacing with NULL removes the matches.
		return regexp_replace(source_string, pattern, Null.toVarchar2());
	}

	/**
	 * regexp_count( source_string, pattern, position, match_parameter )
	 *
	 * Функция для поиска и подсчета количества вхождений шаблона в строку
	 *
	 * @param source_string
	 *            исходная строка
	 * @param pattern
	 *            регулярное выражение
	 * @param position
	 *            начальная позиция поиска (по умолчанию = 1)
	 * @param match_parameter
	 *            параметры выполнения
	 * @result количества вхождений
	 */
	public static Number regexp_count(Varchar2 source_string, Varchar2 pattern, Number position,
			Varchar2 match_parameter)
	{
		return ServiceHolder.INSTANCE.regexp_count(source_string, pattern, position, match_parameter);
	}

	public static Number regexp_count(Varchar2 source_string, Varchar2 pattern, Number position)
	{
		// The default match_parameter is an empty string, as in the other regexp overloads.
		return regexp_count(source_string, pattern, position, new Varchar2());
	}

	public static Number regexp_count(Varchar2 source_string, Varchar2 pattern)
	{
		return regexp_count(source_string, pattern, new Number(1));
	}

	/**
	 * regexp_instr( source_string, pattern, position, occurrence, return_option, match_parameter, subexpr )
	 *
	 * Функция для поиска вхождения шаблона в строке
	 *
	 * @param source_string
	 *            исходная строка
	 * @param pattern
	 *            регулярное выражение
	 * @param position
	 *            позиция поиска (по умолчанию = 1)
	 * @param occurrence
	 *            какое вхождение искать (по умолчанию = 1 – первое вхождение)
	 * @param return_option
	 *            указывает, что должно быть возвращено: 0 – позиция первого вхождения (по умолчанию) 1 – позиция следующего за вхождением
	 * @param match_parameter
	 *            справочная информация о поиске
	 * @param subexpr
	 *            номер подвыражения (по умолчанию = 0)
	 * @result Позиция вхождения в символах
	 */
	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence,
			Number return_option, Varchar2 match_parameter, Number subexpr)
	{
		return ServiceHolder.INSTANCE.regexp_instr(source_string, pattern, position, occurrence, return_option,
				match_parameter, subexpr);
	}

	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence,
			Number return_option, Varchar2 match_parameter)
	{
		// Subexpression 0 is the whole match.
		return regexp_instr(source_string, pattern, position, occurrence, return_option, match_parameter,
				new Number(0));
	}

	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence,
			Number return_option)
	{
		return regexp_instr(source_string, pattern, position, occurrence, return_option, new Varchar2());
	}

	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence)
	{
		// A return_option of 0 returns the start position of the match.
		return regexp_instr(source_string, pattern, position, occurrence, new Number(0));
	}

	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position)
	{
		return regexp_instr(source_string, pattern, position, new Number(1));
	}

	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern)
	{
		return regexp_instr(source_string, pattern, new Number(1));
	}

	/**
	 * regexp_substr( source_string, pattern, position, occurrence, match_parameter, subexpr )
	 *
	 * Функция для выделения из строки шаблона по заданному критерию
	 *
	 * @param source_string
	 *            исходная строка
	 * @param pattern
	 *            регулярное выражение
	 * @param position
	 *            начальная позиция поиска
	 * @param occurrence
	 *            какое вхождение искать
	 * @param match_parameter
	 *            справочная информация о поиске
	 * @param subexpr
	 *            номер подвыражения
	 * @result значение согласно критерию
	 */
	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence,
			Varchar2 match_parameter, Number subexpr)
	{
		return ServiceHolder.INSTANCE.regexp_substr(source_string, pattern, position, occurrence, match_parameter,
				subexpr);
	}

	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence,
			Varchar2 match_parameter)
	{
		return regexp_substr(source_string, pattern, position, occurrence, match_parameter, new Number(0));
	}

	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence)
	{
		return regexp_substr(source_string, pattern, position, occurrence, new Varchar2());
	}

	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern, Number position)
	{
		return regexp_substr(source_string, pattern, position, new Number(1));
	}

	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern)
	{
		return regexp_substr(source_string, pattern, new Number(1));
	}

	/**
	 * regexp_like(source_string, pattern, match_parameter)
	 *
	 * Функция для соответствия строки по шаблону
	 *
	 * @param source_string
	 *            исходная строка
	 * @param pattern
	 *            регулярное выражение
	 * @param match_parameter
	 *            справочная информация о поиске
	 * @result TRUE, если строка соответствует шаблону
	 */
	public static Boolean regexp_like(Varchar2 source_string, Varchar2 pattern, Varchar2 match_parameter)
	{
		return ServiceHolder.INSTANCE.regexp_like(source_string, pattern, match_parameter);
	}

	public static Boolean regexp_like(Varchar2 source_string, Varchar2 pattern)
	{
		return regexp_like(source_string, pattern, new Varchar2());
	}
}
