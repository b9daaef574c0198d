package com.valtano.utillog;

/**
 * A named logger. Instances are obtained from
 * {@link com.valtano.base.LoggerSupport#makeLogger()}; the level checks let callers skip
 * building a message that would not be written.
 */
public interface Log
{
    /**
     * Checked before building an expensive message, so no work is done for a level that is turned
     * off.
     */
    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void debug(Object message);

    void debug(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);
}
