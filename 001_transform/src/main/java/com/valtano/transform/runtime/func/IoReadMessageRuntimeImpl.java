package com.valtano.transform.runtime.func;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.EmitPropsFilter;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.utillog.Log;

import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.MessageAdaptor;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

public class IoReadMessageRuntimeImpl
    extends IoReadRuntimeImpl
    implements IoReadRuntime, Cloneable
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Message properties are kept per execution in the read-message context, not in this field.
     */
    protected Properties _properties;

    /**
     * Set by the message-properties runtime of a child element; while null, no properties filter
     * is installed.
     */
    protected MapElemNode _emitPropsElem;

    public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec)
    {
        return new IoReadMessageRuntimeExecutionContextImpl();
    }

    public XMLReader createReader(MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime, ContentHandler mapReader)
    {
        // Make sure we have a place to put the message properties
        IoReadMessageRuntimeExecutionContextImpl rmec = (IoReadMessageRuntimeExecutionContextImpl)ec
            .getIoRuntimeExecutionContext(this);

        // Properties need to be set whether we use them or not
        rmec.setProperties(new HashMap());

        // The properties map must exist before the base reader is built, because the adaptor fills
        // it while the source is created.
        XMLReader reader = super.createReader(ec, mapRuntime, mapReader);

        // Emit the message properties through a filter in front of the
        // content handler
        if (reader != null && _emitPropsElem != null)
        {
            // Install the emitPropsFilter
            EmitPropsFilter epf = new EmitPropsFilter(ec, rmec.getProperties(),
                _emitPropsElem);
            // The filter sits in front of whatever handler the base reader installed, including
            // any nested lookup filter, so properties are emitted first.
            epf.setContentHandler(reader.getContentHandler());
            reader.setContentHandler(epf);

            if (_log.isDebugEnabled())
                _log.debug("createReader: EmitPropsFilter installed");
        }

        return reader;
    }

    protected Source createSource(MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime, IoRuntimeExecutionContext ioEc)
    {
        // A test run with a source of its own skips the adaptor entirely.
        Source source = super.createSource(ec, mapRuntime, ioEc);

        // A test run uses the source as it is
        if (source != null && ec.isTestRun())
            return source;

        // Get the adaptor to use for the message
        MessageAdaptor ma = ec.getMessageAdaptor();
        // Without an adaptor there is nothing to read from, so a status item is recorded and null
        // stops the reader setup.
        if (ma == null)
        {
            ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 331);
            return null;
        }

        // Otherwise, we read it from the adaptor
        IoReadMessageRuntimeExecutionContextImpl rmec = (IoReadMessageRuntimeExecutionContextImpl)ec
            .getIoRuntimeExecutionContext(this);

        // The adaptor returns a StreamSource here; any other type makes this cast fail.
        StreamSource ss = (StreamSource)ma.readMessage(ec, StreamSource.class,
            1,
            // Even if the endpoint is empty, it's up to the adaptor to interpret
            // this
            getEndpoint(), rmec.getProperties());
        return ss;
    }

    void setEmitPropsElem(MapElemNode elem)
    {
        _emitPropsElem = elem;
    }
}
