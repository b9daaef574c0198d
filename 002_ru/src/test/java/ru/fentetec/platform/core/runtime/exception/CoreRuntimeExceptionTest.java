/*
 * Checks how each constructor of CoreRuntimeException derives its SQLCODE and message. From a
 * SQLException the vendor code becomes negative, except 1403, which becomes 100. A wrapped
 * platform exception passes on its code and cause and gets the context prefixed to its text. Any
 * other Java exception gets OTHER_EXCEPTION_ERROR_CODE. A message key alone gives 1, and a bare
 * code yields ORA text.
 */
package ru.fentetec.platform.core.runtime.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * SQLCODE of the runtime exceptions: NO_DATA_FOUND, codes taken over from SQLException and
 * wrapped exceptions, matching by code.
 */
class CoreRuntimeExceptionTest {

	@Test
	void noDataFoundIsSqlcode100AndMatchesOra1403() {
		NoDataFoundException e = new NoDataFoundException();
		assertEquals(100, e.getErrorCode());
		assertTrue(e.equalsTo(100));
		// NO_DATA_FOUND reports SQLCODE 100, yet equalsTo also accepts -1403 for the same error,
		// while a different code such as -1422 is rejected.
		assertTrue(e.equalsTo(-1403));
		assertFalse(e.equalsTo(-1422));
	}

	@Test
	void sqlExceptionVendorCodeBecomesNegativeSqlcode() {
		assertEquals(-942, new CoreRuntimeException(new SQLException("ORA-00942", "42000", 942)).getErrorCode());
		assertEquals(100, new CoreRuntimeException(new SQLException("no data", "02000", 1403)).getErrorCode());
	}

	@Test
	void wrappedRuntimeExceptionKeepsItsCodeAndCause() {
		ValueErrorException inner = new ValueErrorException();
		CoreRuntimeException outer = new CoreRuntimeException("context", inner);
		assertEquals(CoreRuntimeException.VALUE_ERROR, outer.getErrorCode());
		assertSame(inner, outer.getCause());
		assertEquals("context: ошибка числа или значения", outer.getMessage());
	}

	@Test
	void plainJavaExceptionGetsOtherCode() {
		assertEquals(CoreRuntimeException.OTHER_EXCEPTION_ERROR_CODE,
				new CoreRuntimeException(new IllegalStateException("x")).getErrorCode());
	}

	@Test
	void userDefinedExceptionIsSqlcode1() {
		assertEquals(1, new CoreRuntimeException("runtime.STDIO.invalid_path").getErrorCode());
	}

	@Test
	void codeOnlyExceptionCarriesOracleText() {
		assertEquals("ORA-06502: PL/SQL: ошибка числа или значения", new CoreRuntimeException(-6502).getMessage());
		// A code with no known text gives only the ORA- number, padded to five digits as -6502
		// becomes ORA-06502.
		assertEquals("ORA-20104", new CoreRuntimeException(-20104).getMessage());
	}

	@Test
	void equalsByCodeMatchesDifferentClassesWithSameCode() {
		assertTrue(new ValueErrorException().equalsByCode(new CoreRuntimeException(-6502)));
		assertFalse(new ValueErrorException().equalsByCode(new ZeroDivideException()));
		// equalsByCode compares codes only, so a ValueErrorException equals a plain exception
		// built with -6502, and a null argument gives false.
		assertFalse(new ValueErrorException().equalsByCode(null));
	}
}
