package com.valtano.base;

/**
 * Counters of activity, kept for diagnosis and tests. There is one current instance, of the
 * class a subclass registers in {@link #_class} (from its static initializer).
 */
public abstract class BaseCounters
{
    /**
     * The class of the current counters; set by the subclass
     */
    protected static Class _class;

    /**
     * The single instance, made on the first getCurrent() call. It and the two static methods
     * below use the class lock, so concurrent first calls make only one instance.
     */
    protected static BaseCounters _current;

    /**
     * When the counters were last reset
     */
    public long _startTime = System.currentTimeMillis();

    /**
     * The current counters, made on first use
     */
    public static synchronized BaseCounters getCurrent()
    {
        if (_current == null)
        {
            if (_class == null)
                throw new IllegalStateException("No counters class registered");
            try
            {
                // The registered class needs an accessible constructor without arguments. Any
                // failure to make it becomes an IllegalStateException and leaves _current null, so
                // the next call tries again.
                _current = (BaseCounters)_class.getDeclaredConstructor().newInstance();
            }
            catch (Exception ex)
            {
                throw new IllegalStateException("Can not make counters of " + _class, ex);
            }
        }
        return _current;
    }

    /**
     * Sets every counter of the current counters back to 0
     */
    public static synchronized void resetCurrent()
    {
        // Before the first getCurrent() there is nothing to reset, and no instance is made here.
        if (_current != null)
            _current.reset();
    }

    /**
     * A subclass override restarts the time only if it calls this one too.
     */
    public void reset()
    {
        _startTime = System.currentTimeMillis();
    }

    /**
     * A number of bytes in megabytes, with two decimals
     */
    public static String toMeg(long bytes)
    {
        // The decimal separator follows the default locale. E.g. 1572864 bytes gives "1.50M" and 0
        // gives "0.00M".
        return String.format("%.2fM", bytes / (1024.0 * 1024.0));
    }

    public String toString()
    {
        return "Since: " + new java.util.Date(_startTime);
    }
}
