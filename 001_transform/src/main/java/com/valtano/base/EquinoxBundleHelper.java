package com.valtano.base;

import java.io.File;
import java.net.URI;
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
 * bundle whose jar or folder holds the class; the program's own classes belong to its runtime
 * bundle. It gets the framework's context as an Equinox hook configurator
 * (osgi.hook.configurators.include).
 */
public class EquinoxBundleHelper implements FrameworkUtilHelper, HookConfigurator
{
    /** The bundle the program's own classes belong to. */
    public static final String PROGRAM_BUNDLE = "com.valtano.transform.runtime";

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
        File own = classLocation(EquinoxBundleHelper.class);
        for (Bundle bundle : context.getBundles())
        {
            File bundleFile = bundleLocation(bundle);
            if (bundleFile != null && bundleFile.equals(location))
            {
                return Optional.of(bundle);
            }
        }
        if (location.equals(own))
        {
            for (Bundle bundle : context.getBundles())
            {
                if (PROGRAM_BUNDLE.equals(bundle.getSymbolicName()))
                {
                    return Optional.of(bundle);
                }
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
            if (!"file".equals(url.getProtocol()))
            {
                return null;
            }
            return new File(url.toURI()).getCanonicalFile();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** The jar or folder of a bundle installed by (initial@)reference:file: location. */
    protected static File bundleLocation(Bundle bundle)
    {
        String loc = bundle.getLocation();
        if (loc == null)
        {
            return null;
        }
        // Bundles of osgi.bundles are installed as initial@reference:file:...
        if (loc.startsWith("initial@"))
        {
            loc = loc.substring("initial@".length());
        }
        if (loc.startsWith("reference:"))
        {
            loc = loc.substring("reference:".length());
        }
        if (!loc.startsWith("file:"))
        {
            return null;
        }
        try
        {
            return new File(new URI(loc.replace(" ", "%20"))).getCanonicalFile();
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
