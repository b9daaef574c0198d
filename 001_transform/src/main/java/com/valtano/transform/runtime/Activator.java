/*
 * OSGi bundle activator: starting does nothing, while stopping the bundle calls
 * RuntimeFactory.bundleShutdown.
 */
package com.valtano.transform.runtime;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.talend.transform.runtime.api.RuntimeFactory;

public class Activator
  implements BundleActivator
{

  public void start(BundleContext context)
    throws Exception
  {
    // Nothing to do here
  }

  public void stop(BundleContext context)
    throws Exception
  {
    RuntimeFactory.bundleShutdown();
  }

}
