package com.valtano.transform;

/**
 * An interface declaring the type numbers of all the nodes for this package as well as names of the representation
 * types
 */
public interface NodeTypeNumbers
{
  String REP_NAME_XML = "XML";

  String REP_NAME_EDI = "EDI";

  String REP_NAME_FLAT = "Flat";

  String REP_NAME_DATABASE = "Database";

  String REP_NAME_JAVA = "Java";

  String REP_NAME_MAP = "Map";

  String REP_NAME_NCPDP = "NCPDP";

  String REP_NAME_JSON = "JSON";

  String REP_NAME_AVRO = "AVRO";

  String REP_NAME_COBOL = "Cobol";

  String REP_NAME_IDOCS = "IDocs";

  String REP_RUNTIME_SUFFIX = " Runtime";

  //--------------------------------------------------------------------------
  // NODES THAT DERIVE FROM BASE NODE
  //--------------------------------------------------------------------------

  // Needs to invent types for all the branch nodes that get
  // added to the top of the tree, these are internal to this
  // structure and don't need to be correlated to anything else

  int FUNC_BUILTIN_DIR = 140;
  int STRUCT = 150;
  /**
   * This is the type that addElemNamespace creates for each namespace entry, including the
   * placeholder at index 0.
   */
  int STRUCT_NAMESPACE_ENTRY = 161;
  int REP_HEADER = 162;
  int DOCREF_HEADER = 165;
  int DOCREF = 166;
  int ELEM = 167;
  int REP = 170;
  int REP_EDI = 171;
  int REP_XML = 172;
  int REP_DELIMITED = 173;
  int REP_DATABASE = 174;
  int REP_JAVA = 175;
  int REP_NCPDP = 176;
  int REP_JSON = 177;
  int REP_MAP = 178;
  int REP_AVRO = 179;
  int REP_COBOL = 180;
  int REP_IDOCS = 181;
  int MAP = 190;
  int MAP_ELEM = 200;
  int MAP_REF_HEADER = 201;
  int MAP_REF = 202;
  int FUNC = 210;
  int FUNC_USER = 211;
  int FUNC_ARG = 212;
  int NAMESPACE_CONTAINER = 220;
  int NAMESPACE_ROOT = 221;
  int NAMESPACE = 222;
  int EXPR = 230;
  int EXPR_MAP_ELEM_REF = 231;
  int EXPR_ELEM_REF = 232;
  int EXPR_FUNC_ARG = 233;
  int EXPR_ITER_FUNC_ARG = 234;
  int DATABASE = 240;
  int REPORT = 250;
  int TEST_CASE = 262;
  int TEST_CASE_ROOT = 263;
  int TEST_CASE_INPUT_VALUE_HEADER = 264;
  int TEST_CASE_OUTPUT_VALUE_HEADER = 265;
  int TEST_CASE_VALUE = 266;
  int PARTNER = 270;

  //--------------------------------------------------------------------------
  // NODES THAT DERIVE FROM BASE TREE NODE
  //--------------------------------------------------------------------------

  int DELIM_ELEM = 280;
  int EXPR_HOLDER = 281;
  int VALUE_MAP = 282;

  int RUNTIME_ELEM = 283;

  //--------------------------------------------------------------------------
  // CODEGEN NODES THAT DERIVE FROM GraphNode
  //--------------------------------------------------------------------------
  int CODEGEN_BASE = 300;
  int CODEGEN_MAPELEM = 301;
  int CODEGEN_COUNT = 302;
  int CODEGEN_VALIDATE = 303;
  int CODEGEN_IFOCCURS = 304;
  int CODEGEN_CHOICE = 305;
  int CODEGEN_OPTIONAL = 306;
  int CODEGEN_NULL = 307;
  int CODEGEN_ITER = 308;
  int CODEGEN_IO = 309;
  int CODEGEN_VALUE = 310;
  int CODEGEN_PREAMBLE = 311;
  int CODEGEN_CONTEXT_STACK_MANAGER = 312;
  int CODEGEN_GEN_EXPR = 313;
  int CODEGEN_CONTEXT = 314;

  //--------------------------------------------------------------------------
  // Function Nodes
  //--------------------------------------------------------------------------
  int FUNC_AGCOPYNODE = 400;

  int FUNC_AGNUMERICNODE = 401;

  int FUNC_BINARYCOPYNODE = 402;
  int FUNC_BOOLEANNODE = 403;
  int FUNC_ITERSORTKEYNODE = 404;
  int FUNC_XPATHNODE = 405;
  int FUNC_BINARYCONVERTNODE = 406;
  int FUNC_COMPARENODE = 407;
  //--------------------------------------------------------------------------
  // Map Nodes
  //--------------------------------------------------------------------------
  int MAP_QUICKBOOKS = 500;
  int MAP_DIREXEC = 501;
  int MAP_DIRPOLL = 502;
  int MAP_REPORT = 503;

  //--------------------------------------------------------------------------
  // Runtime Nodes
  //--------------------------------------------------------------------------

  int REP_RUNTIME = 690;
  int REP_RUNTIME_EDI = 691;
  int REP_RUNTIME_XML = 692;
  int REP_RUNTIME_DELIMITED = 693;
  int REP_RUNTIME_DATABASE = 694;
  int REP_RUNTIME_JAVA = 695;
  int REP_RUNTIME_NCPDP = 696;
  int REP_RUNTIME_JSON = 697;
  int REP_RUNTIME_MAP = 698;
  int REP_RUNTIME_AVRO = 699;

  /**
   * The folder and editor runtime types sit between REP_RUNTIME_AVRO and REP_RUNTIME_COBOL, so the
   * runtime rep numbers do not run in one unbroken range.
   */
  int FOLDER_RUNTIME_OPEN = 700;
  int FOLDER_RUNTIME_CLOSE = 701;

  int EDITOR_RUNTIME_STRUCT = 702;

  /**
   * REP_RUNTIME_COBOL and REP_RUNTIME_IDOCS sit after the folder and editor numbers, because 690
   * to 699 are already taken.
   */
  int REP_RUNTIME_COBOL = 703;
  int REP_RUNTIME_IDOCS = 704;

  //--------------------------------------------------------------------------
  // LISTS OF OLD TYPE NUMBERS
  //--------------------------------------------------------------------------

  Object[] OLD_TO_NEW_TYPES = new Object[] {

    // These are actual nodes
    "exprHolder", EXPR_HOLDER,

    // Map Functions
    "funcBuiltinDir", FUNC_BUILTIN_DIR,

    // Structures
    "struct", STRUCT, "structRefHeader", 1, "docHeader",
    1, "structNamespaceEntry", STRUCT_NAMESPACE_ENTRY,

    // Document header below, one for each rep
    "repHeader", REP_HEADER,

    // Reps, always under a header, one of each of their types
    "rep", REP, "repEdi", REP_EDI, "repXml", REP_XML, "repDelimited",
    REP_DELIMITED, "repDatabase", REP_DATABASE,

    // Document references as well as the keeper of the refs
    "mapDocRefHeader", DOCREF_HEADER, "mapDocRef", DOCREF,

    // These are below Reps (for EDI and XML)
    "elem", ELEM,

    // Generic operations
    "map", MAP,

    // These are contained under each map and corresponds
    // directly to each MapElemNode (created via automapping)
    "mapElem", MAP_ELEM,

    // These are contained under each map
    "mapRefHeader", MAP_REF_HEADER, "mapRef", MAP_REF,

    // These are individual items (do we even need them)
    "func", FUNC,

    // These are all functions INSIDE a map
    "funcUser", FUNC_USER,

    // For functions - Args
    "funcArg", FUNC_ARG,

    // For namespaces
    "namespaceContainer", NAMESPACE_CONTAINER, "namespaceRoot",
    NAMESPACE_ROOT, "namespace", NAMESPACE,

    // For coding functionality
    "expr", EXPR, "exprMapElemRef", EXPR_MAP_ELEM_REF, "exprElemRef",
    EXPR_ELEM_REF, "exprFuncArg", EXPR_FUNC_ARG, "exprIterFuncArg",
    EXPR_ITER_FUNC_ARG,

    // For databases
    "database", DATABASE,

    // For reports
    "report", REPORT,

    // For test cases
    "testCase", TEST_CASE, "testCaseRoot", TEST_CASE_ROOT,
    "testCaseInputValueHeader", TEST_CASE_INPUT_VALUE_HEADER,
    "testCaseOutputValueHeader", TEST_CASE_OUTPUT_VALUE_HEADER,
    "testCaseValue", TEST_CASE_VALUE,

    // Export/Import
    "partner", PARTNER,

    // Do the node that is the delimited element node
    "delimElem", DELIM_ELEM,

    // This isn't a base node
    "doc", 1 };

}
