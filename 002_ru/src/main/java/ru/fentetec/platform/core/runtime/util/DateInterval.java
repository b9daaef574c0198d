package ru.fentetec.platform.core.runtime.util;

/**
 * Замер длительности: начало фиксируется при создании, конец - putEndDate().
 */
public class DateInterval {

	private final long start;
	private long end;

	public DateInterval() {
		// nanoTime only means something as a difference. end starts equal to start, so the
		// interval reads zero until putEndDate.
		start = System.nanoTime();
		end = start;
	}

	/**
	 * Fixes the end of the interval; a second call moves the end.
	 */
	public void putEndDate() {
		end = System.nanoTime();
	}

	/**
	 * Length in seconds with the nanosecond fraction, e.g. "1.250000000".
	 */
	public String getIntervalInSecNano() {
		long d = end - start;
		// d = 1_250_000_000 gives 1 and 250000000, printed "1.250000000". The fraction is
		// zero-padded to nine digits.
		return String.format("%d.%09d", d / 1_000_000_000L, d % 1_000_000_000L);
	}

	@Override
	public String toString() {
		return getIntervalInSecNano();
	}
}
