/*
 * Checks that converttoblob can fill a BLOB in chunks of three characters. The destination and
 * source offsets are mutable Number objects that the call advances, so the second call goes on
 * where the first stopped and the result is abcdef.
 */
package ru.fentetec.platform.core.runtime.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Number;

/**
 * DBMS_LOB conversions done in Java.
 */
class DbmsLobTest {

	@Test
	void converttoblobInChunks() {
		Blob dest = new Blob();
		dest.assign(new byte[0]);
		Clob src = new Clob("abcdef");
		Number destOffset = new Number(1), srcOffset = new Number(1), lang = new Number(0), warning = new Number();
		DbmsLob.converttoblob(dest, src, new Number(3), destOffset, srcOffset, new Number(0), lang, warning);
		DbmsLob.converttoblob(dest, src, new Number(3), destOffset, srcOffset, new Number(0), lang, warning);
		assertArrayEquals("abcdef".getBytes(), dest.getValue());
	}
}
