/*
 * Supplies the runtime's user-facing text as public static String fields that the Eclipse NLS
 * library fills from a properties bundle when this class is first initialized. The static block
 * hands the bundle name and this class to NLS, which reads the matching properties resource and,
 * by reflection, copies each entry into the field whose name equals the entry's key. The class
 * offers no lookup or formatting method, so text is read straight from the fields. The field
 * declarations and the bundle keys form one contract and have to be edited in step.
 */
package com.valtano.transform.runtime;

import org.eclipse.osgi.util.NLS;

/**
 * Encapsulates all human-readable strings.
 */

public class Messages extends NLS {

    /**
     * NLS turns this dotted name into a resource path by replacing the dots with slashes and
     * appending the properties extension, so the base resource is
     * com/valtano/transform/runtime/messages.properties, found through this class's class loader.
     * With a default locale of de_CH it also looks for messages_de_CH.properties and
     * messages_de.properties, and a key found in a more specific variant takes precedence. Because
     * this field is static and final, NLS leaves it out when binding, so no bundle entry can
     * overwrite it.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.runtime.messages";

    /**
     * NLS binds each field here by exact name, and it assigns only fields that are public, static
     * and not final. Adding final, narrowing visibility or renaming a field without also renaming
     * its key therefore leaves that field unbound. An unbound field is not left null. NLS gives it
     * a placeholder text that names the key and the bundle, so a mismatch shows up as odd wording
     * rather than as an exception.
     */
    public static String StatusItemImpl_0;
    public static String StatusItemImpl_1;
    public static String StatusItemImpl_2;
    public static String StatusItemImpl_3;
    public static String StatusItemImpl_4;
    public static String StatusItemImpl_5;
    public static String StatusItemImpl_6;
    public static String StatusItemImpl_7;
    public static String StatusItemImpl_8;
    public static String StatusItemImpl_9;
    public static String StatusItemImpl_10;
    public static String StatusItemImpl_11;
    public static String StatusItemImpl_12;
    public static String StatusItemImpl_13;
    public static String StatusItemImpl_14;
    public static String StatusItemImpl_15;
    public static String StatusItemImpl_16;
    public static String StatusItemImpl_17;
    public static String StatusItemImpl_18;
    public static String StatusItemImpl_19;
    public static String StatusItemImpl_20;
    public static String StatusItemImpl_21;
    public static String StatusItemImpl_22;
    public static String StatusItemImpl_23;
    public static String StatusItemImpl_24;
    public static String StatusItemImpl_25;
    public static String StatusItemImpl_26;
    public static String StatusItemImpl_27;
    public static String StatusItemImpl_28;
    public static String StatusItemImpl_29;
    public static String StatusItemImpl_30;
    public static String StatusItemImpl_31;
    public static String StatusItemImpl_32;
    public static String StatusItemImpl_33;
    public static String StatusItemImpl_34;
    public static String StatusItemImpl_35;
    public static String StatusItemImpl_36;
    public static String StatusItemImpl_37;
    public static String StatusItemImpl_38;
    public static String StatusItemImpl_39;
    public static String StatusItemImpl_40;
    public static String StatusItemImpl_41;
    public static String StatusItemImpl_42;
    public static String StatusItemImpl_43;
    public static String StatusItemImpl_44;
    public static String StatusItemImpl_45;
    public static String StatusItemImpl_46;
    public static String StatusItemImpl_47;
    public static String StatusItemImpl_48;
    public static String StatusItemImpl_49;
    public static String StatusItemImpl_50;
    public static String StatusItemImpl_51;
    public static String StatusItemImpl_52;
    public static String StatusItemImpl_53;
    public static String StatusItemImpl_54;
    public static String StatusItemImpl_55;
    public static String StatusItemImpl_56;
    public static String StatusItemImpl_57;
    public static String StatusItemImpl_58;
    public static String StatusItemImpl_59;
    public static String StatusItemImpl_60;
    public static String StatusItemImpl_61;
    public static String StatusItemImpl_62;
    /**
     * This statement declares two separate fields, StatusItemImpl_63 and StatusItemImpl_63a, and
     * each needs its own key in the bundle. NLS binds them independently, so an entry for one
     * leaves the other with its placeholder.
     */
    public static String StatusItemImpl_63, StatusItemImpl_63a;
    public static String StatusItemImpl_64;
    public static String StatusItemImpl_66;
    public static String StatusItemImpl_67;
    public static String StatusItemImpl_68;
    public static String StatusItemImpl_69;
    public static String StatusItemImpl_70;
    public static String StatusItemImpl_71;
    public static String StatusItemImpl_72;
    public static String StatusItemImpl_73;
    public static String StatusItemImpl_74;
    public static String StatusItemImpl_75;
    /**
     * NLS reads no numeric order from these names. StatusItemImpl_751 and StatusItemImpl_75 are
     * unrelated keys, and where a field is declared in this class has no effect on which value it
     * receives.
     */
    public static String StatusItemImpl_751;
    public static String StatusItemImpl_752;
    public static String StatusItemImpl_753;
    public static String StatusItemImpl_754;
    public static String StatusItemImpl_755;
    public static String StatusItemImpl_76;

    public static String StatusItemImpl_760;
    public static String StatusItemImpl_761;

    public static String StatusItemImpl_77;
    public static String StatusItemImpl_78;
    public static String StatusItemImpl_79;
    public static String StatusItemImpl_80;
    public static String StatusItemImpl_800;
    public static String StatusItemImpl_81;
    public static String StatusItemImpl_82;
    public static String StatusItemImpl_83;
    public static String StatusItemImpl_84;
    public static String StatusItemImpl_85;
    public static String StatusItemImpl_86;
    public static String StatusItemImpl_87;
    public static String StatusItemImpl_88;
    public static String StatusItemImpl_89;
    public static String StatusItemImpl_90;
    public static String StatusItemImpl_91;
    public static String StatusItemImpl_92;
    public static String StatusItemImpl_93;
    public static String StatusItemImpl_94;
    public static String StatusItemImpl_95;
    public static String StatusItemImpl_96;
    public static String StatusItemImpl_97;
    public static String StatusItemImpl_98;
    public static String StatusItemImpl_99;
    public static String StatusItemImpl_100;
    public static String StatusItemImpl_101;
    public static String StatusItemImpl_102;
    public static String StatusItemImpl_103;
    /**
     * Letter suffixes such as 103a through 103e give distinct keys. Matching is case-sensitive, so
     * a bundle entry spelled StatusItemImpl_103A would not reach the field declared here.
     */
    public static String StatusItemImpl_103a;
    public static String StatusItemImpl_103b;
    public static String StatusItemImpl_103c;
    public static String StatusItemImpl_103d;
    public static String StatusItemImpl_103e;
    public static String StatusItemImpl_104;
    public static String StatusItemImpl_106;
    public static String StatusItemImpl_109;
    public static String StatusItemImpl_110;
    public static String StatusItemImpl_111;
    public static String StatusItemImpl_112;
    public static String StatusItemImpl_113;
    public static String StatusItemImpl_114;
    public static String StatusItemImpl_115;
    public static String StatusItemImpl_115a;
    public static String StatusItemImpl_116;
    public static String StatusItemImpl_117;
    public static String StatusItemImpl_118;
    public static String StatusItemImpl_119;
    public static String StatusItemImpl_120;
    public static String StatusItemImpl_121;
    public static String StatusItemImpl_122;
    public static String StatusItemImpl_123;
    public static String StatusItemImpl_124;
    public static String StatusItemImpl_125;
    public static String StatusItemImpl_126;
    public static String StatusItemImpl_127;
    public static String StatusItemImpl_128;
    public static String StatusItemImpl_129;
    public static String StatusItemImpl_130;
    public static String StatusItemImpl_131;
    public static String StatusItemImpl_132;
    public static String StatusItemImpl_133;
    public static String StatusItemImpl_134;
    public static String StatusItemImpl_135;
    public static String StatusItemImpl_136;
    public static String StatusItemImpl_137;
    public static String StatusItemImpl_138;
    public static String StatusItemImpl_139;
    public static String StatusItemImpl_140;
    public static String StatusItemImpl_141;
    public static String StatusItemImpl_142;
    public static String StatusItemImpl_143;
    public static String StatusItemImpl_144;
    public static String StatusItemImpl_145;
    public static String StatusItemImpl_146;
    public static String StatusItemImpl_147;
    public static String StatusItemImpl_148;
    public static String StatusItemImpl_149;
    public static String StatusItemImpl_150;
    public static String StatusItemImpl_151;
    public static String StatusItemImpl_152;
    public static String StatusItemImpl_153;
    public static String StatusItemImpl_154;
    public static String StatusItemImpl_155;
    public static String StatusItemImpl_156;
    public static String StatusItemImpl_157;
    public static String StatusItemImpl_158;
    public static String StatusItemImpl_159;
    public static String StatusItemImpl_160;
    public static String StatusItemImpl_161;
    public static String StatusItemImpl_162;
    public static String StatusItemImpl_163;
    public static String StatusItemImpl_164;
    public static String StatusItemImpl_165;
    public static String StatusItemImpl_166;
    public static String StatusItemImpl_167;
    public static String StatusItemImpl_168;
    public static String StatusItemImpl_169;
    public static String StatusItemImpl_170;
    public static String StatusItemImpl_171;
    public static String StatusItemImpl_172;
    public static String StatusItemImpl_173;
    public static String StatusItemImpl_174;
    public static String StatusItemImpl_175;
    public static String StatusItemImpl_176;
    public static String StatusItemImpl_177;
    public static String StatusItemImpl_178;
    public static String StatusItemImpl_179;
    public static String StatusItemImpl_180;
    public static String StatusItemImpl_181;
    public static String StatusItemImpl_182;
    public static String StatusItemImpl_183;
    public static String StatusItemImpl_184;
    public static String StatusItemImpl_185;
    public static String StatusItemImpl_186;
    public static String StatusItemImpl_187;
    public static String StatusItemImpl_188;
    public static String StatusItemImpl_189;
    public static String StatusItemImpl_190;
    public static String StatusItemImpl_191;
    public static String StatusItemImpl_191a;
    public static String StatusItemImpl_192;
    public static String StatusItemImpl_193;
    public static String StatusItemImpl_194;
    public static String StatusItemImpl_195;
    public static String StatusItemImpl_196;
    public static String StatusItemImpl_197;
    public static String StatusItemImpl_198;
    public static String StatusItemImpl_199;
    public static String StatusItemImpl_200;
    public static String StatusItemImpl_201;
    public static String StatusItemImpl_202;
    public static String StatusItemImpl_203;
    public static String StatusItemImpl_204;
    public static String StatusItemImpl_205;
    public static String StatusItemImpl_206;
    public static String StatusItemImpl_207;
    public static String StatusItemImpl_208;
    public static String StatusItemImpl_209;
    public static String StatusItemImpl_210;
    public static String StatusItemImpl_211;
    public static String StatusItemImpl_212;
    public static String StatusItemImpl_213;
    public static String StatusItemImpl_214;
    public static String StatusItemImpl_215;
    public static String StatusItemImpl_216;
    public static String StatusItemImpl_217;
    public static String StatusItemImpl_218;
    public static String StatusItemImpl_219;
    public static String StatusItemImpl_220;
    public static String StatusItemImpl_221;
    public static String StatusItemImpl_222;
    public static String StatusItemImpl_223;
    public static String StatusItemImpl_224;
    public static String StatusItemImpl_225;
    public static String StatusItemImpl_226;
    public static String StatusItemImpl_227;
    public static String StatusItemImpl_228;
    public static String StatusItemImpl_229;
    public static String StatusItemImpl_230;
    public static String StatusItemImpl_231;
    public static String StatusItemImpl_232;
    public static String StatusItemImpl_233;
    public static String StatusItemImpl_234;
    public static String StatusItemImpl_235;
    public static String StatusItemImpl_236;
    public static String StatusItemImpl_237;
    public static String StatusItemImpl_238;
    public static String StatusItemImpl_239;
    public static String StatusItemImpl_240;
    public static String StatusItemImpl_2400;
    public static String StatusItemImpl_2401;
    public static String StatusItemImpl_241;
    public static String StatusItemImpl_242;
    public static String StatusItemImpl_243;
    public static String StatusItemImpl_2430;
    public static String StatusItemImpl_244;
    public static String StatusItemImpl_244r;
    public static String StatusItemImpl_245;
    public static String StatusItemImpl_246;
    public static String StatusItemImpl_247;
    public static String StatusItemImpl_248;
    public static String StatusItemImpl_249;
    public static String StatusItemImpl_250;
    public static String StatusItemImpl_251;
    public static String StatusItemImpl_252;
    public static String StatusItemImpl_253;
    public static String StatusItemImpl_254;
    public static String StatusItemImpl_255;
    public static String StatusItemImpl_256;
    public static String StatusItemImpl_257;
    public static String StatusItemImpl_258;
    public static String StatusItemImpl_259;
    public static String StatusItemImpl_259m;
    public static String StatusItemImpl_260;
    public static String StatusItemImpl_261;
    public static String StatusItemImpl_262;
    public static String StatusItemImpl_262a;
    public static String StatusItemImpl_263;
    public static String StatusItemImpl_264;
    public static String StatusItemImpl_265;
    public static String StatusItemImpl_266;
    public static String StatusItemImpl_267;
    public static String StatusItemImpl_268;
    public static String StatusItemImpl_269;
    public static String StatusItemImpl_270;
    public static String StatusItemImpl_271;
    public static String StatusItemImpl_272;
    public static String StatusItemImpl_273;
    public static String StatusItemImpl_274;
    public static String StatusItemImpl_274a;
    public static String StatusItemImpl_274b;
    public static String StatusItemImpl_275;
    public static String StatusItemImpl_276;
    public static String StatusItemImpl_277;
    public static String StatusItemImpl_278;
    public static String StatusItemImpl_279;
    public static String StatusItemImpl_280;
    public static String StatusItemImpl_281;
    public static String StatusItemImpl_282;
    public static String StatusItemImpl_283;
    public static String StatusItemImpl_284;
    public static String StatusItemImpl_347;

    /**
     * Names such as 0A1 and 0B1 are ordinary identifiers. The bundle key must repeat each one
     * character for character, including the digit zero and the capital letters.
     */
    public static String StatusItemImpl_0A1;
    public static String StatusItemImpl_0A2;

    public static String StatusItemImpl_0B1;
    public static String StatusItemImpl_0B2;
    public static String StatusItemImpl_0B3;
    public static String StatusItemImpl_0B4;
    public static String StatusItemImpl_0B5;
    public static String StatusItemImpl_0B6;
    public static String StatusItemImpl_0B7;
    public static String StatusItemImpl_0B8;
    public static String StatusItemImpl_0B9;
    public static String StatusItemImpl_0BA;

    /**
     * Whether a value carries argument placeholders is decided only by the bundle text, not by
     * this declaration. Every field is a plain String whatever its value holds.
     */
    public static String StatusItemImpl_SourceElem;
    public static String StatusItemImpl_EncMapElem;
    public static String StatusItemImpl_Line;
    public static String StatusItemImpl_Input;
    public static String StatusItemImpl_ByteOffset;
    public static String StatusItemImpl_column;
    public static String StatusItemImpl_ValidationDesc;
    public static String StatusItemImpl_Exception;

    // Common items
    public static String StatusItemImpl_Output;
    public static String StatusItemImpl_RowElem;
    public static String StatusItemImpl_UserErrorNumber;
    public static String StatusItemImpl_ClassNotFound;
    public static String StatusItemImpl_PatternNotValid;
    public static String StatusItemImpl_SystemId;
    public static String StatusItemImpl_PublicId;
    public static String StatusItemImpl_XQueryText;
    public static String StatusItemImpl_DateTimeNotMatchPattern;
    public static String StatusItemImpl_RefedElem;
    public static String StatusItemImpl_RefedHandle;
    public static String StatusItemImpl_OccursDepNotFound;

    public static String StatusItemImpl_Level88InGroupItem;

    // Bits used to fill out messages
    public static String StatusItemImpl_ParenInput;
    /**
     * Values are parsed with java.util.Properties rules. Whitespace right after the key separator
     * is dropped and trailing spaces are kept, so a fragment that must begin with a space has to
     * escape that space in the bundle, or it will be joined to the preceding text without a gap.
     */
    public static String StatusItemImpl_ParenOutput;
    public static String StatusItemImpl_ReasonException;
    public static String StatusItemImpl_ReasonErrorText;
    public static String StatusItemImpl_ReasonGeneratedText;
    public static String StatusItemImpl_ReasonSystemId;
    public static String StatusItemImpl_ReasonPublicId;
    public static String StatusItemImpl_CobolImportParse;

    public static String StatusItemImpl_NewMapElem;

    public static String StatusItemImpl_JavaImportCollectionMustIncludeType;

    public static String StatusItemImpl_ReportMapStruct;
    public static String StatusItemImpl_ReportMapExecute;
    public static String StatusItemImpl_ReportMapReport;

    /**
     * The prefix is simply part of the field name. ProjectNature_ErrorCreatingPom comes from the
     * same messages bundle as the StatusItemImpl_ group. Since Java forbids two fields with one
     * name in a class, each bundle key can reach at most one field.
     */
    public static String ProjectNature_ErrorCreatingPom;

    public static String DescriptionItemImpl_none;

    public static String DescriptionItemImpl_Element;

    public static String DescriptionItemImpl_Value;

    public static String DescriptionItemImpl_RemoteNode;

    public static String DescriptionItemImpl_LocalNode;

    public static String DescriptionItemImpl_EdiElementPosition;

    public static String DescriptionItemImpl_EdiElementPositionRepeat;

    public static String DescriptionItemImpl_EdiElementPositionComposite;

    public static String DescriptionItemImpl_EdiElementReference;

    public static String DescriptionItemImpl_EdiElementType;

    // Messages related to executions
    public static String ExecutionStatusImpl_Fatal;

    /**
     * These are shared, mutable statics. NLS assigns them once during class initialization and
     * never refreshes them, so any assignment made elsewhere changes the text for every later
     * reader in the same class loader.
     */
    public static String ExecutionStatusImpl_Error;

    public static String ExecutionStatusImpl_Warning;

    public static String ExecutionStatusImpl_OK;

    public static String ExecutionStatusImpl_Info;

    public static String ExecutionStatusImpl_Overall;

    public static String ExecutionStatusImpl_ExecutionResulls;

    // Messages related to maps
    public static String IoReadRuntimeImpl_URL;

    /**
     * The locale is fixed when the static block runs, because NLS reads the default locale at that
     * moment to choose variants. Changing the default locale afterwards does not switch the text
     * already stored in these fields.
     */
    public static String IoReadRuntimeImpl_Limit;

    public static String IoWriteRuntimeImpl_URL;

    public static String MapExecutionContextImpl_SystemIdNotSpecified;

    public static String MapInputReader_0;

    public static String MapExecutionContextImpl_RuntimeNotSameAsMap;

    public static String MapOutputContentHandler_1;

    public static String MapRuntimeImpl_OnlyStreamSource;

    public static String MapRuntimeImpl_CallBeforeExecute;

    public static String MapRuntimeImpl_MustCallBeforeExecute;

    /**
     * This class performs no substitution. Any numbered placeholders in a bundle value stay in the
     * field text exactly as written until the code that reads the field fills them in.
     */
    public static String MapRuntimeImpl_MBs;

    public static String MapRuntimeImpl_bytes;

    public static String MapRuntimeImpl_executing;

    public static String MapRuntimeImpl_startedTime;

    public static String MapRuntimeImpl_terminated;

    public static String MapRuntimeImpl_time;

    public static String MapRuntimeImpl_currentThroughput;

    public static String MapRuntimeImpl_startingAsync;

    public static String MapRuntimeImpl_20;

    public static String MapRuntimeImpl_22;

    // Messages related to internal errors/coding problems
    public static String RuntimeEngineImpl_Map;

    /**
     * A bundle entry with no field of the same name, such as a key left behind after its field is
     * deleted, binds to nothing here. Removing a field therefore does not break loading, but its
     * text can no longer be reached through this class.
     */
    public static String RuntimeEngineImpl_objectNotMap;

    public static String RuntimeEngineImpl_Structure;

    public static String RuntimeEngineImpl_objectNotStructure;

    // Common messages
    public static String RuntimeSupport_Pattern;

    public static String RuntimeSupport_CodeValue;

    public static String RuntimeSupport_SemiValue;

    public static String RuntimeSupport_Value;

    public static String RuntimeSupport_Value2;

    public static String RuntimeSupport_notFound;

    public static String RuntimeSupport_0;

    public static String RuntimeSupport_MapPath;

    public static String RuntimeSupport_DateTime;

    public static String RuntimeSupport_Error;

    public static String RuntimeSupport_Reason;

    public static String RuntimeSupport_File;

    public static String RuntimeSupport_FileCreationFailed;

    public static String RuntimeSupport_FailedToReleaseLock;

    // Related to the section element function
    public static String SectionImpl_0;

    public static String SectionImpl_1;

    public static String SectionImpl_2;

    // Messages related to License processing
    public static String RuntimeEngineImpl_CantAccessProject;

    /**
     * The bundle is read from a byte stream with Properties loading, which decodes ISO-8859-1.
     * Characters outside that set in a translated value have to be written as backslash-u escapes,
     * or they will come out garbled in these fields.
     */
    public static String RuntimeEngineImpl_LicenseCheckFailed;

    public static String RuntimeEngineImpl_LicenseRequiredAndNotFound;

    public static String RuntimeEngineImpl_ErrorsInReading;

    // Messages related to the plugin registry
    public static String RuntimeEngineImpl_LoadingPlugin;

    public static String RuntimeEngineImpl_LoadedProject;

    public static String RuntimeFactoryInternal_MustBeRunningEclipse;

    // Messages related to the development version's configuration
    public static String RuntimeEngineImpl_DevInstallationNotSpecified;

    public static String RuntimeEngineImpl_DevWorkspaceNotSpecified;

    public static String RuntimeEngineImpl_DevWorkspaceProblem;

    public static String RuntimeEngineImpl_DevInstallationProblem;

    public static String RuntimeEngineImpl_ProjectNotExist;

    public static String RuntimeEngineImpl_UnknownRepresentation;

    public static String RuntimeEngineImpl_notFound;

    public static String RuntimeEngineImpl_at;

    public static String RuntimeEngineImpl_version;

    public static String RuntimeEngineImpl_evalLicense;

    public static String RuntimeEngineImpl_startingRuntime;

    public static String RuntimeEngineImpl_project;

    /**
     * Because none of these fields is final, none is a compile-time constant. Other code reads the
     * current field value at run time rather than having a literal copied in when it is compiled,
     * so bundle edits take effect without recompiling that code.
     */
    public static String RuntimeEngineImpl_RequiresJRE15;

    public static String RuntimeEngineImpl_ThereIsSampleData;

    public static String RuntimeEngineImpl_BuiltinClosed;

    public static String RuntimeEngineImpl_0;

    public static String RuntimeEngineImpl_1;

    public static String RuntimeEngineImpl_2;

    public static String ElemLookupFilter_ElemName;

    public static String MapRuntimeImpl_Properties;

    public static String MapRuntimeImpl_Map;

    public static String ValidationElem_Reason;

    public static String SourceDescriber_0;
    public static String SourceDescriber_1;
    public static String SourceDescriber_2;
    public static String SourceDescriber_3;

    // Stuff related to Map/Struct running and compiling

    public static String StandardMapRuntimeImpl_CantChangeStructValidationAfterCompiled;

    public static String StandardMapRuntimeImpl_CantChangeOutputValidationAfterCompiled;

    public static String RuntimeElemHelper_NamespacePrefix;

    public static String RuntimeElemNode_Mandatory;

    public static String RuntimeElemNode_Optional;

    public static String RuntimeElemNode_Unbounded;

    public static String RuntimeElemNode_Loop;

    public static String RuntimeElemNode_LoopColon;

    public static String RuntimeElemNode_LoopZero;

    public static String RuntimeElemNode_LoopDesc;

    public static String RuntimeElemNode_LoopUnbounded;

    public static String RuntimeElemNode_DashUnbounded;

    public static String MapOrStructRuntimeImpl_Rows;

    public static String StandardMapRuntimeImpl_Generating;

    public static String StandardMapRuntimeImpl_ExecutingMap;

    public static String StandardMapRuntimeImpl_Compiling;

    public static String StandardMapRuntimeImpl_code;

    /**
     * Each field costs one reflective assignment during initialization. Adding a message needs
     * only a new field here and a matching key in the bundle, with no registration anywhere else
     * in this class.
     */
    public static String RuntimeServlet_AddingProject;

    public static String RuntimeServlet_asProject;

    public static String RuntimeServlet_FailedToLoad;

    public static String RuntimeServlet_status;

    public static String RuntimeServlet_UnexpectedException;

    public static String RuntimeServlet_ExecutedMap;

    public static String RuntimeServlet_MapNotFound;

    /**
     * If NLS finds no properties resource for any variant, initialization does not fail on that
     * account. NLS skips resources it cannot open, and every field then receives its placeholder
     * text.
     */
    public static String RuntimeServlet_FoundNoProjectZip;

    static {
        // Passing Messages.class tells NLS which class to scan for fields and which class loader
        // to use for the bundle. The block runs once, on first access to any field, and the JVM's
        // class-initialization lock ensures that every thread which later touches this class sees
        // the assigned values.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The constructor is private because the class is used only through its static fields.
     * Instances would hold no state of their own.
     */
    private Messages() {
    }
}
