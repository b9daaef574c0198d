/*
 * Localized message strings for the exporter, loaded when the class initializes.
 */
package com.valtano.transform.exporting;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME =
        "com.valtano.transform.exporting.messages"; //$NON-NLS-1$

    private Messages()
    {
    }

    public static String ExporterAvro_DuplicateAvroTypeInUnion;

    /**
     * NLS fills each public static String field from the bundle key of the same name.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
