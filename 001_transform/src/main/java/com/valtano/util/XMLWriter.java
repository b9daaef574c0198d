/*
 * Serializes SAX events as XML text into _output and forwards each event through XMLFilterImpl to
 * any following handler. A start tag is left open after its attributes; the next content closes it
 * with ">", while an end tag that follows at once writes "/>". Namespace mappings are gathered in
 * _pendingNs and written on the next start tag, and NamespaceSupport tracks the bindings in scope
 * so names can be built when no qName is given. Output must be set with setOutputByteStream or
 * setOutputCharStream before the events start, or write throws SAXException.
 */
package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Result;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.NamespaceSupport;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Writes SAX events as XML text, and passes them on to a following handler when one is set.
 * <p>
 * Namespace declarations reported with {@link #startPrefixMapping} are written on the next
 * start tag. Namespaces whose URI begins with the prefix set by
 * {@link #setPrefixOfNamespacesToOmit} are not written: neither their declarations nor the
 * prefixes of the names in them. With {@link #setSuppressNamespaces} no namespace is written at
 * all. Empty elements are written as one tag ({@code <a/>}).
 */
public abstract class XMLWriter extends XMLFilterImpl implements Serializer
{
    /**
     * All text goes through this writer; when set from a byte stream it is an OutputStreamWriter
     * over _outputStream in getEncoding().
     */
    protected Writer           _output;

    protected OutputStream     _outputStream;

    protected String           _encoding;

    protected boolean          _writeHeader     = true;

    protected boolean          _suppressNamespaces;

    protected String           _omitNamespacePrefix;

    /**
     * Counts the elements open at the moment; zero means top level.
     */
    protected int              _depth;

    // The start tag written last is not closed yet (an end tag right after makes it empty)
    private boolean            _startTagOpen;

    /**
     * Holds the prefix bindings per element: a context is pushed in startElement and popped in
     * endElement.
     */
    private final NamespaceSupport _nsSupport   = new NamespaceSupport();

    // Declarations for the next start tag: prefix, uri, prefix, uri ...
    private final List<String> _pendingNs       = new ArrayList<String>();

    /**
     * Sets where the output goes. Subclasses decide which kinds of result they accept.
     */
    public abstract void setResult(Result r);

    public void setWriteHeader(boolean writeHeader)
    {
        _writeHeader = writeHeader;
    }

    public void setSuppressNamespaces(boolean suppressNamespaces)
    {
        _suppressNamespaces = suppressNamespaces;
    }

    public void setPrefixOfNamespacesToOmit(String prefix)
    {
        _omitNamespacePrefix = prefix;
    }

    /**
     * Sets the encoding named in the XML declaration and used for an output byte stream
     * (default if null).
     */
    public void setEncoding(String encoding)
    {
        _encoding = encoding;
        // Rebuilds the writer over the byte stream so that the new encoding applies to it as well
        // as to the header.
        if (_outputStream != null) {
            setOutputByteStream(_outputStream);
        }
    }

    public String getEncoding()
    {
        return Util.getEncodingOrDefault(_encoding);
    }

    public ContentHandler asContentHandler() throws IOException
    {
        return this;
    }

    public OutputStream getOutputByteStream()
    {
        return _outputStream;
    }

    public Writer getOutputCharStream()
    {
        return _output;
    }

    public void setOutputByteStream(OutputStream output)
    {
        _outputStream = output;
        try {
            _output = output == null ? null : new OutputStreamWriter(output, getEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unknown encoding: " + getEncoding(), e);
        }
    }

    public void setOutputCharStream(Writer output)
    {
        _output = output;
        // With no byte stream kept, a later setEncoding changes only the encoding named in the
        // header.
        _outputStream = null;
    }

    private boolean isOmitted(String uri)
    {
        if (_suppressNamespaces) {
            return true;
        }
        // The test is a plain prefix match on the URI; a null URI is omitted only when all
        // namespaces are suppressed.
        return uri != null && _omitNamespacePrefix != null && uri.startsWith(_omitNamespacePrefix);
    }

    protected void write(String s) throws SAXException
    {
        if (_output == null) {
            throw new SAXException("No output set for the XML writer");
        }
        try {
            _output.write(s);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    protected void closeStartTag() throws SAXException
    {
        if (_startTagOpen) {
            write(">");
            _startTagOpen = false;
        }
    }

    protected void writeEscaped(char[] ch, int start, int length, boolean inAttribute)
        throws SAXException
    {
        StringBuilder sb = new StringBuilder(length + 16);
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                // Attribute values are always written inside double quotes, so quotes need
                // escaping only there.
                sb.append(inAttribute ? "&quot;" : "\"");
                break;
            case '\n':
            case '\r':
            case '\t':
                // In attributes these become character references (a tab becomes "&#9;") because
                // an XML parser normalizes literal ones in attribute values to spaces.
                if (inAttribute) {
                    sb.append("&#").append((int)c).append(';');
                } else {
                    sb.append(c);
                }
                break;
            default:
                sb.append(c);
            }
        }
        write(sb.toString());
    }

    private String name(String uri, String localName, String qName, boolean isAttribute)
    {
        if (isOmitted(uri)) {
            // The prefix is dropped: the local name is used, or one derived from the qName by
            // XmlUtils.qNameToLocalName when the local name is empty.
            return localName != null && localName.length() > 0 ? localName : XmlUtils
                .qNameToLocalName(qName);
        }
        if (qName != null && qName.length() > 0) {
            return qName;
        }
        if (uri == null || uri.length() == 0) {
            return localName;
        }
        String prefix = _nsSupport.getPrefix(uri);
        // NamespaceSupport.getPrefix does not return the empty default prefix, so an element in
        // the default namespace is matched here; unprefixed attributes are in no namespace, so
        // they never take the default.
        if (prefix == null && !isAttribute && uri.equals(_nsSupport.getURI(""))) {
            prefix = "";
        }
        return prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
    }

    @Override
    public void startDocument() throws SAXException
    {
        // Resetting the state lets one writer serialize several documents in turn.
        _depth = 0;
        _startTagOpen = false;
        _nsSupport.reset();
        if (_writeHeader) {
            write("<?xml version=\"1.0\" encoding=\"" + getEncoding() + "\"?>\n");
        }
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException
    {
        // The flush pushes text buffered in the writer out to its target; neither the writer nor
        // the stream is closed.
        closeStartTag();
        write("\n");
        try {
            _output.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
        super.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        // Omitted mappings are still forwarded to the next handler, only not written.
        if (!isOmitted(uri)) {
            _pendingNs.add(prefix == null ? "" : prefix);
            _pendingNs.add(uri);
        }
        super.startPrefixMapping(prefix, uri);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        closeStartTag();
        // The context is pushed before the pending prefixes are declared, so they belong to this
        // element and are removed by the pop in endElement.
        _nsSupport.pushContext();
        StringBuilder sb = new StringBuilder("<");
        for (int i = 0; i < _pendingNs.size(); i += 2) {
            String prefix = _pendingNs.get(i);
            String nsUri = _pendingNs.get(i + 1);
            // A prefix already bound to the same URI is not declared again in NamespaceSupport;
            // this loop does not decide which declarations are written.
            if (nsUri.equals(_nsSupport.getURI(prefix))) {
                continue;
            }
            _nsSupport.declarePrefix(prefix, nsUri);
        }
        sb.append(name(uri, localName, qName, false));
        for (int i = 0; i < _pendingNs.size(); i += 2) {
            String prefix = _pendingNs.get(i);
            // A prefix reported twice for one element (by the rep and by the query) is
            // declared once
            boolean declared = false;
            // Duplicates are found by prefix alone and the first pair wins: pending "p", "u1",
            // "p", "u2" writes only xmlns:p="u1".
            for (int j = 0; j < i; j += 2) {
                declared |= _pendingNs.get(j).equals(prefix);
            }
            if (declared) {
                continue;
            }
            sb.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"")
                .append(XmlUtils.escapeString(_pendingNs.get(i + 1))).append('"');
        }
        _pendingNs.clear();
        write(sb.toString());
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); i++) {
                String aq = atts.getQName(i);
                // Namespace declarations that arrive as attributes are dropped when namespaces are
                // suppressed or their URI is omitted; all other attributes are written.
                if (aq != null && (aq.equals("xmlns") || aq.startsWith("xmlns:"))
                    && (_suppressNamespaces || isOmitted(atts.getValue(i)))) {
                    continue;
                }
                write(" " + name(atts.getURI(i), atts.getLocalName(i), aq, true) + "=\"");
                String value = atts.getValue(i);
                writeEscaped(value.toCharArray(), 0, value.length(), true);
                write("\"");
            }
        }
        // Left open so that an end tag arriving next can turn the element into an empty one.
        _startTagOpen = true;
        _depth++;
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        _depth--;
        // No content came since the start tag: startElement a followed by endElement a gives
        // "<a/>".
        if (_startTagOpen) {
            write("/>");
            _startTagOpen = false;
        } else {
            write("</" + name(uri, localName, qName, false) + ">");
        }
        // Popped only after the end tag is written, so name() still sees this element's bindings.
        _nsSupport.popContext();
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        closeStartTag();
        writeEscaped(ch, start, length, false);
        super.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        closeStartTag();
        writeEscaped(ch, start, length, false);
        super.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        closeStartTag();
        write("<?" + target + (data != null && data.length() > 0 ? " " + data : "") + "?>");
        // A processing instruction outside the root element is put on its own line, as the header
        // is.
        if (_depth == 0) {
            write("\n");
        }
        super.processingInstruction(target, data);
    }
}
