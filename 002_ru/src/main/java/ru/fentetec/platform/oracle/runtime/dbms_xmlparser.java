/*
 * Makes the xrc_xmlparser routines available under this package name, with nothing to initialize.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.business.runtime.core.xrc_xmlparser;

public class dbms_xmlparser extends xrc_xmlparser {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {
	}
}
