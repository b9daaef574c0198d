package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Static wrappers for htp.print on the current connection. The value is always bound as a
 * parameter; the date is cast to DATE so that the database picks the DATE overload.
 */
public final class ora_htp {

	/**
	 * Prints a character value.
	 */
	public static void print(Varchar2 cbuf) {

		// ps stays null if prepareStatement throws, and finally still hands it to closeStatement.
		PreparedStatement ps = null;

		try {
			// Uses the connection of the current operation, so the output goes to that session.
			// Only the statement is closed here, not the connection.
			ps = OperationContext.get().getCurrentConnection().prepareStatement(
					"begin htp.print(?); end;");
			StatementTools.setVarchar2(ps, 1, cbuf);

			ps.executeUpdate();
		} catch (SQLException e) {
			// The SQLException becomes unchecked with its cause kept, so callers need no throws
			// clause.
			throw new CoreRuntimeException("htp.print call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}

	}

	/**
	 * Prints a date value.
	 */
	public static void print(Date dbuf) {

		PreparedStatement ps = null;

		try {
			ps = OperationContext.get().getCurrentConnection().prepareStatement(
					"begin htp.print(cast(? as date)); end;");
			StatementTools.setDate(ps, 1, dbuf);

			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("htp.print call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}

	}

	/**
	 * Prints a numeric value.
	 */
	public static void print(Number nbuf) {

		PreparedStatement ps = null;

		try {
			ps = OperationContext.get().getCurrentConnection().prepareStatement(
					"begin htp.print(?); end;");
			// Same statement text as the Varchar2 overload. Only the binding differs.
			StatementTools.setNumber(ps, 1, nbuf);

			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("htp.print call", e);
		} finally {
			StatementTools.closeStatement(ps);
		}

	}
}
