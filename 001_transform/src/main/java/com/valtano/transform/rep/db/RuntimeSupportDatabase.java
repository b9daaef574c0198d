/*
 * Looks up one value from a database for generated map code and can optionally update it.
 * databaseLookup gets the thread's execution context and may answer from the runtime cache.
 * Otherwise it builds an HQL select from the column, table and where text, compiles it with the
 * session factory's query translator, and returns the single row as a string. It can then run an
 * update on the same rows. emitRuntimeSupportCall writes the reference that generated code uses to
 * call a function of this class.
 */
package com.valtano.transform.rep.db;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.utillog.Log;

import java.util.HashMap;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.hibernate.Session;
import org.hibernate.engine.QueryParameters;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.hql.QueryTranslator;

public class RuntimeSupportDatabase {

	private static final Log _log = LoggerSupport.makeLogger();

	public static final String DATABASE_LOOKUP = "databaseLookup";

	private RuntimeSupportDatabase() {
		// No instantiation
	}

	protected static final QueryParameters EMPTY_QUERY_PARAMETERS = new QueryParameters();

	public static String databaseLookup(String outputColumn, String justColumn, String table, String where,
			String update, int cache) {
		MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
		RuntimeEngineInternal runtime = ec.getRuntime();
		// A cache value of 1 forces caching and 0 defers to the runtime's setting. Any other
		// value, such as 2, turns caching off.
		boolean useCache = (cache == 1 || (cache == 0 && runtime.isCaching()));

		String result = null;

		// The key is the output column followed directly by the where text, so "a.b" with "x=1"
		// gives "a.bx=1".
		String cacheKey = outputColumn + where;

		// FIXME: Update and caching doesn't really work together very
		// well - the cache is not read when updating, but in most
		// usages it won't be correct...
		if (useCache && update.length() == 0) {
			result = (String) runtime.getCachedItem(cacheKey);
			if (result != null) {
				if (_log.isDebugEnabled())
					_log.debug("databaseLookup - found: " + cacheKey + " in cache");
				return result;
			}
		}

		DatabaseNode dbNode = DatabaseColumnBaseNode.getDatabaseNode(ec.getRuntime(), outputColumn);
		Session session = DatabaseSessionFactory.getSession(dbNode, ec);
		// Without a session no query runs and the lookup yields null.
		if (session == null)
			return null;

		try {
			// Be able to pass in where clauses etc - be careful to put
			// the "as", not have whitespace
			String hqlQuery = "select " + justColumn + " from " + table + " as " + table;
			if (where != null && where.length() > 0)
				hqlQuery += " where " + where;

			SessionFactoryImplementor factory = ((SessionImplementor) session).getFactory();

			QueryTranslator qt = factory.getSettings().getQueryTranslatorFactory().createQueryTranslator(hqlQuery,
					hqlQuery, new HashMap(), factory);
			qt.compile(factory.getSettings().getQuerySubstitutions(), false);

			List queryList = qt.list((SessionImplementor) session, EMPTY_QUERY_PARAMETERS);

			// If there is more than one result ignore the whole thing
			if (queryList.size() != 1)
				return null;

			result = queryList.get(0).toString();

			// The cached value is the one read before any update below runs.
			if (useCache)
				runtime.addCachedItem(cacheKey, result);

			if (update.length() > 0) {
				String hqlUpdate = "update " + table + " as " + table + " set " + justColumn + " = " + update;
				if (where != null && where.length() > 0)
					hqlUpdate += " where " + where;
				qt = factory.getSettings().getQueryTranslatorFactory().createQueryTranslator(hqlUpdate, hqlUpdate,
						new HashMap(), factory);
				qt.compile(factory.getSettings().getQuerySubstitutions(), false);

				// The update runs through the same session as the select.
				qt.executeUpdate(EMPTY_QUERY_PARAMETERS, (SessionImplementor) session);
			}

			return result;
		} catch (Exception ex) {
			// Any failure is recorded as an ERROR item with code 1101, and the lookup returns
			// null.
			ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 1101, ex);
			return null;
		}
	}

	public static void emitRuntimeSupportCall(StringBuffer sb, String function) {
		// Output has the form mangled class name, a colon, then the function name.
		sb.append(JavaNode.getMangledClassName(RuntimeSupportDatabase.class.getName()));
		sb.append(":");
		sb.append(function);
	}
}
