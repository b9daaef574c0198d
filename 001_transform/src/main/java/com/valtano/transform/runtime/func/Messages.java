/*
 * Localized message texts of this package.
 */
package com.valtano.transform.runtime.func;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME =
        "com.valtano.transform.runtime.func.messages"; //$NON-NLS-1$

    private Messages()
    {
    }

    public static String IoRuntimeImpl_0;
    public static String IoRuntimeImpl_1;

    /**
     * Runs when the class loads, setting each public static String field to the bundle entry that
     * has its name.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
