/*
 * Holds the texts of the runtime and command-line messages as static string fields, which a
 * message bundle fills once when the class is first loaded; callers read the fields directly.
 */
package com.valtano.base;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    /**
     * Base name of the properties resource; each key in it must equal the name of the field that
     * gets its text.
     */
    private static final String BUNDLE_NAME = "com.valtano.base.messages"; //$NON-NLS-1$

    public static String AppRuntimeImpl_RuntimeClosed;
    public static String AppRuntimeImpl_NoValidLicense;
    public static String AppRuntimeImpl_ErrorReading;
    public static String AppRuntimeImpl_NotAProjectArchive;
    public static String AppRuntimeImpl_MissingDataBundle;
    public static String AppRuntimeImpl_EvaluationLicense;
    public static String BaseCommandLine_Usage;
    public static String BaseCommandLine_Help;
    public static String BaseCommandLine_LicenseFile;
    public static String BaseCommandLine_Error;
    public static String BaseCommandLine_Warning;
    public static String BaseCommandLine_LicenseFileNotFound;
    public static String BaseCommandLine_CannotStartPlatform;
    public static String BaseCommandLine_Version;

    /**
     * Runs when the class is first initialized, so the fields hold their texts before any caller
     * can read them.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
    }
}
