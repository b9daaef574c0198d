/*
 * Supplies the package's user-facing text through Eclipse NLS. At class initialization the static
 * block passes BUNDLE_NAME and this class to NLS.initializeMessages. That call reads the matching
 * properties bundle and assigns each public static String field the value whose key equals the
 * field's name. The fields then keep that text for the life of the class. Adding a message takes a
 * new field here plus a key with exactly the same name, including case, in the properties file.
 */
package com.valtano.transform;

import org.eclipse.osgi.util.NLS;

/**
 * All state is static and set once during class initialization; the first read of any field runs
 * the static block before returning, so no field is seen before loading.
 */
public class Messages extends NLS
{
	/**
	 * Resolved by NLS as the properties resource com/valtano/transform/messages, searched through
	 * the class loader of Messages, with locale-specific variants tried before the base file. The
	 * NON-NLS marker tells Eclipse externalization checks that this literal is not itself a
	 * translatable string.
	 */
	private static final String BUNDLE_NAME = "com.valtano.transform.messages"; //$NON-NLS-1$

	/**
	 * Each field name is its lookup key. The fields must stay public, static and non-final,
	 * because NLS assigns them reflectively and cannot set a final field. Their order here does
	 * not matter, since matching is by name only.
	 */
	public static String CommandLineEditor_0;
	public static String CommandLineEditor_1;
	public static String CommandLineEditor_10;
	public static String CommandLineEditor_11;
	public static String CommandLineEditor_12;
	public static String CommandLineEditor_2;
	public static String CommandLineEditor_3;
	public static String CommandLineEditor_4;
	public static String CommandLineEditor_5;
	public static String CommandLineEditor_6;
	public static String CommandLineEditor_7;
	public static String CommandLineEditor_8;
	public static String CommandLineEditor_9;
	public static String CommandLineEditor_actionToExecute;
	public static String CommandLineEditor_allowExecution;
	public static String CommandLineEditor_classNameToExecute;
	public static String CommandLineEditor_ConnectionUrl;
	public static String CommandLineEditor_CLEProduct;
	public static String CommandLineEditor_CopySpecifiedButToNodeNot;
	public static String CommandLineEditor_copyTargetNode;
	public static String CommandLineEditor_DeleteSpecifiedNotNot;
	public static String CommandLineEditor_DeletingChildNode;
	public static String CommandLineEditor_DocumentBindingNotFound;
	public static String CommandLineEditor_DocumentNotFoundForPath;
	public static String CommandLineEditor_ElemNotFound;
	public static String CommandLineEditor_ErrorDeletingDocument;
	public static String CommandLineEditor_ExprSpecifiedButNotCantHaveThem;
	public static String CommandLineEditor_ExprTypeNotSupported;
	public static String CommandLineEditor_inFileDirectoryPath;
	public static String CommandLineEditor_FileNotSpecifiedOrNotFOund;
	public static String CommandLineEditor_ImportHadErrors;
	public static String CommandLineEditor_MapElemNotFound;
	public static String CommandLineEditor_MapNameNotFound;
	public static String CommandLineEditor_MapNameNotSpecified;
	public static String CommandLineEditor_mapPathName;
	public static String CommandLineEditor_MustSpecifyConnectionUrl;
	public static String CommandLineEditor_MustSpecifyImporter;
	public static String CommandLineEditor_MustSpecifyImportPath;
	public static String CommandLineEditor_MustSpecifyImportPathOrNSC;
	public static String CommandLineEditor_MustSpecifyResourceName;
	public static String CommandLineEditor_MustSpecifyStructPath;
	public static String CommandLineEditor_namespaceContainerForImport;
	public static String CommandLineEditor_namespaceContainerPathName;
	public static String CommandLineEditor_NamespaceContainerNotFound;
	public static String CommandLineEditor_noBuiltin;
	public static String CommandLineEditor_nodePathName;
	public static String CommandLineEditor_NodeUnspecifiedOrNotFound;
	public static String CommandLineEditor_NoObjectSpecified;
	public static String CommandLineEditor_outFileDirectoryPath;
	public static String CommandLineEditor_pathForImportedStruct;
	public static String CommandLineEditor_projectName;
	public static String CommandLineEditor_ProjectUnspecifiedOrNotFound;
	public static String CommandLineEditor_PropmodButNoNode;
	public static String CommandLineEditor_RepButNoStruct;
	public static String CommandLineEditor_repName;
	public static String CommandLineEditor_ReportNodeUnspecifiedOrNotFound;
	public static String CommandLineEditor_reportPathName;
	public static String CommandLineEditor_ResourceName;
	public static String CommandLineEditor_Saving;
	public static String CommandLineEditor_setAnExpression;
	public static String CommandLineEditor_setAProperty;
	public static String CommandLineEditor_SpecifyAction;
	public static String CommandLineEditor_structPathName;
	public static String CommandLineEditor_StructNotFound;
	public static String CommandLineEditor_TemplateAnchorPath;
	public static String CommandLineEditor_TemplateStructPathName;
	public static String CommandLineEditor_typeOfImport;
	public static String CommandLineEditor_UnknownCommand;
	public static String CommandLineEditor_xmlNamespaceForImport;
	/**
	 * A field with no matching key in the bundle is not left null; NLS fills it with a placeholder
	 * text naming the missing message and the bundle.
	 */
	public static String CommandLineRuntime_0;
	public static String CommandLineRuntime_2;
	public static String CommandLineRuntime_BytesProcessed;
	public static String CommandLineRuntime_BytesSecond;
	public static String CommandLineRuntime_CLRProduct;
	public static String CommandLineRuntime_ExecutionTime;
	public static String CommandLineRuntime_inputElemAndUrlFilename;
	public static String CommandLineRuntime_inputIsDirectory;
	public static String CommandLineRuntime_inputUrlOrFilename;
	public static String CommandLineRuntime_ISpecifiedFileThatIsDir;
	public static String CommandLineRuntime_LoopingTimes;
	public static String CommandLineRuntime_mapPathName;
	public static String CommandLineRuntime_maxThreads;
	public static String CommandLineRuntime_MapPrepare;
	public static String CommandLineRuntime_MissingMap;
	public static String CommandLineRuntime_NonNumericForThreads;
	public static String CommandLineRuntime_numberOfTimesExecute;
	/**
	 * Keys must be spelled exactly as the field, including unusual spellings such as
	 * ouputToStandardOutput. Renaming a field therefore also means renaming its key in every
	 * locale file.
	 */
	public static String CommandLineRuntime_ouputToStandardOutput;
	public static String CommandLineRuntime_outputElemAndUrlFilename;
	public static String CommandLineRuntime_outputPretty;
	public static String CommandLineRuntime_outputToInputBasedFilename;
	public static String CommandLineRuntime_outputUrlOrFilename;
	public static String CommandLineRuntime_ProcessingCommand;
	public static String CommandLineRuntime_Results;
	public static String CommandLineRuntime_runAsServer;
	public static String CommandLineRuntime_ShowTiming;
	public static String CommandLineRuntime_suppressInformationalResults;
	public static String CommandLineRuntime_validateOutputStruct;
     public static String DataFormatConverterBinary_0;
    public static String DataFormatConverterBinary_Element_Name;
    public static String DataFormatConverterBinary_MaxElementSize;
    public static String DataFormatConverterBinary_NumericRequiredBytes;
    public static String DataFormatConverterBinary_NumericValue;
	/**
	 * Numbered keys such as _0 and _1 are simply distinct names; NLS gives the numbers no ordering
	 * or meaning.
	 */
	public static String DataFormatConverterDate_0;
	public static String DataFormatConverterDate_1;
	public static String DataFormatConverterDate_DataFormat;
	public static String DataFormatConverterDate_DataType;
	public static String DataFormatConverterDate_DateTimeValueIncorrect;
	public static String DataFormatConverterDate_Duration;
	/**
	 * NLS stores each value as raw text. Placeholders such as {0} stay in the string until it is
	 * formatted, for instance with NLS.bind.
	 */
	public static String EditorApi_Created;
	public static String EditorApi_CreateDirectory;
	public static String EditorApi_ErrorCreatingFolder;
	public static String EditorApi_ErrorCreatingProject;
	public static String NamespaceHolderDelegate_NamespaceContainerColon;
	public static String NamespaceHolderDelegate_NamespaceContainerUriPrefix;
	public static String NamespaceHolderDelegate_NamespaceUrlNotFound;
	public static String NamespaceHolderDelegate_NameWithPrefixNeedsNSC;
	public static String NamespaceHolderDelegate_PrefixNotFoundInNSC;
	/**
	 * These values are loaded once, like every other field. Changing the default locale after
	 * Messages has initialized does not reload them.
	 */
	public static String NodeTypes_Database;
	public static String NodeTypes_DocumentBindings;
	public static String NodeTypes_DocumentReference;
	public static String NodeTypes_Elem;
	public static String NodeTypes_Expr;
	public static String NodeTypes_ExprElemRef;
	public static String NodeTypes_ExprFuncArg;
	public static String NodeTypes_ExprFuncArgForIter;
	public static String NodeTypes_ExprHolder;
	public static String NodeTypes_ExprMapElemRef;
	public static String NodeTypes_FlatFiles;
	public static String NodeTypes_Func;
	public static String NodeTypes_FuncArg;
	public static String NodeTypes_InheritsFrom;
	public static String NodeTypes_InputValues;
	public static String NodeTypes_Map;
	public static String NodeTypes_MapElem;
	public static String NodeTypes_MapRef;
	public static String NodeTypes_MapSet;
	public static String NodeTypes_MapSetMap;
	public static String NodeTypes_MapSetMapConnection;
	public static String NodeTypes_MapSetMapConnectionPoint;
	public static String NodeTypes_NamespaceContainer;
	public static String NodeTypes_Namespace;
	public static String NodeTypes_NamespaceRoot;
	public static String NodeTypes_OutputValues;
	public static String NodeTypes_ParentMaps;
	public static String NodeTypes_Report;
	public static String NodeTypes_Representations;
	public static String NodeTypes_Struct;
	public static String NodeTypes_StructNamespaceEntry;
	public static String NodeTypes_TestCase;
	public static String NodeTypes_TestCaseValue;
	public static String NodeTypes_TestDocuments;
	public static String NodeTypes_TradingPartner;
	public static String NodeTypes_UserFunc;
	public static String NodeTypes_UserFunction;
	public static String NodeTypes_ValueMap;
	/**
	 * The bundle can hold keys with no field here; such keys are never assigned to anything in
	 * this class.
	 */
	public static String TransformCapSet_0;
	public static String TransformCapSet_DataTransformer;
	public static String TransformCapSet_GS1Viewer;
	public static String TransformCapSet_MapInputToOutput;
	public static String TransformCapSet_Product;
	public static String TransformCapSet_ReadFilesInDirectory;
	public static String TransformCapSet_SpaceCLE;
	public static String TransformCapSet_SpaceForMule;
	public static String TransformCapSet_SpaceGS1Viewer;
	public static String TransformCapSet_SpaceRuntime;
	public static String TransformCapSet_SpaceRuntimeMule;
	public static String TransformCapSet_SpaceRuntimeJBoss;
	public static String TransformCapSet_SpaceRuntimeAPI;
	public static String TransformCapSet_SpaceRuntimeServlet;
	public static String TransformCapSet_XsltReport;
    public static String TransformCapSet_MapTypeStandard;
    public static String TransformCapSet_MapTypeDirExec;
    public static String TransformCapSet_MapTypeDirPolling;
    public static String TransformCapSet_PollFilesInDirectory;
	public static String TransformCapSet_MapTypeXsltReport;
	public static String TransformCommandLine_0;
	public static String TransformCommandLine_ClassMustImplement;
	public static String TransformCommandLine_ClassNotFound;
	public static String TransformCommandLine_ClasspathForJava;
	public static String TransformCommandLine_ErrorRefreshing;
	public static String TransformCommandLine_ExceptionCreating;
	public static String TransformCommandLine_FileNotFound;
	public static String TransformCommandLine_LicenseCheckFailed;
	public static String TransformCommandLine_MapExectionProp;
	public static String TransformCommandLine_MustSpecifyCurrentRefresh;
	public static String TransformCommandLine_ProjectArchiveNotFound;
	public static String TransformCommandLine_ProjectNotFound;
	public static String TransformCommandLine_ProjectOpenError;
    public static String TransformCommandLine_projectArchiveZipFile;
	public static String TransformCommandLine_RefreshCurrentProject;
	public static String TransformCommandLine_setCurrentProject;
	public static String TransformCommandLine_specifyWorkspaceLocation;
	public static String TransformCommandLine_SpecifyClassName;
	public static String TransformCommandLine_SpecifyFileName;
	public static String TransformCommandLine_SpecifyStructName;
	public static String TransformCommandLine_StructNotFound;
	public static String TransformMainNodeImpl_ParsingExprTrees;
	/**
	 * As with every group, these names must match their bundle keys one for one.
	 */
	public static String Types_Binary;
	public static String Types_Boolean;
	public static String Types_Byte;
	public static String Types_Character;
	public static String Types_ChoiceValue;
	public static String Types_Date;
	public static String Types_DateTime;
	public static String Types_Decimal;
	public static String Types_Double;
	public static String Types_Duration;
	public static String Types_Float;
	public static String Types_Ignore;
	public static String Types_Integer;
	public static String Types_IO;
	public static String Types_Long;
	public static String Types_None;
	public static String Types_NotCompatible;
	public static String Types_Property;
	public static String Types_QName;
	public static String Types_Short;
	public static String Types_Stream;
	public static String Types_String;
	public static String Types_Time;
	/**
	 * The bundle key must read Types_UnsighedInt exactly, matching this field, or the field gets
	 * the missing-message placeholder.
	 */
	public static String Types_UnsighedInt;
	public static String Types_UnsignedByte;
	public static String Types_UnsignedShort;
	public static String Types_ValueMapping;
	/**
	 * Runs once when the class is first used, before any field can be read. If the bundle cannot
	 * be found at all, no field gets real text, and each gets the missing-message placeholder
	 * instead.
	 */
	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The only constructor is private, so no instances can be created outside this class.
	 */
	private Messages()
	{
	}


}
