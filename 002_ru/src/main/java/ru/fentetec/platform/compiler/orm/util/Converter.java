/*
 * Turns a W3C DOM element into a dom4j element by deep-importing it as the root of a new DOM
 * document, which DOMReader then reads whole. Any failure surfaces as a RuntimeException wrapping
 * the cause.
 */
package ru.fentetec.platform.compiler.orm.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Document;

public class Converter {

    public static Element convert(final org.w3c.dom.Element element, final DOMReader dom4jReader) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder tempdocBuilder = null;

        try {
            tempdocBuilder = dbf.newDocumentBuilder();
            Document tmpDoc = tempdocBuilder.newDocument();
            tmpDoc.appendChild(tmpDoc.importNode(element, true));
            return dom4jReader.read(tmpDoc).getRootElement();
        } catch (Exception e) {
            throw new RuntimeException("Не удалось преобразовать dom4j-element в w3c-element.", e);
        }
    }
}
