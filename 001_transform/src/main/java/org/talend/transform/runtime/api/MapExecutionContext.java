package org.talend.transform.runtime.api;

import java.io.File;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * What one execution of a map works on: its source and result, the inputs and outputs of named
 * map elements, execution properties and the status the execution reports to. A context is
 * obtained from RuntimeEngine.getMapExecutionContext() and is used for one run.
 */
public interface MapExecutionContext
{
    /**
     * @return the main input of the map, null if not set
     */
    public Source getSource();

    /**
     * Sets the main input of the map.
     */
    public void setSource(Source source);

    /**
     * @return the main output of the map, null if not set
     */
    public Result getResult();

    /**
     * Sets the main output of the map.
     */
    public void setResult(Result result);

    /**
     * Reads the input of the map element at the given path from the URL.
     */
    public void addInputUrl(String mapElemPath, String url);

    /**
     * Reads the input of the map element at the given path from the file.
     */
    public void addInputFile(String mapElemPath, File file);

    /**
     * Writes the output of the map element at the given path to the URL.
     */
    public void addOutputUrl(String mapElemPath, String url);

    /**
     * Writes the output of the map element at the given path to the file.
     */
    public void addOutputFile(String mapElemPath, File file);

    /**
     * @return the properties the map can read while it runs, may be null
     */
    public Map<String, Object> getExecutionProperties();

    /**
     * Replaces the whole map of properties; the map reads them while it runs, so they are set
     * before run.
     */
    public void setExecutionProperties(Map<String, Object> executionProperties);

    /**
     * @return the status this execution reports to
     */
    public ExecutionStatus getExecutionStatus();

    /**
     * @return the adaptor through which message inputs and outputs are read and written, may be
     *         null
     */
    public MessageAdaptor getMessageAdaptor();

    /**
     * Set by the application before running a map with message inputs or outputs; the adaptor then
     * gets this context in each read and write.
     */
    public void setMessageAdaptor(MessageAdaptor adaptor);
}
