package org.talend.transform.runtime.api;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Connects the message inputs and outputs of a map to a messaging system. The application running
 * the map sets it on the MapExecutionContext.
 */
public interface MessageAdaptor
{
    /**
     * Reads a message for a message input of the map.
     * 
     * @param ec the execution context of the run
     * @param sourceClass the kind of source the caller needs (for example StreamSource)
     * @param messageCount how many messages are read for this input
     * @param endpoint where to read from; it is up to the adaptor to interpret it, even if empty
     * @param properties the properties set on the input, may be null
     * @return the source of the message, an instance of sourceClass
     */
    public Source readMessage(MapExecutionContext ec,
        Class<? extends Source> sourceClass, int messageCount, String endpoint,
        Map<String, Object> properties);

    /**
     * Starts a message for a message output of the map.
     * 
     * @param ec the execution context of the run
     * @param resultClass the kind of result the caller needs (for example StreamResult)
     * @param messageCount how many messages are written for this output
     * @param endpoint where to write to
     * @param hasMessageProperties true if the properties will be given later through
     *          writeMessageProperties
     * @param properties the properties of the message, null when hasMessageProperties is true
     * @return the result the message is written to, an instance of resultClass
     */
    public Result writeMessageStart(MapExecutionContext ec,
        Class<? extends Result> resultClass, int messageCount, String endpoint,
        boolean hasMessageProperties, Map<String, Object> properties);

    /**
     * Gives the properties of the message being written, computed by the map.
     */
    public void writeMessageProperties(MapExecutionContext ec,
        Map<String, Object> properties);

    /**
     * Ends the message written to the result returned by writeMessageStart.
     */
    public void writeMessageFinish(MapExecutionContext ec, Result result,
        String endpoint, Map<String, Object> properties);
}
