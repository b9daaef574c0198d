/*
 * Checks MergeDelegate's decisions for nodes present on one side only, with a compare context that
 * has no ancestor tree. An orig-only node gives true when a derived parent is given and false when
 * the parent is null. A derived-only node gives false.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.struct.ElemNode;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class MergeDelegateTest
{
    /**
     * An element type with number 167 and name "Element", built on a runtime proxy that returns
     * false, 0, 0L or null to every call.
     */
    private static final BaseTypeNode ELEM_TYPE = new BaseTypeNode((AppRuntime)Proxy.newProxyInstance(
        MergeDelegateTest.class.getClassLoader(), new Class[] { AppRuntime.class },
        (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r == boolean.class)
                return false;
            if (r == int.class)
                return 0;
            if (r == long.class)
                return 0L;
            return null;
        }), 167, "Element");

    @Test
    public void withoutAncestorOrigOnlyNodeIsAddedToDerivedParent()
    {
        ElemNode orig = new ElemNode(ELEM_TYPE);
        ElemNode derivedParent = new ElemNode(ELEM_TYPE);
        TransformCompareTreesContext context = new TransformCompareTreesContext();

        // The same orig node gives true with a parent and false with a null parent.
        assertTrue(MergeDelegate.origMissingDerived(orig, derivedParent, context));
        assertFalse(MergeDelegate.origMissingDerived(orig, null, context));
    }

    @Test
    public void withoutAncestorDerivedOnlyNodeIsKept()
    {
        ElemNode derived = new ElemNode(ELEM_TYPE);

        // A fresh context, so no ancestor is known for the derived node.
        assertFalse(MergeDelegate.derivedMissingOrig(derived, new TransformCompareTreesContext()));
    }
}
