/*
 * Holds the localized message texts for the representation package as public static String fields.
 * The Eclipse NLS class fills these fields in once, when the class is first initialized. The
 * static block passes BUNDLE_NAME and this class to NLS.initializeMessages. That call reads the
 * matching properties bundle and assigns each field the entry whose key equals the field name.
 * Code elsewhere then reads the texts directly as Messages.SomeField, with no lookup call.
 */
package com.valtano.transform.rep;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Dotted base name that NLS resolves on the class path to messages.properties in this package,
     * or to a locale variant such as messages_de.properties when one exists for the current
     * locale. The trailing marker only tells Eclipse's string-externalization check to leave this
     * literal alone.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.rep.messages"; //$NON-NLS-1$

    /**
     * Each field is filled from the bundle entry whose key is exactly its name, so renaming a
     * field means renaming its key in the properties file too. The field must stay public, static
     * and non-final, because NLS skips any field that is final or not public static, and such a
     * field stays null. A field that has no matching entry gets a missing-message text from NLS
     * rather than null.
     */
    public static String AbstractDelimitedWriter_0;

    public static String AbstractFileReader_0;

    public static String ApplyHlTemplate_notFoundIn;

    public static String ApplyHlTemplate_TemplateAnchor;

    public static String AvroWriter_FieldNotFound;

    public static String AvroWriter_MissingAlternativeSchema;

    public static String AvroWriter_MissingDefault;

    public static String AvroWriter_RecordMismatch;

    public static String CharScanner_EndOfFileLookingForCol;

    public static String ChoiceConverter_0;

    public static String CobolRecordLoopSelectPage_0;

    public static String CobolRecordLoopSelectPage_1;

    public static String CobolRecordLoopSelectPage_2;

    public static String CobolRecordSelectPage_0;

    public static String CobolRecordSelectPage_1;

    public static String CobolRecordSelectPage_2;

    public static String CsvStructReader_NeedOptionalQuotesBuiltIn;

    public static String CsvStructReader_PleaseReloadAndReimport;

    public static String DatabaseImporter_SpecifyDbName;

    public static String DatabaseReader_LimitedByMaxRows;

    public static String DatabaseReader_NlTable;

    public static String DatabaseReader_QueryLabel;

    public static String DatabaseReader_rows;

    public static String DatabaseReader_Table;

    public static String DatabaseReader_Total;

    public static String DatabaseRepRuntimeImpl_0;

    public static String DatabaseRepRuntimeImpl_Element;

    public static String DatabaseRepRuntimeImpl_RowElement;

    public static String DatabaseRepRuntimeImpl_SpaceStructure;

    public static String DatabaseRepRuntimeImpl_Structure;

    public static String DatabaseRepRuntimeImpl_Table;

    public static String DatabaseWriter_0;

    public static String DatabaseWriter_1;

    public static String DatabaseWriter_2;

    public static String DatabaseWriter_3;

    public static String DatabaseWriter_4;

    public static String DatabaseWriter_5;

    public static String DatabaseWriter_Row;

    public static String DatabaseWriter_Table;

    /**
     * These names break from the ClassName_key shape used above. NLS only needs the key to match
     * the field name exactly, including case, so the properties entries must be spelled the same
     * way.
     */
    public static String DatabaseTM_SystemException;

    public static String DatabaseTransactionType_NotSupported;

    public static String DatabaseTransactionCommitFailed;

    public static String DatabaseTransactionAbortFailed;

    public static String DatabaseTM_NotSupportedException;

    public static String DatabaseConfiguration_NamingException;

    public static String DatabaseConfiguration_IllegalArgumentException;

    public static String DatabaseWriter_UpdateHQL;

    public static String DelimitedElemBuilder_and;

    public static String DelimitedElemBuilder_canLoadToTwoDiff;

    public static String DelimitedElemBuilder_initiator;

    public static String DelimitedElemBuilder_ElementReferencedInExpression;

    public static String DelimitedElemBuilder_QuotesIncompatible;

    public static String DelimitedElemBuilder_StartingFrom;

    public static String DelimitedElemBuilder_terminator;

    public static String DelimitedElemBuilder_text;

    public static String DelimitedElemBuilder_the;

    /**
     * Numbered names such as DelimitedReader_28 say nothing about their wording, which lives only
     * in the bundle. Check the properties entry before reusing one of these in a new place.
     */
    public static String DelimitedReader_28;

    public static String DelimitedReader_30;

    public static String DelimitedReader_ActualTimes;

    public static String DelimitedReader_error;

    public static String DelimitedReader_expectedMaxTimes;

    public static String DelimitedReader_Expected;

    public static String DelimitedReader_ExpectedMinTimes;

    public static String DelimitedReader_Found;

    public static String DelimitedReader_oneOf;

    public static String DelimitedReader_SearchForCol;

    public static String DelimitedRepNode_Base64Character;

    public static String DelimitedRepNode_BigEndian;

    public static String DelimitedRepNode_Binary;

    public static String DelimitedRepNode_Character;

    public static String DelimitedRepNode_HexCharacter;

    public static String DelimitedRepNode_LittleEndian;

    public static String DelimitedRepNode_NlCurrentPlatform;

    public static String DelimitedRepNode_NlMacintosh;

    public static String DelimitedRepNode_NlSpecified;

    public static String DelimitedRepNode_NlUnix;

    public static String DelimitedRepNode_NlWindows;

    public static String EdiConverter_0;

    public static String EdiConverter_DateQualifier;

    public static String EdiConverter_DurationDateTimePeriod;

    public static String EdiDataReader_ControlEnd;

    public static String EdiDataReader_ControlStart;

    public static String EdiDataReader_ElemFound;

    public static String EdiDataReader_SegmentElementFound;

    public static String EdiDataReader_SegmentFound;

    public static String EdiRepNode_EdifecsXData;

    public static String EdiRepNode_ElemIsIdNumber;

    public static String EdiRepNode_ElemIsSegSeq;

    public static String EdiRepNode_Unspeficied;

    public static String EdiSyntaxParser_ElementDelimNotSpecified;

    public static String EdiWriter_EdiType;

    public static String Gxml100StructReader_expected;

    public static String Gxml100StructReader_ExpectedRootElement;

    public static String Gxml100StructReader_IncorrectVersion;

    public static String Gxml100StructReader_not;

    public static String GxmlBaseStructReader_144;

    public static String GxmlBaseStructReader_CannotParse;

    public static String GxmlBaseStructReader_numberDecPlaces;

    public static String GxmlEdiStructReader_attributeOf;

    public static String GxmlEdiStructReader_DidNotFind;

    public static String GxmlEdiStructReader_DontUnderstand;

    public static String GxmlEdiStructReader_element;

    public static String GxmlEdiStructReader_NoNodeFound;

    public static String GxmlEdiStructReader_noFound;

    public static String GxmlEdiStructReader_notFound;

    public static String GxmlEdiStructReader_Only;

    public static String GxmlEdiStructReader_OnlyVersion100;

    public static String GxmlEdiStructReader_supportedGot;

    public static String GxmlEdiStructReader_UnexpectedRootElem;

    public static String GxmlPosStructReader_Onlye;

    public static String GxmlPosStructReader_RootElemIsNot;

    public static String GxmlPosStructReader_supportedGot;

    public static String JavaClassFileStructReader_Class;

    public static String JavaClassFileStructReader_ClassName;

    public static String JavaClassFileStructReader_ClassNotFound;

    public static String JavaClassFileStructReader_Element;

    public static String JavaClassFileStructReader_FileContaining;

    public static String JavaClassFileStructReader_ReadingClass;

    public static String JavaClassFileStructReader_Type;

    public static String JavaImporter_0;

    public static String JavaImporter_1;

    public static String JavaImporter_errorImportingJar;

    public static String JavaImporter_errorImportingFile;

    public static String JavaImporter_ErrorImportingURL;

    public static String JavaImporter_File;

    public static String JavaImporter_UnexpectedFileType;

    public static String JavaImporter_URL;

    public static String JavaReader_1;

    public static String JavaReader_2;

    public static String JavaRepNode_className;

    public static String JavaRepNode_classNotFound;

    public static String JavaRepNode_EmptyDefaultValue;

    public static String JavaRepNode_ExpectedConstant;

    public static String JavaRepNode_NoParentElement;

    public static String JavaRepNode_onlySingleArrays;

    public static String JavaRepNode_whenProcessing;

    public static String JavaRepRuntimeImpl_Class;

    public static String JavaRepRuntimeImpl_Field;

    public static String MismatchedCharException_expecting;

    public static String MismatchedCharException_expectingAnythingBut;

    public static String MismatchedCharException_found;

    public static String MismatchedCharException_gotItAnyway;

    public static String MismatchedCharException_MismatchedChar;

    /**
     * Suffixes such as _message or _instructions are just part of the field name to NLS and do not
     * change how the text is loaded.
     */
    public static String SapIDocsClientConnectError_message;

    public static String SapIDocsClientFetchError_message;

    public static String SapIDocsClientSearchError_message;

    public static String SapIDocImportProgressMessage;

    public static String SapIDocEDIDC40TableName;

    public static String SapIDocEDIDC40Client;

    public static String SapIDocEDIDC40IDOCNumber;

    public static String SapIDocEDIDC40SAPRelease;

    public static String SapIDocEDIDC40IDOCStatus;

    public static String SapIDocEDIDC40Direction;

    public static String SapIDocEDIDC40OutputMode;

    public static String SapIDocEDIDC40Express;

    public static String SapIDocEDIDC40TestFlag;

    public static String SapIDocEDIDC40EDBASBasicType;

    public static String SapIDocEDIDC40EDCIMExtension;

    public static String SapIDocEDIDC40EDMSGMessageType;

    public static String SapIDocEDIDC40MessageCode;

    public static String SapIDocEDIDC40MessageFunction;

    public static String SapIDocEDIDC40EDIStandard;

    public static String SapIDocEDIDC40EDIStdVersion;

    public static String SapIDocEDIDC40EDIMessageType;

    public static String SapIDocEDIDC40SenderPort;

    public static String SapIDocEDIDC40SenderPartnerType;

    public static String SapIDocEDIDC40SenderFunction;

    public static String SapIDocEDIDC40SenderPartnerNo;

    public static String SapIDocEDIDC40SADRSenderAddress;

    public static String SapIDocEDIDC40ReceiverPort;

    public static String SapIDocEDIDC40ReceiverPartnType;

    public static String SapIDocEDIDC40RecipientPartnFunct;

    public static String SapIDocEDIDC40ReceivPartnerNo;

    public static String SapIDocEDIDC40SADRRecipientAddr;

    public static String SapIDocEDIDC40CreatedOn;

    public static String SapIDocEDIDC40CreatedAt;

    public static String SapIDocEDIDC40Transmission;

    public static String SapIDocEDIDC40MessageGroup;

    public static String SapIDocEDIDC40EDIMessage;

    public static String SapIDocEDIDC40ArchiveKey;

    public static String SapIDocEDIDC40Serialization;

    public static String SapIDocEDIDC40ControlRecord;

    public static String SapIDocSegmentHeaderSegmentName;

    public static String SapIDocSegmentHeaderClient;

    public static String SapIDocSegmentHeaderIDOCNumber;

    public static String SapIDocSegmentHeaderRecordNumber;

    public static String SapIDocSegmentHeaderParentRecordNumber;

    public static String SapIDocSegmentHeaderHierarchyLevel;

    public static String SapIDocWrongJsonFormat_message;

    public static String SapLibraryNotFound_instructions;

    public static String StopElem_0;

    public static String StopElem_Any;

    public static String StopElem_Column;

    public static String StopElem_EndOfFile;

    public static String StopElem_MaxCount;

    public static String StopElem_MinCount;

    public static String StopElem_MaxSize;

    public static String StopElem_MinSize;

    public static String StopElem_ParentDelegate;

    public static String StopList_init;

    public static String StopList_term;

    public static String SyntaxRules_54;

    public static String SyntaxRules_Conditional;

    public static String SyntaxRules_Exclusion;

    public static String SyntaxRules_InvalidRuleType;

    public static String SyntaxRules_InvalidSeqNumberList;

    public static String SyntaxRules_ListConditional;

    public static String SyntaxRules_Paired;

    public static String SyntaxRules_Required;

    public static String SyntaxRules_RequiredElemNotPresent;

    public static String SyntaxRules_SeqNumberNotFound;

    public static String XmlRepNode_DefaultNamespace;

    public static String XmlRepNode_NoNamespace;

    public static String XsdImportProcessor_attribute;

    public static String XsdImportProcessor_attributeGroup;

    public static String XsdImportProcessor_ConvertingDtdToXsd;

    public static String XsdImportProcessor_ConvertingXsd;

    public static String XsdImportProcessor_Directory;

    public static String XsdImportProcessor_element;

    public static String XsdImportProcessor_ErrorReading;

    public static String XsdImportProcessor_Full;

    public static String XsdImportProcessor_IgnoringType;

    public static String XsdImportProcessor_modelGroup;

    public static String XsdImportProcessor_None;

    public static String XsdImportProcessor_of;

    public static String XsdImportProcessor_Prefix;

    public static String XsdImportProcessor_Processing;

    public static String XsdImportProcessor_ReadingParsingXsd;

    public static String XsdImportProcessor_SavingStruct;

    public static String XsdImportProcessor_SavingStructs;

    public static String XsdImportProcessor_type;

    public static String XsdImportProcessor_TypeUsed;

    public static String XsdImportProcessor_ValidatingXSD;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class is never instantiated; it only holds the static fields set during class
     * initialization.
     */
    private Messages() {
    }
}
