/*
 * Passes SQLExceptions with Oracle vendor codes through OracleExceptionService.convert and checks
 * the class and error code of the CoreRuntimeException it returns. Listed codes give typed
 * subclasses that carry the negated code. Any other code gives a plain CoreRuntimeException that
 * still carries it negated, as -942 for 942.
 */
package ru.fentetec.platform.oracle.runtime.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.DupValOnIndexException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.exception.ResourceBusyException;

/**
 * Oracle error numbers become the typed exceptions with the SQLCODE that handlers test.
 */
class OracleExceptionServiceTest {

	private static CoreRuntimeException convert(int vendorCode) {
		// Only the vendor code varies, since the message and SQLState are fixed. The cast means a
		// result that is not a CoreRuntimeException fails with ClassCastException.
		return (CoreRuntimeException) new OracleExceptionService().convert(new SQLException("ORA", "", vendorCode));
	}

	@Test
	void noDataFoundFromBothCodes() {
		assertTrue(convert(1403) instanceof NoDataFoundException);
		// Code 100 is accepted too, and equalsTo(100) holds for its result.
		assertTrue(convert(100).equalsTo(100));
	}

	@Test
	void typedExceptionsCarryNegativeOracleCode() {
		CoreRuntimeException dup = convert(1);
		assertTrue(dup instanceof DupValOnIndexException);
		assertEquals(-1, dup.getErrorCode());
		CoreRuntimeException busy = convert(54);
		assertTrue(busy instanceof ResourceBusyException);
		assertEquals(-54, busy.getErrorCode());
		// For 6502 the expected code is the VALUE_ERROR constant itself.
		assertEquals(CoreRuntimeException.VALUE_ERROR, convert(6502).getErrorCode());
	}

	@Test
	void unlistedCodeIsGenericWithThatCode() {
		CoreRuntimeException e = convert(942);
		assertEquals(CoreRuntimeException.class, e.getClass());
		assertEquals(-942, e.getErrorCode());
	}
}
