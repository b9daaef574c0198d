package com.valtano.transform.struct;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import java.util.List;
import java.util.Map;

// ---------------------------------------------------------------------------
// ---------------------------------------------------------------------------
// public classes
// ---------------------------------------------------------------------------
// ---------------------------------------------------------------------------

public class ElemNode extends RuntimeElemNodeImpl
    implements NamespaceHolderElem, MergeNode
{
  // ---------------------------------------------------------------------------
  // constants
  // ---------------------------------------------------------------------------

  public static final String INHERIT_COPY_NNONE = Messages.ElemNode_UseOnlyChildren;

  /**
   * In INHERIT_COPY_RULE_TYPES this rule is 31, with all five low bits set, and each other rule is
   * 31 with bits cleared. 28 drops 1 and 2 (name, occurs), 25 drops 2 and 4 (occurs, sequence id),
   * 24 drops 1, 2 and 4, and 16 also drops 8 (description). The "only children" rule is 0.
   */
  public static final String INHERIT_COPY_NALL = Messages.ElemNode_UseEverything;

  public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_NAME = Messages.ElemNode_UseAllExceptNameOccurs;

  public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_SEQUENCEID = Messages.ElemNode_UseAllExceptNameOccursSeqid;

  public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_SEQUENCEID = Messages.ElemNode_UseAllExceptOccursSeqId;

  public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID = Messages.ElemNode_UseAllExceptNameDescOccursSeqid;

  public static final String DF_NDEFAULT = Messages.ElemNode_Default;

  // INT

  public static final String DF_NINT_CHARACTER = Messages.ElemNode_Character;

  public static final String DF_NINT_BINARY_LITTLE = Messages.ElemNode_LittleEndian;

  public static final String DF_NINT_BINARY_BIG = Messages.ElemNode_BigEndian;

  // STRING
  public static final String DF_NSTRING_BASE64 = Messages.ElemNode_Base64;

  public static final String DF_NSTRING_HEX = Messages.ElemNode_Hex;

  public static final String DF_NSTRING_NULL_TERM = Messages.ElemNode_StringNullTerm;

  // DEC

  public static final String DF_NDEC_PACKED = Messages.ElemNode_PackedDecimal;

  public static final String DF_NDEC_PACKED_SIGNED = Messages.ElemNode_PackedDecimalSigned;

  public static final String DF_NDEC_ZONED = Messages.ElemNode_ZonedDecimal;

  public static final String DF_NDEC_ZONED_LEADING = Messages.ElemNode_ZonedDecimalLeading;

  public static final String DF_NDEC_ZONED_LEADING_SEP = Messages.ElemNode_ZonedDecimalLeadingSep;

  public static final String DF_NDEC_ZONED_TRAILING_SEP = Messages.ElemNode_ZonedDecimalTrailingSep;

  public static final String DF_NDEC_BWZ = Messages.ElemNode_3;

  public static final String DF_NDEC_ZONED_BWZ = Messages.ElemNode_4;

  public static final String DF_NDEC_ZONED_LEADING_BWZ = Messages.ElemNode_5;

  public static final String DF_NDEC_ZONED_LEADING_SEP_BWZ = Messages.ElemNode_6;

  public static final String DF_NDEC_ZONED_TRAILING_SEP_BWZ = Messages.ElemNode_7;

  public static final String DF_NDEC_NCPDP_DOLLAR = Messages.ElemNode_9;

  public static final String DF_NDEC_SAP_IDOC = Messages.ElemNode_SapDecimal;

  public static final String DF_NINT_SAP_IDOC = Messages.ElemNode_SapInteger;

  public static final String DF_NDEC_AVRO_BYTES = Messages.ElemNode_AvroDecimalBytes;

  public static final String DF_NDEC_AVRO_FIXED = Messages.ElemNode_AvroDecimalFixed;

  // DATE
  public static final String DF_NDATE_CCYYMMDD = Messages.ElemNode_DateCCYYMMDD;

  public static final String DF_NDATE_YYMMDD = Messages.ElemNode_DateYYMMDD;

  public static final String DF_NDATE_DDMMYY = Messages.ElemNode_DateDDMMYY;

  public static final String DF_NDATE_MMDDYY = Messages.ElemNode_DateMMDDYY;

  public static final String DF_NDATE_DDMMCCYY = Messages.ElemNode_DateDDMMCCYY;

  public static final String DF_NDATE_CCYY_MM = Messages.ElemNode_DateCCYYDashMM;

  public static final String DF_NDATE_CCYY = Messages.ElemNode_DateCCYY;

  public static final String DF_NDATE_CC = Messages.ElemNode_10;

  public static final String GROUP_NNONE = Messages.ElemNode_None;

  public static final String GROUP_NSEQUENCE = Messages.ElemNode_Sequence;

  public static final String GROUP_NCHOICE = Messages.ElemNode_Choice;

  public static final String GROUP_NALL = Messages.ElemNode_All;

  public static final String ELEM_NSTANDARD = Messages.ElemNode_Standard;

  public static final String ELEM_NATTRIBUTE = Messages.ElemNode_XmlAttribute;

  public static final String ELEM_NPROCESSING_INSTRUCTION = Messages.ElemNode_XmlProcInstr;

  public static final String ELEM_NTEXT = Messages.ElemNode_XmlText;

  public static final String ELEM_NVALUE = Messages.ElemNode_Value;

  public static final String ELEM_NANY = Messages.ElemNode_Any;

  public static final String ELEM_NANY_NAME = Messages.ElemNode_AnyName;

  // Constants for text child types
  public static final String TEXT_NLONG_DESC = Messages.ElemNode_LongDesc;

  public static final String TEXT_NPURPOSE = Messages.ElemNode_Purpose;

  public static final String TEXT_NSEMANTICS = Messages.ElemNode_Semantics;

  public static final String TEXT_NCOMMENTS = Messages.ElemNode_Comments;

  public static final String TEXT_NUSER = Messages.ElemNode_UserNotes;

  public static final String TEXT_NEXAMPLE = Messages.ElemNode_Example;

  /**
   * Parallel to TEXT_DESCRIPTIONS: entry i here is the property whose display name is
   * TEXT_DESCRIPTIONS[i], so both arrays must keep the same length and order when a text kind is
   * added or moved.
   */
  public static final String TEXT_PROP_NAMES[] = new String[] { "longDesc",
      "purpose", "semantics", "comments", "userNotes", "exampleValue" };

  /**
   * Same order as TEXT_PROP_NAMES, six entries.
   */
  public static final String TEXT_DESCRIPTIONS[] = new String[] {
      TEXT_NLONG_DESC, TEXT_NPURPOSE, TEXT_NSEMANTICS, TEXT_NCOMMENTS,
      TEXT_NUSER, TEXT_NEXAMPLE };

  /**
   * Single bits (64, 128, 256, 512), so they can be OR-ed into one int and tested independently.
   */
  protected static final int FLAG_MAYBE_DIFFERENT_FROM_INHERITED = 64;

  protected static final int FLAG_INITIALLY_VALIDATED = 128;

  protected static final int FLAG_EXCLUDED = 256;

  protected static final int FLAG_CAN_USE_READ_ONLY = 512;

  protected String _textArray[];

  protected String _templateAnchor;

  protected ElemNode _inheritedElem;

  protected ElemNode _inheritedElemAtInheritsFrom;

  // Expressions

  public static final int ITER_EXPR = 0;

  public static final int VALIDATE_EXPR = 1;

  public static final int EMIT_EXPR = 2;

  public static final int ISPRESENT_EXPR = 3;

  public static final int NULL_EXPR = 4;

  public static final int IO_EXPR = 5;

  public static final int VALUE_EXPR = 6;

  public static final int UTIL_EXPR = 7;

  /**
   * Equal to the highest expression index, UTIL_EXPR, so there are LAST_EXPR + 1 = 8 kinds. A new
   * kind needs this raised with it.
   */
  public static final int LAST_EXPR = 7;

  // Don't include minus at the start
  public static final String VALID_NAME_START = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:_"; //$NON-NLS-1$

  public final static char[] VALID_NAME_START_CHARS = VALID_NAME_START
      .toCharArray();

  /**
   * Digits, '-' and '.' are allowed only after the first character, so "a-1.b" uses valid
   * characters while "-a" and "1a" fail at the start.
   */
  public final static char[] VALID_NAME_CHARS = (VALID_NAME_START + "0123456789-.")
      .toCharArray(); //$NON-NLS-1$

  // Characters not allowed in names, including space
  public static final String INVALID_NAME_CHARS = "!@#$%^&*()|\\'\";?/][{}~`+=><, ";

  /**
   * Made only of underscores, so any replacement drawn from it for a character of
   * INVALID_NAME_CHARS is '_' whatever its position.
   */
  public static final String REPLACE_NAME_CHARS = "_______________________________";

  public static final int EDI_ELEM_NONE = 0;

  public static final int EDI_ELEM_TRANSACTION = 1;

  public static final int EDI_ELEM_SEGMENT = 2;

  public static final int EDI_ELEM_COMPOSITE = 3;

  public static final int EDI_ELEM_LOOP = 4;

  public static final int EDI_ELEM_ELEM = 5;

  public static final int EDI_ELEM_PART = 6;

  public static final int EDI_ELEM_LOOP_OPT_FIRST_SEG = 7;

  /**
   * Highest of the EDI_ELEM_ constants; the NCPDP values 10 to 18 in EDI_ELEM_TYPES lie above it.
   */
  public static final int EDI_ELEM_LAST = 7;

  /**
   * Uses the same message as GROUP_NNONE, so both "none" choices show the same text.
   */
  public final static String EDI_ELEM_NNONE = Messages.ElemNode_None;

  public final static String EDI_ELEM_NTRANSACTION = Messages.ElemNode_Transaction;

  public final static String EDI_ELEM_NSEGMENT = Messages.ElemNode_Segment;

  public final static String EDI_ELEM_NCOMPOSITE = Messages.ElemNode_Composite;

  public final static String EDI_ELEM_NLOOP = Messages.ElemNode_Loop;

  public final static String EDI_ELEM_NELEM = Messages.ElemNode_Element;

  public final static String EDI_ELEM_NPART = Messages.ElemNode_CodeValuePart;

  public final static String EDI_ELEM_NLOOP_OPT_FIRST_SEG = Messages.ElemNode_LoopOptional;

  // ---------------------------------------------------------------------------
  // statics
  // ---------------------------------------------------------------------------

  // Display names paired with their type values
  public static final Object[] INHERIT_COPY_RULE_TYPES = new Object[] {
      INHERIT_COPY_NNONE, Integer.valueOf(0),
      INHERIT_COPY_NALL, Integer.valueOf(31),
      INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_NAME,
      Integer.valueOf(28),
      INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_SEQUENCEID,
      Integer.valueOf(24),
      INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_SEQUENCEID,
      Integer.valueOf(25),
      INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID,
      Integer.valueOf(16) };

  // Display names paired with their type values
  public static final Object[] EDI_ELEM_TYPES = new Object[] {
      EDI_ELEM_NNONE,
      Integer.valueOf(ElemNode.EDI_ELEM_NONE),
      EDI_ELEM_NTRANSACTION,
      Integer.valueOf(ElemNode.EDI_ELEM_TRANSACTION),
      EDI_ELEM_NSEGMENT,
      Integer.valueOf(ElemNode.EDI_ELEM_SEGMENT),
      EDI_ELEM_NCOMPOSITE,
      Integer.valueOf(ElemNode.EDI_ELEM_COMPOSITE),
      EDI_ELEM_NLOOP,
      Integer.valueOf(ElemNode.EDI_ELEM_LOOP),
      EDI_ELEM_NELEM,
      Integer.valueOf(ElemNode.EDI_ELEM_ELEM),
      EDI_ELEM_NPART,
      Integer.valueOf(ElemNode.EDI_ELEM_PART),
      EDI_ELEM_NLOOP_OPT_FIRST_SEG,
      Integer.valueOf(ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG),

      // NCPDP Elem Node Types
      "NCPDP Transmission", Integer.valueOf(10),
      "NCPDP Transaction", Integer.valueOf(11),
      "NCPDP Segment", Integer.valueOf(12),
      "NCPDP Qualified Group", Integer.valueOf(13),
      "NCPDP Count Group", Integer.valueOf(14),
      "NCPDP Counter Group",
      Integer.valueOf(15),
      "NCPDP Repeat Set", Integer.valueOf(16),
      "NCPDP Field", Integer.valueOf(17),
      "NCPDP Iteration Field", Integer.valueOf(18) };

  /**
   * Pair array: each even slot holds a display name and the following odd slot its Integer value.
   * Value 2 does not appear, so a value cannot be used as a position in this array.
   */
  public static final Object[] ELEM_TYPES = new Object[] { ELEM_NSTANDARD,
      Integer.valueOf(0), ELEM_NATTRIBUTE,
      Integer.valueOf(1),
      ELEM_NPROCESSING_INSTRUCTION,
      Integer.valueOf(3), ELEM_NTEXT,
      Integer.valueOf(4), ELEM_NVALUE,
      Integer.valueOf(5), ELEM_NANY,
      Integer.valueOf(6), ELEM_NANY_NAME,
      Integer.valueOf(7) };

  public static final Object[] GROUP_TYPES = new Object[] { GROUP_NNONE,
      Integer.valueOf(0), GROUP_NSEQUENCE,
      Integer.valueOf(1), GROUP_NCHOICE,
      Integer.valueOf(2), GROUP_NALL,
      Integer.valueOf(3) };

  /**
   * Every DF_TYPES_ list starts with DF_NDEFAULT paired with 0, so 0 means the default format
   * whatever the data type.
   */
  public static final Object[] DF_TYPES_DEFAULT = new Object[] { DF_NDEFAULT,
      Integer.valueOf(0) };

  /**
   * 213 for the SAP integer sits among the decimal codes next to the SAP decimal's 212, which is
   * why DF_TYPES_DEC skips from 212 to 214.
   */
  public static final Object[] DF_TYPES_INT = new Object[] { DF_NDEFAULT,
      Integer.valueOf(0), DF_NINT_CHARACTER,
      Integer.valueOf(101),
      DF_NINT_BINARY_LITTLE,
      Integer.valueOf(102),
      DF_NINT_BINARY_BIG, Integer.valueOf(103),
      DF_NINT_SAP_IDOC, Integer.valueOf(213) };

  public static final Object[] DF_TYPES_STRING = new Object[] { DF_NDEFAULT,
      Integer.valueOf(0), DF_NSTRING_BASE64,
      Integer.valueOf(501), DF_NSTRING_HEX,
      Integer.valueOf(502), DF_NSTRING_NULL_TERM,
      Integer.valueOf(503) };

  /**
   * Listed in display order, not code order: packed signed (202) comes before zoned (201).
   */
  public static final Object[] DF_TYPES_DEC = new Object[] { DF_NDEFAULT,
      Integer.valueOf(0), DF_NDEC_PACKED,
      Integer.valueOf(200), DF_NDEC_PACKED_SIGNED,
      Integer.valueOf(202),
      DF_NDEC_ZONED, Integer.valueOf(201),
      DF_NDEC_ZONED_LEADING,
      Integer.valueOf(203),
      DF_NDEC_ZONED_LEADING_SEP,
      Integer.valueOf(204),
      DF_NDEC_ZONED_TRAILING_SEP,
      Integer.valueOf(205),
      DF_NDEC_BWZ, Integer.valueOf(206),
      DF_NDEC_ZONED_BWZ, Integer.valueOf(207),
      DF_NDEC_ZONED_LEADING_BWZ,
      Integer.valueOf(208),
      DF_NDEC_ZONED_LEADING_SEP_BWZ,
      Integer.valueOf(209),
      DF_NDEC_ZONED_TRAILING_SEP_BWZ,
      Integer.valueOf(210),
      DF_NDEC_NCPDP_DOLLAR,
      Integer.valueOf(211),
      DF_NDEC_SAP_IDOC, Integer.valueOf(212),
      DF_NDEC_AVRO_BYTES,
      Integer.valueOf(214), DF_NDEC_AVRO_FIXED,
      Integer.valueOf(215) };

  public static final Object[] DF_TYPES_FLOAT = new Object[] { DF_NDEFAULT,
      Integer.valueOf(0) };

  /**
   * 308 and 309 fall in the 3xx block but belong to DF_TYPES_DATETIME, so the date codes skip
   * them.
   */
  public static final Object[] DF_TYPES_DATE = new Object[] { DF_NDEFAULT,
      Integer.valueOf(0), DF_NDATE_CCYYMMDD,
      Integer.valueOf(301), DF_NDATE_YYMMDD,
      Integer.valueOf(302), DF_NDATE_DDMMYY,
      Integer.valueOf(303), DF_NDATE_MMDDYY,
      Integer.valueOf(304), DF_NDATE_DDMMCCYY,
      Integer.valueOf(305), DF_NDATE_CCYY_MM,
      Integer.valueOf(306), DF_NDATE_CCYY,
      Integer.valueOf(307), DF_NDATE_CC,
      Integer.valueOf(320), DF_NDATE_CCYYS,
      Integer.valueOf(321), DF_NDATE_CCYYQ,
      Integer.valueOf(322), DF_NDATE_CCYYMM,
      Integer.valueOf(323), DF_NDATE_CCYYMMM,
      Integer.valueOf(324), DF_NDATE_CCYYMMB,
      Integer.valueOf(325), DF_NDATE_CCYYMMA,
      Integer.valueOf(326), DF_NDATE_CCYYMMW,
      Integer.valueOf(327), DF_NDATE_CCYYWW,
      Integer.valueOf(328), DF_NDATE_YY,
      Integer.valueOf(330), DF_NDATE_YYS,
      Integer.valueOf(331), DF_NDATE_YYMM,
      Integer.valueOf(332), DF_NDATE_YYMMA,
      Integer.valueOf(333), DF_NDATE_YYMMMDD,
      Integer.valueOf(334), DF_NDATE_YYWW,
      Integer.valueOf(335), DF_NDATE_YYWWD,
      Integer.valueOf(336), DF_NDATE_YYDDD,
      Integer.valueOf(337), DF_NDATE_YDDD,
      Integer.valueOf(338), DF_NDATE_MM,
      Integer.valueOf(340), DF_NDATE_MMM,
      Integer.valueOf(341), DF_NDATE_MMYY,
      Integer.valueOf(342), DF_NDATE_MMMCCYY,
      Integer.valueOf(343), DF_NDATE_MMDDCCYY,
      Integer.valueOf(345), DF_NDATE_MMDD,
      Integer.valueOf(346), DF_NDATE_WW,
      Integer.valueOf(350), DF_NDATE_DD,
      Integer.valueOf(360), DF_NDATE_DDD,
      Integer.valueOf(361) };

  // ---------------------------------------------------------------------------

  public static final Object[] DF_TYPES_TIME = new Object[] { DF_NDEFAULT,
      Integer.valueOf(0), DF_NTIME_HHMM,
      Integer.valueOf(401), DF_NTIME_HHMMSSDD,
      Integer.valueOf(402), DF_NTIME_HHMMSS,
      Integer.valueOf(403), DF_NTIME_MMMMSS,
      Integer.valueOf(404) };

  // ---------------------------------------------------------------------------

  public static final Object[] DF_TYPES_DATETIME = new Object[] {
      DF_NDEFAULT, Integer.valueOf(0),
      DF_NDATETIME_CALENDAR,
      Integer.valueOf(308),
      DF_NDATETIME_TIMESTAMP,
      Integer.valueOf(309),

      DF_NDATETIME_CCYYMMDDHHMM,
      Integer.valueOf(602),

      DF_NDATETIME_CCYYMMDDTHHMM,
      Integer.valueOf(603),

      DF_NDATETIME_CCYYMMDDHHMMSS,
      Integer.valueOf(604),

      DF_NDATETIME_CCYYMMDDHHMMZHHMM,
      Integer.valueOf(605),

      DF_NDATETIME_YYMMDDHHMM,
      Integer.valueOf(606),

      DF_NDATETIME_YYMMDDHHMMSS,
      Integer.valueOf(607),

      DF_NDATETIME_DDMMYYHHMM,
      Integer.valueOf(608),

      DF_NDATETIME_DDMMCCYYHHMM,
      Integer.valueOf(609),

      DF_NDATETIME_MMDDHHMM,
      Integer.valueOf(610),

      DF_NDATETIME_DDHHMM, Integer.valueOf(611) };

  // ---------------------------------------------------------------------------

  public static final Object[] DF_TYPES_DURATION = new Object[] {
      DF_NDEFAULT,
      Integer.valueOf(0),

      DF_NDURATION_ISO8601,
      Integer.valueOf(701),

      DF_NDURATION_YEAR, Integer.valueOf(702),

      DF_NDURATION_6MONTH,
      Integer.valueOf(703),

      DF_NDURATION_4MONTH,
      Integer.valueOf(704),

      DF_NDURATION_3MONTH,
      Integer.valueOf(705),

      DF_NDURATION_MONTH,
      Integer.valueOf(706),

      DF_NDURATION_HALF_MONTH,
      Integer.valueOf(707),

      DF_NDURATION_10DAY,
      Integer.valueOf(708),

      DF_NDURATION_WEEK, Integer.valueOf(709),

      DF_NDURATION_DAY, Integer.valueOf(710),

      DF_NDURATION_HOUR, Integer.valueOf(711),

      DF_NDURATION_MINUTE,
      Integer.valueOf(712),

      DF_NDURATION_SECOND,
      Integer.valueOf(713) };

  /**
   * Blank final: the language requires it to be assigned exactly once during static
   * initialization.
   */
  public static final Object[] DF_TYPES;

  public static Map DF_TYPES_TO_FORMATS;

  /**
   * -1 lies outside the 0 to 2 range of the icon kinds, so an _iconType still holding it cannot be
   * mistaken for a computed icon.
   */
  public static final int ICON_NOT_CALCULATED = -1;

  public static final int ICON_NORMAL = 0;

  public static final int ICON_NOT_IN_ORIG = 1;

  public static final int ICON_MODIFIED_FROM_ORIG = 2;

  protected int _iconType;

  protected String _otherCompareJunk;

  // Expression names

  public static final String EXPR_NAME_ITER = "loop";

  public static final String EXPR_NAME_VALIDATE = "validate";

  public static final String EXPR_NAME_EMIT = "emit";

  public static final String EXPR_NAME_ISPRESENT = "ispresent";

  public static final String EXPR_NAME_NULL = "null";

  public static final String EXPR_NAME_IO = "io";

  public static final String EXPR_NAME_VALUE = "value";

  public static final String EXPR_NAME_UTIL = "util";

  /**
   * These are blank finals too, each assigned exactly once during static initialization.
   */
  protected final static String _exprNamesStatic[];

  protected final static String _exprDisplayNamesStatic[];

  protected final static String _exprDisplayDescriptionsStatic[];

  public static final int DEFAULT_OCCUR_MAX_TIMES = 1;

  /**
   * -1 is below any size, so it cannot be confused with a limit of 0.
   */
  public static final int DEFAULT_MIN_SIZE = -1;

  public static final int DEFAULT_MAX_SIZE = -1;

  public static final boolean DEFAULT_VISIBLE = true;

  public static final int DEFAULT_GROUP_TYPE = 0;

  public static final int DEFAULT_DATA_TYPE = 2;

  /**
   * Zero matches the "only children" entry in INHERIT_COPY_RULE_TYPES.
   */
  protected static final int DEFAULT_INHERITS_COPY_RULE = 0;

  /**
   * Single bits, 1 through 128 and then 512, combined into one options int; 256 is not among them.
   */
  protected static final int COND_VAL_DO_CHILDREN = 1;

  protected static final int COND_VAL_EXPLICIT = 2;

  public static final int COND_VAL_ALLOW = 4;

  public static final int COND_VAL_UPDATE_GUI = 8;

  public static final int COND_VAL_FOR_IMPORT = 16;

  public static final int COND_VAL_NO_SHOW_RESULTS = 32;

  public static final int COND_VAL_MODIFIED = 64;

  public static final int COND_VAL_NESTED = 128;

  protected static final int COND_VAL_SET_LAST_VALIDATED_INC = 512;

  public static List<ElemNode> _testValidationList;

  public static int _testValidationCount;

  /**
   * Each thread sees its own ThreadContext, so state kept there is not shared between threads.
   */
  private final static ThreadLocal<ThreadContext> _threadContext;

  public static final String NSCHECK_NO_REP_MSG;

  /**
   * Named boolean constants make call sites read as words; each one is true, so passing its name
   * passes true.
   */
  private static final boolean CONSIDER_NAMESPACE = true;

  protected static final boolean OVERWRITE = true;

  public final static boolean VALIDATE = true;

  public final static boolean RESET = true;

  /**
   * These match COND_VAL flags: 4 is COND_VAL_ALLOW, 5 adds COND_VAL_DO_CHILDREN (1), and 7 also
   * adds COND_VAL_EXPLICIT (2). Keep the two sets aligned if either one moves.
   */
  public static final int SET_INHERIT_VAL_NONE = 4;

  public static final int SET_INHERIT_VAL_NORMAL = 5;

  public static final int SET_INHERIT_VAL_EXPLICIT = 7;

  public static final boolean ONLY_ANCESTORS = true;

  protected static final boolean IN_THIS_ONLY = true;

  /**
   * Equals COND_VAL_NO_SHOW_RESULTS (32) plus COND_VAL_DO_CHILDREN (1), so changing either flag's
   * value changes what these options mean.
   */
  private static final int CHILD_OPTIONS = 33;

  /**
   * Not final and not initialized here, so it reads 0 until assigned.
   */
  public static int VAL_GROUP_PARENTS_ONLY;

}
