/*
 * Declares a query contract in three groups. Results are read by scroll, forward-only scroll, list
 * or uniqueResult, or executeUpdate runs the query. Settings cover max results, read-only,
 * caching, fetch size and manual flush, and parameters bind by position or name. Every setter
 * returns a Query, so calls can be chained.
 */
package ru.fentetec.platform.hibernate;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface Query {
	
	String getQueryString();

	ScrollableResults scroll();
	
	ScrollableResults scrollForwardOnly();
	
	<T> List<T> list();
	
	Object uniqueResult();
	
	int executeUpdate();
	
	Query setMaxResults(int maxResults);

	Query setReadOnly(boolean readOnly);
	
	Query setCacheable(boolean cacheable);
	
	Query setCacheRegion(String cacheRegion);
	
	Query setFetchSize(int fetchSize);
	
	Query setManualFlushMode();
	
	/**
	 * Generic binding here takes a type hint, either a Class or a StandardBasicTypes value; the
	 * two-argument forms below take none.
	 */
	Query setParameter(int position, Object val, Class<?> type);
	
	Query setParameter(String name, Object val, Class<?> type);
	
	Query setParameter(int position, Object val, StandardBasicTypes type);
	
	Query setParameter(String name, Object val, StandardBasicTypes type);

	Query setParameter(int position, Object val);
	
	Query setParameter(String name, Object val);

	Query setParameterList(String name, Collection<?> vals);

	Query setString(int position, String val);

	Query setString(String name, String val);

	Query setLong(int position, long val);

	Query setLong(String name, long val);

	Query setBinary(int position, byte[] val);

	Query setBinary(String name, byte[] val);

	Query setText(int position, String val);

	Query setText(String name, String val);

	Query setBigDecimal(int position, BigDecimal val);
	
	Query setBigDecimal(String name, BigDecimal val);

	/**
	 * Date, time and timestamp binding all take java.util.Date and differ here only by method
	 * name.
	 */
	Query setDate(int position, Date val);

	Query setDate(String name, Date val);
	
	Query setTime(int position, Date val);

	Query setTime(String name, Date val);	
	
	Query setTimestamp(int position, Date val);
	
	Query setTimestamp(String name, Date val);
	
}
