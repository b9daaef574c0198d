package ru.fentetec.platform.core.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Параметры NLS по умолчанию (язык RUSSIAN, территория RUSSIA), используемые, когда у сессии
 * нет своего значения.
 * <p>
 * The date format is the one the integrator sets by default ('DD.MM.YYYY', see
 * Parameters.ENABLE_JAVA_CALENDAR_CHECK_DATE), the decimal mark is the point, as in the text of
 * Java numbers.
 */
public final class DefaultNlsParameters {

	/**
	 * Created once, when the class is loaded, and then shared by all sessions.
	 */
	private static final DefaultNlsParameters INSTANCE = new DefaultNlsParameters();

	private final Map<String, String> params;

	private DefaultNlsParameters() {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("NLS_LANGUAGE", "RUSSIAN");
		p.put("NLS_TERRITORY", "RUSSIA");
		p.put("NLS_DATE_LANGUAGE", "RUSSIAN");
		p.put("NLS_DATE_FORMAT", "DD.MM.YYYY");
		p.put("NLS_TIMESTAMP_FORMAT", "DD.MM.YYYY HH24:MI:SSXFF");
		// The first character is the decimal mark and the second is the group separator. For
		// example, 1234.5 shows as "1,234.5".
		p.put("NLS_NUMERIC_CHARACTERS", ".,");
		p.put("NLS_CURRENCY", "р.");
		p.put("NLS_ISO_CURRENCY", "RUSSIA");
		p.put("NLS_DUAL_CURRENCY", "р.");
		p.put("NLS_CALENDAR", "GREGORIAN");
		p.put("NLS_SORT", "RUSSIAN");
		p.put("NLS_COMP", "BINARY");
		p.put("NLS_CHARACTERSET", "AL32UTF8");
		p.put("NLS_NCHAR_CHARACTERSET", "AL16UTF16");
		p.put("NLS_LENGTH_SEMANTICS", "BYTE");
		// Only this wrapper keeps a reference to p, so the defaults cannot change after
		// construction.
		params = Collections.unmodifiableMap(p);
	}

	public static DefaultNlsParameters getInstance() {
		return INSTANCE;
	}

	/**
	 * The default value of the parameter (name in any case), or null for an unknown name.
	 */
	public String getParams(String name) {
		// For example, " nls_date_format " gives "DD.MM.YYYY". A null name returns null instead of
		// throwing.
		return name == null ? null : params.get(name.trim().toUpperCase());
	}
}
