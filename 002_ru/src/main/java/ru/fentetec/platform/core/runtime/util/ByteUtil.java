package ru.fentetec.platform.core.runtime.util;

/**
 * Поиск в массивах байтов.
 */
public class ByteUtil {

	/**
	 * 0-based position of the nth occurrence (nth >= 1) of target in array at or after offset, or
	 * -1. Occurrences may overlap, as in INSTR; an empty target or a bad offset/nth gives -1.
	 */
	public static int indexOf(byte[] array, byte[] target, int offset, int nth) {
		if (array == null || target == null || target.length == 0 || offset < 0 || nth < 1) {
			return -1;
		}
		int found = 0;
		// i stops at the last start where target still fits. A target longer than array, or an
		// offset past the end, runs no iterations and returns -1. i advances by one after a match,
		// so target {1,1} in {1,1,1} is found at 0 and 1.
		outer: for (int i = offset; i <= array.length - target.length; i++) {
			for (int j = 0; j < target.length; j++) {
				if (array[i + j] != target[j]) {
					continue outer;
				}
			}
			if (++found == nth) {
				return i;
			}
		}
		return -1;
	}
}
