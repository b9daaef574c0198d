/*
 * Holds localized code generation message texts. When the class is initialized, NLS fills each
 * public static String field from the bundle entry whose key equals the field name.
 */
package com.valtano.transform.codegen;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * The resource bundle's base name; it is resolved relative to the classpath.
	 */
	private static final String BUNDLE_NAME = "com.valtano.transform.codegen.messages";

	public static String CodeGenGenFuncIterImpl_7;

	public static String CodeGenGenFuncIterImpl_Handle;

	public static String XQueryCodeGenGenExpr_Converting;

	public static String XQueryCodeGenGenExpr_Reason;

	public static String XQueryCodeGenGenFunc_ExpectedBoolean;

    public static String XQueryCodeGenGenFunc_NamespacePrefix;
	
	public static String XQueryCodeGenGenFunc_ConvertingDate;

	public static String XQueryCodeGenGenFuncIter_GettingOutputLoopIndexNotSupported;

	public static String XQueryCodeGenValidateNodeImpl_ExpectedOccur;

	public static String XQueryCodeGenValidateNodeImpl_max;

	public static String XQueryCodeGenValidateNodeImpl_min;

	public static String XQueryCodeGenValidateNodeImpl_Reason;

	public static String XQueryCodeGenValidateNodeImpl_times;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor prevents instances; the class is used only through its static
	 * fields.
	 */
	private Messages()
	{
	}
}
