/*
 * Implements XMLTypeValue by wrapping a single XMLType in the value field, where null stands for
 * an empty (NULL) value. Constructors and createXML fill or reset that field, and the accessors
 * delegate to it. The transform methods pass both arguments to xlt_app_srv of the core package's
 * xlt_transform_java.
 */
package ru.fentetec.platform.business.runtime.core.xml;

import org.w3c.dom.Document;

import ru.fentetec.platform.business.runtime.core.xmltype;
import ru.fentetec.platform.core.runtime.type.Clob;

public class XMLTypeValueJava implements XMLTypeValue {
	/**
	 * Null means NULL; getDocument and getStringValue dereference it, so check isNull_booleanValue
	 * first.
	 */
	private XMLType value;

	XMLTypeValueJava() {
		value = null;
	}

	XMLTypeValueJava( Document domdoc ) {
		value = new XMLType( domdoc );
	}

	XMLTypeValueJava( String stringval ) {
		value = new XMLType( stringval );
	}

	public XMLType getValue() {
		return value;
	}

	@Override
	public XMLTypeValue newXMLType( String xmlval ) {
		return new XMLTypeValueJava( xmlval );
	}

	@Override
	public XMLTypeValue newXMLType( Document domdoc ) {
		return new XMLTypeValueJava( domdoc );
	}

	@Override
	public void createXML() {
		value = null;
	}

	@Override
	public void createXML( Document domdoc ) {

		value = XMLType.createXML( domdoc );
	}

	@Override
	public void createXML( String xmlval, String schemaURL, boolean wellformed, boolean valid ) {
		value = XMLType.createXML( xmlval, schemaURL, wellformed, valid );
	}

	@Override
	public void createXML( String xmlval ) {
		// Unlike the String constructor, this parses the text at once, so malformed XML throws
		// XMLParsingFailedException before the assignment and the previous value stays.
		value = XMLType.createXML( xmlval );
	}

	@Override
	public boolean isNull_booleanValue() {
		return getValue() == null;
	}

	@Override
	public Document getDocument() {
		return value.getDocument();
	}

	@Override
	public String getStringValue() {
		return value.getStringVal();
	}

    @Override
    public void transform(Clob in_xml, Clob xlt) {
        new ru.fentetec.platform.business.runtime.core.xlt_transform_java().xlt_app_srv(in_xml, xlt);
    }

    @Override
    public void transform(xmltype in_xml, xmltype xlt) {
        new ru.fentetec.platform.business.runtime.core.xlt_transform_java().xlt_app_srv(in_xml, xlt);
    }

}
