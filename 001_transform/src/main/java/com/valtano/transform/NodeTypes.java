/*
 * Registers the transform layer's node types with a runtime and then sets how each type behaves.
 * The constructor works in two passes. The first pass calls the type constructors (BaseTypeNode,
 * RepTypeNode, ElemTypeNode, DatabaseTypeNode, FuncTypeNode, NamespaceTypeNode) with the runtime
 * and a number from NodeTypeNumbers. The second pass fetches each type back by that number through
 * runtime.getType and sets its node class or interface, icons, capability category, allowed edit
 * actions, and which types may sit under it or be dropped on it. Because setup lines refer to
 * types that are set up further down, every type must exist before the second pass starts. The EDI
 * and NCPDP types are created and set up only when runtime.hasCapability returns true for their
 * argument pair.
 */
package com.valtano.transform;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.NodeTypeManager;
import com.valtano.base.ParentIsMainNodeImpl;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenChoiceNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextStackManager;
import com.valtano.transform.codegen.CodeGenCountNode;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenIfOccursNode;
import com.valtano.transform.codegen.CodeGenIoNode;
import com.valtano.transform.codegen.CodeGenIterNode;
import com.valtano.transform.codegen.CodeGenMapElemNode;
import com.valtano.transform.codegen.CodeGenNullNode;
import com.valtano.transform.codegen.CodeGenOptionalNode;
import com.valtano.transform.codegen.CodeGenPreambleNode;
import com.valtano.transform.codegen.CodeGenValidateNode;
import com.valtano.transform.codegen.CodeGenValueNode;
import com.valtano.transform.db.DatabaseNodeImpl;
import com.valtano.transform.db.DatabaseTypeNode;
import com.valtano.transform.doc.DocRefNodeImpl;
import com.valtano.transform.expr.ExprElemRefNode;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprIterFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.UserFuncNodeImpl;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapRefHeaderNode;
import com.valtano.transform.map.MapRefNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.map.ValueMapElemNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNodeImpl;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.namespacecontainer.NamespaceTypeNode;
import com.valtano.transform.rep.avro.AvroRepNode;
import com.valtano.transform.rep.cobol.CobolRepNode;
import com.valtano.transform.rep.db.DatabaseRepNode;
import com.valtano.transform.rep.delimited.DelimitedElemNode;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.rep.idocs.SapIDocsRepNode;
import com.valtano.transform.rep.java.JavaRepNode;
import com.valtano.transform.rep.json.JsonRepNode;
import com.valtano.transform.rep.map.MapRepNode;
import com.valtano.transform.rep.ncpdp.NcpdpRepNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.report.ReportNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.runtime.rep.CobolRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.transform.runtime.rep.MapRepRuntimeImpl;
import com.valtano.transform.runtime.rep.NcpdpRepRuntimeImpl;
import com.valtano.transform.runtime.rep.SapIDocsRepRuntimeImpl;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.ElemTypeNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructNodeImpl;
import com.valtano.transform.testsuite.TestCaseNodeImpl;
import com.valtano.transform.testsuite.TestCaseValueNodeImpl;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

/**
 * Creating an instance does all the work; the class keeps no instance fields, so the changes made
 * to the runtime are the constructor's only result. The unqualified type numbers such as STRUCT,
 * the REP_* numbers and OLD_TO_NEW_TYPES come in through NodeTypeNumbers, because the class has no
 * superclass of its own.
 */
public class NodeTypes implements NodeTypeNumbers
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Prefix for the struct editor ID set on the STRUCT type and for every ID_NEW_* wizard ID
     * below. For example, ID_NEW_MAP becomes "com.valtano.transform.newMap".
     */
    private static final String PACKAGE_NAME = "com.valtano.transform";

    /**
     * Holds the same text as PACKAGE_NAME. So STRUCT_EDITORID, which is
     * "com.valtano.transform.structEditor", equals the string the STRUCT setup builds from
     * PACKAGE_NAME.
     */
    public static final String EDITORID_PREFIX = "com.valtano.transform";

    /**
     * Editor for structures
     */
    public static final String STRUCT_EDITORID = EDITORID_PREFIX
            + ".structEditor";

    /**
     * Editor for maps
     */
    public static final String MAP_EDITORID = EDITORID_PREFIX + ".mapEditor";

    /**
     * Editor for map sets
     */
    public static final String MAP_SET_EDITORID = EDITORID_PREFIX
            + ".mapSetEditor";

    /**
     * Given to the NAMESPACE_CONTAINER type as its editor ID in the second pass.
     */
    public static final String NAMESPACE_CONTAINER_EDITORID = EDITORID_PREFIX
            + ".namespaceContainerEditor";

    /**
     * Given to the FUNC_USER type as its editor ID, so user functions and maps open in different
     * editors.
     */
    public static final String USERFUNC_EDITORID = EDITORID_PREFIX
            + ".userFuncEditor";

    // The IDs of the "new" wizards for the various types
    public static final String ID_NEW_STRUCT = PACKAGE_NAME + ".newStruct";
    /**
     * Passed to setNewWizardCommandId on the MAP type; the value is
     * "com.valtano.transform.newMap".
     */
    public static final String ID_NEW_MAP = PACKAGE_NAME + ".newMap";
    /**
     * Holds "com.valtano.transform.newMapSet"; no type in this constructor is given this wizard
     * ID.
     */
    public static final String ID_NEW_MAP_SET = PACKAGE_NAME + ".newMapSet";
    /**
     * Wizard ID given to the FUNC_USER type. FUNC gets no wizard ID, so only user functions are
     * tied to a new-object wizard here.
     */
    public static final String ID_NEW_USERFUNC = PACKAGE_NAME + ".newUserFunc";
    /**
     * Wizard ID given to the NAMESPACE_CONTAINER type.
     */
    public static final String ID_NEW_NAMESPACECONTAINER = PACKAGE_NAME
            + ".newNamespaceContainer";
    /**
     * Wizard ID given to the DATABASE type. DATABASE has no editor ID, so this wizard is the only
     * editor-related ID it receives.
     */
    public static final String ID_NEW_DATABASE = PACKAGE_NAME + ".newDatabase";


    /**
     * The runtime supplies the node type manager, the capability checks, the code generation
     * factory, and lookup of types by number. Every call below depends on it, so it must be fully
     * set up before this constructor runs.
     */
    public NodeTypes(RuntimeEngineInternal runtime)
    {
        // One try block covers both passes. An exception from any type stops all the setup that
        // follows it and is handed to Util.impossible, so types later in the order may be left
        // unregistered or unconfigured.
        try
        {
            // Setup the types

            runtime.getNodeTypeManager().addOldTypes(OLD_TO_NEW_TYPES);

            // First pass starts here. Each constructor's return value is discarded, and the same
            // type is fetched again by number in the second pass.
            new BaseTypeNode(runtime, EXPR_HOLDER,
                    Messages.NodeTypes_ExprHolder);
            new BaseTypeNode(runtime, VALUE_MAP,
                    Messages.NodeTypes_ValueMap);
            // Labels written as literals rather than taken from Messages are used for internal
            // types that are not shown under a translated name.
            new BaseTypeNode(runtime, RUNTIME_ELEM,
                    "Runtime Element");


            // The four-argument form also sets a short name, here "struct". DATABASE and FUNC get
            // their short names from setShortName after construction instead.
            new BaseTypeNode(runtime, STRUCT,
                    Messages.NodeTypes_Struct, "struct");
            new BaseTypeNode(runtime,
                    STRUCT_NAMESPACE_ENTRY,
                    Messages.NodeTypes_StructNamespaceEntry);
            new BaseTypeNode(runtime, DOCREF_HEADER,
                    Messages.NodeTypes_TestDocuments);
            new BaseTypeNode(runtime, DOCREF,
                    Messages.NodeTypes_DocumentReference);
            new BaseTypeNode(runtime, REP_HEADER,
                    Messages.NodeTypes_Representations);
            // Generic representation type. The second pass sets nothing on REP, and it is not in
            // REP_HEADER's create list.
            new RepTypeNode(runtime, REP,
                    "Generic Rep - never instantiated");

            // The EDI representation exists only when hasCapability(25, 1024) is true. The EDI
            // runtime type and both EDI setup blocks below repeat the same check, so they are
            // skipped together when it is false.
            if (runtime.hasCapability(25, 1024))
            {
                new RepTypeNode(runtime, REP_EDI, "EDI");
            }
            new RepTypeNode(runtime, REP_XML, "XML");
            new RepTypeNode(runtime, REP_JSON, "JSON");

            new RepTypeNode(runtime, REP_DELIMITED, "Flat");
            new RepTypeNode(runtime, REP_DATABASE, "Database");
            new RepTypeNode(runtime, REP_JAVA, "Java");
            new RepTypeNode(runtime, REP_MAP, "Map");
            new RepTypeNode(runtime, REP_AVRO, "AVRO");
            new RepTypeNode(runtime, REP_COBOL, "Cobol");
            new RepTypeNode(runtime, REP_IDOCS, "IDocs");

            // NCPDP follows the EDI pattern with hasCapability(29, 1024). The same pair of
            // arguments guards the NCPDP runtime type and both NCPDP setup blocks.
            if (runtime.hasCapability(29, 1024))
            {
                new RepTypeNode(runtime, REP_NCPDP, "NCPDP");
            }

            // Each representation type gets a matching REP_RUNTIME_* type. In the second pass each
            // runtime type is bound to its *RepRuntimeImpl class and given the same capability
            // category as its representation: for example, XML and XML Runtime both use 27, and
            // COBOL and COBOL Runtime both use 26.
            new BaseTypeNode(runtime,
                    REP_RUNTIME,
                    "Generic Rep Runtime");

            // Same capability check as the EDI representation above, so the EDI runtime type
            // exists exactly when the EDI representation does.
            if (runtime.hasCapability(25, 1024))
            {
                new BaseTypeNode(runtime, REP_RUNTIME_EDI,
                        "EDI Runtime");
            }

            new BaseTypeNode(runtime, REP_RUNTIME_XML, "XML Runtime");
            new BaseTypeNode(runtime, REP_RUNTIME_JSON, "JSON Runtime");
            new BaseTypeNode(runtime, REP_RUNTIME_DELIMITED,
                    "Flat Runtime");
            new BaseTypeNode(runtime, REP_RUNTIME_DATABASE,
                    "Database Runtime");
            new BaseTypeNode(runtime, REP_RUNTIME_JAVA,
                    "Java Runtime");
            new BaseTypeNode(runtime, REP_RUNTIME_MAP,
                    "Map Runtime");
            new BaseTypeNode(runtime, REP_RUNTIME_AVRO,
                    "AVRO Runtime");
            new BaseTypeNode(runtime, REP_RUNTIME_COBOL,
                    "Cobol Runtime");
            new BaseTypeNode(runtime, REP_RUNTIME_IDOCS,
                    "IDocs Runtime");

            // Same check as the NCPDP representation, so the two NCPDP types are registered
            // together or not at all.
            if (runtime.hasCapability(29, 1024))
            {
                new BaseTypeNode(runtime, REP_RUNTIME_NCPDP,
                        "NCPDP Runtime");
            }

            // Element types use their own type class and the short name "elem". ELEM is later
            // allowed to nest under itself.
            new ElemTypeNode(runtime, ELEM,
                    Messages.NodeTypes_Elem, "elem");

            // The returned object is kept only so a short name can be set, because this
            // constructor form takes no short name. The local variable type is then reused as the
            // current type for every step below.
            BaseTypeNode type = new DatabaseTypeNode(runtime,
                    DATABASE,
                    Messages.NodeTypes_Database);
            type.setShortName("database");

            // Reports are registered with the short name "report" and later set up as repository
            // objects.
            new BaseTypeNode(runtime, REPORT,
                    Messages.NodeTypes_Report, "report");
            // The map type with short name "map". Its second-pass setup auto-adds the document and
            // parent-map folders.
            new BaseTypeNode(runtime, MAP,
                    Messages.NodeTypes_Map, "map");
            // Map elements; these later accept nested map elements and expressions.
            new BaseTypeNode(runtime, MAP_ELEM,
                    Messages.NodeTypes_MapElem);

            // This one is to add a reference to another map
            new BaseTypeNode(runtime, MAP_REF,
                    Messages.NodeTypes_MapRef);

            // This one is a header under which the
            // reference nodes are put
            new BaseTypeNode(runtime, MAP_REF_HEADER,
                    Messages.NodeTypes_ParentMaps);

            // FuncTypeNode is used for built-in functions, and the short name "func" is set
            // afterwards, just as for DATABASE.
            type = new FuncTypeNode(runtime,
                    FUNC,
                    Messages.NodeTypes_Func);
            type.setShortName("func");

            // User-defined functions get the short name "funcUser" directly from the four-argument
            // constructor.
            new BaseTypeNode(runtime, FUNC_USER,
                    Messages.NodeTypes_UserFunction, "funcUser");
            new BaseTypeNode(runtime, FUNC_ARG,
                    Messages.NodeTypes_FuncArg);

            // The namespace container type is the one later marked as a main node with its own
            // editor.
            new BaseTypeNode(runtime,
                    NAMESPACE_CONTAINER,
                    Messages.NodeTypes_NamespaceContainer, "namespaceContainer");
            new BaseTypeNode(runtime,
                    NAMESPACE_ROOT,
                    Messages.NodeTypes_NamespaceRoot);
            // Namespaces use NamespaceTypeNode. The invisible NAMESPACE_ROOT above is a plain
            // BaseTypeNode.
            new NamespaceTypeNode(runtime,
                    NAMESPACE,
                    Messages.NodeTypes_Namespace);
            // Expression types follow. Each reference and argument variant is set up further down
            // as a subordinate of EXPR.
            new BaseTypeNode(runtime, EXPR, Messages.NodeTypes_Expr);

            new BaseTypeNode(runtime, EXPR_MAP_ELEM_REF,
                    Messages.NodeTypes_ExprMapElemRef);

            new BaseTypeNode(runtime, EXPR_ELEM_REF,
                    Messages.NodeTypes_ExprElemRef);

            new BaseTypeNode(runtime, EXPR_FUNC_ARG,
                    Messages.NodeTypes_ExprFuncArg);

            new BaseTypeNode(runtime, EXPR_ITER_FUNC_ARG,
                    Messages.NodeTypes_ExprFuncArgForIter);

            // The root of the test case tree. It is made invisible in the second pass, so its
            // literal label is not translated.
            new BaseTypeNode(runtime, TEST_CASE_ROOT,
                    "Test Case Root");
            new BaseTypeNode(runtime, TEST_CASE,
                    Messages.NodeTypes_TestCase);

            new BaseTypeNode(runtime, TEST_CASE_VALUE,
                    Messages.NodeTypes_TestCaseValue);
            new BaseTypeNode(runtime,
                    TEST_CASE_INPUT_VALUE_HEADER,
                    Messages.NodeTypes_InputValues);
            new BaseTypeNode(runtime,
                    TEST_CASE_OUTPUT_VALUE_HEADER,
                    Messages.NodeTypes_OutputValues);

            // Trading partners are only registered here with their label; no second-pass settings
            // follow for this type.
            new BaseTypeNode(runtime, PARTNER,
                    Messages.NodeTypes_TradingPartner);

            // Gets only its node class, DelimitedElemNode, at the very end of the constructor.
            new BaseTypeNode(runtime, DELIM_ELEM,
                    "Delimited Element (internal)");

            // Internal code generation node types

            new BaseTypeNode(runtime, CODEGEN_BASE,
                    "Code Generation Base");
            // Each code generation type is registered with a literal label. In the second pass it
            // receives the shared code generation factory and an interface, not a node class.
            new BaseTypeNode(runtime, CODEGEN_MAPELEM,
                    "Code Generation MapElem");
            new BaseTypeNode(runtime, CODEGEN_COUNT,
                    "Code Generation Count");
            new BaseTypeNode(runtime, CODEGEN_VALIDATE,
                    "Code Generation Validate");
            new BaseTypeNode(runtime, CODEGEN_IFOCCURS,
                    "Code Generation IfOccurs");
            new BaseTypeNode(runtime, CODEGEN_CHOICE,
                    "Code Generation Choice");
            new BaseTypeNode(runtime, CODEGEN_OPTIONAL,
                    "Code Generation Optional");
            new BaseTypeNode(runtime, CODEGEN_NULL,
                    "Code Generation Null");
            new BaseTypeNode(runtime, CODEGEN_ITER,
                    "Code Generation Iter");
            new BaseTypeNode(runtime, CODEGEN_IO,
                    "Code Generation IO");
            new BaseTypeNode(runtime, CODEGEN_VALUE,
                    "Code Generation Value");
            new BaseTypeNode(runtime, CODEGEN_PREAMBLE,
                    "Code Generation Preamble");
            new BaseTypeNode(runtime, CODEGEN_CONTEXT_STACK_MANAGER,
                    "Code Context Stack Manager");
            new BaseTypeNode(runtime, CODEGEN_GEN_EXPR,
                    "Generate expr");
            new BaseTypeNode(runtime, CODEGEN_CONTEXT,
                    "Code Generation Context");

            // Types for editor icons
            new BaseTypeNode(runtime, FOLDER_RUNTIME_OPEN,
                    "Open folder");
            // This and the two neighbouring icon types carry only an icon number and a rep-type
            // key. They are never given a node class.
            new BaseTypeNode(runtime, FOLDER_RUNTIME_CLOSE,
                    "Close folder");
            // Icon type for the struct editor; the second pass maps it under the key
            // "EDITOR_STRUCT_ICON".
            new BaseTypeNode(runtime, EDITOR_RUNTIME_STRUCT,
                    "Editor Struct");

            // The node type manager is fetched once and used for every setNodeTypeForRepType call
            // below.
            NodeTypeManager ntm = runtime.getNodeTypeManager();

            // Second pass starts here. Types are fetched by number, so they must all have been
            // created in the first pass.
            type = runtime.getType(EXPR_HOLDER);
            // EXPR_HOLDER receives only an interface; no node class, icon or edit actions are set
            // for it.
            type.setNodeInterface(ExprHolderNode.class);

            type = runtime.getType(FOLDER_RUNTIME_OPEN);
            // Maps the string key "FOLDER_OPEN" to this type so the icon can be found through the
            // node type manager by key.
            ntm.setNodeTypeForRepType("FOLDER_OPEN", type);
            type.setIconNumber(Icons.FOLDER_OPEN);

            type = runtime.getType(FOLDER_RUNTIME_CLOSE);
            ntm.setNodeTypeForRepType("FOLDER_CLOSE", type);
            type.setIconNumber(Icons.FOLDER_CLOSE);

            type = runtime.getType(EDITOR_RUNTIME_STRUCT);
            ntm.setNodeTypeForRepType("EDITOR_STRUCT_ICON", type);
            type.setIconNumber(Icons.EDITOR_STRUCT);

            // Value map elements may be deleted, copied, cut and pasted. Because VALUE_MAP is its
            // own allowed subordinate, value maps can nest to any depth.
            type = runtime.getType(VALUE_MAP);
            type.setNodeClass(ValueMapElemNode.class);
            type.setIconNumber(Icons.STRUCT_ELEM_VALUE);
            type.setAllowDelete(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.addAllowedSubordinateType(runtime.getType(VALUE_MAP));

            // Structures are main repository objects. They get both a concrete node class and an
            // interface.
            type = runtime.getType(STRUCT);
            type.setNodeClass(StructNodeImpl.class);
            type.setNodeInterface(StructNode.class);
            type.setCapCategory(9);
            type.setExportClassName(true);
            type.setOpenOnExpand(true);
            type.setAllowOpen(true);
            type.setAllowValidate(true);
            type.setAllowExportCsv(true);
            type.setAllowExportXml(true);
            type.setAllowDelete(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowProperties(true);
            type.setAllowReports(true);
            type.setIconNumber(Icons.STRUCT);
            type.setNewIconNumber(Icons.STRUCT_NEW);
            type.setMainNode(true);
            // This string equals STRUCT_EDITORID, because EDITORID_PREFIX and PACKAGE_NAME hold
            // the same text.
            type.setEditorId(PACKAGE_NAME + ".structEditor");
            type.setNewWizardCommandId(ID_NEW_STRUCT);
            type.setSearchObject(true);
            // The repository type and the node-type-manager key must be the same string,
            // "Structures" here. Databases, Maps, Functions, Namespace Containers and Reports
            // below follow the same pairing.
            type.setRepositoryType("Structures");
            ntm.setNodeTypeForRepType("Structures", type);
            type.setStoredInRepository(true);

            // Auto-added types are created along with a new structure, so each new structure gets
            // a representations folder and a test documents folder. Both folder types are set up
            // later; this works because the same type objects are shared.
            type.addAutoAddType(runtime.getType(REP_HEADER));
            type.addAutoAddType(runtime.getType(DOCREF_HEADER));
            // Elements are the only subordinate type listed for STRUCT.
            type.addAllowedSubordinateType(runtime.getType(ELEM));

            // Lets element nodes be dragged onto a structure.
            type.addDragType(runtime.getType(ELEM));

            type = runtime.getType(STRUCT_NAMESPACE_ENTRY);
            // NamespaceEntryNode comes from this package, which is why it has no import.
            type.setNodeClass(NamespaceEntryNode.class);
            type.setCapCategory(9);

            // Test documents
            type = runtime.getType(DOCREF_HEADER);
            // The folder node class is ParentIsMainNodeImpl. Together with setHasMainNode(true),
            // this folder is tied to the structure or map that auto-added it.
            type.setNodeClass(ParentIsMainNodeImpl.class);
            type.setCapCategory(9);
            type.setIconNumber(Icons.DOC_FOLDER);
            type.setIsFolder(true);
            // The folder's initial node name comes from a different message (DocumentBindings)
            // than the type label (TestDocuments).
            type.setInitialNodeName(Messages.NodeTypes_DocumentBindings);
            type.setHasMainNode(true);
            // Only document references may be placed in this folder.
            type.addAllowedSubordinateType(runtime.getType(DOCREF));

            type = runtime.getType(DOCREF);
            type.setNodeClass(DocRefNodeImpl.class);
            type.setIconNumber(Icons.DOC_REF);
            type.setHasMainNode(true);
            // Delete is turned off explicitly, while properties stay available.
            type.setAllowDelete(false);
            type.setAllowProperties(true);

            // The representations folder cannot be copied or cut but accepts paste. Its capability
            // category, 24, differs from every representation type it holds.
            type = runtime.getType(REP_HEADER);
            type.setNodeClass(ParentIsMainNodeImpl.class);
            type.setCapCategory(24);
            type.setIconNumber(Icons.REP_FOLDER);
            type.setIsFolder(true);
            type.setInitialNodeName(Messages.NodeTypes_Representations);
            type.setHasMainNode(true);
            type.setAllowCopy(false);
            type.setAllowCut(false);
            type.setAllowPaste(true);

            // Types offered when creating a node under the representations folder, in the order
            // they are added here, which is not the order the types were registered in.
            type.addCreateSubordinateType(runtime.getType(REP_XML));
            type.addCreateSubordinateType(runtime.getType(REP_JSON));
            type.addCreateSubordinateType(runtime.getType(REP_JAVA));
            type.addCreateSubordinateType(runtime.getType(REP_MAP));
            type.addCreateSubordinateType(runtime.getType(REP_AVRO));
            type.addCreateSubordinateType(runtime.getType(REP_COBOL));
            type.addCreateSubordinateType(runtime.getType(REP_EDI));
            type.addCreateSubordinateType(runtime.getType(REP_DELIMITED));
            type.addCreateSubordinateType(runtime.getType(REP_DATABASE));
            type.addCreateSubordinateType(runtime.getType(REP_NCPDP));
            type.addCreateSubordinateType(runtime.getType(REP_IDOCS));

            // EDI setup runs only under the same capability check as its registration.
            if (runtime.hasCapability(25, 1024))
            {
                type = runtime.getType(REP_EDI);
                type.setDescription("EDI (X12 or EDIFACT)");
                type.setIconNumber(Icons.REP);
                type.setCapCategory(25);
                type.setNodeClass(EdiRepNode.class);
                type.setHasMainNode(true);

                type.setAllowDelete(true);
                type.setAllowCut(true);
                type.setAllowProperties(true);
                // Like every representation type below, EDI hides its type name in properties and
                // allows delete, cut and properties, but not copy.
                type.setTypeNameInProperties(false);
            }

            if (runtime.hasCapability(29, 1024))
            {
                type = runtime.getType(REP_NCPDP);
                type.setDescription("NCPDP");
                type.setIconNumber(Icons.REP);
                type.setNodeClass(NcpdpRepNode.class);
                type.setCapCategory(29);
                type.setHasMainNode(true);

                type.setAllowDelete(true);
                type.setAllowCut(true);
                type.setAllowProperties(true);
                type.setTypeNameInProperties(false);
            }

            // Every representation block follows the same pattern: a description, the shared
            // Icons.REP icon, a node class, a capability category, a main node, and the delete,
            // cut and properties actions. The capability category is 27 for XML, JSON and AVRO; 28
            // for Java and Map; 26 for COBOL, flat files and IDocs; 19 for Database.
            type = runtime.getType(REP_XML);
            type.setDescription("XML");
            type.setIconNumber(Icons.REP);
            type.setNodeClass(XmlRepNode.class);
            type.setCapCategory(27);
            type.setHasMainNode(true);

            type.setAllowDelete(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setTypeNameInProperties(false);

            type = runtime.getType(REP_JSON);
            type.setDescription("JSON");
            type.setIconNumber(Icons.REP);
            type.setNodeClass(JsonRepNode.class);
            type.setCapCategory(27);
            type.setHasMainNode(true);

            type.setAllowDelete(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setTypeNameInProperties(false);

            type = runtime.getType(REP_MAP);
            // The description "Java Map" differs from the registered label "Map". Likewise,
            // REP_JAVA shows "Java Object" instead of "Java".
            type.setDescription("Java Map");
            type.setIconNumber(Icons.REP);
            type.setNodeClass(MapRepNode.class);
            type.setCapCategory(28);
            type.setHasMainNode(true);

            type.setAllowDelete(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setTypeNameInProperties(false);

            type = runtime.getType(REP_AVRO);
            type.setDescription("AVRO");
            type.setIconNumber(Icons.REP);
            type.setNodeClass(AvroRepNode.class);
            type.setCapCategory(27);
            type.setHasMainNode(true);

            type.setAllowDelete(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setTypeNameInProperties(false);

            type = runtime.getType(REP_COBOL);
            type.setDescription("COBOL");
            type.setIconNumber(Icons.REP);
            type.setNodeClass(CobolRepNode.class);
            type.setCapCategory(26);
            type.setHasMainNode(true);

            type.setAllowDelete(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setTypeNameInProperties(false);

            type = runtime.getType(REP_JAVA);
            type.setDescription("Java Object");
            type.setIconNumber(Icons.REP);
            type.setNodeClass(JavaRepNode.class);
            type.setCapCategory(28);
            type.setHasMainNode(true);

            type.setAllowDelete(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setTypeNameInProperties(false);

            type = runtime.getType(REP_DELIMITED);
            type.setDescription(Messages.NodeTypes_FlatFiles);
            type.setIconNumber(Icons.REP);
            type.setNodeClass(DelimitedRepNode.class);
            type.setCapCategory(26);
            type.setHasMainNode(true);

            type.setAllowDelete(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setTypeNameInProperties(false);

            type = runtime.getType(REP_IDOCS);
            type.setDescription("SAP IDocs");
            type.setIconNumber(Icons.REP);
            type.setNodeClass(SapIDocsRepNode.class);
            type.setCapCategory(26);
            type.setHasMainNode(true);

            type.setAllowDelete(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setTypeNameInProperties(false);

            // The database representation uses capability category 19, the same as the DATABASE
            // main type and the database runtime type.
            type = runtime.getType(REP_DATABASE);
            type.setDescription(Messages.NodeTypes_Database);
            type.setIconNumber(Icons.REP);
            type.setCapCategory(19);
            type.setHasMainNode(true);
            type.setNodeClass(DatabaseRepNode.class);

            type.setAllowDelete(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setTypeNameInProperties(false);

            // Runtime types are bound to their runtime classes. Each one reuses the capability
            // category of its representation type.
            type = runtime.getType(REP_RUNTIME_XML);
            type.setNodeClass(XmlRepRuntimeImpl.class);
            type.setCapCategory(27);

            type = runtime.getType(REP_RUNTIME_JSON);
            type.setNodeClass(JsonRepRuntimeImpl.class);
            type.setCapCategory(27);

            type = runtime.getType(REP_RUNTIME_JAVA);
            type.setNodeClass(JavaRepRuntimeImpl.class);
            type.setCapCategory(28);

            type = runtime.getType(REP_RUNTIME_MAP);
            type.setNodeClass(MapRepRuntimeImpl.class);
            type.setCapCategory(28);

            type = runtime.getType(REP_RUNTIME_AVRO);
            type.setNodeClass(AvroRepRuntimeImpl.class);
            type.setCapCategory(27);

            type = runtime.getType(REP_RUNTIME_COBOL);
            type.setNodeClass(CobolRepRuntimeImpl.class);
            type.setCapCategory(26);

            type = runtime.getType(REP_RUNTIME_IDOCS);
            type.setNodeClass(SapIDocsRepRuntimeImpl.class);
            type.setCapCategory(26);

            type = runtime.getType(REP_RUNTIME_DELIMITED);
            type.setNodeClass(DelimitedRepRuntimeImpl.class);
            type.setCapCategory(26);

            type = runtime.getType(REP_RUNTIME_DATABASE);
            // This is the only node class given as a fully qualified name string instead of a
            // class literal. The class is therefore not referenced at compile time here, and
            // renaming it will not be caught by the compiler.
            type.setNodeClass("com.valtano.transform.rep.db.DatabaseRepRuntimeImpl");
            type.setCapCategory(19);

            // Same capability check as the EDI registration, so getType is not asked for the EDI
            // runtime type when that check is false.
            if (runtime.hasCapability(25, 1024))
            {
                type = runtime.getType(REP_RUNTIME_EDI);
                type.setNodeClass(EdiRepRuntimeImpl.class);
                type.setCapCategory(25);
            }

            if (runtime.hasCapability(29, 1024))
            {
                type = runtime.getType(REP_RUNTIME_NCPDP);
                type.setNodeClass(NcpdpRepRuntimeImpl.class);
                type.setCapCategory(29);
            }

            // Databases are main repository objects with no editor and no open action. When one is
            // added, the user is asked for properties, and a change to a property triggers a save.
            type = runtime.getType(DATABASE);
            type.setNodeClass(DatabaseNodeImpl.class);

            type.setCapCategory(19);
            type.setExportClassName(false);
            type.setOpenOnExpand(false);
            type.setAskPropertiesOnAdd(true);
            type.setSaveOnPropModification(true);
            type.setAllowOpen(false);
            type.setAllowExportCsv(false);
            type.setAllowExportXml(true);
            type.setAllowDelete(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowProperties(true);
            type.setAllowReports(false);
            type.setIconNumber(Icons.DATABASE);
            type.setNewIconNumber(Icons.DATABASE_NEW);
            type.setMainNode(true);
            type.setNewWizardCommandId(ID_NEW_DATABASE);
            type.setSearchObject(true);
            type.setRepositoryType("Databases");
            ntm.setNodeTypeForRepType("Databases", type);

            type.setStoredInRepository(true);

            // Maps are main repository objects with their own editor and wizard. Unlike
            // structures, they also allow the CSV diff export.
            type = runtime.getType(MAP);
            type.setNodeClass(StandardMapNodeImpl.class);
            type.setCapCategory(11);

            type.setExportClassName(true);
            type.setOpenOnExpand(true);
            type.setAllowOpen(true);
            type.setAllowValidate(true);
            type.setAllowExportXml(true);
            type.setAllowExportCsv(true);
            type.setAllowExportCsvDiff(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowDelete(true);
            type.setAllowProperties(true);
            type.setAllowReports(true);
            type.setIconNumber(Icons.MAP);
            type.setNewIconNumber(Icons.MAP_NEW);
            type.setMainNode(true);
            type.setEditorId(MAP_EDITORID);
            type.setNewWizardCommandId(ID_NEW_MAP);
            type.setSearchObject(true);
            type.setRepositoryType("Maps");
            ntm.setNodeTypeForRepType("Maps", type);

            type.setStoredInRepository(true);

            // These get created when the main node is created
            type.addAutoAddType(runtime.getType(DOCREF_HEADER));
            // The parent-maps folder is auto-added with every new map, next to the test documents
            // folder.
            type.addAutoAddType(runtime.getType(MAP_REF_HEADER));
            // Lets a structure be dragged onto a map.
            type.addDragType(runtime.getType(STRUCT));

            // Map element
            type = runtime.getType(MAP_ELEM);
            // Map elements nest under themselves and accept expressions and map-element
            // references. Delete and cut are never set for them here.
            type.setNodeClass(MapElemNode.class);
            type.setCapCategory(12);
            type.setHasMainNode(true);
            type.setAllowCopy(true);
            type.setAllowPaste(true);
            type.setAllowProperties(true);
            type.setIconNumber(Icons.STRUCT_ELEM);
            type.addAllowedSubordinateType(runtime.getType(MAP_ELEM));
            type.addAllowedSubordinateType(runtime.getType(EXPR));
            type.addAllowedSubordinateType(runtime.getType(EXPR_MAP_ELEM_REF));

            // Drag sources accepted on a map element: other map elements, expressions, and both
            // kinds of function.
            type.addDragType(runtime.getType(MAP_ELEM));
            type.addDragType(runtime.getType(EXPR));
            type.addDragType(runtime.getType(FUNC));
            type.addDragType(runtime.getType(FUNC_USER));

            // The parent-maps folder accepts only map references. Dragging a MAP onto it is the
            // drag path for adding one.
            type = runtime.getType(MAP_REF_HEADER);
            type.setIsFolder(true);
            type.setNodeClass(MapRefHeaderNode.class);
            type.setCapCategory(11);
            type.setAllowPaste(true);
            type.setInitialNodeName(Messages.NodeTypes_InheritsFrom);
            type.setIconNumber(Icons.INHERITS_FOLDER);
            type.addAllowedSubordinateType(runtime.getType(MAP_REF));

            type.addDragType(runtime.getType(MAP));

            // A map reference can be deleted and has properties; its capability category, 11,
            // matches the map types.
            type = runtime.getType(MAP_REF);
            type.setNodeClass(MapRefNode.class);
            type.setCapCategory(11);
            type.setAllowDelete(true);
            type.setAllowProperties(true);
            type.setIconNumber(Icons.MAP_REF);

            // Built-in functions can be copied but not pasted. They are stored in the repository
            // without being main nodes, and they are loaded when selected.
            type = runtime.getType(FUNC);
            type.setNodeClass(FuncNodeImpl.class);
            type.setCapCategory(13);
            type.setAllowCopy(true);
            type.setAllowPaste(false);
            type.setIconNumber(Icons.FUNC);
            type.setExportClassName(true);
            type.setRepositoryType("Functions");
            type.setLoadNodeOnSelection(true);
            ntm.setNodeTypeForRepType("Functions", type);
            type.setStoredInRepository(true);

            // User functions are main nodes with their own editor and wizard, and they share the
            // "Functions" repository type with FUNC.
            type = runtime.getType(FUNC_USER);
            type.setNodeClass(UserFuncNodeImpl.class);
            type.setCapCategory(14);
            type.setOpenOnExpand(false);
            type.setAllowExportXml(true);
            type.setAllowOpen(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowCopy(true);
            type.setAllowPaste(true);
            type.setAllowDelete(true);
            type.setAllowProperties(true);
            type.setIconNumber(Icons.FUNC_USER);
            type.setNewIconNumber(Icons.FUNC_USER_NEW);
            type.setIconName(Messages.NodeTypes_UserFunc);
            type.setMainNode(true);
            type.setEditorId(USERFUNC_EDITORID);
            type.setNewWizardCommandId(ID_NEW_USERFUNC);
            type.setSearchObject(true);
            type.setRepositoryType("Functions");

            // The key "Functions" was already used for FUNC above. This call runs second, so
            // whatever the node type manager does with a repeated key sees FUNC_USER last.
            ntm.setNodeTypeForRepType("Functions", type);
            type.setStoredInRepository(true);

            // A user function body holds expressions, and expressions and functions may be dragged
            // onto it.
            type.addAllowedSubordinateType(runtime.getType(EXPR));

            type.addDragType(runtime.getType(EXPR));
            type.addDragType(runtime.getType(FUNC));
            type.addDragType(runtime.getType(FUNC_USER));

            // Function arguments can be copied and cut, but not pasted.
            type = runtime.getType(FUNC_ARG);
            type.setNodeClass(FuncArgNode.class);
            type.setCapCategory(13);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(false);
            type.setIconNumber(Icons.FUNC_ARG);

            // Namespace containers are main repository objects that open on expand and can be
            // exported to XML.
            type = runtime.getType(NAMESPACE_CONTAINER);
            type.setNodeClass(NamespaceContainerNodeImpl.class);
            type.setCapCategory(15);
            type.setOpenOnExpand(true);
            type.setAllowOpen(true);
            type.setAllowExportXml(true);

            type.setAllowDelete(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setIconNumber(Icons.NAMESPACE_CONTAINER);
            type.setNewIconNumber(Icons.NAMESPACE_CONTAINER_NEW);
            type.setMainNode(true);
            type.setEditorId(NAMESPACE_CONTAINER_EDITORID);
            type.setNewWizardCommandId(ID_NEW_NAMESPACECONTAINER);
            type.setSearchObject(true);
            type.setRepositoryType("Namespace Containers");
            ntm.setNodeTypeForRepType("Namespace Containers", type);

            type.setStoredInRepository(true);

            // The hidden root under which namespaces are created. It uses the same node class as
            // NAMESPACE and cannot be deleted, copied or cut.
            type = runtime.getType(NAMESPACE_ROOT);
            type.setInvisible(true);
            type.setNodeClass(NamespaceNode.class);
            type.setCapCategory(15);
            type.setAllowExportXml(false);

            type.setAllowDelete(false);
            type.setAllowCopy(false);
            type.setAllowCut(false);
            type.setAllowPaste(true);
            type.addCreateSubordinateType(runtime.getType(NAMESPACE));

            // With setAutoSetMainNode(true), namespaces get their main node set automatically, as
            // ELEM does.
            type = runtime.getType(NAMESPACE);
            type.setNodeClass(NamespaceNode.class);
            type.setCapCategory(15);
            type.setHasMainNode(true);
            type.setAutoSetMainNode(true);
            type.setAllowExportXml(false);

            type.setAllowDelete(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowProperties(true);
            type.setIconNumber(Icons.NAMESPACE);

            // Reports are main repository objects with direct import and no editor ID. Unlike the
            // other repository types in this constructor, setStoredInRepository is not called for
            // them.
            type = runtime.getType(REPORT);
            type.setNodeClass(ReportNodeImpl.class);
            type.setCapCategory(20);
            type.setExportClassName(false);
            type.setOpenOnExpand(false);
            type.setAllowOpen(true);
            type.setAllowExportCsv(false);
            type.setAllowExportXml(false);
            type.setAllowDelete(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowProperties(true);
            type.setAllowReports(false);
            type.setIconNumber(Icons.FILE);
            type.setNewIconNumber(Icons.FILE);
            type.setMainNode(true);
            type.setSearchObject(true);
            type.setRepositoryType("Reports");
            type.setDirectImport(true);
            ntm.setNodeTypeForRepType("Reports", type);

            // Test cases

            type = runtime.getType(TEST_CASE_ROOT);
            // The invisible root shares TestCaseNodeImpl with TEST_CASE. Its children must be
            // unique and are kept in order.
            type.setInvisible(true);
            type.setNodeClass(TestCaseNodeImpl.class);
            type.setCapCategory(18);
            type.setAllowExportXml(false);
            type.setAllowDelete(false);
            type.setAllowCopy(false);
            type.setAllowCut(false);
            type.setAllowPaste(true);
            type.setChildrenMustBeUnique(true);
            type.setChildrenOrdered(true);
            type.addCreateSubordinateType(runtime.getType(TEST_CASE));

            type = runtime.getType(TEST_CASE);
            type.setNodeClass(TestCaseNodeImpl.class);
            type.setCapCategory(18);
            type.setHasMainNode(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowDelete(true);
            type.setAllowProperties(true);
            // Every new test case is created with an input-values header and an output-values
            // header.
            type.addAutoAddType(runtime.getType(TEST_CASE_INPUT_VALUE_HEADER));
            type.addAutoAddType(runtime.getType(TEST_CASE_OUTPUT_VALUE_HEADER));
            type.setIconNumber(Icons.TEST_CASE);

            type = runtime.getType(TEST_CASE_INPUT_VALUE_HEADER);
            // Both value headers use the same folder node class and create only TEST_CASE_VALUE
            // children. They differ only in icon and initial name.
            type.setNodeClass(ParentIsMainNodeImpl.class);
            type.setCapCategory(18);
            type.setIconNumber(Icons.TEST_CASE_INPUT_VALUE);
            type.setInitialNodeName(Messages.NodeTypes_InputValues);
            type.setAllowPaste(true);
            type.addCreateSubordinateType(runtime.getType(TEST_CASE_VALUE));

            type = runtime.getType(TEST_CASE_OUTPUT_VALUE_HEADER);
            type.setNodeClass(ParentIsMainNodeImpl.class);
            type.setCapCategory(18);
            type.setIconNumber(Icons.TEST_CASE_OUTPUT_VALUE);
            type.setInitialNodeName(Messages.NodeTypes_OutputValues);
            type.setAllowPaste(true);
            type.addCreateSubordinateType(runtime.getType(TEST_CASE_VALUE));

            // Test case values have no capability category set. Adding one asks for its properties
            // first.
            type = runtime.getType(TEST_CASE_VALUE);
            type.setNodeClass(TestCaseValueNodeImpl.class);
            type.setAllowDelete(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowProperties(true);
            type.setAskPropertiesOnAdd(true);

            type = runtime.getType(ELEM);
            // Elements nest through the create list. Expressions and element references are also
            // allowed under them.
            type.setNodeClass(ElemNode.class);
            type.setCapCategory(10);
            type.setHasMainNode(true);
            type.setAutoSetMainNode(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowReports(true);
            type.setAllowDelete(true);
            type.setAllowProperties(true);

            // Deleted element nodes are retained, and object compression is enabled for this type
            // only.
            type.setRetainDeletedNodes(true);
            type.setAllowObjectCompression(true);

            type.addCreateSubordinateType(runtime.getType(ELEM));
            type.addAllowedSubordinateType(runtime.getType(EXPR));
            type.addAllowedSubordinateType(runtime.getType(EXPR_ELEM_REF));

            // A structure, an expression, or either kind of function may be dropped onto an
            // element.
            type.addDragType(runtime.getType(STRUCT));
            type.addDragType(runtime.getType(EXPR));
            type.addDragType(runtime.getType(FUNC));
            type.addDragType(runtime.getType(FUNC_USER));

            type.setIconNumber(Icons.STRUCT_ELEM);

            // An expression accepts each of the four other expression kinds plus nested
            // expressions, which lets expression trees grow to any depth.
            type = runtime.getType(EXPR);
            type.setNodeClass(ExprNode.class);
            type.setCapCategory(23);
            type.setHasMainNode(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowDelete(true);
            type.setAllowProperties(true);
            type.setIconNumber(Icons.EXPR);

            type.addAllowedSubordinateType(runtime.getType(EXPR));
            type.addAllowedSubordinateType(runtime.getType(EXPR_MAP_ELEM_REF));
            type.addAllowedSubordinateType(runtime.getType(EXPR_ELEM_REF));
            type.addAllowedSubordinateType(runtime.getType(EXPR_FUNC_ARG));
            type.addAllowedSubordinateType(runtime.getType(EXPR_ITER_FUNC_ARG));

            type.addDragType(runtime.getType(MAP_ELEM));
            type.addDragType(runtime.getType(ELEM));
            type.addDragType(runtime.getType(FUNC));
            type.addDragType(runtime.getType(FUNC_USER));

            // Map-element references and element references are set up the same way. Each accepts
            // expressions and iterator function arguments.
            type = runtime.getType(EXPR_MAP_ELEM_REF);
            type.setNodeClass(ExprMapElemRefNode.class);
            type.setCapCategory(23);
            type.setHasMainNode(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowDelete(true);
            type.setAllowProperties(true);
            type.addAllowedSubordinateType(runtime.getType(EXPR));
            type.addAllowedSubordinateType(runtime.getType(EXPR_ITER_FUNC_ARG));

            type.addDragType(runtime.getType(FUNC));
            type.addDragType(runtime.getType(FUNC_USER));

            type = runtime.getType(EXPR_ELEM_REF);
            type.setNodeClass(ExprElemRefNode.class);
            type.setCapCategory(23);
            type.setHasMainNode(true);
            type.setAllowCopy(true);
            type.setAllowCut(true);
            type.setAllowPaste(true);
            type.setAllowDelete(true);
            type.setAllowProperties(true);
            type.addAllowedSubordinateType(runtime.getType(EXPR));
            type.addAllowedSubordinateType(runtime.getType(EXPR_ITER_FUNC_ARG));

            type.addDragType(runtime.getType(FUNC));
            type.addDragType(runtime.getType(FUNC_USER));

            // Function argument slots allow paste but not copy, cut or delete. They accept every
            // expression kind except their own type.
            type = runtime.getType(EXPR_FUNC_ARG);
            type.setNodeClass(ExprFuncArgNode.class);
            type.setCapCategory(23);
            type.setHasMainNode(true);
            type.setAllowPaste(true);
            type.setIconNumber(Icons.EXPR_FUNC_ARG);

            type.addAllowedSubordinateType(runtime.getType(EXPR));
            type.addAllowedSubordinateType(runtime.getType(EXPR_MAP_ELEM_REF));
            type.addAllowedSubordinateType(runtime.getType(EXPR_ITER_FUNC_ARG));
            type.addAllowedSubordinateType(runtime.getType(EXPR_ELEM_REF));

            type.addDragType(runtime.getType(MAP_ELEM));
            type.addDragType(runtime.getType(ELEM));
            type.addDragType(runtime.getType(FUNC));
            type.addDragType(runtime.getType(FUNC_USER));

            // Iterator arguments allow cut, copy and paste but not delete. Unlike plain argument
            // slots, they cannot hold another iterator argument.
            type = runtime.getType(EXPR_ITER_FUNC_ARG);
            type.setNodeClass(ExprIterFuncArgNode.class);
            type.setCapCategory(23);
            type.setHasMainNode(true);
            type.setAllowCut(true);
            type.setAllowCopy(true);
            type.setAllowPaste(true);

            type.setIconNumber(Icons.EXPR_FUNC_ARG);

            type.addAllowedSubordinateType(runtime.getType(EXPR));
            type.addAllowedSubordinateType(runtime.getType(EXPR_MAP_ELEM_REF));
            type.addAllowedSubordinateType(runtime.getType(EXPR_ELEM_REF));

            type.addDragType(runtime.getType(MAP_ELEM));
            type.addDragType(runtime.getType(ELEM));
            type.addDragType(runtime.getType(FUNC));
            type.addDragType(runtime.getType(FUNC_USER));

            // ----------------- Code Generation ----------------------

            CodeGenFactory cgFactory = runtime.getCodeGenFactory();

            // Each of the fifteen code generation types gets the same factory object from the
            // runtime and an interface instead of a concrete node class.
            type = runtime.getType(CODEGEN_BASE);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenBaseNode.class);

            type = runtime.getType(CODEGEN_MAPELEM);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenMapElemNode.class);

            type = runtime.getType(CODEGEN_COUNT);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenCountNode.class);

            type = runtime.getType(CODEGEN_VALUE);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenValueNode.class);

            type = runtime.getType(CODEGEN_IO);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenIoNode.class);

            type = runtime.getType(CODEGEN_ITER);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenIterNode.class);

            type = runtime.getType(CODEGEN_OPTIONAL);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenOptionalNode.class);

            type = runtime.getType(CODEGEN_NULL);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenNullNode.class);

            type = runtime.getType(CODEGEN_VALIDATE);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenValidateNode.class);

            type = runtime.getType(CODEGEN_IFOCCURS);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenIfOccursNode.class);

            type = runtime.getType(CODEGEN_CHOICE);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenChoiceNode.class);

            type = runtime.getType(CODEGEN_PREAMBLE);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenPreambleNode.class);

            type = runtime.getType(CODEGEN_CONTEXT_STACK_MANAGER);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenContextStackManager.class);

            // The last two code generation types follow the same factory-and-interface pattern as
            // the rest.
            type = runtime.getType(CODEGEN_GEN_EXPR);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenGenExpr.class);

            type = runtime.getType(CODEGEN_CONTEXT);
            type.setFactory(cgFactory);
            type.setNodeInterface(CodeGenContext.class);

            // ----------------- Flat Rep ----------------------

            type = runtime.getType(DELIM_ELEM);
            // Delimited elements receive only a node class. The type has no icon, capability
            // category or edit actions in this constructor.
            type.setNodeClass(DelimitedElemNode.class);
        }
        catch (Exception ex)
        {
            // Should never happen
            Util.impossible("Error in initialization", ex);
        }
    }
}
