package com.valtano.transform.testsuite;

import com.valtano.base.BaseNode;
import com.valtano.transform.map.MapElemNode;

/**
 * One value of a test case: the map element it is the value of, and the value.
 */
public interface TestCaseValueNode extends BaseNode
{
    /**
     * The element of the map this value belongs to; the value itself is kept as text in getValue.
     */
    public MapElemNode getElem();

    /**
     * Replaces only the element; setFrom takes the element and the value together.
     */
    public void setElem(MapElemNode newPath);

    public String getValue();

    public void setValue(String newValue);

    /**
     * Takes the element and value of the other node.
     */
    public void setFrom(TestCaseValueNode otherValueNode);

    /**
     * @return true for an input value, false for an output value
     */
    public boolean isInput();

    /**
     * @return true if the value of the last run matched this (expected) value
     */
    public boolean isMatched();

    /**
     * Holds the result of comparing the last run with this expected value until it is set again.
     */
    public void setMatched(boolean matched);
}
