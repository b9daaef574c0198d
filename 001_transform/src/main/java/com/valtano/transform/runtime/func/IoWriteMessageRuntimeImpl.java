package com.valtano.transform.runtime.func;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.utillog.Log;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.MessageAdaptor;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This is the data that is needed at runtime for all of the write message related io
 * functions.
 */

public class IoWriteMessageRuntimeImpl extends IoWriteRuntimeImpl
{
    private static final Log _log = LoggerSupport.makeLogger();

    // A map of all of the property names/values defined by writeDestinationProperties
    protected Map<String, Object> _properties;

    // If the input map has a messageProperties() function, then these have to go
    // elsewhere.
    protected boolean _containsMessagePropertiesFunction;

    // Whether or not to pass through the output context properties as
    // output message message properties
    private boolean _writeContextProperties;

    /**
     * Each call returns a new context, which holds the dynamic properties for one message.
     */
    @Override
    public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec)
    {
        return new IoWriteMessageRuntimeExecutionContextImpl();
    }

    public Map<String, Object> getProperties()
    {
        return _properties;
    }

    public void setProperties(Map<String, Object> props)
    {
        _properties = props;
    }

    public boolean isWriteContextProperties()
    {
        return _writeContextProperties;
    }

    public void setWriteContextProperties(boolean writeContextProperties)
    {
        _writeContextProperties = writeContextProperties;
    }

    public void setDynamicProperties(MapExecutionContextInternal ec,
                                     Map<String, Object> dynamicProperties)
    {
        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl)ec
            .getIoRuntimeExecutionContext(this);

        wmec.setDynamicProperties(dynamicProperties);
    }

    public Map<String, Object> getDynamicProperties(MapExecutionContextInternal ec)
    {
        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl)ec
            .getIoRuntimeExecutionContext(this);
        return wmec.getDynamicProperties();
    }

    // This is done so that we can find out whether message properties are present or not
    // when finish is called to properly call writeMessageStart()
    // Also notice if we will have message properties (i.e. if the user set the
    // properties explicitly (e.g. via writeDestinationProperties()) or if the input
    // contains an attempt to write those properties
    @Override
    public ContentHandler createContentHandler(MapExecutionContextInternal ec,
                                               MapOrStructRuntimeInternal mapRuntime,
                                               MapOutputContentHandler moCh,
                                               int ioExprInt,
                                               String url)
    {
        // Check to see which kind of function is reading from this
        // input
        IoRuntime ioRuntime = null;
        try {
            // The remembered node at the next expression index is the function reading this
            // output; the cast fails if that node is not a write runtime.
            ioRuntime = (IoWriteRuntime)mapRuntime.getRememberedNode(2,
                                                                     ioExprInt + 1);
        }
        catch (IndexOutOfBoundsException ex) {
            // If this is an otherwise block, it's not in the remember node map
        }

        // Clear out the context for this object. There may be however many of these
        // contained within each source call.
        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl)ec
            .getIoRuntimeExecutionContext(this);
        // Reset per message so properties from an earlier message are not carried over.
        wmec.setDynamicProperties(null);

        if (ioRuntime != null && ioRuntime instanceof IoWriteMessagePropsRuntimeImpl) {
            // Once set this flag is never cleared, so it stays true for later messages from this
            // runtime.
            _containsMessagePropertiesFunction = true;
        }

        // Unlike most io functions here the input data is actually passed through
        // so we have to pay attention to the start tag
        ContentHandler ch = super.createContentHandler(ec, mapRuntime, moCh, ioExprInt,
                                                       url);
        XMLFilterImpl newCh = new XMLFilterImpl() {

            private boolean _propsEmitted;

            @Override
            public void startElement(String uri,
                                     String localName,
                                     String qName,
                                     Attributes atts)
                throws SAXException
            {
                // If the input contains an attempt to write message properties AND
                // message properties were set (in addition to the ones defined in the
                // input) then this must be taken care of, we write here (after we see
                // the first tag)
                if (!_propsEmitted && _containsMessagePropertiesFunction && wmec.getDynamicProperties() != null) {
                    // This runs on every start element, but properties are sent only once
                    // per handler.
                    _propsEmitted = true;
                    emitMessageProperties(ec, mapRuntime);
                }
                super.startElement(uri, localName, qName, atts);
            }
        };

        newCh.setContentHandler(ch);

        return newCh;
    }

    protected void maybeAdaptorError(MapExecutionContextInternal ec)
    {
        // Don't give this error if it's a test run - always go where we're supposed to
        if(!ec.isTestRun()) {
            // Outside test runs a missing message adaptor is recorded as an error; in test runs it
            // is silent.
            ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 331);
        }
    }

    protected void addPropsToDynamic(MapExecutionContextInternal ec)
    {
        // Collect the statically defined properties (and optionally the
        // execution properties) into the dynamic properties of the context
        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl)ec
            .getIoRuntimeExecutionContext(this);
        if (wmec.getDynamicProperties() == null) {
            wmec.setDynamicProperties(new HashMap<String, Object>());
        }
        // Static properties overwrite dynamic ones with the same name, and context properties,
        // added last, overwrite both.
        if (_properties != null && _properties.size() > 0) {
            wmec.getDynamicProperties().putAll(_properties);
        }

        // Pass through from the context
        if (_writeContextProperties) {
            wmec.getDynamicProperties().putAll(ec.getExecutionProperties());
        }
    }

    @Override
    protected StreamResult selectWriter(MapExecutionContextInternal ec,
                                        MapOrStructRuntimeInternal mapRuntime,
                                        String url)
    {
        MessageAdaptor ma = ec.getMessageAdaptor();
        if (ma == null) {
            maybeAdaptorError(ec);
            return null;
        }

        // If we have the message properties function - we send those
        // as nulls and pass the real ones later.
        Map<String, Object> props = _properties;
        // With a properties function present, the properties are sent later by
        // emitMessageProperties, so the start call gets null.
        if (_containsMessagePropertiesFunction) {
            props = null;
        }
        else {
            addPropsToDynamic(ec);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("calling writeMessageStart: " + this + " hasMessageProps: "
                       + _containsMessagePropertiesFunction + " props: " + props);
        }
        Result res = ma.writeMessageStart(ec, StreamResult.class,
                                          1,
                                          getEndpoint(), _containsMessagePropertiesFunction, props);
        return (StreamResult)res;
    }

    /**
     * Adds the static and context properties to the collected ones and sends them all to the
     * adaptor.
     */
    void emitMessageProperties(MapExecutionContextInternal ec,
                               MapOrStructRuntimeInternal mapRuntime)
    {
        MessageAdaptor ma = ec.getMessageAdaptor();
        if (ma == null) {
            maybeAdaptorError(ec);
            return;
        }

        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl)ec
            .getIoRuntimeExecutionContext(this);

        // Pick up the current global message properties and send
        // them to the adaptor directly
        addPropsToDynamic(ec);

        if (_log.isDebugEnabled()) {
            _log.debug("calling writeMessageProperties: " + this + " props: "
                       + wmec.getDynamicProperties());
        }
        ma.writeMessageProperties(ec, wmec.getDynamicProperties());
    }

    @Override
    public void finishContentHandler(MapExecutionContextInternal ec,
                                     MapOrStructRuntimeInternal mapRuntime,
                                     ContentHandler ch)
    {
        // Get the result because it gets popped off after the
        // finishContentHandler
        StreamResult sr = ec.peekCurrentStreamResult();

        // Get rid of the stream result
        super.finishContentHandler(ec, mapRuntime, ch);

        MessageAdaptor ma = ec.getMessageAdaptor();
        if (ma == null) {
            maybeAdaptorError(ec);
            return;
        }

        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl)ec
            .getIoRuntimeExecutionContext(this);

        if (_log.isDebugEnabled()) {
            _log.debug("calling writeMessageFinish: " + this + " hasMessageProps: "
                       + _containsMessagePropertiesFunction + " props: "
                       + wmec.getDynamicProperties());
        }

        // Sends the dynamic properties again at finish, including any collected after the start.
        ma.writeMessageFinish(ec, sr, getEndpoint(), wmec.getDynamicProperties());
    }
}
