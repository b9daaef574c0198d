/*
 * Holds the localized text for doc reference nodes. The static initializer has Eclipse NLS assign
 * each public static String field the bundle value whose key matches the field's name.
 */
package com.valtano.transform.doc;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.valtano.transform.doc.messages"; //$NON-NLS-1$

    public static String DocRefNodeImpl_ErrorAccessing;

    public static String DocRefNodeImpl_ErrorAttemptingToCreateFolders;

    public static String DocRefNodeImpl_ErrorAttemptingToSave;

    public static String DocRefNodeImpl_ErrorOpeningSample;

    public static String DocRefNodeImpl_Input;

    public static String DocRefNodeImpl_ProblemSavingFile;

    public static String DocRefNodeImpl_Output;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
