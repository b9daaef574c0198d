/*
 * Runs dbms_utility routines in the database through anonymous PL/SQL blocks on the connection of
 * the current OperationContext, and maps the results back into the platform's Number, Varchar2 and
 * table types. Each method prepares one CallableStatement, binds its inputs, registers its
 * outputs, executes, copies the outputs into caller-supplied or new objects, and closes the
 * statement in a finally block. Any SQLException is rethrown as a CoreRuntimeException naming the
 * routine. Collection arguments travel as text: comma lists for the name arrays, and generated
 * literal statements plus a delimited result string for instance tables.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;
import ru.fentetec.platform.oracle.runtime.dbms_utility;

final public class ora_dbms_utility {
	public static ru.fentetec.platform.core.runtime.type.Number get_hash_value(Varchar2 name,
			ru.fentetec.platform.core.runtime.type.Number base, ru.fentetec.platform.core.runtime.type.Number hash_size) {
		ru.fentetec.platform.core.runtime.type.Number result;
		CallableStatement cs = null;
		// The result is created empty and filled in place by getNumber from out parameter 1.
		result = new ru.fentetec.platform.core.runtime.type.Number();

		try {
			cs = OperationContext.get().getCurrentConnection()
					.prepareCall("begin ? := dbms_utility.get_hash_value(?, ?, ?); end;");
			StatementTools.registerNumber(cs, 1);
			StatementTools.setVarchar2(cs, 2, name);
			StatementTools.setNumber(cs, 3, base);
			StatementTools.setNumber(cs, 4, hash_size);
			// Parameter 1 is the function result, and 2 to 4 are the name, base and hash size in
			// call order.
			cs.executeUpdate();
			StatementTools.getNumber(cs, 1, result);
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_utility.get_hash_value call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
		return result;
	}

	public static void comma_to_table(Varchar2 list,
			ru.fentetec.platform.core.runtime.type.Number tablen, IndexByTable<ru.fentetec.platform.core.runtime.type.Number, Varchar2> tab) {
		CallableStatement cs = null;
		Varchar2 list2;
		list2 = new Varchar2();
		// Makes a round trip: the input is split into an lname_array and then joined again. The
		// count comes from comma_to_table and the text from table_to_comma.
		String sql = 
				"declare " + 
				"	tablen BINARY_INTEGER; " + 
				"	tablen2 BINARY_INTEGER; " + 
				"	tab dbms_utility.lname_array; " + 
				"	list VARCHAR2(32767);" + 
				"begin " + 
				"	dbms_utility.comma_to_table(?, tablen, tab); " + 
				"	dbms_utility.table_to_comma(tab, tablen2, list); " + 
				"	? := tablen; " + 
				"	? := list; " + 
				"end;";
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setVarchar2(cs, 1, list);
			StatementTools.registerNumber(cs, 2);
			StatementTools.registerVarchar2(cs, 3);
			cs.executeUpdate();
			StatementTools.getNumber(cs, 2, tablen);
			StatementTools.getVarchar2(cs, 3, list2);
			// tab is cleared only after a successful call, so a failed call leaves the caller's
			// table untouched.
			tab.delete();
			ru.fentetec.platform.core.runtime.type.Number i = ru.fentetec.platform.core.runtime.type.Number.ZERO();
			// Rebuilds tab from the re-joined comma list rather than from the lname_array itself,
			// numbering elements from 1; a null result string leaves tab empty.
			if (!list2.isNull_booleanValue()) {
				// Java split drops trailing empty strings. For example, the rejoined text "a,b"
				// gives tab(1)='a' and tab(2)='b', with tablen set to 2 by the database.
				for (String str : list2.getValue().split(",")) {
					i.inc();
					tab.set(i, new Varchar2(str));
				}
			}
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_utility.comma_to_table call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}


	public static void table_to_comma(IndexByTable<ru.fentetec.platform.core.runtime.type.Number, ?> tab,
			ru.fentetec.platform.core.runtime.type.Number tablen, Varchar2 list) {
		CallableStatement cs = null;
		Varchar2 list2 = new Varchar2();
		
		if (tab.count().getIntValue() > 0) {
			String tmp = "";
			// Reads keys 1 through count, so the table is assumed to be dense and one-based;
			// any other key layout reads different elements.
			for (int i = 1; i <= tab.count().getIntValue(); i++) {
				// Each element is appended through string concatenation, so a null element is
				// written as the text null. The last character is then cut off to remove the
				// trailing comma, so {1:'x',2:'y'} becomes "x,y".
				tmp += tab.get(new ru.fentetec.platform.core.runtime.type.Number(i)) + ",";
			}
			
			list2 = new Varchar2(tmp.substring(0, tmp.length() - 1));
			
			String sql = 
					"declare " + 
					"	tablen BINARY_INTEGER; " + 
					"	tablen2 BINARY_INTEGER; " + 
					"	tab dbms_utility.lname_array; " + 
					"	list VARCHAR2(32767);" + 
					"begin " + 
					"	dbms_utility.comma_to_table(?, tablen, tab); " + 
					"	dbms_utility.table_to_comma(tab, tablen2, list); " + 
					"	? := tablen2; " + 
					"	? := list; " + 
					"end;";
			try {
				cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
				StatementTools.setVarchar2(cs, 1, list2);
				StatementTools.registerNumber(cs, 2);
				StatementTools.registerVarchar2(cs, 3);

				cs.executeUpdate();
				StatementTools.getNumber(cs, 2, tablen);
				StatementTools.getVarchar2(cs, 3, list);
			} catch (SQLException e) {
				throw new CoreRuntimeException("dbms_utility.table_to_comma call", e);
			} finally {
				StatementTools.closeStatement(cs);
			}
		} else {
			// The caller's list and tablen are cleared in place when tab is empty.
			list.assign(new Varchar2());
			tablen.assign(new ru.fentetec.platform.core.runtime.type.Number(0));
		}
	}
	
	public static ru.fentetec.platform.core.runtime.type.Boolean is_cluster_database() {
		Varchar2 isCluster;
		CallableStatement cs = null;
		
		isCluster = new Varchar2();
		try {
			cs = OperationContext.get().getCurrentConnection()
						.prepareCall("declare  isCluster boolean; begin isCluster := dbms_utility.is_cluster_database(); "
									+" ? := valmgr.bool2char(isCluster);end;");
			StatementTools.registerVarchar2(cs, 1);
			cs.executeUpdate();
			StatementTools.getVarchar2(cs, 1, isCluster);
		} catch (SQLException e) {
			throw new CoreRuntimeException("dbms_utility.is_cluster_database call", e);
		} finally {
			StatementTools.closeStatement(cs);
		}
		return TypeUtils.char2bool(isCluster);
	}
	
	public static void active_instances(dbms_utility.instance_table it, ru.fentetec.platform.core.runtime.type.Number instance_count) {
		CallableStatement cs = null;
		String sql = "declare\n" +
				"    it dbms_utility.instance_table;\n" +
				"    ir dbms_utility.instance_record;\n" +
				"    s varchar2(32767);\n" +
				"    i number;\n" +
				"    instance_count number;\n" +
				"begin\n" +
				"    it.delete;\n";
		   ru.fentetec.platform.core.runtime.type.Number I = new ru.fentetec.platform.core.runtime.type.Number(38,0).assign(it.first());
		   while (ru.fentetec.platform.core.runtime.type.Boolean.not(I.isNull()).booleanValue())
			{
			   dbms_utility.instance_record ir = it.get(I);
			   String instNumber = ir.INST_NUMBER.isNull_booleanValue()?
					   "null": ir.INST_NUMBER.toString();
			   String instName = ir.INST_NAME.isNull_booleanValue()?
					   "null": "'" + ir.INST_NAME.getValue().replace("'", "''") + "'";
			    // The IN contents of it are rebuilt as literal PL/SQL statements, one per element,
			    // keeping the original index keys; a null field is written as the keyword null,
			    // and a name is wrapped in single quotes with its own quotes doubled.
			    sql += "    ir := null; ir.inst_number := " + instNumber+"; ir.inst_name := " + instName+";\n"+
			    		"    it("+I.getLongValue()+") := ir;\n";
			    I.assign(it.next(I));
			}
		   // The output is one string. For each element, the loop appends an entry marker and then
		   // the index, number and name, with separators between them. A null name adds nothing,
		   // so its field is empty.
		   sql += "    dbms_utility.active_instances(it, instance_count);\n" +
	    			"    ? := instance_count;\n" +
	    			"    i := it.first;\n" +
	    			"    while i is not null loop\n" +
	    			"        s := s || '@%' || i || '%' || it(i).inst_number || '%' || it(i).inst_name;\n" +
	    			"        i := it.next(i);\n" +
	    			"    end loop;\n" +
	    			"    ? := s\n"+
	    			";end;";
		   try {
				cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
				// Out parameters are numbered only by the two placeholders in the block; the IN
				// data is embedded as literals rather than bound.
				StatementTools.registerNumber(cs, 1); 
				StatementTools.registerVarchar2(cs, 2); 
				cs.executeUpdate();
				StatementTools.getNumber(cs, 1, instance_count);
				Varchar2 v = new Varchar2();
				StatementTools.getVarchar2(cs, 2, v);
				if (!v.isNull_booleanValue())
    	        {
    	            String[] entries = v.getValue().split("" + ((char)64) + ((char)37) + "");
    	            // Entry 0 is the text before the first marker, which holds no record, so
    	            // parsing starts at 1.
    	            for (int i = 1; i < entries.length; i++)
    	            {
    	                String[] fields = entries[i].split(""+((char) 37));
    	                I.assign(new Varchar2(fields[0]));
    	                // it is never cleared on the Java side. Keys returned by the database are
    	                // created if missing and overwritten if present, while other existing keys
    	                // keep their old records.
    	                if (!it.exists(I).booleanValue())
    	                {
    	                	it.set(I, new dbms_utility.instance_record());
    	                }
    	                dbms_utility.instance_record ir = it.get(I);
    	                ir.INST_NUMBER.assign(new ru.fentetec.platform.core.runtime.type.Number(fields[1]));
    	                // The name field is trimmed before it is stored.
    	                ir.INST_NAME.assign(fields[2].trim());
    	            }
    	        }
		   } catch (SQLException e) {
				throw new CoreRuntimeException("dbms_utility.active_instances call", e);
			} finally {
				StatementTools.closeStatement(cs);
			}
	}
}
