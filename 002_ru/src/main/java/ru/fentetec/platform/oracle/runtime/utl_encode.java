/*
 * Encodes and decodes Raw data. Base64 is done here with the Base64 utility, while text decoding
 * and quoted-printable conversion are forwarded to the ora_utl_encode proxy.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.crpwd.util.Base64;
import ru.fentetec.platform.oracle.runtime.proxy.ora_utl_encode;

public class utl_encode extends Package {
	private static final long serialVersionUID = 1L;

	/* Public variables and composite data types */
	public static Number base64 = Number.ONE();

	/**
	 * Null or SQL-null input returns an empty Raw instead of failing. Otherwise the encoded text
	 * is turned into bytes with getBytes, which uses the platform default charset.
	 */
	public static Raw base64_encode(Raw data) {
		return (data == null || data.isNull_booleanValue())
				? new Raw()
				: new Raw(Base64.encode(data.getValue()).getBytes());
	}

	/**
	 * The input bytes become a String through the default charset before Base64 decoding.
	 */
	public static Raw base64_decode(Raw data) {
		return (data == null || data.isNull_booleanValue())
				? new Raw()
				: new Raw(Base64.decode(new String(data.getValue())));
	}

	/**
	 * The shorter overloads pass null for the charset and encoding they omit.
	 */
	public static Varchar2 text_decode(Varchar2 buf) {
		return text_decode(buf, null, null);
	}

	public static Varchar2 text_decode(Varchar2 buf, Varchar2 encode_charset) {
		return text_decode(buf, encode_charset, null);
	}

	public static Varchar2 text_decode(Varchar2 buf, Varchar2 encode_charset, Number encoding) {
		return ora_utl_encode.text_decode(buf, encode_charset, encoding);
	}

	public static Raw quoted_printable_encode(Raw buf) {
		return ora_utl_encode.quoted_printable_encode(buf);
	}

	public static Raw quoted_printable_decode(Raw buf) {
		return ora_utl_encode.quoted_printable_decode(buf);
	}

	@Override
	public void initialize() {
	}
}
