/*
 * Passes SAX events through unchanged and, right after the first start element, writes one
 * property element for each entry of the property map into the output stream. Each of these
 * elements holds a Name child with the key and a Value child with the value's toString text, both
 * in the property namespace.
 */
package com.valtano.transform.runtime;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.map.MapElemNode;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public class EmitPropsFilter extends XMLFilterImpl {

    private final static Log _log = LoggerSupport.makeLogger();

    protected MapExecutionContextInternal _mapEc;

    protected Map<String, Object> _properties;

    protected MapElemNode _propsElem;

    protected String _propsElemName;

    protected String _propsElemNamespaceUri;

    protected String _propsElemQName;

    /**
     * Set at the end of the first startElement call, so the properties are emitted only once per
     * parse.
     */
    protected boolean _done;

    public EmitPropsFilter(MapExecutionContextInternal ec,
            Map<String, Object> props, MapElemNode propsElem) {
        _mapEc = ec;
        _properties = props;
        _propsElem = propsElem;
        _propsElemName = propsElem.getName();
        _propsElemNamespaceUri = propsElem.getNamespaceUriForRuntime();

        _propsElemQName = propsElem.getName(_mapEc.getMapRuntime()
                .getNamespaceMap());
    }

    public void startElement(String uri, String localName, String qName,
            Attributes atts)
            throws SAXException {

        // Forwarding first makes the injected property elements children of the document's first
        // element rather than siblings before it.
        super.startElement(uri, localName, qName, atts);

        if (_done)
            return;

        ContentHandler ch = getContentHandler();

        // Entries come out in the map's own iteration order; an empty map emits nothing but still
        // sets _done.
        Iterator it = _properties.keySet().iterator();
        while (it.hasNext()) {

            ch.startElement(_propsElemNamespaceUri, _propsElemName,
                    _propsElemQName, XmlUtils.EMPTY_ATTR);

            String key = (String) it.next();
            Object valueObj = _properties.get(key);
            String value = null;
            if (valueObj != null)
                value = valueObj.toString();

            ch.startElement("urn:valtano:property", "Name",
                    "property:Name", XmlUtils.EMPTY_ATTR);
            ch.characters(key.toCharArray(), 0, key.length());
            ch.endElement("urn:valtano:property", "Name",
                    "property:Name");

            ch.startElement("urn:valtano:property", "Value",
                    "property:Value", XmlUtils.EMPTY_ATTR);
            // A null map value yields an empty Value element with no character data.
            if (value != null)
                ch.characters(value.toCharArray(), 0, value.length());
            ch.endElement("urn:valtano:property", "Value",
                    "property:Value");

            ch.endElement(_propsElemNamespaceUri, _propsElemName,
                    _propsElemQName);

        }

        _done = true;

    }

}
