/*
 * Forwards print calls for Varchar2, Date and Number values to the ora_htp proxy and needs no
 * initialization.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_htp;

public class htp extends Package {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {}

	/**
	 * Unlike the static routines in the other packages here, print is an instance method, so
	 * callers need an htp object.
	 */
	public void print(Varchar2 cbuf) {
		ora_htp.print(cbuf);
	}

	public void print(Date dbuf) {
		ora_htp.print(dbuf);
	}

	public void print(Number nbuf) {
		ora_htp.print(nbuf);
	}
}
