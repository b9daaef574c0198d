/*
 * Holds localized text for the database nodes. The static initializer has Eclipse NLS load the
 * properties bundle named by BUNDLE_NAME. It then assigns each public static String field the
 * value whose key matches the field's name, so the fields are filled once the class is loaded.
 */
package com.valtano.transform.db;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle. Each field below must keep the same name as its key in
     * that bundle, or the match between key and field is lost.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.db.messages"; //$NON-NLS-1$

    public static String DatabaseNode_DataSource;

    public static String DatabaseNode_DriverManager;

    public static String DatabaseNodeImpl_0;

    public static String DatabaseNodeImpl_BaseTable;

    public static String DatabaseNodeImpl_Column;

    public static String DatabaseNodeImpl_ConnectingTo;

    public static String DatabaseNodeImpl_ConnectionFailed;

    public static String DatabaseNodeImpl_ConnectionURL;

    public static String DatabaseNodeImpl_database;

    public static String DatabaseNodeImpl_JoinedTable;

    public static String DatabaseNodeImpl_ReadingDatabaseMetadata;

    public static String DatabaseNodeImpl_SQLType;

    public static String DatabaseNodeImpl_Table;

    public static String DatabaseNodeImpl_Type;

    public static String DatabaseTypeNode_Catalog;

    public static String DatabaseTypeNode_DatabaseName;

    public static String DatabaseTypeNode_DB2License;

    public static String DatabaseTypeNode_InstanceId;

    public static String DatabaseTypeNode_InstanceUserName;

    public static String DatabaseTypeNode_RequiresDriver;

    public static String DatabaseTypeNode_Schema;

    public static String DatabaseTypeNode_SchemaUserName;

    public static String DatabaseTypeNode_UserName;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private constructor: the class only holds static fields and is never instantiated.
     */
    private Messages() {
    }
}
