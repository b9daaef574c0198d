/*
 * Registers every built-in mapping function with the editor, each under a slash-separated category
 * path such as "String/" or "Loop/Filters/". The runtime calls execute, which stores the runtime
 * engine, its editor API and current project in fields, and then runs createBuiltinFunctions. Most
 * functions are registered by class; the rest are built as FuncNode instances from the runtime's
 * FUNC node type, configured, and registered as objects. Both createFunc overloads pass a counter
 * that rises with each registration, so the order of calls sets each function's order value. The
 * string constants give each function's short name and its full category path.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.EditorApi;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.utillog.Log;

import org.eclipse.core.resources.IProject;

/**
 * These are the built-in functions.
 */
public class BuiltinFunctions implements ExecutableInRuntime {

    @SuppressWarnings({"unused", "hiding"})
    private final static Log _log = LoggerSupport.makeLogger();

    /**
     * Each category name is both the first segment of registration paths (with a trailing slash)
     * and an entry in _searchPath.
     */
    public static final String GENERAL = "General";

    public static final String STRING = "String";

    public static final String ARITH = "Arithmetic";

    public static final String CONDITION = "Comparison and Logical";

    public static final String DATETIME = "Date and Time";

    public static final String AGGREGATE = "Aggregate";

    public static final String ITER = "Loop";

    /**
     * Sub-categories nest under Loop, so this evaluates to "Loop/Filters" and its functions are
     * registered under "Loop/Filters/".
     */
    public static final String ITER_FILTERS = ITER + "/Filters";

    public static final String ITER_SORTKEYS = ITER + "/Sort Keys";

    public static final String ITER_CONTEXTS = ITER + "/Contexts";

    /**
     * Used both for the read and write functions and for the Database Select, Join, Insert and
     * Update functions further down.
     */
    public static final String IO = "InputOutput and Database";

    public static final String SPECIAL = "Special";

    public static final String EXTERNALBINARY = "External Access and Binary";

    // Categories searched for builtin functions
    protected static final String[] _searchPath = new String[]{GENERAL + "/",
            STRING + "/", ARITH + "/", AGGREGATE + "/", CONDITION + "/",
            SPECIAL + "/", DATETIME + "/", ITER + "/", ITER_FILTERS + "/",
            ITER_CONTEXTS + "/", ITER_SORTKEYS + "/", IO + "/",
            EXTERNALBINARY + "/", "/"};

    /**
     * Gives callers the category prefixes in declared order, from "General/" first to the bare "/"
     * root last. Each prefix ends in a slash, so a short name can be appended straight on, e.g.
     * "String/" + "Trim" gives "String/Trim", the same value as FTRIM.
     */
    public static String[] getSearchPath() {
        return _searchPath;
    }

    /**
     * Most functions have a pair of constants: a short name, and an F-prefixed full path that
     * joins the category, a slash and that name.
     */
    public static final String IFTHEN = "IfThen";

    /**
     * Evaluates to "Comparison and Logical/IfThen".
     */
    public static final String FIFTHEN = CONDITION + "/" + IFTHEN;

    public static final String IFTHENELSE = "IfThenElse";

    public static final String FIFTHENELSE = CONDITION + "/" + IFTHENELSE;

    public static final String CHOICE = "Choice";

    /**
     * Choice and ChoiceValue are registered by class in createBuiltinFunctions, so these names are
     * not passed to setName in the shown code.
     */
    public static final String FCHOICE = CONDITION + "/" + CHOICE;

    public static final String CHOICEVALUE = "ChoiceValue";

    public static final String FCHOICEVALUE = CONDITION + "/" + CHOICEVALUE;

    public static final String AND = "And";

    /**
     * AND and OR are also the names given to the two BooleanNode instances, which differ in the
     * condition string passed to setCondition.
     */
    public static final String FAND = CONDITION + "/" + AND;

    public static final String OR = "Or";

    public static final String FOR = CONDITION + "/" + OR;

    public static final String EQUAL = "Equal";

    /**
     * EQUAL and the five comparison names below it are each passed to setName on a separate
     * CompareNode.
     */
    public static final String FEQUAL = CONDITION + "/" + EQUAL;

    public static final String LESSER = "Lesser";

    public static final String FLESSER = CONDITION + "/" + LESSER;

    public static final String LESSEROREQUAL = "LesserOrEqual";

    /**
     * Evaluates to "Comparison and Logical/LesserOrEqual"; the line break does not change the
     * value.
     */
    public static final String FLESSEROREQUAL = CONDITION + "/"
            + LESSEROREQUAL;

    public static final String GREATER = "Greater";

    public static final String FGREATER = CONDITION + "/" + GREATER;

    public static final String GREATEROREQUAL = "GreaterOrEqual";

    public static final String FGREATEROREQUAL = CONDITION + "/"
            + GREATEROREQUAL;

    public static final String NOTEQUAL = "NotEqual";

    public static final String FNOTEQUAL = CONDITION + "/" + NOTEQUAL;

    public static final String HASVALUE = "HasValue";

    /**
     * HasValue is registered by class, while IsPresent and IsNull below are XPathNode instances
     * set up in createXPathConditionFunctions.
     */
    public static final String FHASVALUE = CONDITION + "/" + HASVALUE;

    public static final String ISPRESENT = "IsPresent";

    public static final String FISPRESENT = CONDITION + "/" + ISPRESENT;

    public static final String ISNULL = "IsNull";

    public static final String FISNULL = CONDITION + "/" + ISNULL;

    public static final String NOT = "Not";

    public static final String FNOT = CONDITION + "/" + NOT;

    public static final String CONCAT = "Concat";

    /**
     * The category comes from where the function is registered and not from its name. Concat is
     * under General, while AnyConcat below is under Special.
     */
    public static final String FCONCAT = GENERAL + "/" + CONCAT;

    public static final String ANYCONCAT = "AnyConcat";

    public static final String FANYCONCAT = SPECIAL + "/" + ANYCONCAT;

    public static final String MAPVALUES = "MapValues";

    public static final String FMAPVALUES = GENERAL + "/" + MAPVALUES;

    public static final String VALUEMAPPING = "ValueMapping";

    public static final String FVALUEMAPPING = GENERAL + "/" + VALUEMAPPING;

    /**
     * The string value "ConcatFirstPresentValue" is longer than the constant's name, so match on
     * the value when searching by name.
     */
    public static final String CONCATFIRSTPRESENT = "ConcatFirstPresentValue";

    public static final String FCONCATFIRSTPRESENT = GENERAL + "/"
            + CONCATFIRSTPRESENT;

    public static final String CONST = "Constant";

    public static final String FCONST = GENERAL + "/" + CONST;

    public static final String CONSTIFBLANK = "ConstantIfBlank";

    public static final String FCONSTIFBLANK = GENERAL + "/" + CONSTIFBLANK;

    public static final String JAVA = "Java";

    public static final String FJAVA = GENERAL + "/" + JAVA;

    /**
     * Passed to setName on the generic XPathNode that createBuiltinFunctions registers under
     * General.
     */
    public static final String XPATHFUNC = "XPathFunction";

    public static final String FXPATHFUNC = GENERAL + "/" + XPATHFUNC;

    public static final String DATABASECOLUMN = "DatabaseColumn";

    /**
     * The four Database constants here sit under General, unlike DatabaseSelect, Join, Insert and
     * Update, which sit under IO.
     */
    public static final String FDATABASECOLUMN = GENERAL + "/" + DATABASECOLUMN;

    public static final String DATABASEFUNCTION = "DatabaseFunction";

    public static final String FDATABASEFUNCTION = GENERAL + "/"
            + DATABASEFUNCTION;

    public static final String DATABASELOOKUP = "DatabaseLookup";

    public static final String FDATABASELOOKUP = GENERAL + "/" + DATABASELOOKUP;

    public static final String DATABASELOOKUPANDUPDATE = "DatabaseLookupAndUpdate";

    public static final String FDATABASELOOKUPANDUPDATE = GENERAL + "/"
            + DATABASELOOKUPANDUPDATE;

    /**
     * NormalizeSpace, Left, Right and Substring are XPathNode instances named in
     * createXPathStringFunctions with these short names.
     */
    public static final String NORMALIZESPACE = "NormalizeSpace";

    public static final String FNORMALIZESPACE = STRING + "/" + NORMALIZESPACE;

    public static final String STRINGLENGTH = "StringLength";

    public static final String FSTRINGLENGTH = STRING + "/" + STRINGLENGTH;

    /**
     * MakeDateTime is built in createXPathDateFunctions. The other date and time functions are
     * registered by class.
     */
    public static final String MAKEDATETIME = "MakeDateTime";

    public static final String FMAKEDATETIME = DATETIME + "/" + MAKEDATETIME;

    public static final String PARSEDATETIME = "ParseDateTime";

    public static final String FPARSEDATETIME = DATETIME + "/" + PARSEDATETIME;

    public static final String EXTRACTFROMDATETIME = "ExtractFromDateTime";

    public static final String FEXTRACTFROMDATETIME = DATETIME + "/"
            + EXTRACTFROMDATETIME;

    public static final String ADDTODATETIME = "AddToDateTime";

    public static final String FADDTODATETIME = DATETIME + "/" + ADDTODATETIME;

    public static final String GETCURRENTDATETIME = "GetCurrentDateTime";

    public static final String FGETCURRENTDATETIME = DATETIME + "/"
            + GETCURRENTDATETIME;

    /**
     * IndexOf and Trim are registered by class under String. The XPath-based string functions are
     * registered just before them.
     */
    public static final String INDEXOF = "IndexOf";

    public static final String FINDEXOF = STRING + "/" + INDEXOF;

    public static final String RIGHT = "Right";

    public static final String FRIGHT = STRING + "/" + RIGHT;

    public static final String SUBSTRING = "Substring";

    public static final String FSUBSTRING = STRING + "/" + SUBSTRING;

    public static final String TRIM = "Trim";

    public static final String FTRIM = STRING + "/" + TRIM;

    public static final String LEFT = "Left";

    public static final String FLEFT = STRING + "/" + LEFT;

    /**
     * The aggregate blocks in createBuiltinFunctions call setName with string literals that equal
     * these constants' values, e.g. "AgCount".
     */
    public static final String AGCOUNT = "AgCount";

    public static final String FAGCOUNT = AGGREGATE + "/" + AGCOUNT;

    public static final String AGSUM = "AgSum";

    public static final String FAGSUM = AGGREGATE + "/" + AGSUM;

    public static final String AGMINIMUM = "AgMinimum";

    public static final String FAGMINIMUM = AGGREGATE + "/" + AGMINIMUM;

    public static final String AGMAXIMUM = "AgMaximum";

    public static final String FAGMAXIMUM = AGGREGATE + "/" + AGMAXIMUM;

    public static final String AGAVERAGE = "AgAverage";

    public static final String FAGAVERAGE = AGGREGATE + "/" + AGAVERAGE;

    public static final String AGCONCAT = "AgConcat";

    public static final String FAGCONCAT = AGGREGATE + "/" + AGCONCAT;

    /**
     * Evaluates to "Aggregate/AgConcatFirstPresentValue". This is the AgConcatNode instance whose
     * first-present flag is set to true.
     */
    public static final String AGCONCATFIRSTPRESENT = "AgConcatFirstPresentValue";

    public static final String FAGCONCATFIRSTPRESENT = AGGREGATE + "/"
            + AGCONCATFIRSTPRESENT;

    /**
     * The four arithmetic names are given to BinaryOpNode instances that differ in operator string
     * and argument names.
     */
    public static final String ADD = "Add";

    public static final String FADD = ARITH + "/" + ADD;

    public static final String SUBTRACT = "Subtract";

    public static final String FSUBTRACT = ARITH + "/" + SUBTRACT;

    public static final String MULTIPLY = "Multiply";

    public static final String FMULTIPLY = ARITH + "/" + MULTIPLY;

    public static final String DIVIDE = "Divide";

    public static final String FDIVIDE = ARITH + "/" + DIVIDE;

    public static final String IOWRITEMAPOUTPUT = "WriteMapOutput";

    public static final String FIOWRITEMAPOUTPUT = IO + "/" + IOWRITEMAPOUTPUT;

    public static final String IOWRITETOMAP = "WriteToMap";

    public static final String FIOWRITETOMAP = IO + "/" + IOWRITETOMAP;

    public static final String IOREADMAPINPUT = "ReadMapInput";

    /**
     * Written without spaces around "+", but built the same way as the other IO paths:
     * "InputOutput and Database/ReadMapInput".
     */
    public static final String FIOREADMAPINPUT = IO+"/"+IOREADMAPINPUT;

    public static final String IOREADFROMMAP = "ReadFromMap";

    public static final String FIOREADFROMMAP = IO+"/"+IOREADFROMMAP;

    public static final String IOWRITEURL = "WriteURL";

    public static final String FIOWRITEURL = IO + "/" + IOWRITEURL;

    public static final String IOWRITEMESSAGE = "WriteMessage";

    public static final String FIOWRITEMESSAGE = IO + "/" + IOWRITEMESSAGE;

    public static final String IOWRITEMESSAGEPROPS = "WriteMessageProperties";

    public static final String FIOWRITEMESSAGEPROPS = IO + "/"
            + IOWRITEMESSAGEPROPS;

    public static final String IOWRITENESTED = "WriteNested";

    public static final String FIOWRITENESTED = IO + "/" + IOWRITENESTED;

    public static final String IOREADURL = "ReadURL";

    public static final String FIOREADURL = IO + "/" + IOREADURL;

    public static final String IOREADMESSAGE = "ReadMessage";

    public static final String FIOREADMESSAGE = IO + "/" + IOREADMESSAGE;

    public static final String IOREADMESSAGEPROPS = "ReadMessageProperties";

    public static final String FIOREADMESSAGEPROPS = IO + "/"
            + IOREADMESSAGEPROPS;

    public static final String IOREADNESTED = "ReadNested";

    public static final String FIOREADNESTED = IO + "/" + IOREADNESTED;

    /**
     * The short name "SimpleLoop" differs from the constant name ITERSEQ. The same holds for the
     * other ITER constants, e.g. ITERCOPY is "LoopCopy".
     */
    public static final String ITERSEQ = "SimpleLoop";

    public static final String FITERSEQ = ITER + "/" + ITERSEQ;

    public static final String ITERFIXED = "FixedLoop";

    public static final String FITERFIXED = ITER + "/" + ITERFIXED;

    public static final String ITERCOPY = "LoopCopy";

    public static final String FITERCOPY = ITER + "/" + ITERCOPY;

    public static final String ITERREF = "LoopReference";

    public static final String FITERREF = ITER + "/" + ITERREF;

    public static final String ITERRECURSIVE = "RecursiveLoop";

    public static final String FITERRECURSIVE = ITER + "/" + ITERRECURSIVE;

    public static final String ITERFLATTOHIER = "FlatToHierarchyLoop";

    public static final String FITERFLATTOHIER = ITER + "/" + ITERFLATTOHIER;

    public static final String ITERFILTERSINGLE = "SingleIndex";

    /**
     * A three-segment path: "Loop/Filters/SingleIndex".
     */
    public static final String FITERFILTERSINGLE = ITER_FILTERS + "/"
            + ITERFILTERSINGLE;

    public static final String ITERFILTERISVALID = "IsValid";

    public static final String FITERFILTERISVALID = ITER_FILTERS + "/"
            + ITERFILTERISVALID;

    public static final String ITERCONTEXTENCLOSING = "EnclosingContext";

    /**
     * Evaluates to "Loop/Contexts/EnclosingContext".
     */
    public static final String FITERCONTEXTENCLOSING = ITER_CONTEXTS + "/"
            + ITERCONTEXTENCLOSING;

    public static final String ITERCONTEXTNESTED = "NestedContext";

    public static final String FITERCONTEXTNESTED = ITER_CONTEXTS + "/"
            + ITERCONTEXTNESTED;

    public static final String ITERSORTKEYASCENDING = "AscendingSort";

    /**
     * AscendingSort and DescendingSort are both IterSortKeyNode instances and differ only in name,
     * help id and the flag passed to setAscending.
     */
    public static final String FITERSORTKEYASCENDING = ITER_SORTKEYS + "/"
            + ITERSORTKEYASCENDING;

    public static final String ITERSORTKEYDESCENDING = "DescendingSort";

    public static final String FITERSORTKEYDESCENDING = ITER_SORTKEYS + "/"
            + ITERSORTKEYDESCENDING;

    public static final String ITERRANGE = "IndexRangeLoop";

    public static final String FITERRANGE = ITER + "/" + ITERRANGE;

    public static final String DEFAULT = "DefaultValue";

    public static final String FDEFAULT = SPECIAL + "/" + DEFAULT;

    /**
     * Loop index and loop variable functions sit under Special rather than Loop, so their paths
     * start with "Special/".
     */
    public static final String ITERINDEX = "LoopIndex";

    public static final String FITERINDEX = SPECIAL + "/" + ITERINDEX;

    public static final String ITERVARIABLE = "LoopVariable";

    public static final String FITERVARIABLE = SPECIAL + "/" + ITERVARIABLE;

    public static final String NVLOOKUP = "NameValuePairLookup";

    public static final String FNVLOOKUP = SPECIAL + "/" + NVLOOKUP;

    /**
     * Evaluates to "External Access and Binary/ExtractBytes".
     */
    public static final String EXTRACTBYTES = "ExtractBytes";

    public static final String FEXTRACTBYTES = EXTERNALBINARY + "/" + EXTRACTBYTES;

    public static final String GETBYTESURL = "GetBytesFromURL";

    public static final String FGETBYTESURL = EXTERNALBINARY + "/" + GETBYTESURL;

    public static final String PUTBYTESURL = "PutBytesToURL";

    public static final String FPUTBYTESURL = EXTERNALBINARY + "/" + PUTBYTESURL;

    /**
     * Only the ConvertFromBinary node is registered in createBuiltinFunctions. It passes true to
     * setFromBinary.
     */
    public static final String CONVERTTOBINARY = "ConvertToBinary";

    public static final String FCONVERTTOBINARY = EXTERNALBINARY + "/" + CONVERTTOBINARY;

    public static final String CONVERTFROMBINARY = "ConvertFromBinary";

    public static final String FCONVERTFROMBINARY = EXTERNALBINARY + "/" + CONVERTFROMBINARY;

    public static final String GETELEMPROP = "GetElementProperty";

    public static final String FGETELEMPROP = SPECIAL + "/" + GETELEMPROP;

    public static final String SETELEMPROP = "SetElementProperty";

    public static final String FSETELEMPROP = SPECIAL + "/" + SETELEMPROP;

    public static final String PROP = "Property";

    public static final String FPROP = SPECIAL + "/" + PROP;

    public static final String GETPROP = "GetMapProperty";

    public static final String FGETPROP = SPECIAL + "/" + GETPROP;

    public static final String GETSEQFROMLOCALFILE = "GetSequenceFromLocalFile";

    public static final String FGETSEQFROMLOCALFILE = SPECIAL + "/"
            + GETSEQFROMLOCALFILE;

    public static final String GETVARIABLE = "GetVariable";

    public static final String FGETVARIABLE = SPECIAL + "/" + GETVARIABLE;

    public static final String SETVARIABLE = "SetVariable";

    public static final String FSETVARIABLE = SPECIAL + "/" + SETVARIABLE;

    /**
     * ExecuteMap is registered by class under Special, in the same run as the property and
     * variable functions.
     */
    public static final String EXECUTEMAP = "ExecuteMap";

    public static final String FEXECUTEMAP = SPECIAL + "/" + EXECUTEMAP;

    public static final String SETELEM = "SetEnclosingElement";

    public static final String FSETELEM = SPECIAL + "/" + SETELEM;

    /**
     * Full path "Special/XPathDateDifference".
     */
    public static final String XPATHDATEDIFF = "XPathDateDifference";

    public static final String FXPATHDATEDIFF = SPECIAL + "/" + XPATHDATEDIFF;

    public static final String XPATHDATERETURN = "XPathDateReturn";

    public static final String FXPATHDATERETURN = SPECIAL + "/" + XPATHDATERETURN;

    public static final String VALIDATEREPORT = "ValidateReport";

    public static final String FVALIDATEREPORT = SPECIAL + "/" + VALIDATEREPORT;

    /**
     * CondValidateReport is registered by class right after ValidateReport, so their order values
     * are consecutive.
     */
    public static final String CONDVALIDATEREPORT = "CondValidateReport";

    public static final String FCONDVALIDATEREPORT = SPECIAL + "/"
            + CONDVALIDATEREPORT;

    public static final String VALIDATEGROUP = "ValidateGroup";

    public static final String FVALIDATEGROUP = SPECIAL + "/" + VALIDATEGROUP;

    public static final String DATABASESELECT = "DatabaseSelect";

    /**
     * Evaluates to "InputOutput and Database/DatabaseSelect".
     */
    public static final String FDATABASESELECT = IO + "/" + DATABASESELECT;

    public static final String DATABASEJOIN = "DatabaseJoin";

    public static final String FDATABASEJOIN = IO + "/" + DATABASEJOIN;

    public static final String DATABASEINSERT = "DatabaseInsert";

    public static final String FDATABASEINSERT = IO + "/" + DATABASEINSERT;

    public static final String DATABASEUPDATE = "DatabaseUpdate";

    public static final String FDATABASEUPDATE = IO + "/" + DATABASEUPDATE;

    // Default function choices
    public static final String DEFAULT_IN_ITER = ITERSEQ;

    /**
     * These default choices hold short loop names such as "LoopReference", not full paths.
     */
    public static final String DEFAULT_OUT_ITER_SIDE_EFFECTS = ITERREF;

    public static final String DEFAULT_OUT_ITER = ITERCOPY;

    public static final String DEFAULT_AG_FUNCARG_IN_REF_ITER = ITERCOPY;

    public static final String DEFAULT_AG_FUNCARG_IN_ITER = ITERSEQ;

    public static final String DEFAULT_AG_FUNCARG_OUT_ITER = ITERCOPY;

    /**
     * Unlike the loop defaults above, the two paste defaults hold full paths, e.g.
     * "General/MapValues" and "Special/AnyConcat".
     */
    public static final String DEFAULT_VALUE_PASTE_OUTPUT = FMAPVALUES;

    public static final String DEFAULT_ANY_PASTE_OUTPUT = FANYCONCAT;

    /**
     * Set by execute. Every node built by instance uses it to get the FUNC node type.
     */
    protected RuntimeEngineInternal _runtime;

    /**
     * Set by execute from the runtime's editor API. Both createFunc overloads register through it.
     */
    protected EditorApi _editorApi;

    /**
     * The runtime's current project at the time execute runs. Every function is registered into
     * it.
     */
    protected IProject _builtInProject;

    /**
     * Registration counter. It starts at zero on a new instance, and createFunc uses its value and
     * then increases it, so the first function registered (Concat) gets 0 and the next gets 1.
     */
    protected int _order;

    /**
     * Needs execute to have set _runtime, _editorApi and _builtInProject first, because every step
     * uses them. The order of the calls below decides each function's order value.
     */
    public void createBuiltinFunctions() {

        createFunc(GENERAL + "/", ConcatNode.class);
        createFunc(GENERAL + "/", ConcatFirstPresentNode.class);
        createFunc(GENERAL + "/", ConstNode.class);
        createFunc(GENERAL + "/", ConstIfBlankNode.class);
        createFunc(GENERAL + "/", MapValuesNode.class);
        createFunc(GENERAL + "/", ValueMappingNode.class);
        createFunc(GENERAL + "/", JavaNode.class);

        {
            // Built as an instance rather than by class so it can be named. Here only the name is
            // set; the string XPath functions below also set a template, return type and
            // arguments.
            XPathNode xPathNode = (XPathNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    XPathNode.class);
            xPathNode.setName(XPATHFUNC);
            createFunc(GENERAL + "/", xPathNode);
        }

        createFunc(GENERAL + "/", DatabaseLookupNode.class);
        createFunc(GENERAL + "/", DatabaseLookupAndUpdateNode.class);
        createFunc(GENERAL + "/", DatabaseColumnNode.class);
        createFunc(GENERAL + "/", DatabaseFunctionNode.class);
        // Runs between DatabaseFunction and IndexOf, so NormalizeSpace, Left, Right and Substring
        // take the order values in that position.
        createXPathStringFunctions();
        createFunc(STRING + "/", IndexOfNode.class);
        createFunc(STRING + "/", TrimNode.class);

        createFunc(CONDITION + "/", IfThenNode.class);
        createFunc(CONDITION + "/", IfThenElseNode.class);
        createFunc(CONDITION + "/", ChoiceNode.class);
        createFunc(CONDITION + "/", ChoiceValueNode.class);
        // One variable is reused across six blocks. Each block creates a new CompareNode before
        // configuring it, so no two functions share a node.
        CompareNode compareNode;
        {
            compareNode = (CompareNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    CompareNode.class);
            compareNode.setName(EQUAL);
            // Across the six blocks, each code from 1 to 6 appears exactly once in setComparison,
            // so no two comparison functions share a code. This block uses 1.
            compareNode.setComparison(1);
            compareNode.setHelpId("func_equal");
            createFunc(CONDITION + "/", compareNode);
        }
        {
            compareNode = (CompareNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    CompareNode.class);
            compareNode.setName(LESSER);
            // LESSER uses code 5 and LESSEROREQUAL uses 6. The codes are not in the same order as
            // the blocks.
            compareNode.setComparison(5);
            compareNode.setHelpId("func_lesser");
            createFunc(CONDITION + "/", compareNode);
        }
        {
            compareNode = (CompareNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    CompareNode.class);
            compareNode.setName(LESSEROREQUAL);
            compareNode.setComparison(6);
            compareNode.setHelpId("func_lesserorequal");
            createFunc(CONDITION + "/", compareNode);
        }
        {
            compareNode = (CompareNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    CompareNode.class);
            compareNode.setName(GREATER);
            compareNode.setComparison(3);
            compareNode.setHelpId("func_greater");
            createFunc(CONDITION + "/", compareNode);
        }
        {
            compareNode = (CompareNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    CompareNode.class);
            compareNode.setName(GREATEROREQUAL);
            compareNode.setComparison(4);
            compareNode.setHelpId("func_greaterorequal");
            createFunc(CONDITION + "/", compareNode);
        }
        {
            compareNode = (CompareNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    CompareNode.class);
            compareNode.setName(NOTEQUAL);
            compareNode.setComparison(2);
            compareNode.setHelpId("func_notequal");
            createFunc(CONDITION + "/", compareNode);
        }
        // And and Or share the BooleanNode class. They differ in name, help id and the condition
        // string "and" or "or".
        BooleanNode booleanNode;
        {
            booleanNode = (BooleanNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    BooleanNode.class);
            booleanNode.setName(AND);
            booleanNode.setHelpId("func_and");
            booleanNode.setCondition("and");
            createFunc(CONDITION + "/", booleanNode);
        }
        {
            booleanNode = (BooleanNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    BooleanNode.class);
            booleanNode.setName(OR);
            booleanNode.setHelpId("func_or");
            booleanNode.setCondition("or");
            createFunc(CONDITION + "/", booleanNode);
        }
        // Not and HasValue are registered by class, and then IsPresent and IsNull are added from
        // createXPathConditionFunctions, all under the same category.
        createFunc(CONDITION + "/", BooleanNotNode.class);
        createFunc(CONDITION + "/", HasValueNode.class);
        createXPathConditionFunctions();

        // The four class-based date functions are registered first. MakeDateTime from
        // createXPathDateFunctions follows them.
        createFunc(DATETIME + "/", ExtractFromDateTimeNode.class);
        createFunc(DATETIME + "/", AddToDateTimeNode.class);
        createFunc(DATETIME + "/", ParseDateTimeNode.class);
        createFunc(DATETIME + "/", GetCurrentDateTimeNode.class);

        createXPathDateFunctions();

        // The two concat aggregates share the AgConcatNode class. The second one also passes true
        // to setFirstPresent.
        AgConcatNode agConcatNode;
        {
            agConcatNode = (AgConcatNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    AgConcatNode.class);
            agConcatNode.setName("AgConcat");
            agConcatNode.setHelpId("func_agconcat");
            createFunc(AGGREGATE + "/", agConcatNode);
        }
        {
            agConcatNode = (AgConcatNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    AgConcatNode.class);
            agConcatNode.setName("AgConcatFirstPresentValue");
            agConcatNode.setHelpId("func_agconcatfirstpresent");
            agConcatNode.setFirstPresent(true);
            createFunc(AGGREGATE + "/", agConcatNode);
        }
        // Each numeric aggregate passes an XPath aggregate function name to setFunctionType
        // (fn:count, fn:sum, fn:min, fn:max, fn:avg). AgCount passes return type 12, while the
        // other four pass 22.
        AgNumericNode agNumericNode;
        {
            agNumericNode = (AgNumericNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    AgNumericNode.class);
            agNumericNode.setName("AgCount");
            agNumericNode.setHelpId("func_agcount");
            agNumericNode.setFunctionType("fn:count");
            agNumericNode.setReturnType(12);
            createFunc(AGGREGATE + "/", agNumericNode);
        }
        {
            agNumericNode = (AgNumericNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    AgNumericNode.class);
            agNumericNode.setName("AgSum");
            agNumericNode.setHelpId("func_agsum");
            agNumericNode.setFunctionType("fn:sum");
            agNumericNode.setReturnType(22);
            createFunc(AGGREGATE + "/", agNumericNode);
        }
        {
            agNumericNode = (AgNumericNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    AgNumericNode.class);
            agNumericNode.setName("AgMinimum");
            agNumericNode.setHelpId("func_agminimum");
            agNumericNode.setFunctionType("fn:min");
            agNumericNode.setReturnType(22);
            createFunc(AGGREGATE + "/", agNumericNode);
        }
        {
            agNumericNode = (AgNumericNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    AgNumericNode.class);
            agNumericNode.setName("AgMaximum");
            agNumericNode.setHelpId("func_agmaximum");
            agNumericNode.setFunctionType("fn:max");
            agNumericNode.setReturnType(22);
            createFunc(AGGREGATE + "/", agNumericNode);
        }
        {
            agNumericNode = (AgNumericNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    AgNumericNode.class);
            agNumericNode.setName("AgAverage");
            agNumericNode.setHelpId("func_agaverage");
            agNumericNode.setFunctionType("fn:avg");
            agNumericNode.setReturnType(22);
            createFunc(AGGREGATE + "/", agNumericNode);
        }

        // The operator strings carry spaces on both sides, and Divide uses the XPath "div" keyword
        // rather than a slash, because a slash is a path step in XPath.
        BinaryOpNode binaryOpNode;
        {
            binaryOpNode = (BinaryOpNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    BinaryOpNode.class);
            binaryOpNode.setName(ADD);
            binaryOpNode.setHelpId("func_add");
            binaryOpNode.setOperation(" + ");
            // Add and Multiply pass null argument names. Subtract and Divide name both operands,
            // because the order of operands changes the result for them.
            binaryOpNode.addArgs(null, null);
            createFunc(ARITH + "/", binaryOpNode);
        }
        {
            binaryOpNode = (BinaryOpNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    BinaryOpNode.class);
            binaryOpNode.setName(SUBTRACT);
            binaryOpNode.setHelpId("func_subtract");
            binaryOpNode.setOperation(" - ");
            binaryOpNode.addArgs("Minuend", "Subtrahend");
            createFunc(ARITH + "/", binaryOpNode);
        }
        {
            binaryOpNode = (BinaryOpNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    BinaryOpNode.class);
            binaryOpNode.setName(MULTIPLY);
            binaryOpNode.setHelpId("func_multiply");
            binaryOpNode.setOperation(" * ");
            binaryOpNode.addArgs(null, null);
            createFunc(ARITH + "/", binaryOpNode);
        }
        {
            binaryOpNode = (BinaryOpNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    BinaryOpNode.class);
            binaryOpNode.setName(DIVIDE);
            binaryOpNode.setHelpId("func_divide");
            binaryOpNode.setOperation(" div ");
            binaryOpNode.addArgs("Dividend", "Divisor");
            createFunc(ARITH + "/", binaryOpNode);
        }

        // All Special-category functions here are registered by class, in this order, and take
        // consecutive order values.
        createFunc(SPECIAL + "/", AnyConcatNode.class);
        createFunc(SPECIAL + "/", ValidateReportNode.class);
        createFunc(SPECIAL + "/", CondValidateReportNode.class);
        createFunc(SPECIAL + "/", ValidateGroupNode.class);
        createFunc(SPECIAL + "/", ExecuteMapNode.class);
        createFunc(SPECIAL + "/", GetPropNode.class);
        createFunc(SPECIAL + "/", GetElemPropNode.class);
        createFunc(SPECIAL + "/", SetElemPropNode.class);
        createFunc(SPECIAL + "/", SetElemNode.class);
        createFunc(SPECIAL + "/", PropNode.class);
        createFunc(SPECIAL + "/", GetSequenceFromLocalFileNode.class);
        createFunc(SPECIAL + "/", NVPairLookupNode.class);
        createFunc(SPECIAL + "/", IterIndexNode.class);
        createFunc(SPECIAL + "/", IterVariableNode.class);
        createFunc(SPECIAL + "/", GetVariableNode.class);
        createFunc(SPECIAL + "/", SetVariableNode.class);

        // Main loop kinds. The filter, context and sort-key sub-categories follow.
        createFunc(ITER + "/", IterSeqNode.class);
        createFunc(ITER + "/", IterFixedNode.class);
        createFunc(ITER + "/", IterCopyNode.class);
        createFunc(ITER + "/", IterRefNode.class);
        createFunc(ITER + "/", IterRecursiveNode.class);
        createFunc(ITER + "/", IterFlatToHierarchyNode.class);
        createFunc(ITER + "/", IterRangeNode.class);

        // Goes into the "Loop/Filters/" sub-category, as does IsValid below.
        createFunc(ITER_FILTERS + "/", IterFilterSingleIndexNode.class);

        createFunc(ITER_FILTERS + "/", IterFilterIsValidNode.class);

        createFunc(ITER_CONTEXTS + "/", IterContextEnclosingNode.class);

        createFunc(ITER_CONTEXTS + "/", IterContextNestedNode.class);

        // Both sort-key nodes are built from IterSortKeyNode and told their direction through
        // setAscending.
        IterSortKeyNode sortKeyNode;
        {
            sortKeyNode = (IterSortKeyNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    IterSortKeyNode.class);
            sortKeyNode.setName(ITERSORTKEYASCENDING);
            sortKeyNode.setHelpId("func_itersortkeyasc");
            sortKeyNode.setAscending(true);
            createFunc(ITER_SORTKEYS + "/", sortKeyNode);
        }
        {
            sortKeyNode = (IterSortKeyNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    IterSortKeyNode.class);
            sortKeyNode.setName(ITERSORTKEYDESCENDING);
            sortKeyNode.setHelpId("func_itersortkeydesc");
            sortKeyNode.setAscending(false);
            createFunc(ITER_SORTKEYS + "/", sortKeyNode);
        }

        {
            // Configured as the from-binary conversion by passing true to setFromBinary, and named
            // CONVERTFROMBINARY to match.
            BinaryConversionNode binConvNode = (BinaryConversionNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    BinaryConversionNode.class);
            binConvNode.setName(CONVERTFROMBINARY);
            binConvNode.setHelpId("func_convertfrombinary");
            binConvNode.setFromBinary(true);
            createFunc(EXTERNALBINARY + "/", binConvNode);
        }

        createFunc(EXTERNALBINARY + "/", ExtractBytesNode.class);

        createFunc(EXTERNALBINARY + "/", GetBytesUrlNode.class);

        // Read functions are registered before write functions, so all reads get lower order
        // values.
        createFunc(IO + "/", IoReadMapInputNode.class);
        createFunc(IO + "/", IoReadUrlNode.class);

        createFunc(IO + "/", IoReadNestedNode.class);
        createFunc(IO + "/", IoReadMessageNode.class);
        createFunc(IO + "/", IoReadMessagePropsNode.class);

        createFunc(IO + "/", IoWriteMapOutputNode.class);
        createFunc(IO + "/", IoWriteUrlNode.class);

        createFunc(IO + "/", IoWriteMessageNode.class);
        createFunc(IO + "/", IoWriteMessagePropsNode.class);

        //
        // Database
        //
        createFunc(IO + "/", DatabaseSelectNode.class);
        // Together with DatabaseSelect just above, these are the last registrations, so they
        // receive the highest order values.
        createFunc(IO + "/", DatabaseJoinNode.class);
        createFunc(IO + "/", DatabaseInsertNode.class);
        createFunc(IO + "/", DatabaseUpdateNode.class);

    }

    /**
     * Builds four XPath-backed string functions as configured XPathNode instances. Each is marked
     * built-in, given a template and a return type code, and registered under String.
     */
    private void createXPathStringFunctions() {
        XPathNode xPathNode;
        {
            xPathNode = (XPathNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    XPathNode.class);
            xPathNode.setBuiltin(true);
            // Unlike Left, Right and Substring, this node adds no FuncArgNode children. It sets a
            // var-arg type, and its template uses a %v marker rather than indexed markers.
            xPathNode.setFunctionName("fn:normalize-space(%v)");
            xPathNode.setReturnType(2);
            xPathNode.setVarArgType(2);
            xPathNode.setName(NORMALIZESPACE);
            xPathNode.setHelpId("func_normalizespace");
            createFunc(STRING + "/", xPathNode);
        }

        {
            xPathNode = (XPathNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    XPathNode.class);
            xPathNode.setBuiltin(true);
            // Left, Right and Substring all use the same "<calculated>" template. They differ in
            // name, help id and arguments; Substring has an extra Start argument.
            xPathNode.setFunctionName("<calculated>");
            xPathNode.setReturnType(2);
            xPathNode.setChildrenExported(true);
            // Input Value uses type code 2. Length uses code 12 and passes two extra flags, false
            // and true.
            FuncArgNode.createArg(xPathNode, "Input Value", 2);
            FuncArgNode.createArg(xPathNode, "Length", 12,
                    false, true);
            xPathNode.setVariableArgs(false);
            xPathNode.setName(LEFT);
            xPathNode.setHelpId("func_left");
            createFunc(STRING + "/", xPathNode);
        }

        {
            xPathNode = (XPathNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    XPathNode.class);
            xPathNode.setBuiltin(true);
            xPathNode.setFunctionName("<calculated>");
            xPathNode.setReturnType(2);
            xPathNode.setChildrenExported(true);
            FuncArgNode.createArg(xPathNode, "Input Value", 2);
            FuncArgNode.createArg(xPathNode, "Length", 12,
                    false, true);
            xPathNode.setVariableArgs(false);
            xPathNode.setName(RIGHT);
            xPathNode.setHelpId("func_right");
            createFunc(STRING + "/", xPathNode);
        }

        {
            xPathNode = (XPathNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    XPathNode.class);
            xPathNode.setBuiltin(true);
            xPathNode.setFunctionName("<calculated>");
            xPathNode.setReturnType(2);
            xPathNode.setChildrenExported(true);
            FuncArgNode.createArg(xPathNode, "Input Value", 2);
            // Start is added between Input Value and Length, so the arguments are in the order
            // input, start, length.
            FuncArgNode.createArg(xPathNode, "Start", 12, false, true);
            FuncArgNode.createArg(xPathNode, "Length", 12,
                    false, true);
            xPathNode.setVariableArgs(false);
            xPathNode.setName(SUBSTRING);
            xPathNode.setHelpId("func_substring");
            createFunc(STRING + "/", xPathNode);
        }

    }

    /**
     * Builds IsPresent and IsNull as XPathNode instances. Each takes one Input Value argument with
     * the same type code and the same allowed-element setting.
     */
    private void createXPathConditionFunctions() {
        // Set up IsPresent and IsNull
        XPathNode xPathNode;
        FuncArgNode funcArg;

        {
            xPathNode = (XPathNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    XPathNode.class);
            xPathNode.setBuiltin(true);
            // In XPath, fn:count(...) > 0 is true when the argument's sequence holds at least one
            // item, so an empty sequence gives false.
            xPathNode.setFunctionName("fn:count(%a0) > 0");
            xPathNode.setReturnType(1);
            xPathNode.setChildrenExported(true);
            FuncArgNode.createArg(xPathNode, "Input Value", 268435456);
            // Gets the last child, which is taken to be the argument createArg just added, so its
            // allowed map elements can be set to 3.
            funcArg = (FuncArgNode) xPathNode.getChildAt(xPathNode.getChildCount() - 1);
            funcArg.setAllowedMapElems(3);
            xPathNode.setVariableArgs(false);
            xPathNode.setName(ISPRESENT);
            xPathNode.setHelpId("func_ispresent");
            createFunc(CONDITION + "/", xPathNode);
        }

        {
            xPathNode = (XPathNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    XPathNode.class);
            xPathNode.setBuiltin(true);
            // The template applies the XPath predicate [@xsi:nil] to the argument, so it keeps
            // only the items that carry an xsi:nil attribute.
            xPathNode.setFunctionName("%a0[@xsi:nil]");
            xPathNode.setReturnType(1);
            xPathNode.setChildrenExported(true);
            FuncArgNode.createArg(xPathNode, "Input Value", 268435456);
            funcArg = (FuncArgNode) xPathNode.getChildAt(xPathNode.getChildCount() - 1);
            funcArg.setAllowedMapElems(3);
            xPathNode.setVariableArgs(false);
            xPathNode.setName(ISNULL);
            xPathNode.setHelpId("func_isnull");
            createFunc(CONDITION + "/", xPathNode);
        }

    }

    /**
     * Builds MakeDateTime as an XPathNode that combines a Date argument and a Time argument
     * through fn:dateTime.
     */
    private void createXPathDateFunctions() {
        XPathNode xPathNode;

        {
            xPathNode = (XPathNode) _runtime.getType(
                    NodeTypeNumbers.FUNC).createNode(
                    XPathNode.class);
            xPathNode.setBuiltin(true);
            // The "?" in "cast as xs:date?" and "cast as xs:time?" lets each cast accept an empty
            // value. In XPath, fn:dateTime returns an empty result when either input is empty.
            xPathNode.setFunctionName("fn:dateTime(%a0 cast as xs:date?, %a1 cast as xs:time?)");
            xPathNode.setReturnType(30);
            xPathNode.setChildrenExported(true);
            // Date and Time use type codes 31 and 32, and the result uses 30.
            FuncArgNode.createArg(xPathNode, "Date", 31);
            FuncArgNode.createArg(xPathNode, "Time", 32);
            xPathNode.setVariableArgs(false);
            xPathNode.setName(MAKEDATETIME);
            xPathNode.setHelpId("func_makedatetime");
            createFunc(DATETIME + "/", xPathNode);
        }

    }

    /**
     * Registers a function class by path. Post-increment passes the current counter and then
     * advances it, e.g. a counter of 0 is passed as 0 and left at 1.
     */
    protected void createFunc(String path, Class cls) {
        _editorApi.createFunc(_builtInProject, path, cls, _order++);
    }

    /**
     * Same as the class overload, but registers an already configured node. Both overloads share
     * one counter, so the order runs across the two of them.
     */
    protected void createFunc(String path, FuncNode func) {
        _editorApi.createFunc(_builtInProject, path, func, _order++);
    }

    /**
     * Runtime entry point. The three fields must be stored before createBuiltinFunctions runs,
     * because every registration reads them.
     */
    @Override
    public void execute(RuntimeEngineInternal rti) {
        _runtime = rti;
        _editorApi = (EditorApi) rti.getEditorApi();
        _builtInProject = rti.getCurrentProject();
        createBuiltinFunctions();
    }

}
