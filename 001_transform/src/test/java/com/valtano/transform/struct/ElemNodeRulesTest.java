/*
 * Tests rules of ElemNode: which characters an element name may hold, which data format list a
 * data type selects, the nesting of conditional validation, how adding a child changes its parent,
 * and how a derived node merges a change from its original. It also tests the size range
 * StructRecordSizeCalculator derives for a record. Nodes are built on ELEM_TYPE, whose runtime is
 * a dynamic proxy, so no real application runtime is needed.
 */
package com.valtano.transform.struct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.InvalidNameException;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.Types;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class ElemNodeRulesTest
{
    /**
     * Elements of a type whose runtime answers every call with the default value (no editor, no
     * suppressed GUI updates).
     */
    private static final BaseTypeNode ELEM_TYPE = new BaseTypeNode((AppRuntime)Proxy.newProxyInstance(
        ElemNodeRulesTest.class.getClassLoader(), new Class[] { AppRuntime.class },
        (proxy, method, args) -> {
            // A proxy must return a primitive default for a primitive return type, because a null
            // there throws NullPointerException on unboxing; every other return type gets null.
            Class<?> r = method.getReturnType();
            if (r == boolean.class)
                return false;
            if (r == int.class)
                return 0;
            if (r == long.class)
                return 0L;
            return null;
        }), 167, "Element");

    /**
     * Builds a named element with a maximum occurrence count; the tests below pass -1 as well as
     * positive counts.
     */
    private static ElemNode elem(String name, int occurMax)
    {
        ElemNode e = new ElemNode(ELEM_TYPE);
        e.setName(name);
        e.setOccurMaxTimes(occurMax);
        return e;
    }

    @Test
    public void namesMayUseDigitsDashAndDotAfterTheFirstCharacter()
    {
        // Both calls must finish without throwing: digits, '-' and '.' after the first character
        // are accepted, and so are '_' and ':' as the first.
        ElemNode.checkNameCharsStatic("a-1.b");
        ElemNode.checkNameCharsStatic("_x:y");
    }

    @Test
    public void nameMustStartWithLetterColonOrUnderscore()
    {
        InvalidNameException ex = assertThrows(InvalidNameException.class,
            () -> ElemNode.checkNameCharsStatic("1a"));
        assertEquals(InvalidNameException.ILLEGAL_START, ex.getReason());
    }

    @Test
    public void illegalCharacterInsideNameIsRejectedAndFixable()
    {
        InvalidNameException ex = assertThrows(InvalidNameException.class,
            () -> ElemNode.checkNameCharsStatic("a b"));
        assertEquals(InvalidNameException.ILLEGAL_CHARACTER, ex.getReason());
        // The fix replaces the illegal space with '_' and keeps every other character.
        assertEquals("a_b", ElemNode.checkAndFixNameCharsStatic("a b"));
    }

    @Test
    public void dataFormatsFollowTheDataType()
    {
        // assertSame shows that the method returns shared arrays; 31 selects the date formats and
        // 99 falls back to the default list.
        assertSame(ElemNode.DF_TYPES_DATE, ElemNode.getDataFormatValues(31));
        assertSame(ElemNode.DF_TYPES_DEFAULT, ElemNode.getDataFormatValues(99));
    }

    @Test
    public void conditionalValidateIgnoreNests()
    {
        // The ignore state is counted, not a single flag: after two starts, two ends are needed
        // before isCondValidateIgnore turns false. It is static, so an unbalanced start would
        // carry into other tests.
        ElemNode.startCondValidateIgnore();
        ElemNode.startCondValidateIgnore();
        ElemNode.endCondValidateIgnore();
        assertTrue(ElemNode.isCondValidateIgnore());
        ElemNode.endCondValidateIgnore();
        assertFalse(ElemNode.isCondValidateIgnore());
    }

    @Test
    public void childElementTurnsParentIntoGroup()
    {
        ElemNode parent = new ElemNode(ELEM_TYPE);
        parent.setDataType(Types.STRING);
        ElemNode child = new ElemNode(ELEM_TYPE);
        child.setName("c");

        // A child named 'c' makes the parent a group (1) and resets its data type to 0, clearing
        // the STRING type set above.
        ElemNode.updateParentGroupAndDataType(parent, child);

        assertEquals(1, parent.getGroupType());
        assertEquals(0, parent.getDataType());
    }

    @Test
    public void attributesHeaderLeavesParentAlone()
    {
        ElemNode parent = new ElemNode(ELEM_TYPE);
        parent.setDataType(Types.STRING);
        ElemNode child = new ElemNode(ELEM_TYPE);
        child.setName("Attributes");

        // A child named 'Attributes' changes neither value: the group type stays 0 and the data
        // type keeps the value STRING gave it.
        ElemNode.updateParentGroupAndDataType(parent, child);

        assertEquals(0, parent.getGroupType());
        assertEquals(2, parent.getDataType());
    }

    @Test
    public void derivedTakesInheritedChangeWhenItDidNotChangeTheValue()
    {
        ElemNode ancestor = elem("a", 1);
        ElemNode orig = elem("a", -1);
        ElemNode derived = elem("a", 1);

        // Three-way merge of occurMaxTimes with ancestor 1, orig -1 and derived 1. Derived still
        // equals the ancestor, so it takes the change from orig and becomes -1; the ancestor is
        // set to -1 as well.
        derived.checkAndSetFromOrig(orig, ancestor, new TransformCompareTreesContext());

        assertEquals(-1, derived.getOccurMaxTimes());
        assertEquals(-1, ancestor.getOccurMaxTimes());
    }

    @Test
    public void derivedKeepsItsOwnChangeOverInheritedChange()
    {
        ElemNode ancestor = elem("a", 1);
        ElemNode orig = elem("a", -1);
        ElemNode derived = elem("a", 5);

        // Derived holds 5, not the ancestor's 1, so its own change wins over the inherited -1.
        derived.checkAndSetFromOrig(orig, ancestor, new TransformCompareTreesContext());

        assertEquals(5, derived.getOccurMaxTimes());
    }

    @Test
    public void allGroupOfRequiredChildrenHasTheirSizesAsMinimum()
    {
        ElemNode rec = elem("r", 1);
        // Group type 3, with two required children (minimum occurrence 1), each sized 2 to 4.
        rec.setGroupType(3);
        for (String name : new String[] { "a", "b" })
        {
            ElemNode c = elem(name, 1);
            c.setOccurMinTimes(1);
            c.setMinSize(2);
            c.setMaxSize(4);
            rec.add(c);
        }
        // The proxy answers every StructNode method with rec, so whatever the calculator asks of
        // the struct yields the record.
        StructNode s = (StructNode)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { StructNode.class }, (proxy, method, args) -> rec);

        StructRecordSizeCalculator calc = new StructRecordSizeCalculator(s);

        // The minimum is the sum of the children's minimum sizes, 2+2=4, and the maximum the sum
        // of their maximum sizes, 4+4=8.
        assertEquals(4, calc.getMin());
        assertEquals(8, calc.getMax());
    }
}
