/*
 * Holds localized display strings for this package as public static fields that the Eclipse NLS
 * mechanism fills in. When the class is first initialized, the static block passes BUNDLE_NAME and
 * this class to NLS.initializeMessages, which loads the matching properties file, trying
 * locale-specific variants before the base file. Each field receives the entry whose key equals
 * the field's exact name. Callers simply read fields such as Messages.ElemNode_Name, and reading
 * any field triggers class initialization, so the values are in place before the first read. Field
 * names carry prefixes such as ElemNode_, RepTypeNode_, StructNodeImpl_, StructReader_ and
 * StructRecordSizeCalculator_, and each full name is also the bundle key.
 */
package com.valtano.transform.struct;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
  /**
   * Base name of the resource bundle, resolved through the class loader as
   * com/valtano/transform/struct/messages.properties, with locale suffixes such as _de tried
   * before the base file; renaming either the file or this string leaves every field below without
   * its loaded text.
   */
  private static final String BUNDLE_NAME = "com.valtano.transform.struct.messages"; //$NON-NLS-1$

  /**
   * Each field must stay public, static and non-final, because NLS assigns it by reflection while
   * the class loads, and a final field could not receive the loaded text.
   */
  public static String ElemNode_0;

  public static String ElemNode_1;

  /**
   * Declaration order does not matter for loading because keys are matched by name; ElemNode_10
   * sits before ElemNode_2 only through string ordering, and moving fields around changes nothing
   * at run time.
   */
  public static String ElemNode_10;

  public static String ElemNode_11;

  public static String ElemNode_12;

  public static String ElemNode_13;

  public static String ElemNode_14;

  public static String ElemNode_15;

  public static String ElemNode_16;

  public static String ElemNode_17;

  public static String ElemNode_18;

  public static String ElemNode_19;

  public static String ElemNode_2;

  public static String ElemNode_20;

  public static String ElemNode_21;

  public static String ElemNode_22;

  public static String ElemNode_23;

  public static String ElemNode_24;

  public static String ElemNode_25;

  public static String ElemNode_26;

  public static String ElemNode_27;

  public static String ElemNode_28;

  public static String ElemNode_3;

  public static String ElemNode_30;

  public static String ElemNode_31;

  public static String ElemNode_32;

  public static String ElemNode_33;

  public static String ElemNode_34;

  public static String ElemNode_35;

  public static String ElemNode_36;

  public static String ElemNode_37;

  public static String ElemNode_39;

  public static String ElemNode_4;

  public static String ElemNode_40;

  public static String ElemNode_41;

  public static String ElemNode_42;

  public static String ElemNode_43;

  public static String ElemNode_44;

  public static String ElemNode_45;

  public static String ElemNode_46;

  public static String ElemNode_47;

  public static String ElemNode_48;

  public static String ElemNode_49;

  public static String ElemNode_5;

  public static String ElemNode_50;

  public static String ElemNode_51;

  public static String ElemNode_52;

  public static String ElemNode_53;

  public static String ElemNode_54;

  public static String ElemNode_55;

  public static String ElemNode_56;

  public static String ElemNode_57;

  public static String ElemNode_58;

  public static String ElemNode_59;

  public static String ElemNode_6;

  public static String ElemNode_60;

  public static String ElemNode_61;

  public static String ElemNode_62;

  public static String ElemNode_63;

  public static String ElemNode_64;

  public static String ElemNode_7;

  public static String ElemNode_8;

  public static String ElemNode_9;

  /**
   * Named keys follow the numbered ones; renaming a field without renaming its key in the
   * properties file leaves the field holding the NLS missing-message text, which names the key and
   * bundle, rather than null.
   */
  public static String ElemNode_All;

  public static String ElemNode_Any;

  public static String ElemNode_AnyName;

  public static String ElemNode_AvroDecimalBytes;

  public static String ElemNode_AvroDecimalFixed;

  public static String ElemNode_IgnoreInheritedAdditions;

  public static String ElemNode_IgnoreInheritedAdditionsElems;

  public static String ElemNode_Base64;

  public static String ElemNode_BigEndian;

  /**
   * Keys mix case after the prefix, as in ElemNode_cannotBePastedHere next to
   * ElemNode_CantRenameElemInChild; matching against the properties file is case-sensitive, so the
   * exact spelling must be kept on both sides.
   */
  public static String ElemNode_cannotBePastedHere;

  public static String ElemNode_CannotSetToUseChildrenOfYourself;

  public static String ElemNode_CantRenameElemInChild;

  public static String ElemNode_CantSetInheritanceElemHasChildren;

  public static String ElemNode_Character;

  public static String ElemNode_Choice;

  public static String ElemNode_Emit;

  public static String ElemNode_EmitDesc;

  public static String ElemNode_CodeValuePart;

  public static String ElemNode_Column;

  public static String ElemNode_Comments;

  public static String ElemNode_Composite;

  public static String ElemNode_DashUnbounded;

  public static String ElemNode_DataFormat;

  public static String ElemNode_DataType;

  /**
   * If an entry carries {0}-style arguments, the field holds only the raw text and the caller must
   * format it, for example with NLS.bind(field, value); nothing in this class fills arguments in.
   */
  public static String ElemNode_DateCalendar;

  public static String ElemNode_DateCCYYDashMM;

  public static String ElemNode_DateCCYY;

  public static String ElemNode_DateCCYYMMDD;

  public static String ElemNode_DateDDMMCCYY;

  public static String ElemNode_DateDDMMYY;

  public static String ElemNode_DateMMDDYY;

  public static String ElemNode_DateTimestamp;

  public static String ElemNode_DateYYMMDD;

  public static String ElemNode_DecimalPosition;

  public static String ElemNode_Default;

  public static String ElemNode_DefaultValue;

  public static String ElemNode_DeletedStruct;

  public static String ElemNode_DelimIncludeInit;

  public static String ElemNode_DelimIncludeTerm;

  public static String ElemNode_DelimInitiator;

  public static String ElemNode_DelimInitTerm;

  public static String ElemNode_DelimRelease;

  public static String ElemNode_DelimTerminator;

  public static String ElemNode_Description;

  public static String ElemNode_DropPasteStruct;

  public static String ElemNode_EdiElementRef;

  public static String ElemNode_EdiElementType;

  public static String ElemNode_EdiElemRef;

  public static String ElemNode_EdiElemType;

  public static String ElemNode_EdiSyntaxRules;

  public static String ElemNode_Element;

  public static String ElemNode_ElemType;

  public static String ElemNode_ErrorSettingInheritance;

  public static String ElemNode_ErrorExpanding;

  public static String ElemNode_Example;

  public static String ElemNode_Expression;

  public static String ElemNode_FieldName;

  public static String ElemNode_FirstCharacter;

  public static String ElemNode_FloatIBM;

  public static String ElemNode_GroupType;

  public static String ElemNode_GroupTypeElemType;

  public static String ElemNode_Hex;

  public static String ElemNode_IllegalCharacter;

  public static String ElemNode_InheritCopyRule;

  public static String ElemNode_InheritedElem;

  public static String ElemNode_InheritedElemNl;

  public static String ElemNode_InheritsFrom;

  public static String ElemNode_IODatabase;

  public static String ElemNode_IODesc;

  public static String ElemNode_IsNullable;

  public static String ElemNode_IsVisible;

  public static String ElemNode_LittleEndian;

  public static String ElemNode_LongDesc;

  public static String ElemNode_Loop;

  public static String ElemNode_LoopColon;

  public static String ElemNode_LoopDesc;

  public static String ElemNode_LoopOptional;

  public static String ElemNode_LoopUnbounded;

  public static String ElemNode_LoopZero;

  public static String ElemNode_Mandatory;

  public static String ElemNode_MaxSize;

  public static String ElemNode_MinMaxSize;

  public static String ElemNode_MinSize;

  public static String ElemNode_mustBeLetter;

  public static String ElemNode_Name;

  public static String ElemNode_NamespaceURI;

  public static String ElemNode_NamespaceUriNotFoundInNamespaceContainer;

  public static String ElemNode_NodeColon;

  public static String ElemNode_None;

  public static String ElemNode_NotCopied;

  public static String ElemNode_NsCheckNoRep;

  public static String ElemNode_Null;

  public static String ElemNode_Nullable;

  public static String ElemNode_NullDesc;

  public static String ElemNode_OccurMaxTimes;

  public static String ElemNode_OccurMinTimes;

  public static String ElemNode_OnDefaultValue;

  public static String ElemNode_OnTemplateAnchor;

  public static String ElemNode_Optional;

  public static String ElemNode_IsPresent;

  public static String ElemNode_IsPresentDesc;

  public static String ElemNode_OtherCompareValues;

  public static String ElemNode_Overridden;

  public static String ElemNode_PackedDecimal;

  public static String ElemNode_PackedDecimalSigned;

  public static String ElemNode_Purpose;

  public static String ElemNode_Reason;

  public static String ElemNode_RepHandlerStruct;

  public static String ElemNode_RequiresNamespaceContainer;

  public static String ElemNode_SapDecimal;

  public static String ElemNode_SapInteger;

  public static String ElemNode_Segment;

  public static String ElemNode_Semantics;

  public static String ElemNode_Sequence;

  public static String ElemNode_SequenceId;

  public static String ElemNode_SourceNodeNamespaceUri;

  public static String ElemNode_SpaceExpr;

  public static String ElemNode_Standard;

  /**
   * ElemNode_StartOffset and ElemNode_StatrtOffset are two separate keys; each is looked up by its
   * own exact spelling, so editing the text of one leaves the other unchanged.
   */
  public static String ElemNode_StartOffset;

  public static String ElemNode_StatrtOffset;

  public static String ElemNode_StringNullTerm;

  public static String ElemNode_StructValidationResults;

  public static String ElemNode_TemplateAnchor;

  public static String ElemNode_ThisElem;

  public static String ElemNode_TimeHHMM;

  public static String ElemNode_TimeHHMMSSDD;

  public static String ElemNode_to;

  public static String ElemNode_Transaction;

  public static String ElemNode_TypeFormatDecimal;

  public static String ElemNode_Unbounded;

  public static String ElemNode_UriThatWasReplaced;

  public static String ElemNode_UseAllExceptNameDescOccursSeqid;

  public static String ElemNode_UseAllExceptNameOccurs;

  public static String ElemNode_UseAllExceptNameOccursSeqid;

  public static String ElemNode_UseAllExceptOccursSeqId;

  public static String ElemNode_UseEverything;

  public static String ElemNode_UseOnlyChildren;

  public static String ElemNode_UserNotes;

  public static String ElemNode_Util;

  public static String ElemNode_UtilDesc;

  public static String ElemNode_Validate;

  public static String ElemNode_ValidatingInheritance;

  public static String ElemNode_ValidationDesc;

  public static String ElemNode_Value;

  public static String ElemNode_ValueDesc;

  public static String ElemNode_Visible;

  public static String ElemNode_XmlAttribute;

  public static String ElemNode_XmlComment;

  public static String ElemNode_XmlProcInstr;

  public static String ElemNode_XmlText;

  public static String ElemNode_XPathName;

  public static String ElemNode_ZonedDecimal;

  public static String ElemNode_ZonedDecimalLeading;

  public static String ElemNode_ZonedDecimalLeadingSep;

  public static String ElemNode_ZonedDecimalTrailingSep;

  /**
   * Keys from here on use other prefixes but are loaded from the same bundle in the same pass, so
   * they share one properties file with the ElemNode entries.
   */
  public static String RepTypeNode_ErrorsInShowing;

  public static String RepTypeNode_Rep;

  /**
   * StructNodeImpl_to and ElemNode_to are distinct fields despite the shared suffix; the prefix is
   * part of the key, so each needs its own line in the properties file.
   */
  public static String StructNodeImpl_CannotPasteToTree;

  public static String StructNodeImpl_ErrorMovingOrCopying;

  public static String StructNodeImpl_OnlyStructElems;

  public static String StructNodeImpl_StructElemCannotBePaste;

  public static String StructNodeImpl_Structure;

  public static String StructNodeImpl_StructValResults;

  public static String StructNodeImpl_to;

  public static String StructNodeImpl_Validating;

  /**
   * These fields are shared static state, so any code that assigned one would replace the loaded
   * text for every caller in the process.
   */
  public static String StructReader_AlreadyRoot;

  public static String StructReader_Property;

  public static String StructReader_value;

  /**
   * Adding a message means declaring a field here and adding a line with the identical key to the
   * properties file; the static initializer then fills it with no further registration.
   */
  public static String StructRecordSizeCalculator_NullStructNode;

  public static String StructRecordSizeCalculator_NullElement;

  public static String StructRecordSizeCalculator_UnboundedElement;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * The private constructor keeps the class from being instantiated; it only holds static fields,
   * and NLS.initializeMessages works on the Class object rather than on an instance.
   */
  private Messages()
  {
  }
}
