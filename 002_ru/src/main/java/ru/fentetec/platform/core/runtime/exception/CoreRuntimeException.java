package ru.fentetec.platform.core.runtime.exception;

import java.sql.SQLException;

/**
 * Базовое исключение runtime: эмуляция исключения PL/SQL.
 * <p>
 * Each exception carries a key (the PL/SQL exception name or a message key), the Oracle error
 * code that SQLCODE returns for it and the text that SQLERRM shows. Codes follow Oracle: negative
 * numbers for ORA-nnnnn errors, 100 for NO_DATA_FOUND, 1 for a user-defined exception.
 */
public class CoreRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Код пользовательского исключения PL/SQL (SQLCODE = 1) */
	public static final int USER_DEFINED_EXCEPTION_ERROR_CODE = 1;

	/** Код для исключений Java, не имеющих кода Oracle (ORA-29532) */
	public static final int OTHER_EXCEPTION_ERROR_CODE = -29532;

	/** NO_DATA_FOUND: SQLCODE +100, ORA-01403 */
	public static final int NO_DATA_FOUND = 100;

	/** TOO_MANY_ROWS (ORA-01422) */
	public static final int TOO_MANY_ROWS = -1422;

	/** VALUE_ERROR (ORA-06502) */
	public static final int VALUE_ERROR = -6502;

	/** INVALID_ARGVAL (ORA-21560) */
	public static final int INVALID_ARGVAL = -21560;

	/**
	 * Set once in the full constructor. It is null for the forms built from a code or a cause
	 * only.
	 */
	private final String key;

	private final int errorCode;

	/**
	 * Полный конструктор.
	 *
	 * @param key     имя исключения или ключ сообщения
	 * @param code    код ошибки Oracle
	 * @param message текст сообщения (SQLERRM)
	 * @param cause   причина
	 */
	public CoreRuntimeException(String key, int code, String message, Throwable cause) {
		// A null cause leaves getCause() null. In that case messageOf and codeOf give null and
		// -29532.
		super(message, cause);
		this.key = key;
		this.errorCode = code;
	}

	public CoreRuntimeException(String key, int code, String message) {
		this(key, code, message, null);
	}

	/**
	 * The message of the cause becomes the text.
	 */
	public CoreRuntimeException(String key, int code, Throwable cause) {
		this(key, code, messageOf(cause), cause);
	}

	/**
	 * A text with an explicit code and no key of its own.
	 */
	public CoreRuntimeException(String message, int code) {
		this(null, code, message, null);
	}

	/**
	 * A user-defined exception: the text is its name or message key, SQLCODE is 1.
	 */
	public CoreRuntimeException(String message) {
		// The key and the text are both the given message, so getKey() equals getMessage().
		this(message, USER_DEFINED_EXCEPTION_ERROR_CODE, message, null);
	}

	/**
	 * The text is prefixed to the message of the cause; the code is taken from the cause.
	 */
	public CoreRuntimeException(String message, Throwable cause) {
		// The code comes from the cause. For example, an SQLException with vendor code 1 gives -1
		// and the text "msg: cause text". A null cause gives -29532 and "msg: null".
		this(message, codeOf(cause), message + ": " + messageOf(cause), cause);
	}

	/**
	 * Only the code is known: the text is the standard Oracle text of that code.
	 */
	public CoreRuntimeException(int code) {
		// For example, -1476 gives "ORA-01476: делитель равен нулю", and -20001 gives just
		// "ORA-20001".
		this(null, code, standardMessage(code), null);
	}

	public CoreRuntimeException(int code, Throwable cause) {
		this(null, code, messageOf(cause), cause);
	}

	/**
	 * SQLException and CoreRuntimeException keep their own codes; an Oracle vendor code N of an
	 * SQLException becomes SQLCODE -N (1403 and 100 become NO_DATA_FOUND).
	 */
	public CoreRuntimeException(Throwable cause) {
		this(null, codeOf(cause), messageOf(cause), cause);
	}

	/**
	 * Код ошибки (SQLCODE)
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Имя исключения или ключ сообщения; null, если исключение создано только по коду.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * True when this exception stands for the given Oracle code. NO_DATA_FOUND matches both 100
	 * and -1403, as in PL/SQL.
	 */
	public boolean equalsTo(int code) {
		// Both sides are normalized, so equalsTo(100), equalsTo(-1403) and equalsTo(1403) all
		// match NO_DATA_FOUND.
		return normalize(errorCode) == normalize(code);
	}

	/**
	 * True when both exceptions carry the same error code (the way a PL/SQL handler matches an
	 * exception declared with PRAGMA EXCEPTION_INIT).
	 */
	public boolean equalsByCode(CoreRuntimeException other) {
		// A null argument gives false instead of throwing.
		return other != null && equalsTo(other.errorCode);
	}

	private static int normalize(int code) {
		// Maps 1403 as well as -1403, so the positive vendor form compares equal too.
		return (code == -1403 || code == 1403) ? NO_DATA_FOUND : code;
	}

	/**
	 * Worked values: vendor 1 gives -1, vendor -54 stays -54, and vendor 0, a null cause or any
	 * other Throwable gives -29532.
	 */
	static int codeOf(Throwable cause) {
		if (cause instanceof CoreRuntimeException) {
			return ((CoreRuntimeException) cause).getErrorCode();
		}
		if (cause instanceof SQLException) {
			int vendor = ((SQLException) cause).getErrorCode();
			if (vendor == 100 || vendor == 1403) {
				return NO_DATA_FOUND;
			}
			if (vendor != 0) {
				// Negative vendor codes are kept as they are. Only positive ones have their sign
				// flipped.
				return vendor > 0 ? -vendor : vendor;
			}
		}
		return OTHER_EXCEPTION_ERROR_CODE;
	}

	static String messageOf(Throwable cause) {
		if (cause == null) {
			return null;
		}
		String m = cause.getMessage();
		// Falls back to toString() so that a cause without a message still leaves a non-null text.
		return m != null ? m : cause.toString();
	}

	/**
	 * Стандартный текст ошибки Oracle по коду: "ORA-nnnnn" с текстом, если он известен.
	 */
	public static String standardMessage(int code) {
		if (code == 0) {
			return "ORA-0000: normal, successful completion";
		}
		// Codes 100, -1403 and 1403 all produce this same text.
		if (normalize(code) == NO_DATA_FOUND) {
			return "ORA-01403: данные не найдены";
		}
		if (code == USER_DEFINED_EXCEPTION_ERROR_CODE) {
			return "User-Defined Exception";
		}
		// The absolute value drops the sign. For example, -54 gives "ORA-00054" with its text
		// after a colon.
		String prefix = String.format("ORA-%05d", Math.abs(code));
		String text = standardText(code);
		return text == null ? prefix : prefix + ": " + text;
	}

	private static String standardText(int code) {
		switch (code) {
		case -1:
			return "нарушено ограничение уникальности";
		case -54:
			return "ресурс занят и получен с указанием NOWAIT";
		case -1422:
			return "точная выборка возвращает количество строк больше запрошенного";
		case -1426:
			return "переполнение численного значения";
		case -1476:
			return "делитель равен нулю";
		case -1722:
			return "неверное число";
		case -6502:
			return "PL/SQL: ошибка числа или значения";
		case -6530:
			return "ссылка на неинициализированный композит";
		case -6531:
			return "ссылка на неинициализированный набор";
		case -6532:
			return "индекс превышает пределы";
		case -6533:
			return "индекс выходит за пределы счетчика массива";
		case -21560:
			return "аргумент имеет недопустимое значение или находится вне диапазона";
		case -22275:
			return "указан неверный локатор LOB";
		case -22923:
			return "количество данных, указанное при передаче по частям, не совпадает с AMOUNT";
		case -22993:
			return "указанное входное количество больше фактического исходного количества";
		case -22994:
			return "исходное смещение за концом исходного LOB";
		case -31001:
			return "Неверный дескриптор или тип узла";
		case -31011:
			return "сбой разбора XML";
		case -31020:
			return "Операция не допускается";
		case -31181:
			return "Узел XML не поддерживает эту операцию";
		case -31185:
			return "Узел DOM не принадлежит этому документу";
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		String m = getLocalizedMessage();
		String name = getClass().getName();
		// For example: "...InvalidNumberException [-1722]: неверное число". With no message, only
		// the class name and code are shown.
		return m != null ? name + " [" + errorCode + "]: " + m : name + " [" + errorCode + "]";
	}
}
