package com.valtano.transform.runtime.func;

import com.valtano.base.LoggerSupport;
import com.valtano.base.PathUtils;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.DescriptionItemInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.HashMap;

import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This is the data that is needed at runtime for for the message properties io function.
 */

public class IoWriteMessagePropsRuntimeImpl extends IoWriteRuntimeImpl
{
    @SuppressWarnings("unused")
    private static final Log _log = LoggerSupport.makeLogger();

    // The parent runtime of this one - always IoWriteMessageRuntimeImpl
    protected IoWriteMessageRuntimeImpl _parentRuntime;

    /**
     * Returns a filter that collects Name/Value pairs into the parent message function's dynamic
     * properties; returns null and records an error when the parent is not a write message
     * runtime.
     */
    @Override
    public ContentHandler createContentHandler(final MapExecutionContextInternal ec,
                                               MapOrStructRuntimeInternal mapRuntime,
                                               MapOutputContentHandler moCh,
                                               int ioExprInt,
                                               String url)
    {
        // This forwards into the parent type of the output message function
        IoWriteRuntime rt = null;
        if(moCh != null) {
            // The parent is only known through the output content handler; without one the error
            // path below is taken.
            rt = moCh.getParentIoRuntime();
        }

        if (rt != null && rt instanceof IoWriteMessageRuntimeImpl) {
            _parentRuntime = (IoWriteMessageRuntimeImpl)rt;
            // This must be put into the execution context of the parent
            // so it can be found later when setting the headers - so
            // here we set it to be empty
            if (_parentRuntime.getDynamicProperties(ec) == null) {
                // Created only when absent, so properties from earlier property elements in the
                // same message are kept.
                _parentRuntime.setDynamicProperties(ec, new HashMap<String, Object>());
            }

            // Pick up any indexing (e.g. messageProperties[1])
            String propsElemName = PathUtils.getLastComponent(getMapElemName());
            // Strips any trailing index, so messageProperties[1] matches elements named
            // messageProperties.
            int bracketInd = propsElemName.lastIndexOf('[');
            if (bracketInd >= 0) {
                propsElemName = propsElemName.substring(0, bracketInd);
            }

            // This gets the props->propArray and returns
            // this basically installs a parser filter for this
            // expression alone to grab all of the property data.
            final String propsElemFixedName = propsElemName;
            ContentHandler ch = new XMLFilterImpl() {
                StringBuffer _buffer;

                String _name;

                String _value;

                @Override
                public void startElement(String uri,
                                         String localName,
                                         String qName,
                                         Attributes atts)
                    throws SAXException
                {
                    // This intercepts the start of each property
                    _buffer = new StringBuffer();

                    if (localName.equals(propsElemFixedName)) {
                        // When you start a new one make sure to clear it out
                        _value = null;
                        _name = null;
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName)
                    throws SAXException
                {
                    if (localName.equals(propsElemFixedName)) {
                        // When we finish it, we assume we have the right
                        // values
                        if (_value != null) {
                            _parentRuntime.getDynamicProperties(ec).put(_name, _value);
                        }
                    }
                    else if (localName.equals("Name")) {
                        _name = _buffer.toString();
                    }
                    else if (localName.equals("Value")) {
                        _value = _buffer.toString();
                    }
                    else {
                        // Any element other than the property wrapper, Name or Value is treated as
                        // a fault.
                        Util.impossible("Unexpected name: " + localName);
                    }
                }

                @Override
                public void characters(char ch[], int start, int length)
                    throws SAXException
                {
                    _buffer.append(ch, start, length);
                }
            };

            return ch;
        }

        StatusItemInternal si = ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 332);
        si.addNode(DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP, mapRuntime.getName(), NodeTypeNumbers.MAP_ELEM, getMapElemName());
        return null;
    }

    /**
     * Property content is not written to a stream, so this function neither pushes nor pops a
     * stream result.
     */
    @Override
    protected void pushStreamResult(MapExecutionContextInternal ec, StreamResult sr)
    {
        // Do nothing here - this doesn't affect the stream result
    }

    @Override
    protected StreamResult popStreamResult(MapExecutionContextInternal ec)
    {
        // Do nothing here - this doesn't affect the stream result
        return null;
    }

    @Override
    public void finishContentHandler(MapExecutionContextInternal ec,
                                     MapOrStructRuntimeInternal mapRuntime,
                                     ContentHandler ch)
    {
        super.finishContentHandler(ec, mapRuntime, ch);
    }
}
