package ru.fentetec.platform.core.runtime.util;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Текущее время сервера приложений.
 */
public class DateUtil {

	/**
	 * Current date and time as SYSDATE gives it: whole seconds, no fraction.
	 */
	public static Timestamp getSysTimestamp() {
		long now = System.currentTimeMillis();
		// floorMod drops the milliseconds: now = 12_345 gives 12_000.
		return new Timestamp(now - Math.floorMod(now, 1000L));
	}

	/**
	 * Current date and time (whole seconds).
	 */
	public static Date getSysDate() {
		return new Date(getSysTimestamp().getTime());
	}

	/**
	 * Time in hundredths of a second, as DBMS_UTILITY.GET_TIME: only the difference of two values
	 * means anything.
	 */
	public static long getTime() {
		// 10_000_000 ns is one hundredth of a second. nanoTime has an arbitrary origin, so only
		// the difference of two values means anything.
		return System.nanoTime() / 10_000_000L;
	}
}
