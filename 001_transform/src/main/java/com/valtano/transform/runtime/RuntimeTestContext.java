package com.valtano.transform.runtime;

import com.valtano.transform.map.MapElemNode;

import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;

/**
 * Set on the execution context when a map runs as a test (from a test case or the editor): it
 * sets up the filters of the test documents and shows the results of the maps it calls.
 */
public interface RuntimeTestContext
{
    /**
     * @return the type of the expected output document of the test
     */
    public int getOutputDocType();

    /**
     * @return true if the test runs without a person watching, so nothing is asked
     */
    public boolean isAutomatic();

    /**
     * @return true if the test only shows an element (its sample output) instead of checking a
     *         result
     */
    public boolean isShowElem();

    /**
     * @return how many characters of an input document the test reads, negative for all
     */
    public long getMaxInputCharacters();

    /**
     * Sets on the execution context the test suite filters of the input map element and the
     * output map element, either of which may be null.
     */
    public void setupTestSuiteFilters(MapElemNode inputMapElem,
        MapElemNode outputMapElem, MapExecutionContextInternal ec);

    /**
     * @return the test context for a map called by the map being tested
     */
    public RuntimeTestContext createCalledMapTestContext(MapExecutionContextInternal ec);

    /**
     * Makes the called map write all its output to a single stream.
     * 
     * @param outputStream the stream to write to, null to write to a new one
     * @return the result the called map writes to
     */
    public StreamResult executeSetupWriteToSingleStream(MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime, OutputStream outputStream);

    /**
     * Shows the output a called map wrote to the result from executeSetupWriteToSingleStream.
     */
    public void displayCalledMapResults(MapExecutionContextInternal ec, StreamResult result);
}
