/*
 * Checks that translate maps byte 1 to 2, while 0xFF, which is not in the from set and is negative
 * as a Java byte, passes through unchanged.
 */
package ru.fentetec.platform.core.runtime.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Raw;

/**
 * UTL_RAW functions on raw bytes.
 */
class UtlRawTest {

	@Test
	void translateKeepsHighBytes() {
		Raw r = UtlRaw.translate(new Raw(new byte[] { (byte) 0xFF, 1 }), new Raw(new byte[] { 1 }), new Raw(new byte[] { 2 }));
		assertArrayEquals(new byte[] { (byte) 0xFF, 2 }, r.getValue());
	}
}
