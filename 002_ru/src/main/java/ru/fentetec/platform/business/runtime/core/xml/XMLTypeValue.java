/*
 * Declares an XML value holder. The newXMLType methods build new holders from text or a DOM tree,
 * the createXML overloads fill this one, the accessors report the null state, the DOM tree or the
 * text, and transform pairs XML with a stylesheet given as Clob or xmltype.
 */
package ru.fentetec.platform.business.runtime.core.xml;

import org.w3c.dom.Document;

import ru.fentetec.platform.business.runtime.core.xmltype;
import ru.fentetec.platform.core.runtime.type.Clob;

/**
 * Interface of XMLType value implementations.
 */
public interface XMLTypeValue {

	public XMLTypeValue newXMLType (String xmlval);
	public XMLTypeValue newXMLType (Document domdoc);

	public void createXML();
	public void createXML(Document domdoc);
	public void createXML(String xmlval, String schemaURL, boolean wellformed, boolean valid);
	public void createXML(String xmlval);

	public boolean isNull_booleanValue();
	public Document getDocument();
	public String getStringValue();

    public void transform(Clob in_xml, Clob xlt);

    public void transform(xmltype in_xml, xmltype xlt);


}
