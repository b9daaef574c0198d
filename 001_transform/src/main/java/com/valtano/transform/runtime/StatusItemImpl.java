/*
 * Holds one status entry from a transform run: a severity, a numeric code, a source location, a
 * side, description items and nested child items. It renders that entry as indented text, as an
 * exported record, and through the JAXP SourceLocator, SAX Locator and Eclipse IStatus interfaces.
 * Every description goes through the four-argument addDescription, which creates the list on first
 * use, appends in insertion order and lets EdiStatusHandler annotate the new item. getText,
 * getException and getGeneratedCodeText read back the first description whose reason matches.
 * Location comes from a locator, a SAXParseException or individual setters, and a byte offset of
 * -1 means no offset. addItem relies on the execution status given to the constructor to hook each
 * child into a section.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObjectImpl;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.edi.EdiStatusHandler;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.DescriptionItem;
import org.talend.transform.runtime.api.StatusItem;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Implements Comparable as a raw type, so compareTo receives Object and must check the type
 * itself; sorting orders items by severity and sequence number only.
 */
public class StatusItemImpl extends ImportExportObjectImpl implements
        SourceLocator, Locator, IStatus, StatusItemInternal, Comparable

{

  private static final Log _log = LoggerSupport.makeLogger();
  /**
   * Compared in compareTo, where a numerically higher severity sorts first; rendered as text
   * through ExecutionStatusImpl.severityToString.
   */
  protected int _severity;

  /**
   * Printed as a "n: " prefix by toString only when positive; used as the tie-breaker in
   * compareTo, where the lower number sorts first.
   */
  protected int _sequenceNumber;
  /**
   * Key into codeToString and isStructureValidationCode; an unmapped value still renders, as the
   * "??? Unknown type" text.
   */
  protected int _code;
  /**
   * Zero means no user error number, and then toString and doExport both leave it out.
   */
  protected int _validateCode;

  // Source
  protected String _publicId;
  /**
   * Printed by toString and written by doExport as is; a null value is skipped in the text form.
   */
  protected String _systemId;
  /**
   * A value of 0 or less makes toString and getLocationString omit the whole line/column part,
   * even when a column is set.
   */
  protected int _lineNumber;
  protected int _columnNumber;
  /**
   * -1 means no offset. Only setByteOffset or a ByteLocator passed to setLocator sets it; toString
   * and getLocationString test for a value of 0 or more, while doExport tests for a value other
   * than -1.
   */
  protected int _byteOffset = -1;

  protected com.valtano.transform.runtime.ValidationElem _validationElem;

  /**
   * 0 is unset, 1 is input and 2 is output, as sideToString and setSide(boolean) show;
   * sideToBoolean rejects 0 through Util.impossible.
   */
  protected int _side;
  protected boolean _transient;
  protected int _causingActivity;

  protected SectionInternal _section;
  /**
   * Handed to every DescriptionItemImpl created by addDescription and returned by getRuntime.
   */
  protected RuntimeEngineInternal _runtime;
  /**
   * Needed by addItem, which hooks each child into a section; the constructor does not check it
   * for null.
   */
  protected ExecutionStatusInternal _executionStatus;
  /**
   * Stays null until the first addItem; getContainedItems returns a new empty list while it is
   * null.
   */
  protected List<StatusItem> _items;

  /**
   * Stays null until the first addDescription or setDescriptionItems; holds items in insertion
   * order, and getDescription depends on that order.
   */
  protected List<DescriptionItem> _descriptions;

  // Fields used by the import/export code
  protected static final String STATUS_ITEM = "statusItem";
  protected static final String SEQUENCE_NUMBER = "sequenceNumber";
  protected static final String SEVERITY = "severity";
  protected static final String SEVERITY_NAME = "severityName";
  protected static final String CODE = "code";
  protected static final String STRUCTURE_VALIDATION_CODE = "structureValidationCode";
  protected static final String CODE_NAME = "codeMessage";
  protected static final String SIDE = "side";
  protected static final String SIDE_NAME = "sideName";
  protected static final String VALIDATE_CODE = "validateCode";
  protected static final String LINE_NUMBER = "lineNumber";
  protected static final String COLUMN_NUMBER = "columnNumber";
  protected static final String BYTE_OFFSET = "byteOffset";
  protected static final String SYSTEMID = "systemId";
  protected static final String PUBLICID = "publicId";
  protected static final String DESCRIPTION_ITEMS = "descriptionItems";
  protected static final String CONTAINED_ITEMS = "containedItems";

  /**
   * Package-private; a null runtime fails at once, and a runtime that is not a
   * RuntimeEngineInternal fails the cast with ClassCastException.
   */
  StatusItemImpl(AppRuntime runtime, ExecutionStatusInternal ec)
  {
    if (runtime == null) {
      throw new NullPointerException("Runtime must be specified");
    }
    _runtime = (RuntimeEngineInternal) runtime;
    _executionStatus = ec;
  }

  /**
   * Maps a numeric code to its message text from Messages; codes are grouped in blocks such as
   * 1–28, 100–115, 200–236 and so on. Several codes share one message constant and so render the
   * same text, for example 414 and 711, 703 and 750, and 26 and 3020. Any code not listed falls to
   * the default, so 99 yields "??? Unknown type: 99".
   */
  public static String codeToString(int code)
  {
    switch (code) {
    case 1:
      return Messages.StatusItemImpl_12;

    case 2:
      return Messages.StatusItemImpl_13;

    case 3:
      return Messages.StatusItemImpl_14;

    case 4:
      return Messages.StatusItemImpl_15;

    case 5:
      return Messages.StatusItemImpl_16;

    case 7:
      return Messages.StatusItemImpl_17;

    case 8:
      return Messages.StatusItemImpl_18;

    case 9:
      return Messages.StatusItemImpl_19;

    case 15:
      return Messages.StatusItemImpl_29;

    case 16:
      return Messages.StatusItemImpl_30;

    case 17:
      return Messages.StatusItemImpl_31;

    case 18:
      // Joins message fragments around fixed literal names, so those names stay the same in every
      // language the messages are translated into.
      return Messages.StatusItemImpl_32 + "AscendingSort"
          + Messages.StatusItemImpl_33 + "DescendingSort"
          + Messages.StatusItemImpl_34;

    case 19:
      return Messages.StatusItemImpl_35;

    case 20:
      return Messages.StatusItemImpl_36;

    case 21:
      return Messages.StatusItemImpl_37;

    case 22:
      return Messages.StatusItemImpl_38;

    case 23:
      return Messages.StatusItemImpl_40;

    case 24:
      return Messages.StatusItemImpl_238;

    case 25:
      return Messages.StatusItemImpl_240;

    case 26:
      return Messages.StatusItemImpl_280;

    case 27:
      return Messages.StatusItemImpl_281;

    case 28:
      return Messages.StatusItemImpl_282;

    case 100:
      return Messages.StatusItemImpl_64;

    case 102:
      return Messages.StatusItemImpl_66;

    case 104:
      return Messages.StatusItemImpl_68;

    case 105:
      return Messages.StatusItemImpl_69;

    case 106:
      return Messages.StatusItemImpl_71;

    case 108:
      return Messages.StatusItemImpl_72;

    case 109:
      return Messages.StatusItemImpl_73;

    case 110:
      return Messages.StatusItemImpl_74;

    case 111:
      return Messages.StatusItemImpl_75;

    case 112:
      return Messages.StatusItemImpl_8;

    case 113:
      return Messages.StatusItemImpl_234;

    case 114:
      return Messages.StatusItemImpl_243;

    case 115:
      return Messages.StatusItemImpl_2430;

    case 200:
      return Messages.StatusItemImpl_41;

    case 201:
      return Messages.StatusItemImpl_42;

    case 202:
      return Messages.StatusItemImpl_43;

    case 203:
      return Messages.StatusItemImpl_44;

    case 204:
      return Messages.StatusItemImpl_45;

    case 205:
      return Messages.StatusItemImpl_46;

    case 206:
      return Messages.StatusItemImpl_47;

    case 207:
      return Messages.StatusItemImpl_48;

    case 208:
      return Messages.StatusItemImpl_49;

    case 209:
      return Messages.StatusItemImpl_50;

    case 210:
      return Messages.StatusItemImpl_51;

    case 211:
      return Messages.StatusItemImpl_52;

    case 212:
      return Messages.StatusItemImpl_53;

    case 213:
      return Messages.StatusItemImpl_54;

    case 214:
      return Messages.StatusItemImpl_55;

    case 215:
      return Messages.StatusItemImpl_56;

    case 216:
      return Messages.StatusItemImpl_39;

    case 217:
      return Messages.StatusItemImpl_57;

    case 218:
      return Messages.StatusItemImpl_58;

    case 219:
      return Messages.StatusItemImpl_59;

    case 220:
      return Messages.StatusItemImpl_60;

    case 221:
      return Messages.StatusItemImpl_61;

    case 222:
      return Messages.StatusItemImpl_62;

    case 223:
      return Messages.StatusItemImpl_63;

    case 224:
      return Messages.StatusItemImpl_63a;

    case 225:
      return Messages.StatusItemImpl_2;

    case 226:
      return Messages.StatusItemImpl_3;

    case 227:
      return Messages.StatusItemImpl_4;

    case 228:
      return Messages.StatusItemImpl_5;

    case 229:
      return Messages.StatusItemImpl_6;

    case 230:
      return Messages.StatusItemImpl_189;

    case 231:
      return Messages.StatusItemImpl_223;

    case 232:
      return Messages.StatusItemImpl_225;

    case 233:
      return Messages.StatusItemImpl_226;

    case 234:
      return Messages.StatusItemImpl_250;

    case 235:
      return Messages.StatusItemImpl_251;

    case 236:
      return Messages.StatusItemImpl_259m;

    case 300:
      return Messages.StatusItemImpl_76;

    case 301:
      return Messages.StatusItemImpl_78;

    case 302:
      return Messages.StatusItemImpl_77;

    case 303:
      return Messages.StatusItemImpl_79;

    case 304:
      return Messages.StatusItemImpl_80;

    case 305:
      return Messages.StatusItemImpl_81;

    case 306:
      return Messages.StatusItemImpl_82;

    case 307:
      return Messages.StatusItemImpl_83;

    case 308:
      return Messages.StatusItemImpl_84;

    case 309:
      return Messages.StatusItemImpl_85;

    case 310:
      return Messages.StatusItemImpl_86;

    case 311:
      return Messages.StatusItemImpl_87;

    case 312:
      return Messages.StatusItemImpl_88;

    case 313:
      return Messages.StatusItemImpl_89;

    case 314:
      return Messages.StatusItemImpl_90;

    case 315:
      return Messages.StatusItemImpl_91;

    case 318:
      return Messages.StatusItemImpl_94;

    case 319:
      return Messages.StatusItemImpl_95;

    case 320:
      return Messages.StatusItemImpl_96;

    case 321:
      return Messages.StatusItemImpl_97;

    case 322:
      return Messages.StatusItemImpl_98;

    case 323:
      return Messages.StatusItemImpl_99;

    case 324:
      return Messages.StatusItemImpl_100;

    case 325:
      return Messages.StatusItemImpl_131;

    case 326:
      return Messages.StatusItemImpl_101;

    case 327:
      return Messages.StatusItemImpl_102;

    case 328:
      return Messages.StatusItemImpl_103;

    case 329:
      return Messages.StatusItemImpl_103a;

    case 330:
      return Messages.StatusItemImpl_103b;

    case 331:
      return Messages.StatusItemImpl_103c;

    case 332:
      return Messages.StatusItemImpl_103d;

    case 333:
      return Messages.StatusItemImpl_103e;

    case 334:
      return Messages.StatusItemImpl_0;

    case 335:
      return Messages.StatusItemImpl_PatternNotValid;

    case 336:
      return Messages.StatusItemImpl_DateTimeNotMatchPattern;

    case 337:
      return Messages.StatusItemImpl_239;

    case 338:
      return Messages.StatusItemImpl_244;

    case 339:
      return Messages.StatusItemImpl_252;

    case 340:
      return Messages.StatusItemImpl_256;

    case 341:
      return Messages.StatusItemImpl_261;

    case 342:
      return Messages.StatusItemImpl_263;

    case 343:
      return Messages.StatusItemImpl_132;

    case 344:
      return Messages.StatusItemImpl_273;

    case 345:
      return Messages.StatusItemImpl_244r;

    case 346:
      return Messages.StatusItemImpl_800;

    case 347:
      return Messages.StatusItemImpl_347;

    case 400:
      return Messages.StatusItemImpl_104;

    case 402:
      return Messages.StatusItemImpl_106;

    case 405:
      return Messages.StatusItemImpl_109;

    case 406:
      return Messages.StatusItemImpl_110;

    case 407:
      return Messages.StatusItemImpl_111;

    case 408:
      return Messages.StatusItemImpl_112;

    case 409:
      return Messages.StatusItemImpl_113;

    case 410:
      return Messages.StatusItemImpl_114;

    case 411:
      return Messages.StatusItemImpl_115;

    case 412:
      return Messages.StatusItemImpl_115a;

    case 413:
      return Messages.StatusItemImpl_235;

    case 414:
      return Messages.StatusItemImpl_257;

    case 500:
      return Messages.StatusItemImpl_116;

    case 501:
      return Messages.StatusItemImpl_117;

    case 502:
      return Messages.StatusItemImpl_119;

    case 503:
      return Messages.StatusItemImpl_118;

    case 504:
      return Messages.StatusItemImpl_120;

    case 505:
      return Messages.StatusItemImpl_121;

    case 600:
      return Messages.StatusItemImpl_122;

    case 601:
      return Messages.StatusItemImpl_123;

    case 602:
      return Messages.StatusItemImpl_124;

    case 603:
      return Messages.StatusItemImpl_125;

    case 604:
      return Messages.StatusItemImpl_126;

    case 605:
      return Messages.StatusItemImpl_127;

    case 606:
      return Messages.StatusItemImpl_128;

    case 607:
      return Messages.StatusItemImpl_129;

    case 608:
      return Messages.StatusItemImpl_130;

    case 609:
      return Messages.StatusItemImpl_255;

    case 610:
      return Messages.StatusItemImpl_258;

    case 611:
      return Messages.StatusItemImpl_279;

    case 701:
      return Messages.StatusItemImpl_133;

    case 702:
      return Messages.StatusItemImpl_134;

    case 703:
      return Messages.StatusItemImpl_135;

    case 704:
      return Messages.StatusItemImpl_136;

    case 705:
      return Messages.StatusItemImpl_137;

    case 706:
      return Messages.StatusItemImpl_138;

    case 707:
      return Messages.StatusItemImpl_139;

    case 708:
      return Messages.StatusItemImpl_140;

    case 709:
      return Messages.StatusItemImpl_67;

    case 710:
      return Messages.StatusItemImpl_70;

    case 711:
      return Messages.StatusItemImpl_257;

    case 712:
      return Messages.StatusItemImpl_270;

    case 713:
      return Messages.StatusItemImpl_271;

    case 720:
      return Messages.StatusItemImpl_JavaImportCollectionMustIncludeType;

    case 721:
      return Messages.StatusItemImpl_9;

    case 722:
      return Messages.StatusItemImpl_227;

    case 723:
      return Messages.StatusItemImpl_237;

    case 724:
      return Messages.StatusItemImpl_241;

    case 725:
      return Messages.StatusItemImpl_264;

    case 740:
      return Messages.StatusItemImpl_CobolImportParse;

    case 741:
      return Messages.StatusItemImpl_OccursDepNotFound;

    case 742:
      return Messages.StatusItemImpl_1;

    case 743:
      return Messages.StatusItemImpl_266;

    case 744:
      return Messages.StatusItemImpl_Level88InGroupItem;

    case 750:
      return Messages.StatusItemImpl_135;

    case 751:
      return Messages.StatusItemImpl_751;

    case 752:
      return Messages.StatusItemImpl_752;

    case 753:
      return Messages.StatusItemImpl_753;

    case 754:
      return Messages.StatusItemImpl_754;

    case 755:
      return Messages.StatusItemImpl_755;

    case 760:
      return Messages.StatusItemImpl_760;

    case 761:
      return Messages.StatusItemImpl_761;

    case 800:
      return Messages.StatusItemImpl_141;

    case 801:
      return Messages.StatusItemImpl_142;

    case 802:
      return Messages.StatusItemImpl_143;

    case 803:
      return Messages.StatusItemImpl_144;

    case 804:
      return Messages.StatusItemImpl_145;

    case 805:
      return Messages.StatusItemImpl_146;

    case 806:
      return Messages.StatusItemImpl_147;

    case 807:
      return Messages.StatusItemImpl_148;

    case 810:
      return Messages.StatusItemImpl_149;

    case 811:
      return Messages.StatusItemImpl_150;

    case 812:
      return Messages.StatusItemImpl_151;

    case 813:
      return Messages.StatusItemImpl_152;

    case 814:
      return Messages.StatusItemImpl_153;

    case 815:
      return Messages.StatusItemImpl_154;

    case 816:
      return Messages.StatusItemImpl_155;

    case 817:
      return Messages.StatusItemImpl_7;

    case 818:
      return Messages.StatusItemImpl_93;

    case 819:
      return Messages.StatusItemImpl_277;

    case 820:
      return Messages.StatusItemImpl_278;

    case 821:
      return Messages.StatusItemImpl_284;

    case 900:
      return Messages.StatusItemImpl_156;

    case 901:
      return Messages.StatusItemImpl_157;

    case 902:
      return Messages.StatusItemImpl_158;

    case 950:
      return Messages.StatusItemImpl_267;

    case 951:
      return Messages.StatusItemImpl_268;

    case 1000:
      return Messages.StatusItemImpl_159;

    case 1001:
      return Messages.StatusItemImpl_160;

    case 1002:
      return Messages.StatusItemImpl_161;

    case 1003:
      return Messages.StatusItemImpl_162;

    case 1004:
      return Messages.StatusItemImpl_163;

    case 1005:
      return Messages.StatusItemImpl_164;

    case 1006:
      return Messages.StatusItemImpl_246;

    case 1100:
      return Messages.StatusItemImpl_165;

    case 1101:
      return Messages.StatusItemImpl_166;

    case 1102:
      return Messages.StatusItemImpl_167;

    case 1103:
      return Messages.StatusItemImpl_168;

    case 1104:
      return Messages.StatusItemImpl_169;

    case 1105:
      return Messages.StatusItemImpl_170;

    case 1106:
      return Messages.StatusItemImpl_171;

    case 1107:
      return Messages.StatusItemImpl_172;

    case 1108:
      return Messages.StatusItemImpl_173;

    case 1109:
      return Messages.StatusItemImpl_174;

    case 1110:
      return Messages.StatusItemImpl_175;

    case 1111:
      return Messages.StatusItemImpl_176;

    case 1112:
      return Messages.StatusItemImpl_177;

    case 1113:
      return Messages.StatusItemImpl_178;

    case 1114:
      return Messages.StatusItemImpl_179;

    case 1115:
      return Messages.StatusItemImpl_180;

    case 1116:
      return Messages.StatusItemImpl_181;

    case 1117:
      return Messages.StatusItemImpl_182;

    case 1118:
      return Messages.StatusItemImpl_183;

    case 1119:
      return Messages.StatusItemImpl_184;

    case 1120:
      return Messages.StatusItemImpl_185;

    case 1121:
      return Messages.StatusItemImpl_186;

    case 1122:
      return Messages.StatusItemImpl_187;

    case 1123:
      return Messages.StatusItemImpl_190;

    case 1124:
      return Messages.StatusItemImpl_191;

    case 1125:
      return Messages.StatusItemImpl_191a;

    case 1126:
      return Messages.StatusItemImpl_11;

    case 1127:
      return Messages.StatusItemImpl_228;

    case 1128:
      return Messages.StatusItemImpl_229;

    case 1129:
      return Messages.StatusItemImpl_230;

    case 1130:
      return Messages.StatusItemImpl_245;

    case 1131:
      return Messages.StatusItemImpl_247;

    case 1132:
      return Messages.StatusItemImpl_248;

    case 1133:
      return Messages.StatusItemImpl_249;

    case 1134:
      return Messages.StatusItemImpl_253;

    case 1200:
      // Like code 18, the literal name between the two fragments is not localized.
      return Messages.StatusItemImpl_20 + "SimpleLoop"
          + Messages.StatusItemImpl_21;

    case 1201:
      return Messages.StatusItemImpl_22;

    case 1202:
      return Messages.StatusItemImpl_23;

    case 1203:
      return Messages.StatusItemImpl_25;

    case 1204:
      return Messages.StatusItemImpl_27;

    case 1205:
      return Messages.StatusItemImpl_28;

    case 1300:
      return Messages.StatusItemImpl_ClassNotFound;

    case 1301:
      return Messages.StatusItemImpl_188;

    case 1302:
      return Messages.StatusItemImpl_231;

    case 1303:
      return Messages.StatusItemImpl_232;

    case 1304:
      return Messages.StatusItemImpl_233;

    case 1305:
      return Messages.StatusItemImpl_254;

    case 1306:
      return Messages.StatusItemImpl_272;

    case 1307:
      return Messages.StatusItemImpl_275;

    case 1308:
      return Messages.StatusItemImpl_276;

    case 1400:
      return Messages.StatusItemImpl_269;

    case 1401:
      return Messages.StatusItemImpl_92;

    case 1501:
      return Messages.StatusItemImpl_0A1;

    case 1502:
      return Messages.StatusItemImpl_0A2;

    case 1600:
      return Messages.StatusItemImpl_0B1;

    case 1601:
      return Messages.StatusItemImpl_0B2;

    case 1602:
      return Messages.StatusItemImpl_0B3;

    case 1603:
      return Messages.StatusItemImpl_0B4;

    case 1604:
      return Messages.StatusItemImpl_0B5;

    case 1605:
      return Messages.StatusItemImpl_0B6;

    case 1606:
      return Messages.StatusItemImpl_0B7;

    case 1607:
      return Messages.StatusItemImpl_0B8;

    case 1608:
      return Messages.StatusItemImpl_0B9;

    case 2000:
      return Messages.StatusItemImpl_192;

    case 2001:
      return Messages.StatusItemImpl_193;

    case 2002:
      return Messages.StatusItemImpl_194;

    case 2010:
      return Messages.StatusItemImpl_195;

    case 2011:
      return Messages.StatusItemImpl_196;

    case 2012:
      return Messages.StatusItemImpl_197;

    case 2013:
      return Messages.StatusItemImpl_198;

    case 2014:
      return Messages.StatusItemImpl_199;

    case 2015:
      return Messages.StatusItemImpl_200;

    case 2016:
      return Messages.StatusItemImpl_201;

    case 2100:
      return Messages.StatusItemImpl_202;

    case 2101:
      return Messages.StatusItemImpl_203;

    case 2102:
      return Messages.StatusItemImpl_242;

    case 2120:
      return Messages.StatusItemImpl_ReportMapStruct;

    case 2121:
      return Messages.StatusItemImpl_ReportMapReport;

    case 2122:
      return Messages.StatusItemImpl_ReportMapExecute;

    case 2200:
      return Messages.StatusItemImpl_204;

    case 2201:
      // Here the fixed literal placed between two message fragments is "_osdt".
      return Messages.StatusItemImpl_205 + "_osdt"
          + Messages.StatusItemImpl_206;

    case 2202:
      return Messages.StatusItemImpl_265;

    case 2300:
      return Messages.StatusItemImpl_26;

    case 2301:
      return Messages.StatusItemImpl_24;

    case 2400:
      return Messages.StatusItemImpl_2400;
    case 2401:
      return Messages.StatusItemImpl_2401;
      
    case 3000:
      return Messages.StatusItemImpl_207;

    case 3001:
      return Messages.StatusItemImpl_208;

    case 3002:
      return Messages.StatusItemImpl_209;

    case 3003:
      return Messages.StatusItemImpl_210;

    case 3004:
      return Messages.StatusItemImpl_211;

    case 3005:
      return Messages.StatusItemImpl_212;

    case 3006:
      // Codes 3006, 3007, 3018 and 3019 embed fixed names between message fragments in the same
      // way.
      return Messages.StatusItemImpl_213 + "GetMapProperty"
          + Messages.StatusItemImpl_214;

    case 3007:
      return Messages.StatusItemImpl_215 + "ExecuteMap"
          + Messages.StatusItemImpl_216;

    case 3008:
      return Messages.StatusItemImpl_217;

    case 3009:
      return Messages.StatusItemImpl_218;

    case 3010:
      return Messages.StatusItemImpl_219;

    case 3011:
      return Messages.StatusItemImpl_220;

    case 3012:
      return Messages.StatusItemImpl_221;

    case 3013:
      return Messages.StatusItemImpl_222;

    case 3014:
      return Messages.StatusItemImpl_10;

    case 3015:
      return Messages.StatusItemImpl_224;

    case 3016:
      return Messages.StatusItemImpl_259;

    case 3017:
      return Messages.StatusItemImpl_260;

    case 3018:
      return Messages.StatusItemImpl_262 + "GetVariable"
          + Messages.StatusItemImpl_262a;

    case 3019:
      return Messages.StatusItemImpl_274 + "Output Column"
          + Messages.StatusItemImpl_274a + "DatabaseColumn"
          + Messages.StatusItemImpl_274b;

    case 3020:
      return Messages.StatusItemImpl_280;

    default:
      // Also reached for codes inside a block that have no case of their own, such as 6 or 101.
      return "??? Unknown type: " + code;
    }
  }

  @Override
  public ExecutionStatusInternal getExecutionStatus()
  {
    return _executionStatus;
  }

  @Override
  public int getSeverity()
  {
    return _severity;
  }

  /**
   * @return the string version of the severity
   */
  public String getSeverityName()
  {
    // Uses the same severity text that toString and doExport produce, so all three stay in step.
    return ExecutionStatusImpl.severityToString(_severity);
  }

  @Override
  public void setSeverity(int argSeverity)
  {
    _severity = argSeverity;
  }

  /**
   * @return the sequence number
   */
  public int getSequenceNumber()
  {
    return _sequenceNumber;
  }

  /**
   * @param sequenceNumber
   *          the sequence number to set
   */
  @Override
  public void setSequenceNumber(int sequenceNumber)
  {
    _sequenceNumber = sequenceNumber;
  }

  /**
   * A null locator resets every location field to its "absent" value: line and column 0, offset
   * -1, null ids. A non-null locator replaces the ids, line and column but leaves any earlier byte
   * offset in place, because a SourceLocator carries no offset.
   */
  @Override
  public void setSourceLocator(SourceLocator loc)
  {
    if (loc == null) {
      _lineNumber = 0;
      _columnNumber = 0;
      _byteOffset = -1;
      _systemId = null;
      _publicId = null;
      return;
    }
    _systemId = loc.getSystemId();
    _publicId = loc.getPublicId();
    _lineNumber = loc.getLineNumber();
    _columnNumber = loc.getColumnNumber();
  }

  /**
   * Behaves like setSourceLocator for null. For a non-null locator the byte offset changes only
   * when the locator is a ByteLocator; otherwise any earlier offset is kept.
   */
  @Override
  public void setLocator(Locator loc)
  {
    if (loc == null) {
      _lineNumber = 0;
      _columnNumber = 0;
      _byteOffset = -1;
      _systemId = null;
      _publicId = null;
      return;
    }
    _systemId = loc.getSystemId();
    _publicId = loc.getPublicId();
    _lineNumber = loc.getLineNumber();
    _columnNumber = loc.getColumnNumber();
    // Only a ByteLocator carries a byte offset
    if (loc instanceof ByteLocator) {
      _byteOffset = ((ByteLocator) loc).getOffset();
    }
  }

  @Override
  public void setColumnNumber(int columnNumber)
  {
    _columnNumber = columnNumber;
  }

  @Override
  public void setByteOffset(int offset)
  {
    _byteOffset = offset;
  }

  @Override
  public void setLineNumber(int lineNumber)
  {
    _lineNumber = lineNumber;
  }

  @Override
  public void setPublicId(String publicId)
  {
    _publicId = publicId;
  }

  @Override
  public void setSystemId(String systemId)
  {
    _systemId = systemId;
  }

  @Override
  public int getCode()
  {
    return _code;
  }

  /**
   * @return the code converted to a string
   */
  public String getCodeName()
  {
    return codeToString(_code);
  }

  /**
   * True only for the listed codes; 600, 602, 603, 605 and 611 are excluded even though they sit
   * in the same range. doExport writes an extra flag for the codes that return true.
   */
  @Override
  public boolean isStructureValidationCode()
  {
    switch (_code) {
    case 500:
    case 501:
    case 502:
    case 503:
    case 504:
    case 505:
    case 601:
    case 604:
    case 606:
    case 607:
    case 608:
    case 609:
    case 610:
      return true;
    }
    return false;
  }

  @Override
  public void setCode(int argType)
  {
    _code = argType;
  }

  @Override
  public void setValidateCode(int number)
  {
    _validateCode = number;
  }

  public int getValidateCode()
  {
    return _validateCode;
  }

  @Override
  public void setSection(SectionInternal section)
  {
    _section = section;
  }

  @Override
  public void addNode(BaseNode node)
  {
    // Files the node under REASON_NODE with no name.
    addNode(DescriptionItemInternal.REASON_NODE, node);
  }

  // The node version
  @Override
  public void addNode(int reason, BaseNode node)
  {
    // The node itself becomes the description object, so a later getDescription(reason) returns
    // the node.
    addDescription(reason, null, node);
  }

  // The info version
  @Override
  public void addNode(int reason, int mainType, String mainPath, int nodeType,
      String nodePath)
  {
    // Creates an empty node description and then fills in its type and path fields. addDescription
    // has already called the EDI handler once, but before these fields were set.
    DescriptionItemInternal desc = addDescription(reason, null, null);
    desc.setMainType(mainType);
    desc.setMainPath(mainPath);
    desc.setNodeType(nodeType);
    desc.setNodePath(nodePath);

    // Let the EDI handler add its element position to the description
    EdiStatusHandler.addEdiElementPosition(this, desc);
  }

  @Override
  public DescriptionItemInternal addDescription(String name, Object description)
  {
    return addDescription(DescriptionItemInternal.REASON_TEXT, name, description, 0);
  }

  @Override
  public DescriptionItemInternal addDescription(int reason, String name,
      Object description)
  {
    return addDescription(reason, name, description, 0);
  }

  /**
   * Every other addDescription overload and setter lands here; those overloads pass priority 0.
   * The new item is returned so callers can set further fields on it.
   */
  @Override
  public DescriptionItemInternal addDescription(int reason, String name,
      Object description, int priority)
  {

    // Creates the list on first use, so an item with no descriptions keeps a null list, and equals
    // and hashCode treat that null as different from an empty list.
    if (_descriptions == null) {
      _descriptions = new ArrayList<DescriptionItem>();
    }
    DescriptionItemInternal nc = new DescriptionItemImpl(_runtime, reason,
        name, description);
    nc.setPriority(priority);
    _descriptions.add(nc);
    // Let the EDI handler add its element position to the description
    EdiStatusHandler.addEdiElementPosition(this, nc);
    return nc;
  }

  /**
   * Stores the caller's list itself, so later addDescription calls append to that same list;
   * passing null returns the item to the "no descriptions" state.
   */
  @Override
  public void setDescriptionItems(List<DescriptionItem> descs)
  {
    _descriptions = descs;
  }

  /**
   * Returns a new list holding the descriptions sorted by their natural ordering; the stored list
   * stays in insertion order, and changes to the returned list do not reach this item. With no
   * descriptions it returns a new empty list.
   */
  public List<DescriptionItem> getDescriptionItems()
  {

    List sortedList = new ArrayList();

    if (_descriptions != null) {
      sortedList.addAll(_descriptions);
      Collections.sort(sortedList);
      return sortedList;
    }

    // We need something to allow stuff to be added
    if (_descriptions == null) {
      return new ArrayList();
    }

    return _descriptions;
  }

  /**
   * Returns the stored list itself, so callers see insertion order and can change it. While no
   * list exists, a new empty list is returned that this item does not keep.
   */
  @Override
  public List<DescriptionItem> getUnsortedDescriptionItems()
  {
    // We need something to allow stuff to be added
    if (_descriptions == null) {
      return new ArrayList();
    }

    return _descriptions;
  }

  /**
   * Scans in insertion order and returns the first match. If setText ran twice, getText therefore
   * returns the first text. Returns null when no list exists or no item matches.
   */
  @Override
  public Object getDescription(int reason)
  {
    if (_descriptions == null) {
      return null;
    }

    Iterator iterator = _descriptions.iterator();
    while (iterator.hasNext()) {
      DescriptionItem desc = (DescriptionItem) iterator.next();
      if (reason == desc.getReason()) {
        return desc.getDescription();
      }
    }
    return null;
  }

  @Override
  public AppRuntime getRuntime()
  {
    return _runtime;
  }

  @Override
  public Throwable getException()
  {
    // Casts the stored object, so a REASON_EXCEPTION description holding something other than a
    // Throwable throws ClassCastException here.
    return (Throwable) getDescription(DescriptionItemInternal.REASON_EXCEPTION);
  }

  @Override
  public void setException(Throwable argException)
  {
    // A null exception is ignored rather than recorded.
    if (argException == null) {
      return;
    }

    // An exception that also implements Locator supplies the location first, replacing any line,
    // column and ids set earlier.
    if (argException instanceof Locator) {
      setLocator((Locator) argException);
    }

    addDescription(DescriptionItemInternal.REASON_EXCEPTION, null, argException);
  }

  /**
   * Sets the side from the given map elem node.
   * 
   * @param mapElemNode
   *          The map elem node to use
   */
  public void setSideFromMapElem(MapElemNode mapElemNode)
  {
    // The node must not be null; its result-error side decides which setSide overload runs.
    setSide(mapElemNode.getResultErrorSide());
  }

  @Override
  public boolean isSide()
  {
    // Valid only once the side is 1 or 2; an unset side (0) goes to Util.impossible inside
    // sideToBoolean.
    return sideToBoolean(_side);
  }

  public int getSide()
  {
    return _side;
  }

  @Override
  public void setSide(boolean input)
  {
    // true maps to 1 (input) and false to 2 (output), the values sideToString and toString
    // recognize.
    if (input) {
      _side = 1;
    } else {
      _side = 2;
    }
  }

  @Override
  public void setSide(int argSide)
  {
    _side = argSide;
  }

  @Override
  public boolean isTransient()
  {
    return _transient;
  }

  @Override
  public void setTransient(boolean t)
  {
    _transient = t;
  }

  @Override
  public int getCausingActivity()
  {
    return _causingActivity;
  }

  @Override
  public void setCausingActivity(int t)
  {
    _causingActivity = t;
  }

  @Override
  public String getGeneratedCodeText()
  {
    return (String) getDescription(DescriptionItemInternal.REASON_GENERATED_CODE_TEXT);
  }

  @Override
  public void setGeneratedCodeText(String argXQueryText)
  {
    if (argXQueryText == null) {
      return;
    }

    addDescription(DescriptionItemInternal.REASON_GENERATED_CODE_TEXT, null, argXQueryText);
  }

  @Override
  public String getText()
  {
    return (String) getDescription(DescriptionItemInternal.REASON_TEXT);
  }

  @Override
  public void setText(String argErrorText)
  {
    if (argErrorText == null) {
      return;
    }

    addDescription(DescriptionItemInternal.REASON_TEXT, null, argErrorText);
  }

  /**
   * An unset side (0) renders as an empty string; any other unknown value shows the number, so 5
   * gives "??? Unknown side: 5".
   */
  public static String sideToString(int side)
  {
    switch (side) {
    case 0:
      return "";
    case 1:
      return Messages.StatusItemImpl_Input;
    case 2:
      return Messages.StatusItemImpl_Output;
    default:
      return "??? Unknown side: " + side;
    }
  }

  @Override
  public boolean sideToBoolean(int side)
  {
    // Only 1 and 2 are valid. Any other value is passed to Util.impossible, and false is returned
    // if that call comes back.
    switch (side) {
    case 1:
      return true;
    case 2:
      return false;
    default:
      Util.impossible("Invalid side value: " + side);
    }
    return false;
  }

  @Override
  public String toString()
  {
    // Renders the item and all its children at indent 0; getMessage also uses this text.
    return toString(0);
  }

  protected void indent(StringBuffer sb, int indent)
  {
    sb.append(Util.indent(indent));
  }

  /**
   * Builds the multi-line text in this order: the header line, then the user error number, the
   * remaining descriptions, the generated code text, the line and column, the byte offset, the
   * system and public ids, the exception, and finally the children. With sequence 3, an unknown
   * code 99 and side 0, the header reads "3: <severity> - ??? Unknown type: 99 (99) ".
   */
  public String toString(int indent)
  {
    StringBuffer sb = new StringBuffer();
    indent(sb, indent);
    if (getSequenceNumber() > 0) {
      sb.append(getSequenceNumber() + ": ");
    }

    sb.append(ExecutionStatusImpl.severityToString(_severity));
    sb.append(" - ");
    sb.append(codeToString(_code));
    sb.append(" (");
    sb.append(Integer.toString(_code));
    sb.append(") ");

    // A side of 0 or an unknown value adds nothing to the header.
    if (_side == 1) {
      sb.append(Messages.StatusItemImpl_ParenInput);
    } else if (_side == 2) {
      sb.append(Messages.StatusItemImpl_ParenOutput);
    }
    sb.append(Util.getLineSep());

    if (_validateCode != 0) {
      indent(sb, indent);
      sb.append(Messages.StatusItemImpl_UserErrorNumber);
      sb.append(Integer.toString(_validateCode) + Util.getLineSep());
    }

    // The exception (200) and generated code text (203) are shown below
    List<DescriptionItem> descs = getDescriptionItems();
    if (descs != null) {
      for (int i = 0, len = descs.size(); i < len; i++) {
        DescriptionItemInternal desc = (DescriptionItemInternal) descs.get(i);

        if (desc.getReason() == DescriptionItemInternal.REASON_EXCEPTION) {
          continue;
        }
        if (desc.getReason() == DescriptionItemInternal.REASON_GENERATED_CODE_TEXT) {
          continue;
        }

        indent(sb, indent);
        sb.append("  ");
        sb.append(desc.toString());

        sb.append(Util.getLineSep());
      }
    }

    // Only the first generated-code description is printed, because getDescription stops at the
    // first match.
    String xQueryText = getGeneratedCodeText();
    if (xQueryText != null) {
      indent(sb, indent);
      sb.append(Messages.StatusItemImpl_XQueryText);
      sb.append(xQueryText + Util.getLineSep());
    }

    // The column is printed alongside the line even when it is 0; with no line, neither is
    // printed.
    if (_lineNumber > 0) {
      indent(sb, indent);
      sb.append(Messages.StatusItemImpl_Line);
      sb.append(Integer.toString(getLineNumber()));
      sb.append(Messages.StatusItemImpl_column);
      sb.append(Integer.toString(getColumnNumber()));
      sb.append(Util.getLineSep());
    }

    // Printed in hex and then in decimal, so an offset of 255 appears as "ff (255)".
    if (_byteOffset >= 0) {
      indent(sb, indent);
      sb.append(Messages.StatusItemImpl_ByteOffset);
      sb.append(Integer.toString(getByteOffset(), 16));
      sb.append(" (" + getByteOffset() + ")");
      sb.append(Util.getLineSep());
    }

    if (_systemId != null) {
      indent(sb, indent);
      sb.append(Messages.StatusItemImpl_SystemId);
      sb.append(_systemId);
      sb.append(Util.getLineSep());
    }

    if (_publicId != null) {
      indent(sb, indent);
      sb.append(Messages.StatusItemImpl_PublicId);
      sb.append(_publicId);
      sb.append(Util.getLineSep());
    }

    // Only the first exception description is shown, formatted by Util.getExceptionString.
    Throwable exception = getException();
    if (exception != null) {
      indent(sb, indent);
      sb.append(Messages.StatusItemImpl_Exception);
      sb.append(Util.getExceptionString(exception));
      sb.append(Util.getLineSep());
    }

    // Each child must be a StatusItemImpl, or the cast fails; each nesting level indents its text
    // by 2 more.
    List<StatusItem> sis = getContainedItems();
    if (sis != null) {
      for (int i = 0, len = sis.size(); i < len; i++) {
        StatusItemImpl si = (StatusItemImpl) sis.get(i);
        sb.append(si.toString(indent + 2));
      }
    }

    return sb.toString();
  }

  @Override
  // The location only
  public String getLocationString()
  {
    StringBuffer sb = new StringBuffer();

    if (_lineNumber > 0) {
      sb.append("L");
      sb.append(Integer.toString(getLineNumber()));
      sb.append("C");
      sb.append(Integer.toString(getColumnNumber()));
    }

    if (_byteOffset >= 0) {
      sb.append("O");
      sb.append(Integer.toString(getByteOffset(), 16));
    }
    return sb.toString();
  }

  @Override
  public int getColumnNumber()
  {
    return _columnNumber;
  }

  @Override
  public int getLineNumber()
  {
    return _lineNumber;
  }

  public int getByteOffset()
  {
    return _byteOffset;
  }

  @Override
  public String getPublicId()
  {
    return _publicId;
  }

  @Override
  public String getSystemId()
  {
    return _systemId;
  }

  /**
   * Copies the ids, line and column only; any byte offset already set stays as it was.
   */
  public void setFromSAXParseException(SAXParseException sex)
  {
    setSystemId(sex.getSystemId());
    setPublicId(sex.getPublicId());
    setLineNumber(sex.getLineNumber());
    setColumnNumber(sex.getColumnNumber());
  }

  // ---------------------------------------------------------------------------------
  // Import/Export
  // ---------------------------------------------------------------------------------
  @Override
  public void doExport(ImportExportContext context)
      throws IOException
  {
    // Marks the export as a copy before any field is written. The order of the exportString calls
    // below sets the field order of the record.
    context.setExportAsCopy(true);

    // Sequence number, severity, severity name, code and code message are always written; the
    // fields that follow are written only when they differ from their defaults.
    context.exportString(Integer.toString(_sequenceNumber), SEQUENCE_NUMBER);

    context.exportString(Integer.toString(_severity), SEVERITY);
    context.exportString(ExecutionStatusImpl.severityToString(_severity),
        SEVERITY_NAME);

    context.exportString(Integer.toString(_code), CODE);
    // The flag is written only for true, so a reader must treat a missing flag as false.
    if (isStructureValidationCode()) {
      context.exportString(Boolean.TRUE.toString(), STRUCTURE_VALIDATION_CODE);
    }
    context.exportString(codeToString(_code), CODE_NAME);
    // Side and side name are omitted for an unset side (0).
    if (_side != 0) {
      context.exportString(Integer.toString(_side), SIDE);
      context.exportString(sideToString(_side), SIDE_NAME);
    }

    if (_validateCode != 0) {
      context.exportString(Integer.toString(_validateCode), VALIDATE_CODE);
    }

    if (_lineNumber != 0) {
      context.exportString(Integer.toString(_lineNumber), LINE_NUMBER);
    }

    if (_columnNumber != 0) {
      context.exportString(Integer.toString(_columnNumber), COLUMN_NUMBER);
    }

    if (_byteOffset != -1) {
      context.exportString(Integer.toString(_byteOffset), BYTE_OFFSET);
    }

    // The ids are passed even when null; how null is written is up to the context.
    context.exportString(_systemId, SYSTEMID);
    context.exportString(_publicId, PUBLICID);

    // A null or empty description list, and likewise a null or empty child list, produces no list
    // entry.
    if (_descriptions != null && _descriptions.size() > 0) {
      context.exportList(_descriptions, DESCRIPTION_ITEMS);
    }
    if (_items != null && _items.size() > 0) {
      context.exportList(_items, CONTAINED_ITEMS);
    }
  }

  @Override
  public void setupElemError(BaseNode elemNode, String elemName)
  {
    // For a runtime node use the identifying path instead of the node
    if (elemNode instanceof RuntimeElemNode) {
      elemName = elemNode.getIdentifyingPath();
      elemNode = null;
    }
    if (elemNode != null) {
      addNode(elemNode);
    } else {
      // The path-only form records main type 0 and a null main path, with the node type set to
      // MAP_ELEM.
      addNode(DescriptionItemInternal.REASON_NODE, 0, null, NodeTypeNumbers.MAP_ELEM, elemName);
    }
  }

  @Override
  public List<StatusItem> getContainedItems()
  {
    if (_items == null) {
      return new ArrayList();
    }
    return _items;
  }

  /**
   * The item must be a StatusItemInternal, and the execution status must be set, because each
   * child is hooked into a section right after it is appended.
   */
  @Override
  public void addItem(StatusItem item)
  {
    if (_items == null) {
      _items = new ArrayList<StatusItem>();
    }
    _items.add(item);
    _executionStatus.hookStatusItemToSection((StatusItemInternal) item);
  }

  @Override
  public void setValidationElem(ValidationElem ve)
  {
    _validationElem = ve;
  }

  @Override
  public ValidationElem getValidationElem()
  {
    return _validationElem;
  }

  /**
   * Always returns an empty array, whatever getContainedItems holds, and isMultiStatus answers
   * false to match; IStatus clients therefore never see the nested items.
   */
  public IStatus[] getChildren()
  {
    return new IStatus[0];
  }

  @Override
  public String getMessage()
  {
    // Returns the full multi-line text, including nested items, not just the code message.
    return toString();
  }

  public String getPlugin()
  {
    return "com.valtano.transform";
  }

  public boolean isMultiStatus()
  {
    return false;
  }

  @Override
  public boolean isOK()
  {
    // Always false and matches always true, whatever the severity is.
    return false;
  }

  public boolean matches(int severityMask)
  {
    return true;
  }

  /**
   * A null or a non-StatusItemImpl argument returns -1, placing this item first. Otherwise the
   * higher severity comes first: with this at severity 4 and the other at 2, the result is -1.
   * Equal severities fall back to the lower sequence number first. Code and location are ignored,
   * so 0 does not imply equals.
   */
  @Override
  public int compareTo(Object o)
  {
    if (o == null || !(o instanceof StatusItemImpl))
      return -1;
    StatusItemImpl so = (StatusItemImpl) o;
    if (so.getSeverity() < getSeverity())
      return -1;
    if (so.getSeverity() > getSeverity())
      return 1;

    if (so.getSequenceNumber() > getSequenceNumber())
      return -1;
    if (so.getSequenceNumber() < getSequenceNumber())
      return 1;

    return 0;
  }

  /**
   * Mixes the same fields that equals compares. Sequence number, ids, transient flag and causing
   * activity are left out, so items that differ only in those are equal and hash alike. The lists
   * are hashed by their contents, so adding a description changes the hash.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + _byteOffset;
    result = prime * result + _code;
    result = prime * result + _columnNumber;
    result = prime * result + ((_descriptions == null) ? 0 : _descriptions
        .hashCode());
    result = prime * result + ((_items == null) ? 0 : _items.hashCode());
    result = prime * result + _lineNumber;
    result = prime * result + _severity;
    result = prime * result + _side;
    result = prime * result + _validateCode;
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires the exact same class, so an instance of a subclass is never equal to a plain
    // StatusItemImpl.
    if (getClass() != obj.getClass())
      return false;
    StatusItemImpl other = (StatusItemImpl) obj;
    if (_byteOffset != other._byteOffset)
      return false;
    if (_code != other._code)
      return false;
    if (_columnNumber != other._columnNumber)
      return false;
    // A null list and an empty list count as different, so an item that never had descriptions is
    // not equal to one given an empty list.
    if (_descriptions == null) {
      if (other._descriptions != null)
        return false;
    } else if (!_descriptions.equals(other._descriptions))
      return false;
    if (_items == null) {
      if (other._items != null)
        return false;
    } else if (!_items.equals(other._items))
      return false;
    if (_lineNumber != other._lineNumber)
      return false;
    if (_severity != other._severity)
      return false;
    if (_side != other._side)
      return false;
    if (_validateCode != other._validateCode)
      return false;
    return true;
  }
}
