package com.valtano.base;

/**
 * Flags of the environment the product runs in.
 * <p>
 * Batch test mode is the mode of the product's own batch test runs, in which results must be the
 * same from run to run (dates and timestamps come from the fixed {@link #_testDate}). Those runs
 * are not part of this build and no setting switches the mode on: it also waives the licence of
 * the general mapper edition (TransformCapSet.checkLicense), which no start or setting may do.
 */
public class Environment
{
    /** Fixed time used in batch test mode: 2000-01-01T00:00:00Z in milliseconds */
    public static long         _testDate                = 946684800000L;

    /**
     * @return true when running the batch tests
     */
    public static boolean isBatchTestMode()
    {
        // Constant false: nothing in this build turns batch test mode on.
        return false;
    }

    /**
     * @return the current time in milliseconds, or the fixed test date in batch test mode
     */
    public static long getTimestamp()
    {
        // Checked first so that batch test runs get the same timestamp on every run.
        if (isBatchTestMode()) {
            return _testDate;
        }
        return System.currentTimeMillis();
    }
}
