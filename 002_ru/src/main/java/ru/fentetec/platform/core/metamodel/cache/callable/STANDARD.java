package ru.fentetec.platform.core.metamodel.cache.callable;

import org.apache.ignite.cache.query.annotations.QuerySqlFunction;

public class STANDARD {

	// Stub for the SYS_CONTEXT SQL function; always returns null
	@QuerySqlFunction
	public static String SYS_CONTEXT(String namespace, String name) {
		return null;
	}
}
