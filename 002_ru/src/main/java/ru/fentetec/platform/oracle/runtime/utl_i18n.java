/*
 * Converts between Varchar2 text and Raw bytes in a named character set, forwarding every call to
 * the ora_utl_i18n proxy.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_utl_i18n;

public class utl_i18n extends Package {

	private static final long serialVersionUID = 1L;

	/**
	 * Without a target charset, null is passed to the proxy in its place.
	 */
	public static Raw string_to_raw(Varchar2 data) {
		return ora_utl_i18n.string_to_raw(data, null);
	}

	public static Raw string_to_raw(Varchar2 data, Varchar2 dst_charset) {
		return ora_utl_i18n.string_to_raw(data, dst_charset);
	}

	public static Varchar2 raw_to_char(Raw data) {
		return ora_utl_i18n.raw_to_char(data);
	}

	public static Varchar2 raw_to_char(Raw data, Varchar2 src_charset) {
		return ora_utl_i18n.raw_to_char(data, src_charset);
	}

	/**
	 * scanned_length and shift_status are handed to the proxy along with the data. Only the
	 * Varchar2 text is returned.
	 */
	public static Varchar2 raw_to_char(Raw data, Varchar2 src_charset, Number scanned_length, Number shift_status) {
		return ora_utl_i18n.raw_to_char(data, src_charset, scanned_length, shift_status);
	}

	@Override
	public void initialize() {
	}
}
