/*
 * Groups method-related operations for the runtime. It defines constants for text types,
 * package-name prefixes and source-section keys, a three-field record method_ref_t, and a
 * Number-keyed table of those records. It also provides overload families for generation,
 * renaming, name building, properties, source storage and recompilation. Short overloads forward
 * to one full form per family and supply null, a Boolean constant or a Null value for omitted
 * trailing arguments. get_target is the only method with its own branch: it returns PLSQL_TEXT for
 * the ids RTL and PL_SQL before the common path. Records copy by value through assign, and the
 * table creates and copies entries through that type.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class method extends CorePackage {
	private static final long serialVersionUID = 2187677743598427669L;
	
	/**
	 * Text-type codes 0, 1 and 2, passed as the Number arguments p_in_text_type, p_out_text_type
	 * and p_out_text_type of set_def_target; get_target returns PLSQL_TEXT.
	 */
	public final static Number PLSQL_TEXT = new Number(0L);
	public final static Number PLPLUS_TEXT = new Number(1L);
	public final static Number JAVA_TEXT = new Number(2L);
	
	/**
	 * Two-character name prefixes, one for packages and one for archives.
	 */
	public final static Varchar2 PACK_PREFIX = new Varchar2("Z$");
	public final static Varchar2 ARCH_PREFIX = new Varchar2("Z_");
	
	/**
	 * Section keys, given as Varchar2 values to match the p_section argument of set_source.
	 */
	public final static Varchar2 PARAMETERS_SECTION  = new Varchar2("PARAMS");
	public final static Varchar2 PUBLIC_VARS_SECTION = new Varchar2("PUBLIC_VARS");
	public final static Varchar2 PUBLIC_SECTION      = new Varchar2("PUBLIC");
	public final static Varchar2 PRIVATE_SECTION     = new Varchar2("PRIVATE");
	public final static Varchar2 VALIDATE_SECTION    = new Varchar2("VALIDATE");
	public final static Varchar2 VALIDATE_SYS_SECTION   = new Varchar2("VALIDSYS");
	public final static Varchar2 EXECUTE_SECTION     = new Varchar2("EXECUTE");
	public final static Varchar2 EXECUTE_SYS_SECTION = new Varchar2("EXECUTESYS");
	
	public final static Varchar2 standalone_extension_property = new Varchar2("STANDALONE_EXTENSION");
	
	/**
	 * Method ids that get_target maps straight to PLSQL_TEXT.
	 */
	private final static Varchar2 RTL = new Varchar2("RTL");
	private final static Varchar2 PL_SQL = new Varchar2("PL_SQL");
	
	/**
	 * The three fields are final references, so assign changes their contents rather than
	 * replacing them; copy and the copy constructor rely on this.
	 */
	public static class method_ref_t implements Clonable<method_ref_t> {

		public final Varchar2 id = new Varchar2();
		public final Varchar2 class_id = new Varchar2();
		public final Varchar2 short_name = new Varchar2();
		
		public method_ref_t() {
		}

		public method_ref_t(method_ref_t other) {
			this();
			assign(other);
		}
		
		public void assign(method_ref_t other) {
			// A null source copies the values of a freshly constructed instance, so assign(null)
			// overwrites all three fields instead of leaving the old values.
			if (other == null)
				assign(new method_ref_t());
			else {
				id.assign(other.id);
				class_id.assign(other.class_id);
				short_name.assign(other.short_name);
			}
		}
		
		@Override
		public method_ref_t copy() {
			method_ref_t cpy = new method_ref_t();
			cpy.assign(this);
			return cpy;
		}
		
	}
	
	public static class method_ref_tbl_t extends IndexByTable<Number, method_ref_t> {
		private static final long serialVersionUID = 1L;

		public method_ref_tbl_t() {
			// The table traits take Null.toNumber() and the record class; createValue below gives
			// each new slot an empty method_ref_t.
			super(new TableTraits<Number, method_ref_t>(Null.toNumber(), method_ref_t.class));
		}

		@Override
		public IndexByTable<Number, method_ref_t> copy() {
			method_ref_tbl_t tbl = new method_ref_tbl_t();
			tbl.assign(this);
			return tbl;
		}

		@Override
		protected method_ref_t createValue() {
			return new method_ref_t();
		}
	}
	
	
	public method(CorePackageProvider packageProvider) {
		super(packageProvider);
	}
	
	/**
	 * The generate overloads pass Java null for every omitted argument down to the six-argument
	 * form.
	 */
	public Number generate(final Varchar2 p_method_id) {
		return generate(p_method_id, null, null, null, null, null);
	}
	
	public Number generate(final Varchar2 p_method_id, final Number p_in_text_type) {
		return generate(p_method_id, p_in_text_type, null, null, null, null);
	}
	
	public Number generate(final Varchar2 p_method_id, final Number p_in_text_type, final Number p_out_text_type) {
		return generate(p_method_id, p_in_text_type, p_out_text_type, null, null, null);
	}
	
	public Number generate(final Varchar2 p_method_id, final Number p_in_text_type, final Number p_out_text_type, final Boolean p_recompile) {
		return generate(p_method_id, p_in_text_type, p_out_text_type, p_recompile, null, null);
	}
	
	public Number generate(final Varchar2 p_method_id, final Number p_in_text_type, final Number p_out_text_type, final Boolean p_recompile, final Varchar2 p_short_name) {
		return generate(p_method_id, p_in_text_type, p_out_text_type, p_recompile, p_short_name, null);
	}
	
	public Number generate(Varchar2 p_method_id, final Number p_in_text_type, final Number p_out_text_type, final Boolean p_recompile, final Varchar2 p_short_name, final Boolean p_update_src) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	/**
	 * Unlike generate, change_short_name fills its gaps with values: compile is Boolean.TRUE,
	 * error is Boolean.FALSE and update_src is Null.toBoolean().
	 */
	public Number change_short_name(final Varchar2 p_method_id, final Varchar2 p_short_name) {
		return change_short_name(p_method_id, p_short_name, Boolean.TRUE, Boolean.FALSE, Null.toBoolean());
	}
	
	public Number change_short_name(final Varchar2 p_method_id, final Varchar2 p_short_name, final Boolean _p_compile) {
		return change_short_name(p_method_id, p_short_name, _p_compile, Boolean.FALSE, Null.toBoolean());
	}
	
	public Number change_short_name(final Varchar2 p_method_id, final Varchar2 p_short_name, final Boolean _p_compile, final Boolean _p_error) {
		return change_short_name(p_method_id, p_short_name, _p_compile, _p_error, Null.toBoolean());
	}
	
	public Number change_short_name(final Varchar2 p_method_id, final Varchar2 p_short_name, final Boolean _p_compile, final Boolean _p_error, final Boolean _p_update_src) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public Varchar2 conv_pack_name(final Varchar2 p_name, final Boolean p_arch) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	/**
	 * Omitted id and archive arguments reach the four-argument form as null.
	 */
	public Varchar2 make_pack_name(final Varchar2 p_class_id, final Varchar2 p_short_name) {
		return make_pack_name(p_class_id, p_short_name, null, null);
	}
	
	public Varchar2 make_pack_name(final Varchar2 p_class_id, final Varchar2 p_short_name, final Varchar2 p_id) {
		return make_pack_name(p_class_id, p_short_name, p_id, null);
	}
	
	public Varchar2 make_pack_name(final Varchar2 p_class_id, final Varchar2 p_short_name, final Varchar2 p_id, final Varchar2 p_arch) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public Varchar2 make_proc_name(final Varchar2 p_short_name, final Boolean p_validate, final Varchar2 p_prefix) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	/**
	 * Omitted property and value arguments arrive as null.
	 */
	public void set_property(final Varchar2 p_method_id) {
		set_property(p_method_id, null, null);
	}
	
	public void set_property(final Varchar2 p_method_id, final Varchar2 p_property) {
		set_property(p_method_id, p_property, null);
	}
	
	public void set_property(final Varchar2 p_method_id, final Varchar2 p_property, final Varchar2 p_value) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public void put_property(final Varchar2 p_string, final Varchar2 p_property, final Varchar2 p_value) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public Varchar2 extract_property(final Varchar2 p_string, final Varchar2 p_property) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	/**
	 * The one-argument form passes null as the property.
	 */
	public Varchar2 extract_property(final Varchar2 p_string) {
		return extract_property(p_string, null);
	}
	
	public Number get_rtl_idx(final Number p_idx) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	/**
	 * Uses Null.toNumber() rather than null as the default index.
	 */
	public Number get_rtl_idx() {
		return get_rtl_idx(Null.toNumber());
	}
	
	public Number get_user_source_line() {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public Varchar2 get_user_source(final Varchar2 p_name, final Varchar2 p_type, final Varchar2 p_owner, final Varchar2 comments) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public Number get_target(final Varchar2 p_method_id) {
		// Each eq call yields a Boolean whose booleanValue decides the branch. For example,
		// "PL_SQL" fails the first test, passes the second and returns PLSQL_TEXT (0); any other
		// id goes on to the next line.
		if (RTL.eq(p_method_id).booleanValue() || PL_SQL.eq(p_method_id).booleanValue())
			return PLSQL_TEXT;
		throw new NotImplemented(this.getClass().getName());
	}
	
	public Varchar2 method_signature(final Varchar2 p_method_id, final Varchar2 p_flags, final Varchar2 p_result, final Boolean p_parname, final Boolean p_upclass) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public void set_source(final Varchar2 p_name, final Varchar2 p_section, final Varchar2 p_text) {
		// The fourth argument, _p_last, is passed as null.
		set_source(p_name, p_section, p_text, null);
	}
	
	public void set_source(final Varchar2 p_name, final Varchar2 p_section, final Varchar2 p_text, final Boolean _p_last) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public void set_java_source(final Varchar2 p_id, final Varchar2 p_type, final Varchar2 p_module, final Varchar2 p_text) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public void delete_java_source(final Varchar2 p_id, final Varchar2 p_type) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public void set_def_target(final Number p_out_text_type) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	public Number recompile(final Varchar2 p_method_id) {
		// Omitted recompile and out-text-type arguments are passed as null.
		return recompile(p_method_id, null, null);
	}
	
	public Number recompile(final Varchar2 p_method_id, final Boolean p_recompile) {
		return recompile(p_method_id, p_recompile, null);
	}
	
	public Number recompile(final Varchar2 p_method_id, final Boolean p_recompile, final Number p_out_text_type) {
		throw new NotImplemented(this.getClass().getName());
	}
	
}
