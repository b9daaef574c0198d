package com.valtano.base;

/**
 * Flags of the environment the product runs in.
 * <p>
 * Batch test mode is switched on with the system property {@code com.valtano.batchTestMode}
 * (any value but "false"). In that mode results must be the same from run to run: dates and
 * timestamps come from the fixed {@link #_testDate} and steps that would ask a user are skipped.
 */
public class Environment
{
    /** System property that switches batch test mode on */
    public static final String BATCH_TEST_MODE_PROPERTY = "com.valtano.batchTestMode";

    /** Fixed time used in batch test mode: 2000-01-01T00:00:00Z in milliseconds */
    public static long         _testDate                = 946684800000L;

    /**
     * @return true when running the batch tests
     */
    public static boolean isBatchTestMode()
    {
        String value = System.getProperty(BATCH_TEST_MODE_PROPERTY);
        return value != null && !"false".equalsIgnoreCase(value.trim());
    }

    /**
     * @return the current time in milliseconds, or the fixed test date in batch test mode
     */
    public static long getTimestamp()
    {
        if (isBatchTestMode()) {
            return _testDate;
        }
        return System.currentTimeMillis();
    }
}
