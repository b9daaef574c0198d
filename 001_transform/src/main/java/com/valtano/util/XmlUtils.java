package com.valtano.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML helpers: qualified names, escaping, SAX and DOM set-up, and getting streams out of
 * sources and results (from the stream they hold, or else from their system id).
 */
public class XmlUtils
{
    /** Attributes of an element that has none; must not be changed */
    public static final Attributes EMPTY_ATTR = new AttributesImpl();

    /**
     * Declares UTF-8, which matches what writerFromStreamResult writes; it is only right for
     * output that is really UTF-8.
     */
    private static final String    XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /**
     * @return the prefix of a qualified name, or null when it has none
     */
    public static String qNameToPrefix(String qName)
    {
        if (qName == null) {
            return null;
        }
        int colon = qName.indexOf(':');
        // The colon must come after at least one character, so ":a" has no prefix; "ns:a" gives
        // "ns".
        return colon > 0 ? qName.substring(0, colon) : null;
    }

    /**
     * @return the local part of a qualified name (the name itself when it has no prefix)
     */
    public static String qNameToLocalName(String qName)
    {
        if (qName == null) {
            return null;
        }
        // Without a colon indexOf gives -1, so the substring starts at 0 and the whole name is
        // returned.
        return qName.substring(qName.indexOf(':') + 1);
    }

    /**
     * @return true for the namespace bound to the "xml" prefix
     */
    public static boolean isXmlNamespace(String uri)
    {
        return XMLConstants.XML_NS_URI.equals(uri);
    }

    /**
     * Escapes text for element content or an attribute value in double quotes.
     */
    public static String escapeString(String str)
    {
        if (str == null) {
            return null;
        }
        // Stays null until the first character that needs escaping, so a string with nothing to
        // escape is returned as it is, without a copy.
        StringBuilder sb = null;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            String rep;
            switch (c) {
            case '&':
                rep = "&amp;";
                break;
            case '<':
                rep = "&lt;";
                break;
            case '>':
                rep = "&gt;";
                break;
            case '"':
                rep = "&quot;";
                break;
            // Both quote kinds are escaped so the result fits an attribute in either kind of
            // quotes.
            case '\'':
                rep = "&apos;";
                break;
            default:
                rep = null;
            }
            if (rep != null && sb == null) {
                // The extra 16 leaves room for a few entities before the builder has to grow.
                sb = new StringBuilder(str.length() + 16);
                // Copies the characters before i, which needed no escaping.
                sb.append(str, 0, i);
            }
            if (sb != null) {
                if (rep != null) {
                    sb.append(rep);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb == null ? str : sb.toString();
    }

    /**
     * Makes a Java name (field or property) an XML element name: the first letter is made lower
     * case as for a bean property ("OrderId" gives "orderId", "URL" stays "URL"), and characters
     * that XML names do not allow become '_'.
     */
    public static String toXMLName(String javaName)
    {
        if (javaName == null || javaName.length() == 0) {
            return javaName;
        }
        // decapitalize leaves a name whose first two letters are upper case as it is, so "URL" is
        // kept.
        String name = java.beans.Introspector.decapitalize(javaName);
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // The first character must be a letter or '_'; later ones may also be digits, '-' or
            // '.'. One character is written for each one read, so "2nd" gives "_nd".
            boolean ok = i == 0 ? Character.isLetter(c) || c == '_' : Character.isLetterOrDigit(c)
                || c == '_' || c == '-' || c == '.';
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    /**
     * @return the attributes as name="value" pairs separated by spaces
     */
    public static String attrsToString(Attributes attrs)
    {
        if (attrs == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < attrs.getLength(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            String name = attrs.getQName(i);
            // Readers that do not report prefixes give an empty qName, so the local name is used
            // instead.
            if (name == null || name.length() == 0) {
                name = attrs.getLocalName(i);
            }
            sb.append(name).append("=\"").append(escapeString(attrs.getValue(i))).append('"');
        }
        return sb.toString();
    }

    public static String getXMLHeader()
    {
        return XML_HEADER;
    }

    /**
     * @return a namespace-aware SAX reader
     */
    public static XMLReader getXmlReader() throws SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace aware so that handlers get namespace URIs and local names.
        factory.setNamespaceAware(true);
        try {
            return factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /**
     * A new builder on each call, because a DocumentBuilder must not be used by two threads at
     * once.
     */
    private static DocumentBuilder getDocumentBuilder()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Setting only namespace awareness is not expected to make the factory fail, so the
            // checked exception is not passed on.
            throw Util.impossible(e);
        }
    }

    /**
     * @return a new, empty DOM document
     */
    public static Document getDocument()
    {
        return getDocumentBuilder().newDocument();
    }

    /**
     * @return the document parsed (namespace aware) from the input source
     */
    public static Document getDomDocument(InputSource is) throws SAXException, IOException
    {
        return getDocumentBuilder().parse(is);
    }

    /**
     * @return the DOM load-and-save implementation, to serialize DOM nodes
     */
    public static DOMImplementationLS getDomSerializer()
    {
        DOMImplementation impl = getDocumentBuilder().getDOMImplementation();
        if (impl instanceof DOMImplementationLS) {
            return (DOMImplementationLS)impl;
        }
        // getFeature gives null when "LS" 3.0 is not supported, and then this method returns null.
        return (DOMImplementationLS)impl.getFeature("LS", "3.0");
    }

    /**
     * @return an input source for the file, with its URI as system id
     */
    public static InputSource getInputSource(File file)
    {
        // The file URI as system id lets relative references resolve against the file, and
        // fileFromInputSource can turn it back into the file.
        return new InputSource(file.toURI().toString());
    }

    /**
     * @return the input source of a source: a SAX source's own, or one made from a stream
     *         source or the system id
     */
    public static InputSource sourceToInputSource(Source source)
    {
        if (source instanceof StreamSource) {
            // Stream sources are copied here so that both streams and the public id are kept.
            return inputSourceFromStreamSource((StreamSource)source, null);
        }
        // Gives null for kinds of source it cannot convert, such as DOM sources; the system id is
        // then the only way to read them.
        InputSource is = SAXSource.sourceToInputSource(source);
        if (is == null) {
            if (source.getSystemId() == null) {
                throw new IllegalArgumentException("Cannot read from source: " + source);
            }
            is = new InputSource(source.getSystemId());
        }
        return is;
    }

    /**
     * @return an input source with the streams and ids of the stream source, and the encoding
     *         when given
     */
    public static InputSource inputSourceFromStreamSource(StreamSource ss, String encoding)
    {
        InputSource is = new InputSource();
        is.setByteStream(ss.getInputStream());
        is.setCharacterStream(ss.getReader());
        is.setSystemId(ss.getSystemId());
        is.setPublicId(ss.getPublicId());
        // Left unset when null, so that the parser finds the encoding in the document itself.
        if (encoding != null) {
            is.setEncoding(encoding);
        }
        return is;
    }

    /**
     * Reads a stream source through a buffered reader: its reader, or else its input stream (or
     * the URL of its system id) decoded with the encoding (default if null). In binary mode
     * each byte becomes the char of the same value, so that binary fields keep their bytes.
     *
     * @return the reader, or null when the source has neither stream nor system id
     */
    public static BufferedReader bufferedReaderFromStreamSource(StreamSource ss, String encoding,
        boolean binary) throws IOException
    {
        Reader r = ss.getReader();
        if (r == null) {
            InputStream is = ss.getInputStream();
            if (is == null) {
                if (ss.getSystemId() == null) {
                    return null;
                }
                is = openSystemId(ss.getSystemId());
            }
            // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so byte 0xE9 gives
            // char U+00E9 and writing it back in ISO-8859-1 gives the same byte.
            r = binary ? new InputStreamReader(is, StandardCharsets.ISO_8859_1)
                : new InputStreamReader(is, Util.getEncodingOrDefault(encoding));
        }
        // Not wrapped again when the reader is already buffered.
        if (r instanceof BufferedReader) {
            return (BufferedReader)r;
        }
        return new BufferedReader(r);
    }

    /**
     * @return the byte stream of the input source, or its system id opened
     * @throws IOException when the input source has only a character stream
     */
    public static InputStream inputStreamFromInputSource(InputSource is) throws IOException
    {
        if (is.getByteStream() != null) {
            return is.getByteStream();
        }
        if (is.getSystemId() != null) {
            return openSystemId(is.getSystemId());
        }
        throw new IOException("Input source has no byte stream and no system id");
    }

    /**
     * @return the file the input source's system id names, or null when it is not a file
     */
    public static File fileFromInputSource(InputSource is)
    {
        String systemId = is.getSystemId();
        if (systemId == null) {
            return null;
        }
        try {
            URI uri = new URI(systemId);
            // No scheme means a plain path such as "data/in.xml".
            if (uri.getScheme() == null) {
                return new File(systemId);
            }
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                // new File(URI) throws IllegalArgumentException for a file URI with an authority
                // or query; that is caught below.
                return new File(uri);
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            // Not a URI: a plain path
            if (systemId.indexOf(':') <= 1) {
                return new File(systemId);
            }
        }
        return null;
    }

    /**
     * @return the last part of the input source's system id ("file:/a/b/c.xml" gives "c.xml"),
     *         or null when it has none
     */
    public static String getInputSourceBaseName(InputSource is)
    {
        String systemId = is.getSystemId();
        if (systemId == null) {
            return null;
        }
        // A file system id gives the file name directly, without the URI parsing below.
        File file = fileFromInputSource(is);
        if (file != null) {
            return file.getName();
        }
        String path = systemId;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Makes the input source readable from its start again: when it has a system id its
     * streams are dropped (they are opened again from the system id); otherwise streams that
     * support it are reset to their mark.
     */
    public static void resetInputSource(InputSource is) throws IOException
    {
        // The system id is checked first: when there is one, the streams are dropped even if they
        // could be reset, and the reader opens the system id again.
        if (is.getSystemId() != null) {
            is.setByteStream(null);
            is.setCharacterStream(null);
            return;
        }
        // reset goes back to the mark, so the caller must have marked the stream at its start.
        if (is.getByteStream() != null && is.getByteStream().markSupported()) {
            is.getByteStream().reset();
        }
        if (is.getCharacterStream() != null && is.getCharacterStream().markSupported()) {
            is.getCharacterStream().reset();
        }
    }

    /**
     * @return the output stream of the result, or a new stream on the file its system id names
     */
    public static OutputStream outputStreamFromStreamResult(StreamResult sr) throws IOException
    {
        if (sr.getOutputStream() != null) {
            return sr.getOutputStream();
        }
        if (sr.getSystemId() == null) {
            throw new IOException("Stream result has no output stream and no system id");
        }
        // Wrapped in an input source only to reuse the system id parsing of fileFromInputSource.
        File file = fileFromInputSource(new InputSource(sr.getSystemId()));
        if (file == null) {
            return new URL(sr.getSystemId()).openConnection().getOutputStream();
        }
        // FileOutputStream truncates an existing file. The stream opened here is not stored in the
        // result, so close(StreamResult) does not close it; the caller does.
        return new FileOutputStream(file);
    }

    /**
     * @return the writer of the result, or a UTF-8 writer on its output stream or file
     */
    public static Writer writerFromStreamResult(StreamResult sr) throws IOException
    {
        if (sr.getWriter() != null) {
            return sr.getWriter();
        }
        // UTF-8, the encoding that XML_HEADER declares.
        return new OutputStreamWriter(outputStreamFromStreamResult(sr), StandardCharsets.UTF_8);
    }

    /**
     * Closes the writer or output stream of the result.
     */
    public static void close(StreamResult sr) throws IOException
    {
        // When the result has both a writer and a stream, only the writer is closed.
        if (sr.getWriter() != null) {
            sr.getWriter().close();
        } else if (sr.getOutputStream() != null) {
            sr.getOutputStream().close();
        }
    }

    /**
     * A file system id is read as a file; any other id is opened as a URL.
     */
    private static InputStream openSystemId(String systemId) throws IOException
    {
        File file = fileFromInputSource(new InputSource(systemId));
        if (file != null) {
            return new java.io.FileInputStream(file);
        }
        return new URL(systemId).openStream();
    }
}
