/*
 * Rewrites named ':name' placeholders in SQL text into bind markers and wraps query execution for
 * the current operation's DAO and session. scroll and executeUpdate pass failures to
 * HibernateExceptionHandleService with convertException as a deferred fallback. executeUpdate
 * stores its row count in SessionContext, where getRowCount reads it later. Before a scroll,
 * queries that mention sys_context, vw_rpt_ or vw_crit_ get the user context uploaded to the
 * current connection.
 */
package ru.fentetec.platform.core.container.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.hibernate.DMLReturningQuery;
import ru.fentetec.platform.hibernate.ExtendedSQLQuery;
import ru.fentetec.platform.hibernate.Query;
import ru.fentetec.platform.hibernate.SQLDialect;
import ru.fentetec.platform.hibernate.SQLQuery;
import ru.fentetec.platform.hibernate.ScrollableResults;
import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;

public class QueryHelper {

	/**
	 * Characters allowed in a parameter name: ASCII letters, digits, '_', '#' and '$'. Any other
	 * character, a non-ASCII letter included, ends the name.
	 */
	private static final String PARAM_NAME_SYMBOLS = "qazwsxedcrfvtgbyhnujmikolpQAZWSXEDCRFVTGBYHNUJMIKOLP_#$1234567890";

	public static final String CAST_TO_NUMERIC = "CAST(null AS NUMERIC)";

	public static String replaceParameters(
			String sql,
			ParameterFoundEventListener listener
	) {
		boolean
				inMultilineComment = false,
				inSinglelineComment = false,
				inConstant = false,
				inParameter = false,
				maybeMultilineCommentBound = false,
				maybeSinglelineCommentBound = false,
				maybeParameter = false;
		int
				paramBeginIndex = 0,
				paramCounter = 1;
		String s = sql.trim().toLowerCase()
				.replace("\n", "").replace("\t", "").replace("\r", "").replace(" ", "");
		// :new and :old inside trigger bodies are not bind parameters
		boolean triggerCreation =
				s.startsWith("createorreplacetrigger")
						|| s.startsWith("createtrigger");
		// sql.length() is re-read on each pass because replacements change it. The extra step past
		// the end feeds a ':' sentinel, which is not a name character, so a parameter at the very
		// end is still closed and replaced.
		for (int i = 0; i <= sql.length(); i++) {
			char chr = i == sql.length() ? ':' : sql.charAt(i);
			if (inMultilineComment) {
				if (chr == '*') {
					maybeMultilineCommentBound = true;
				} else if (maybeMultilineCommentBound) {
					maybeMultilineCommentBound = false;
					if (chr == '/') inMultilineComment = false;
				}
			} else if (inSinglelineComment) {
				if (chr == '\n' || chr == '\r') {
					inSinglelineComment = false;
				}
			} else if (inConstant) {
				// A doubled quote closes the literal and the next quote reopens it, so '' escapes
				// keep the scanner inside the literal.
				if (chr == '\'') {
					inConstant = false;
				}
			} else if (inParameter) {
				if (!PARAM_NAME_SYMBOLS.contains(String.valueOf(chr))) {
					inParameter = false;
					String paramName = sql.substring(
							paramBeginIndex + 1,
							i
					);
					// In trigger DDL, :new and :old in any case stay as written and do not advance
					// the counter.
					if (
							!triggerCreation || (
									!paramName.equalsIgnoreCase("new")
											&& !paramName.equalsIgnoreCase("old")
							)
					) {
						String bindName = "?";
						if (listener != null) {
							// The counter is the 1-based position among replaced parameters, so a
							// name used twice gets two calls; for example ':a = :a' gives 1 and
							// then 2.
							bindName = listener.onParameterFound(paramName, paramCounter);
							if (StringUtils.isEmpty(bindName)) {
								bindName = "?";
							}
						}
						paramCounter++;
						sql = sql.substring(0, paramBeginIndex) + bindName + sql.substring(i);
						// The loop's i++ then lands just after the first inserted character. With
						// '?' that is the character that ended the name, so it is scanned again in
						// the normal state, where it may open a comment, a literal or another
						// parameter.
						i = paramBeginIndex;
					}
				}
			} else {
				switch (chr) {
					case '/':
						maybeMultilineCommentBound = true;
						break;
					case '*':
						if (maybeMultilineCommentBound) {
							maybeMultilineCommentBound = false;
							inMultilineComment = true;
						}
						break;
					case '-':
						if (maybeSinglelineCommentBound) {
							maybeSinglelineCommentBound = false;
							inSinglelineComment = true;
						} else {
							maybeSinglelineCommentBound = true;
						}
						break;
					case '\'':
						inConstant = true;
						break;
					// This only marks a candidate; the next character decides. In 'x := 1' the '='
					// is not a name character, so no parameter starts.
					case ':':
						maybeParameter = true;
						paramBeginIndex = i;
						break;
					default:
						if (maybeParameter && PARAM_NAME_SYMBOLS.contains(String.valueOf(chr))) {
							inParameter = true;
						}
						maybeParameter = false;
						maybeMultilineCommentBound = false;
						maybeSinglelineCommentBound = false;
						break;
				}
			}
		}
		return sql;
	}

	public static String replaceParameters(String sql) {
		return replaceParameters(sql, null);
	}

	public static List<?> list(Query query) {
		return query.list();
	}

	public static Object uniqueResult(Query query) {
		return query.uniqueResult();
	}

	public static ScrollableResults scroll(Query query) {
		try {
			uploadUserContext(query.getQueryString());
			return query.scrollForwardOnly();
		} catch (RuntimeException e) {
			// handle gets the JDBC exception category and a deferred convertException call;
			// whatever it returns is thrown.
			throw HibernateExceptionHandleService.handle(e, HibernateException.JDBCException,
					() -> convertException(e));
		}
	}

	public static ScrollableResults scroll(SQLQuery query) {
		try {
			uploadUserContext(query.getQueryString());
			return query.scrollForwardOnly();
		} catch (RuntimeException e) {
			throw HibernateExceptionHandleService.handle(e, HibernateException.JDBCException,
					() -> convertException(e));
		}
	}

	public static int executeUpdate(Query query) {
		int res = 0;
		try {
			res = query.executeUpdate();
			return res;
		} catch (RuntimeException e) {
			throw HibernateExceptionHandleService.handle(e, HibernateException.JDBCException,
					() -> convertException(e));
		} finally {
			// This also runs on failure, when res is still 0, so a failed update leaves a row
			// count of 0 rather than an earlier one.
			SessionContext.get().setRowCount(res);
		}
	}

	public static int executeUpdate(SQLQuery query) {
		int res = 0;
		try {
			res = query.executeUpdate();
			return res;
		} catch (RuntimeException e) {
			throw HibernateExceptionHandleService.handle(e, HibernateException.JDBCException,
					() -> convertException(e));
		} finally {
			SessionContext.get().setRowCount(res);
		}
	}

	/**
	 * Error codes 30006 and 54 become an instance of a class loaded by name and built with the
	 * original exception. If loading or construction fails, the error is printed and the code
	 * falls through to ExceptionHelper.convert, which also handles every other code.
	 */
	public static RuntimeException convertException(RuntimeException e) {
		switch (HibernateExceptionHandleService.INSTANCE.getSQLException(e).getErrorCode()) {
			case 30006:
			case 54:
				try {
					Class<?> cls = Class.forName("ru.fentetec.platform.core.packages.rtl$cannot_lock");
					Constructor<?> constr = cls.getConstructor(Exception.class);
					return (RuntimeException) constr.newInstance(e);
				} catch (
					InstantiationException
							| IllegalAccessException
							| IllegalArgumentException
							| InvocationTargetException
							| NoSuchMethodException
							| SecurityException
							| ClassNotFoundException e1
				) {
					e1.printStackTrace();
				}
				break;
		}
		return ExceptionHelper.convert(e);
	}

	/**
	 * Matches the query text without regard to case and does nothing for null text. On a match,
	 * the current DAO connection is set to MEDIUM_INITIALIZATION before the session's user context
	 * items are uploaded to it.
	 */
	private static void uploadUserContext(String queryString) {
		if (queryString != null) {
			queryString = queryString.toLowerCase();
			if (
					queryString.contains("sys_context")
							|| queryString.contains("vw_rpt_")
							|| queryString.contains("vw_crit_")
			) {
				Connection cn = OperationContext.get().getDAO().getCurrentConnection();
				ConnectionService.setInitializationLevel(cn, InitSessionLevel.MEDIUM_INITIALIZATION);
				SessionContext.get().uploadUserContextItems(cn);
			}
		}
	}

	public static SQLQuery createSQLQuery(String queryString) {
		return createSQLQuery(queryString, OperationContext.get().getDAO());
	}

	public static SQLQuery createSQLQuery(String queryString, DAO dao) {
		return dao.createSQLQuery(queryString);
	}

	public static ExtendedSQLQuery createExtendedSQLQuery(String queryString) {
		return createExtendedSQLQuery(queryString, OperationContext.get().getDAO());
	}

	public static ExtendedSQLQuery createExtendedSQLQuery(String queryString, DAO dao) {
		return dao.createExtendedSQLQuery(queryString);
	}

	public static DMLReturningQuery createDMLReturningQuery(String queryString) {
		return OperationContext.get().getDAO().createDMLReturningQuery(queryString);
	}

	public static int getRowCount() {
		return SessionContext.get().getRowCount();
	}

	public static String getSequenceNextValStringFirst(String sequenceName) {
		return OperationContext.get().getCurrentSession().getSQLDialect().
				getSelectSequenceNextValString(sequenceName);
	}

	/**
	 * On Oracle, returns a call with the name placed verbatim between single quotes, so seq_a
	 * gives rtl.next_value('seq_a'). Other dialects get their own next-value text.
	 */
	public static String getSequenceNextValString(String sequenceName) {
		if(isOracleDialect()) {
			return "rtl.next_value('" + sequenceName + "')";
		}
		return getSequenceNextValStringFirst(sequenceName);
	}

	private static boolean isOracleDialect() {
		return OperationContext.get().getCurrentSession().getSQLDialect().getDatabase() == SQLDialect.Database.ORACLE;
	}

	/**
	 * Called once per replaced parameter; a null or empty return means '?'.
	 */
	public interface ParameterFoundEventListener {
		String onParameterFound(String name, int counter);
	}

}
