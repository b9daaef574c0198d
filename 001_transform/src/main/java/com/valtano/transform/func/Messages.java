/*
 * Holds the localized user-facing strings for this package. The static block fills each public
 * static String field from the resource bundle named by BUNDLE_NAME, matching each field name to a
 * key, so renaming a field needs the same change to its key.
 */
package com.valtano.transform.func;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties file that holds the message text.
	 */
	private static final String BUNDLE_NAME = "com.valtano.transform.func.messages"; //$NON-NLS-1$
	public static String FuncArgNodeBeanInfo_ArgType;
	public static String FuncArgNodeBeanInfo_FuncArg;
	public static String FuncArgNodeBeanInfo_IsOptional;
	public static String FuncArgNodeBeanInfo_IsVarArgs;
	public static String FuncArgNodeBeanInfo_PointerToExprArg;
	public static String FuncNode_LookupCache_Always;
	public static String FuncNode_LookupCache_Default;
	public static String FuncNode_LookupCache_Never;
	public static String FuncNodeBeanInfo_AllowedMapElems;
	public static String FuncNodeBeanInfo_Function;
	public static String FuncNodeBeanInfo_IterType;
	public static String FuncNodeBeanInfo_ReturnType;
	public static String FuncNodeBeanInfo_VariableArgs;
	public static String FuncNodeBeanInfo_VariableArgType;
	public static String FuncTypeNode_DropPasteFunc;
	public static String FuncTypeNode_on;
	public static String FuncTypeNode_PasteDrop;
	public static String UserFuncNodeBeanInfo_UserFunc;
	public static String UserFuncNodeImpl_CanOnlyPasteOntoExprTree;
	public static String UserFuncNodeImpl_CantAddFuncToUserFunc;
	public static String UserFuncNodeImpl_NotOKToAdd;
	public static String UserFuncNodeImpl_OnlyFuncsCanBePastedToUserFunc;
	public static String UserFuncNodeImpl_Value;
	public static String UserFuncNodeImpl_ValueDesc;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor stops instances, since every field is static.
	 */
	private Messages() {
	}
}
