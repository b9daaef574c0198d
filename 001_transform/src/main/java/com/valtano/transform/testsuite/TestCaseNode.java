package com.valtano.transform.testsuite;

import com.valtano.base.BaseNode;
import com.valtano.transform.map.MapElemNode;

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
}
