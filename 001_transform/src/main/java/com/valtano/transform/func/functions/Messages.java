/*
 * Holds the user-facing strings of the function nodes as public static fields, filled by Eclipse
 * NLS from a properties bundle when the class first loads. Each field name is the key looked up in
 * the bundle, so renaming a field means renaming its key as well. The class is never instantiated;
 * callers read the fields directly, as the loop, Java and date-parsing nodes do for property
 * labels and display text.
 */
package com.valtano.transform.func.functions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
  /**
   * NLS resolves this base name to the messages properties files in this package, with
   * locale-specific variants chosen by the running locale.
   */
  private static final String BUNDLE_NAME = "com.valtano.transform.func.functions.messages"; //$NON-NLS-1$

  /**
   * NLS assigns these fields by reflection, so they must stay public, static and non-final; a
   * field with no matching key gets NLS's missing-message text instead of null. Numbered keys such
   * as these say nothing through their names, so check the bundle text before reusing one.
   */
  public static String AddToDateTimeNode_0;
  public static String AddToDateTimeNode_1;
  public static String AddToDateTimeNode_2;
  public static String AddToDateTimeNode_3;
  public static String AddToDateTimeNode_4;
  public static String AddToDateTimeNode_5;
  public static String AddToDateTimeNode_6;
  public static String AddToDateTimeNode_7;
  public static String AddToDateTimeNode_8;
  public static String AddToDateTimeNode_9;
  public static String AgConcatNode_DropPasteMapElemsHere;
  public static String AgNumericNode_DropPasteMapElemsHere;
  public static String AnyConcatNode_DropPasteMapElemsHere;
  public static String ChoiceValueNode_Value;
  public static String ConcatNode_1;
  public static String ConcatNode_2;
  public static String ConcatNode_DropPasteMapElemsHere;
  public static String ConstIfBlankNode_UseConstValue;
  public static String ConstIfBlankNode_UseDefaultValue;
  public static String ConstNode_DataType;
  public static String ConstNode_DataTypeDesc;
  public static String ConstNode_Description;
  public static String ConstNode_Null;
  public static String ConstNode_NullDesc;
  public static String ConstNode_SpecifyConstValue;
  public static String ConstNode_Value;
  public static String ConstNode_ValueOfConstant;
  public static String DatabaseColumnNode_SpecifyColumn;
  public static String DatabaseFunctionNode_Function;
  public static String DatabaseInsertNode_Table;
  public static String DatabaseJoinNode_Inner;
  public static String DatabaseJoinNode_JoinType;
  public static String DatabaseJoinNode_LeftOuter;
  public static String DatabaseJoinNode_RightOuter;
  public static String DatabaseJoinNode_WhereString;
  public static String DatabaseLookupNode_Column;
  public static String DatabaseLookupNode_LookupCache;
  public static String DatabaseLookupNode_SpecifyColumn;
  public static String DatabaseLookupNode_Returning;
  public static String DatabaseSelectNode_QueryString;
  public static String DatabaseSelectNode_SpecifyQueryWhereString;
  public static String DatabaseSelectNode_WhereString;
  public static String ExecuteMapNode_Map;
  /**
   * ExtractFromDateTime_0 and ExtractFromDateTimeNode_0 are separate keys with separate bundle
   * entries.
   */
  public static String ExtractFromDateTime_0;
  public static String ExtractFromDateTimeNode_0;
  public static String ExtractFromDateTimeNode_1;
  public static String ExtractFromDateTimeNode_10;
  public static String ExtractFromDateTimeNode_11;
  public static String ExtractFromDateTimeNode_12;
  public static String ExtractFromDateTimeNode_13;
  public static String ExtractFromDateTimeNode_14;
  public static String ExtractFromDateTimeNode_2;
  public static String ExtractFromDateTimeNode_3;
  public static String ExtractFromDateTimeNode_4;
  public static String ExtractFromDateTimeNode_5;
  public static String ExtractFromDateTimeNode_6;
  public static String ExtractFromDateTimeNode_7;
  public static String ExtractFromDateTimeNode_8;
  public static String ExtractFromDateTimeNode_9;
  public static String GetElemPropNode_ByteOffset;
  public static String GetElemPropNode_Level;
  public static String GetElemPropNode_Name;
  public static String GetElemPropNode_Prop;
  public static String GetElemPropNode_PropToGet;
  public static String GetPropNode_Prop;
  public static String GetPropNode_PropToGet;
  public static String GetSequenceFromLocalFileNode_0;
  public static String GetSequenceFromLocalFileNode_1;
  public static String GetSequenceFromLocalFileNode_2;
  public static String GetVariableNode_0;
  public static String GetVariableNode_1;
  public static String IoNode_Length;
  public static String IoNode_Offset;
  public static String IoNode_Property;
  public static String IoNode_Representation;
  public static String IoNode_Value;
  public static String IoReadUrlNode_URL;
  public static String IoWriteMessageNode_WriteContextProperties;
  public static String IoWriteUrlNode_URL;
  public static String IoWriteUrlNode_Append;
  public static String IoMessageNode_Endpoint;
  public static String IoMessageNode_Properties;
  public static String IterContextEnclosingNode_AddOutputMapElem;
  public static String IterContextNestedNode_AddLoopFunc;
  public static String IterFilterSingleIndexNode_0;
  public static String IterFilterSingleIndexNode_Index;
  public static String IterFilterSingleIndexNode_IndexOfElem;
  public static String IterFixedNode_Count;
  public static String IterFixedNode_DefaultTimes;
  public static String IterFixedNode_NumberOfTimes;
  public static String IterIndexNode_IndexInput;
  public static String IterIndexNode_IndexOuptut;
  public static String IterIndexNode_IndexType;
  public static String IterIndexNode_RefHandle;
  public static String IterNodeImpl_OnlyLoopingContextFuncAllowed;
  /**
   * IterSeqNode uses these three as display names for its distinct child element, emit-if-empty
   * and stream properties.
   */
  public static String IterSeqNode_DistinctChildElem;
  public static String IterSeqNode_EmitLoopIfEmpty;
  public static String IterSeqNode_Stream;
  /**
   * JavaNode uses ClassName and MethodName as display names and NameOfClass and NameOfMethod as
   * short descriptions. It uses Java as the prefix of its display text and SpecifyClassAndMethod
   * as the suffix shown when it needs attention.
   */
  public static String JavaNode_ClassName;
  public static String JavaNode_Java;
  public static String JavaNode_MethodName;
  public static String JavaNode_NameOfClass;
  public static String JavaNode_NameOfMethod;
  public static String JavaNode_SpecifyClassAndMethod;
  public static String MapPropNode_NameNotSpecified;
  public static String MapPropNode_Name;
  public static String MapPropNode_PropertyName;
  public static String MapPropNode_Value;
  public static String MapPropNode_ValueColonSpace;
  public static String MapPropNode_valueNotSpecified;
  public static String MapPropNode_ValueSpace;
  public static String MapValuesNode_AddValueMappingFunc;
  /**
   * ParseDateTimeNode uses _0 as the pattern property's short description and _1 as its display
   * name. It appends _2 to its name when no pattern is set.
   */
  public static String ParseDateTimeNode_0;
  public static String ParseDateTimeNode_1;
  public static String ParseDateTimeNode_2;
  public static String SetElemPropNode_ByteOffset;
  public static String SetElemPropNode_ByteSize;
  public static String SetElemPropNode_IterCount;
  public static String SetElemPropNode_Property;
  public static String SetElemPropNode_PropertyToSet;
  public static String ValidateReportNode_Error;
  public static String ValidateReportNode_ErrorNumber;
  public static String ValidateReportNode_Information;
  public static String ValidateReportNode_Message;
  public static String ValidateReportNode_Severity;
  public static String ValidateReportNode_SpecifyErrorMessageOrNumber;
  public static String ValidateReportNode_Warning;
  public static String ValueMappingNode_0;
  public static String ValueMappingNode_1;
  /**
   * Bundle keys are case-sensitive, so InputValue and inputValue, like OutputValue and
   * outputValue, are distinct entries.
   */
  public static String ValueMappingNode_InputValue;
  public static String ValueMappingNode_inputValue;
  public static String ValueMappingNode_inputValueNotSpecified;
  public static String ValueMappingNode_outputValue;
  public static String ValueMappingNode_outputValueNotSpecified;
  public static String ValueMappingNode_OutputValue;
  public static String ValueMappingNode_ValueExists;
  public static String VariableNode_0;
  public static String WriteURLDialog_urlNotValid;
  public static String XPathNode_12;
  public static String XPathNode_FuncNameArgs;
  public static String XPathNode_Length;
  public static String XPathNode_NameAndArgsXPath;
  public static String XPathNode_SpecifyXPathFunc;
  public static String XPathNode_Start;

  /**
   * Runs once at class initialization, so every field holds its bundle text before any caller can
   * read it.
   */
  static
  {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private so the class serves only as a holder for the static fields.
   */
  private Messages()
  {
  }
}
