/*
 * Checks utl_url on two cases. unescape turns %20 into a space but leaves '+' unchanged. A
 * Varchar2 holding null escapes and unescapes to a null value.
 */
package ru.fentetec.platform.oracle.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Varchar2;

class utl_urlTest {

	@Test
	void plusSignIsKeptWhenUnescaping() {
		assertEquals("http://h/a+b?q=1+2 3", utl_url.unescape(new Varchar2("http://h/a+b?q=1+2%203")).getValue());
	}

	@Test
	void nullUrlEscapesAndUnescapesToNull() {
		assertNull(utl_url.escape(new Varchar2()).getValue());
		assertNull(utl_url.unescape(new Varchar2()).getValue());
	}
}
