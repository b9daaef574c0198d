/*
 * Builds XMLTypeValueOracle wrappers, either empty or from a string, an Oracle XMLType or a DOM
 * Document. The string and Document overloads build the XMLType on the current operation's Oracle
 * connection.
 */
package ru.fentetec.platform.business.runtime.oracle.xml;

import oracle.xdb.XMLType;

import org.w3c.dom.Document;

import ru.fentetec.platform.business.runtime.core.xml.XMLTypeValue;
import ru.fentetec.platform.business.runtime.core.xml.XMLTypeValueFactory;

public class XMLTypeValueFactoryOracle extends XMLTypeValueFactory {

	@Override
	public XMLTypeValue create() {
		return new XMLTypeValueOracle();
	}

	@Override
	public XMLTypeValue create(String xml) {
		return new XMLTypeValueOracle(xml);
	}
	
	public XMLTypeValueOracle create(XMLType xmlType) {
		return new XMLTypeValueOracle(xmlType);		
	}
	
	public XMLTypeValueOracle create(Document document) {
		return new XMLTypeValueOracle(document);		
	}

}
