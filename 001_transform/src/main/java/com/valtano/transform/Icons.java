/*
 * Maps symbolic icon indices to the image resource names that make up each icon. The String
 * constants name individual images. The int constants are consecutive indices 0 through 79, handed
 * out by post-incrementing _count while the class initializes. _icons holds one row per index,
 * listing one or more of those names; for example _icons[MAP_REF], index 5, is {FMAP, FREFERENCE}.
 * Only position ties an index to its row, so the constants and the rows must keep the same order
 * and the same count.
 */
package com.valtano.transform;

public class Icons
{
    // Resource names for the various icon images
    public static final String FSTRUCT                          = "struct";
    public static final String FMAP                             = "map";
    public static final String FELEM                            = "elem";
    public static final String FCODEVALUE                       = "codevalue";
    public static final String FINPUTREF                        = "inputref";
    public static final String FOUTPUTREF                       = "outputref";
    public static final String FNAMESPACECONTAINER              = "namespaceContainer";
    public static final String FFUNC                            = "func";
    public static final String FFUNCARG                         = "func-arg";
    public static final String FNAMESPACE                       = "namespace";
    /**
     * Appears only next to FELEM, in the rows for MAP_ELEM_INVALID (22) and ELEM_REF_INVALID (28),
     * which are therefore identical.
     */
    public static final String FDISABLED                        = "disabled";

    /**
     * FATTRIBUTE and FMEMBER never form a row alone; each is combined with FELEM, as in
     * STRUCT_ELEM_ATTR (7), which is {FELEM, FATTRIBUTE}.
     */
    public static final String FATTRIBUTE                       = "attribute";
    public static final String FMEMBER                          = "member";
    public static final String FREP                             = "rep";
    public static final String FTESTCASE                        = "testcase";
    public static final String FTESTCASEVALUEHEADER             = "testcase_value_header";
    public static final String FTESTCASEINPUTVALUE              = "testcase_input_value";
    public static final String FTESTCASEOUTPUTVALUE             = "testcase_output_value";
    public static final String FMAPFOLDER                       = "map_folder";
    public static final String FINHERITFOLDER                   = "inherit_folder";
    public static final String FFOLDEROPEN                      = "directory-open";
    public static final String FFOLDERCLOSE                     = "directory-close";
    public static final String FEDITORSTRUCT                    = "struct_editor";

    /**
     * FNEW is always added after a base name rather than used alone, e.g. STRUCT_NEW (31) is
     * {FSTRUCT, FNEW} and DATABASE_NEW (71) is {FDATABASE, FNEW}.
     */
    public static final String FNEW                             = "new";
    /**
     * Joined to FSTRUCT, FMAP, FPROJECTCLOSED and FDOC to build the STRUCT_REF, MAP_REF,
     * PROJECT_REF and DOC_REF rows.
     */
    public static final String FREFERENCE                       = "reference";
    /**
     * Appears only in the four modified-element rows, and each of those rows also carries
     * FINHERITED.
     */
    public static final String FMODIFIED                        = "modified";
    public static final String FINHERITED                       = "inherited";
    public static final String FUSERFUNC                        = "userfunc";
    public static final String FFILE                            = "file_obj";
    public static final String FSAVE                            = "save";
    public static final String FDATABASE                        = "database";
    public static final String FIMPORT                          = "import";
    public static final String FEXPORT                          = "export";
    public static final String FUNDO                            = "undo";
    public static final String FREDO                            = "redo";
    public static final String FCUT                             = "cut";
    public static final String FCOPY                            = "copy";
    public static final String FPASTE                           = "paste";
    public static final String FBACK                            = "back";
    public static final String FFORWARD                         = "forward";
    public static final String FPROJECT                         = "prj_obj";
    public static final String FPROJECTCLOSED                   = "cprj_obj";
    public static final String FSEARCH                          = "search_src";
    /**
     * Used alone for PROJECT_REF_CONTAINER (56) and FOLDER (72), and as the first name in the
     * REP_FOLDER, DOC_FOLDER and INHERITS_FOLDER rows.
     */
    public static final String FFOLDER                          = "folder";
    public static final String FTESTFAIL                        = "testfail";
    public static final String FTESTOK                          = "testok";
    public static final String FTESTRUN                         = "testrun";
    public static final String FTEST                            = "test";

    public static final String FREMOVEALL                       = "removeall";
    public static final String FDOCFOLDER                       = "doc_folder";
    /**
     * Selected by BUTTON_TESTRUN (44), while TEST_RUN (69) uses FTESTRUN, so the two run icons
     * load different resources.
     */
    public static final String FMAPTESTRUN                      = "maptestrun";
    public static final String FDOC                             = "page_obj";

    // Each icon index below selects the matching entry in _icons
    private static int         _count                           = 0;
    /**
     * Indices 0 to 5; the two _REF entries reuse the STRUCT and MAP names with FREFERENCE added.
     */
    public static final int    STRUCT                           = _count++;
    public static final int    MAP                              = _count++;
    public static final int    FUNC                             = _count++;
    public static final int    FUNC_USER                        = _count++;
    public static final int    STRUCT_REF                       = _count++;
    public static final int    MAP_REF                          = _count++;

    /**
     * Indices 6 to 21 form four groups of four (plain, modified, new, inherited), each ordered
     * element, attribute, value, member. For example, STRUCT_ELEM_NEW_ATTR is 15 and selects
     * {FELEM, FNEW, FATTRIBUTE}. The value variants start with FCODEVALUE instead of FELEM.
     */
    public static final int    STRUCT_ELEM                      = _count++;
    public static final int    STRUCT_ELEM_ATTR                 = _count++;
    public static final int    STRUCT_ELEM_VALUE                = _count++;
    public static final int    STRUCT_ELEM_MEMBER               = _count++;
    /**
     * Index 10 resolves to {FELEM, FMODIFIED, FINHERITED}, so a modified element also shows the
     * inherited image.
     */
    public static final int    STRUCT_ELEM_MODIFIED             = _count++;
    public static final int    STRUCT_ELEM_MODIFIED_ATTR        = _count++;
    public static final int    STRUCT_ELEM_MODIFIED_VALUE       = _count++;
    public static final int    STRUCT_ELEM_MODIFIED_MEMBER      = _count++;
    public static final int    STRUCT_ELEM_NEW                  = _count++;
    public static final int    STRUCT_ELEM_NEW_ATTR             = _count++;
    public static final int    STRUCT_ELEM_NEW_VALUE            = _count++;
    public static final int    STRUCT_ELEM_NEW_MEMBER           = _count++;
    public static final int    STRUCT_ELEM_INHERITED            = _count++;
    public static final int    STRUCT_ELEM_INHERITED_ATTR       = _count++;
    public static final int    STRUCT_ELEM_INHERITED_VALUE      = _count++;
    public static final int    STRUCT_ELEM_INHERITED_MEMBER     = _count++;

    /**
     * Indices 22 to 28; MAP_ELEM_NEW (23) has the same row as STRUCT_ELEM_NEW (14).
     */
    public static final int    MAP_ELEM_INVALID                 = _count++;
    public static final int    MAP_ELEM_NEW                     = _count++;
    public static final int    FUNC_ARG                         = _count++;
    public static final int    REP                              = _count++;
    public static final int    ELEM_REF_IN                      = _count++;
    public static final int    ELEM_REF_OUT                     = _count++;
    public static final int    ELEM_REF_INVALID                 = _count++;
    /**
     * EXPR (29) reuses the lone FFUNC row of FUNC (2), and EXPR_FUNC_ARG (30) repeats the FUNC_ARG
     * row.
     */
    public static final int    EXPR                             = _count++;
    public static final int    EXPR_FUNC_ARG                    = _count++;

    public static final int    STRUCT_NEW                       = _count++;
    public static final int    MAP_NEW                          = _count++;
    public static final int    FUNC_USER_NEW                    = _count++;

    /**
     * Indices 34 to 44, each a single-name row.
     */
    public static final int    BUTTON_SAVE                      = _count++;
    public static final int    BUTTON_IMPORT                    = _count++;
    public static final int    BUTTON_EXPORT                    = _count++;
    public static final int    BUTTON_UNDO                      = _count++;
    public static final int    BUTTON_REDO                      = _count++;
    public static final int    BUTTON_CUT                       = _count++;
    public static final int    BUTTON_COPY                      = _count++;
    public static final int    BUTTON_PASTE                     = _count++;
    public static final int    BUTTON_BACK                      = _count++;
    public static final int    BUTTON_FORWARD                   = _count++;
    public static final int    BUTTON_TESTRUN                   = _count++;

    /**
     * Indices 45 to 49; IO and ENVIRONMENT share the single FNAMESPACE row with NAMESPACE.
     */
    public static final int    NAMESPACE_CONTAINER              = _count++;
    public static final int    NAMESPACE_CONTAINER_NEW          = _count++;
    public static final int    NAMESPACE                        = _count++;
    public static final int    IO                               = _count++;
    public static final int    ENVIRONMENT                      = _count++;

    public static final int    TEST_CASE                        = _count++;
    public static final int    TEST_CASE_VALUE_HEADER           = _count++;
    public static final int    TEST_CASE_INPUT_VALUE            = _count++;
    public static final int    TEST_CASE_OUTPUT_VALUE           = _count++;

    public static final int    PROJECT                          = _count++;
    public static final int    PROJECT_CLOSED                   = _count++;
    // Project containers are the parts within a project that are really folders
    public static final int    PROJECT_REF_CONTAINER            = _count++;

    /**
     * Both build on FPROJECTCLOSED, not FPROJECT: 57 is {FPROJECTCLOSED, FNEW} and 58 is
     * {FPROJECTCLOSED, FREFERENCE}.
     */
    public static final int    PROJECT_NEW                      = _count++;
    public static final int    PROJECT_REF                      = _count++;

    public static final int    REP_FOLDER                       = _count++;
    public static final int    DOC_FOLDER                       = _count++;
    public static final int    DOC                              = _count++;
    public static final int    DOC_REF                          = _count++;

    /**
     * INHERITS_FOLDER (63) is {FFOLDER, FINHERITFOLDER}, while INHERITS_MAP (64) puts
     * FINHERITFOLDER first, before FMAP.
     */
    public static final int    INHERITS_FOLDER                  = _count++;
    public static final int    INHERITS_MAP                     = _count++;

    public static final int    SEARCH                           = _count++;

    public static final int    TEST_FAIL                        = _count++;
    public static final int    TEST_OK                          = _count++;
    public static final int    TEST                             = _count++;
    public static final int    TEST_RUN                         = _count++;

    public static final int    DATABASE                         = _count++;
    public static final int    DATABASE_NEW                     = _count++;

    public static final int    FOLDER                           = _count++;

    /**
     * MAP_SET (73) has the same single FMAP row as MAP (1).
     */
    public static final int    MAP_SET                          = _count++;
    public static final int    MAP_SET_NEW                      = _count++;

    public static final int    FILE                             = _count++;

    public static final int    REMOVEALL                        = _count++;

    public static final int    FOLDER_OPEN                      = _count++;
    public static final int    FOLDER_CLOSE                     = _count++;

    /**
     * EDITOR_STRUCT is the last index, 79; a constant added after it needs a row appended at the
     * end of _icons.
     */
    public static final int    EDITOR_STRUCT                    = _count++;

    /**
     * Rows hold one to four names. Inserting an index constant anywhere means inserting its row at
     * the same position here; otherwise every later index picks up its neighbour's row. The group
     * labels inside the initializer are coarse: rows 22 to 28 sit under Elems, although they
     * belong to map elements, function arguments, reps and element references.
     */
    public static final String _icons[][]                       =
            { { FSTRUCT }, { FMAP }, { FFUNC }, { FUSERFUNC },
                    { FSTRUCT, FREFERENCE },
                    { FMAP, FREFERENCE },
            // Elems
                    { FELEM }, { FELEM, FATTRIBUTE }, { FCODEVALUE },
                    { FELEM, FMEMBER },
                    { FELEM, FMODIFIED, FINHERITED },
                    { FELEM, FMODIFIED, FATTRIBUTE, FINHERITED },
                    { FCODEVALUE, FMODIFIED, FINHERITED },
                    { FELEM, FMODIFIED, FMEMBER, FINHERITED },
                    { FELEM, FNEW },
                    { FELEM, FNEW, FATTRIBUTE },
                    { FCODEVALUE, FNEW },
                    { FELEM, FNEW, FMEMBER },
                    { FELEM, FINHERITED },
                    { FELEM, FINHERITED, FATTRIBUTE },
                    { FCODEVALUE, FINHERITED },
                    { FELEM, FINHERITED, FMEMBER },
                    { FELEM, FDISABLED },
                    { FELEM, FNEW }, { FFUNCARG }, { FREP },
                    { FELEM, FINPUTREF }, { FELEM, FOUTPUTREF },
                    { FELEM, FDISABLED },
            // Func
                    { FFUNC }, { FFUNCARG },
            // New
                    { FSTRUCT, FNEW }, { FMAP, FNEW }, { FUSERFUNC, FNEW },
            // Buttons
                    { FSAVE }, { FIMPORT }, { FEXPORT }, { FUNDO }, { FREDO },
                    { FCUT }, { FCOPY }, { FPASTE },
                    { FBACK }, { FFORWARD }, { FMAPTESTRUN },
            // Namespaces
                    { FNAMESPACECONTAINER },
                    { FNAMESPACECONTAINER, FNEW }, { FNAMESPACE },
                    { FNAMESPACE }, { FNAMESPACE },
                    // Test case
                    { FTESTCASE }, { FTESTCASEVALUEHEADER },
                    { FTESTCASEINPUTVALUE }, { FTESTCASEOUTPUTVALUE },
                    // Projects
                    { FPROJECT }, { FPROJECTCLOSED },
                    { FFOLDER }, { FPROJECTCLOSED, FNEW }, { FPROJECTCLOSED, FREFERENCE },
                    { FFOLDER, FREP }, { FFOLDER, FDOCFOLDER },
                    { FDOC }, { FDOC, FREFERENCE },
                    { FFOLDER, FINHERITFOLDER },
                    { FINHERITFOLDER, FMAP },
                    // Search
                    { FSEARCH },
                    // Tests
                    { FTESTFAIL }, { FTESTOK }, { FTEST }, { FTESTRUN },
                    // Database
                    { FDATABASE }, { FDATABASE, FNEW },
                    // Misc
                    { FFOLDER },
                    { FMAP }, { FMAP, FNEW },
                    { FFILE },
                    { FREMOVEALL },
                    { FFOLDEROPEN },
                    { FFOLDERCLOSE },
                    { FEDITORSTRUCT }
            };
}
