/*
 * Translates Hibernate runtime exceptions into the platform's vocabulary. Callers test an
 * exception against a constant of the platform HibernateException enum with match, then pull the
 * SQLException, entity name or identifier out of it. Each extractor accepts only the Hibernate
 * types that carry that value and throws IllegalArgumentException naming the actual class for
 * anything else. No state is kept, so the methods can be called in any order.
 */
package ru.fentetec.platform.hibernate.impl;

import java.sql.SQLException;

import org.hibernate.JDBCException;
import org.hibernate.LazyInitializationException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.StaleObjectStateException;
import org.hibernate.StaleStateException;
import org.hibernate.UnresolvableObjectException;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.exception.SQLGrammarException;

import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;

public class HibernateExceptionHandleServiceImpl implements HibernateExceptionHandleService {

	/**
	 * Shared prefix for every failure message; it is followed by the offending class name, or in
	 * match by the enum constant's toString.
	 */
	private static final String ERR_WET = "Wrong exception type: ";

	@Override
	public SQLException getSQLException(RuntimeException e) {
		// The instanceof test also accepts subclasses such as SQLGrammarException. A null e fails
		// it and then throws NullPointerException on getClass, not IllegalArgumentException.
		if (e instanceof JDBCException) {
			return ((JDBCException) e).getSQLException();
		} else
			throw new IllegalArgumentException(ERR_WET + e.getClass().getName());
	}

	@Override
	public String getEntityName(RuntimeException e) {
		// Only these two types yield an entity name; any other exception, for example a plain
		// JDBCException, throws IllegalArgumentException.
		if (e instanceof ObjectNotFoundException) {
			return ((ObjectNotFoundException) e).getEntityName();
		} else if (e instanceof StaleObjectStateException) {
			return ((StaleObjectStateException) e).getEntityName();
		} else
			throw new IllegalArgumentException(ERR_WET + e.getClass().getName());
	}

	@Override
	public Object getEntityIdentifier(RuntimeException e) {
		if (e instanceof ObjectNotFoundException) {
			return ((ObjectNotFoundException) e).getIdentifier();
		} else if (e instanceof StaleObjectStateException) {
			return ((StaleObjectStateException) e).getIdentifier();
		} else
			throw new IllegalArgumentException(ERR_WET + e.getClass().getName());
	}

	@Override
	public boolean match(RuntimeException e, HibernateException required) {
		// Every case uses instanceof, so one exception can match several constants: a
		// SQLGrammarException matches both SQLGrammarException and JDBCException. A null e matches
		// nothing and returns false.
		switch (required) {
		case HibernateException:
			// The name is fully qualified because the platform enum imported above has the same
			// simple name; this case matches any Hibernate exception.
			return e instanceof org.hibernate.HibernateException;
		case LazyInitializationException:
			return e instanceof LazyInitializationException;
		case LockAcquisitionException:
			return e instanceof LockAcquisitionException;
		case NonUniqueObjectException:
			return e instanceof NonUniqueObjectException;
		case ObjectNotFoundException:
			return e instanceof ObjectNotFoundException;
		case UnresolvableObjectException:
			return e instanceof UnresolvableObjectException;
		case StaleObjectStateException:
			return e instanceof StaleObjectStateException;
		case StaleStateException:
			return e instanceof StaleStateException;
		case SQLGrammarException:
			return e instanceof SQLGrammarException;
		case JDBCException:
			return e instanceof JDBCException;
		// Reached only by an enum constant that has no case here.
		default:
			throw new IllegalArgumentException(ERR_WET + required.toString());
		}
	}
}
