package org.talend.transform.runtime.api;

import com.valtano.transform.runtime.Messages;
import com.valtano.transform.runtime.RuntimeEngineImpl;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Public factory of the runtime engine. All callers share one engine: createRuntime() hands out
 * the shared engine and counts its users, and the engine's close() gives a use back through
 * closeRuntime(); when the last user has closed it, the engine shuts down and the next
 * createRuntime() builds a new one. The engine needs a running Eclipse (OSGi) framework in the
 * same JVM. RuntimeFactoryInternal creates engines that are not shared.
 */
public class RuntimeFactory
{
    /**
     * Read and written only under the class lock, since every method that touches it locks
     * RuntimeFactory.class.
     */
    private static RuntimeEngine _runtime;

    private static int           _runtimeUses;

    private RuntimeFactory()
    {
    }

    /**
     * Gives the shared runtime engine, creating it on the first call, and counts one more user.
     * 
     * @return the shared runtime engine
     * @throws IllegalStateException if the Eclipse framework is not running
     */
    public static synchronized RuntimeEngine createRuntime()
    {
        if (_runtime == null)
        {
            // Only checked when a new engine is built; a shared engine that already exists is
            // handed out without this check.
            if (!EclipseStarter.isRunning())
            {
                throw new IllegalStateException(
                    Messages.RuntimeFactoryInternal_MustBeRunningEclipse);
            }
            RuntimeEngineImpl runtime = new RuntimeEngineImpl();
            // Shared engine, at runtime edition
            runtime.initRuntimeApi(0);
            _runtime = runtime;
            // Starts the fresh engine at zero users; the increment below makes its creator the
            // first.
            _runtimeUses = 0;
        }
        _runtimeUses++;
        return _runtime;
    }

    /**
     * Makes the given engine the shared one (for an engine built by a container), counting it as
     * one use.
     */
    public static synchronized void setRuntime(RuntimeEngine runtime)
    {
        _runtime = runtime;
        // Counted as one use, so the container's own close brings the count back to zero.
        _runtimeUses = runtime == null ? 0 : 1;
    }

    /**
     * Gives back one use of the shared engine. Called by the engine's close().
     * 
     * @return the number of users left; at 0 the shared engine is forgotten and the caller shuts
     *         it down
     */
    public static synchronized int closeRuntime()
    {
        // Keeps the count from going below zero when close is called more times than
        // createRuntime.
        if (_runtimeUses > 0)
        {
            _runtimeUses--;
        }
        if (_runtimeUses == 0)
        {
            // Forgotten here so that the next createRuntime builds a new engine while the caller
            // shuts this one down.
            _runtime = null;
        }
        return _runtimeUses;
    }

    /**
     * @return the number of users of the shared engine
     */
    public static synchronized int getRuntimeUses()
    {
        return _runtimeUses;
    }

    /**
     * Stops the Eclipse framework once no engine uses it any more.
     */
    public static void shutdownEclipse() throws Exception
    {
        // The count is read under the lock, but the lock is not held while Eclipse shuts down.
        synchronized (RuntimeFactory.class)
        {
            if (_runtimeUses > 0)
            {
                return;
            }
        }
        if (EclipseStarter.isRunning())
        {
            EclipseStarter.shutdown();
        }
    }

    /**
     * Called when the runtime bundle stops: the shared engine cannot be used after that, so it is
     * forgotten together with its users, and the next createRuntime() builds a new one.
     */
    public static synchronized void bundleShutdown()
    {
        // The count is cleared with the engine, so a new createRuntime starts it again from zero.
        _runtime = null;
        _runtimeUses = 0;
    }
}
