/*
 * Chains SQLTransformers: a query string passes through them in array order, and each gets the
 * previous output with the same dialect.
 */
package ru.fentetec.platform.hibernate;

public class CompoundSQLTransformer implements SQLTransformer {

	private SQLTransformer[] transformers;
	
	public CompoundSQLTransformer(SQLTransformer...transformers) {
		// A call with no arguments gives an empty array, so queries pass through unchanged; only
		// an explicit null array is rejected.
		if (transformers == null) {
			throw new NullPointerException("SQLTransformers can't be null");
		}
		this.transformers = transformers;
	}
	
	@Override
	public String transformQueryString(SQLDialect dialect, String queryString) {
		String result = queryString;
		for (SQLTransformer t : transformers) {
			result = t.transformQueryString(dialect, result);
		}
		return result;
	}

}
