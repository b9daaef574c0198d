/*
 * Exposes database-style utility routines as static methods on a Package subclass. Hashing,
 * list/table conversion and cluster queries forward to the ora_dbms_utility proxy, stack text
 * comes from StackUtils, and timing comes from DateUtil. Each result is wrapped in the runtime's
 * Varchar2, Number or Boolean types.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.DateUtil;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_utility;

public class dbms_utility extends Package {

	private static final long serialVersionUID = -6886032105052864909L;

	public static final String STACK_TRACE_MARKER = "DBMS_UTILITY_STACK_TRACE";

	/**
	 * Holds an instance name and number. copy goes through the copy constructor, which delegates
	 * to assign.
	 */
	public static final class instance_record implements Clonable<instance_record> {

		public instance_record () {}

		/**
		 * A null argument yields a record with fresh empty fields, because assign is skipped.
		 */
		public instance_record(instance_record r) {
			this();
			if (r != null) {
				assign(r);
			}
		}

		/**
		 * Assigns each field of r into this record's own field objects, so r must not be null.
		 */
		public final void assign(instance_record r) {
			INST_NAME.assign(r.INST_NAME);
			INST_NUMBER.assign(r.INST_NUMBER);
		}

		@Override
		public instance_record copy() {
			return new instance_record(this);
		}

		public Varchar2 INST_NAME = new Varchar2(60);

		public Number INST_NUMBER = new Number();
	}

	/**
	 * Index-by table keyed by Number whose values are instance_record objects. Its elements are
	 * built by createValue.
	 */
	public static class instance_table
			extends IndexByTable<Number, instance_record> {

		private static final long serialVersionUID = 1;

		public instance_table() {
			super(new TableTraits<>(Null.toNumber(), instance_record.class));
		}

		@Override
		public instance_table copy() {
			// Copies by building a fresh table and assigning this table's contents into it.
			instance_table c_t = new instance_table();
			c_t.assign(this);
			return c_t;
		}

		@Override
		protected instance_record createValue() {
			return new instance_record();
		}

		@Override
		public instance_record get(Number key, boolean create) {
			if (exists(key).getValue()) {
				return super.get(key, false);
			} else {
				if (create) {
					return set(key, (instance_record) null);
				} else {
					return null;
				}
			}
		}

	}

	/**
	 * Wraps the value of DateUtil.getTime in a Number.
	 */
	public static Number get_time() {
		return new Number(DateUtil.getTime());
	}

	public static Number get_hash_value(Varchar2 name, Number base, Number hash_size) {
		return ora_dbms_utility.get_hash_value(name, base, hash_size);
	}

	/**
	 * stackSize is unwrapped with getIntValue, so it must be a non-null Number. The no-argument
	 * overload leaves the depth to StackUtils.
	 */
	public static Varchar2 format_call_stack(Number stackSize) {
		return new Varchar2(StackUtils.format_call_stack(stackSize.getIntValue()));
	}

	public static Varchar2 format_call_stack() {
		return new Varchar2(StackUtils.format_call_stack());
	}

	/**
	 * Returns nothing, so any parsed entries and their count can only come back through tab and
	 * tablen.
	 */
	public static void comma_to_table(Varchar2 list,
			Number tablen,
			IndexByTable<Number, Varchar2> tab) {
		ora_dbms_utility.comma_to_table(list, tablen, tab);
	}

	public static void table_to_comma(IndexByTable<Number, ?> tab,
			Number tablen,
			Varchar2 list) {
		ora_dbms_utility.table_to_comma(tab, tablen, list);
	}

	/**
	 * Same pattern as format_call_stack: the Number depth is passed as an int.
	 */
	public static Varchar2 format_error_stack(Number stackSize) {
		return new Varchar2(StackUtils.format_error_stack(stackSize.getIntValue()));
	}

	public static Varchar2 format_error_stack() {
		return new Varchar2(StackUtils.format_error_stack());
	}

	/**
	 * Same pattern again, here for the error backtrace.
	 */
	public static Varchar2 format_error_backtrace(Number stackSize) {
		return new Varchar2(StackUtils.format_error_backtrace(stackSize.getIntValue()));
	}

	public static Varchar2 format_error_backtrace() {
		return new Varchar2(StackUtils.format_error_backtrace());
	}

	/**
	 * The instance list and count are filled through the arguments, which the proxy receives.
	 */
	public static void active_instances(instance_table it,
			Number instance_count) {
		ora_dbms_utility.active_instances(it, instance_count);
	}

	public static Boolean is_cluster_database() {
		return ora_dbms_utility.is_cluster_database();
	}

	/**
	 * No package state to set up.
	 */
	@Override
	public void initialize() {
	}
}
