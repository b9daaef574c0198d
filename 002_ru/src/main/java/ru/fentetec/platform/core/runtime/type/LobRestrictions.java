/*
 * Holds fixed limits for LOB values: total size, buffer size, chunk size and chunk count.
 */
package ru.fentetec.platform.core.runtime.type;

public class LobRestrictions {
	public static final Number MAX_SIZE = new Number("18446744073709551615");
	public static final int MAX_BUF_SIZE = Short.MAX_VALUE;
	public static final long CHUNK_SIZE = 8132L;
	public static final long CHUNK_COUNT = 4294967295L;
}
