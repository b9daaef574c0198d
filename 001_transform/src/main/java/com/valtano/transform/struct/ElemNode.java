package com.valtano.transform.struct;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.utillog.Log;

/**
 * An element of a structure. This part holds the shared constants: property names, inherit-copy
 * masks, element flag bits, data format codes with their display labels, group types, element
 * types and text kinds.
 */
public class ElemNode extends RuntimeElemNodeImpl implements
    NamespaceHolderElem, MergeNode
{

    private static final Log _log = LoggerSupport.makeLogger();
    /**
     * The detail logger has its own name, ending in ".detail", so its level can be set apart from
     * _log.
     */
    private static final Log _logDetail = LoggerSupport
        .makeLogger("com.valtano.transform.struct.ElemNode.detail");

    public static final String INHERITS_IN_THIS_STRUCT = "inheritsInThisStruct";

    // Optional value used to temporary point to to a different set of children
    public static final String USE_CHILDREN_OF = "useChildrenOf";

    // This flag indicate whether additional members that were added to a
    // structure should be ignored in this structure.
    public static final String IGNORE_INHERITED_ADDITIONS = "ignoreInheritedAdditions";

    // Element dictionary attributes
    public static final String LONG_DESC = "longDesc";
    /**
     * These values are also written as plain literals in ELEM_PROPS and TEXT_ELEM_PROPS
     * ("purpose", "userNotes", "semantics"), so the constant and the literal spellings must stay
     * equal.
     */
    public static final String PURPOSE = "purpose";
    public static final String USER_NOTES = "userNotes";
    public static final String SEMANTICS = "semantics";
    public static final String COMMENTS = "comments";

    public static final String EXAMPLE_VALUE = "exampleValue";

    // Template anchor that relates to this element
    public static final String TEMPLATE_ANCHOR = "templateAnchor";

    // SavedOrigCopy is used with inheritance
    // to save a copy of the element before it is inherited
    // to a derived structure.
    public static final String SAVED_ORIG_COPY = "savedOrigCopy";

    // This is used to save the original copy of the element
    // at the point where it is inherited from another rule.
    public static final String SAVED_ORIG_COPY_AT_INHERITS_FROM = "savedOrigCopyAtInheritsFrom";

    // This list includes all the elements that "ElemNode should understand"
    public static final String ELEM_PROPS[] = { "name", "description", "occurMinTimes",
        "occurMaxTimes", "minSize", "maxSize", "startOffset", "column", "inheritsFrom",
        "inheritsFromCopyRule", USE_CHILDREN_OF, "repHandlerStruct", IGNORE_INHERITED_ADDITIONS,
        "visible", "groupType", "elemType", "dataType", "dataFormat", LONG_DESC, "purpose",
        "userNotes", "semantics", "sequenceId", "decimalPositions", COMMENTS, "ediSyntaxRules",
        "ediElemType", "ediElemRef", "delimInitiator", "delimTerminator", "delimIncludeInitiator",
        "delimIncludeTerminator", "delimRelease", EXAMPLE_VALUE, TEMPLATE_ANCHOR, "xpathName",

        // Avro
        "avroName", "avroNamespace", "avroJavaClass" };

    // These are the names of elements whose value is contained in a text
    // element.
    public static final String TEXT_ELEM_PROPS[] = { "description", LONG_DESC, "purpose",
        "userNotes", "semantics", COMMENTS, "ediSyntaxRules", EXAMPLE_VALUE };

    /**
     * True only for an exact, case-sensitive match with an entry of TEXT_ELEM_PROPS. A null prop
     * gives false, since equals(null) is false. The loop relies on the array holding no null
     * entries. Each text property also appears in ELEM_PROPS.
     */
    public static boolean isTextElemProp(String prop)
    {
        for (String propCheck : TEXT_ELEM_PROPS)
        {
            if (propCheck.equals(prop))
                return true;
        }

        return false;
    }

    public static final String OCCUR_TEXT = "occurText";

    public static final String SIZE_TEXT = "sizeText";

    // Pointer to the structure that contains this element
    protected StructNode _structNode;

    // See above under public access for an explanation
    protected ElemNode _savedOrigCopy;

    // See above under public access for an explanation
    protected ElemNode _savedOrigCopyAtInheritsFrom;

    // Stored copy of the derived values for this element
    protected ElemNode _savedDerivedCopy;

    /**
     * Sits on bit 16, well above the five copy bits, so it never equals any mix of them. The
     * largest mix, INHERIT_COPY_ALL, is 31, and ANDing this value with any copy mask gives 0.
     */
    public static final int INHERIT_COPY_NOT_APPLICABLE = 65536;

    // Inherit:
    public static final int INHERIT_COPY_NONE = 0;
    /**
     * Each copy choice is its own power of two, so choices combine with | and are tested with &. A
     * new choice needs the next free bit, 32, and must stay below INHERIT_COPY_NOT_APPLICABLE.
     */
    public static final int INHERIT_COPY_NAME = 1;
    public static final int INHERIT_COPY_OCCURS = 2;
    public static final int INHERIT_COPY_SEQUENCEID = 4;
    public static final int INHERIT_COPY_DESCRIPTION = 8;
    public static final int INHERIT_COPY_THE_REST = 16;

    /**
     * 1 | 2 | 4 | 8 | 16 = 31, every copy bit set.
     */
    public static final int INHERIT_COPY_ALL = INHERIT_COPY_NAME | INHERIT_COPY_OCCURS
        | INHERIT_COPY_SEQUENCEID | INHERIT_COPY_DESCRIPTION | INHERIT_COPY_THE_REST;

    /**
     * 4 | 8 | 16 = 28, with the name and occurs bits clear.
     */
    public static final int INHERIT_COPY_ALL_EXCEPT_OCCURS_AND_NAME =
        INHERIT_COPY_SEQUENCEID | INHERIT_COPY_DESCRIPTION | INHERIT_COPY_THE_REST;

    /**
     * 8 | 16 = 24.
     */
    public static final int INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_SEQUENCEID =
        INHERIT_COPY_DESCRIPTION | INHERIT_COPY_THE_REST;

    /**
     * 8 | 16 | 1 = 25. Unlike the masks around it, this one keeps the name bit.
     */
    public static final int INHERIT_COPY_ALL_EXCEPT_OCCURS_AND_SEQUENCEID =
        INHERIT_COPY_DESCRIPTION | INHERIT_COPY_THE_REST | INHERIT_COPY_NAME;

    /**
     * Only bit 16, so this mask equals INHERIT_COPY_THE_REST itself.
     */
    public static final int INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID =
        INHERIT_COPY_THE_REST;

    /**
     * Display labels for the copy choices, matched by name to the masks above: NNONE to
     * INHERIT_COPY_NONE, NALL to INHERIT_COPY_ALL, and so on. A new mask needs a matching label.
     */
    public static final String INHERIT_COPY_NNONE = Messages.ElemNode_UseOnlyChildren;

    public static final String INHERIT_COPY_NALL = Messages.ElemNode_UseEverything;

    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_NAME =
        Messages.ElemNode_UseAllExceptNameOccurs;

    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_SEQUENCEID =
        Messages.ElemNode_UseAllExceptNameOccursSeqid;

    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_SEQUENCEID =
        Messages.ElemNode_UseAllExceptOccursSeqId;

    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID =
        Messages.ElemNode_UseAllExceptNameDescOccursSeqid;

    // Use these when accessing the elemflags
    protected static final int FLAG_INHERITS_IN_THIS_STRUCT = 0x01;

    /**
     * Each flag is a separate bit of _elemflags, from 0x01 through 0x20, so several can be set at
     * once. A new flag takes 0x40.
     */
    protected static final int FLAG_NEED_INHERIT_INIT = 0x02;

    // This flag indicate whether additional members that were added to a
    // structure should be ignored in this structure.
    protected static final int FLAG_IGNORE_INHERITED_ADDITIONS = 0x04;

    protected static final int FLAG_DIFFERENT_FROM_INHERITED = 0x08;

    // used when modifying elems at inheritsFrom time
    protected static final int FLAG_DIFFERENT_FROM_INHERITED_AT_INHERITS_FROM = 0x10;

    protected static final int FLAG_ELEM_LAST_PERM = 0x020;

    // Flag bits see above
    private int _elemflags;

    // This is the most recent (if any) elem that this one used for
    // inheritance.
    protected ElemNode _recursiveInheritElem;

    // Incarnation of the rule from whence this element was inherited.
    protected int _inheritsFromIncarnation;

    // Timestamp of the rule from whence this element was inherited.
    protected long _inheritsFromTimestamp;

    // Number of members that are different from the ones we
    // inherit from.
    protected int _differentFromInheritedCount;

    // Data Format

    // *** General ***

    public static final int DF_DEFAULT = 0;

    // *** Ints ***

    public static final int DF_INT_BINARY = 100;
    /**
     * Data format codes are mostly grouped by hundreds: 1xx integers, 2xx decimals, 3xx dates, 4xx
     * times, 5xx strings, 6xx date-times and 7xx durations. The exceptions noted below mean the
     * hundreds digit alone does not give the kind. Every code must stay distinct from the others,
     * except the FIRST/LAST bounds.
     */
    public static final int DF_INT_CHARACTER = 101;

    public static final int DF_INT_BINARY_LITTLE = 102;

    public static final int DF_INT_BINARY_BIG = 103;

    // *** Strings ***

    public static final int DF_STRING_BASE64 = 501;
    public static final int DF_STRING_HEX = 502;

    // Null terminated string
    public static final int DF_STRING_NULL_TERM = 503;

    // *** Decimal ***

    public static final int DF_DEC_PACKED = 200;
    public static final int DF_DEC_ZONED = 201;
    public static final int DF_DEC_PACKED_SIGNED = 202;

    public static final int DF_DEC_ZONED_LEADING = 203;
    public static final int DF_DEC_ZONED_LEADING_SEP = 204;
    public static final int DF_DEC_ZONED_TRAILING_SEP = 205;

    public static final int DF_DEC_BWZ = 206;
    public static final int DF_DEC_ZONED_BWZ = 207;
    public static final int DF_DEC_ZONED_LEADING_BWZ = 208;
    public static final int DF_DEC_ZONED_LEADING_SEP_BWZ = 209;
    public static final int DF_DEC_ZONED_TRAILING_SEP_BWZ = 210;

    public static final int DF_DEC_NCPDP_DOLLAR = 211;

    public static final int DF_DEC_SAP_IDOC = 212;
    /**
     * This integer format is numbered inside the decimal block, next to its decimal partner at
     * 212.
     */
    public static final int DF_INT_SAP_IDOC = 213;

    // Used for AVRO
    public static final int DF_DEC_AVRO_BYTES = 214;
    /**
     * 214 and 215 are decimal formats too, continuing the 2xx block.
     */
    public static final int DF_DEC_AVRO_FIXED = 215;

    // *** Dates ***
    public static final int DF_DATE_CCYYMMDD = 301;
    public static final int DF_DATE_YYMMDD = 302;
    public static final int DF_DATE_DDMMYY = 303;
    public static final int DF_DATE_MMDDYY = 304;
    public static final int DF_DATE_DDMMCCYY = 305;
    public static final int DF_DATE_CCYY_MM = 306;
    public static final int DF_DATE_CCYY = 307;

    public static final int DF_DATE_CC = 320;
    public static final int DF_DATE_CCYYS = 321;
    public static final int DF_DATE_CCYYQ = 322;
    public static final int DF_DATE_CCYYMM = 323;
    public static final int DF_DATE_CCYYMMM = 324;
    public static final int DF_DATE_CCYYMMB = 325;
    public static final int DF_DATE_CCYYMMA = 326;
    public static final int DF_DATE_CCYYMMW = 327;
    public static final int DF_DATE_CCYYWW = 328;

    public static final int DF_DATE_YY = 330;
    public static final int DF_DATE_YYS = 331;

    public static final int DF_DATE_YYMM = 332;
    public static final int DF_DATE_YYMMA = 333;
    public static final int DF_DATE_YYMMMDD = 334;
    public static final int DF_DATE_YYWW = 335;
    public static final int DF_DATE_YYWWD = 336;
    public static final int DF_DATE_YYDDD = 337;
    public static final int DF_DATE_YDDD = 338;

    public static final int DF_DATE_MM = 340;
    public static final int DF_DATE_MMM = 341;

    public static final int DF_DATE_MMYY = 342;
    public static final int DF_DATE_MMMCCYY = 343;

    public static final int DF_DATE_MMDDCCYY = 345;
    public static final int DF_DATE_MMDD = 346;

    public static final int DF_DATE_WW = 350;

    public static final int DF_DATE_DD = 360;
    public static final int DF_DATE_DDD = 361;

    // Times
    public static final int DF_TIME_FIRST = 401;
    /**
     * DF_TIME_FIRST and this code share 401. Together with DF_TIME_LAST they bracket 401..499, so
     * a range test also covers any time format later added below 500.
     */
    public static final int DF_TIME_HHMM = 401;
    public static final int DF_TIME_HHMMSSDD = 402;
    public static final int DF_TIME_HHMMSS = 403;
    public static final int DF_TIME_MMMMSS = 404;

    /**
     * A bound, not an assigned format. The time codes in use end at 404.
     */
    public static final int DF_TIME_LAST = 499;

    // Date Time
    public static final int DF_DATETIME_CALENDAR = 308;
    /**
     * 308 and 309 are date-time formats numbered inside the 3xx date block. They lie below
     * DF_DATETIME_FIRST_SORT_OF, so a range test starting at 600 does not include them.
     */
    public static final int DF_DATETIME_TIMESTAMP = 309;

    /**
     * 600 itself is not assigned. The 6xx formats start at 602.
     */
    public static final int DF_DATETIME_FIRST_SORT_OF =
        600;

    public static final int DF_DATETIME_CCYYMMDDHHMM = 602;
    public static final int DF_DATETIME_CCYYMMDDTHHMM = 603;
    public static final int DF_DATETIME_CCYYMMDDHHMMSS = 604;
    public static final int DF_DATETIME_CCYYMMDDHHMMZHHMM = 605;
    public static final int DF_DATETIME_YYMMDDHHMM = 606;
    public static final int DF_DATETIME_YYMMDDHHMMSS = 607;
    public static final int DF_DATETIME_DDMMYYHHMM = 608;
    public static final int DF_DATETIME_DDMMCCYYHHMM = 609;
    public static final int DF_DATETIME_MMDDHHMM = 610;
    public static final int DF_DATETIME_DDHHMM = 611;

    // Durations
    public static final int DF_DURATION_ISO8601 = 701;

    public static final int DF_DURATION_YEAR = 702;
    public static final int DF_DURATION_6MONTH = 703;
    public static final int DF_DURATION_4MONTH = 704;
    public static final int DF_DURATION_3MONTH = 705;
    public static final int DF_DURATION_MONTH = 706;
    public static final int DF_DURATION_HALF_MONTH_ = 707;
    public static final int DF_DURATION_10DAY = 708;
    public static final int DF_DURATION_WEEK = 709;
    public static final int DF_DURATION_DAY = 710;
    public static final int DF_DURATION_HOUR = 711;
    public static final int DF_DURATION_MINUTE = 712;
    public static final int DF_DURATION_SECOND = 713;

    /**
     * Display labels matched by name to the DF_ codes above, for example DF_NINT_CHARACTER to
     * DF_INT_CHARACTER. The text comes from Messages.
     */
    public static final String DF_NDEFAULT = Messages.ElemNode_Default;

    // *** Numeric ***
    public static final String DF_NINT_CHARACTER = Messages.ElemNode_Character;

    public static final String DF_NINT_BINARY_LITTLE = Messages.ElemNode_LittleEndian;

    public static final String DF_NINT_BINARY_BIG = Messages.ElemNode_BigEndian;

    // *** Strings ***
    public static final String DF_NSTRING_BASE64 = Messages.ElemNode_Base64;
    public static final String DF_NSTRING_HEX = Messages.ElemNode_Hex;

    // Null terminated string
    public static final String DF_NSTRING_NULL_TERM = Messages.ElemNode_StringNullTerm;

    public static final String DF_NDEC_PACKED = Messages.ElemNode_PackedDecimal;
    public static final String DF_NDEC_PACKED_SIGNED = Messages.ElemNode_PackedDecimalSigned;
    public static final String DF_NDEC_ZONED = Messages.ElemNode_ZonedDecimal;
    public static final String DF_NDEC_ZONED_LEADING = Messages.ElemNode_ZonedDecimalLeading;
    public static final String DF_NDEC_ZONED_LEADING_SEP = Messages.ElemNode_ZonedDecimalLeadingSep;
    public static final String DF_NDEC_ZONED_TRAILING_SEP =
        Messages.ElemNode_ZonedDecimalTrailingSep;
    public static final String DF_NDEC_BWZ = Messages.ElemNode_3;
    public static final String DF_NDEC_ZONED_BWZ = Messages.ElemNode_4;
    public static final String DF_NDEC_ZONED_LEADING_BWZ = Messages.ElemNode_5;
    public static final String DF_NDEC_ZONED_LEADING_SEP_BWZ = Messages.ElemNode_6;

    public static final String DF_NDEC_ZONED_TRAILING_SEP_BWZ = Messages.ElemNode_7;

    public static final String DF_NDEC_NCPDP_DOLLAR = Messages.ElemNode_9;

    public static final String DF_NDEC_SAP_IDOC = Messages.ElemNode_SapDecimal;
    public static final String DF_NINT_SAP_IDOC = Messages.ElemNode_SapInteger;

    // Used for AVRO
    public static final String DF_NDEC_AVRO_BYTES = Messages.ElemNode_AvroDecimalBytes;
    public static final String DF_NDEC_AVRO_FIXED = Messages.ElemNode_AvroDecimalFixed;

    public static final String DF_NFLOAT_IBM = Messages.ElemNode_FloatIBM;

    // *** Dates ***
    public static final String DF_NDATE_CCYYMMDD = Messages.ElemNode_DateCCYYMMDD;
    public static final String DF_NDATE_YYMMDD = Messages.ElemNode_DateYYMMDD;
    public static final String DF_NDATE_DDMMYY = Messages.ElemNode_DateDDMMYY;
    public static final String DF_NDATE_MMDDYY = Messages.ElemNode_DateMMDDYY;
    public static final String DF_NDATE_DDMMCCYY = Messages.ElemNode_DateDDMMCCYY;
    public static final String DF_NDATE_CCYY_MM = Messages.ElemNode_DateCCYYDashMM;
    public static final String DF_NDATE_CCYY = Messages.ElemNode_DateCCYY;

    public static final String DF_NDATE_CC = Messages.ElemNode_10;
    public static final String DF_NDATE_CCYYS = Messages.ElemNode_11;
    public static final String DF_NDATE_CCYYQ = Messages.ElemNode_12;
    public static final String DF_NDATE_CCYYMM = Messages.ElemNode_13;
    public static final String DF_NDATE_CCYYMMM = Messages.ElemNode_62;
    public static final String DF_NDATE_CCYYMMB = Messages.ElemNode_14;
    public static final String DF_NDATE_CCYYMMA = Messages.ElemNode_15;
    public static final String DF_NDATE_CCYYMMW = Messages.ElemNode_16;
    public static final String DF_NDATE_CCYYWW = Messages.ElemNode_17;

    public static final String DF_NDATE_YY = Messages.ElemNode_18;
    public static final String DF_NDATE_YYS = Messages.ElemNode_19;
    public static final String DF_NDATE_YYMM = Messages.ElemNode_20;
    public static final String DF_NDATE_YYMMA = Messages.ElemNode_21;
    public static final String DF_NDATE_YYMMMDD = Messages.ElemNode_22;
    public static final String DF_NDATE_YYWW = Messages.ElemNode_23;
    public static final String DF_NDATE_YYWWD = Messages.ElemNode_24;
    public static final String DF_NDATE_YYDDD = Messages.ElemNode_25;
    public static final String DF_NDATE_YDDD = Messages.ElemNode_63;

    public static final String DF_NDATE_MM = Messages.ElemNode_26;
    public static final String DF_NDATE_MMM = Messages.ElemNode_64;
    public static final String DF_NDATE_MMYY = Messages.ElemNode_27;
    public static final String DF_NDATE_MMMCCYY = Messages.ElemNode_28;

    public static final String DF_NDATE_MMDDCCYY = Messages.ElemNode_30;
    public static final String DF_NDATE_MMDD = Messages.ElemNode_31;

    public static final String DF_NDATE_WW = Messages.ElemNode_32;

    public static final String DF_NDATE_DD = Messages.ElemNode_33;
    public static final String DF_NDATE_DDD = Messages.ElemNode_34;

    // Times
    public static final String DF_NTIME_HHMM = Messages.ElemNode_TimeHHMM;
    public static final String DF_NTIME_HHMMSSDD = Messages.ElemNode_TimeHHMMSSDD;
    public static final String DF_NTIME_HHMMSS = Messages.ElemNode_35;
    public static final String DF_NTIME_MMMMSS = Messages.ElemNode_36;

    public static final String DF_NDATETIME_CALENDAR = Messages.ElemNode_DateCalendar;

    public static final String DF_NDATETIME_TIMESTAMP = Messages.ElemNode_DateTimestamp;

    public static final String DF_NDATETIME_CCYYMMDDHHMM = Messages.ElemNode_39;
    public static final String DF_NDATETIME_CCYYMMDDTHHMM = Messages.ElemNode_40;
    public static final String DF_NDATETIME_CCYYMMDDHHMMSS = Messages.ElemNode_41;
    public static final String DF_NDATETIME_CCYYMMDDHHMMZHHMM = Messages.ElemNode_42;
    public static final String DF_NDATETIME_YYMMDDHHMM = Messages.ElemNode_43;
    public static final String DF_NDATETIME_YYMMDDHHMMSS = Messages.ElemNode_44;
    public static final String DF_NDATETIME_DDMMYYHHMM = Messages.ElemNode_45;
    public static final String DF_NDATETIME_DDMMCCYYHHMM = Messages.ElemNode_46;
    public static final String DF_NDATETIME_MMDDHHMM = Messages.ElemNode_47;
    public static final String DF_NDATETIME_DDHHMM = Messages.ElemNode_48;

    // Durations

    public static final String DF_NDURATION_ISO8601 = Messages.ElemNode_49;

    public static final String DF_NDURATION_YEAR = Messages.ElemNode_50;
    public static final String DF_NDURATION_6MONTH = Messages.ElemNode_51;
    public static final String DF_NDURATION_4MONTH = Messages.ElemNode_52;
    public static final String DF_NDURATION_3MONTH = Messages.ElemNode_53;
    public static final String DF_NDURATION_MONTH = Messages.ElemNode_54;
    public static final String DF_NDURATION_HALF_MONTH = Messages.ElemNode_55;
    public static final String DF_NDURATION_10DAY = Messages.ElemNode_56;
    public static final String DF_NDURATION_WEEK = Messages.ElemNode_57;
    public static final String DF_NDURATION_DAY = Messages.ElemNode_58;
    public static final String DF_NDURATION_HOUR = Messages.ElemNode_59;
    public static final String DF_NDURATION_MINUTE = Messages.ElemNode_60;
    public static final String DF_NDURATION_SECOND = Messages.ElemNode_61;

    // Group type

    public static final int GROUP_NONE = 0;
    /**
     * Group types run from 0 to 3, with GROUP_NONE as 0.
     */
    public static final int GROUP_SEQUENCE = 1;
    public static final int GROUP_CHOICE = 2;
    public static final int GROUP_ALL = 3;

    /**
     * Display labels matched by name to the group type codes above.
     */
    public static final String GROUP_NNONE = Messages.ElemNode_None;
    public static final String GROUP_NSEQUENCE = Messages.ElemNode_Sequence;
    public static final String GROUP_NCHOICE = Messages.ElemNode_Choice;
    public static final String GROUP_NALL = Messages.ElemNode_All;

    public static final String GROUP_AVALUES = "GroupValues";

    // Element Type

    public static final String ELEM_ATTR_HEADER = "Attributes";

    /**
     * Element type codes. 2 is not assigned, so the codes are not contiguous and cannot index an
     * array by position without a gap.
     */
    public static final int ELEM_STANDARD = 0;
    public static final int ELEM_ATTRIBUTE = 1;
    public static final int ELEM_PROCESSING_INSTRUCTION = 3;
    public static final int ELEM_TEXT = 4;
    public static final int ELEM_VALUE = 5;
    public static final int ELEM_ANY = 6;
    public static final int ELEM_ANY_NAME = 7;

    /**
     * Display labels matched by name to the element type codes above.
     */
    public static final String ELEM_NSTANDARD = Messages.ElemNode_Standard;
    public static final String ELEM_NATTRIBUTE = Messages.ElemNode_XmlAttribute;
    public static final String ELEM_NPROCESSING_INSTRUCTION = Messages.ElemNode_XmlProcInstr;
    public static final String ELEM_NTEXT = Messages.ElemNode_XmlText;
    public static final String ELEM_NVALUE = Messages.ElemNode_Value;
    public static final String ELEM_NANY = Messages.ElemNode_Any;
    public static final String ELEM_NANY_NAME = Messages.ElemNode_AnyName;

    // Text kinds
    public static final int TEXT_LONG_DESC = 0;
    /**
     * Text kinds run contiguously from 0 to 5.
     */
    public static final int TEXT_PURPOSE = 1;
    public static final int TEXT_SEMANTICS = 2;
    public static final int TEXT_COMMENTS = 3;
    public static final int TEXT_USER = 4;
    public static final int TEXT_EXAMPLE = 5;

    /**
     * TEXT_FIRST and TEXT_LAST bound the text kinds, inclusive. A kind added after TEXT_EXAMPLE
     * needs TEXT_LAST moved to it.
     */
    public static final int TEXT_FIRST = TEXT_LONG_DESC;
    public static final int TEXT_LAST = TEXT_EXAMPLE;
}
