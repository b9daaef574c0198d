/*
 * Runs Oracle DBMS_JOB procedures from Java. Each call is wrapped in an anonymous PL/SQL block on
 * the connection taken from the current OperationContext. Every method prepares the block, binds
 * the platform-typed arguments by position in the order the placeholders appear, and executes it.
 * The statement is closed in finally, so it is released on both success and failure. Any
 * SQLException is rethrown as an unchecked CoreRuntimeException labelled with the procedure name.
 * The submit overloads and user_export use a CallableStatement because they read OUT values back
 * into the caller's objects after execution.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;

/**
 * Прокси-класс 
 */

public final class ora_dbms_job {
	/**
	 * Sets or clears the broken state of a job and its next run date. The flag is bound at
	 * position 2 through setBoolean and passes through valmgr.char2bool inside the block before it
	 * reaches DBMS_JOB.BROKEN.
	 */
	public static void broken(Number job, Boolean broken, Date next_date) {
		// The connection belongs to the current operation, so it is never closed here; only the
		// statement this method opened is closed.
		Connection conn = OperationContext.get().getCurrentConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("BEGIN DBMS_JOB.BROKEN(?,valmgr.char2bool(?),?); END;");
			StatementTools.setNumber(stmt, 1, job);
			StatementTools.setBoolean(stmt, 2, broken);
			StatementTools.setDate(stmt, 3, next_date);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.broken call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	/**
	 * Changes all four job attributes in one call. The positions must follow the DBMS_JOB.CHANGE
	 * parameter order: job, what, next_date, interval.
	 */
	public static void change(Number job, Varchar2 what, Date next_date, Varchar2 interval) {
		Connection conn = OperationContext.get().getCurrentConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("BEGIN DBMS_JOB.CHANGE(?,?,?,?); END;");
			StatementTools.setNumber(stmt, 1, job);
			StatementTools.setVarchar2(stmt, 2, what);
			StatementTools.setDate(stmt, 3, next_date);
			StatementTools.setVarchar2(stmt, 4, interval);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.change call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	/**
	 * Replaces only the interval expression of the given job.
	 */
	public static void interval(Number job, Varchar2 interval) {
		Connection conn = OperationContext.get().getCurrentConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("BEGIN DBMS_JOB.INTERVAL(?,?); END;");
			StatementTools.setNumber(stmt, 1, job);
			StatementTools.setVarchar2(stmt, 2, interval);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.interval call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	/**
	 * Unlike submit, the job number is an input here, so the caller chooses it and nothing is read
	 * back. no_parse takes the same setBoolean and valmgr.char2bool path as in broken.
	 */
	public static void isubmit(Number job, Varchar2 what, Date next_date, Varchar2 interval, Boolean no_parse) {
		Connection conn = OperationContext.get().getCurrentConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("BEGIN DBMS_JOB.ISUBMIT(?,?,?,?,valmgr.char2bool(?)); END;");
			StatementTools.setNumber(stmt, 1, job);
			StatementTools.setVarchar2(stmt, 2, what);
			StatementTools.setDate(stmt, 3, next_date);
			StatementTools.setVarchar2(stmt, 4, interval);
			StatementTools.setBoolean(stmt, 5, no_parse);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.isubmit call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	/**
	 * Moves the next run of the job to the given date.
	 */
	public static void next_date(Number job, Date next_date) {
		Connection conn = OperationContext.get().getCurrentConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("BEGIN DBMS_JOB.NEXT_DATE(?,?); END;");
			StatementTools.setNumber(stmt, 1, job);
			StatementTools.setDate(stmt, 2, next_date);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.next_date call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	public static void remove(Number job) {
		Connection conn = OperationContext.get().getCurrentConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("BEGIN DBMS_JOB.REMOVE(?); END;");
			StatementTools.setNumber(stmt, 1, job);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.remove call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	public static void run(Number job) {
		Connection conn = OperationContext.get().getCurrentConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("BEGIN DBMS_JOB.RUN(?); END;");
			StatementTools.setNumber(stmt, 1, job);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.run call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	/**
	 * The job argument is output only: its incoming value is never bound. After execute, the
	 * number assigned by DBMS_JOB.SUBMIT is written into it, so the caller must pass a Number
	 * object and read it afterwards.
	 */
	public static void submit(Number job, Varchar2 what, Date next_date, Varchar2 interval, Boolean no_parse) {
		Connection conn = OperationContext.get().getCurrentConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("BEGIN DBMS_JOB.SUBMIT(?,?,?,?,valmgr.char2bool(?)); END;");
			// Position 1 must be registered as an OUT parameter before execute, or getNumber after
			// execute has nothing to read.
			StatementTools.registerNumber(stmt, 1);
			StatementTools.setVarchar2(stmt, 2, what);
			StatementTools.setDate(stmt, 3, next_date);
			StatementTools.setVarchar2(stmt, 4, interval);
			// no_parse is turned into a character value by TypeUtils.bool_char and bound as
			// Varchar2, then valmgr.char2bool converts it back inside the block.
			StatementTools.setVarchar2(stmt, 5, TypeUtils.bool_char(no_parse));
			stmt.execute();
			// Reached only when execute succeeded, so job is left untouched if the call fails.
			StatementTools.getNumber(stmt, 1, job);
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.submit call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	/**
	 * Same flow as the five-argument submit, with instance and force added at positions 6 and 7.
	 * force follows the same bool_char and char2bool path as no_parse.
	 */
	public static void submit(Number job, Varchar2 what, Date next_date, Varchar2 interval, Boolean no_parse, Number instance, Boolean force) {
		Connection conn = OperationContext.get().getCurrentConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("BEGIN DBMS_JOB.SUBMIT(?,?,?,?,valmgr.char2bool(?),?,valmgr.char2bool(?)); END;");
			StatementTools.registerNumber(stmt, 1);
			StatementTools.setVarchar2(stmt, 2, what);
			StatementTools.setDate(stmt, 3, next_date);
			StatementTools.setVarchar2(stmt, 4, interval);
			StatementTools.setVarchar2(stmt, 5, TypeUtils.bool_char(no_parse));
			StatementTools.setNumber(stmt, 6, instance);
			StatementTools.setVarchar2(stmt, 7, TypeUtils.bool_char(force));
			stmt.execute();
			StatementTools.getNumber(stmt, 1, job);
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.submit call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	/**
	 * Only job is sent, and position 2 is registered as output only. The prior content of mycall
	 * is therefore not passed to the database and is overwritten with the returned text after
	 * execute.
	 */
	public static void user_export(Number job, Varchar2 mycall) {
		Connection conn = OperationContext.get().getCurrentConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("BEGIN DBMS_JOB.USER_EXPORT(?,?); END;");
			StatementTools.setNumber(stmt, 1, job);
			StatementTools.registerVarchar2(stmt, 2);
			stmt.execute();
			StatementTools.getVarchar2(stmt, 2, mycall);
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.user_export call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}

	/**
	 * Replaces the PL/SQL text the job runs.
	 */
	public static void what(Number job, Varchar2 what) {
		Connection conn = OperationContext.get().getCurrentConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("BEGIN DBMS_JOB.WHAT(?,?); END;");
			StatementTools.setNumber(stmt, 1, job);
			StatementTools.setVarchar2(stmt, 2, what);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("dmbs_job.what call", e);
		} finally {
			StatementTools.closeStatement(stmt);
		}
	}
}
