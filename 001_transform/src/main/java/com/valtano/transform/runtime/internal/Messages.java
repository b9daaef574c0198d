package com.valtano.transform.runtime.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Externalize strings for the property {@link Messages#BUNDLE_NAME}
 */
public class Messages extends NLS
{

    /**
     * Keys are loaded from this bundle into the public static fields by field name.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.runtime.internal.messages";

    public static String StreamingReaderImpl_Element;
    
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Only static fields are used, so no instances are made.
     */
    private Messages()
    {
    }
}
