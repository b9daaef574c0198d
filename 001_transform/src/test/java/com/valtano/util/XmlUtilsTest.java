/*
 * Tests XmlUtils helpers: splitting qualified names, escaping text and attributes, turning Java
 * names into XML names, and deriving a base name and file from an InputSource's system id. It also
 * tests reading a byte stream as one char per byte and namespace-aware DOM parsing. Each test
 * calls static methods on its own input, with no shared state.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlUtilsTest
{
    @Test
    public void qualifiedNamesSplitAtTheColon()
    {
        assertEquals("ns", XmlUtils.qNameToPrefix("ns:item"));
        assertEquals("item", XmlUtils.qNameToLocalName("ns:item"));
        // A name with no colon has a null prefix and is its own local name.
        assertNull(XmlUtils.qNameToPrefix("item"));
        assertEquals("item", XmlUtils.qNameToLocalName("item"));
    }

    @Test
    public void textIsEscaped()
    {
        // All five predefined entities appear, the apostrophe included.
        assertEquals("a&lt;b&gt; &amp; &quot;c&quot; &apos;", XmlUtils.escapeString("a<b> & \"c\" '"));
    }

    @Test
    public void javaNamesBecomeXmlNames()
    {
        // 'OrderId' gets a lower-case first letter, while 'URL', all capitals, is kept as it is;
        // '$' becomes '_'.
        assertEquals("orderId", XmlUtils.toXMLName("OrderId"));
        assertEquals("URL", XmlUtils.toXMLName("URL"));
        assertEquals("a_b", XmlUtils.toXMLName("a$b"));
    }

    @Test
    public void baseNameAndFileComeFromTheSystemId()
    {
        File f = new File(System.getProperty("java.io.tmpdir"), "orders.csv");
        InputSource is = XmlUtils.getInputSource(f);
        assertEquals("orders.csv", XmlUtils.getInputSourceBaseName(is));
        assertEquals(f.getAbsoluteFile(), XmlUtils.fileFromInputSource(is).getAbsoluteFile());
        // An http system id gives no file, only null, but the base name still comes from its last
        // path segment.
        assertNull(XmlUtils.fileFromInputSource(new InputSource("http://host/a/b.xml")));
        assertEquals("b.xml", XmlUtils.getInputSourceBaseName(new InputSource("http://host/a/b.xml")));
    }

    @Test
    public void binaryReaderKeepsEachByte() throws Exception
    {
        byte[] bytes = { (byte)0xC1, 0x00, (byte)0xFF };
        // With the flag true, the bytes 0xC1, 0x00 and 0xFF, which would not decode as UTF-8, come
        // back as chars of the same values despite the UTF-8 argument.
        BufferedReader r = XmlUtils.bufferedReaderFromStreamSource(
            new StreamSource(new ByteArrayInputStream(bytes)), "UTF-8", true);
        assertEquals(0xC1, r.read());
        assertEquals(0x00, r.read());
        assertEquals(0xFF, r.read());
        // A StreamSource with neither a stream nor a reader gives null instead of a reader.
        assertNull(XmlUtils.bufferedReaderFromStreamSource(new StreamSource(), null, false));
    }

    @Test
    public void domIsNamespaceAware() throws Exception
    {
        Document doc = XmlUtils.getDomDocument(
            new InputSource(new StringReader("<p:a xmlns:p='urn:x'><p:b/></p:a>")));
        assertEquals("urn:x", doc.getDocumentElement().getNamespaceURI());
        // Without namespace awareness getLocalName would return null; here the element reports
        // urn:x and the local name 'a'.
        assertEquals("a", doc.getDocumentElement().getLocalName());
    }

    @Test
    public void attributesArePrinted()
    {
        org.xml.sax.helpers.AttributesImpl atts = new org.xml.sax.helpers.AttributesImpl();
        atts.addAttribute("", "id", "id", "CDATA", "1<2");
        atts.addAttribute("", "n", "n", "CDATA", "x");
        // Attributes are joined in order with one space between them, and their values are
        // escaped.
        assertEquals("id=\"1&lt;2\" n=\"x\"", XmlUtils.attrsToString(atts));
        assertTrue(XmlUtils.isXmlNamespace("http://www.w3.org/XML/1998/namespace"));
    }
}
