package com.valtano.transform.struct;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseCounters;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.IBaseTree;
import com.valtano.base.IDeltaListener;
import com.valtano.base.ImportExportContext;
import com.valtano.base.InvalidNameException;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.PropertySupport;
import com.valtano.base.ResourceHelper;
import com.valtano.base.SubReferenced;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.TreePath;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeDelegate;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.ImpossibleException;
import com.valtano.util.JavaUtils;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.ExecutionStatus;

// ---------------------------------------------------------------------------
// ---------------------------------------------------------------------------
// public classes
// ---------------------------------------------------------------------------
// ---------------------------------------------------------------------------

/**
 * The element nodes in a struct tree. Besides naming it carries inheritance state: saved clones
 * of the inherited and derived element, each detached from any struct, and an optional
 * recursive-inherit element that must sit in the same struct.
 */
public class ElemNode extends RuntimeElemNodeImpl
    implements NamespaceHolderElem, MergeNode
{
    private static final Log     _log                        = LoggerSupport.makeLogger();
  private static final Log        _logDetail = LoggerSupport
                                               .makeLogger(ElemNode.class.getName()
                                                           + ".detail");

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

    /**
     * The structure that this node is a part of.
     */
    protected StructNode         _structNode;

    // See above under public access for an explanation
    protected ElemNode _savedOrigCopy;

  /**
   * Saved original copy of this element at the inheritsFrom level.
   */
  protected ElemNode _savedOrigCopyAtInheritsFrom;

  // The derived element as it was before it was changed to mirror the
  // inherited one.
  protected ElemNode                  _savedDerivedCopy;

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

  /**
   * In INHERIT_COPY_RULE_TYPES this rule is 31, with all five low bits set, and each other rule is
   * 31 with bits cleared. 28 drops 1 and 2 (name, occurs), 25 drops 2 and 4 (occurs, sequence id),
   * 24 drops 1, 2 and 4, and 16 also drops 8 (description). The "only children" rule is 0.
   */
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

    // Flag bits of this elem:
    // 0x4 ignore inherited additions, 0x2 need inherit init,
    // 0x8 different from inherited, 0x10 different at inherits from,
    // 0x100 excluded, 0x200 read only
    private int _elemflags;
  // The recursive element that is involved in this hierarchy - non-null indicates
  //  there is recursive inheritance
  protected ElemNode                  _recursiveInheritElem;

  /**
   * The incarnation number of the inherited struct at the last time that this
   * element inherited from it.
   */
  protected int _inheritsFromIncarnation;

    // The creation timestamp of the inherited struct when this element was
    // last validated
    protected long                 _inheritsFromTimestamp;

    // Indicates the number of elems under this one that are different
    // from the inherited elem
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

  // DEC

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

    // The text attached to this node, indexed like TEXT_DESCRIPTIONS
    protected String[] _textArray;

    protected String _templateAnchor;

    // This is the element that is inherited at the point of the inheritance
    protected ElemNode           _inheritedElem;

    // This is the element that is inherited at the point of the inheritance,
    // as hooked up under the "recursive" node
    protected ElemNode           _inheritedElemAtInheritsFrom;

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

    // These two members are used to validate XML names.
    public static final char VALID_NAME_START_CHARS[] = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:_"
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
    /**
     * Flat list of alternating group constant and numeric value, in the layout that lookupEnum
     * reads for the group type diff.
     */
    public static final Object[] GROUP_TYPES = new Object[] {
        GROUP_NNONE, 0,
        GROUP_NSEQUENCE, 1,
        GROUP_NCHOICE, 2,
        GROUP_NALL, 3,
    };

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

    // Junk we store in here during comparison with other structs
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

    /**************************************************************************
     * Expressions
     **************************************************************************/

    protected static final String _exprNamesStatic[] = { "loop", "validate", "emit", "ispresent", "null", "io", "value",
            "util" };

    /**
     * The name, display-name and description arrays are parallel by index. For example, index 5 is
     * "io", which getRepRuntime() reads with getExpr(5). A new expression must be added at the
     * same position in all three arrays.
     */
    protected static final String _exprDisplayNamesStatic[] = { Messages.ElemNode_Loop, Messages.ElemNode_Validate,
            Messages.ElemNode_Emit, Messages.ElemNode_IsPresent, Messages.ElemNode_Null, Messages.ElemNode_IODatabase,
            Messages.ElemNode_Value, Messages.ElemNode_Util, };

    protected static final String _exprDisplayDescriptionsStatic[] = { Messages.ElemNode_LoopDesc,
            Messages.ElemNode_ValidationDesc, Messages.ElemNode_EmitDesc, Messages.ElemNode_IsPresentDesc,
            Messages.ElemNode_NullDesc, Messages.ElemNode_IODesc, Messages.ElemNode_ValueDesc, Messages.ElemNode_UtilDesc, };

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

    /**
     * If != null, we are collecting test validation nodes.
     */
    public static List<ElemNode> _testValidationList;

    /**
     * Test validation count, reset by resetTestValidation().
     */
    public static int _testValidationCount;

    // Per-thread context, created on demand and released when no longer needed
    private static final ThreadLocal<ThreadContext> _threadContext = new ThreadLocal<ThreadContext>() {
        // Because of initialValue(), get() never returns null; a thread without a context gets a
        // new one.
        @Override
        protected ThreadContext initialValue() {
            return new ThreadContext();
        }
    };

    public static final String NSCHECK_NO_REP_MSG = Messages.ElemNode_NsCheckNoRep;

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

    public static int VAL_GROUP_PARENTS_ONLY = 1;



    /**
     * One context per validation group per thread, created by startValidateGroup and dropped by
     * endValidateGroup.
     */
    private static class ValidationContext
    {
        /** The status issued at the end of validation. */
        public ExecutionStatusInternal _es;

        /**
         * Keeps track of all the elements that are validated, if the validation
         * is for an entire group.
         */
        public Set                   _validatedElems = new HashSet();

        /**
         * Keeps track of all the importer elems that should be hooked up after
         * URT creation occurs.
         */
        public Map<ElemNode, StructNode> _importerElemsToHookUp;

        /** The thread is in the process of validating. */
        public boolean             _inConditionalValidate;

        ValidationContext()
        {
        }
    }

    static {
        List formats = new ArrayList();

        for (int i = 0; i < DF_TYPES_DEFAULT.length; i++) {
            formats.add(DF_TYPES_DEFAULT[i]);
        }
        for (int i = 0; i < DF_TYPES_INT.length; i++) {
            formats.add(DF_TYPES_INT[i]);
        }
        for (int i = 0; i < DF_TYPES_STRING.length; i++) {
            formats.add(DF_TYPES_STRING[i]);
        }
        for (int i = 0; i < ElemNode.DF_TYPES_DEC.length; i++) {
            formats.add(ElemNode.DF_TYPES_DEC[i]);
        }
        for (int i = 0; i < DF_TYPES_FLOAT.length; i++) {
            formats.add(DF_TYPES_FLOAT[i]);
        }
        for (int i = 0; i < ElemNode.DF_TYPES_DATE.length; i++) {
            formats.add(ElemNode.DF_TYPES_DATE[i]);
        }
        for (int i = 0; i < DF_TYPES_TIME.length; i++) {
            formats.add(DF_TYPES_TIME[i]);
        }
        for (int i = 0; i < ElemNode.DF_TYPES_DATETIME.length; i++) {
            formats.add(ElemNode.DF_TYPES_DATETIME[i]);
        }

        // DF_TYPES is the pair lists joined in the order above. It is still name/value pairs, and
        // the default pair appears once for every list that starts with it.
        DF_TYPES = formats.toArray();

        // The mapping of type to the data formats it can use
        DF_TYPES_TO_FORMATS = new HashMap();
        DF_TYPES_TO_FORMATS.put(2, DF_TYPES_STRING);
        DF_TYPES_TO_FORMATS.put(10, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(11, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(12, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(13, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(14, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(15, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(16, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(20, DF_TYPES_FLOAT);
        DF_TYPES_TO_FORMATS.put(21, DF_TYPES_FLOAT);
        DF_TYPES_TO_FORMATS.put(31, ElemNode.DF_TYPES_DATE);
        DF_TYPES_TO_FORMATS.put(32, DF_TYPES_TIME);
        DF_TYPES_TO_FORMATS.put(30, ElemNode.DF_TYPES_DATETIME);
        DF_TYPES_TO_FORMATS.put(23, ElemNode.DF_TYPES_DURATION);
        DF_TYPES_TO_FORMATS.put(22, ElemNode.DF_TYPES_DEC);
    }

    public static Object[] getDataFormatValues(Integer dataTypeValue) {
        // A null or unmapped type value falls back to DF_TYPES_DEFAULT, so callers never get null.
        Object[] values = (Object[]) DF_TYPES_TO_FORMATS.get(dataTypeValue);
        if (values == null) {
            values = DF_TYPES_DEFAULT;
        }
        return values;
    }

    public static void resetTest() {
        resetTestValidation();
    }

    /**
     * Resets the test validation tracking and the current counters.
     */
    public static void resetTestValidation() {

        // Setting the list to null stops collection until startTrackingTestValidation() is called
        // again.
        _testValidationCount = 0;
        _testValidationList = null;

        BaseCounters.resetCurrent();
    }

    /**
     * Call to start generating the test validation list.
     */
    public static void startTrackingTestValidation() {
        // This replaces any list collected so far.
        _testValidationList = new ArrayList();
    }

    /**
     * Gets the test validation list so test validation can be done.
     */
    public static List<ElemNode> getTestValidationList() {
        return _testValidationList;
    }

    private static final int DIFF_TYPE_OVERRIDDEN = 1;

    private static final int DIFF_TYPE_NOT_COPIED = 2;

    private static final int DIFF_NAME_SIZE = 20;

    private static final int DIFF_VALUE_SIZE = 20;

    protected static final boolean ORIG_IS_AT_INHERITS_FROM = true;

    protected static final int COMPARE_NONE = 0;

    protected static final int COMPARE_NAME = 1;

    protected static final int COMPARE_DESCRIPTION = 8;

    protected static final int COMPARE_OCCURS = 2;

    protected static final int COMPARE_SEQUENCEID = 4;

    protected static final int COMPARE_REMAINDER = 16;

    /**
     * COMPARE_ALL is every flag above OR-ed together: 1 + 2 + 4 + 8 + 16 = 31, plus 16777216,
     * gives 16777247. Adding a new flag means updating this sum as well.
     */
    protected static final int COMPARE_INHERITS_FROM = 16777216;

    protected static final int COMPARE_ALL = 16777247;

    protected static final boolean DO_INITIALIZE = true;

    protected static final boolean NODE_ADDED_TO_ORIG_AND_DERIVED = true;

    protected static final boolean ATTRIBUTES = true;

    private static final boolean PARENT_INHERITS = true;

    public static final int CURRENT_VERSION = 21;
  /**
   * Version this thing was imported at.
   */
  private int _version;

    static {
        // 0 = names, 1 = display names, 2 = descriptions
        ExprHolderNodeImpl.setExprText(ElemNode.class, 0, _exprNamesStatic);
        ExprHolderNodeImpl.setExprText(ElemNode.class, 1, _exprDisplayNamesStatic);
        ExprHolderNodeImpl.setExprText(ElemNode.class, 2,
                _exprDisplayDescriptionsStatic);
    }

    public static class ThreadContext {
        protected int _conditionalValidateIgnore;
        protected int _conditionalValidateAllow;
        protected int _modificationIgnore;

        protected ValidationContext _valContext;

        /**
         * The context stays bound to the thread while any counter is above zero or a validation
         * context is set. Once none of these hold, the entry is removed, and the next get() builds
         * a new one with zeroed counters.
         */
        private boolean isThreadContextNeeded() {
            if (_conditionalValidateAllow > 0 || _conditionalValidateIgnore > 0 || _modificationIgnore > 0
                    || _valContext != null) {
                return true;
            }
            return false;
        }

        /**
         * After remove(), a caller still holding this object changes a detached copy. The static
         * methods always fetch the thread's current context, so they see a fresh one.
         */
        public void maybeReleaseThreadContext() {
            if (!isThreadContextNeeded()) {
                _threadContext.remove();
            }
        }

        public void startCondValidateIgnore() {
            _conditionalValidateIgnore++;

            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("startCondValidateIgnore: " + _conditionalValidateIgnore);
            }

        }

        public void endCondValidateIgnore() {
            // The decrement must come before the release check, so that the closing end at zero
            // lets the context be dropped. Each start needs a matching end on the same thread.
            _conditionalValidateIgnore--;
            if (_conditionalValidateIgnore < 0) {
                Util.impossible("Conditional validate ignore underflow: " + _conditionalValidateIgnore);
            }
            maybeReleaseThreadContext();

            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("endCondValidateIgnore: " + _conditionalValidateIgnore);
            }
        }

        public void startCondValidateAllow() {
            _conditionalValidateAllow++;

            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("startCondValidateAllow: " + _conditionalValidateAllow);
            }
        }

        public void endCondValidateAllow() {
            _conditionalValidateAllow--;
            if (_conditionalValidateAllow < 0) {
                Util.impossible("Conditional validate allow underflow: " + _conditionalValidateAllow);
            }
            maybeReleaseThreadContext();
            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("endCondValidateAllow: " + _conditionalValidateAllow);
            }

        }

        public void startModificationIgnore() {
            _modificationIgnore++;
            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("startModificationIgnore: " + _modificationIgnore);
            }
        }

        public void endModificationIgnore() {
            _modificationIgnore--;
            if (_modificationIgnore < 0) {
                Util.impossible("Modification ignore underflow: " + _modificationIgnore);
            }
            maybeReleaseThreadContext();
            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("endModificationIgnore: " + _modificationIgnore);
            }
        }

        public boolean isCondValidateIgnore() {
            if (_conditionalValidateIgnore > 0) {
                return true;
            }
            return false;
        }

        public boolean isCondValidateAllow() {
            if (_conditionalValidateAllow > 0) {
                return true;
            }
            return false;
        }

        public boolean isModificationIgnore() {
            if (_modificationIgnore > 0) {
                return true;
            }
            return false;
        }

        public ValidationContext getValContext() {
            return _valContext;
        }

        public void setValContext(ValidationContext valContext) {
            // Only clearing the validation context can release the thread context. Setting a
            // non-null one keeps it bound.
            _valContext = valContext;
            if (_valContext == null) {
                maybeReleaseThreadContext();
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("cond validate ignore: " + _conditionalValidateIgnore + "\n");
            sb.append("cond validate allow: " + _conditionalValidateAllow + "\n");
            sb.append("modification ignore: " + _modificationIgnore + "\n");
            return sb.toString();
        }
    }

    /**
     * Calls nest: two starts need two ends before isCondValidateIgnore() returns false again.
     */
    public static void startCondValidateIgnore() {
        _threadContext.get().startCondValidateIgnore();
    }

    public static void endCondValidateIgnore() {
        _threadContext.get().endCondValidateIgnore();
    }

    public static void startCondValidateAllow() {
        _threadContext.get().startCondValidateAllow();
    }

    public static void endCondValidateAllow() {
        _threadContext.get().endCondValidateAllow();
    }

    public static void startModificationIgnore() {
        _threadContext.get().startModificationIgnore();
    }

    public static void endModificationIgnore() {
        _threadContext.get().endModificationIgnore();
    }

    /**
     * Like the other static accessors, this calls get(), which creates and binds a context if the
     * thread had none. That context stays bound until a later end or setValContext(null) releases
     * it.
     */
    public static boolean isCondValidateIgnore() {
        return _threadContext.get().isCondValidateIgnore();
    }

    public static boolean isCondValidateAllow() {
        return _threadContext.get().isCondValidateAllow();
    }

    public static boolean isModificationIgnore() {
        return _threadContext.get().isModificationIgnore();
    }

    /**
     * Only the three counters are considered here; a pending validation context does not count.
     */
    public static boolean isAnything() {
        if (isCondValidateAllow() || isCondValidateIgnore() || isModificationIgnore()) {
            return true;
        }
        return false;
    }

    /**
     * Returns a printable form of this thread's context.
     */
    public static String printThreadContext() {
        ThreadContext context = _threadContext.get();
        return context.toString();
    }

    public static String[] getExprNamesStatic() {
        return _exprNamesStatic;
    }

    public static String[] getExprDisplayNamesStatic() {
        return _exprDisplayNamesStatic;
    }

    public static String[] getExprDisplayDescriptionsStatic() {
        return _exprDisplayDescriptionsStatic;
    }

    @Override
    public RuntimeElemNode getRootElem() {
        return getStructNode().getRootElem();
    }

    /**
     * Finds the most specific rep we can: the one named by the IO expression, else the struct's effective rep; without
     * an IO expression, the inherited-from node's effective rep, or null.
     */
    @Override
    public RepRuntime getRepRuntime() {

        // Expression 5 is the IO expression
        ExprNode exprNode = getExpr(5);

        StructNode structNode = IoNode.getStructForExprHolder(this);

        if (exprNode != null) {
            // The IO expression's function is cast to IoNode; any other function type throws
            // ClassCastException.
            IoNode ioNode = (IoNode) exprNode.getFunc();
            // An unknown rep name falls back to the struct's effective rep instead of returning
            // null.
            RepNode repNode = structNode.getRepByName(ioNode.getRepName());
            if (repNode != null) {
                return repNode.getRepRuntime();
            }
            // We didn't find it, use the parent type
            return structNode.getEffectiveRepRuntime();
        }
        else {
            // No IO function, use the parent type
            if (hasInheritsFrom()) {
                return getInheritsFrom().getEffectiveRepRuntime();
            }

            return null;
        }
    }

    /**
     * Returns the effective IO rep if there is one, otherwise the main effective rep.
     */
    @Override
    public RepRuntime getEffectiveRep() {
        RepRuntime rep = getEffectiveIoRep(0);
        if (rep == null) {
            rep = getMainEffectiveRep();
        }

        return rep;
    }

    @Override
    public RepRuntime getMainEffectiveRep() {
        return getStructNode().getEffectiveRepRuntime();
    }

    public ElemNode(BaseTypeNode type) {
        super(type);
        // Creations are counted in the current counters, which resetTestValidation() resets.
        TransformCounters.getCurrentTransformCounters()._elemCreation++;
    }

    @Override
    protected void checkForEmptyName(String newName) throws InvalidNameException {
        // An expression holder (type 5) may have an empty name
        if (_elemType == 5 && StringUtils.strip(newName).equals("")) {
            return;
        }
        super.checkForEmptyName(newName);
    }

    @Override
    public void initNodeState() {
        super.initNodeState();

        setIconType(-1);

        _inheritsFromCopyRule = 0;

    }

    @Override
    public void markUsed() {
    }

    public boolean allowShow() {

        // Only type 0 elements are shown, and only when they contain more than attributes or
        // values.
        if (getElemType() != ELEM_STANDARD) {
            return false;
        }

        if (containsOnlyAttributesOrValues()) {
            return false;
        }

        return true;
    }

    /**
     * Sets the name without checking; does namespace handling only if nsNode != null
     */
    public void setNameAndNamespace(String localname, NamespaceNode nsNode) {
        setNameNoCheck(localname);
        // With a null nsNode, the namespace index is left as it was.
        if (nsNode != null) {
            StructNode st = getStructNode();
            setNamespaceIndex(st.addElemNamespace(nsNode, this));
        }
    }

    /**
     * Sets the name without checking, then checks the name against the namespace unless the namespace is empty.
     *
     * @param localName
     *            - the new local name
     * @param namespaceUri
     *            - the new namespace
     */
    public void setNameAndNamespaceUri(String localName, String namespaceUri) {

        setNameNoCheck(localName);

        // Only the empty string skips the check. A null URI still goes to checkName.
        if (namespaceUri == null || !namespaceUri.equals("")) {
            getStructNode().getNsHolderDelegate(this).checkName(this, localName, namespaceUri,
                    getStructNode().getXmlRepRuntime(null));
        }
    }

    /**
     * Sets the namespace URI through the namespace holder delegate.
     */
    @Override
    public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRepNode) {
        getStructNode().getNsHolderDelegate(this).checkNamespaceUri(this, namespaceUri, xmlRepNode);
    }

    public void checkNameChars(String name) {
        // Expression holders skip the character rules, in line with their empty-name allowance in
        // checkForEmptyName().
        if (getElemType() == ELEM_VALUE) {
            return;
        }
        checkNameCharsStatic(name);
    }

    public static void checkNameCharsStatic(String name) {
        // An empty name throws StringIndexOutOfBoundsException here, not InvalidNameException.
        // Only ASCII letters, ':' and '_' may start a name. Digits, '-' and '.' are allowed only
        // after the first character.
        char firstChar = name.charAt(0);

        boolean found = false;
        for (int i = 0; i < VALID_NAME_START_CHARS.length; i++) {
            if (VALID_NAME_START_CHARS[i] == firstChar) {
                found = true;
                break;
            }
        }

        String error;

        // The first character is checked before the others, so "1a" fails with code 2 even though
        // every character is in VALID_NAME_CHARS. Code 1 means a character past the first is not
        // allowed.
        if (!found) {

            error = Messages.ElemNode_FirstCharacter + name + Messages.ElemNode_mustBeLetter;

            if (_log.isDebugEnabled()) {
                _log.debug(error);
            }

            throw new InvalidNameException(error, 2);
        }

        if (!StringUtils.containsOnly(name, VALID_NAME_CHARS)) {
            error = Messages.ElemNode_IllegalCharacter + name + "'";

            if (_log.isDebugEnabled()) {
                _log.debug(error);
            }

            throw new InvalidNameException(error, 1);
        }
    }

    public String checkAndFixNameChars(String name) {
        String newName = name;
        // Only InvalidNameException is caught. The exception an empty name raises in
        // checkNameCharsStatic passes through to the caller.
        try {
            checkNameChars(name);
        }
        catch (InvalidNameException e) {
            // Each listed punctuation character and the space become '_', so "a b" gives "a_b".
            // The result is not checked again: "1a" comes back unchanged, and characters outside
            // this list stay in place.
            newName = StringUtils.replaceChars(name, "!@#$%^&*()|\\'\";?/][{}~`+=><, ",
                    "_______________________________");
        }
        return newName;
    }

    public static String checkAndFixNameCharsStatic(String name) {
        String newName = name;
        try {
            checkNameCharsStatic(name);
        }
        catch (InvalidNameException e) {
            newName = StringUtils.replaceChars(name, "!@#$%^&*()|\\'\";?/][{}~`+=><, ",
                    "_______________________________");
        }
        return newName;
    }

    private static final String RECURSIVEINHERITELEM = "recursiveInheritElem";

    private static final String RECURSIVEINHERITELEMSTRUCT = "recursiveInheritElemStruct";

    protected XmlRepRuntimeImpl getAndCheckXmlRepRuntime() {

        // The XML rep is required here. Without one, DesignException 112 is thrown, naming the
        // struct in its message.
        XmlRepRuntimeImpl xmlRep = getStructNode().getXmlRepRuntime(this);
        if (xmlRep == null) {
            throw new DesignException(112, NSCHECK_NO_REP_MSG + getStructNode() + ".");
        }

        return xmlRep;
    }

    protected String checkNameNamespace(String name) {
        // Unlike setNameAndNamespaceUri(), this path fails with DesignException when the struct
        // has no XML rep.
        return getStructNode().getNsHolderDelegate(this).checkName(this, name, getAndCheckXmlRepRuntime());
    }



    /**
     * Characters are checked first. A rename is refused only when an existing name actually
     * changes, so a first naming or setting the same name passes. Only then is a prefixed name
     * resolved, and the resolved result is what gets stored.
     */
    @Override
    public void setName(String name)
    {
        if (name != null)
        {
            // if name is not null, we'll check for valid characters in it
            checkNameChars(name);
        }

        if ((_name != null) && !StringUtils.equals(_name, name) && isNameChangeForbidden())
        {
            String error = Messages.ElemNode_CantRenameElemInChild;
            _log.debug(error);
            throw new DesignException(
                111, error);
        }

        if (needsNsCheck(name))
        {
            name = checkNameNamespace(name);
        }
        setNameNoCheck(name);
    }

    /**
     * Sets the name but does not do any checking.
     */
    public void setNameNoCheck(String name)
    {
        super.setName(name);
    }

    /**
     * A name that has a prefix in it (i.e. "ns:foo") needs its namespace
     * checked, unless this is a text node.
     */
    public boolean needsNsCheck(String name)
    {
        // "ns:foo" returns true, "foo" and null return false, and a type-5 node always returns
        // false.
        if ((name != null) && (getElemType() != ELEM_VALUE)
            && (name.indexOf(':') >= 0))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void setMainNodeNeedsRootIoExpr(boolean needs)
    {
        _structNode.setNeedsRootIoExpr(this, needs);
    }

    /**
     * The 0x20000 bit is tested before 0x1000, so it wins when both are set. Under 0x20000
     * namespaces are ignored and a saved derived copy gets a second chance. Under 0x1000
     * namespaces are compared, may be fixed, and a match marks the derived node used. With neither
     * bit, or no context, only names are compared.
     */
    @Override
    public boolean isIdEqualToDerived(BaseNode derived,
        CompareTreesContext context)
    {
        RuntimeElemNode derivedNsHolderElem = (RuntimeElemNode)derived;
        if (context != null)
        {
            if ((context._userData & 0x20000) != 0)
            {
                if (isIdEqual(derivedNsHolderElem,
                    (TransformCompareTreesContext)context, false))
                {
                    return true;
                }

                // See if this is inheriting directly an entire value from
                // another
                ElemNode derivedElem = (ElemNode)derived;
                // The fallback applies only to a derived element inheriting with copy rule 31 that
                // has a saved derived copy; otherwise the result is false.
                if (derivedElem.hasInheritsFrom()
                    && (derivedElem.getInheritsFromCopyRule() == 31)
                    && (derivedElem.getSavedDerivedCopy() != null))
                {
                    derivedNsHolderElem = derivedElem.getSavedDerivedCopy();

                    if (isIdEqual(derivedNsHolderElem,
                        (TransformCompareTreesContext)context, false))
                    {
                        return true;
                    }
                }
                return false;
            }
            else if ((context._userData & 0x1000) != 0)
            {
                boolean retVal = isIdEqual(derivedNsHolderElem,
                    (TransformCompareTreesContext)context, true);
                if (retVal)
                {
                    derivedNsHolderElem.markUsed();
                }
                return retVal;
            }
        }

        return isIdEqual(derivedNsHolderElem, null, false);
    }

    // Compares the names (and the namespaces if asked to); a namespace
    // mismatch may be fixed in 'other', in which case true is returned
    private boolean isIdEqual(NamespaceHolderElem other,
        TransformCompareTreesContext context, boolean considerNamespace)
    {
        // A stored name that still has a prefix is compared with the other's full name, so "ns:a"
        // matches only a qualified name "ns:a". Namespace fixing is never reached on this path.
        String localName = getLocalName();

        // If the name includes the prefix, then we must do the comparison
        // with the full name
        if ((localName != null) && (localName.indexOf(':') >= 0))
        {
            if (!StringUtils.equals(localName, other.getName()))
            {
                return false;
            }
            return true;
        }

        if (!StringUtils.equals(localName, other.getLocalName()))
        {
            return false;
        }

        if (!considerNamespace)
        {
            // If don't care about namespace mismatches, call the names equal
            return true;
        }

        // Nodes that are not visible don't get their namespace compared/fixed
        if (!isVisible() && !other.isVisible())
        {
            // Both sides must be hidden to skip the check; if only one is hidden, the URIs are
            // still compared.
            return true;
        }

        String namespaceUri = getNamespaceUri();
        String otherNamespaceUri = other.getNamespaceUri();
        if (!StringUtils.equals(namespaceUri, otherNamespaceUri))
        {
            // An attribute with no actual URI is not considered a mismatch
            if ((getElemType() == ELEM_ATTRIBUTE)
                && (getNamespaceUri(true) == null))
            {
                return true;
            }

            // Without a context, any URI mismatch is simply unequal; nothing is fixed.
            if ((context == null) || !context._autoFixNamespaceMismatch)
            {
                return false;
            }

            // We're fixing it, record it and change the 'other' node
            StatusItemImpl se = context._results.addItem(
                IStatus.WARNING,
                16);

            se.setTransient(true);
            se.setText(Messages.ElemNode_SourceNodeNamespaceUri + namespaceUri
                + Messages.ElemNode_UriThatWasReplaced + otherNamespaceUri);

            // Form the path to 'other'
            se.addNode(other);

            // Form the path to 'this'
            se.addNode(105, this);
            // The low two bits of the user data pick the side, e.g. 0x1001 gives side 1.
            se.setSide(context._userData & 3);

            // The other node is changed in place and marked modified, so a comparison can edit the
            // other tree before reporting the pair equal.
            other.setNamespaceUri(namespaceUri, getStructNode().
                getXmlRepRuntime(null));
            other.modified(0);

            return true;
        }

        return true;
    }

    @Override
    public String getLocalName()
    {
        return _name;
    }

    /**
     * Outside a struct the bare stored name is returned; inside one, the struct builds the
     * qualified name. The result can therefore change after setStructNode.
     */
    @Override
    public String getName()
    {
        if (getStructNode() == null)
        {
            return super.getName();
        }
        return getStructNode().getElemQName(super.getName(), this);
    }

    @Override
    public String getName(Map<String, NamespaceNode> nsNodeMap)
    {
        return getName(nsNodeMap, null);
    }

    public String getName(Map<String, NamespaceNode> nsNodeMap,
        String namespaceUri)
    {
        return NamespaceHolderDelegate.makeQName(this,
            nsNodeMap, getNamespaceUriForRuntime(), getLocalName());
    }

    @Override
    public String getNamespaceUri()
    {
        return getNamespaceUri(false);
    }

    /**
     * Returns null whenever the element has no struct, whatever ignoreDefault says.
     */
    @Override
    public String getNamespaceUri(boolean ignoreDefault)
    {
        if (getStructNode() == null)
        {
            return null;
        }
        // NOTE: Default namespaces don't apply to attributes
        if (_elemType == 1)
        {
            ignoreDefault = true;
        }

        return getStructNode().getElemNamespaceUri(this, ignoreDefault);
    }

    public NamespaceNode getNamespaceNode()
    {
        if (getStructNode() == null)
        {
            return null;
        }
        return getStructNode().getElemNamespace(this);
    }

    @Override
    public String getXpathName(Map<String, NamespaceNode> nsNodeMap,
        String namespaceUri, int options, int qualifyingIndexOffset)
    {
        // Pass back the namespace used during execution
        namespaceUri = getNamespaceUriForRuntime();

        return super.getXpathName(nsNodeMap, namespaceUri, options,
            qualifyingIndexOffset);
    }

    protected boolean getNodeNameIndexComparator(BaseNode other)
    {
        // Elements are grouped according to their element type
        ElemNode otherElem = (ElemNode)other;
        if (getElemType() == otherElem.getElemType())
        {
            return true;
        }
        return false;
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return _structNode;
    }

    public boolean isRetainThisDeletedNode()
    {
        // If this node is possibly inherited from some struct,
        // retain it as a deleted node
        if (isInheritsFromSomething())
        {
            return true;
        }
        return false;
    }

    /**
     * Returns a string defining the path with namespaces for debug
     */
    public static String getVisiblePathWithNamespaces(NamespaceHolderElem nsElem)
    {
        // Each step is "/", then "uri:" when the runtime URI is not blank, then the local name and
        // its index. A null path gives an empty string.
        TreePath tp = nsElem.getVisibleTreePathToRoot();
        if (tp == null)
        {
            return ""; //$NON-NLS-1$
        }
        StringBuffer s = new StringBuffer();
        int m = tp.getPathCount();
        for (int c = 0; c < m; c++)
        {
            NamespaceHolderElem nsPathElem = (NamespaceHolderElem)tp.
                getPathComponent(c);
            s.append("/"); //$NON-NLS-1$

            String uri = nsPathElem.getNamespaceUriForRuntime();
            if (StringUtils.isNotBlank(uri))
            {
                s.append(uri);
                s.append(":"); //$NON-NLS-1$
            }

            s.append(nsPathElem.getLocalName());
            nsPathElem.appendNodeIndex(s, '[', ']');
        }
        return s.toString();
    }

    // ///////////////////////////////////////////////
    // Inheritance
    // ///////////////////////////////////////////////

    // When _useChildrenOf is set, the children are taken from it
    @Override
    public List getReadOnlyVisibleChildren()
    {
        // A node delegating its children to itself would recurse forever, so that case is flagged
        // before delegating.
        if (_useChildrenOf == this)
        {
            Util.impossible("_useChildrenOf == this: " + this);
        }
        if (_useChildrenOf != null)
        {
            return _useChildrenOf.getReadOnlyVisibleChildren();
        }
        return super.getReadOnlyVisibleChildren();
    }

    @Override
    public List getReadOnlyChildren()
    {
        if (_useChildrenOf == this)
        {
            Util.impossible("_useChildrenOf == this: " + this);
        }
        if (_useChildrenOf != null)
        {
            return _useChildrenOf.getReadOnlyChildren();
        }
        return super.getReadOnlyChildren();
    }

    @Override
    public List getVisibleChildren()
    {
        if (_useChildrenOf == this)
        {
            Util.impossible("_useChildrenOf == this: " + this);
        }
        if (_useChildrenOf != null)
        {
            return _useChildrenOf.getVisibleChildren();
        }
        return super.getVisibleChildren();
    }

    // Does the element directly contain any character data
    // (i.e. is the element "mixed" in XML terms)
    @Override
    public boolean containsValues()
    {
        // Any non-zero group type gives false. Otherwise the first type-5 child gives true, and
        // having no children gives false.
        if (getGroupType() != 0)
        {
            return false;
        }
        int childCount = getReadOnlyChildCount();
        if (childCount > 0)
        {
            for (int i = 0; i < childCount; i++)
            {
                ElemNode child = (ElemNode)getReadOnlyChildAt(i);
                if (child.getElemType() == ELEM_VALUE)
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * A repeat hit returns before visiting the children, so a subtree below a second reference is
     * not scanned and cyclic references end. With needSubReferences the set key is a SubReferenced
     * of the resource and this element, not the struct itself.
     */
    public void getReferencedStructs(Set set, boolean needSubReferences)
    {
        if (hasInheritsFrom() && isInheritsInThisStruct())
        {
            StructNode inheritsFrom = getInheritsFrom();

            if (needSubReferences)
            {
                Object ref = new SubReferenced(inheritsFrom.getResource(), this);
                if (set.contains(ref))
                {
                    return;
                }
                set.add(ref);
            }
            else
            {
                if (set.contains(inheritsFrom))
                {
                    return;
                }
                set.add(inheritsFrom);
            }
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ElemNode)getChildAt(i)).getReferencedStructs(set,
                needSubReferences);
        }
    }

    protected void maybeMoveInherited(IFile oldStructFile, StructNode newStruct)
    {
        if ((_inheritsFromFile != null)
            && _inheritsFromFile.equals(oldStructFile))
        {
            setInheritsFromWithStatus(newStruct);
            modified(0);
        }
    }

    /**
     * The saved derived copy is retargeted too, since as a detached clone it keeps its own
     * inherits-from file.
     */
    public void moveReferencedStruct(IFile oldStructFile, StructNode newStruct)
    {
        maybeMoveInherited(oldStructFile, newStruct);
        if (_savedDerivedCopy != null)
        {
            _savedDerivedCopy.maybeMoveInherited(oldStructFile, newStruct);
        }
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ElemNode)getChildAt(i)).moveReferencedStruct(oldStructFile,
                newStruct);
        }
    }

    // //////////////////////////////////////////
    // Expression manipulation
    // //////////////////////////////////////////

    @Override
    public boolean isExprAllowedForUi(int index)
    {
        // Index 0 is also allowed when the element allows recursive expansion, even if
        // isExprAllowed denies it.
        boolean retValue = isExprAllowed(index, 3);

        // If the expr doesn't apply for this one, allow for recursive
        if (!retValue && (index == 0))
        {
            return allowsRecursiveExpand();
        }
        return retValue;
    }

    @Override
    public int getExprWeight(int index)
    {
        // Disallowed indexes weigh 0. Allowed indexes 0 to 7 have fixed weights, e.g. index 6 at
        // 60 outranks index 0 at 50. Any other index is flagged and weighs 0.
        if (!isExprAllowedForUi(index))
        {
            return 0;
        }

        switch (index)
        {
            case 0:
                return 50;

            case 1:
                return 30;

            case 2:
                return 20;

            case 3:
                return 19;

            case 4:
                return 10;

            case 5:
                return 15;

            case 6:
                return 60;

            case 7:
                return 10;
        }

        Util.impossible("Unknown expr index: " + index);
        return 0;
    }

    // Sometimes it is not actually set up...
    @Override
    public StructNode getStructNode()
    {
        return (StructNode)getMainNode();
    }

    public void setStructNode(StructNode argStructNode)
    {
        _structNode = argStructNode;
    }

    @Override
    public String getStructUserName()
    {
        if (_structNode == null)
        {
            return null;
        }
        return _structNode.getUserName();
    }

    /**
     * Sets the struct node - on each child recursively.
     */
    public void setStructNodeWithChildren(StructNode structNode)
    {
        setStructNode(structNode);
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ElemNode)getChildAt(i)).setStructNodeWithChildren(structNode);
        }
    }

    @Override
    public boolean isDefaultValue()
    {
        // The default value lives in expression slot 6, so any expression there counts, not only
        // one built by setDefaultValue.
        if (getExpr(6) != null)
        {
            return true;
        }
        return false;
    }

    public void setDefaultValue(String value)
    {
        // A null value clears slot 6. Otherwise "abc" becomes Constant(["abc"]).
        if (value == null)
        {
            try
            {
                setExprText(6, null);
            }
            catch (ExprParseException e)
            {
                // can't happen
                Util.impossible(e);
            }
            return;
        }

        // Create an expression that will output the value
        String text = "Constant([\"" + value + "\"])";

        try
        {
            // Without a main node, the text is stored through setExprTextInternal, skipping the
            // checking that setExprText does.
            if (getMainNode() != null)
            {
                setExprText(6, text);
            }
            else
            {
                // No main node, so don't check
                setExprTextInternal(6, text);
            }
        }
        catch (ExprParseException ex)
        {
            // should never happen
            Util.impossible(ex);
        }

    }

    // ////////////////////////////////////////////////////////////////////////
    // /// Special - "recursive" nodes
    // ////////////////////////////////////////////////////////////////////////

    private void setupSavedOrig()
    {
        // A saved original is a detached clone. Its struct, recursive link, own saved copies and
        // child delegation are cleared, so it cannot reach back into the live tree.
        setStructNode(null);

        clearRecursiveInheritElem();
        setSavedOrigCopy(null);
        setSavedOrigCopyAtInheritsFrom(null);

        setUseChildrenOf(null);
    }

    public void saveOrigCopy()
    {
        saveOrigCopy(true);
    }

    public void saveOrigCopyIncludingChildren()
    {
        // Always save the orig for each node
        saveOrigCopy(true);
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ElemNode childElem = (ElemNode)getChildAt(i);
            childElem.saveOrigCopyIncludingChildren();
        }
    }

    /**
     * Each copy is taken only when its inherited element exists. With overwrite false, an existing
     * copy is kept so the first snapshot survives.
     */
    protected void saveOrigCopy(boolean overwrite)
    {
        if ((_inheritedElem != null)
            && ((_savedOrigCopy == null) || overwrite))
        {
            _log.debug("saveOrigCopy");
            _savedOrigCopy = (ElemNode)_inheritedElem.cloneNode(1);
            _savedOrigCopy.setupSavedOrig();
        }
        if ((_inheritedElemAtInheritsFrom != null)
            && ((_savedOrigCopyAtInheritsFrom == null) || overwrite))
        {
            _log.debug("saveOrigCopy AtInheritsElem");
            _savedOrigCopyAtInheritsFrom = (ElemNode)_inheritedElemAtInheritsFrom.
                cloneNode(1);
            _savedOrigCopyAtInheritsFrom.setupSavedOrig();
        }
    }

    protected void saveDerivedCopy()
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("saveDerivedCopy: " + this);
        }
        // This is retaken on every call, replacing any earlier derived copy.
        _savedDerivedCopy = (ElemNode)cloneNode(1);
        _savedDerivedCopy.setStructNode(null);
        _savedDerivedCopy.setUseChildrenOf(null);
        _savedDerivedCopy.clearRecursiveInheritElem();
    }

    protected void clearoutSavedCopies()
    {
        setSavedDerivedCopy(null);
        setSavedOrigCopy(null);
        setSavedOrigCopyAtInheritsFrom(null);
    }

    /**
     * Unlike clearoutSavedCopies, this also drops the inherited and recursive links, and it
     * recurses into every child.
     */
    protected void clearoutInheritance()
    {
        setSavedOrigCopyAtInheritsFrom(null);
        setSavedOrigCopy(null);
        setSavedDerivedCopy(null);
        setInheritedElem(null);
        setInheritedElemAtInheritsFrom(null);
        clearRecursiveInheritElem();
        Iterator<ElemNode> it = allChildren();
        for (; it.hasNext();)
        {
            ElemNode childElem = it.next();
            childElem.clearoutInheritance();
        }
    }

    public ElemNode getRecursiveInheritElem()
    {
        return _recursiveInheritElem;
    }

    public void clearRecursiveInheritElem()
    {
        setRecursiveInheritElem(null, false, null);
    }

    /**
     * The original is saved only when the link goes from null to non-null, and with overwrite
     * false, so an earlier snapshot is kept. Switching from one recursive element to another never
     * replaces the snapshot used to undo. The same-struct rule is checked both before and after
     * the assignment.
     */
    public void setRecursiveInheritElem(ElemNode recursiveInheritElem,
        boolean newNode, TransformCompareTreesContext context)
    {
        if (recursiveInheritElem != null)
        {
            if (recursiveInheritElem.getStructNode() != getStructNode())
            {
                Util.impossible("RecursiveInheritElem must be in the same struct");
            }

            // If previous was null, save the orig so we can undo
            if (_recursiveInheritElem == null)
            {
                saveOrigCopy(false);

                int copyRule;
                if (newNode)
                {
                    // For a new node the copy rule comes from the element being inherited;
                    // otherwise the node's own rule is used.
                    copyRule = recursiveInheritElem.getInheritsFromCopyRule();
                }
                else
                {
                    copyRule = getInheritsFromCopyRule();
                }

                // A copy rule of 0 links without copying anything from the saved original.
                if (copyRule != 0)
                {
                    // The copy taken at the inherits-from point is preferred over the plain saved
                    // original when both exist.
                    checkAndSetFromOrig(recursiveInheritElem,
                        ((getSavedOrigCopyAtInheritsFrom() != null) ? 
                            getSavedOrigCopyAtInheritsFrom() : getSavedOrigCopy()),
                        copyRule, false,
                        isNeedInheritInit(), context);
                }
            }
        }
        // This is assigned even for null, so clearRecursiveInheritElem only drops the link and
        // restores nothing.
        _recursiveInheritElem = recursiveInheritElem;

        if ((_recursiveInheritElem != null)
            && (_recursiveInheritElem.getStructNode() != getStructNode()))
        {
            Util.impossible("RecursiveInheritElem not in this struct");
        }
    }

    /**
     * Only bit 1 of the flags changes; 0x40 and other bits are left alone.
     */
    protected void setInheritsInThisStruct(boolean inherits)
    {
        if (inherits)
        {
            _elemflags |= FLAG_INHERITS_IN_THIS_STRUCT;
        }
        else
        {
            _elemflags &= ~FLAG_INHERITS_IN_THIS_STRUCT;
        }
    }

    protected boolean isInheritsInThisStruct()
    {
        if ((_elemflags & FLAG_INHERITS_IN_THIS_STRUCT) != 0)
        {
            return true;
        }
        return false;
    }

    protected void setMaybeDifferentFromInherited(boolean maybe)
    {
        if (maybe)
        {
            _elemflags |= FLAG_MAYBE_DIFFERENT_FROM_INHERITED;
        }
        else
        {
            _elemflags &= ~FLAG_MAYBE_DIFFERENT_FROM_INHERITED;
        }
    }

    protected boolean isMaybeDifferentFromInherited()
    {
        if ((_elemflags & FLAG_MAYBE_DIFFERENT_FROM_INHERITED) != 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public String getInheritsFromUserName()
    {
        if (hasInheritsFrom())
        {
            return getInheritsFrom().getUserName();
        }
        return null;
    }

    public void setupNestedInheritsFrom(StructNode inherit)
    {
        setInheritsFromFile(inherit.getResource());
    }

    // Shows the results in the editor if setting the inheritance failed
    public void setInheritsFrom(StructNode inherit)
    {
        // The failure is shown only when an editor is available; otherwise the status is dropped
        // here.
        ExecutionStatusImpl status = setInheritsFromWithStatus(inherit);
        if (!status.isOK())
        {
            RuntimeEditor editor = (RuntimeEditor)getEditor();
            if (editor != null)
            {
                editor.showResultsDialog(Messages.ElemNode_ErrorSettingInheritance, status);
            }
        }
    }

    public ExecutionStatusImpl setInheritsFromWithStatus(StructNode inherit)
    {
        return setInheritsFrom(inherit, null, 5, false);
    }

    public ExecutionStatus setInheritsFrom(StructNode inherit, int validate)
    {
        return setInheritsFrom(inherit, null, validate, false);
    }

    public ExecutionStatusImpl setInheritsFrom(StructNode inherit, int validate, boolean reset)
    {
        return setInheritsFrom(inherit, null, validate, reset);
    }


    public ExecutionStatusImpl setInheritsFrom(StructNode inherit,
            Map<ElemNode, StructNode> elemsToHookUp, int validateOptions, boolean reset)
    {
        // A null struct removes inheritance: the incarnation goes to -1 and the timestamp to 0
        // before dependents are told and the elem is revalidated.
        if (inherit == null)
        {
            setInheritsFromFile(null);
            setInheritsInThisStruct(false);
            _inheritsFromIncarnation = -1;
            _inheritsFromTimestamp = 0L;
            clearoutInheritance();
            if (getDependencyManager() != null)
            {
                getDependencyManager().referencedFilesChanged(getStructNode());
            }
            return setupValidate(validateOptions);
        }

        StructNode currentInheritsFrom = getInheritsFrom();

        if (_log.isDebugEnabled())
        {
            _log.debug("setInheritsFrom: " + this + " struct: " + inherit);
        }

        // The elems to hook up are kept in this thread's validation context, which is created the
        // first time it is needed.
        if (elemsToHookUp != null)
        {
            ValidationContext valContext = _threadContext.get().getValContext();
            if (valContext == null)
            {
                valContext = new ValidationContext();
                _threadContext.get().setValContext(valContext);
            }

            valContext._importerElemsToHookUp = elemsToHookUp;
        }

        // Save the current inherits from so it can be restored if the new
        // one fails
        StructNode savedInheritsFrom = currentInheritsFrom;

        // Drops any derived copy made for the previous inheritance before the new file is set.
        setSavedDerivedCopy(null);

        setInheritsFromFile(inherit.getResource());
        setInheritsInThisStruct(true);

        // Whether children existed is captured before setup, because setup may add children. On
        // failure they are removed only if the elem started with none.
        boolean hasKids = false;
        Iterator it = allChildren();
        if (it.hasNext())
        {
            hasKids = true;
        }

        ExecutionStatusImpl status = setupInheritsFrom(savedInheritsFrom,
                validateOptions);
        // A severity of 4 or more counts as failure. The previous inheritance is then restored and
        // the failing status is still returned to the caller.
        if (status != null && status.getOverallSeverity() >= IStatus.ERROR)
        {
            // Restoring the previous inheritance passes reset as true, so a failure while
            // restoring is treated as impossible rather than retried.
            if (reset)
            {
                System.err.println(status);
                Util.impossible("Error resetting inheritance ");
            }
            // Go back to the previous inheritance
            setInheritsFrom(savedInheritsFrom, 5, true);

            if (!hasKids)
            {
                // If there were no original kids, remove what was added
                it = allChildren();
                while (it.hasNext())
                {
                    it.next();
                    it.remove();
                }
            }
            return status;
        }
        else
        {
            // Notify the editor that the referenced file changed
            if (getEditor() != null)
            {
                getEditor().getDependencyManager().referencedFilesChanged(
                        getStructNode());
            }

            return status;
        }
    }

    protected ExecutionStatusImpl setupInheritsFrom(StructNode prevInheritsFrom, int options)
    {
        if (_inheritsFromFile == null)
        {
            return new ExecutionStatusImpl(getRuntime());
        }

        // The ignore bracket is closed in finally so it never stays open after an exception.
        try
        {
            startCondValidateIgnore();
            if (_log.isDebugEnabled())
            {
                _log.debug("setupInheritsFrom: " + this + " struct: "
                        + _inheritsFromFile);
            }

            // No previous inherits from, so the inheritance has to be
            // initialized
            if (prevInheritsFrom == null)
            {
                setNeedInheritInit(true);
            }
        }
        finally
        {
            endCondValidateIgnore();
        }

        StructNode inheritsFrom = getInheritsFrom();

        // Without an inherits struct or its root there is nothing to validate against, so an empty
        // status is returned.
        if (inheritsFrom == null || inheritsFrom.getRootElem() == null)
        {
            return new ExecutionStatusImpl(getRuntime());
        }

        return setupValidate(options);
    }

    /**
     * Depth first, parent before children. Collects this elem and every descendant whose inherits
     * from file is the given struct's resource.
     */
    private void findInheritedFrom(List foundElems, StructNode structNode)
    {
        if (ResourceHelper.equals(_inheritsFromFile,
                structNode.getResource()))
        {
            foundElems.add(this);
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ElemNode childElem = (ElemNode)getChildAt(i);
            childElem.findInheritedFrom(foundElems, structNode);
        }
    }

    private ExecutionStatusImpl setupValidate(int options)
    {
        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

        conditionalValidate(results, options);
        if (options == 4)
        {
            return results;
        }

        // Find all nodes in the inherited struct which inherit from that
        // same struct and validate them
        List<ElemNode> foundElems = new ArrayList<>();
        if (hasInheritsFrom())
        {
            ElemNode startElem = getInheritsFrom().getRootElem();
            if (startElem != null)
            {
                // The walk uses getChildCount, which calls conditionalValidate, so it runs inside
                // the ignore bracket. The finally block ends the bracket even if the walk throws.
                try
                {
                    startCondValidateIgnore();
                    startElem.findInheritedFrom(foundElems, getInheritsFrom());
                }
                finally
                {
                    endCondValidateIgnore();
                }

                for (int i = 0, len = foundElems.size(); i < len; i++)
                {
                    ElemNode foundElem = foundElems.get(i);
                    foundElem.conditionalValidate(results, 5);
                }

                return results;
            }
        }
        return results;
    }

    public void setInheritsFromCopyRule(int inheritsFromCopyRule)
    {
        // An unchanged rule is a no-op. Any change forces a fresh inheritance init against the
        // current inherits from.
        if (inheritsFromCopyRule == _inheritsFromCopyRule)
        {
            return;
        }

        super.setInheritsFromCopyRule(inheritsFromCopyRule);
        setNeedInheritInit(true);
        invalidateLastSIValidated();
        setupInheritsFrom(getInheritsFrom(), 5);
    }

    public boolean isInheritsFromSomething()
    {
        if (getInheritedElem() == null
                && getInheritedElemAtInheritsFrom() == null)
        {
            return false;
        }
        return true;
    }

    public boolean isComingFromParent()
    {
        if (getInheritedElem() != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Renaming is forbidden for any inheriting elem, except one that has its own inherits from
     * whose copy rule has bit 1 clear.
     */
    public boolean isNameChangeForbidden()
    {
        if (!isInheritsFromSomething())
        {
            return false;
        }

        if (hasInheritsFrom()
                && (getInheritsFromCopyRule() & 1) == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * The direct inherited elem wins. The one at the inherits from point is used only when the
     * copy rule is non-zero.
     */
    public ExprHolderNode getInheritedExprHolder()
    {
        if (getInheritedElem() != null)
        {
            return getInheritedElem();
        }
        if ((getInheritedElemAtInheritsFrom() != null)
                && (getInheritsFromCopyRule() != 0))
        {
            return getInheritedElemAtInheritsFrom();
        }

        return null;
    }

    /**
     * Follows inherited elems, then the root of the inherits from struct, until an elem with
     * neither is reached.
     */
    public ElemNode getUltimateInheritedElem()
    {
        if (getInheritedElem() != null)
        {
            return getInheritedElem().getUltimateInheritedElem();
        }

        // If we have no inherited elem, follow the root of the inherits
        // from or return this one
        if (hasInheritsFrom() && getInheritsFrom().getRootElem() != null)
        {
            return getInheritsFrom().getRootElem().getUltimateInheritedElem();
        }

        return this;
    }

    public boolean allowsRecursiveExpand()
    {
        if (_useChildrenOf == null && _recursiveInheritElem == null)
        {
            return false;
        }

        return true;
    }

    /**
     * An elem may not use its own children or those of an elem in another struct.
     */
    public void setUseChildrenOf(RuntimeElemNode useChildrenOf)
    {
        if (useChildrenOf == this)
        {
            throw new DesignException(Messages.ElemNode_CannotSetToUseChildrenOfYourself
                    + this);
        }

        // Make sure useChildrenOf is not pointing to another structnode
        if (useChildrenOf != null
                && useChildrenOf.getStructNode() != getStructNode())
        {
            Util
                    .impossible("Can't set useChildrenOf to an elem in another struct");
        }

        super.setUseChildrenOf(useChildrenOf);
    }

    public boolean isNeedInheritInit()
    {
        if ((_elemflags & FLAG_NEED_INHERIT_INIT) != 0)
        {
            return true;
        }
        return false;
    }

    public void setNeedInheritInit(boolean need)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("setNeedInheritInit: " + this + " struct: "
                    + getStructNode() + ": " + need);
        }

        if (need)
        {
            _elemflags |= FLAG_NEED_INHERIT_INIT;
        }
        else
        {
            _elemflags &= ~FLAG_NEED_INHERIT_INIT;
        }
    }

    /**
     * True if either difference flag (0x8 or 0x10) is set, or if any elem below has been counted
     * as different.
     */
    public boolean isDifferentFromInherited()
    {
        // Different if this elem itself is flagged
        if (isDifferentFromInheritedFlag())
        {
            return true;
        }
        // or if any elem under it is different
        if (_differentFromInheritedCount <= 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Always fails: callers must use an overload that passes condValOptions, which selects which
     * difference flag is meant.
     */
    public void setDifferentFromInherited(boolean different)
    {
        Util.impossible();
    }

    public void setDifferentFromInherited(boolean different,
            int condValOptions)
    {
        setDifferentFromInherited(different, condValOptions, false);
    }

    public void setDifferentFromInherited(boolean different,
            int condValOptions, boolean onlyAncestors)
    {
        ElemNode parentInherits = getEnclosingInheritsAtParent(false);

        if (_log.isDebugEnabled())
        {
            _log.debug("+++setDiff: " + this + " diff: "
                    + Boolean.toString(different).toUpperCase()
                    + (((condValOptions & COND_VAL_NESTED) != 0)
                            ? " AT INHERITS "
                            : "") +
                           " parentInherits: "
                    + parentInherits);
        }

        boolean differentFromInherited = isDifferentFromInheritedFlag(condValOptions);

        // If there is an enclosing inherits, update the count on it
        // and set the flag here
        if (parentInherits != null)
        {
            // Counts on the enclosing inherits change only when the selected flag actually flips,
            // so setting the same value twice does not count twice.
            if (different != differentFromInherited)
            {
                if (different)
                {
                    parentInherits.updateDiffCount(1);
                }
                else
                {
                    parentInherits.updateDiffCount(-1);
                }
            }
            // With onlyAncestors the ancestor counts are adjusted but this elem's own flag is left
            // as it is.
            if (!onlyAncestors)
            {
                setDifferentFromInheritedFlag(different, condValOptions);
            }
        }
        else
        {
            // Without an inherits from the flag can only be cleared
            if ((_inheritsFromFile != null) || !different)
            {
                if (!onlyAncestors)
                {
                    setDifferentFromInheritedFlag(different, condValOptions);
                }
            }
        }
    }

    private boolean isDifferentFromInheritedFlag()
    {
        if ((_elemflags & 0x18) != 0)
        {
            return true;
        }
        return false;
    }

    // Option 0x80 selects the flag for the difference at the inherits from
    private boolean isDifferentFromInheritedFlag(int condValOptions)
    {
        int flag = 0;
        if ((condValOptions & COND_VAL_NESTED) != 0)
        {
            flag = FLAG_DIFFERENT_FROM_INHERITED_AT_INHERITS_FROM;
        }
        else
        {
            flag = FLAG_DIFFERENT_FROM_INHERITED;
        }

        if ((_elemflags & flag) != 0)
        {
            return true;
        }
        return false;
    }

    // Option 0x80 selects the flag for the difference at the inherits from
    private void setDifferentFromInheritedFlag(boolean different,
            int condValOptions)
    {
        int flag = 0;
        if ((condValOptions & COND_VAL_NESTED) != 0)
        {
            flag = FLAG_DIFFERENT_FROM_INHERITED_AT_INHERITS_FROM;
        }
        else
        {
            flag = FLAG_DIFFERENT_FROM_INHERITED;
        }
        if (different)
        {
            _elemflags |= flag;
        }
        else
        {
            _elemflags &= ~flag;
        }
    }

    protected void updateDiffCount(int number)
    {
        _differentFromInheritedCount += number;
        if (_log.isDebugEnabled())
        {
            _log.debug("updateDiffCount: " + this + " delta: " + number
                    + " count: " + _differentFromInheritedCount);
        }

        // Keep the count from going negative
        if (_differentFromInheritedCount < 0)
        {
            _differentFromInheritedCount = 0;
        }

        ElemNode parentInherits = getEnclosingInheritsAtParent(false);
        if (parentInherits != null)
        {
            parentInherits.updateDiffCount(number);
        }
    }

    public int getDifferentFromInheritedCount()
    {
        return _differentFromInheritedCount;
    }

    public void setDifferentFromInheritedCount(int count)
    {
        _differentFromInheritedCount = count;
    }

    /**
     * Starts the search at the parent, so this elem's own inherits from is not considered. A root
     * has no enclosing inherits.
     */
    protected ElemNode getEnclosingInheritsAtParent(boolean inThisOnly)
    {
        if (isRoot())
        {
            return null;
        }
        return ((ElemNode)getParentBaseNode())
                .getEnclosingInherits(inThisOnly);
    }

    /*
     * if inThisOnly is set, we only return the enclosing inherits which is
     * expanded in THIS struct.
     */
    protected ElemNode getEnclosingInherits(boolean inThisOnly)
    {
        // Unlike getEnclosingInheritsAtParent, the search starts with this elem itself.
        for (ElemNode lookElem = this; lookElem != null; lookElem = (ElemNode)lookElem
                .getParentBaseNode())
        {
            if (lookElem.hasInheritsFrom())
            {
                if (!inThisOnly || lookElem.isInheritsInThisStruct())
                {
                    return lookElem;
                }
            }
        }
        return null;
    }

    /**
     * New means not inherited, yet placed below some enclosing inherits.
     */
    public boolean isNewInChild()
    {
        // If this node inherits from something, then by definition it is
        // not new
        if (getInheritedElem() != null)
        {
            return false;
        }

        // If there is no enclosing inherits above this node, it cannot be
        // new in a child
        if (getEnclosingInheritsAtParent(false) == null)
        {
            return false;
        }
        return true;
    }

    public boolean isModifiedInChild()
    {
        return isDifferentFromInheritedFlag();
    }

    public boolean isIgnoreInheritedAdditions()
    {
        if ((_elemflags & FLAG_IGNORE_INHERITED_ADDITIONS) != 0)
        {
            return true;
        }
        return false;
    }

    public void setIgnoreInheritedAdditions(boolean ignore)
    {
        if (ignore)
        {
            _elemflags |= FLAG_IGNORE_INHERITED_ADDITIONS;
        }
        else
        {
            _elemflags &= ~FLAG_IGNORE_INHERITED_ADDITIONS;
        }
    }

    public ElemNode getSavedOrigCopy()
    {
        return _savedOrigCopy;
    }

    public void setSavedOrigCopy(ElemNode cloneNode)
    {
        _savedOrigCopy = cloneNode;
    }

    public ElemNode getSavedOrigCopyAtInheritsFrom()
    {
        return _savedOrigCopyAtInheritsFrom;
    }

    public void setSavedOrigCopyAtInheritsFrom(
            ElemNode savedEnclosingOrigCopy)
    {
        _savedOrigCopyAtInheritsFrom = savedEnclosingOrigCopy;
    }

    public ElemNode getSavedDerivedCopy()
    {
        return _savedDerivedCopy;
    }

    public void setSavedDerivedCopy(ElemNode cloneNode)
    {
        _savedDerivedCopy = cloneNode;
    }

    public String getTextName(int i)
    {
        return TEXT_DESCRIPTIONS[i];
    }

    public String[] getText()
    {
        return _textArray;
    }

    public void setText(String[] textArray)
    {
        _textArray = textArray;
    }

    /**
     * Returns null for every index while no text has been set. An index outside 0 to 5 throws.
     */
    public String getText(int index)
    {
        if (_textArray == null)
        {
            return null;
        }
        return _textArray[index];
    }

    /**
     * The array of 6 is created lazily, one slot per TEXT_DESCRIPTIONS entry. Storing null when no
     * array exists leaves it unallocated. The node is marked modified, as for its name.
     */
    public void setText(int index, String value)
    {
        if (_textArray == null)
        {
            if (value == null)
            {
                return;
            }
            _textArray = new String[6];
        }

        _textArray[index] = value;
        modified(0);
    }

    public String getLongDesc()
    {
        return getText(0);
    }

    public void setLongDesc(String value)
    {
        setText(0, value);
    }

    public String getPurpose()
    {
        return getText(1);
    }

    public void setPurpose(String value)
    {
        setText(1, value);
    }

    public String getSemantics()
    {
        return getText(2);
    }

    public void setSemantics(String value)
    {
        setText(2, value);
    }

    public String getComments()
    {
        return getText(3);
    }

    public void setComments(String value)
    {
        setText(3, value);
    }

    public String getExampleValue()
    {
        return getText(5);
    }

    public void setExampleValue(String value)
    {
        setText(5, value);
    }

    public String getUserNotes()
    {
        return getText(4);
    }

    public void setUserNotes(String value)
    {
        setText(4, value);
    }

    public String getTemplateAnchor()
    {
        return _templateAnchor;
    }

    public void setTemplateAnchor(String argTemplateAnchor)
    {
        _templateAnchor = argTemplateAnchor;
    }

    /**
     * A group carries no data type, so any non-zero group type clears it.
     */
    public void setGroupType(int argGroupType)
    {
        super.setGroupType(argGroupType);

        // A group has no data type
        if (_groupType != 0)
        {
            setDataType(Types.NONE);
        }
    }

    /**
     * isAttributes recognises the header by this exact name.
     */
    public void setupAttributeHeader()
    {
        setName("Attributes");
        setVisible(false);
        setDataType(Types.NONE);
        setGroupType(3);
    }

    public static boolean isAttributes(RuntimeElemNode node)
    {
        if (node.getName() != null && node.getName().equals("Attributes"))
        {
            return true;
        }
        return false;
    }

    public static boolean isValue(RuntimeElemNode node)
    {
        if (node.getElemType() == ELEM_VALUE)
        {
            return true;
        }
        return false;
    }

    /**
     * The attributes header is created on first use and inserted as the first child. Each new
     * attribute is appended after the existing ones.
     */
    public ElemNode addAttribute(String name, String defaultValue)
    {
        ElemNode attrHeader = (ElemNode)RuntimeElemHelper
                .getAttributeHeader(this);
        if (attrHeader == null)
        {
            attrHeader = (ElemNode)getBaseTypeNode().createBaseNode();
            attrHeader.setupAttributeHeader();
            attrHeader.setStructNode(getStructNode());
            insert(attrHeader, 0);
        }

        ElemNode attrNode = (ElemNode)getBaseTypeNode().createNode();
        attrNode.setName(name);
        attrNode.setElemType(ELEM_ATTRIBUTE);
        attrNode.setStructNode(getStructNode());
        if (defaultValue != null)
        {
            attrNode.setDefaultValue(defaultValue);
        }
        attrHeader.insert(attrNode, attrHeader.getChildCount());
        return attrNode;
    }

    /**
     * Type 6 clears both data and group type. Type 5 turns the parent into a non-group elem and
     * gives it data type 2 if it had none.
     */
    public void setElemType(int elemType)
    {
        super.setElemType(elemType);
        _elemType = elemType;
        if (_elemType == 6)
        {
            setDataType(Types.NONE);
            setGroupType(0);
        }
        else if (_elemType == 5)
        {
            // A value elem makes its parent a non-group elem with a data type
            ElemNode parent = (ElemNode)getParentBaseNode();
            if (parent != null)
            {
                parent.setGroupType(0);
                if (parent.getDataType() == Types.NONE)
                {
                    parent.setDataType(Types.STRING);
                }
            }
        }
    }

    public void setElemGroupDataType(ElemNode otherElem)
    {
        setElemType(otherElem.getElemType());
        setGroupType(otherElem.getGroupType());
        setDataType(otherElem.getDataType());
    }

    public boolean isRowElem()
    {
        if (getStructNode().getRowElem() == this)
        {
            return true;
        }
        return false;
    }

    public ElemNode getInheritedElem()
    {
        return _inheritedElem;
    }

    public void setInheritedElem(ElemNode elem)
    {
        _inheritedElem = elem;
    }

    public ElemNode getInheritedElemAtInheritsFrom()
    {
        return _inheritedElemAtInheritsFrom;
    }

    public void setInheritedElemAtInheritsFrom(ElemNode elem)
    {
        _inheritedElemAtInheritsFrom = elem;
    }

    private void setIconType(int type)
    {
        _iconType = type;
        if (type != -1)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("setIconType: " + this + " type: " + _iconType);
            }
        }
    }

    /**
     * The icon type is cached. While no struct node is set, the uncalculated negative value is
     * returned and nothing is cached.
     */
    public int getIconType()
    {
        // A negative icon type means it still has to be calculated
        if (_iconType > -1)
        {
            return _iconType;
        }

        if (getStructNode() == null)
        {
            return logIconType(1);
        }

        // New in child is checked before modified in child, so it takes precedence. 0 means
        // neither.
        setIconType(0);

        if (isNewInChild())
        {
            setIconType(1);
        }
        else if (isModifiedInChild())
        {
            setIconType(2);
        }

        return logIconType(5);
    }

    private int logIconType(int where)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("getIconType: " + this + " iconType: " + _iconType
                    + " where: " + where);
        }
        return _iconType;
    }

    public void setExcluded(boolean excluded)
    {
        if (excluded)
        {
            _elemflags |= FLAG_EXCLUDED;
        }
        else
        {
            _elemflags &= ~FLAG_EXCLUDED;
        }
    }

    public boolean isExcluded()
    {
        if ((_elemflags & FLAG_EXCLUDED) != 0)
        {
            return true;
        }
        return false;
    }

    public void setOtherCompareJunk(String junk)
    {
        _otherCompareJunk = junk;
    }

    public String getOtherCompareJunk()
    {
        return _otherCompareJunk;
    }

    /**
     * Children are brought up to date by conditionalValidate with option 33 before they are read.
     * The other child accessors below do the same.
     */
    public Iterator children()
    {
        // Make sure the children are set up before they are accessed
        conditionalValidate(null, 33);
        return super.children();
    }

    public Object[] childrenArray()
    {
        conditionalValidate(null, 33);
        return super.childrenArray();
    }

    public Object[] allChildrenArray()
    {
        conditionalValidate(null, 33);
        return super.allChildrenArray();
    }

    public Iterator allChildren()
    {
        conditionalValidate(null, 33);
        return super.allChildren();
    }

    public int getChildCount()
    {
        conditionalValidate(null, 33);
        return super.getChildCount();
    }

    /**
     * Reads the child count without triggering conditionalValidate.
     */
    protected int getChildCountSuper()
    {
        return super.getChildCount();
    }

    /**
     * The read-only bit is cleared first, so it always reflects the latest check.
     * super.getChildCount avoids triggering validation here.
     */
    private boolean canUseReadOnly()
    {
        _elemflags &= ~FLAG_CAN_USE_READ_ONLY;
        if (super.getChildCount() != 0)
        {
            // Has children, so we're editable
            return false;
        }

        if (isDifferentFromInherited())
        {
            return false;
        }

        // Read-only applies only to a childless, unmodified elem with a usable inherits from root
        // that is not a recursive inherits.
        if (hasInheritsFrom() && getInheritsFrom().getRootElem() != null
                && _recursiveInheritElem == null)
        {
            _elemflags |= FLAG_CAN_USE_READ_ONLY;
            return true;
        }

        return false;
    }


    @Override
    public int getReadOnlyChildCount()
    {
        if (canUseReadOnly())
        {
            if (_inheritedElem != null)
                return _inheritedElem.getReadOnlyChildCount();

            // With no inherited element, the count comes from the root element of the inherited
            // struct.
            return getInheritsFrom().getRootElem().getReadOnlyChildCount();
        }
        // The miss counter only counts elements that inherit from a file.
        if (_inheritsFromFile != null)
            TransformCounters.getCurrentTransformCounters()._elemReadOnlyMiss++;

        // The finally keeps start/endCondValidateAllow paired even if getChildCount throws.
        try
        {
            startCondValidateAllow();
            return getChildCount();
        }
        finally
        {
            endCondValidateAllow();
        }
    }

    @Override
    public BaseNode getReadOnlyChildAt(int i)
    {
        // Bit 0x200 of _elemflags sends the lookup to the inherited side even when
        // canUseReadOnly() is false; only with both off are this element's own children used.
        if ((_elemflags & FLAG_CAN_USE_READ_ONLY) == 0
                        && !canUseReadOnly())
        {

            if (_inheritsFromFile != null)
                TransformCounters.getCurrentTransformCounters()._elemReadOnlyMiss++;

            ElemNode child = (ElemNode)getChildAt(i);
            // If the child inherits something and is not ready for read only
            // use, validate it first
            if (child != null && child.hasInheritsFrom()
                            && (child.isNeedInheritInit() || !child.canUseReadOnly()))
            {
                int options = 36;
                child.conditionalValidate(null, options);
            }
            return child;
        }

        if (_inheritedElem != null)
            return _inheritedElem.getReadOnlyChildAt(i);

        return getInheritsFrom().getRootElem().getReadOnlyChildAt(i);
    }

    @Override
    public int getAllChildCount()
    {
        // Every call runs conditionalValidate before counting.
        int validateOptions = 33;
        conditionalValidate(null, validateOptions);

        return super.getAllChildCount();
    }

    /**
     * This is called when the array is expanded in the UI.
     */
    public void uiExpandSubclass(IBaseTree tree, int options)
    {
        if (getStructNode() == null) return;

        // Validation here only happens when the struct does not show only visible elements.
        if (!getStructNode().isShowOnlyVisibleElems())
        {
            // Need to expand to show errors
            ExecutionStatusInternal results = new ExecutionStatusImpl(
                            getRuntime());

            int validateOptions = 5;
            conditionalValidate(results, validateOptions);

            // Results appear only when bit 1 of the options is set and at least one problem was
            // found.
            if ((options & 1) != 0
                            && results.getOverallSeverity() > IStatus.OK)
            {
                results.setTitle(Messages.ElemNode_ErrorExpanding);
                ((RuntimeEditor)getEditor())
                                .showResultsViewAsync(results);
            }
        }
    }

    /**
     * Hook this element up to its struct node.
     */
    protected void createdRecreatedCommon()
    {
        // An element that already has a struct only re-registers itself as root; otherwise it
        // takes its parent's struct, or the editor's current main node when it is a root.
        if (_structNode != null)
        {
            if (isRoot()) _structNode.setRootElem(this);
            return;
        }

        ElemNode parentElem = (ElemNode) getParentBaseNode();
        if (parentElem != null)
        {
            _structNode = parentElem.getStructNode();
        }
        else
        {
            // With no editor or no current main node, _structNode stays null.
            if (getEditor() != null
                            && getEditor().getCurrentMainNode() != null)
            {
                _structNode = (StructNode) getEditor().getCurrentMainNode();
                _structNode.setRootElem(this);
            }
        }
    }

    /**
     * Unlike createdRecreatedCommon, this always replaces _structNode, so a pasted element takes
     * the struct of the place it lands.
     */
    protected void createdPastedCommon()
    {
        ElemNode parentElem = (ElemNode) getParentBaseNode();
        if (parentElem != null)
        {
            _structNode = parentElem.getStructNode();
        }
        else
        {
            if (getEditor() != null
                            && getEditor().getCurrentMainNode() != null)
            {
                _structNode = (StructNode) getEditor().getCurrentMainNode();
                _structNode.setRootElem(this);
            }
        }
    }

    @Override
    public void created(TreeActionCommon cAction)
    {
        super.created(cAction);
        createdRecreatedCommon();

        ElemNode parentElem = (ElemNode) getParentBaseNode();
        // A new child can turn its parent into a group element.
        if (parentElem != null) updateParentGroupAndDataType(parentElem, this);
    }
    
    /**
     * Check for implied group/data types of this element based on a child.
     */
    public void updateParentGroupAndDataType(BaseNode childNode)
    {
        // Loop through all children looking for a node to check groupType
        boolean doit = true;

        // When the given node is not an ElemNode, the first non-null child stands in for it; with
        // no children nothing changes.
        if (!(childNode instanceof ElemNode))
        {
            int childCount = getChildren().length;
            if (childCount > 0)
            {
                for (Object child : getChildren())
                {
                    childNode = (BaseNode) child;
                    if (childNode != null)
                    {
                        break;
                    }
                }
            }
            else
            {
                doit = false;
            }
        }

        if (!doit) return;

        updateParentGroupAndDataType(this, (ElemNode) childNode);
    }
    
    /**
     * A parent with group type 0 becomes group type 1 with data type 0 when the child is a group,
     * or has element type 0 and group type 0; a child named "Attributes" never triggers this. For
     * example, a child with element type 0 and group type 0 converts the parent, while a child
     * with element type 5 and group type 0 does not.
     */
    public static void updateParentGroupAndDataType(ElemNode parentElem, ElemNode child)
    {
        // Check for implied grouping and data types
        if (parentElem.getGroupType() == 0
                        && (child.getName() == null || !child.getName()
                                        .equals("Attributes")))
        {
            if (child.getElemType() == ELEM_STANDARD && child.getGroupType() == 0
                            || child.getGroupType() != 0)
            {
                // Change the parent over to a group element
                parentElem.setGroupType(1);
                parentElem.setDataType(Types.NONE);
            }
        }
    }

    @Override
    public void recreated()
    {
        super.recreated();
        createdRecreatedCommon();
    }

    public void pasted()
    {
        createdPastedCommon();
    }

    @Override
    public void beforeDelete(TreeActionCommon action)
    {
        // A root element clears itself from its struct before deletion goes on.
        if (isRoot()) getStructNode().setRootElem(null);
        setDifferentFromInherited(true, 0, true);
        super.beforeDelete(action);
    }

    @Override
    public void beforeSave()
    {
        super.beforeSave();
    }

    /**
     * Show properties read only. 
     */
    @Override
    public void doProperties(IBaseTree tree, PropertyResultListener prl,
                    TreeActionComposite cAction)
    {
	// Properties are always shown read-only; the listener and composite action are not used.
	getEditor().showPropertySheetReadOnly(this);
    }
    
    public BaseNode getStartMoveCopyNode(BaseNode parent)
    {
        // For a MapElemNode parent, use the element node it
        // maps to this element's name.
        if (parent instanceof MapElemNode)
        {
            MapElemNode mapElemNode = (MapElemNode) parent;
            BaseNode replaceNode = mapElemNode.getElemNodeToUse(getName());
            if (replaceNode == null)
            {
                Util.impossible("Replace node not found for: "
                                + " " + parent + " on: " + this);
            }
            return replaceNode;
        }
        return this;
    }

    public int getPreferredTransferAction(IBaseTree tree, int transferAction,
                    BaseNode targetNode)
    {
        // When bit 1 is set outside tree type 2, the whole mask is replaced by 2; otherwise it is
        // returned unchanged.
        if ((transferAction & 1) != 0
                        && tree.getType() != RuntimeEditor.TREE_TYPE_ELEM)
        {
            return 2;
        }
        return transferAction;
    }

    @Override
    public BaseTypeNode getElemRefType()
    {
        return findType(232);
    }

    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate,
                    int transferAction) throws PasteException
    {
        // Pasting into a map element tree is always refused.
        if (MapElemNode.isMapElemTree(tree))
        {
            throw new PasteException(Messages.ElemNode_8);
        }

        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    @Override
    protected void beforeProcessCopyFrom()
    {
        // This must stay paired with afterProcessCopyFrom.
        startCondValidateAllow();
    }

    @Override
    protected void afterProcessCopyFrom()
    {
        endCondValidateAllow();
    }

    @Override
    protected void doPasteSubclass(final IBaseTree tree,
                    final BaseNodeImpl sourceNode, final int transferAction,
                    final int position, final String newName,
                    final TreeActionComposite outerCAction) throws PasteException
    {
        // The checks run in order: a FuncNode dropped into tree type 6 goes to the function type,
        // an ExprNode goes to the superclass, then struct and element sources are handled.
        if (sourceNode instanceof FuncNode && tree.getType() == RuntimeEditor.TREE_TYPE_EXPR)
        {
            FuncTypeNode typeNode = (FuncTypeNode) findType(210);
            typeNode.doPasteFuncOnEnclosing(this, tree, 
                            (FuncNode)sourceNode, outerCAction, tree.getNumber());

            return;
        }
       
        if (sourceNode instanceof ExprNode)
        {
            super.doPasteSubclass(tree, sourceNode, transferAction, position,
                            newName, outerCAction);
            return;
        }

        if (sourceNode instanceof StructNode)
        {
            String label = "";
            // The label is built only when GUI updates are on; otherwise it stays empty.
            if (!getRuntime().isSuppressGuiUpdate())
            {
                label = Messages.ElemNode_DropPasteStruct
                                + sourceNode + Messages.ElemNode_to
                                + ((tree != null) ? tree.getName() : "<none>");
            }

            TreeAction action = new TransformTreeAction(label,
                            TransformTreeActions.DROP_STRUCT,
                            tree, getEditor());

            // The action joins the outer composite before it runs, so undoing the composite also
            // undoes the inheritance.
            if (outerCAction != null)
            {
                outerCAction.add(action);
            }

            action.setSourceNode(sourceNode);
            action.setTargetNode(this);
            // The struct source is always treated with transfer action 2, whatever the caller
            // passed.
            action.setTransferAction(2);
            action.doAction();
        }
        else if (sourceNode instanceof ElemNode)
        {
            ElemNode sourceElem = (ElemNode) sourceNode;
            // An element of type 5 dropped with bit 0x100 set, onto an element with no expression
            // 6, becomes a reference instead of a copy.
            if (sourceElem.getElemType() == ELEM_VALUE
                            && (transferAction & 0x100) != 0
                            && getExpr(6) == null)
            {
                // Paste as an element reference
                pasteAsElemRef(sourceElem, tree,
                                RuntimeEditor.TREE_TYPE_EXPR, -1,
                                transferAction, null, outerCAction);

                return;
            }

            // The parent and listener are captured before the paste because a move can delete the
            // source node, after which they are needed to report its removal.
            final BaseNode dropParent = sourceNode.getParentBaseNode();
            final IDeltaListener listener = sourceNode.getListener();
            try
            {
                getRuntime().showWaitCursorWhile(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ElemNode.super.doPasteSubclass(tree, sourceNode, transferAction, position, 
                                                        newName, outerCAction);
                                    }
                                }, 2);

            }
            finally
            {
                // This runs even when the paste throws, so the refresh and the removal notice are
                // never skipped.
                fireRefresh();
                // Tell the listener captured before the paste if the source
                // node was deleted
                if (sourceNode.isDeleted())
                {
                    listener.remove(dropParent, sourceNode);
                }
                if (!getRuntime().isSuppressGuiUpdate()
                                && getEditor() != null)
                {
                    BaseMainNode editorMainNode = ((RuntimeEditor)(getEditor()))
                                    .getCurrentMainNode();
                    if (editorMainNode == getMainNode())
                    {
                        ((RuntimeEditor)getEditor()).refreshCurrentMainNode();
                    }
                }
            }
        }
        else
        {
            throw new PasteException(Messages.ElemNode_NodeColon
                            + sourceNode
                            + Messages.ElemNode_cannotBePastedHere);
        }
    }

    @Override
    public void doAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {
            case TreeAction.PROPERTY:
                // The parent's previous ignoreInheritedAdditions value is stored in the action so
                // undoAction can put it back exactly.
                if (getElemType() == ELEM_VALUE
                                    && getInheritedElem() != null)
                {
                    // Turn on ignoreInheritedAdditions on the parent, the
                    // undo restores the previous value
                    TransformTreeAction tAction = (TransformTreeAction) action;
                    ElemNode elemParent = (ElemNode) getParentBaseNode();
                    if (elemParent != null)
                    {
                        tAction.setParentIgnoreInheritedAdditions(elemParent
                                        .isIgnoreInheritedAdditions());
                        elemParent.setIgnoreInheritedAdditions(true);
                    }
                }

                super.doAction(action);
                break;

            case TransformTreeActions.DROP_STRUCT:
                ExecutionStatusImpl status = setInheritsFromWithStatus((StructNode)(action
                                .getSourceNode()));

                // On failure the action is killed and the method returns before modified(), so
                // nothing is marked changed.
                if (!status.isOK())
                {
                    // Notify the user and abandon the action
                    RuntimeEditor editor = (RuntimeEditor) getEditor();
                    if (editor != null)
                    {
                        editor.showResultsDialog(Messages.ElemNode_ErrorSettingInheritance,
                                        status);
                    }

                    action.die();
                    return;
                }

                modified(0);
                break;

            default:
                super.doAction(action);
        }
    }

    @Override
    public void undoAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {
            case TreeAction.PROPERTY:
                if (getElemType() == ELEM_VALUE
                                && getInheritedElem() != null)
                {
                    // We turned on ignoreInheritedAdditions - put it back
                    TransformTreeAction tAction = (TransformTreeAction) action;
                    ElemNode elemParent = (ElemNode) getParentBaseNode();
                    if (elemParent != null)
                    {
                        elemParent
                                        .setIgnoreInheritedAdditions(tAction
                                                        .isParentIgnoreInheritedAdditions());
                    }
                }

                super.undoAction(action);
                break;

            case TransformTreeActions.DROP_STRUCT:
                // Turn the inheritance off
                setInheritsFromWithStatus(null);
                setInheritedElemAtInheritsFrom(null);

                // Unhook the children from their inherited elements
                int len = getChildCount();
                for (int i = 0; i < len; i++)
                {
                    ((ElemNode)getChildAt(i)).setInheritedElem(null);
                }

                // Delete all of the child nodes
                nodeDeleteAllChildren(action);

                modified(0);
                break;

            default:
                super.undoAction(action);
        }
    }

    /**
     * Create true and false nodes under this enum.
     */
    public void emitBooleanValues()
    {
        // Appends "true" and then "false" as the last children, both of element type 5 and in this
        // element's struct.
        ElemNode valueElem = (ElemNode) getBaseTypeNode().createNode();

        valueElem.setStructNode(getStructNode());
        valueElem.setElemType(ELEM_VALUE);
        valueElem.setName("true");
        insert(valueElem, getChildCount());

        valueElem = (ElemNode) getBaseTypeNode().createNode();
        valueElem.setStructNode(getStructNode());
        valueElem.setElemType(ELEM_VALUE);
        valueElem.setName("false");
        insert(valueElem, getChildCount());
    }

    /**
     * Called when this element is modified.
     */
    @Override
    protected void modifiedSubclass(int options)
    {
        super.modifiedSubclass(options);
        
        if (_testLogModified && (options & 4) == 0)
        {
            System.out
                            .println("Elem.modifiedSubclass: " + Util.thisId(this));
        }

        // Bit 8 returns before the icon reset and the cell update.
        if ((options & 8) != 0)
        {
            return;
        }

        setIconType(-1);

        // Bit 2 forces validation; otherwise it runs only when modifications are not ignored and
        // bit 1 is clear.
        if ((options & 2) != 0
                        || !isModificationIgnore() && (options & 1) == 0)
        {
            conditionalValidateAfterModified(options);
        }

        // Update the cell
        treeCellModified();
    }

    /**
     * Validate this element and its children on an external request.
     */
    public void doValidate(int options, BaseExecutionStatus resultsStatus)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("doValidate: " + this
                            + " externally requested validation");
        }

        int condValOptions = 5;
        // Bit 0x10 adds 8 to the conditional options, turning 5 into 13.
        if ((options & 0x10) != 0)
        {
            condValOptions |= 8;
        }

        conditionalValidate((ExecutionStatusInternal) resultsStatus,
                        condValOptions);

        return;
    }

    /**
     * Validate this element on an external request without expanding its
     * children.
     */
    public void validateNoChildren(BaseExecutionStatus resultsStatus)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("doValidateNoChildren: " + this
                            + " externally requested validation");
        }
        int condValOptions = 4;
        conditionalValidate((ExecutionStatusInternal) resultsStatus,
                        condValOptions);
    }

    /**
     * Validate this element on an external request, without saving.
     */
    public void validateForImport()
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("doValidateForImport: " + this
                            + " externally requested validation (no save)");
        }

        int validateOptions = 23;
        conditionalValidate(null, validateOptions);

        return;
    }

    /**
     * Start a validation group for the current thread.
     */
    public static void startValidateGroup(int options)
    {
        // Each group replaces the thread's current context, so groups do not nest.
        ValidationContext valContext = new ValidationContext();
        _threadContext.get().setValContext(valContext);

        if ((options & VAL_GROUP_PARENTS_ONLY) == 0)
        {
            valContext._inConditionalValidate = true;
        }
    }

    public static void endValidateGroup()
    {
        _threadContext.get().setValContext(null);
    }

    public static boolean validateForImport(Collection<ElemNode> elemsToValidate,
                    IProgressMonitor pm)
    {
        // With options 0 the parents-only bit is never set, so this group is always marked as in
        // conditional validation.
        ElemNode.startValidateGroup(0);
        try
        {
            int size = elemsToValidate.size();
            int i = 0;
            Iterator it = elemsToValidate.iterator();
            while (it.hasNext())
            {
                // Cancelling returns false; the finally still ends the group.
                if (pm.isCanceled()) return false;

                ElemNode elemNode = (ElemNode) it.next();
                // The counter is 1-based: the third of ten elements shows as 3 and 10.
                pm
                                .subTask(NLS.bind(Messages.ElemNode_ValidatingInheritance, new String[] { Integer.toString(++i), Integer.toString(size), elemNode.toString() }));

                elemNode.validateForImport();
            }
        }
        finally
        {
            ElemNode.endValidateGroup();
        }
        return true;
    }

    /**
     * Set flags on all the ancestors such that they will be checked again for
     * validation even through they haven't been modified.
     */
    public void invalidateLastSIValidated()
    {
        // Need to touch all parents
        ElemNode parentElem = this;
        while (parentElem != null)
        {
            if (_log.isDebugEnabled()) _log.debug("invalidateLastSIValidated: "
                            + parentElem);

            // Already invalid
            if (parentElem._inheritsFromIncarnation == -1)
            {
                return;
            }

            // Ancestors always, this element only if it inherits from something
            if (parentElem != this || parentElem.isInheritsFromSomething())
            {
                parentElem.setMaybeDifferentFromInherited(true);
                // Both the incarnation and the timestamp are reset, so isLastValidationStillGood
                // fails on the next check.
                _log
                                .debug("invalidateLastSIValidated: setting MAYBEDIFF");
            }

            if (parentElem._inheritsFromFile != null)
            {
                parentElem._inheritsFromIncarnation = -1;
                parentElem._inheritsFromTimestamp = 0;

                _log.debug("invalidateLastSIValidated: INVALIDATE");

                // Invalidation does not climb past an element that inherits within this struct.
                if (parentElem.isInheritsInThisStruct())
                {
                    return;
                }
            }
            parentElem = (ElemNode) parentElem.getParentBaseNode();
        }
    }

    public void markAsSIValidated()
    {
        setInitiallyValidated(true);
        StructNode origStruct = getInheritsFrom();
        // Incarnations are recorded only when the element inherits from a struct.
        if (origStruct != null)
        {
            setLastValidatedIncarnations(origStruct);
        }
    }

    /**
     * Whether this element has been validated at least once.
     */
    protected boolean isInitiallyValidated()
    {
        // 0x80 is the initially validated flag
        if ((_elemflags & FLAG_INITIALLY_VALIDATED) != 0) return true;
        return false;
    }

    protected void setInitiallyValidated(boolean validated)
    {
        if (validated)
        {
            _elemflags |= FLAG_INITIALLY_VALIDATED;
        }
        else
        {
            _elemflags &= ~FLAG_INITIALLY_VALIDATED;
        }
    }

    /**
     * Remember the incarnation and creation timestamp of the inherited struct.
     */
    private void setLastValidatedIncarnations(StructNode origStruct)
    {
        _inheritsFromIncarnation = origStruct.getIncarnation();
        _inheritsFromTimestamp = origStruct.getCreationTimestamp();
        if (_log.isDebugEnabled())
            _log.debug("setLastValidatedInc: " + _inheritsFromIncarnation);
    }

    /**
     * Whether the last validation still matches the inherited struct.
     */
    private boolean isLastValidationStillGood(StructNode origStruct)
    {
        if (_log.isDebugEnabled())
            _log.debug("isLastValidatedStillGood: " + this + " ts(inc): "
                            + _inheritsFromTimestamp + "("
                            + _inheritsFromIncarnation + ")" + " inherited: "
                            + origStruct + " ts(inc): "
                            + origStruct.getCreationTimestamp() + "("
                            + origStruct.getIncarnation() + ")");

        // Make sure that we were actually validated at some point
        if (!isInitiallyValidated())
        {
            _log.debug("FALSE - not initially validated");
            TransformCounters.getCurrentTransformCounters()._elemValidationGoodFailure++;
            return false;
        }

        // Both values must match: an equal incarnation with a different creation timestamp still
        // counts as stale.
        if (_inheritsFromTimestamp == origStruct.getCreationTimestamp()
                        && _inheritsFromIncarnation == origStruct
                                        .getIncarnation())
        {
            _log.debug("TRUE");
            TransformCounters.getCurrentTransformCounters()._elemValidationGoodSuccess++;
            return true;
        }

        _log.debug("FALSE: timestamp/inc mismatch");
        TransformCounters.getCurrentTransformCounters()._elemValidationGoodFailure++;
        return false;
    }

    private static class ValidatingElem
    {
        StructNode _validatingStructNode;

        boolean    _saved;

        TransformCompareTreesContext _context;

        boolean    _currentlyValidating;

        ValidatingElem(StructNode structNode)
        {
            _validatingStructNode = structNode;
            // The struct's saved state is captured once, when this record is made.
            _saved = structNode.isSaved();
            _currentlyValidating = true;
        }

        @Override
        public String toString()
        {
            return _validatingStructNode.toString() + " saved: " + _saved;
        }
    }

    @Override
    public void referencedNodeModified(IFile file)
    {
        // Only the incarnation is reset here, unlike invalidateLastSIValidated, which also zeroes
        // the timestamp; either way the next validity check fails.
        _inheritsFromIncarnation = -1;
    }



  protected String getOrigNamePathToAncestor(BaseNode ancNode)
  {
    TreePath treePath = getTreePathToAncestor(ancNode, null);
    if (treePath == null || treePath.getPathCount() == 0) {
      return "";
    }

    StringBuffer path = new StringBuffer();
    int len = treePath.getPathCount();
    for (int i = 0; i < len; i++) {
      ElemNode node = (ElemNode)treePath.getPathComponent(i);
      String nodeName = node.getLocalName();
      // Uses the name from the saved derived copy when there is one, so the path matches names in
      // the inherited struct.
      if (node.getSavedDerivedCopy() != null) {
        nodeName = node.getSavedDerivedCopy().getLocalName();
      }
      // Nodes without a name add nothing. If every node is unnamed, the result is an empty string,
      // as it is for a null or empty tree path.
      if (nodeName != null) {
        path.append("/");
        path.append(nodeName);
        node.appendNodeIndex(path, '[', ']');
      }
    }

    return path.toString();
  }

  @Override
  protected void doValidateExprTrees(ValidateExprTreesContext context)
  {
    TransformCounters counters = TransformCounters.getCurrentTransformCounters();
    ++counters._elemExprValidation;

    super.doValidateExprTrees(context);

    if (!isRoot()) {
      ElemNode parentElem = (ElemNode)getParentBaseNode();
      if ((parentElem).getGroupType() == 0) {
        // The parent of an element must allow children
        if (getElemType() == ELEM_STANDARD
          && getGroupType() == 0) {
          StatusItemImpl error = context._results.addItem(IStatus.ERROR, 215);
          error.addNode(this);
        }
      } else {
        // The parent of an attribute must not allow children
        if (getElemType() == ELEM_VALUE) {
          StatusItemImpl error = context._results.addItem(IStatus.ERROR, 225);
          error.addNode(this);
        }
      }
    }

    // An element may not have both a group type and a data type.
    if (getGroupType() != 0
      && getDataType() != Types.NONE) {
      StatusItemImpl error = context._results.addItem(IStatus.ERROR, 224);
      error.addNode(this);
    }

    // Take the extraExprCounts from any inherited elements and
    // make sure we have at least that many
    if (hasInheritsFrom()) {
      ElemNode inheritedRoot = getInheritsFrom().getRootElem();
      if (inheritedRoot != null) {
        int len = inheritedRoot.getExprCount();
        for (int i = 0; i < len; i++) {
          // Counts only ever grow. For example, if the inherited root has 3 expressions at index i
          // and this element has 1, index i is raised by 2. If this element already has 4, nothing
          // changes.
          int delta = inheritedRoot.getExprCount(i) - getExprCount(i);
          if (delta > 0) {
            incrementExprCount(i, delta);
          }
        }
      }
    }
  }

  /**
   * @param options conditional validation option flags; only the explicit
   *          flag (2) is looked at here.
   */
  protected void conditionalValidateAfterModified(int options)
  {
    // MODIFIED | NO_GUI_REFRESH | ALLOW
    int validateOptions = 76;

    ElemNode enclosingInherits = getEnclosingInherits(false);
    if (enclosingInherits == null) {
      // Nothing to do
      return;
    }

    invalidateLastSIValidated();
    if (enclosingInherits != this) {
      // The enclosing inheriting element revalidates with DO_CHILDREN (1) added, so this element
      // is covered as one of its descendants.
      enclosingInherits.conditionalValidate(null, 1 | validateOptions);
    } else {
      conditionalValidate(null, validateOptions);
    }

    if ((options & 2) != 0) {
      // Mark a new element as different from the inherited one
      if (isNewInChild()) {
        setDifferentFromInherited(true, COND_VAL_NESTED);
      }
    }
  }

  private String condValOptionsToString(int options)
  {
    // Each set flag adds its name with a leading space. Flags not listed here, such as 0x20 and
    // 0x200, are not shown.
    String output = "";
    if ((options & 1) != 0) {
      output += " DO_CHILDREN";
    }
    if ((options & 2) != 0) {
      output += " EXPLICIT";
    }
    if ((options & 4) != 0) {
      output += " ALLOW";
    }
    if ((options & 8) != 0) {
      output += " NO_GUI_REFRESH";
    }
    if ((options & 0x10) != 0) {
      output += " NO_SAVE";
    }
    if ((options & 0x40) != 0) {
      output += " MODIFIED";
    }
    if ((options & 0x80) != 0) {
      output += " NESTED";
    }
    return output;
  }

  /**
   * Revalidates this element against the struct it inherits from, if needed.
   */
  protected void conditionalValidate(ExecutionStatusInternal results,
    final int options)
  {
    if (_inheritsFromFile == null) {
      // No inheritance to deal with
      return;
    }

    // Without the element's own allow setting, only the ALLOW flag (4) lets validation proceed.
    if (!isCondValidateAllow() && (options & COND_VAL_ALLOW) == 0) {
      return;
    }
    if (isCondValidateIgnore()) {
      if (_logDetail.isDebugEnabled()) {
        _logDetail.debug("conditionalValidate: skipping - "
          + this + ": ignored");
      }
      return;
    }

    StructNode sn = getStructNode();

    if (sn == null || sn.isImporting()) {
      // Called while reading the struct, which we can't do much with yet
      if (_log.isDebugEnabled()) {
        _log.debug("conditionalValidate: skipping - "
          + this + ": struct not set");
      }
      return;
    }

    StructNode origStruct = getInheritsFrom();
    if (origStruct == null) {
      // Can't do any validation yet
      return;
    }

    boolean showResults = false;
    // The inherited struct is validated first while it is in parsing state 8.
    if (origStruct.isInParsingState(8)) {
      origStruct.uiValidate(0, results);
    }

    // Skip implicit validation while a conditional validation is already
    // in progress
    ValidationContext valContext = _threadContext.get().getValContext();
    // Implicit calls (no EXPLICIT flag, 2) are dropped while another conditional validation runs
    // on this thread. Explicit calls still go ahead.
    if ((options & COND_VAL_EXPLICIT) == 0) {
      if (valContext != null && valContext._inConditionalValidate) {
        _log.debug("conditionalValidation: skipping implicit validation");
        return;
      }
    }

    if (_log.isDebugEnabled()) {
      _log.debug("conditionalValidate: " + toString().toUpperCase()
        + " inheritsFrom: "
        + _inheritsFromFile.getFullPath().toString().toUpperCase()
        + " options: " + condValOptionsToString(options));
      if (isInheritsInThisStruct()) {
        _log.debug("conditionalValidate: inherits in this struct");
      }
    }

    // If we have been modified, we have to force the validation
    boolean useLastValidationCheck = !isNeedInheritInit()
      && (options & COND_VAL_MODIFIED) == 0;

    // Walk up the enclosing nested structs looking for the directly
    // enclosing struct
    ElemNode enclosingDirectlyInherited = this;

    // Walks up the ancestors and stops at the first one that inherits in this struct. Once a new
    // element (no inherited counterpart) is seen, the recursion check is off for every ancestor
    // above it.
    if (!isRoot()) {
      boolean foundNewElem = false;
      ElemNode lookElem = (ElemNode)getParentBaseNode();
      while (lookElem != null) {
        if (lookElem.hasInheritsFrom()) {
          // An element with no inherited counterpart is new
          if (lookElem.getInheritedElem() == null) {
            foundNewElem = true;
          }

          // Check for recursive reference, unless a new element was found
          if (ResourceHelper.equals(
            lookElem.getInheritsFromFile(), origStruct.getResource())
            && !foundNewElem) {
            _log.debug("conditionalValidate: recursive inheritance - skipping");
            return;
          }

          if (lookElem.isInheritsInThisStruct()) {
            enclosingDirectlyInherited = lookElem;
            break;
          }
        }
        lookElem = (ElemNode)lookElem.getParentBaseNode();
      }
    }

    // From here on, origStruct is the struct inherited by the enclosing element, not by this one.
    origStruct = enclosingDirectlyInherited.getInheritsFrom();
    if (origStruct.isDeleted()) {
      // Ignore a deleted struct
      return;
    }

    String path = null;
    ElemNode origRoot;
    if (enclosingDirectlyInherited != this) {
      // We're in a nested struct, and so we need to validate
      // the corresponding derivation from the original struct

      try {
        // Path building runs with conditional validation ignored, so conditionalValidate, which
        // returns early while ignore is set, is not re-entered from here.
        startCondValidateIgnore();

        path = getOrigNamePathToAncestor(enclosingDirectlyInherited);
        // The path starts with "/", so the result is the inherited root's name followed by
        // "/a/b..." as findChildByPath expects.
        path = origStruct.getRootElem().getLocalName() + path;
      } finally {
        endCondValidateIgnore();
      }

      if (_log.isDebugEnabled()) {
        _log.debug("conditionalValidate: validating a portion of nested struct at: "
          + path + " in inherited struct");
      }
      origRoot = (ElemNode)origStruct.getRootElem().findChildByPath(path, true);
      if (origRoot == null) {
        // Couldn't find the matching element, revalidate against the
        // whole inherited struct
        origStruct = getInheritsFrom();
        origRoot = origStruct.getRootElem();
        enclosingDirectlyInherited = this;
      }
    } else {
      origRoot = origStruct.getRootElem();
    }

    if (_log.isDebugEnabled()) {
      _log.debug("conditionalValidate: _inheritsFromInc: "
        + _inheritsFromIncarnation + " origStruct Incarnation: "
        + origStruct.getIncarnation());
    }

    // A "directValidation" compares this element, the root of a struct
    // inherited inside a nested struct, with the root of its own inherited
    // struct.
    boolean directValidationRequired = (enclosingDirectlyInherited != this && isInheritsInThisStruct());

    // Normal validation is after direct
    boolean normalValidationRequired = (enclosingDirectlyInherited != this
      || this.isInheritsInThisStruct() || _version < 21);

    // See if the children have been validated recently
    // if so, no need to do the revalidation
    if (useLastValidationCheck) {
      _log.debug("conditionalValidate: checking (normal)");

      // A recent validation only cancels the normal pass. A required direct pass still runs.
      if (isLastValidationStillGood(origStruct)) {
        _log.debug("conditionalValidate: skipping - alreadyValidated (normal)");
        normalValidationRequired = false;
      }
    }

    if (!directValidationRequired && !normalValidationRequired) {
      return;
    }

    // Only the call that created the thread's validation context clears it again in the finally
    // block. Nested calls reuse the outer context and its results.
    boolean resetValContext = false;
    if (valContext == null) {
      valContext = new ValidationContext();
      _threadContext.get().setValContext(valContext);
      resetValContext = true;
    }

    // Only the outermost validation sets up and tears down the deferred save
    boolean outerValidation = !valContext._inConditionalValidate;
    valContext._inConditionalValidate = true;
    // Results are taken in this order: the argument, the context's shared results, the struct's
    // current results, and last a new status. Only a newly created status is shown at the end.
    if (results == null) {
      // We keep the same results if we're already
      // inside of a conditionalValidate
      results = valContext._es;
      if (results == null) {
        results = getStructNode().getCurrentResults();
      }
    }
    if (results == null) {
      // Results created here are shown at the end unless option 0x20 is set
      showResults = ((options & 0x20) == 0);
      results = new ExecutionStatusImpl(getRuntime());
    }
    // The first results used are stored in the context so that nested calls report into the same
    // status.
    if (valContext._es == null) {
      valContext._es = results;
    }

    // The finally block must run even when validation throws. Otherwise the ignore flags, deferred
    // save mode and thread context would stay set for later calls.
    try {
      if (outerValidation) {
        startModificationIgnore();
        // Defer saving while validating
        getRuntime().startDeferredSaveMode(1);
      }

      if (directValidationRequired) {
        _log.debug("conditionalValidate: (direct validation on nested elem)");
        // The direct pass adds NESTED (0x80) and never 0x200. So it never records incarnations;
        // only the normal pass can.
        executeElemValidation(getInheritsFrom(), getInheritsFrom().getRootElem(), valContext,
          options | 0x80, results);
      }

      if (normalValidationRequired) {
        int callOptions = options;
        // Record the validated incarnations unless NO_SAVE (0x10) is set
        if ((options & 0x10) == 0) {
          // 0x200 asks executeElemValidation to record the validated incarnations. It does so only
          // when DO_CHILDREN (1) is also set.
          callOptions = callOptions | 0x200;
        }
        _log.debug("conditionalValidate: (normal)");

        executeElemValidation(origStruct, origRoot, valContext, callOptions,
          results);
      }
    } finally {
      if (outerValidation) {
        try {
          startCondValidateIgnore();
          // Turn deferred mode off
          getRuntime().endDeferredSaveMode(new NullProgressMonitor());
        } catch (Exception ex) {
          Util.impossible(ex);
        } finally {
          endCondValidateIgnore();

          valContext._inConditionalValidate = false;

          if (resetValContext) {
            _threadContext.get().setValContext(null);
          }

          endModificationIgnore();
        }
      }
    }

    // If this struct is current in the editor, then refresh the display
    if (getEditor() != null
      && getEditor().getCurrentMainNode() == getStructNode()) {
      startCondValidateIgnore();
      getEditor().refreshCurrentMainNode();
      endCondValidateIgnore();
    }

    // If we had any errors and we are in the GUI
    // display the status results
    if (showResults && results.getOverallSeverity() > IStatus.OK
      && getRuntime().hasGui()) {
      startCondValidateIgnore();
      ((RuntimeEditor)getEditor()).showResultsView(results);
      endCondValidateIgnore();
    }
  }

  /**
   * Compares the original subtree with this element and applies the changes.
   */
  protected void executeElemValidation(final StructNode origStruct,
    final ElemNode origRoot, ValidationContext valContext, final int options,
    final ExecutionStatusInternal results)
  {
    // Setup the compare options
    final TransformCompareTreesContext context = new TransformCompareTreesContext();
    origStruct.setupValidationContext(context);

    context._condValOptions = options;
    context._insertNewOptions = 4;

    getRuntime().showWaitCursorWhile(new Runnable() {
      @Override
      public void run()
      {
        try {
          // Refresh once GUI updates are no longer suppressed
          if ((options & 8) != 0) {
            AppEditor editor = getEditor();
            if (editor != null) {
              Runnable r = new Runnable() {
                @Override
                public void run()
                {
                  ElemNode.this.fireRefresh();
                }
              };
              editor.addAfterSuppressGuiUpdateAction(r);
            }
          }

          // Lock out anyone from changing the tree during this function
          getRuntime().lock();

          String traceString = null;
          if (_log.isDebugEnabled()) {
            traceString = ElemNode.this
              + " ("
              + getStructNode().getIdentifyingPath()
              + ")"
              + " inheritsFrom: "
              + origStruct.getIdentifyingPath()
              + " parent origRoot: "
              + origRoot
              + " isNeedInherit: "
              + isNeedInheritInit()
              + " this inc: "
              + _inheritsFromIncarnation
              + " parent inc: "
              + origStruct.getIncarnation();
            _log.debug("execElemValidate (DOING): " + traceString);
          }

          if (origStruct.isDeleted()) {
            // Report a deleted inherited struct
            StatusItemImpl re = (StatusItemImpl)results.addItem(IStatus.ERROR, 402, null);
            re.addNode(ElemNode.this);
            re.setText(Messages.ElemNode_DeletedStruct + origStruct);
            return;
          }

          if (_testValidationList != null) {
            _testValidationList.add(ElemNode.this);
          }

          TransformCounters counters = TransformCounters.getCurrentTransformCounters();
          ++counters._elemValidation;
          // 131072 is 0x20000, the flag checkOrigBeforeOpen tests to avoid opening derived nodes
          // that recursively inherit.
          context._userData = 131072;
          // Want ALL derived values
          context._derivedUseAll = true;

          context._structNode = getStructNode();
          context._results = results;

          context._exprFixupInfoList = new ArrayList();
          context.compareSubTree(origRoot, ElemNode.this);
          ElemNode.this.fixupExprsWithStructInherit(context, ElemNode.this);

          // _condValOptions was set to options before this runs, so this tests DO_CHILDREN of the
          // caller's options.
          if ((context._condValOptions & COND_VAL_DO_CHILDREN) != 0) {
            ElemNode.this.setNeedInheritInit(false);
            if ((options & 0x200) != 0) {
              setLastValidatedIncarnations(origStruct);
            }
            ElemNode.this.setInitiallyValidated(true);
          }

          if (_log.isDebugEnabled()) {
            _log.debug("execElemValidate (DONE): " + traceString);
          }
        } catch (ImpossibleException ex) {
          // ImpossibleException passes through unchanged. Any other exception becomes a status
          // item (severity 64) on this element.
          throw ex;
        } catch (Exception ex) {
          // Not much we can do here except tell the user what happened
          StatusItemImpl re = (StatusItemImpl)results.addItem(ExecutionStatus.FATAL, 413, ex);
          re.addNode(ElemNode.this);
        } finally {
          getRuntime().unlock();
        }
      }
    }, 3);
  }

  /**
   * Class to pass data between elements during the fixup operations when
   * structs are inherited.
   */
  public static class FixupContext extends ExprHolderNodeImpl.FixupContext
  {
    public ElemNode _childStructRoot;
  }

  /**
   * Fixes up the expressions collected during the compare, using the child
   * struct root that inherits from the struct of the inherited element.
   */
  protected void fixupExprsWithStructInherit(TransformCompareTreesContext context,
    ElemNode childStructRoot)
  {
    try {
      List<ExprHolderNodeImpl.ExprFixupInfo> efList = context._exprFixupInfoList;
      // Nothing was collected during the compare, so there is no struct lookup and no fixup.
      if (efList.size() == 0) {
        return;
      }

      FixupContext fc = new FixupContext();

      fc._results = context._results;

      // Now lets see if we can find the right child struct we are in at the
      // current point of the validation.
      ElemNode lookChildStructRoot = childStructRoot;
      // Falls back to the element at the inherits-from point. If neither exists, childStructRoot
      // itself is used.
      ElemNode inheritedElem = childStructRoot.getInheritedElem();
      if (inheritedElem == null) {
        inheritedElem = childStructRoot.getInheritedElemAtInheritsFrom();
      }
      if (inheritedElem != null) {
        StructNode parentStruct = inheritedElem.getStructNode();
        if (parentStruct.isDeleted()) {
          return;
        }
        // Climbs from childStructRoot to the ancestor that inherits from the inherited element's
        // struct. If no ancestor matches, no expression is fixed up.
        while (true) {
          if (parentStruct.getResource().equals(lookChildStructRoot.getInheritsFromFile())) {
            break;
          }
          lookChildStructRoot = (ElemNode)lookChildStructRoot.getParentBaseNode();
          if (lookChildStructRoot == null) {
            // No match
            return;
          }
        }
      }

      fc._childStructRoot = lookChildStructRoot;
      for (ExprHolderNodeImpl.ExprFixupInfo ef : efList) {
        ExprNode exprNode = ef._exprHolder.getExpr(ef._exprIndex);
        if (exprNode != null) {
          exprNode.fixupExprTree(fc);
        }
      }
    } catch (Throwable ex) {
      Util.impossible(ex);
    }
  }

  // CompareTrees callback methods

  @Override
  public boolean checkDepth(CompareTreesContext context, int currentDepth,
    int maxDepth)
  {
    // Under flag 0x1000 the root, attributes and headers, and children of a mandatory parent
    // always expand, whatever the depth.
    if ((context._userData & 0x1000) != 0) {
      ElemNode parent = (ElemNode)getParentBaseNode();
      if (parent == null) {
        return true;
      }

      // Always allow attributes and headers, or their children, to expand
      if (RuntimeElemHelper.isAttributeOrHeader(this)
        || RuntimeElemHelper.isAttributeOrHeader(parent)) {
        return true;
      }

      // If the parent has a mandatory occurrence, expand anyway
      RepRuntime repRuntime = getEffectiveRep();
      // A missing rep counts as allowing mandatory elements to expand.
      if (parent.getOccurMinTimes() > 0
        && (repRuntime == null || repRuntime.isExpandMandatoryElems())) {
        return true;
      }
    }

    return super.checkDepth(context, currentDepth, maxDepth);
  }

  public BaseNode checkOrigBeforeOpen(CompareTreesContext context,
    BaseNode derivedNode)
  {
    if ((context._userData & 0x1000) != 0) {
      TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

      MapElemNode mapElem = (MapElemNode)derivedNode;

      if (_log.isDebugEnabled()) {
        _log.debug("checkOrigBeforeOpen: " + this + " derived: " + mapElem);
      }

      // Avoid expanding things that come out as empty elements

      int childCount;
      // Children come from the read-only or the normal list, according to the context, so count
      // and first child come from the same list.
      if (context._origUseReadOnly) {
        childCount = getReadOnlyChildCount();
      } else {
        childCount = getChildCount();
      }

      if (getGroupType() == 0 && childCount > 0) {
        // Check to see if this is an empty element
        // if the child is an attribute
        ElemNode firstChild;
        if (context._origUseReadOnly) {
          firstChild = (ElemNode)getReadOnlyChildAt(0);
        } else {
          firstChild = (ElemNode)getChildAt(0);
        }
        // An element whose first child is an attribute is treated as empty. Returning null keeps
        // its original side from being opened.
        if (firstChild.getElemType() == ELEM_VALUE) {
          IBaseTree tree = mapElem.getTree();
          // The tree is refreshed unless UI validate option 0x20 is set.
          if (tree != null
            && (tcontext._uiValidateOptions & 0x20) == 0) {
            tree.refresh(mapElem);
          }
          mapElem.setStructElemExistsOnlyChildren(false, tcontext);
          return null;
        }
      }

      if (_useChildrenOf != null) {
        // _useChildrenOf stands in for this node only when the derived element already has
        // children.
        if (mapElem.getChildCount() > 0) {
          _log.debug("checkOrigBeforeOpen: using _useChildrenOf");
          return _useChildrenOf;
        } else {
          return null;
        }
      }

      // If it has been expanded, get the other side
      if (mapElem.isRecursiveExpanded()) {
        return mapElem.getRecursiveExpandElemInRecursiveExpanded();
      }

      // If we can not validate this map elem, do not open the orig
      if (!canValidateMapElem(tcontext, mapElem)) {
        return null;
      }
    } else if ((context._userData & 0x20000) != 0) {
      if (((ElemNode)derivedNode)._recursiveInheritElem != null) {
        return null;
      }
    }

    // By default this node is opened as the original side.
    return this;
  }


  public void subTreeFinished(CompareTreesContext context, BaseNode derivedNode, int depth, boolean allAdded,
      boolean newElem)
  {
    // We're finished with one of the sub trees
    // If we were searching, and searches are good, mark it as search good
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;

    // The 0x1000 test comes before the 0x400000 test, so when both bits are set the merge delegate
    // is never called from here.
    if ((context._userData & 0x1000) != 0)
    {
      int maxDepth = ((TransformCompareTreesContext) context)._maxDepth;
      // A _maxDepth of -1 means there is no depth limit. A subtree that finishes exactly at the
      // limit is left unmarked.
      if (maxDepth != -1 && depth == maxDepth)
      {
        return;
      }

      // In this mode the derived node must be a MapElemNode, or the cast throws.
      MapElemNode mapElem = (MapElemNode) derivedNode;

      if (_log.isDebugEnabled())
      {
        _log.debug("subTreeFinished: " + mapElem + " marking SHOW_VALIDATED");
      }

      // Only do this if the elem can be validated and the options allow it
      if (canValidateMapElem(tcontext, mapElem) && (tcontext._mapStructValOptions & 0x80) == 0)
      {
        if (allAdded && (tcontext._uiValidateOptions & 0x40) != 0)
        {
          mapElem.setShownInSearch(true);
        }
      }
    }
    else if ((context._userData & 0x400000) != 0)
    {
      MergeDelegate.subTreeFinished(tcontext, this, derivedNode, depth);
    }
  }

  public BaseNode origMakeDerived(BaseNode derivedParent, CompareTreesContext context)
  {
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;
    if (_log.isDebugEnabled())
    {
      _log.debug("origMakeDerived: " + this);
    }

    if ((context._userData & 0x1000) != 0)
    {
      MapElemNode newNode = (MapElemNode) findType(200).createNode();
      TransformCounters.getCurrentTransformCounters()._mapElemCreation++;
      newNode.setupFromElemNode(tcontext._mapNode, this, tcontext._results,
          (context._userData & 1) != 0, false);

      if (_log.isDebugEnabled())
      {
        _log.debug("origMakeDerived: created new node: " + newNode);
      }

      if ((tcontext._mapStructValOptions & 0x200) != 0)
      {
        newNode.setUsed(true);
      }

      MapElemNode node = (MapElemNode) derivedParent;
      return newNode;
    }
    else if ((context._userData & 0x20000) != 0)
    {
      ElemNode elemDerivedParent = (ElemNode) derivedParent;

      // The importer's resource is set on this element before cloneNode(1) is called, so it is
      // already in place when the clone is made.
      if (getInheritsFromFile() == null)
      {
        ValidationContext valContext = _threadContext.get().getValContext();
        // The thread may have no validation context, or one without importer elements, and then
        // nothing is changed.
        if (valContext != null && valContext._importerElemsToHookUp != null)
        {
          StructNode structNode = valContext._importerElemsToHookUp.get(this);
          if (structNode != null)
          {
            setInheritsFromFile(structNode.getResource());
          }
        }
      }

      ElemNode newNode = (ElemNode) cloneNode(1);

      if (_useChildrenOf != null)
      {
        newNode._useChildrenOf = fixUseChildrenOf(elemDerivedParent);
      }

      // Indicate that this elem came from whichever struct we're processing
      newNode.setStructNode(tcontext._structNode);
      // The clone belongs to the struct now being processed, so all inheritance and difference
      // state taken from the source is reset.
      newNode.clearRecursiveInheritElem();
      newNode.setInheritsInThisStruct(false);
      newNode.setDifferentFromInheritedFlag(false, tcontext._condValOptions);
      newNode._differentFromInheritedCount = 0;
      newNode.setMaybeDifferentFromInherited(false);
      try
      {
        newNode.copyNamespaceUriFrom(this);
      }
      catch (DesignException ex)
      {
        // A namespace copy failure is recorded in the results rather than thrown, and the new node
        // is still returned.
        StatusItemImpl re = (StatusItemImpl) tcontext._results.addItem(IStatus.ERROR, 412, ex);
        re.addNode(this);
      }

      // The original from the other tree becomes our inherited element
      newNode.setInheritedElem(this);
      newNode.saveOrigCopy();
      return newNode;

    }
    else if ((context._userData & 0x400000) != 0)
    {
      return MergeDelegate.origMakeDerived(this, derivedParent, tcontext);
    }
    else
    {
      // Returns null when none of the handled mode bits are set.
      return null;
    }
  }

  protected void validateParentStruct(TransformCompareTreesContext tcontext, ElemNode origElem)
  {
    // This assumes a validation context is set for the thread; unlike origMakeDerived, there is no
    // null check here.
    ValidationContext valContext = _threadContext.get().getValContext();

    // Did we already validate this element
    if (valContext._validatedElems.contains(origElem))
    {
      if (_log.isDebugEnabled())
      {
        _log.debug("validateParentStruct: skipping already validated: " + origElem);
      }
      return;
    }
    else
    {
      // The element is marked before it is validated, so re-entering for the same element during
      // conditionalValidate returns early instead of validating again.
      valContext._validatedElems.add(origElem);
    }

    _log.debug("validateParentStruct - start validating parent");

    // Forces bit 2 on, clears 0x80 and keeps the other caller bits. For example, options 0x81
    // become 0x83, then 0x03.
    int parentOptions = COND_VAL_EXPLICIT | tcontext._condValOptions;
    parentOptions &= ~COND_VAL_NESTED;
    origElem.conditionalValidate(tcontext._results, parentOptions);

    _log.debug("validateParentStruct - end validating parent");
  }

  /**
   * Given the structure that is being instantiated (derivedParent) look back up
   * the hierarchy to find the node corresponding to the location that inherits
   * from our element.
   */
  public ElemNode fixUseChildrenOf(ElemNode derivedParent)
  {
    // The caller must ensure _useChildrenOf is non-null.
    String usePath = _useChildrenOf.getIdentifyingPath();
    String thisPath = getIdentifyingPath();

    int usePathCount = PathUtils.getPathComponentCount(usePath);
    int thisPathCount = PathUtils.getPathComponentCount(thisPath);

    // Walk up from the derived parent by the difference in path depth
    int delta = thisPathCount - usePathCount;

    ElemNode lookNode = derivedParent;
    while (lookNode != null)
    {
      // delta is decremented before it is tested, so a difference of 1 returns derivedParent
      // itself. For example, 4 path components against 2 gives 2 and returns derivedParent's
      // parent. A difference of 0 or less never reaches 0, so the walk runs to the root and ends
      // in Util.impossible.
      delta--;
      if (delta == 0)
      {
        return lookNode;
      }
      lookNode = (ElemNode) lookNode.getParentBaseNode();
    }

    Util.impossible("Use children of not found in child structure: " + this + " parent: " + derivedParent + " usePath: "
        + usePath + " thisPath: " + thisPath);
    // Get rid of compile error
    return null;
  }

  /**
   * Check to see whether enough information is present to permit validation
   * 
   * @param tcontext
   * @param parentMapElem
   * @return true if this node can be validated
   */
  protected boolean canValidateMapElem(TransformCompareTreesContext tcontext, MapElemNode parentMapElem)
  {
    // 0x200 permits validation unconditionally. Without 0x100, validation is also always
    // permitted.
    if ((tcontext._mapStructValOptions & 0x200) != 0)
    {
      return true;
    }

    if ((tcontext._mapStructValOptions & 0x100) != 0)
    {
      // With 0x100, the parent needs children, or it or a descendant must be used. Otherwise
      // validation is refused.
      if (parentMapElem.getChildCount() > 0)
      {
        return true;
      }
      else if (!parentMapElem.isUsedOrAnyDescendentUsed())
      {
        return false;
      }
    }

    return true;
  }

  /**
   * See if there is an element in the base inheritance hierarchy that is the
   * recursive element
   */
  protected ElemNode findRecursiveInheritElem(StructNode structNode, RuntimeElemNode derivedElem)
  {
    if (_inheritsFromFile == null)
    {
      return null;
    }

    // Inheriting from the struct being processed means the hierarchy loops back on itself, so that
    // struct's root is the recursive element.
    if (ResourceHelper.equals(_inheritsFromFile, structNode.getResource()))
    {
      return structNode.getRootElem();
    }

    StructNode inheritsFrom = getInheritsFrom();
    if (inheritsFrom == null)
    {
      return null;
    }

    ElemNode inheritsRoot = inheritsFrom.getRootElem();
    if (inheritsRoot != null)
    {
      // Otherwise the recursive element already recorded on the inherited struct's root is reused.
      if (inheritsRoot.getRecursiveInheritElem() != null)
      {
        return inheritsRoot.getRecursiveInheritElem();
      }
    }
    return null;
  }

  /**
   * Search the containing derived parent for the original element that
   * represents the recursive element
   */
  public ElemNode figureOutRecursiveInheritElem(StructNode structNode, ElemNode origElem)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("figureOutRecursiveInheritElem: " + structNode + " this: " + this);
    }
    // The search order is the element already recorded on the original, then a lookup from this
    // element, then a lookup from the original.
    ElemNode recursiveElem = origElem._recursiveInheritElem;
    if (recursiveElem == null)
    {
      recursiveElem = findRecursiveInheritElem(structNode, this);
    }

    if (recursiveElem == null)
    {
      recursiveElem = origElem.findRecursiveInheritElem(structNode, this);
    }

    if (recursiveElem != null)
    {
      // A recursive element from another struct is replaced by the local ancestor that inherits
      // it, either directly or through its inherits-from root.
      if (recursiveElem.getStructNode() != getStructNode())
      {
        ElemNode lookElem = (ElemNode) getParentBaseNode();
        while (lookElem != null)
        {
          if (lookElem.getInheritedElem() == recursiveElem)
          {
            return lookElem;
          }
          if (lookElem.hasInheritsFrom())
          {
            if (lookElem.getInheritsFrom().getRootElem() == recursiveElem)
            {
              return lookElem;
            }
          }
          lookElem = (ElemNode) lookElem.getParentBaseNode();
        }

        if (lookElem == null)
        {
          Util.impossible("Can't find reference to recursive elem: " + recursiveElem + " in struct: "
              + recursiveElem.getStructNode() + " in this struct: " + getStructNode());
          return null;
        }
        else
        {
          return recursiveElem;
        }
      }
      return recursiveElem;
    }
    return null;
  }

  /**
   * @param structNode
   * @param origElem
   * @param addedToOrigAndDerived - node is just being introduced in new
   *          struct tree
   * @return true if recursive inheritance was found and set up
   */
  private boolean checkAndSetupRecursiveInheritance(StructNode structNode, ElemNode origElem,
      boolean addedToOrigAndDerived, TransformCompareTreesContext tcontext)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("checkAndSetupRecursive: " + structNode + " this: " + this);
    }

    ElemNode recursiveElem = figureOutRecursiveInheritElem(structNode, origElem);
    if (recursiveElem == null)
    {
      return false;
    }

    // This is recursive!

    _log.debug("checkAndSetupRecursive - not processing because recursive inheritance: " + recursiveElem);

    // After a true return, callers skip this element's children.
    setRecursiveInheritElem(recursiveElem, addedToOrigAndDerived, tcontext);

    // The children of this element are not kept in the derived tree
    removeAllChildren();

    return true;
  }

  /**
   * Compares the derived element with its original and updates the derived
   * one accordingly.
   * 
   * @return true if the children should be processed
   */
  @Override
  public boolean derivedSetOrigNode(BaseNode origNode, boolean addedToOrigAndDerived, int depth,
      CompareTreesContext context)
  {
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;
    ElemNode origElem = (ElemNode) origNode;

    // Merge mode is dispatched before the null check, so the merge delegate also receives a null
    // original.
    if ((context._userData & 0x400000) != 0)
    {
      return MergeDelegate.derivedSetOrigNode(origNode, this, addedToOrigAndDerived, depth, tcontext);
    }

    if (origNode == null)
    {
      return false;
    }

    boolean nodeAddedToOrigAndDerived = addedToOrigAndDerived;
    boolean addedToOrigOnly = isNewInChild();

    if (!addedToOrigOnly)
    {
      setDifferentFromInherited(false, tcontext._condValOptions);
    }

    if (addedToOrigAndDerived)
    {
      // Alignment runs with dirty marking suppressed. The previous suppression state is restored
      // in finally, even if alignment throws.
      boolean prevIgnore = startIgnoreSetDirty();
      try
      {
        // Align the expressions of a newly added element with the original
        int len = getExprCount();
        for (int i = 0; i < len; i++)
        {
          if (getExprText(i) != null)
          {
            alignExprWithOther(i, origElem, tcontext._exprFixupInfoList);
          }
        }
      }
      finally
      {
        endIgnoreSetDirty(prevIgnore);
      }

      // The new element matches the orig; its children are made next unless it is recursive
      return !checkAndSetupRecursiveInheritance(getStructNode(), origElem, addedToOrigAndDerived,
          (TransformCompareTreesContext) context);
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("derivedSetOrig - derived: " + this + " orig: " + origNode + " depth: " + depth
          + (isMaybeDifferentFromInherited() ? " MAYBEDIFF" : ""));
    }

    // At the top level, children are only processed if the options ask for it
    boolean doChildren = true;
    // At the top level, children are processed only when bit 1 of _condValOptions is set.
    if (depth == 0)
    {
      if ((tcontext._condValOptions & COND_VAL_DO_CHILDREN) == 0)
      {
        doChildren = false;
      }
    }

    int copyRule = getInheritsFromCopyRule();
    boolean origIsInheritsFrom;
    int compareType;
    ElemNode savedOrig = null;
    boolean doInitialize = false;

    // Check to see if we are at the point of inheritance
    StructNode parentStruct = getInheritsFrom();
    // This is the point of inheritance, where the original is the root of the struct this element
    // inherits from.
    if (parentStruct != null && origElem == parentStruct.getRootElem())
    {
      _log.debug("derivedSetOrig: AT POINT of inheritance");

      origIsInheritsFrom = true;
      compareType = figureCompareType(origElem, origIsInheritsFrom);

      // Copy rule 0 leaves the inherited element and saved copy untouched here.
      if (copyRule != 0)
      {
        setInheritedElemAtInheritsFrom(origElem);

        // If we haven't already done so, copy the original to validate against
        if (isNeedInheritInit())
        {
          saveOrigCopy();
        }

        setMaybeDifferentFromInherited(false);
        savedOrig = getSavedOrigCopyAtInheritsFrom();
      }

      if (origElem.hasInheritsFrom())
      {
        validateParentStruct(tcontext, origElem);
      }

      if (checkAndSetupRecursiveInheritance(getStructNode(), origElem, addedToOrigAndDerived, tcontext))
      {
        return false;
      }

      // Change back to the saved derived state
      if (copyRule != 31 && isNeedInheritInit())
      {
        if (_savedDerivedCopy != null)
        {
          if (copyRule == 0)
          {
            _log.debug("derivedSetOrig: changing back to derived (NONE)");
            // Use the saved derived copy directly as the original
            savedOrig = _savedDerivedCopy;
            origElem = savedOrig;
            compareType = 31;
          }
          else
          {
            _log.debug("derivedSetOrig: changing back to derived (EXCEPT)");
            checkAndSetFromOrig(_savedDerivedCopy, _savedDerivedCopy,
                31, nodeAddedToOrigAndDerived, true, tcontext);
          }
        }
      }

      // The derived copy is saved at most once, and only when bit 1 of _condValOptions is set.
      if (_savedDerivedCopy == null && (tcontext._condValOptions & COND_VAL_DO_CHILDREN) != 0)
      {
        saveDerivedCopy();
      }

      doInitialize = isNeedInheritInit();
    }
    else
    {
      _log.debug("derivedSetOrig: processing normal inherited elem");

      setMaybeDifferentFromInherited(false);

      origIsInheritsFrom = false;
      setInheritedElem(origElem);

      // Make the useChildrenOf be correct for the new structure
      if (_version < 20 && _useChildrenOf != null && _useChildrenOf.getStructNode() != getStructNode())
      {
        _useChildrenOf = origElem.fixUseChildrenOf((ElemNode) getParentBaseNode());
        setElemType(_useChildrenOf.getElemType());
        setGroupType(_useChildrenOf.getGroupType());
        setDataType(_useChildrenOf.getDataType());
      }

      savedOrig = getSavedOrigCopy();
      // With no saved original copy, the element is treated as added to both trees and a copy is
      // taken now.
      if (savedOrig == null)
      {
        _log.debug("derivedSetOrig: node added both to derived and orig");
        nodeAddedToOrigAndDerived = true;
        addedToOrigOnly = false;
        saveOrigCopy();
        savedOrig = getSavedOrigCopy();
      }

      // An element deleted in the derived tree is marked different, and its children are not
      // visited.
      if (isDeleted())
      {
        _log.debug("derivedSetOrig: previously deleted in derived");
        setDifferentFromInherited(true, tcontext._condValOptions, true);

        return false;
      }

      if (_inheritsFromFile != null)
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("derivedSetOrig: inheritsFrom: " + _inheritsFromFile);
        }

        // When the inheritance is declared in this struct from a file other than the original's
        // struct, children are skipped and the parent is not validated.
        if (isInheritsInThisStruct() && !ResourceHelper.equals(_inheritsFromFile, origElem.getStructNode().getResource()))
        {
          // don't do the children
          if (_log.isDebugEnabled())
          {
            _log.debug("derivedSetOrig: bypassing children - depth " + depth);
          }
          doChildren = false;
        }
        else
        {
          // The parent struct is always validated at the top level. Deeper down, it is validated
          // only when either element has children.
          if (depth == 0)
          {
            validateParentStruct(tcontext, origElem);
          }
          else
          {
            // At a deeper level, only validate if either of the compared
            // elements has children
            if (getChildCountSuper() > 0 || origElem.getChildCountSuper() > 0)
            {
              validateParentStruct(tcontext, origElem);
            }
          }
        }
      }

      if (checkAndSetupRecursiveInheritance(getStructNode(), origElem, addedToOrigAndDerived, tcontext))
      {
        doChildren = false;
      }

      if (isInheritsInThisStruct())
      {
        compareType = figureCompareType(origElem, origIsInheritsFrom);
      }
      else
      {
        // Elements not inheriting in this struct use a fixed compare type.
        compareType = 16777247;
      }
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("derivedSetOrig: doChildren: " + doChildren);
    }

    // With no saved original there is nothing to compare against, so only the children decision is
    // returned.
    if (savedOrig == null)
    {
      _log.debug("deriredSetOrig: no saved original - not comparing");
      return doChildren;
    }

    checkAndSetFromOrig(origElem, savedOrig, compareType, nodeAddedToOrigAndDerived, doInitialize, tcontext);

    return doChildren;
  }

  public BaseNode derivedBeforeCompare(CompareTreesContext context, BaseNode origParent)
  {
    if ((context._userData & 0x400000) != 0)
    {
      return origParent;
    }

    // Outside merge mode, the icon is reset before every comparison.
    setIconType(-1);

    return origParent;
  }

  /**
   * Called when the derived tree has a node that the orig doesn't.
   * 
   * @return true if the node was deleted from the derived tree
   */
  public boolean derivedMissingOrig(CompareTreesContext context)
  {
    _log.debug("derivedMissingOrig");

    if ((context._userData & 0x400000) != 0)
    {
      return MergeDelegate.derivedMissingOrig(this, context);
    }

    // The node came from the orig and is no longer there, so remove it
    // from the derived
    if (getSavedOrigCopy() != null)
    {
      setInheritedElem(null);

      boolean prevIgnore = startIgnoreSetDirty();
      try
      {
        nodeDelete();
      }
      finally
      {
        endIgnoreSetDirty(prevIgnore);
      }

      return true;
    }
    else
    {
      TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;
      // Mark this as different - the node was added in the derived tree
      setDifferentFromInherited(true, tcontext._condValOptions);

      return false;
    }
  }

  /**
   * @return - true if we added newChild to the derivedParent
   */
  public boolean origMissingDerived(BaseNode derivedParent, CompareTreesContext context)
  {
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;

    if ((context._userData & 0x400000) != 0)
    {
      return MergeDelegate.origMissingDerived(this, derivedParent, tcontext);
    }

    if ((context._userData & 0x1000) != 0)
    {
      // Elements of type 5 are never added to the map tree.
      if (getElemType() == ELEM_VALUE)
      {
        return false;
      }

      // Do we have another element with the same name that is there?
      MapElemNode parentMapElem = (MapElemNode) derivedParent;
      ElemNode parentElem = (ElemNode) getParentBaseNode();
      // Siblings with this name are counted in the original parent, which must be non-null. An
      // existing map element is reused only when the name is unique, because findChildByName
      // matches by name alone.
      int count = 0;
      int len = parentElem.getChildCount();
      for (int i = 0; i < len; i++)
      {
        if (parentElem.getChildAt(i).getName().equals(this.getName()))
        {
          count++;
        }
      }

      if (count == 1)
      {
        BaseNode mapElem;
        if ((mapElem = parentMapElem.findChildByName(getName())) != null)
        {
          // The reused map element is moved to this element's position and resynchronised. false
          // is returned so no new node is created.
          mapElem.move(getPositionInParent());
          mapElem.derivedSetOrigNode(this, false, 0, tcontext);
          return false;
        }
      }

      if (!canValidateMapElem(tcontext, parentMapElem))
      {
        return false;
      }

      if ((tcontext._mapStructValOptions & 0x80) == 0)
      {
        // Don't add children of a parent that can be recursively expanded
        // but is not expanded
        if (!parentMapElem.isRecursiveExpanded())
        {
          if (parentMapElem.allowsRecursiveExpand())
          {
            return false;
          }
        }
      }

      // If the parent is used - we should add children
      if (parentMapElem.isUsedOrAnyDescendentUsed())
      {
        return true;
      }

      // A full validation (0x200) adds them also under an element made before it, which it has
      // not marked used
      if ((tcontext._mapStructValOptions & 0x240) != 0)
      {
        return true;
      }

      return false;
    }
    else if ((context._userData & 0x20000) != 0)
    {
      ElemNode parentNode = (ElemNode) derivedParent;

      // The checks run in order: no inherits-from, pending inherit initialisation, ignored
      // additions, then option bit 0x10. The first one that applies decides the result.
      if (!parentNode.hasInheritsFrom())
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("origMissingDerived: parent._inheritsFrom NULL:  adding ");
        }
        return true;
      }

      if (parentNode.isNeedInheritInit())
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("origMissingDerived: adding (init inherit)");
        }
        return true;
      }

      // Don't create it if the parent ignores inherited additions
      if (parentNode.isIgnoreInheritedAdditions())
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("origMissingDerived: NOT adding - ignoreInheritedAdditions");
        }
        return false;
      }

      if ((tcontext._condValOptions & 0x10) != 0)
      {
        return false;
      }

      _log.debug("origMissingDerived: adding");
      return true;
    }
    return false;
  }

  private void diffInteger(ElemNode other, List<ElemDiff> diffs, String name, long origValue, long otherValue, int diffType)
  {
    // Integers are compared as decimal strings.
    diffString(other, diffs, name, Long.toString(origValue), Long.toString(otherValue), diffType);
  }

  private String lookupEnum(long value, Object[] enumValues)
  {
    String stringVal = "??? not found";

    // enumValues holds name and value pairs and must have an even length. The scan does not stop
    // at a match, so the last matching name wins. Entries that are neither Long nor Integer
    // compare as -1.
    for (int i = 0; i < enumValues.length; i += 2)
    {
      long longVal = -1;
      if (enumValues[i + 1] instanceof Long)
      {
        longVal = ((Long) enumValues[i + 1]).longValue();
      }
      else if (enumValues[i + 1] instanceof Integer)
      {
        longVal = ((Integer) enumValues[i + 1]).intValue();
      }

      if (value == longVal)
      {
        stringVal = (String) enumValues[i];
      }
    }
    return stringVal;
  }

  /**
   * One field-level difference between two elements, with both values and a reason.
   */
  public static class ElemDiff
  {
    /** What type of difference */
    public String _field;

    /** Various info about the difference */
    public String _value1;
    public String _value2;
    public String _reason;

    @Override
    public String toString()
    {
      return _field + " val1: " + _value1 + " val2: " + _value2 + " reason: " + _reason;
    }
  }

            
    /**
     * Reports an enum field by its display name rather than its raw number, so both columns read
     * the same way as the other diffs.
     */
    private void diffEnum(ElemNode other, List<ElemDiff> diffs, String name, long origValue, long otherValue, 
            Object[] enumValues, int diffType)
    {
        diffString(other, diffs, name, lookupEnum(origValue, enumValues), lookupEnum(otherValue, enumValues), diffType);
    }
    
    private void diffBoolean(ElemNode other, List<ElemDiff> diffs, String name, boolean origValue, boolean otherValue, 
            int diffType)
    {
        diffString(other, diffs, name, Boolean.toString(origValue), Boolean.toString(otherValue), diffType);
    }
    
    /**
     * Either side may be null; diffString then shows it as the "none" message.
     */
    private void diffStruct(ElemNode other, List<ElemDiff> diffs, String name, StructNode origValue, StructNode otherValue, 
            int diffType)
    {
        String origStr = null;
        String otherStr = null;
        if (origValue != null) {
            origStr = origValue.toString();
        }
        if (otherValue != null) {
            otherStr = otherValue.toString();
        }
        diffString(other, diffs, name, origStr, otherStr, diffType);
    }
    
    // Ensure that names with a line feed don't mess up the sense of rows/columns
    private String fixDiffString(String diffString)
    {        
        return StringUtils.replace(diffString, "\n", " ");
    }
    
    /**
     * diffType 1 marks a field as overridden and 2 as not copied; any other value reaches
     * Util.impossible. A null value on either side is shown as the "none" message.
     */
    private void diffString(ElemNode other, List<ElemDiff> diffs, String name, String origValue, String otherValue, 
            int diffType)
    {
        ElemDiff diff = new ElemDiff();
        String origStr = origValue;
        String otherStr = otherValue;

        if (origValue == null) {
            origStr = Messages.ElemNode_None;
        }
        if (otherValue == null) {
            otherStr = Messages.ElemNode_None;
        }
        diff._field = fixDiffString(name);
        diff._value1 = fixDiffString(origStr);
        diff._value2 = fixDiffString(otherStr);
        switch (diffType) {
            case 1:
                diff._reason = Messages.ElemNode_Overridden;
                break;

            case 2:
                diff._reason = Messages.ElemNode_NotCopied;
                break;

            default:
                Util.impossible("Invalid diffType: " + diffType);
                break;
        }
        diffs.add(diff);
    }
    
    // All the differences related to a particular element node
    public static class ElemDiffs
    {
        /**
         * Set to the inherited-element label by createDiffList, but cleared to null by
         * getDifferencesFrom(ElemNode).
         */
        public String _elem2Label;
        public ElemNode _elem1;
        public ElemNode _elem2;
        public List<ElemDiff> _diffs;
        
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(_elem1 + " other: " + _elem2 + "\n");
            for (ElemDiff ed : _diffs) {
                sb.append(ed);
                sb.append("\n");
            }
            return sb.toString();
        }
    }
    
    /**
     * Appends at most one ElemDiffs, so an unchanged list means no difference in the fields
     * selected by compareType.
     */
    protected void createDiffList(ElemNode other, List<ElemDiffs> elemDiffs, int copyRule, int compareType)
    {
        List<ElemDiff> diffs = new ArrayList<ElemDiff>();
        
        getDifferencesFrom(other, copyRule, compareType, diffs);
        
        // If there is some actual differences, add
        // the differences for this elem
        if (diffs.size() > 0) {
            ElemDiffs ed = new ElemDiffs();
            ed._elem2Label = Messages.ElemNode_InheritedElem;
            ed._diffs = diffs;
            ed._elem1 = this;
            ed._elem2 = other;
            elemDiffs.add(ed);
        }
    }
    
    /**
     * Return the difference between this element and the element it
     * inherits from. For each place difference is noted along
     * with the original value and the other value 
     */
    public List<ElemDiffs> getDifferencesFromInherited()
    {
        // When both comparisons run, the result holds the inherited element's entry first and the
        // inherits-from element's entry second.
        List<ElemDiffs> elemDiffs = new ArrayList<ElemDiffs>();
        
        int copyRule = getInheritsFromCopyRule();
       
        // Without an inherits-from file, copy rule 31 sets all five copy bits (1, 2, 4, 8, 0x10),
        // and 16777247 (0x100001F) selects every compare group including inherits-from.
        if (getInheritsFromFile() != null) {
            
            // May not exist if there are no expressions indicating 
            // what was inherited
            if (getInheritedElem() != null) {
                // Compares the fields the copy rule does not copy, and always adds the
                // inherits-from group (0x1000000).
                int compareType = figureCompareType(getInheritedElem(), false) |
                    0x1000000;
                
                createDiffList(getInheritedElem(), elemDiffs, copyRule, compareType);
            }

            // Check on parent elements if necessary
            if (getInheritedElemAtInheritsFrom() != null && copyRule != 0) {
                // Only the fields the copy rule copies are compared here; a copy rule of 0 copies
                // nothing, so this step is skipped.
                int compareType = figureCompareType(getInheritedElemAtInheritsFrom(), true);
                createDiffList(getInheritedElemAtInheritsFrom(), elemDiffs, copyRule, compareType);
            }
        }
        else {
            // No inherits-from file: compare all fields
            if (getInheritedElem() != null) {
                createDiffList(getInheritedElem(), elemDiffs, 31, 16777247);
            }
                            
        }
        
        return elemDiffs;
    }
    
    // Header for the differences between this element and the element it inherits from
    protected String getDifferencesHeader(ElemNode other)
    {
        // The first two columns are cut to exactly 20 characters so the value columns line up; the
        // last two are only padded.
        StringBuffer sb = new StringBuffer();
        sb.append(Messages.ElemNode_InheritedElemNl);
        sb.append(other.toString());
        sb.append(" (");
        sb.append(other.getStructNode().getFullIdentifyingPath());
        sb.append(")\n\n");

        sb.append(StringUtils.rightPad(Messages.ElemNode_FieldName, 20).substring(0,20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_ThisElem, 20).substring(0,20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_InheritedElem, 20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_Reason, 20));
        sb.append("\n");
        return sb.toString();
    }
    
    /**
     * Offers a generalized way to compare elements. This method takes the usual
     * sort of difference checking and returns the diffs.
     * @param other other element
     * @return differences found or null of none
     */
    public ElemDiffs getDifferencesFrom(ElemNode other)
    {
        List<ElemDiffs> elemDiffs = new ArrayList<ElemDiffs>();
        
        // Copy rule 0 means that, for an element with an inherits-from, every difference is
        // reported as not copied; otherwise each one is reported as overridden.
        createDiffList(other, elemDiffs, 0, 16777247);

        if (elemDiffs.size() > 0) {
            ElemDiffs ed = elemDiffs.get(0);
            ed._elem2Label = null;
            return ed;
        }
        return null;
    }
    
    /**
     * copyRule and compareType share bits: 1 name, 2 occurs, 4 sequence id, 8 description, 0x10
     * everything else. compareType also uses 0x1000000 for the inherits-from settings. Diffs are
     * appended to diffs; the returned string is only the list's text.
     */
    protected String getDifferencesFrom(ElemNode other, int copyRule, int compareType, List<ElemDiff> diffs)
    {
        // Every field counts as overridden unless the copy rule below marks its group as not
        // copied.
        int diffTypeName = 1;
        int diffTypeDescription = 1;
        int diffTypeOccurs = 1;
        int diffTypeSequenceId = 1;
        int diffTypeNormal = 1;
                
        // If this elem inherits, differences in fields that the copy
        // rule does not copy are reported as not copied
        if (hasInheritsFrom()) {
            
            if ((copyRule & 1) == 0) {
                diffTypeName = 2;
            }
            if ((copyRule & 8) == 0) {
                diffTypeDescription = 2;
            }
            if ((copyRule & 2) == 0) {
                diffTypeOccurs = 2;
            }
            if ((copyRule & 4) == 0) {
                diffTypeSequenceId = 2;
            }
            if ((copyRule & 0x10) == 0) {
                diffTypeNormal = 2;
            }
        }
        
        if ((compareType & 1) != 0 && !StringUtils.equals(getName(), other.getName()))  {
            diffString(other, diffs, Messages.ElemNode_Name, getName(), other.getName(), diffTypeName);
        }
        if ((compareType & 8) != 0 && !StringUtils.equals(getDescription(), other.getDescription()))  {
            diffString(other, diffs, Messages.ElemNode_Description, getDescription(), other.getDescription(), diffTypeDescription);
        }
        if ((compareType & 4) != 0 && !StringUtils.equals(getSequenceId(), other.getSequenceId()))  {
            diffString(other, diffs, Messages.ElemNode_SequenceId, getSequenceId(), other.getSequenceId(), diffTypeSequenceId);
        }
        // The occurs group also covers visibility and nullability, and all four use the occurs
        // diff type.
        if ((compareType & 2) != 0) {
            if (getOccurMinTimes() != other.getOccurMinTimes()) {
                diffInteger(other, diffs, Messages.ElemNode_OccurMinTimes, getOccurMinTimes(),
                        other.getOccurMinTimes(), diffTypeOccurs);
            }
            if (getOccurMaxTimes() != other.getOccurMaxTimes())  {
                diffInteger(other, diffs, Messages.ElemNode_OccurMaxTimes, getOccurMaxTimes(), 
                        other.getOccurMaxTimes(), diffTypeOccurs);
            }
            if (isVisible() != other.isVisible()) {
                diffBoolean(other, diffs, Messages.ElemNode_Visible, isVisible(), other.isVisible(), diffTypeOccurs);
            }
            if (isNullable() != other.isNullable()) {
                diffBoolean(other, diffs, Messages.ElemNode_Nullable, isNullable(), other.isNullable(), diffTypeOccurs);
            }
            
        }
        // The file is what is compared, but the inherits-from struct is what gets displayed.
        if ((compareType & 0x1000000) != 0) {
            if (!ResourceHelper.equals(getInheritsFromFile(), other.getInheritsFromFile())) {
                diffStruct(other, diffs, Messages.ElemNode_InheritsFrom, getInheritsFrom(), other.getInheritsFrom(), diffTypeNormal);
            }
            if (getInheritsFromCopyRule() != other.getInheritsFromCopyRule()) {
                diffEnum(other, diffs, Messages.ElemNode_InheritCopyRule, 
                        getInheritsFromCopyRule(), other.getInheritsFromCopyRule(), INHERIT_COPY_RULE_TYPES, diffTypeNormal);
            }
        }
        if ((compareType & 0x10) != 0) {
            if (getMinSize() != other.getMinSize()) {
                diffInteger(other, diffs, Messages.ElemNode_MinSize, getMinSize(), other.getMinSize(), diffTypeNormal);
            }
            if (getMaxSize() != other.getMaxSize()) {
                diffInteger(other, diffs, Messages.ElemNode_MaxSize, getMaxSize(), other.getMaxSize(), diffTypeNormal);
            }
            if (getDataType() != other.getDataType()) {
                diffEnum(other, diffs, Messages.ElemNode_DataType, 
                        getDataType(), other.getDataType(), Types.TYPES_ENUM, diffTypeNormal);
            }
            if (getDataFormat() != other.getDataFormat()) {
                diffEnum(other, diffs, Messages.ElemNode_DataFormat, 
                        getDataFormat(), other.getDataFormat(), DF_TYPES, diffTypeNormal);
            }
            if (getDecimalPositions() != other.getDecimalPositions()) {
                diffInteger(other, diffs, Messages.ElemNode_DecimalPosition, 
                        getDecimalPositions(), other.getDecimalPositions(), diffTypeNormal);
            }
            if (getGroupType() != other.getGroupType()) {
                diffEnum(other, diffs, Messages.ElemNode_GroupType, getGroupType(), other.getGroupType(), GROUP_TYPES, diffTypeNormal);
            }
            if (getElemType() != other.getElemType()) {
                diffEnum(other, diffs, Messages.ElemNode_ElemType, getElemType(), other.getElemType(), ELEM_TYPES, diffTypeNormal);
            }
            if (isIgnoreInheritedAdditions() != other.isIgnoreInheritedAdditions()) {
                diffBoolean(other, diffs, Messages.ElemNode_IgnoreInheritedAdditions, 
                        isIgnoreInheritedAdditions(), other.isIgnoreInheritedAdditions(), diffTypeNormal);
            }
            if (!StringUtils.equals(getEdiElemRef(), other.getEdiElemRef())) {
                diffString(other, diffs, Messages.ElemNode_EdiElemRef, getEdiElemRef(), other.getEdiElemRef(), diffTypeNormal);
            }
            if (!StringUtils.equals(getOtherCompareJunk(), other.getOtherCompareJunk())) {
                diffString(other, diffs, Messages.ElemNode_OtherCompareValues, 
                        getOtherCompareJunk(), other.getOtherCompareJunk(), diffTypeNormal);
            }
            // Text slots 0 through 5 inclusive, six in all.
            for (int i = 0; i <= 5; i++) {
                if (!StringUtils.equals(getText(i), other.getText(i))) {
                    diffString(other, diffs, getTextName(i), getText(i), other.getText(i), diffTypeNormal);
                }
            }
            if (!StringUtils.equals(getTemplateAnchor(), other.getTemplateAnchor())) {
                diffString(other, diffs, Messages.ElemNode_TemplateAnchor, getTemplateAnchor(), 
                        other.getTemplateAnchor(), diffTypeNormal);
            }
            if (!StringUtils.equals(getXpathName(), other.getXpathName())) {
                diffString(other, diffs, Messages.ElemNode_XPathName, getXpathName(), other.getXpathName(), diffTypeNormal);
            }
            // Only this element's expression count is used to bound the loop over both elements.
            int len = getExprCount();
            
            for (int i = 0; i < len; i++) {
                if (!isExprSameAsOther(i, other, 0)) {
                    diffString(other, diffs, getExprDisplayNames()[i] + 
                            Messages.ElemNode_Expression, getExprText(i), other.getExprText(i), diffTypeNormal);
                }
            }

            if (getStartOffset() != other.getStartOffset()) {
                diffInteger(other, diffs, Messages.ElemNode_StartOffset, 
                        getStartOffset(), other.getStartOffset(), diffTypeNormal);
            }
            if (getColumn() != other.getColumn()) {
                diffInteger(other, diffs, Messages.ElemNode_Column, getColumn(), other.getColumn(), diffTypeNormal);
            }
            if (!StringUtils.equals(getDelimInitiator(), other.getDelimInitiator())) {
                diffString(other, diffs, Messages.ElemNode_DelimInitiator, getDelimInitiator(), other.getDelimInitiator(), diffTypeNormal);
            }
            if (isDelimIncludeInitiator() != other.isDelimIncludeInitiator()) {
                diffBoolean(other, diffs, Messages.ElemNode_DelimIncludeInit, 
                        isDelimIncludeInitiator(), other.isDelimIncludeInitiator(), diffTypeNormal);
            }
            if (!StringUtils.equals(getDelimTerminator(), other.getDelimTerminator())) {
                diffString(other, diffs, Messages.ElemNode_DelimTerminator, 
                        getDelimTerminator(), other.getDelimTerminator(), diffTypeNormal);
            }
            if (isDelimIncludeTerminator() != other.isDelimIncludeTerminator()) {
                diffBoolean(other, diffs, Messages.ElemNode_DelimIncludeTerm, 
                        isDelimIncludeTerminator(), other.isDelimIncludeTerminator(), diffTypeNormal);
            }
            if (!StringUtils.equals(getDelimRelease(), other.getDelimRelease())) {
                diffString(other, diffs, Messages.ElemNode_DelimRelease, getDelimRelease(), other.getDelimRelease(), diffTypeNormal);
            }
            if (getEdiElemType() != other.getEdiElemType()) {
                diffInteger(other, diffs, Messages.ElemNode_EdiElemType,
                        getEdiElemType(), other.getEdiElemType(), diffTypeNormal);
            }
        }
      
        return diffs.toString();
    }
    
    /**
     * For an element at the inherits-from, only the copied fields are compared; otherwise
     * everything that is not copied. With copy rule 9 (name and description) this gives 9 or
     * 16777247 - 9 = 0x1000016. The subtraction clears those bits only while copyRule is within
     * the full mask.
     */
    protected int figureCompareType(ElemNode origElem, boolean origIsAtInheritsFrom)
    {
        int copyRule = getInheritsFromCopyRule();
        
        if (origIsAtInheritsFrom) {
            // Must copy all of this
            return copyRule;
        }
        else {
            // Must compare everything else
            return 16777247 - copyRule;
        }
    }
      
    private String compareTypeToString(int options)
    {
        String output = "";
        
        if ((options & 1) != 0) {
            output += " NAME";
        }
        if ((options & 8) != 0) {
            output += " DESCRIPTION";
        }
        if ((options & 2) != 0) {
            output += " OCCURS";
        }
        if ((options & 4) != 0) {
            output += " SEQUENCEID";
        }
        if ((options & 0x1000000) != 0) {
            output += " INHERITS_FROM";
        }
        if ((options & 0x10) != 0) {
            output += " REMAINDER";
        }
        return output;
    }
    
    @Override
    public BaseNode findAncestor(BaseNode origElem, TransformCompareTreesContext context)
    {        
        TransformCompareTreesContext tcontext = context;
        
        // The match is found by path from the ancestor struct's root; there is nothing to match
        // when that struct has no root.
        ElemNode root = tcontext._ancestorStruct.getRootElem();
        if (root == null) {
            return null;
        }
        return root.findChildByPath(origElem.getPathToRoot());
    }
    
    @Override
    public void checkAndSetFromOrig(BaseNode origElem, BaseNode savedOrig, TransformCompareTreesContext context)
    {
        // Passes the full mask 16777247 so every field group is checked against the original.
        checkAndSetFromOrig((ElemNode)origElem, (ElemNode)savedOrig, 16777247, false, false,    
                context);
    }
    


  /*
   * Compares this (derived) element with the original element and takes over
   * the original's values where this element was not changed; otherwise marks
   * this element as different from the inherited one.
   */
  protected void checkAndSetFromOrig(final ElemNode origElem,
      final ElemNode savedOrig, int compareType,
      final boolean nodeAddedToOrigAndDerived, final boolean doInitialize,
      final TransformCompareTreesContext context)
  {

    // This is guarded so the string concatenation is skipped when debug logging is off.
    if (_log.isDebugEnabled())
    {
      _log.debug("checkAndSet: " + this + " orig: " + origElem + " compare: "
          + compareTypeToString(compareType)
          + (doInitialize
              ? " doInit"
              : "")
          + (nodeAddedToOrigAndDerived
              ? " nodeAddedToBoth"
              : ""));
    }
    // This runs a three-way merge for each property. this is the derived node, origElem is the
    // current original, and savedOrig is the original as it stood at the previous merge. A
    // property is only looked at when orig and derived differ. If savedOrig still equals orig and
    // we are not initializing, the derived side made the change, and the node is flagged as
    // different. Otherwise the original changed: its value is copied in only when the derived
    // value still equals savedOrig (or doInitialize is set), and savedOrig is then moved up to the
    // original's value. modified and different hold a code for the last property that reached each
    // outcome.
    int modified = 0;
    int different = 0;

    // compareType is a bit mask, and each set bit enables one group of properties. Bit 1 is name
    // and namespace. Bit 2 is occurrence, visibility, nullability and element type. Bit 4 is the
    // sequence id, and bit 8 the description. Bit 0x10 covers sizes, types, formats, text,
    // expressions, offsets, delimiters and the EDI properties. Bit 0x1000000 covers inheritsFrom
    // and its copy rule. The groups always run in this order.
    if ((compareType & 1) != 0)
    {
      _log.debug("checkAndSet - name");
      
      // The name is not merged against savedOrig. Any difference in local name or namespace URI
      // replaces the derived name, unless the original's local name is null; then nothing is
      // copied.
      if (origElem.getLocalName() != null
          && (!StringUtils.equals(origElem.getLocalName(), getLocalName()) || !StringUtils
              .equals(origElem.getNamespaceUri(), getNamespaceUri())))
      {

        _log.debug("setting from orig");
        // The name was changed in the orig, just set the orig name
        // into ours.
        boolean retried = false;
        // There are at most two attempts. On the first failure with reason 115, the original's
        // namespace container is added to this node's rep and the loop runs once more. Any other
        // failure, or a second 115, records an item in context._results and breaks, leaving the
        // name unchanged.
        while (true)
        {
          try
          {
            setNameAndNamespaceUri(origElem.getLocalName(), origElem
                .getNamespaceUri());
            // If the retry also fails, modified still holds 10 from the registration step, so
            // modified(0) still runs at the end.
            modified = 5;
            break;
          }
          catch (DesignException ex)
          {
            if (!retried
                && ex.getReason() == 115)
            {
              // Make the orig's namespace container known here and
              // try once more.
              retried = true;
              // The namespace is looked up through the original struct node's holder delegate and
              // rep. Its container is then added to this node's rep, so the retry runs with that
              // container present.
              NamespaceHolderDelegate origNsd = origElem.getStructNode()
                  .getNsHolderDelegate(this);
              XmlRepRuntimeImpl origXmlRep = origElem.getStructNode()
                  .getXmlRepRuntime(null);
              XmlRepRuntimeImpl thisXmlRep = getStructNode().getXmlRepRuntime(
                  null);

              NamespaceNode origNs = origNsd.findNamespaceByUri(origElem
                  .getNamespaceUri(), origXmlRep);
              NamespaceContainerNode nsc = origNs.getNamespaceContainer();

              thisXmlRep.addNamespaceContainer(nsc);
              // The added container is recorded as a status item, together with the namespace URI
              // and the original struct node it came from.
              StatusItemInternal si = (StatusItemInternal)context._results
                  .addItem(IStatus.WARNING, 25, null);

              si.addNode(nsc);
              si.addDescription(201,
                  Messages.ElemNode_NamespaceURI, origElem.getNamespaceUri());
              si.addNode(origElem.getStructNode());
              modified = 10;
            }
            else
            {
              // The exception is recorded in the results rather than thrown, so the remaining
              // property groups are still merged.
              context._results.addItem(IStatus.ERROR, 9, ex);
              break;
            }
          }
        }
      }
    }

    if ((compareType & 2) != 0)
    {
      _log.debug("checkAndSet - occurMinTimes");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getOccurMinTimes() != getOccurMinTimes())
      {
        // The branch depends on whether the original moved since the last merge. savedOrig equal
        // to orig means the difference comes from the derived side.
        _log.debug("orig != derived");

        // Example: savedOrig 1, orig 1, derived 3 gives different = 30, because only the derived
        // side moved. savedOrig 1, orig 2, derived 1 sets derived to 2, sets modified = 15 and
        // moves savedOrig to 2. savedOrig 1, orig 2, derived 3 keeps the derived 3 and moves
        // savedOrig to 2, but sets neither modified nor different.
        if (savedOrig.getOccurMinTimes() == origElem.getOccurMinTimes()
            && !doInitialize)
        {

          // This is the "added in both" case. A derived value still at its default counts as
          // untouched, so it takes the original's value instead of flagging a difference. Each
          // property has its own default. Here it is 0; for occurMaxTimes it is 1, visible is
          // true, nullable is false, dataType is 2, strings, references and expressions are null,
          // and the other numbers are 0.
          if (nodeAddedToOrigAndDerived && getOccurMinTimes() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setOccurMinTimes(origElem.getOccurMinTimes());
            modified = 25;
          }
          else
          {
            // different is never reset inside the method. One property that differs on the derived
            // side is enough for the whole node; later properties only change the code.
            different = 30;
          }
        }
        else
        {

          _log.debug("savedOrig != orig");
          // doInitialize forces the original's value even when the derived node had moved away
          // from savedOrig.
          if (savedOrig.getOccurMinTimes() == getOccurMinTimes()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setOccurMinTimes(origElem.getOccurMinTimes());
            modified = 15;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setOccurMinTimes(origElem.getOccurMinTimes());
        }
      }
      _log.debug("checkAndSet - occurMaxTimes");
      if (origElem.getOccurMaxTimes() != getOccurMaxTimes())
      {
        _log.debug("orig != derived");

        if (savedOrig.getOccurMaxTimes() == origElem.getOccurMaxTimes()
            && !doInitialize)
        {

          // A derived maxOccurs of 1 counts as not set here.
          if (nodeAddedToOrigAndDerived && getOccurMaxTimes() == 1)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setOccurMaxTimes(origElem.getOccurMaxTimes());
            modified = 45;
          }
          else
          {
            different = 50;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getOccurMaxTimes() == getOccurMaxTimes()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setOccurMaxTimes(origElem.getOccurMaxTimes());
            modified = 35;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setOccurMaxTimes(origElem.getOccurMaxTimes());
        }
      }

      _log.debug("checkAndSet - isVisible");
      if (origElem.isVisible() != isVisible())
      {
        _log.debug("orig != derived");

        if (savedOrig.isVisible() == origElem.isVisible() && !doInitialize)
        {

          // A node that is still visible counts as not set here.
          if (nodeAddedToOrigAndDerived && isVisible())
          {
            _log.debug("setting from orig2");
            // This node was added in both and was left visible.
            // This is fine.
            setVisible(origElem.isVisible());
            modified = 65;
          }
          else
          {
            different = 70;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isVisible() == isVisible() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setVisible(origElem.isVisible());
            modified = 55;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setVisible(origElem.isVisible());
        }
      }
      
      _log.debug("checkAndSet - isNullable");
      if (origElem.isNullable() != isNullable())
      {
        _log.debug("orig != derived");

        if (savedOrig.isNullable() == origElem.isNullable() && !doInitialize)
        {

          // A node that is still not nullable counts as not set here.
          if (nodeAddedToOrigAndDerived && !isNullable())
          {
            _log.debug("setting from orig2");
            // This node was added in both and was left not nullable.
            // This is fine.
            setNullable(origElem.isNullable());
            modified = 85;
          }
          else
          {
            different = 90;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isNullable() == isNullable() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setNullable(origElem.isNullable());
            modified = 75;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setNullable(origElem.isNullable());
        }
      }
      
      _log.debug("checkAndSet - elemType");
      if (origElem.getElemType() != getElemType())
      {
        _log.debug("orig != derived");

        if (savedOrig.getElemType() == origElem.getElemType() && !doInitialize)
        {

          // An element type of 0 counts as not set here.
          if (nodeAddedToOrigAndDerived && getElemType() == ELEM_STANDARD)
          {
            _log.debug("setting from orig2");
            // This node was added in both and its element type was
            // not set
            setElemType(origElem.getElemType());
            modified = 325;
          }
          else
          {
            different = 330;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getElemType() == getElemType() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setElemType(origElem.getElemType());
            modified = 315;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setElemType(origElem.getElemType());
        }
      }

    }

    if ((compareType & 4) != 0)
    {
      _log.debug("checkAndSet - sequenceId");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getSequenceId(), getSequenceId()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getSequenceId(), origElem
            .getSequenceId())
            && !doInitialize)
        {

          // An unset sequence id is null.
          if (nodeAddedToOrigAndDerived && getSequenceId() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setSequenceId(origElem.getSequenceId());
            modified = 105;
          }
          else
          {
            different = 110;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getSequenceId(), getSequenceId())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setSequenceId(origElem.getSequenceId());
            modified = 95;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setSequenceId(StringUtils.copy(origElem.getSequenceId()));

        }

      }
    }

    if ((compareType & 0x1000000) != 0)
    {
      _log.debug("checkAndSet - inheritsFrom");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!ResourceHelper.equals(origElem.getInheritsFromFile(), getInheritsFromFile()))
      {
        _log.debug("orig != derived");

        if (ResourceHelper.equals(savedOrig.getInheritsFromFile(), origElem
            .getInheritsFromFile())
            && !doInitialize)
        {

          // hasInheritsFrom, not the file value, decides whether the derived node had this set.
          if (nodeAddedToOrigAndDerived && !hasInheritsFrom())
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have this set, which
            // is allowed
            setInheritsFromFile(origElem.getInheritsFromFile());
            modified = 125;
          }
          else
          {
            different = 130;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (ResourceHelper.equals(savedOrig.getInheritsFromFile(), getInheritsFromFile())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setInheritsFromFile(origElem.getInheritsFromFile());
            modified = 115;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setInheritsFromFile(origElem.getInheritsFromFile());
        }

      }
      // We also have to treat the inheritsFromCopyRule
      _log.debug("checkAndSet - inheritsFromCopyRule");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getAppliedInheritsFromCopyRule() != getAppliedInheritsFromCopyRule())
      {
        _log.debug("orig != derived");

        // Comparisons use the applied copy rule, while the not-set test and the value copied use
        // the rule from getInheritsFromCopyRule.
        if (savedOrig.getAppliedInheritsFromCopyRule() == origElem
            .getAppliedInheritsFromCopyRule()
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived
              && getInheritsFromCopyRule() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value.
            // This is fine. Only check the base set value since otherwise
            // you will get this if the child has been modified.
            setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
            modified = 145;
          }
          else
          {
            different = 150;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getAppliedInheritsFromCopyRule() == getAppliedInheritsFromCopyRule()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
            modified = 135;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
        }
      }
    }

    if ((compareType & 8) != 0)
    {
      _log.debug("checkAndSet - description");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getDescription(), getDescription()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getDescription(), origElem
            .getDescription())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getDescription() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have the description set
            // to anything. This is fine.
            setDescription(origElem.getDescription());
            modified = 165;
          }
          else
          {
            different = 170;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getDescription(), getDescription())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDescription(origElem.getDescription());
            modified = 155;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDescription(StringUtils.copy(origElem.getDescription()));
        }

      }
    }

    if ((compareType & 0x10) != 0)
    {
      _log.debug("checkAndSet - minSize");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getMinSize() != getMinSize())
      {
        _log.debug("orig != derived");

        if (savedOrig.getMinSize() == origElem.getMinSize() && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getMinSize() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setMinSize(origElem.getMinSize());
            modified = 185;
          }
          else
          {
            different = 190;
          }
        }
        else
        {

          _log.debug("savedOrig != orig");
          if (savedOrig.getMinSize() == getMinSize() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setMinSize(origElem.getMinSize());
            modified = 175;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setMinSize(origElem.getMinSize());
        }
      }
      _log.debug("checkAndSet - maxSize");
      if (origElem.getMaxSize() != getMaxSize())
      {
        _log.debug("orig != derived");

        if (savedOrig.getMaxSize() == origElem.getMaxSize() && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getMaxSize() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setMaxSize(origElem.getMaxSize());
            modified = 205;
          }
          else
          {
            different = 210;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getMaxSize() == getMaxSize() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setMaxSize(origElem.getMaxSize());
            modified = 195;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setMaxSize(origElem.getMaxSize());
        }
      }
      _log.debug("checkAndSet - dataType");
      if (origElem.getDataType() != getDataType())
      {
        _log.debug("orig != derived");

        if (savedOrig.getDataType() == origElem.getDataType() && !doInitialize)
        {

          // A derived data type of 2 counts as not set here.
          if (nodeAddedToOrigAndDerived
              && getDataType() == Types.STRING)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setDataType(origElem.getDataType());
            modified = 225;
          }
          else
          {
            different = 230;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getDataType() == getDataType() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDataType(origElem.getDataType());
            modified = 215;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDataType(origElem.getDataType());
        }
      }
      _log.debug("checkAndSet - dataFormat");
      if (origElem.getDataFormat() != getDataFormat())
      {
        _log.debug("orig != derived");

        if (savedOrig.getDataFormat() == origElem.getDataFormat()
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived
              && getDataFormat() == DF_DEFAULT)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setDataFormat(origElem.getDataFormat());
            modified = 245;
          }
          else
          {
            different = 250;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getDataFormat() == getDataFormat() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDataFormat(origElem.getDataFormat());
            modified = 235;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDataFormat(origElem.getDataFormat());
        }
      }
      _log.debug("checkAndSet - decimalPositions");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getDecimalPositions() != getDecimalPositions())
      {
        _log.debug("orig != derived");

        if (savedOrig.getDecimalPositions() == origElem.getDecimalPositions()
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getDecimalPositions() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value.
            // This is fine.
            setDecimalPositions(origElem.getDecimalPositions());
            modified = 265;
          }
          else
          {
            different = 270;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getDecimalPositions() == getDecimalPositions()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDecimalPositions(origElem.getDecimalPositions());
            modified = 255;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDecimalPositions(origElem.getDecimalPositions());
        }
      }
      _log.debug("checkAndSet - repHandlerStruct");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getRepHandlerStruct() != getRepHandlerStruct())
      {
        _log.debug("orig != derived");

        if (savedOrig.getRepHandlerStruct() == origElem.getRepHandlerStruct()
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getRepHandlerStruct() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value.
            // This is fine.
            setRepHandlerStruct(origElem.getRepHandlerStruct());
            modified = 285;
          }
          else
          {
            different = 290;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getRepHandlerStruct() == getRepHandlerStruct()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setRepHandlerStruct(origElem.getRepHandlerStruct());
            modified = 275;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setRepHandlerStruct(origElem.getRepHandlerStruct());
        }
      }

      _log.debug("checkAndSet - groupType");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getGroupType() != getGroupType())
      {
        _log.debug("orig != derived");
        if (savedOrig.getGroupType() == origElem.getGroupType()
            && !doInitialize)
        {
          // A group type of 0 counts as not set here.
          if (nodeAddedToOrigAndDerived && getGroupType() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value.
            // This is fine.
            setGroupType(origElem.getGroupType());
            modified = 305;
          }
          else
          {
            different = 310;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getGroupType() == getGroupType() || doInitialize)
          {

            _log.debug("setting from orig");
            // When the derived group type still equals savedOrig, or we are initializing, the
            // original's group type is taken.
            setGroupType(origElem.getGroupType());
            modified = 295;
          }

          // savedOrig follows the original even when the derived group type is kept, so the next
          // merge compares against the current original.
          savedOrig.setGroupType(origElem.getGroupType());
        }
      }

      _log.debug("checkAndSet - ediElemRef");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getEdiElemRef(), getEdiElemRef()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getEdiElemRef(), origElem
            .getEdiElemRef())
            && !doInitialize)
        {

          // An unset EDI element reference is null.
          if (nodeAddedToOrigAndDerived && getEdiElemRef() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setEdiElemRef(origElem.getEdiElemRef());
            modified = 345;
          }
          else
          {
            different = 350;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getEdiElemRef(), getEdiElemRef())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // When the derived reference still equals savedOrig, or we are initializing, the
            // original's reference is taken.
            setEdiElemRef(origElem.getEdiElemRef());
            modified = 335;
          }

          // savedOrig follows the original even when the derived reference is kept.
          savedOrig.setEdiElemRef(StringUtils.copy(origElem.getEdiElemRef()));
        }

      }

      _log.debug("checkAndSet - ignoreInheritedAdditions");
      if (origElem.isIgnoreInheritedAdditions() != isIgnoreInheritedAdditions())
      {
        _log.debug("orig != derived");

        if (savedOrig.isIgnoreInheritedAdditions() == origElem
            .isIgnoreInheritedAdditions()
            && !doInitialize)
        {

          // An ignoreInheritedAdditions flag that is still false counts as not set.
          if (nodeAddedToOrigAndDerived && !isIgnoreInheritedAdditions())
          {
            _log.debug("setting from orig2");
            // This node was added in both and the ignoreInheritedAdditions flag
            // was not used. This is fine.
            setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
            modified = 365;
          }
          else
          {
            different = 370;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isIgnoreInheritedAdditions() == isIgnoreInheritedAdditions()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
            modified = 355;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
        }
      }
      
      // Compare the text fields
      for (int i = 0; i <= 5; i++)
      {
        // Text slots are indexes 0 to 5. The codes add 10000 per index so each slot keeps its own
        // code: index 3 gives 30385 when set from the original in the added-in-both case, 30390
        // when different, and 30375 when set after the original changed.
        if (_log.isDebugEnabled())
        {
          _log.debug("checkAndSet - " + getTextName(i));
        }
        if (!StringUtils.equals(origElem.getText(i), getText(i)))
        {
          _log.debug("orig != derived");
          if (StringUtils.equals(savedOrig.getText(i), origElem
              .getText(i))
              && !doInitialize)
          {
            // The same merge rule applies as for the named properties; an unset text slot is null.
            if (nodeAddedToOrigAndDerived && getText(i) == null)
            {
              _log.debug("setting from orig2");
              setText(i, origElem.getText(i));
              modified = 385 + 10000 * i;
            }
            else
            {
              different = 390 + 10000 * i;
            }
          }
          else
          {
            _log.debug("savedOrig != orig");
            if (StringUtils.equals(savedOrig.getText(i), getText(i))
                || doInitialize)
            {
              _log.debug("setting from orig");
              setText(i, origElem.getText(i));
              modified = 375 + 10000 * i;
            }
            // savedOrig follows the original's text even when the derived text is kept, so the
            // next merge compares against the current original.
            savedOrig
                .setText(i, StringUtils.copy(origElem.getText(i)));
          }
        }
      }

      _log.debug("checkAndSet - templateAnchor");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getTemplateAnchor(), getTemplateAnchor()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getTemplateAnchor(), origElem
            .getTemplateAnchor())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getTemplateAnchor() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have the template anchor
            // set
            // which is allowed
            setTemplateAnchor(origElem.getTemplateAnchor());
            modified = 405;
          }
          else
          {
            different = 410;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getTemplateAnchor(),
              getTemplateAnchor())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setTemplateAnchor(origElem.getTemplateAnchor());
            modified = 395;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig
              .setTemplateAnchor(StringUtils.copy(origElem.getTemplateAnchor()));
        }
      }
      _log.debug("checkAndSet - xpathName");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getXpathName(), getXpathName()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getXpathName(), origElem.getXpathName())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getXpathName() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both, and this element is not set
            // which is allowed
            setXpathName(origElem.getXpathName());
            modified = 425;
          }
          else
          {
            different = 430;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getXpathName(), getXpathName())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setXpathName(origElem.getXpathName());
            modified = 415;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setXpathName(StringUtils.copy(origElem.getXpathName()));
        }
      }

      _log.debug("checkAndSet - exprs");
      // The count comes from this node, but the same index i is used on origElem and savedOrig
      // too. So all three are expected to have the same expression slots.
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("checkAndSet - expr: " + getExprNames()[i]);
        }
        // The derived node may not have been modified, but we have to check
        // anyway
        if (!isExprSameAsOther(i, origElem, 0))
        {
          _log.debug("orig != derived");

          // This asks whether the original's expression still matches savedOrig, that is, whether
          // the original is unchanged since the last merge. If it is, the derived side made the
          // change.
          if (origElem.isExprSameAsOther(i, savedOrig,
              1)
              && !doInitialize)
          {

            if (nodeAddedToOrigAndDerived && getExpr(i) == null)
            {
              _log.debug("setting from orig2");
              // This node was added in both and was not set to the restricted
              // value. This is fine.
              alignExprWithOther(i, origElem, context._exprFixupInfoList);
              modified = 445;
            }
            else
            {
              different = 450;
            }
          }
          else
          {
            _log.debug("savedOrig != orig");

            // A derived expression that still matches savedOrig was not edited on the derived
            // side, so the original's expression may replace it.
            if (isExprSameAsOther(i, savedOrig, 1)
                || doInitialize)
            {

              _log.debug("setting from orig");
              // The derived node has not been modified from the saved original
              // (or we are initializing), this means that we need to set
              // the orig value (even if matches the parent value)
              alignExprWithOther(i, origElem, context._exprFixupInfoList);
              modified = 435;
            }

            // We need to keep track of this since the current original
            // children are really derived. Put it at the end since it has
            // no effect on derived node.
            savedOrig.alignExprWithOther(i, origElem, context._exprFixupInfoList);
          }
        }
      }

      _log.debug("checkAndSet - startOffset");
      if (origElem.getStartOffset() != getStartOffset())
      {
        _log.debug("orig != derived");

        if (savedOrig.getStartOffset() == origElem.getStartOffset()
            && !doInitialize)
        {

          // A start offset of 0 counts as not set.
          if (nodeAddedToOrigAndDerived && getStartOffset() == 0)
          {
            _log.debug("setting from orig2");
            // The start offset was added and was not set to anything
            setStartOffset(origElem.getStartOffset());
            modified = 465;
          }
          else
          {
            different = 470;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getStartOffset() == getStartOffset() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setStartOffset(origElem.getStartOffset());
            modified = 455;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setStartOffset(origElem.getStartOffset());
        }
      }
      _log.debug("checkAndSet - column");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getColumn() != getColumn())
      {
        _log.debug("orig != derived");

        if (savedOrig.getColumn() == origElem.getColumn() && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getColumn() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and the column flag
            // was not used. This is fine.
            setColumn(origElem.getColumn());
            modified = 485;
          }
          else
          {
            different = 490;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getColumn() == getColumn() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setColumn(origElem.getColumn());
            modified = 475;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setColumn(origElem.getColumn());
        }
      }
      _log.debug("checkAndSet - delimInitator");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getDelimInitiator(), getDelimInitiator()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getDelimInitiator(), origElem.getDelimInitiator())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getDelimInitiator() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have the initiator
            // set
            // which is allowed
            setDelimInitiator(origElem.getDelimInitiator());
            modified = 505;
          }
          else
          {
            different = 510;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getDelimInitiator(),
              getDelimInitiator())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimInitiator(origElem.getDelimInitiator());
            modified = 495;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDelimInitiator(origElem.getDelimInitiator());
        }
      }
      _log.debug("checkAndSet - delimIncludeInitator");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.isDelimIncludeInitiator() != isDelimIncludeInitiator())
      {
        _log.debug("orig != derived");

        if (savedOrig.isDelimIncludeInitiator() == origElem
            .isDelimIncludeInitiator()
            && !doInitialize)
        {
          // An include-initiator flag that is still false counts as not set.
          if (nodeAddedToOrigAndDerived && !isDelimIncludeInitiator())
          {
            _log.debug("setting from orig2");
            // This node was added in both and the include initiator flag
            // was not used. This is fine.
            setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
            modified = 525;
          }
          else
          {
            different = 530;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isDelimIncludeInitiator() == isDelimIncludeInitiator()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
            modified = 515;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
        }
      }
      _log.debug("checkAndSet - delimTerminator");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getDelimTerminator(), getDelimTerminator()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getDelimTerminator(),
            origElem.getDelimTerminator())
            && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDelimTerminator() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have the terminator
            // set
            // which is allowed
            setDelimTerminator(origElem.getDelimTerminator());
            modified = 545;
          }
          else
          {
            different = 550;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getDelimTerminator(),
              getDelimTerminator())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimTerminator(origElem.getDelimTerminator());
            modified = 535;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDelimTerminator(origElem.getDelimTerminator());
        }
      }
      _log.debug("checkAndSet - delimIncludeInitator");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.isDelimIncludeTerminator() != isDelimIncludeTerminator())
      {
        _log.debug("orig != derived");

        if (savedOrig.isDelimIncludeTerminator() == origElem
            .isDelimIncludeTerminator()
            && !doInitialize)
        {

          // An include-terminator flag that is still false counts as not set.
          if (nodeAddedToOrigAndDerived && !isDelimIncludeTerminator())
          {
            _log.debug("setting from orig2");
            // This node was added in both and the include terminator flag
            // was not used. This is fine.
            setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
            modified = 565;
          }
          else
          {
            different = 570;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isDelimIncludeTerminator() == isDelimIncludeTerminator()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
            modified = 555;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig
              .setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
        }
      }
      _log.debug("checkAndSet - delimRelease");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getDelimRelease(), getDelimRelease()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getDelimRelease(),
            origElem.getDelimRelease())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getDelimRelease() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and the release character
            // was not set. This is fine.
            setDelimRelease(origElem.getDelimRelease());
            modified = 585;
          }
          else
          {
            different = 590;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getDelimRelease(),
              getDelimRelease())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimRelease(origElem.getDelimRelease());
            modified = 575;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDelimRelease(origElem.getDelimRelease());
        }
      }
      _log.debug("checkAndSet - ediSyntaxRules");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getEdiSyntaxRules(), getEdiSyntaxRules()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getEdiSyntaxRules(),
            origElem.getEdiSyntaxRules())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getEdiSyntaxRules() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and the syntax rules
            // were not set. This is fine.
            setEdiSyntaxRulesNoValidate(origElem.getEdiSyntaxRules());
            modified = 605;
          }
          else
          {
            different = 610;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getEdiSyntaxRules(),
              getEdiSyntaxRules())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setEdiSyntaxRulesNoValidate(origElem.getEdiSyntaxRules());
            modified = 595;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setEdiSyntaxRulesNoValidate(StringUtils.copy(origElem.getEdiSyntaxRules()));
        }
      }
      _log.debug("checkAndSet - ediElemType");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getEdiElemType() != getEdiElemType())
      {
        _log.debug("orig != derived");

        if (savedOrig.getEdiElemType() == origElem.getEdiElemType()
            && !doInitialize)
        {

          // An EDI element type of 0 counts as not set here.
          if (nodeAddedToOrigAndDerived
              && getEdiElemType() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and the EDI element type
            // was not set. This is fine.
            setEdiElemType(origElem.getEdiElemType());
            modified = 625;
          }
          else
          {
            different = 630;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getEdiElemType() == getEdiElemType() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setEdiElemType(origElem.getEdiElemType());
            modified = 615;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setEdiElemType(origElem.getEdiElemType());
        }
      }
      // This flag is copied from the original whenever bit 0x10 is set, with no savedOrig check. A
      // derived value of its own therefore never survives a merge, and copying it never sets
      // modified.
      setJavaFlatSubclassRoot(origElem.isJavaFlatSubclassRoot());

    }
    // modified(0) runs once, however many properties were taken from the original. The code in
    // modified only shows up in the _testLogModified output.
    if (modified > 0)
    {
      // When this flag is set, the output goes to standard out and not to the logger.
      if (_testLogModified)
      {
        System.out.println("derivedSetOrig: " + modified + " der: "
            + Util.thisId(this) + " orig: " + Util.thisId(origElem));
      }
      modified(0);
    }
    // This must be read before the flag is reset below. A node that is new in the child and
    // already marked different stays marked, even when no property differed in this pass.
    if (isDifferentFromInherited() && isNewInChild())
    {
      different = 650;
    }

    // Only whether different is above zero matters. One differing property, or the new-in-child
    // case, marks the node different from inherited; otherwise the flag is cleared.
    setDifferentFromInherited(different > 0, context._condValOptions);

  }



  /**
   * This is any iteration indicators, return null if this element is not an
   * iterator.
   */
  public String getIterText()
  {
    // Max of 0 or 1 means the element does not repeat, so there is no suffix. A max of -1 means
    // unbounded: min 0, max -1 gives " (0:*)", and min 1, max 3 gives " (1:3)". The leading space
    // lets callers append it directly after the name.
    if (_occurMaxTimes == 0 || _occurMaxTimes == 1)
    {
      return null;
    }

    StringBuffer sb = new StringBuffer();
    sb.append(" (");
    sb.append(Integer.toString(_occurMinTimes));
    sb.append(":");
    if (_occurMaxTimes == -1)
    {
      sb.append("*");
    }
    else
    {
      sb.append(Integer.toString(_occurMaxTimes));
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Returns an iterator of the children of this node that should be displayed
   * in relationship format. This may return children other than just the direct
   * children. The children of invisible nodes are included.
   */
  public Iterator getDiagramChildren()
  {
    List children = new ArrayList();
    // Pass off the work to a local method
    processDiagramChildren(children, false);
    return children.iterator();
  }

  /**
   * Returns an iterator of the attributes of this node that should be displayed
   * in relationship format. This may return children other than just the direct
   * children. The children of invisible nodes are included.
   */
  public Iterator getDiagramAttributes()
  {
    List children = new ArrayList();
    // Pass off the work to a local method
    processDiagramChildren(children, true);
    return children.iterator();
  }

  /**
   * Return the appropriate children for diagram attributes or elements, based
   * on the particular boolean.
   */
  protected void processDiagramChildren(List children, boolean attributes)
  {
    int len = getReadOnlyChildCount();
    for (int i = 0; i < len; i++)
    {
      ElemNode child = (ElemNode)getReadOnlyChildAt(i);
      // Type 5 children are skipped together with all of their descendants, because there is no
      // recursion into them.
      if (child.getElemType() == ELEM_VALUE)
      {
        // This element type is not shown in diagrams.
        continue;
      }

      // An invisible child is never listed itself. Its own children are listed in its place,
      // flattened to this level.
      if (child.isVisible() == false)
      {
        child.processDiagramChildren(children, attributes);
      }
      else
      {
        // Only produce the kind of element requested.
        if ((attributes && child.getElemType() == ELEM_ATTRIBUTE)
            || (!attributes && child.getElemType() != ELEM_ATTRIBUTE))
        {
          children.add(child);
        }
      }
    }
  }

  /**
   * Sets the namespace of this element to the namespace uri of the other
   * element, which must be found in the namespace containers of this struct.
   */
  public void copyNamespaceUriFrom(ElemNode otherElem)
  {
    String nsUri = otherElem.getNamespaceUri();
    // With no URI on the other element, this element's namespace index is left unchanged.
    if (nsUri == null)
    {
      return;
    }

    XmlRepRuntimeImpl xmlRep = getAndCheckXmlRepRuntime();
    NamespaceNode nsNode = getStructNode().getNsHolderDelegate(this)
        .findNamespaceByUri(nsUri, xmlRep);
    // The URI must be known to this struct's namespace containers, otherwise a DesignException 114
    // is thrown.
    if (nsNode == null)
    {
      String error = NLS.bind(Messages.ElemNode_NamespaceUriNotFoundInNamespaceContainer,
          new Object[] {nsUri, getStructNode().getNsHolderDelegate(this).getNamespaceContainerNodes(xmlRep), otherElem.getStructNode() });
      throw new DesignException(114,
          error);
    }
    setNamespaceIndex(getStructNode().addElemNamespace(nsNode, this));
  }

  @Override
  public Object cloneNoChildren(int reason)
  {
    ElemNode elemNode = (ElemNode)super.cloneNoChildren(reason);
    // Every clone counts as an element creation, whatever the reason.
    TransformCounters.getCurrentTransformCounters()._elemCreation++;
    if (reason == 1)
    {
      // Reset the icon type and drop the saved copies from the clone
      setIconType(-1);
      elemNode.clearoutSavedCopies();
    }
    return elemNode;
  }

  @Override
  public void postCloneFixup(BaseNode structNode, int level)
  {
    _structNode = (StructNode)structNode;
    // Only the top of the cloned tree starts the inheritance fixup and validation. The fixup
    // recurses over all children itself, so each element is handled exactly once.
    if (level == 0)
    {
      // This will make a copy of the inheritance objects for a complete
      // copy when appropriate.
      postCloneInheritanceFixup(false /*
                                       * inherits set to true if needed in the
                                       * recursion
                                       */);
      conditionalValidateAfterModified(0);
    }
    // This runs at every level, unlike the inheritance fixup.
    fixupProjectNode();

    super.postCloneFixup(structNode, level);
  }

  /**
   * If this node is still inheriting from the source, and it has saved copies
   * inherited from the source, then we need to clone those copies.
   */
  private void postCloneInheritanceFixup(boolean parentInherits)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("postCloneInheritanceFix: " + this + " parentInherits: "
          + parentInherits);
    }

    // Reset the icon based on the inheritance
    setIconType(-1);

    // parentInherits is passed on to the children and becomes true below any element that has
    // inheritsFrom, even with copy rule 0. Such an element drops its own pointers, yet its
    // descendants keep theirs.
    boolean thisInherits = parentInherits;

    if (hasInheritsFrom())
    {
      parentInherits = true;
      if (getInheritsFromCopyRule() != 0)
      {
        thisInherits = true;
      }
    }

    if (thisInherits == false)
    {
      // If we are not inheriting, or our ancestors are not inheriting,
      // then remove the pointers
      _log.debug("postCloneInheritanceFix: clearing inheritance pointers");
      setInheritedElem(null);
      setInheritedElemAtInheritsFrom(null);
      setSavedOrigCopy(null);
      setSavedOrigCopyAtInheritsFrom(null);
    }
    else
    {
      // If this is still inheriting, but there are saved copies,
      // then we need to make them point to the copies
      if (_savedOrigCopy != null)
      {
        // Saved copies are cloned with reason 1, which clears the clone's own saved copies. The
        // new element therefore does not share saved copies with the source, and no nested copies
        // are carried.
        ElemNode clonedElem = (ElemNode)_savedOrigCopy
            .cloneNode(1);
        setSavedOrigCopy(clonedElem);
      }
      if (_savedOrigCopyAtInheritsFrom != null)
      {
        ElemNode clonedElem = (ElemNode)_savedOrigCopyAtInheritsFrom
            .cloneNode(1);
        setSavedOrigCopyAtInheritsFrom(clonedElem);
      }

      if (_savedDerivedCopy != null)
      {
        ElemNode clonedElem = (ElemNode)_savedDerivedCopy
            .cloneNode(1);
        setSavedDerivedCopy(clonedElem);
      }
    }

    // Recurse
    int len = getAllChildCount();
    // The recursion passes parentInherits, not thisInherits. An inheriting parent with copy rule 0
    // still lets its children keep their pointers.
    for (int i = 0; i < len; i++)
    {
      ((ElemNode)getAllChildAt(i)).postCloneInheritanceFixup(parentInherits);
    }
  }

  /**
   * Re-establishes the inheritance pointer to the struct of this project and
   * does the same for the saved derived copy.
   */
  protected void fixupProjectNode()
  {
    if (getInheritsFromFile() != null)
    {
      StructNode inheritsFrom = getInheritsFrom();

      // This is an identity comparison. Inheritance status is only reset when the reference
      // resolves to a different object for this project.
      StructNode newInheritsFrom = (StructNode)fixReferenceForThisProject(inheritsFrom);

      // If they are different, then set the new inheritance information
      if (inheritsFrom != newInheritsFrom)
      {
        setInheritsFromWithStatus(newInheritsFrom);
      }
    }

    if (_savedDerivedCopy != null)
    {
      _savedDerivedCopy.fixupProjectNode();
    }
  }

  /**
   * Allows conditional validation while exporting.
   */
  @Override
  public String exportToPrintableXmlString(boolean exportChildren)
      throws IOException
  {
    // The finally block always ends the allow state, even when the export throws.
    startCondValidateAllow();
    try
    {
      return super.exportToPrintableXmlString(exportChildren);
    }
    finally
    {
      endCondValidateAllow();
    }
  }

  public static IPath getPackageBase(IPath packagePath, IFile file)
  {
    // The first segment and the file name are dropped from the project-relative path. That many
    // trailing segments are then removed from packagePath. Example: file "src/a/b/X.xsd" gives
    // "a/b" (2 segments), so packagePath "com/x/a/b" becomes "com/x".
    IPath thisPath = file.getProjectRelativePath()
        .removeFirstSegments(1).removeLastSegments(1);

    IPath packageBase = packagePath.removeLastSegments(thisPath.segmentCount());
    return packageBase;

  }

  void writeJavaDescription(int order, String indentSpaces,
      String packageBase, Writer os) throws IOException
  {
    if (getDescription() != null) {
      os.write(indentSpaces + "@" + packageBase + "."
        + "TdmDescription" + "(\"" + getDescription() + "\")\n");
    }
    os.write(indentSpaces + "@" + packageBase + "." + "TdmOrder"
        + "(\"" + order + "\")\n");
    // Data types 0 and 2 produce no TdmType annotation.
    if (getDataType() != Types.NONE && getDataType() != Types.STRING)
    {
      os.write(indentSpaces + "@" + packageBase + "." + "TdmType"
        + "(\"" + getDataType() + "\")\n");
    }
  }

  void writeJavaField(int order, String indentSpaces, String packageBase,
      String className, String qualName, Writer os) throws IOException
  {
    // Need to convert the type package names
    packageBase = packageBase.replace("/", ".");
    // The same annotations are written three times: before the field, the getter and the setter.
    writeJavaDescription(order, indentSpaces, packageBase, os);
    String array = "";
    // A max above 1, or -1 for unbounded, makes the field an array. A max of 0 or 1 gives a single
    // value.
    if (getOccurMaxTimes() > 1 || getOccurMaxTimes() == -1) {
      array = "[]";
    }
    String fieldName = JavaUtils.fixJavaFieldName(qualName).toLowerCase();
    // The property name is the lowercased field name capitalized, e.g. "name" gives getName and
    // setName.
    String propertyName = PropertySupport.capitalize(fieldName);
    os.write(indentSpaces + "public " + className + array + " " + fieldName
        + ";\n");
    writeJavaDescription(order, indentSpaces, packageBase, os);
    os.write(indentSpaces + "public " + className + array + " get"
        + propertyName + "() {\n");
    os.write(indentSpaces + "  return " + fieldName + ";\n");
    os.write(indentSpaces + "}\n");
    writeJavaDescription(order, indentSpaces, packageBase, os);
    os.write(indentSpaces + "public void set" + propertyName + "("
        + className + array + " " + fieldName + ") {\n");
    os.write(indentSpaces + "  this." + fieldName + " = "
        + fieldName + ";\n");
    os.write(indentSpaces + "}\n");    
  }

  /**
   * Write out java code for this element.
   */
  @Override
  public void exportToJava(int indent, IPath packagePath, String packageBase,
      Writer os) throws IOException
  {
    String indentSpaces = Util.indent(indent);
    String qualName = getQualifiedNameIgnoreCase();
    // Group nodes become either a field typed by the inherited struct's class, or an inner class
    // holding the children.
    if (getGroupType() != 0)
    {
      StructNode inherited = getInheritsFrom();
      if (inherited != null)
      {
        inherited.getRootElem();

        // Now determine the path
        IPath inheritedPath = getInheritsFromFile().getProjectRelativePath()
            .removeFirstSegments(1).removeLastSegments(1);

        // Prepend the package base
        inheritedPath = new Path(packageBase).append(inheritedPath);
        // The package path is lowercased, but the class name taken from the file name is not.
        // Example: packageBase "com/x" and inherits file "src/types/Addr.xsd" give "com/x/types".
        // If the fixed class name is Addr, the field type is "com.x.types.Addr".
        inheritedPath = new Path(inheritedPath.toString().toLowerCase());
        String path = BaseTypeNode.removeExtensionStatic((getInheritsFromFile()).getName());
        path = JavaUtils.fixJavaClassName(path);
        inheritedPath = inheritedPath.append(path);
        writeJavaField(getPositionInParent(), indentSpaces, packageBase,
            inheritedPath.toString().replace("/", "."), qualName, os);

        return;
      }

      // Not inherited, write out an inner class holding the children
      String className = JavaUtils.fixJavaClassName("C" + qualName + "_"
              + indent);

      os.write(indentSpaces + "public class " + className + " {\n");
      int len = getChildCount();
      for (int i = 0; i < len; i++)
      {
        // Children are written inside the inner class, two spaces further in.
        getChildAt(i).exportToJava(indent + 2,
          packagePath, packageBase, os);
      }
      os.write(indentSpaces + "}\n");
      writeJavaField(getPositionInParent(), indentSpaces, packageBase, className, qualName, os);
      return;
    }

    // Outside of groups, element types other than 0 produce no Java output.
    if (getElemType() != ELEM_STANDARD)
    {
      // Only elements are written out here
      return;
    }

    // This is a value
    if (getDataType() > 0)
    {
      writeJavaField(getPositionInParent(), indentSpaces, packageBase,
        Types.typeToJavaClass(getDataType()).getName(), qualName, os);
    }
    else
    {
      // This text is written without indentation directly into the Java output.
      os.write("unknown type: " + getName() + "\n");
    }
  }

  /**
   * Return a qualified named that must be unique within the parent NOTE: If we
   * get really paranoid, this should detect out of order parsing and take the
   * position into account.
   */
  private String getQualifiedNameIgnoreCase()
  {
    // The root has no siblings, so its plain name is used.
    BaseNode parentNode = getParentBaseNode();
    if (parentNode == null)
    {
      return getName();
    }

    // Counts the preceding siblings with the same name, plus this one
    int index = 0;

    int childLen = parentNode.getChildCount();
    for (int j = 0; j < childLen; j++)
    {
      BaseNode childNode = parentNode.getChildAt(j);

      if (this == childNode)
      {
        index++;
        // Once we find ourselves we can stop, later siblings don't matter
        break;
      }

      // Names are compared ignoring case. With siblings "A", "B", "a" before this "A", the index
      // is 3 and the result is "A[3]". The first occurrence never gets a suffix.
      if (getName().equalsIgnoreCase(childNode.getName()))
      {
        index++;
      }
    }

    if (index > 1)
    {
      return getName() + "[" + index + "]";
    }
    else
    {
      return getName();
    }
  }

  @Override
  protected Object propValueFromString(String propName, Class type,
      String value)
  {
    // useChildrenOf is the path of an element in this struct
    if (propName.equals("useChildrenOf"))
    {
      // The value is resolved as an element path through the struct node, so a struct node must
      // already be set.
      return getStructNode().findElem(value);
    }

    return super.propValueFromString(propName, type, value);
  }

  @Override
  protected boolean isExprReparseAllowed()
  {
    // Expression parsing is only done when there is a struct node
    if (_structNode != null)
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean isRemoveExprAllowed()
  {
    if (getElemType() != ELEM_VALUE)
    {
      return true;
    }
    return false;
  }

  @Override
  public void doExport(ImportExportContext context) throws IOException
  {
    // This must match the current version given to importVersion in doImportProperties. Every
    // "_version >=" gate there depends on it.
    int version = 21;
    boolean print = context.isPrintable();

    context.exportVersion(NodeTypeNumbers.ELEM, version);

    // conflict is always exported as false.
    context.exportPropBoolean(false, "conflict");

    context.exportPropBoolean(isIgnoreInheritedAdditions(),
        "ignoreInheritedAdditions");

    context.exportPropBoolean(isDifferentFromInheritedFlag(0),
        "differentFromInherited");
    context.exportPropBoolean(isDifferentFromInheritedFlag(COND_VAL_NESTED),
        "differentFromInheritedAtInheritsFrom");
    context.exportPropInt(_differentFromInheritedCount, "differentFromInheritedCount");
    context.exportPropInt(_inheritsFromIncarnation, "inheritsFromIncarnation");

    // The children of an inherited element are not exported unless printing
    // or the element differs from what it inherits and needs no inherit init.
    if (print || _inheritsFromFile == null || isDifferentFromInherited()
        && !isNeedInheritInit()) {
      setChildrenExported(true);
    } else {
      if (_log.isDebugEnabled())
      {
        _log.debug("doExport: " + this + " - skipping export of children");
      }
      setChildrenExported(false);
    }

    if (_recursiveInheritElem != null) {
      // The element is exported only as a path, which is resolved against this element's struct on
      // import. So it has to belong to the same struct.
      if (_recursiveInheritElem.getStructNode() != getStructNode())
      {
        Util.impossible("RecursiveInheritElem not in this struct");
      }
      context.exportPropString(_recursiveInheritElem.getIdentifyingPath(), "recursiveInheritElem");
    }

    context.exportObject(_structNode, "structNode");
    context.exportObject(_savedOrigCopy, "savedOrigCopy");
    // Indexes 0-5 match TEXT_PROP_NAMES. Null texts are not written.
    for (int i = 0 ; i <= 5 ; i++) {
      if (getText(i) != null) {
        context.exportString(getText(i), TEXT_PROP_NAMES[i]);
      }
    }
    context.exportString(_templateAnchor, "templateAnchor");
    context.exportObject(_savedDerivedCopy, "savedDerivedCopy");
    context.exportPropLong(_inheritsFromTimestamp, "inheritsFromTimestamp");
    context.exportPropBoolean(isNeedInheritInit(), "needInheritInit");
    context.exportPropBoolean(isInheritsInThisStruct(), "inheritsInThisStruct");
    context.exportObject(_savedOrigCopyAtInheritsFrom, "savedOrigCopyAtInheritsFrom");
    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context)
  throws IOException
  {
    _version = context.importVersion(NodeTypeNumbers.ELEM, 21);

    super.doImportProperties(context);

    if (_version >= 6)
    {
      setDifferentFromInheritedFlag(context.importPropBoolean("differentFromInherited"), 0);
      setDifferentFromInheritedFlag(context.importPropBoolean("differentFromInheritedAtInheritsFrom"), COND_VAL_NESTED);
      _differentFromInheritedCount = context.importPropInt("differentFromInheritedCount");
      _inheritsFromIncarnation = context.importPropInt("inheritsFromIncarnation");
      setIgnoreInheritedAdditions(context.importPropBoolean("ignoreInheritedAdditions"));
    }

    if (_version >= 11)
    {
      _inheritsFromTimestamp = context.importPropLong("inheritsFromTimestamp");
      setNeedInheritInit(context.importPropBoolean("needInheritInit"));
    }
    else
    {
      // Before version 11, noChildrenExported served as the marker that inheritance init was
      // needed.
      if (context.importPropBoolean("noChildrenExported"))
      {
        // Older versions marked this with noChildrenExported
        setNeedInheritInit(true);
      }
    }
    if (_version >= 12) {
      setInheritsInThisStruct(context.importPropBoolean("inheritsInThisStruct"));
    } else {
      // All elements that have inheritance pointers at this point
      // are in this struct
      setInheritsInThisStruct(true);

      // The old difference flag and count are not kept; an element that was
      // marked different is only marked as maybe different
      if (isDifferentFromInheritedFlag()) {
        setMaybeDifferentFromInherited(true);
      }
      setDifferentFromInheritedFlag(false, 0);
      _differentFromInheritedCount = 0;
    }

    if (_version >= 18) {
      String path = context.importPropString("recursiveInheritElem");
      if (path != null) {
        // Set up as much as we can now, the rest will be done in doImportObjects
        Map tempStorage = context.createTempStorageMap(this);
        tempStorage.put("recursiveInheritElem", path);
      }
    }

    // Before version 13, group type 5 is converted to group type 0.
    if ((_version < 13) && (_groupType == 5))
    {
      _groupType = 0;
    }

    if (_version < 14)
    {
      // Before version 14 the data type was stored in an older long encoding. Two values map to a
      // type plus a data format, and the rest are converted through Types.
      long oldType = context.importPropLong("dataType");
      if (oldType == 131072L) {
        setDataType(Types.DATE);
        setDataFormat(DF_DATE_CCYYMMDD);
      } else if (oldType == 262144L) {
        setDataType(Types.TIME);
        setDataFormat(401);
      } else {
        setDataType(Types.getTypeFromOldType(oldType));
      }
    }
    else
    {
      _dataType = context.importPropInt("dataType");
    }

    if (_version < 15) {
      // Handle the backward compatibility of the copy rules
      switch (_inheritsFromCopyRule) {
      case 1:
        _inheritsFromCopyRule = 31;
        break;

      case 2:
        _inheritsFromCopyRule = 16;
        break;

      default:
        break;
      }
    }

    // Bit 0x10 set on versions before 16 also sets bit 4.
    if (_version < 16 && ((_inheritsFromCopyRule & 0x10) != 0))
    {
      // If relationship was set, make sure it is restricted at the
      // same level.
      _inheritsFromCopyRule |= 4;
    }

    // Before version 17, groups may have carried a data type; it is cleared.
    if (_version < 17 && _dataType != 0 && _groupType != 0)
    {
      // Groups carry no data type
      _dataType = 0;
    }
  }

  @Override
  public void doImportObjects(ImportExportContext context) throws IOException
  {
    boolean runtimeOnly = !((RuntimeEngineInternal)context.getRuntime()).isUsedForEditing();

    if (_version >= 6)
    {
      _structNode = (StructNode)context.importObject("structNode");
      _savedOrigCopy = (ElemNode)context.importObject("savedOrigCopy");
      for (int i = 0 ; i <= 5 ; i++) {
        String text = context.importString(TEXT_PROP_NAMES[i]);
        // Texts are still read when runtime-only (not used for editing) so that the import
        // consumes them. They are just not stored.
        if (!runtimeOnly) {
          setText(i, text);
        }
      }
      _templateAnchor = context.importString("templateAnchor");
      
      // Element objects are only imported here when the runtime element node version is 0.
      if (getRuntimeElemNodeVersion() == 0)
      {
        doImportElemObjects(context);
      }
    }
    if (_version >= 10)
    {
      _savedDerivedCopy = (ElemNode)context.importObject("savedDerivedCopy");
    }
    if (_version >= 12)
    {
      _savedOrigCopyAtInheritsFrom = (ElemNode)context.importObject("savedOrigCopyAtInheritsFrom");
    }

    // Only versions up to 17 carry a separate defaultValue entry.
    if (_version <= 17) {
      // Versions 17 and earlier stored the default value here
      String defaultValue = context.importString("defaultValue");
      if (defaultValue != null) {
        setDefaultValue(defaultValue);
      }
    }

    if (_version >= 18)
    {
      Map tempStorage = context.getTempStorageMap(this);
      if (tempStorage != null) {
        String path = (String)tempStorage.get("recursiveInheritElem");
        if (path != null) {
          // The path is only resolved when a struct node was imported. Otherwise the element stays
          // unset.
          if (_structNode != null) {
            _recursiveInheritElem = _structNode.findElem(path, false);
            if (_recursiveInheritElem != null) {
              if (_recursiveInheritElem.getStructNode() != getStructNode()) {
                Util.impossible("RecursiveInheritElem not in this struct");
              }
            }
          }
        }
        // The temp storage is destroyed whether or not the path resolved.
        context.destroyTempStorageMap(this);
      }
    }

    super.doImportObjects(context);

    // Files older than version 18 have their last validation marker invalidated.
    if (_version < 18) {
      invalidateLastSIValidated();
    }
  }

  /**
   * The display string for lists, with the struct at the front of the string.
   */
  public String listDisplayString()
  {
    if (getStructNode() == null)
    {
      return "<no struct> " + getIdentifyingPath();
    }
    else
    {
      return getStructNode().listDisplayString() + " " + getIdentifyingPath();
    }
  }

  /**
   * This is the displayed string for the thing in the tree.
   */
  @Override
  public String treeDisplayString()
  {
    return treeDisplayString(null);
  }

  /**
   * This allows the tree to change the display string for this
   * thing.
   */
  public String treeDisplayString(String iterText)
  {
    if (getName() == null)
    {
      return "";
    }

    // Add the iteration factors if needed
    if (!isRoot() && iterText == null)
    {
      iterText = getIterText();
    }

    String name = getQualifiedName(2, getName(), 0);
    String desc = getDescription();

    if (iterText == null)
    {
      if (desc != null)
      {
        // Two spaces separate the name, with any iteration text, from the description.
        return name + "  " + desc;
      }
      return name;
    }
    if (desc != null)
    {
      return name + iterText + "  " + desc;
    }
    else
    {
      return name + iterText;
    }
  }

  @Override
  public String toString()
  {
    try
    {
      // The path is built with conditional validation ignored. The finally block restores the
      // previous state even if building the path throws.
      startCondValidateIgnore();
      return getIdentifyingPath();
    }
    finally
    {
     endCondValidateIgnore();
    }
  }

  /**
   * The copy utility is always needed for copy rule 24.
   */
  @Override
  public boolean isCopyUtilityNeeded()
  {
    if (getInheritsFromCopyRule() == 24)
    {
      return true;
    }
    return super.isCopyUtilityNeeded();
  }
}
