/*
 * Exposes three random-number routines of the database on the current operation's connection:
 * random and value each return a new Number read from output placeholder 1, and initialize seeds
 * the generator. The seed affects only later calls that reach the same database session, because
 * the generator state is held there.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public final class ora_dbms_random {

	public static ru.fentetec.platform.core.runtime.type.Number random() {
		// Obtained outside the try block, so anything thrown while getting the connection is not
		// turned into CoreRuntimeException by the catch below.
		Connection connection = OperationContext.get().getCurrentConnection();
		CallableStatement statement = null;
		try {
			statement = connection.prepareCall("BEGIN ? := DBMS_RANDOM.RANDOM; END;");
			StatementTools.registerNumber(statement, 1);
			statement.execute();
			ru.fentetec.platform.core.runtime.type.Number retval = new ru.fentetec.platform.core.runtime.type.Number();
			StatementTools.getNumber(statement, 1, retval);
			return retval;
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_random.random call", e);
		} finally {
			StatementTools.closeStatement(statement);
		}
	}

	/**
	 * Where random yields an integer, value yields a number of at least 0 and below 1; both are
	 * read back the same way through output 1.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number value() {
		Connection connection = OperationContext.get().getCurrentConnection();
		CallableStatement statement = null;
		try {
			statement = connection.prepareCall("BEGIN ? := DBMS_RANDOM.VALUE; END;");
			StatementTools.registerNumber(statement, 1);
			statement.execute();
			ru.fentetec.platform.core.runtime.type.Number retval = new ru.fentetec.platform.core.runtime.type.Number();
			StatementTools.getNumber(statement, 1, retval);
			return retval;
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_random.value call", e);
		} finally {
			StatementTools.closeStatement(statement);
		}
	}

	/**
	 * Binds seed at placeholder 1 and runs the block with executeUpdate, since the procedure
	 * returns nothing; values drawn after this call follow from that seed.
	 */
	public static void initialize(ru.fentetec.platform.core.runtime.type.Number seed) {
		Connection connection = OperationContext.get().getCurrentConnection();
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement("BEGIN DBMS_RANDOM.INITIALIZE(?); END;");
			StatementTools.setNumber(statement, 1, seed);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_random.initialize call", e);
		} finally {
			StatementTools.closeStatement(statement);
		}
	}

}
