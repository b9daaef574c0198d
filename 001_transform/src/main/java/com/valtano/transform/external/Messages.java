/*
 * Holds the message texts used by the directory polling and directory exec map runtimes. The
 * static block has NLS fill each public static String field from the bundle named by BUNDLE_NAME,
 * matching each field's name to a key. A field can therefore only be renamed together with its key
 * in that bundle.
 */
package com.valtano.transform.external;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME =
        "com.valtano.transform.external.messages"; //$NON-NLS-1$

    private Messages()
    {
    }

    public static String DirectoryExecMapRuntimeImpl_ExceptionWhenProcessingFile;
    public static String DirectoryExecMapRuntimeImpl_Map;
    public static String DirectoryExecMapRuntimeImpl_MapFailure;
    public static String DirectoryExecMapRuntimeImpl_ProblemRenamingFile;
    public static String DirectoryExecMapRuntimeImpl_ProblemWritingResults;
    public static String DirectoryExecMapRuntimeImpl_for;
    public static String DirectoryExecMapRuntimeImpl_forMap;
    public static String DirectoryExecMapRuntimeImpl_results;
    public static String DirectoryExecMapRuntimeImpl_to;
    public static String DirectoryPollingMapRuntimeImpl_ErrorWhenReleasingLockFileFor;
    public static String DirectoryPollingMapRuntimeImpl_ExceptionGettingPathFor;
    public static String DirectoryPollingMapRuntimeImpl_GettingLockFor;
    public static String DirectoryPollingMapRuntimeImpl_skippingFile;

    /**
     * This runs once, when the class is first used, so every field is set before any runtime reads
     * it.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
