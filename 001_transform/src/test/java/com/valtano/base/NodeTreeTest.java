/*
 * Tests the element tree against a runtime engine that is only a dynamic proxy, so no workspace,
 * platform or editor is needed. makeRuntime answers the few calls the nodes make and returns zero
 * values for the rest. setUp builds a fresh structure for every test, with root holding a and b
 * and a holding c, and then clears the dirty flag. Most tests act on this small tree by paste,
 * delete, undo, compare, export and import or property setting. They then check the tree's shape,
 * the deleted flags, the parent links and the dirty flag.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.NodeTypes;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNodeImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tree rules the jobs rest on, through the structure and element nodes: children are found
 * by path and name, deleting takes a subtree out, invalid names are refused, paste copies (or
 * moves) a subtree and changes make the main node dirty.
 */
public class NodeTreeTest
{
    /**
     * Structure node that owns the tree; elem() ties every element to it, so getMainNode of any
     * element returns it.
     */
    private StructNodeImpl _struct;

    /**
     * Root element of _struct, set with setRootElem before any child is added.
     */
    private ElemNode       _root;

    /**
     * Child of _root that holds _c; most tests paste, move or delete this subtree.
     */
    private ElemNode       _a;

    /**
     * Leaf under _a, used to check that whole subtrees are copied, deleted and restored.
     */
    private ElemNode       _c;

    /**
     * A runtime without workspace or editor: node types come from a node type manager, GUI
     * updates are suppressed and every capability is present.
     */
    static RuntimeEngineInternal makeRuntime()
    {
        // One manager shared by the getNodeTypeManager and getType answers, so both resolve node
        // types against the same registry.
        final NodeTypeManager ntm = new NodeTypeManager();
        InvocationHandler h = (proxy, method, args) -> {
            // Calls answered by name come first; the Object methods are answered by identity, so
            // each proxy is a distinct object when compared or hashed.
            switch (method.getName())
            {
                case "getNodeTypeManager":
                    return ntm;
                case "getType":
                    return ntm.getType((Integer)args[0]);
                case "isSuppressGuiUpdate":
                case "hasCapability":
                    return Boolean.TRUE;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "test runtime";
                default:
                    // Falls through to the generic handling below, which covers the wait cursor
                    // and the zero return values.
                    break;
            }
            // Work the runtime would do behind a wait cursor is done right away
            if (method.getName().startsWith("showWaitCursorWhile") && args != null
                && args[0] instanceof Runnable)
            {
                ((Runnable)args[0]).run();
                return null;
            }
            // A proxy that returns null for a boolean, int or long result makes the caller fail
            // with NullPointerException on unboxing, so those three get false, 0 or 0L.
            Class<?> rt = method.getReturnType();
            if (rt == boolean.class)
                return Boolean.FALSE;
            if (rt == int.class)
                return 0;
            if (rt == long.class)
                return 0L;
            return null;
        };
        RuntimeEngineInternal runtime = (RuntimeEngineInternal)Proxy.newProxyInstance(
            NodeTreeTest.class.getClassLoader(), new Class<?>[] { RuntimeEngineInternal.class }, h);
        // The NodeTypes object is built for its effect on the runtime; its reference is not kept.
        new NodeTypes(runtime);
        return runtime;
    }

    /**
     * Creates an element of the ELEM type, names it, ties it to _struct and, when a parent is
     * given, inserts it there; setUp inserts a before b, and deleteInACompositeIsUndone expects a
     * back at index 0.
     */
    private ElemNode elem(String name, ElemNode parent)
    {
        ElemNode e = (ElemNode)_struct.getRuntime().getType(NodeTypeNumbers.ELEM).createNode();
        // The name is checked here, before the insert (see invalidNameIsRefusedAndTheNameKept).
        e.setName(name);
        e.setStructNode(_struct);
        if (parent != null)
            e.nodeInsert(parent, null, -1);
        return e;
    }

    @BeforeEach
    void setUp()
    {
        RuntimeEngineInternal runtime = makeRuntime();
        // The STRUCT type comes from the proxy's getType, which asks the shared node type manager.
        _struct = (StructNodeImpl)runtime.getType(NodeTypeNumbers.STRUCT).createNode();
        _root = elem("root", null);
        _struct.setRootElem(_root);
        _a = elem("a", _root);
        elem("b", _root);
        _c = elem("c", _a);
        // Building the tree may have marked the structure dirty; clearing the flag lets the dirty
        // checks see only the test's own changes.
        _struct.setDirty(false);
    }

    @Test
    void childrenAreFoundByPathAndNamedByTheirPath()
    {
        // An absolute path starts with the root's own name; a relative path starts at the root's
        // children.
        assertSame(_c, _root.findChildByPath("/root/a/c"));
        assertSame(_c, _root.findChildByPath("a/c"));
        assertNull(_root.findChildByPath("a/x"));
        assertEquals("/root/a/c", _c.getPathToRoot());
        assertSame(_struct, _c.getMainNode());
    }

    @Test
    void deleteTakesTheSubtreeOut()
    {
        // Deleting a also marks c as deleted and unlinks a from root; b stays as root's only
        // child.
        _a.nodeDelete();

        assertEquals(1, _root.getChildCount());
        assertNull(_root.findChildByName("a"));
        assertTrue(_a.isDeleted());
        assertTrue(_c.isDeleted());
        assertNull(_a.getParentBaseNode());
    }

    @Test
    void invalidNameIsRefusedAndTheNameKept()
    {
        // A name starting with a digit is refused with reason ILLEGAL_START, and the element keeps
        // its old name.
        InvalidNameException ex = assertThrows(InvalidNameException.class,
            () -> _a.setName("1a"));

        assertEquals(InvalidNameException.ILLEGAL_START, ex.getReason());
        assertEquals("a", _a.getName());
    }

    @Test
    void pasteCopiesTheSubtree()
    {
        ElemNode b = (ElemNode)_root.findChildByName("b");

        // With transfer value 1 the source is copied and stays in place (compare TRANSFER_MOVE in
        // pasteAsMoveRemovesTheSource); the last argument names the copy a2.
        b.doPaste(null, _a, 1, -1, "a2");

        BaseNode copy = b.findChildByName("a2");
        assertNotSame(_a, copy);
        assertEquals("c", copy.getChildAt(0).getName());
        assertSame(_a, _root.findChildByName("a"));
        assertFalse(_a.isDeleted());
    }

    @Test
    void pasteInACompositeIsUndone() throws Exception
    {
        ElemNode b = (ElemNode)_root.findChildByName("b");
        TreeActionComposite cAction = new TreeActionComposite("paste", null);
        // The extra argument records the paste in the composite so that undo can reverse it; the
        // null name keeps the copy's name a.
        b.doPaste(null, _a, 1, -1, null, cAction);
        BaseNode copy = b.findChildByName("a");

        cAction.undo(null, null);

        // b had no children before the paste, so an undone paste leaves it empty and marks the
        // copy deleted.
        assertEquals(0, b.getChildCount());
        assertTrue(copy.isDeleted());
    }

    @Test
    void pasteAsMoveRemovesTheSource()
    {
        ElemNode b = (ElemNode)_root.findChildByName("b");
        final List<BaseNode> removed = new ArrayList<BaseNode>();
        // The listener on root collects the children reported as removed, so the test can see that
        // the move removes a.
        _root.setListener(new IDeltaListener()
        {
            public void add(BaseNode parent, BaseNode child)
            {
            }

            public void remove(BaseNode parent, BaseNode child)
            {
                removed.add(child);
            }

            public void refresh(BaseNode node)
            {
            }
        });

        b.doPaste(null, _a, BaseNodeImpl.TRANSFER_MOVE, -1, null);

        assertEquals("c", b.findChildByPath("a/c").getName());
        assertNull(_root.findChildByName("a"));
        assertTrue(_a.isDeleted());
        assertTrue(removed.contains(_a));
    }

    @Test
    void pasteIntoItsOwnSubtreeIsRefused()
    {
        // Pasting a into c, which lies inside a, is refused with PasteException and leaves c under
        // a.
        assertThrows(PasteException.class, () -> _c.doPaste(null, _a, 1, -1, null));
        assertSame(_a, _c.getParentBaseNode());
    }

    @Test
    void deleteInACompositeIsUndone() throws Exception
    {
        TreeActionComposite cAction = new TreeActionComposite("delete", null);
        // The delete is recorded in the composite; undo puts a back at its old index with c still
        // under it.
        _a.uiDelete(cAction);
        assertNull(_root.findChildByName("a"));

        cAction.undo(null, null);

        assertSame(_a, _root.getChildAt(0));
        assertFalse(_a.isDeleted());
        assertSame(_c, _a.findChildByName("c"));
    }

    @Test
    void compareMakesTheMissingDerivedNodesInOrigOrder()
    {
        BaseTypeNode headerType = _struct.getRuntime().getType(NodeTypeNumbers.REP_HEADER);
        // orig has two children and derived has two, one of them of the same type as in orig;
        // derived hangs under a separate node, so it belongs to another tree.
        BaseNode orig = headerType.createNode(_struct, null);
        headerType.findType(172).createNode(orig, null);
        headerType.findType(177).createNode(orig, null);
        BaseNode other = headerType.findType(150).createNode();
        BaseNode derived = headerType.createNode(other, null);
        headerType.findType(177).createNode(derived, null);
        headerType.findType(173).createNode(derived, null);

        // An anonymous subclass with no overrides, used as a plain compare context.
        new CompareTreesContext()
        {
        }.compareSubTree(orig, derived);

        // The orig-only child is created in derived as a new node rather than moved from orig, so
        // derived ends with three children.
        assertEquals(3, derived.getChildCount());
        assertEquals("XML", derived.getChildAt(0).getName());
        assertEquals("JSON", derived.getChildAt(1).getName());
        assertEquals("Flat", derived.getChildAt(2).getName());
        assertNotSame(orig.getChildAt(0), derived.getChildAt(0));
    }

    @Test
    void exportAndImportKeepTheTree() throws Exception
    {
        _c.setDescription("leaf");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A second ImportExportXml reads the bytes back, so nothing is shared with the exporter
        // but the runtime.
        new ImportExportXml(_struct.getRuntime(), null).exportMainNode(_root, bos);

        BaseNode back = (BaseNode)new ImportExportXml(_struct.getRuntime(), null).importMainNode(
            new ByteArrayInputStream(bos.toByteArray()), null);

        assertEquals("root", back.getName());
        assertEquals(2, back.getChildCount());
        BaseNode c = back.findChildByPath("a/c");
        assertEquals("leaf", c.getDescription());
        // Parent links are rebuilt on import: c's grandparent is the imported root.
        assertSame(back, c.getParentBaseNode().getParentBaseNode());
    }

    @Test
    void propertySetFromStringGetsThePropertyType()
    {
        // The value comes in as the string "2" and is stored as the property's type, Integer 2;
        // the change also marks the structure dirty.
        _c.setProperty("occurMinTimes", "2");

        assertEquals(2, _c.getOccurMinTimes());
        assertEquals(Integer.valueOf(2), _c.getProperty("occurMinTimes"));
        assertTrue(_struct.isDirty());
    }

    @Test
    void changeMarksTheMainNodeDirtyUnlessSuppressed()
    {
        // Changes made between start and end leave the dirty flag alone; the value that start
        // returns is given back to end.
        boolean prev = _struct.startIgnoreSetDirty();
        _c.setDescription("first");
        _struct.endIgnoreSetDirty(prev);
        assertFalse(_struct.isDirty());

        // Once suppression has ended, the next change marks the structure dirty.
        _c.setDescription("second");
        assertTrue(_struct.isDirty());
    }
}
