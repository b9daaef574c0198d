package com.valtano.base;

/**
 * Work a runtime runs on one of its threads ({@link AppRuntime#executeRunnable}) for a source
 * (the object that asked for it). The source can ask its runnables to stop
 * ({@link AppRuntime#shutdownSource}); a runnable that loops checks {@link #getState()}.
 */
public abstract class AppRuntimeRunnable implements Runnable
{
    public static final int STATE_CREATED  = 0;
    public static final int STATE_RUNNING  = 1;
    public static final int STATE_ENDED    = 2;
    public static final int STATE_STOPPING = 3;

    protected AppRuntime   _runtime;
    protected Object       _source;
    protected volatile int _state = STATE_CREATED;
    protected Thread       _thread;

    public AppRuntimeRunnable(AppRuntime runtime, Object source)
    {
        _runtime = runtime;
        _source = source;
    }

    /** The work itself. */
    public abstract void runSubclass();

    /** Called when the work ends, with the throwable that ended it or null. */
    public void terminated(Throwable ex)
    {
    }

    public final void run()
    {
        synchronized (this)
        {
            // The thread is set under the same lock as shutdown, so shutdown either interrupts
            // this thread or sees none.
            _thread = Thread.currentThread();
            // A shutdown that came before the thread started leaves the state STOPPING, so the
            // work below is skipped and the runnable goes straight to ENDED.
            if (_state != STATE_STOPPING)
            {
                _state = STATE_RUNNING;
            }
        }
        Throwable ended = null;
        try
        {
            if (_state != STATE_STOPPING)
            {
                runSubclass();
            }
        }
        catch (Throwable ex)
        {
            ended = ex;
            if (_runtime != null)
            {
                _runtime.showError("Background work of " + _source + " failed", ex);
            }
        }
        finally
        {
            synchronized (this)
            {
                _state = STATE_ENDED;
                // The thread is cleared so that a later shutdown cannot interrupt the thread once
                // it runs other work.
                _thread = null;
            }
            // This is called outside the lock, after the state is ENDED, even when the work threw.
            terminated(ended);
        }
    }

    /** Asks the work to stop; a waiting thread is interrupted. */
    public synchronized void shutdown(int options)
    {
        // A shutdown after the end does nothing, so ENDED is never turned back to STOPPING.
        if (_state == STATE_ENDED)
        {
            return;
        }
        _state = STATE_STOPPING;
        if (_thread != null)
        {
            _thread.interrupt();
        }
    }

    public int getState()
    {
        return _state;
    }

    public Object getSource()
    {
        return _source;
    }

    public AppRuntime getRuntime()
    {
        return _runtime;
    }
}
