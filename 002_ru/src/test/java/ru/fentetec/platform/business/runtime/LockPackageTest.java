/*
 * Checks that LockPackage.sleep, given a fraction of a millisecond, returns within five seconds
 * instead of hanging.
 */
package ru.fentetec.platform.business.runtime;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Number;

/**
 * The sleep of the lock package.
 */
class LockPackageTest {

	@Test
	void sleepBelowOneMillisecondReturns() {
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> LockPackage.sleep(new Number(0.0004)));
	}
}
