/*
 * Holds localized test-case strings: the static block fills each public static String field from
 * this package's messages bundle, matching each field name to a key.
 */
package com.valtano.transform.testsuite;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME =
        "com.valtano.transform.testsuite.messages"; //$NON-NLS-1$

    private Messages()
    {
    }

    public static String TestCaseNodeImpl_AcceptTestCaseValues;
    public static String TestCaseNodeImpl_Actual;
    public static String TestCaseNodeImpl_Expected;
    public static String TestCaseValueNodeImpl_noValue;

    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
