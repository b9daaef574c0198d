/*
 * Holds the localized message strings of this package. NLS fills each public static String field
 * from the named bundle by its field name when the class is first loaded. The JavaRepRuntimeImpl
 * labels head the status descriptions built in addConversionError.
 */
package com.valtano.transform.runtime.rep;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.valtano.transform.runtime.rep.messages"; //$NON-NLS-1$

    public static String        RepRuntimeImpl_0;
    public static String        JavaRepRuntimeImpl_0;
    public static String        JavaRepRuntimeImpl_1;
    /**
     * These labels are the keys that addConversionError pairs with values taken from the
     * exception.
     */
    public static String        JavaRepRuntimeImpl_Converter;
    public static String        JavaRepRuntimeImpl_ItemType;
    public static String        JavaRepRuntimeImpl_Property;
    public static String        JavaRepRuntimeImpl_Class;
    public static String        JavaRepRuntimeImpl_Field;
    public static String        JavaRepRuntimeImpl_RequiredType;
    public static String        JavaRepRuntimeImpl_Element;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, so the class is never instantiated; only its static fields are used.
     */
    private Messages ()
    {
    }
}
