package com.valtano.transform.testsuite;

import com.valtano.base.BaseNode;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemRef;
import com.valtano.transform.runtime.ExecutionStatusInternal;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * One test case of a map: the input values fed to the map, the output values expected from it and
 * the values the last run actually produced. The values sit under two headers, one for the input
 * and one for the output side.
 */
public interface TestCaseNode extends BaseNode
{
    /**
     * @return the map element the test case runs (the element the test is attached to)
     */
    public MapElemNode getExecuteElem();

    /**
     * Counterpart of getExecuteElem. It sets the element the test case runs, to which its input
     * and expected output values belong.
     */
    public void setExecuteElem(MapElemNode newExecuteElem);

    /**
     * @return the header of the input values, or of the expected output values
     */
    public BaseNode getValueHeader(boolean inputValues);

    /**
     * Records the values of the last run (TestCaseValueNodes), to be compared with the expected
     * ones.
     */
    public void setActualValues(List actualList);

    /**
     * @return the values of the last run
     */
    public List getActualValues();

    /**
     * Adds a value for the element to the input values, or to the expected output values.
     */
    public TestCaseValueNode addValue(MapElemNode elem, boolean input, String value,
        TreeActionComposite cAction);

    /**
     * Adds a copy of the value node to the input values, or to the expected output values.
     */
    public TestCaseValueNode addValueNode(TestCaseValueNode inputVal, boolean input,
        TreeActionComposite cAction);

    /**
     * Fills the test case from the values of a run: the input elements and values, and the output
     * values as the expected ones.
     */
    public void populateTestCase(LinkedHashSet<MapElemRef> inputElems, List inputValues,
        List outputValues, TreeActionComposite cAction);

    /**
     * Makes the values of the last run the expected output values.
     */
    public void acceptActualValues();

    /**
     * Compares the values of the last run with the expected ones.
     * 
     * @return the differences found
     */
    public ExecutionStatusInternal verifyResults();
}
