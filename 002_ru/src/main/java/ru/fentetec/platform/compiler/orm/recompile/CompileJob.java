/*
 * Job that recompiles the method identified by mid by calling the database function
 * method.recompile over the runner's JDBC connection. The function's integer result becomes the
 * exit code.
 */
package ru.fentetec.platform.compiler.orm.recompile;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

public class CompileJob extends BaseJob{
	private String mid;   // MID
	
	public CompileJob (String mid) {
	  this.mid = mid;	
	}
	
	public String toString () {
	  return "MID:"+mid+ " "+getExitCode()+(getException()==null ? "" : " : " + getException());	
	}
	
	public String getMid () {
	  return mid;	
	}

	public int run (Runnable ctx) throws Throwable {
		if (ctx==null) {
		  // With no context there is no connection, so the job ends with code 100.
		  return 100;	
		}
		
		// ctx must be an SQLRunner; any other type fails the cast, and the runner records that
		// exception.
		Connection conn = ((SQLRunner)ctx).getConnection ();
		try {
		  String call = "begin ? := method.recompile(?, false); end;";
		  try (CallableStatement cs = conn.prepareCall(call)) {
		    cs.registerOutParameter (1, Types.INTEGER);
		    cs.setString (2, mid);
		    cs.executeUpdate ();
		    int i    = cs.getInt(1);
		    boolean b = cs.wasNull();
		    // A SQL NULL maps to -1 because getInt returns 0 for NULL, which would read as
		    // success.
		    return b ? -1 : i;
		  }	
		} catch (Throwable t) {
		  throw t;	
		}
	}
}
