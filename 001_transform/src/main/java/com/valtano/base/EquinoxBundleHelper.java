package com.valtano.base;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.util.Optional;

import org.eclipse.osgi.internal.hookregistry.ActivatorHookFactory;
import org.eclipse.osgi.internal.hookregistry.HookConfigurator;
import org.eclipse.osgi.internal.hookregistry.HookRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Finds the bundle of a class when Equinox runs with boot delegation (see {@link EquinoxHost}):
 * every class then comes from the application class loader, so FrameworkUtil.getBundle finds no
 * bundle by itself. This helper (found by FrameworkUtil through META-INF/services) gives the
 * bundle whose jar or folder holds the class (as installed by {@link EquinoxHost}); the program's
 * own classes belong to its runtime bundle. It gets the framework's context as an Equinox hook configurator
 * (osgi.hook.configurators.include).
 */
public class EquinoxBundleHelper implements FrameworkUtilHelper, HookConfigurator
{
    /** The bundle the program's own classes belong to. */
    public static final String PROGRAM_BUNDLE = "com.valtano.transform.runtime";

    /**
     * Volatile because the framework's activator sets it on its own thread while FrameworkUtil may
     * ask from any thread.
     */
    private static volatile BundleContext _context;

    public static void setContext(BundleContext context)
    {
        _context = context;
    }

    public static BundleContext getContext()
    {
        return _context;
    }

    public void addHooks(HookRegistry registry)
    {
        // The activator hook runs at framework start and stop, so the context is held only while
        // the framework runs.
        registry.addActivatorHookFactory(new ActivatorHookFactory()
        {
            public BundleActivator createActivator()
            {
                return new BundleActivator()
                {
                    public void start(BundleContext context)
                    {
                        setContext(context);
                    }

                    public void stop(BundleContext context)
                    {
                        setContext(null);
                    }
                };
            }
        });
    }

    public Optional<Bundle> getBundle(Class<?> cls)
    {
        // Read once into a local so that a concurrent stop cannot null it between the check and
        // the loop over the bundles.
        BundleContext context = _context;
        if (context == null || cls == null)
        {
            return Optional.empty();
        }
        File location = classLocation(cls);
        if (location == null)
        {
            return Optional.empty();
        }
        String bsn = EquinoxHost.bundleNameOf(location);
        // Program classes that come from the same jar or folder as this helper, which is not
        // installed as a bundle of its own, belong to the runtime bundle.
        if (bsn == null && location.equals(classLocation(EquinoxBundleHelper.class)))
        {
            bsn = PROGRAM_BUNDLE;
        }
        if (bsn == null)
        {
            return Optional.empty();
        }
        // The first bundle with that symbolic name is returned.
        for (Bundle bundle : context.getBundles())
        {
            if (bsn.equals(bundle.getSymbolicName()))
            {
                return Optional.of(bundle);
            }
        }
        return Optional.empty();
    }

    /** The jar or folder the class was loaded from. */
    protected static File classLocation(Class<?> cls)
    {
        try
        {
            CodeSource cs = cls.getProtectionDomain().getCodeSource();
            if (cs == null || cs.getLocation() == null)
            {
                return null;
            }
            URL url = cs.getLocation();
            // Only file URLs name a jar or folder; the canonical form matches the keys
            // EquinoxHost.entry stores.
            if (!"file".equals(url.getProtocol()))
            {
                return null;
            }
            return new File(url.toURI()).getCanonicalFile();
        }
        catch (Exception ex)
        {
            // Any failure (security check, bad URI, IO) means the location is not known.
            return null;
        }
    }
}
