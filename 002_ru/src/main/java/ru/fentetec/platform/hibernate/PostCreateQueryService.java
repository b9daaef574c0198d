/*
 * post(String) returns a PostResult holding SQL and data; post(Query, PostResult) takes one back.
 */
package ru.fentetec.platform.hibernate;

public interface PostCreateQueryService {
	public interface PostResult {

	    String getSql();

	    Object getData();

	}
	
	PostResult post(String sql);
	
	void post(Query query, PostResult postResult);
}
