package ru.fentetec.platform.core.runtime.util;

/**
 * Стек вызовов текущего потока в виде строк "класс.метод(файл:строка)".
 */
public class CallStackUtil {

	/**
	 * The frames of the caller, innermost first; the frames of CallStackUtil itself are left out.
	 */
	public static String[] getCallStackAsStringArray() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		int from = 0;
		// The Throwable made here lists this method first, and also getCallStackAsString when
		// called through it. Only the leading frames of this class are skipped.
		while (from < trace.length && CallStackUtil.class.getName().equals(trace[from].getClassName())) {
			from++;
		}
		// Sized to the caller's frames only, so index 0 is the caller.
		String[] result = new String[trace.length - from];
		for (int i = from; i < trace.length; i++) {
			result[i - from] = trace[i].toString();
		}
		return result;
	}

	/**
	 * The same frames, one per line.
	 */
	public static String getCallStackAsString() {
		return String.join("\n", getCallStackAsStringArray());
	}
}
