package ru.fentetec.platform.core.container.orm.metamodel;

import java.nio.charset.StandardCharsets;

import ru.fentetec.platform.crpwd.util.Base64;

/**
 * Класс-утилита для работы с NVARCHAR2
 */
public class Nvarchar2Utils {

	/**
	 * Кодирует строку (UTF-8, Base64) для полей с типом nvarchar2 или nmemo
	 * @param value - оригинальная строка
	 * @return - закодированная строка
	 */
	public static String encodeNationalString(String value) {
		// UTF-8 bytes are Base64-encoded so national text survives as plain ASCII; a null value
		// throws.
		return Base64.encode(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Производит декодирование строки, полученной из полей nvarchar2 or nmemo
	 * @param value - оригинальная строка, содержащая закодированные данные
	 * @return - освободившаяся от кодирования строка
	 */
	public static String decodeNationalString(String value) {
		// Inverse of encodeNationalString; input must be Base64 of UTF-8 bytes, and null is not
		// handled here.
		return new String(Base64.decode(value), StandardCharsets.UTF_8);
	}
}
