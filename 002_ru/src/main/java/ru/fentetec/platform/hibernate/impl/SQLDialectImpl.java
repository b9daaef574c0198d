/*
 * Adapts a Hibernate Dialect to the platform SQLDialect interface. It classifies the database and
 * hands sequence SQL and select rewriting to the wrapped dialect.
 */
package ru.fentetec.platform.hibernate.impl;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.PostgreSQLDialect;

import ru.fentetec.platform.hibernate.SQLDialect;

class SQLDialectImpl implements SQLDialect {

	private Dialect dialect;

	public SQLDialectImpl(Dialect dialect) {
		this.dialect = dialect;
	}

	@Override
	public Database getDatabase() {
		// instanceof also accepts dialect subclasses. Any other dialect, including null, yields
		// OTHER.
		if (dialect instanceof OracleDialect) {
			return Database.ORACLE;
		}
		if (dialect instanceof PostgreSQLDialect) {
			return Database.POSTGRESQL;
		}
		return Database.OTHER;
	}

	@Override
	public String getSequenceNextValString(String sequenceName) {
		// Goes through the dialect's sequence support, which supplies the SQL for the next
		// sequence value.
		return dialect.getSequenceSupport().getSequenceNextValString(sequenceName);
	}

	@Override
	public String getSelectSequenceNextValString(String sequenceName) {
		return dialect.getSequenceSupport().getSelectSequenceNextValString(sequenceName);
	}

	@Override
	public String transformSelectString(String select) {
		return dialect.transformSelectString(select);
	}

}
