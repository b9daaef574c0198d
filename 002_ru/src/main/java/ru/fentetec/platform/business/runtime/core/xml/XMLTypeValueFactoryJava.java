/*
 * Default factory that creates XMLTypeValueJava holders, either empty or from XML text.
 */
package ru.fentetec.platform.business.runtime.core.xml;

public class XMLTypeValueFactoryJava extends XMLTypeValueFactory {
	@Override
	public XMLTypeValue create() {
		return new XMLTypeValueJava();
	}

	@Override
	public XMLTypeValue create( String xml ) {
		return new XMLTypeValueJava( xml );
	}
}
