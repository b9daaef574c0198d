/*
 * Holds numeric lock-mode constants 1 through 6 and a wait limit of 32767, plus a sleep helper
 * that blocks the calling thread for a given number of seconds.
 */
package ru.fentetec.platform.business.runtime;

import ru.fentetec.platform.core.runtime.type.Number;

public class LockPackage {

    public static final Number nl_mode = new Number(1L);
    public static final Number ss_mode = new Number(2L);
    public static final Number sx_mode = new Number(3L);
    public static final Number s_mode = new Number(4L);
    public static final Number ssx_mode = new Number(5L);
    public static final Number x_mode = new Number(6L);

    public static final Number maxwait = new Number(32767L);

    public static void sleep(Number seconds) {
        // Zero returns at once without waiting.
        if (seconds.equals(Number.ZERO()))
            return;
        try {
            Object obj = new Object();
            synchronized (obj) {
                // Fractional seconds are kept: 0.25 gives 250 ms, and anything below a millisecond
                // casts to 0.
                long millis = (long) (seconds.getValue().doubleValue() * 1000);
                // wait(0) would wait with no limit, so 0 is raised to 1 ms; negative values make
                // wait throw IllegalArgumentException, which is not caught, while an interrupt
                // just ends the wait early.
                obj.wait(millis == 0 ? 1 : millis);
            }
        } catch (InterruptedException e) {
        }
    }

}
