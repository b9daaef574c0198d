/*
 * Checks that OutputPackage frees room once a line read with get_line is cleared by new_line. A
 * later put of 10000 characters then succeeds even though 15001 characters were put before.
 */
package ru.fentetec.platform.business.runtime;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * The output buffer of the output package.
 */
class OutputPackageTest {

	@Test
	void linesClearedByNewLineAfterReadNoLongerCountAgainstLimit() {
		OutputPackage output = new OutputPackage();
		output.put_line(new Varchar2("a"));
		output.put_line(new Varchar2("b".repeat(15000)));
		output.get_line(new Varchar2(), new Number());
		output.new_line();
		assertDoesNotThrow(() -> output.put(new Varchar2("c".repeat(10000))));
	}
}
