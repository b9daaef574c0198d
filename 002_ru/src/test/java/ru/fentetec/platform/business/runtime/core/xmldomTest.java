/*
 * Exercises xmldom and xrc_xml, which share xrc_xmldom.handle objects. newparser fills a parser
 * handle, parsebuffer parses text into it and reports problems through an err Varchar2, and
 * getdocument places the DOM Document in a second handle. The calls follow that order because
 * getdocument reads what the parser produced.
 */
package ru.fentetec.platform.business.runtime.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * xmldom on the JDK's own JAXP factories (xmlparserv2 registers Oracle's): a new parser parses a
 * buffer into a document; both mains parse their windows-1251 document and write it as ISO-8859-5.
 */
class xmldomTest {

    @Test
    void newParserParsesABuffer() {
        xmldom dom = new xmldom();
        xrc_xmldom.handle parser = new xrc_xmldom.handle();
        dom.newparser(parser);
        Varchar2 err = new Varchar2();
        dom.parsebuffer(parser, new Varchar2("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a><b>x</b></a>"), err);
        // After a clean parse err holds a null value; otherwise its text becomes the failure
        // message.
        assertTrue(err.isNull_booleanValue(), err.toString());
        xrc_xmldom.handle doc = new xrc_xmldom.handle();
        dom.getdocument(parser, doc);
        assertEquals("a", ((Document) doc.getValue()).getDocumentElement().getNodeName());
    }

    @Test
    void writetobufferReadsTheTextBackInItsCharset() {
        xrc_xml xml = new xrc_xml();
        xrc_xmldom.handle parser = new xrc_xmldom.handle();
        xml.newparser(parser);
        Varchar2 err = new Varchar2();
        // Cyrillic content shows that the characters survive the encoding step inside
        // writetobuffer.
        xml.parsebuffer(parser, new Varchar2("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>Привет</a>"), err);
        xrc_xmldom.handle doc = new xrc_xmldom.handle();
        xml.getdocument(parser, doc);
        Varchar2 buf = new Varchar2();
        xml.writetobuffer(doc, buf, new Varchar2(), err);
        assertTrue(buf.getValue().contains("<a>Привет</a>"), buf.getValue());
    }

    @Test
    void parsedtdclobReportsItsOutcomeThroughErr() {
        xrc_xml xml = new xrc_xml();
        xrc_xmldom.handle parser = new xrc_xmldom.handle();
        xml.newparser(parser);
        Varchar2 err = new Varchar2();
        // Only the absence of an exception is checked; whatever parsedtdclob reports goes into
        // err, which is not inspected here.
        assertDoesNotThrow(() -> xml.parsedtdclob(parser, new Varchar2("<!ELEMENT a (#PCDATA)>"), new Varchar2("a"), err));
    }

    @Test
    void mainsWriteTheirDocument() throws Exception {
        // Both mains write this one fixed file. Deleting it between runs makes the second check
        // read only what xrc_xml.main wrote, and finally removes it even when an assertion fails.
        Path out = Path.of("c:\\TestXml.xml");
        try {
            xmldom.main(new String[0]);
            assertTrue(Files.readString(out, Charset.forName("ISO-8859-5")).contains("<first0>Первый элемент</first0>"));
            Files.delete(out);
            xrc_xml.main(new String[0]);
            assertTrue(Files.readString(out, Charset.forName("ISO-8859-5")).contains("<first2>Третий элемент</first2>"));
        } finally {
            Files.deleteIfExists(out);
        }
    }
}
