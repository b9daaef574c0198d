package com.valtano.transform;

import com.valtano.base.Cap;

import java.util.List;

/**
 * Describes the transform capabilities.
 * 
**/
public interface TransformCap extends Cap
  {
  /**
   * These three plugin ids are fixed strings, so a renamed plugin has to be updated here as well.
   */
  static final public String PLUGIN_ID = "com.valtano.transform";
  static final public String JAVA_PLUGIN_ID = "com.valtano.transform.java";
  static final public String RUNTIME_PLUGIN_ID = "com.valtano.transform.runtime";

  /**
   * Struct
   */
  static final public int CAT_STRUCT = 9;

  /**
   * Struct Elem (a type of struct)
   */
  static final public int CAT_ELEM = 10;

  /**
   * A map
   */
  static final public int CAT_MAP = 11;

  /**
   * Struct elements used in a map
   */
  static final public int CAT_MAPELEM = 12;

  /**
   * Categories 9 to 32 are numbered in sequence except 22, which no constant here uses.
   */
  static final public int CAT_FUNC = 13;

  static final public int CAT_FUNC_USER = 14;

  static final public int CAT_NAMESPACECONTAINER = 15;

  static final public int CAT_PARTNER = 16;

  static final public int CAT_DOC = 17;

  static final public int CAT_TEST_SUITE = 18;

  static final public int CAT_DATABASE = 19;

  /**
   * Report
   */
  static final public int CAT_REPORT = 20;

  static final public int CAT_MAP_SET = 21;

  static final public int CAT_EXPR = 23;

  static final public int CAT_REP = 24;

  static final public int CAT_EDI = 25;

  static final public int CAT_DELIM = 26;

  static final public int CAT_XML = 27;

  static final public int CAT_JAVA = 28;

  static final public int CAT_NCPDP = 29;

  static final public int CAT_EXAMPLES = 30;

  static final public int CAT_SEARCH = 31;

  static final public int CAT_GS1_STARTUP_TEXT = 32;

  /**
   * This must equal the highest CAT_* value. TransformCapImpl sizes its flag array as CAT_LAST + 1
   * (33 slots, 0 to 32), so a category above CAT_LAST throws ArrayIndexOutOfBoundsException.
   */
  static final public int CAT_LAST = 32;

  /**
   * FUNC_* values are single-bit flags ORed together within one category, so each new one must be
   * an unused power of two. No flag here is below 0x10000.
   */
  static final public int FUNC_HAVE_EXPR = 0x10000;

  static final public int FUNC_TEST_DOC_PANEL = 0x20000;

  static final public int FUNC_AUTOLOAD_TEST_DOC = 0x40000;

  static final public int FUNC_SHOW_INHERIT_DETAILS = 0x80000;

  static final public int FUNC_USE_DESCRIPTION = 0x100000;

  static final public int FUNC_AUTO_FIX_NAMESPACE_MISMATCH = 0x200000;

  // Defaults for the data plugins
  static final public String DATA_PREFIX   = "com.valtano.data";
  static final public String BUILTIN_PROJECT = "Builtin";
  /**
   * Resolves to "com.valtano.data.transform.builtin".
   */
  static final public String BUILTIN_PLUGIN = DATA_PREFIX + ".transform.builtin";

  static final public String EXAMPLES_PROJECT = "Examples";
  static final public String EXAMPLES_PROJECT_PREFIX = "Examples";
  static final public String EXAMPLES_EDI_PROJECT = "Examples EDI";

  static final public String EXAMPLES_PLUGIN = DATA_PREFIX + ".transform.examples";
  static final public String EXAMPLES_PLUGIN_PREFIX = EXAMPLES_PLUGIN;
  /**
   * Resolves to "com.valtano.data.transform.examples.edi".
   */
  static final public String EXAMPLES_EDI_PLUGIN = EXAMPLES_PLUGIN_PREFIX + ".edi";

  static final public String EDIFACT_SCRIPT_PLUGIN = DATA_PREFIX + ".standard.edifact.scripts";
  static final public String X12_SCRIPT_PLUGIN = DATA_PREFIX + ".standard.x12.scripts";
  // These are the projects within the script plugins that process
  // the data
  static final public String EDIFACT_SCRIPT_PROJECT = "EDIFACT";
  static final public String X12_SCRIPT_PROJECT = "X12DisaTableData";

  /**
   * GS1_DATA and GS1_PROJECT list the same three versions in the same order (2.1.1 with GS1_211),
   * so keep the two arrays aligned.
   */
  static final public String[] GS1_DATA = { DATA_PREFIX + ".standard.gs1.2.1.1",
                                           DATA_PREFIX + ".standard.gs1.2.1",
                                           DATA_PREFIX + ".standard.gs1.2.0.2",
                                           };

  static final public String[] GS1_PROJECT = { "GS1_211", "GS1_21",
                                              "GS1_202", };

  // Indexes into X12_DATA
  static final public int X12_DATA_HIPAA_4010 = 0;
  static final public int X12_DATA_HIPAA_5010 = 1;
  static final public int X12_DATA_4010 = 2;
  static final public int X12_DATA_4030 = 3;

  /**
   * The X12_DATA_* indexes above are positions in this array, so reordering it means renumbering
   * them.
   */
  static final public String[] X12_DATA = { DATA_PREFIX + ".standard.x12.4010hipaa", //
      DATA_PREFIX + ".standard.x12.5010hipaa", //
      DATA_PREFIX + ".standard.x12.4010", //
      DATA_PREFIX + ".standard.x12.4030", //
      };

  /**
   * This array has entries only for the two HIPAA sets, so only X12_DATA_HIPAA_4010 and
   * X12_DATA_HIPAA_5010 are valid indexes into it.
   */
  static final public String[] X12_DATA_EXAMPLES = { DATA_PREFIX + ".standard.x12.4010hipaa.examples", //
      DATA_PREFIX + ".standard.x12.5010hipaa.examples", //
      };

  static final public String QUICKBOOKS_DATA = DATA_PREFIX + ".product.quickbooks.5.0";
  static final public String QUICKBOOKS_PROJECT = "Quickbooks_5.0";
  static final public String QUICKBOOKS_EXTERNAL_PLUGIN = "com.valtano.transform.external.quickbooks";

  /**
   * @return the number of levels to expand the main project viewer tree
   */
  public int getInitialMainExpandLevel();

  /**
    * @return the number of levels to expand the struct editor viewer tree
    */
  public int getInitialStructEditorExpandLevel();

  /**
   * @return A list of directories to expand
   */
  public List getStructDirsToExpand();

  /**
   * @return A list of resource names that should be hidden for this
   *         product.
   */
  public List getResourcesToHide();

  /**
   * @return The default workspace repository name
   */
  public String getDefaultReposName();

  /**
   * 
   * @return Get the types of maps that this product supports
   */
  public List<MapType> getMapTypes();
  }
