/*
 * Converts text in Varchar2 or Clob holders to and from XML entity form. Each public overload
 * unwraps the value, takes the direction from isDecode and passes the string to the shared
 * converter, which maps CHARS[k] to ENTITIES[k], or back, by index.
 */
package ru.fentetec.platform.core.runtime.util;

import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Java-реализация DBMS_XMLGEN.CONVERT.
 * <p>
 * flag 0 (ENTITY_ENCODE, also a NULL flag) replaces the five XML special characters with their
 * entities; flag 1 (ENTITY_DECODE) turns the entities back into characters.
 */
public class DbmsXmlgen {

	private static final int ENTITY_DECODE = 1;

	private static final String[] CHARS = { "&", "<", ">", "\"", "'" };
	private static final String[] ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };

	public static Varchar2 convert(Varchar2 xmlData, Number flag) {
		// A missing holder or a NULL value returns a NULL of the same type, whatever the flag.
		if (xmlData == null || xmlData.isNull_booleanValue()) {
			return Null.toVarchar2();
		}
		return new Varchar2(convert(xmlData.getValue(), isDecode(flag)));
	}

	public static Clob convert(Clob xmlData, Number flag) {
		if (xmlData == null || xmlData.isNull_booleanValue()) {
			return Null.toClob();
		}
		return new Clob(convert(xmlData.getValue(), isDecode(flag)));
	}

	private static boolean isDecode(Number flag) {
		// Only a non-NULL flag equal to 1 decodes; a missing or NULL flag, 0, or any other number
		// encodes.
		return flag != null && !flag.isNull_booleanValue() && flag.getIntValue() == ENTITY_DECODE;
	}

	static String convert(String s, boolean decode) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		int i = 0;
		// The converter makes one pass and never rescans its own output, so encoding "&lt;" gives
		// "&amp;lt;", and decoding "&amp;lt;" gives "&lt;", not "<".
		next: while (i < s.length()) {
			if (decode) {
				// An '&' that starts none of the five entities, e.g. "&nbsp;", is copied as it is.
				if (s.charAt(i) == '&') {
					for (int k = 0; k < ENTITIES.length; k++) {
						if (s.startsWith(ENTITIES[k], i)) {
							sb.append(CHARS[k]);
							i += ENTITIES[k].length();
							continue next;
						}
					}
				}
			} else {
				for (int k = 0; k < CHARS.length; k++) {
					if (s.charAt(i) == CHARS[k].charAt(0)) {
						sb.append(ENTITIES[k]);
						i++;
						continue next;
					}
				}
			}
			sb.append(s.charAt(i++));
		}
		return sb.toString();
	}
}
