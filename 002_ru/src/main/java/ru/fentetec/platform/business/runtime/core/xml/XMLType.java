package ru.fentetec.platform.business.runtime.core.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.XMLParsingFailedException;

/**
 * Класс реализует аналог типа данных XMLType из Oracle.
 */
public class XMLType {
    /**
     * Package-private so the static createXML factories can store the parsed tree on the instance
     * they build. getStringVal always returns m_stringval and never consults m_dom.
     */
    private String m_stringval;
    Document m_dom;

    /**
     * Пустой конструктор класса для системных вызовов.
     */
    public XMLType() {
        // An instance built this way holds no text, so getDocument on it fails with "No content".
        m_stringval = null;
    }

    /**
     * Создает экземпляр класса.
     *
     * @param stringval Строковое представление XML-документа.
     */
    public XMLType(String stringval) {
        m_stringval = stringval;
    }

    /**
     * Создает экземпляр класса из объекта, содержащего dom-дерево XML-файла.
     *
     * @param doc передаваемое dom-дерево XML-файла
     */
    public XMLType(Document doc) {
        // The given tree is kept as is, and its serialized text becomes the string value.
        m_dom = doc;
        try {
            Transformer xform = TransformerFactory.newInstance().newTransformer();
            // setOutputProperty rejects names a transformer does not know with
            // IllegalArgumentException. Any properties after the rejected one are then left unset,
            // but the transform still runs.
            try {
                // Attempt to use Oracle features
                xform.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
                xform.setOutputProperty(OutputKeys.INDENT, "yes");
                // An XML declaration is written only when the source document recorded an
                // encoding, and then in that encoding. Otherwise the text starts at the root
                // element.
                if (doc.getXmlEncoding() != null) {
                    xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                    xform.setOutputProperty(OutputKeys.ENCODING, doc.getXmlEncoding());
                } else {
                    xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                }
                xform.setOutputProperty(OutputKeys.METHOD, "xml");
            } catch (IllegalArgumentException e) {
                // Unsupported output properties are ignored
            }
            StringWriter writer = new StringWriter();
            StreamResult sr = new StreamResult(writer);
            // Only the document element is serialized, so comments or processing instructions
            // outside it are not in the string.
            xform.transform(new DOMSource(doc.getDocumentElement()), sr);
            m_stringval = writer.getBuffer().toString();
        } catch (TransformerConfigurationException e) {
            // All three transformer failures are reported with the same message.
            throw new CoreRuntimeException("xmltype.getstringval call", e);
        } catch (TransformerFactoryConfigurationError e) {
            throw new CoreRuntimeException("xmltype.getstringval call", e);
        } catch (TransformerException e) {
            throw new CoreRuntimeException("xmltype.getstringval call", e);
        }
    }


    /**
     * Функция возвращает содержимое XML в текстовом виде.
     *
     * @return Содержимое XML в текстовом виде.
     */
    public String getStringVal() {
        return m_stringval;
    }


    /**
     * Функция разбирает содержимое XML и возвращает dom-дерево.
     *
     * @return dom-дерево XML-документа.
     */
    public Document getDocument() {
        DOMParser domParser = new DOMParser();

        // Null and "" are rejected before parsing, with code -19032.
        if (m_stringval == null || m_stringval.isEmpty()) {
            throw new CoreRuntimeException("No content", -19032);
        }

        try {
            InputSource is = new InputSource(new StringReader(m_stringval));
            domParser.parse(is);
        } catch (SAXException | IOException e) {
            throw new XMLParsingFailedException("Invalid token in: " + e);
        }
        // Each call parses the text again and replaces m_dom with the new tree.
        m_dom = domParser.getDocument();
        return m_dom;
    }


    /**
     * Функция создает экземпляр класса XMLType.
     *
     * @param domdoc dom-дерево XML-файла
     * @return XMLType
     */
    public static XMLType createXML(Document domdoc) {
        return new XMLType(domdoc);
    }


    /**
     * Функция создает экземпляр класса XMLType.
     *
     * @param xmlval   Строковое представление XML-документа.
     * @param schemaURL не используется
     * @param wellformed не используется
     * @param valid не используется
     * @return XMLType
     */
    public static XMLType createXML(String xmlval, String schemaURL, boolean wellformed, boolean valid) {
        // schemaURL, wellformed and valid are never read, so this behaves like createXML(String).
        XMLType value = new XMLType(xmlval);

        DOMParser domParser = new DOMParser();

        try {
            InputSource is = new InputSource(new StringReader(xmlval));
            domParser.parse(is);
        } catch (SAXException | IOException e) {
            throw new XMLParsingFailedException("Invalid token in: " + e);
        }
        value.m_dom = domParser.getDocument();
        return value;
    }

    /**
     * Функция создает экземпляр класса XMLType.
     *
     * @param xmlval Строковое представление XML-документа.
     * @return XMLType
     */
    public static XMLType createXML(String xmlval) {

        // Parsing happens here, so malformed text fails at creation. With the String constructor
        // it would fail only at getDocument.
        InputSource is = new InputSource(new StringReader(xmlval));
        XMLType value = new XMLType(xmlval);
        DOMParser domParser = new DOMParser();
        try {
            domParser.parse(is);
        } catch (SAXException | IOException e) {
            throw new XMLParsingFailedException("Invalid token in: " + e);
        }
        value.m_dom = domParser.getDocument();
        return value;
    }

}
