package ru.fentetec.platform.core.runtime.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Предназначена для работы с данными типа RAW
 * 
 */
public class UtlRaw {

	private static final String SYMBOL_SMALL_BULLET = new String("\u2219");
	private static final String SYMBOL_BLACK_SQUARE = new String("\u25a0");
	private static final String SYMBOL_NO_BREAK = new String("\u00a0");
	private static final String SYMBOL_SOFT_HYPHEN = new String("\u00ad");
	private static final String SYMBOL_SHORT_LJE = new String("\u045c");
	private static final String SYMBOL_REPLACEMENT = new String("\ufffd");
	private static final String SYMBOL_NUMERO_SIGN = new String("\u2116");
	private static final String SYMBOL_DOUBLE_ENDING_QUOTATION_MARK = "\\x94";
	private static final String SYMBOL_NE = new String("\u040a");
	private static final String SYMBOL_CAPITAL_LETTER_UKRAINIAN_IE = new String("\u0404");
	private static final String SYMBOL_X = new String(new byte[] { (byte) 149 });
	private static final String SYMBOL_SQUARE_ROOT = new String("\u221a");
	private static final String SYMBOL_START_STRING = new String("\u0098");
	private static final String SYMBOL_END_PROOF = new String("\u220e");
	private static final String SYMBOL_GREATER_THAN = new String("\u2265");
	private static final String SYMBOL_CAPITAL_LETTER_YI = new String("\u0407");
	private static final String SYMBOL_SMALL_LETTER_YI = new String("\u0457");
	private static final String SYMBOL_SMALL_LETTER_SHORT_U = new String("\u045e");
	private static final String SYMBOL_CURRENCY_SIGN = new String("\u00a4");
	private static final String SYMBOL_CAPITAL_LETTER_SHORT_U = new String("\u040e");
	private static final String SYMBOL_BULLET_OPERATOR = new String("\u2219");
	private static final String SYMBOL_SMALL_LETTER_UKRAINIAN_IE = new String("\u0454");
	private static final String SYMBOL_EMPTY = new String(new byte[] { (byte) 32 });
	private static final String SYMBOL_BDLDR = new String(new byte[] { (byte) 32 });
	private static final String SYMBOL_NN = new String(new byte[] { (byte) 45 });
	
	/**
	 * Записывает последовательность байтов в обратном порядке.
	 * 
	 * @param r последовательность байтов
	 * 
	 * @return результат записи последовательности байтов в обратном порядке
	 */
	public static Raw reverse(Raw r)
	{
		// A null input raises ValueErrorException instead of returning null.
		if (r == null || r.isNull_booleanValue())
			throw new ValueErrorException();
		
		return r.reverse();
	}

	/**
	 * Преобразует данные raw в данные типа varchar2
	 * 
	 * @param r данные для преобразования в тип varchar2
	 * 
	 * @return результат преобразования данных raw в данные типа varchar2
	 */
	public static Varchar2 cast_to_varchar2(Raw r, String decodeCharset)
	{
		
		if (r == null || r.isNull_booleanValue())
			return Null.toVarchar2();
		
		// A null charset falls back to the session's NLS_CHARACTERSET, which is then mapped to a
		// Java charset name.
		if (decodeCharset == null)
			decodeCharset = standard.getNlsParameter("NLS_CHARACTERSET");
		
		try {
			return new Varchar2(new String(r.getValue(), StringLibrary.convertCharsetName(decodeCharset)));
		} catch (UnsupportedEncodingException e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Преобразует данные RAW в данные типа varchar2
	 * 
	 * @param r данные для преобразования в тип varchar2
	 * 
	 * @return результат преобразования данных RAW в данные типа varchar2
	 */
	public static Varchar2 cast_to_varchar2(Raw r) {
		return cast_to_varchar2(r, null);
	}

	/**
	 * Преобразует данные varchar2 в данные типа RAW
	 * 
	 * @param c данные для преобразования в тип RAW
	 * 
	 * @return результат преобразования данных varchar2 в данные типа RAW
	 */
	public static Raw cast_to_raw(Varchar2 c, String encodeCharset)
	{
		// There is no null-reference check here, unlike cast_to_varchar2, so a null c fails at
		// this line.
		if(c.isNull_booleanValue())
			return Null.toRaw();
		
		// A null charset falls back to the session's NLS_CHARACTERSET. Both cast directions use
		// the same fallback.
		if (encodeCharset == null)
			encodeCharset = standard.getNlsParameter("NLS_CHARACTERSET");

		String s = c.getValue();
		encodeCharset = StringLibrary.convertCharsetName(encodeCharset);
		Charset cs = Charset.forName(encodeCharset);
		CharsetEncoder ce = cs.newEncoder();

		// Characters that have no mapping in the target charset are replaced with one fixed byte
		// rather than raising an error. KOI8-R gets its own replacement byte, and every other
		// charset gets byte 63, the question mark.
		ce.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// This comparison uses the name after convertCharsetName, so the KOI8-R branch is taken
		// only when that call returns exactly "KOI8-R".
		if ("KOI8-R".equals(encodeCharset)) {
			byte[] b = { (byte)148 };
			ce.replaceWith(b);
		} else {
			byte[] b = { (byte)63 };				
			ce.replaceWith(b);
		}		
		
		// The buffer holds exactly the string's characters, and position 0 makes encode read the
		// whole string from the start.
		CharBuffer cb = CharBuffer.allocate(s.length());
		cb.put(s);
		cb.position(0);
			
		try {
			// only the encoded part of the buffer, without unused trailing capacity
			ByteBuffer bb = ce.encode(cb);
			byte[] bytes = new byte[bb.remaining()];
			bb.get(bytes);
			return new Raw(bytes);
		} catch (CharacterCodingException e) {
			throw new CoreRuntimeException(e);
		}
	}
		
	/**
	 * Преобразует данные varchar2 в данные типа RAW
	 * 
	 * @param c данные для преобразования в тип RAW
	 * 
	 * @return результат преобразования данных varchar2 в данные типа RAW
	 */
	public static Raw cast_to_raw(Varchar2 c) {
		return cast_to_raw(c, null);
	}


	public static Raw bit_and(Raw left, Raw right)
	{
		// If either operand is null, the result is an empty Raw and no error is raised.
		if(left == null || left.isNull_booleanValue() 	|| right == null || right.isNull_booleanValue()) {
			return new Raw();
		} else {
			return left.bit_and(right);
		} 
	} 

	public static Raw bit_or(Raw left, Raw right)
	{
		if(left == null || left.isNull_booleanValue() 	|| right == null || right.isNull_booleanValue()) {
			return new Raw();
		} else {
			return left.bit_or(right);
		} 
	} 

	public static Raw bit_xor(Raw left, Raw right)
	{
		if(left == null || left.isNull_booleanValue() 	|| right == null || right.isNull_booleanValue()) {
			return new Raw();
		} else {
			return left.bit_xor(right);
		} 
	} 

	public static Raw bit_complement(Raw r)
	{
		// Only a null reference is checked here. A Raw that holds a null value goes straight to
		// its own bit_complement.
		return r == null ? Null.toRaw() : r.bit_complement();
	}

	/* Функция преобразования имени кодировки.
	 * Реализована возможность конвертации кодировок oracle в java
	 */
	private static String convertCharsetName(Varchar2 charset) {		
		// A charset given as text with a dot keeps only the part after the first dot. Example:
		// "X.CL8MSWIN1251" becomes "CL8MSWIN1251".
		Number dotPos = charset.instr(".");
		Varchar2 realCharset = dotPos.gt(0).booleanValue() 
								? charset.substr(dotPos.add(1))
								: charset; 
		// Only charsets that StringLibrary reports as supported are accepted; any other name
		// raises ValueErrorException.
		if(StringLibrary.isOraCharacterSetConversionSupported(realCharset.getValue())) {
			return StringLibrary.convertCharsetName(realCharset.getValue());
		} else
			throw new ValueErrorException();
	}

	/* Функция конвертации строки из одной кодировки в другую. 
	 * Кодировки задаются объектом varchar2. 
	 * Реализована возможность конвертации кодировок oracle в java
	 */
	public static Raw convert(Raw r, Varchar2 dst_charset, Varchar2 src_charset) {
		if(r == null || r.isNull_booleanValue() 
				|| dst_charset == null || dst_charset.isNull_booleanValue()) 
			throw new ValueErrorException();
		
		// A missing source charset is an error here and never falls back to a default.
		if(src_charset == null || src_charset.isNull_booleanValue()) 
			throw new ValueErrorException();
		
		// Equal charset names return a copy of the input, so the bytes are not decoded and
		// re-encoded.
		if(src_charset.eq(dst_charset).booleanValue()) return new Raw(r);
		return convert(r, convertCharsetName(dst_charset), convertCharsetName(src_charset));
	}

	/* Функция конвертации строки из одной кодировки в другую. 
	 * Кодировки задаются в формате Java
	 */
	public static Raw convert(Raw r, String dst_charset, String src_charset) {
		// The conversion decodes the bytes with the source charset, applies the per-pair
		// substitutions, then encodes with the target charset. Bytes that the source cannot decode
		// and characters the target cannot hold are handled by String's default replacement
		// behaviour.
		byte[] bs = r.getValue();		
		String str;
		try {
			str = new String(bs, src_charset);
		} catch (UnsupportedEncodingException e) {
			throw new CoreRuntimeException(e);
		}
		str = convertUnmapped(str, dst_charset, src_charset);
		try {
			bs = str.getBytes(dst_charset);
		} catch (UnsupportedEncodingException e) {
			throw new CoreRuntimeException(e);
		}
		return new Raw(bs);		
	}	
	
	private static String convertUnmapped(String src, String dst_charset, String src_charset) {	    
	    src_charset = src_charset.intern();
	    dst_charset = dst_charset.intern();
	    // Each branch handles exactly one source and target pair. Any pair that is not listed
	    // returns the text unchanged.
	    if(src_charset=="IBM866"&&dst_charset=="WINDOWS-1251") {
	    	src = src.replaceAll(SYMBOL_SMALL_BULLET, SYMBOL_X);
		} else if(src_charset=="ISO-8859-5"&&dst_charset=="KOI8-R") {
	    	// replaceAll treats its first argument as a regular expression, so this pattern is the
	    	// text \x94 and matches the character with code 0x94, not the four literal characters.
	    	src = src.replaceAll(SYMBOL_DOUBLE_ENDING_QUOTATION_MARK, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_NUMERO_SIGN, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_NE, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_SMALL_LETTER_SHORT_U, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_SHORT_LJE, SYMBOL_BLACK_SQUARE);
	    } else if(src_charset=="WINDOWS-1251"&&dst_charset=="KOI8-R") {
	    	src = src.replaceAll(SYMBOL_CAPITAL_LETTER_UKRAINIAN_IE, SYMBOL_BLACK_SQUARE);
	    } else if(src_charset=="UTF8"&&dst_charset=="IBM866") {
	    	src = src.replaceAll(SYMBOL_NO_BREAK, SYMBOL_BDLDR);
	    	src = src.replaceAll(SYMBOL_SOFT_HYPHEN, SYMBOL_NN);
	    } else if(src_charset=="UTF8"&&dst_charset=="KOI8-R") {
	    	src = src.replaceAll(SYMBOL_REPLACEMENT, SYMBOL_BLACK_SQUARE);
	    } else if(src_charset=="ISO-8859-5"&&dst_charset=="IBM866") {
	    	src = src.replaceAll(SYMBOL_NO_BREAK, SYMBOL_BDLDR);
	    	src = src.replaceAll(SYMBOL_SOFT_HYPHEN, SYMBOL_NN);
	    } else if(src_charset=="WINDOWS-1251"&&dst_charset=="IBM866") {
	    	src = src.replaceAll(SYMBOL_NO_BREAK, SYMBOL_BDLDR);
	    	src = src.replaceAll(SYMBOL_SOFT_HYPHEN, SYMBOL_NN);
	    } else if(src_charset=="WINDOWS-1251"&&dst_charset=="UTF8") {
	    	src = src.replaceAll(SYMBOL_REPLACEMENT, SYMBOL_START_STRING);
	    } else if(src_charset=="KOI8-R"&&dst_charset=="UTF8") {
	    	src = src.replaceAll(SYMBOL_BLACK_SQUARE, SYMBOL_END_PROOF);
	    	src = src.replaceAll(SYMBOL_SMALL_BULLET, SYMBOL_X);
	    } else if(src_charset=="KOI8-R"&&dst_charset=="IBM866") {
	    	src = src.replaceAll(SYMBOL_SMALL_BULLET, SYMBOL_SQUARE_ROOT);
	    	src = src.replaceAll(SYMBOL_GREATER_THAN, SYMBOL_EMPTY);
	    } else if(src_charset=="IBM866"&&dst_charset=="KOI8-R") {
	    	src = src.replaceAll(SYMBOL_CAPITAL_LETTER_UKRAINIAN_IE, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_SMALL_LETTER_UKRAINIAN_IE, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_CAPITAL_LETTER_YI, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_SMALL_LETTER_YI, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_NUMERO_SIGN, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_SMALL_LETTER_SHORT_U, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_CURRENCY_SIGN, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_CAPITAL_LETTER_SHORT_U, SYMBOL_BLACK_SQUARE);
	    	src = src.replaceAll(SYMBOL_BULLET_OPERATOR, SYMBOL_BLACK_SQUARE);
	    }
	    
	    return src;
	}

	/**
	 * Возвращает количество байтов в строке
	 * 
	 * @param r строка байтов
	 * 
	 * @return количество байтов в строке
	 */
	public static Number length(Raw r)
	{
		return r == null ? Null.toNumber() : r.length();
	}

	public static Raw substr(Raw r, Number pos, Number len)
	{
		return r == null ? Null.toRaw() : r.substr(pos, len);
	}

	public static Raw substr(Raw r, int pos, int len)
	{
		return r == null ? Null.toRaw() : r.substr(pos, len);
	}

	public static Raw substr(Raw r, Number pos)
	{
		// A null length is passed on to mean "to the end of the raw".
		return UtlRaw.substr(r, pos, null);
	}

	/**
	 * Копирует исходную строку заданное количество раз и возвращает разультат.
	 * 
	 * @param r исходная строка
	 * @param n количество раз копирования исходной строки
	 * 
	 * @return итоговая строка, после копирования
	 */
	public static Raw copies(Raw r, Number n) {
		// Only a null reference is rejected here. Checks on n are left to Raw.copies.
		if (r == null)
			throw new ValueErrorException();
		return r.copies(n);
	}

	/**
	 * Замещает одну строку другой строкой по заданным параметрам.
	 * 
	 * @param overlay_str строка, которой замещается заданный участок
	 * @param target исходная строка
	 * @param pos позиция в исходной строке, с которой начинается замещение
	 * @param len количество элементов исходной строки, которые заменяют другой строкой
	 * @param pad заполнитель
	 * 
	 * @return строка, с замещённым участком
	 */
	public static Raw overlay(Raw overlay_str, Raw target, Number pos, Number len, Raw pad)
	{
		if (target == null)
			throw new ValueErrorException();
		return target.overlay(overlay_str, pos, len, pad);
	}
	
	public static final Number big_endian = new Number(1);
	public static final Number little_endian = new Number(2);
	public static final Number machine_endian = new Number(3);

	/**
	 * The input raw is copied before little-endian handling, because reversing the copy must leave
	 * the caller's value unchanged.
	 */
	public static Number cast_to_binary_integer(Raw r, Number endianess) {
		Raw rawCopy = new Raw(r);
		Number endianCopy = new Number(endianess);
		
		if (rawCopy == null || rawCopy.isNull_booleanValue())
			return Null.toNumber();
		
		// Little-endian input is reversed so that the hex text below always reads most significant
		// byte first.
		if (endianCopy.eq(little_endian).booleanValue())
			rawCopy.assign(rawCopy.reverse());
		
		String s = rawCopy.toString();
		if (s.length() > 8)
			s = s.substring(0, 8);
		
		// Parsing as long and then casting to int keeps the 32-bit two's-complement meaning.
		// Example: hex FFFFFFFF parses to 4294967295 and casts to -1.
		int result = (int) Long.parseLong(s, 16);
		return new Number(result); 
	}

	public static Number cast_to_binary_integer(Raw r) {
		return cast_to_binary_integer(r, UtlRaw.big_endian);
	}

	public static Raw cast_from_binary_integer(Number n, Number endianess)
	{
		if (n == null || n.isNull_booleanValue())
			return new Raw();

		// The number is rounded to a whole value before it is narrowed to int, so 2.5 and 2.4 are
		// packed from their rounded values, and the result is always four bytes long.
		byte[] arr = toBytes(n.round(new Number(0)).getIntValue(), endianess);
		return new Raw(arr);
	}

	public static Raw cast_from_binary_integer(Number n) {
		return cast_from_binary_integer(n, UtlRaw.big_endian);
	}
	  
	/**
	 * Writes the low 32 bits of i into four bytes; big_endian puts the most significant byte
	 * first, and any other code, machine_endian included, gives little-endian order. Example: 258
	 * gives 00 00 01 02 big-endian and 02 01 00 00 otherwise.
	 */
	private static byte[] toBytes(int i, Number endianess)
	{
	  byte[] result = new byte[4];
	  
	  if(endianess.eq(big_endian).booleanValue()) {
	    result[0] = (byte) (i >> 24);
	    result[1] = (byte) (i >> 16);
	    result[2] = (byte) (i >> 8);
	    result[3] = (byte) (i);
	  }
	  else {
		result[0] = (byte) (i);
	    result[1] = (byte) (i >> 8);
	    result[2] = (byte) (i >> 16);
	    result[3] = (byte) (i >> 24);	  
	  }
	  
	  return result;
	}

	public static Raw translate(Raw r, Raw from_set, Raw to_set) {

		// Null or empty input, from_set or to_set are all rejected.
		if (r == null || r.isNull_booleanValue() || r.getValue().length == 0 
				|| from_set == null || from_set.isNull_booleanValue() || from_set.getValue().length == 0 
				|| to_set == null || to_set.isNull_booleanValue() || to_set.getValue().length == 0) {
			throw new ValueErrorException();
		}
		
		// The bytes go through ISO-8859-1, so each byte maps to exactly one character, and the
		// result is encoded back with that same charset.
		String rString = new String(r.getValue(), Charset.forName("ISO-8859-1"));
		String fromString = new String(from_set.getValue(), Charset.forName("ISO-8859-1"));
		String toString = new String(to_set.getValue(), Charset.forName("ISO-8859-1"));
				
		int rSize = rString.length();
		int fromSize = fromString.length();
		int toSize = toString.length();

		String result = "";

		for (int i = 0; i < rSize; i++) {
			boolean skip = false;
			// Only the first match in from_set counts, so later duplicates of a character are
			// ignored.
			for (int j = 0; j < fromSize && !skip; j++) {
				if (rString.charAt(i) == fromString.charAt(j)) {
					// A match whose position lies beyond the end of to_set is dropped from the
					// result instead of being replaced. Example: from "abc" and to "x" turns "abc"
					// into "x".
					if (j < toSize) {
						result += toString.charAt(j);
					}
					skip = true;
				}
			}
			if (!skip) {
				result += rString.charAt(i);
			}
		}
		return new Raw(result.getBytes(Charset.forName("ISO-8859-1")));
	}
}
