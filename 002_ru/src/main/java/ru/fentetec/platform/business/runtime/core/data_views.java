/*
 * Builds the data_views package on CorePackageProviderImpl and forwards each operation unchanged
 * to a Service obtained once through ServiceUtils.lookup. The shorter print-column overloads fill
 * missing trailing arguments with Null.toVarchar2 and call the next longer overload until the full
 * eight-argument form reaches the Service. attr_check and attr_list give a record of three strings
 * and an index-by table of such records keyed by Number.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class data_views extends ru.fentetec.platform.core.packages.data_views {
    private static final long serialVersionUID = -7825084175705891478L;

    /**
     * Holder-class idiom: the Service is looked up when a forwarding method first touches
     * INSTANCE.
     */
    private static class ServiceHolder {
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    /**
     * Mutable record whose three fields are created non-null.
     */
    public static final class attr_check {

        public Varchar2 qual = new Varchar2();
        public Varchar2 source = new Varchar2();
        public Varchar2 target = new Varchar2();

        /**
         * Assigns each field from other through Varchar2.assign, so this record keeps its own
         * Varchar2 instances rather than sharing other's.
         */
        public final void assign(attr_check other) {
            qual.assign(other.qual);
            source.assign(other.source);
            target.assign(other.target);
        }

    }

    /**
     * Index-by table of attr_check keyed by Number, with traits built from Null.toNumber() and the
     * element class.
     */
    public static class attr_list extends
            IndexByTable<ru.fentetec.platform.core.runtime.type.Number, attr_check> {

		private static final long serialVersionUID = 1L;

		public attr_list() {
            super(new TableTraits<ru.fentetec.platform.core.runtime.type.Number, attr_check>(
                    Null.toNumber(),
                    attr_check.class
            ));
        }

        /**
         * Supplies a new element, each with its own three Varchar2 fields.
         */
        @Override
        protected attr_check createValue() {
            return new attr_check();
        }

        /**
         * Returns a new table filled by assign from this one, leaving this table unchanged.
         */
        public attr_list copy() {
            attr_list tbl = new attr_list();
            tbl.assign(this);
            return tbl;
        }
    }

    /**
     * Passes CorePackageProviderImpl to the core package constructor.
     */
    public data_views() {
        // <editor-fold defaultstate="collapsed" desc="Init">
        super(new CorePackageProviderImpl());
        // </editor-fold>
    }

	public void set_debug(Varchar2 dLevel) {
        ServiceHolder.INSTANCE.set_debug(dLevel);
	}

	/**
	 * Overrides the core version and only forwards to the Service.
	 */
	@Override
	public void create_vw_crit(Varchar2 CrId, ru.fentetec.platform.core.runtime.type.Boolean Complex,
	        ru.fentetec.platform.core.runtime.type.Boolean p_recomile, ru.fentetec.platform.core.runtime.type.Boolean p_arch) {
        ServiceHolder.INSTANCE.create_vw_crit(CrId, Complex, p_recomile, p_arch);
	}

	public void delete_criteria_print(Varchar2 criteria_id, Varchar2 name) {
        ServiceHolder.INSTANCE.delete_criteria_print(criteria_id, name);
	}

	public void edit_criteria_print(Varchar2 criteria_id, Varchar2 name, Varchar2 header, Varchar2 font_name, Varchar2 outfile, Varchar2 keys, Varchar2 delimiter, Varchar2 quote, Varchar2 page) {
        ServiceHolder.INSTANCE.edit_criteria_print(criteria_id, name, header, font_name, outfile, keys, delimiter, quote, page);
	}


	public void delete_criteria_print_column(Varchar2 criteria_id, Varchar2 print_name, Varchar2 alias) {
        ServiceHolder.INSTANCE.delete_criteria_print_column(criteria_id, print_name, alias);
	}

	/**
	 * Two-argument form: the alias is passed as Null.toVarchar2().
	 */
	public void delete_criteria_print_column(Varchar2 criteria_id, Varchar2 print_name) {
	    delete_criteria_print_column(criteria_id, print_name, Null.toVarchar2());
	}

	public void edit_criteria_print_column(Varchar2 criteria_id, Varchar2 print_name, Varchar2 alias,
	        ru.fentetec.platform.core.runtime.type.Number position, ru.fentetec.platform.core.runtime.type.Number width, Varchar2 oper, 
	        Varchar2 quote, Varchar2 align) {

        ServiceHolder.INSTANCE.edit_criteria_print_column(criteria_id, print_name, alias, position, width, oper, quote, align);
	}

	/**
	 * Seven-argument form: align becomes Null.toVarchar2().
	 */
	public void edit_criteria_print_column(Varchar2 criteria_id, Varchar2 print_name, Varchar2 alias,
	        ru.fentetec.platform.core.runtime.type.Number position, ru.fentetec.platform.core.runtime.type.Number width, Varchar2 oper, 
	        Varchar2 quote) {
	    edit_criteria_print_column(criteria_id, print_name, alias, position, width, oper, quote, Null.toVarchar2());
	}

	/**
	 * Six-argument form: it supplies a null quote and then falls through to the seven-argument
	 * form, which adds a null align.
	 */
	public void edit_criteria_print_column(Varchar2 criteria_id, Varchar2 print_name, Varchar2 alias,
	        ru.fentetec.platform.core.runtime.type.Number position, ru.fentetec.platform.core.runtime.type.Number width, Varchar2 oper) {
	    edit_criteria_print_column(criteria_id, print_name, alias, position, width, oper, Null.toVarchar2());
	}

	/**
	 * Five-argument form: a call with position and width ends at the Service with oper, quote and
	 * align all set to Null.toVarchar2().
	 */
	public void edit_criteria_print_column(Varchar2 criteria_id, Varchar2 print_name, Varchar2 alias,
	        ru.fentetec.platform.core.runtime.type.Number position, ru.fentetec.platform.core.runtime.type.Number width) {
	    edit_criteria_print_column(criteria_id, print_name, alias, position, width, Null.toVarchar2());
	}

    /**
     * Every method of data_views other than the shorter overloads reaches one of these.
     */
    public interface Service {
        void set_debug(Varchar2 dLevel);
        void create_vw_crit(Varchar2 CrId, ru.fentetec.platform.core.runtime.type.Boolean Complex,
                            ru.fentetec.platform.core.runtime.type.Boolean p_recomile, ru.fentetec.platform.core.runtime.type.Boolean p_arch);
        void delete_criteria_print(Varchar2 criteria_id, Varchar2 name);
        void edit_criteria_print(Varchar2 criteria_id, Varchar2 name, Varchar2 header, Varchar2 font_name,
                                 Varchar2 outfile, Varchar2 keys, Varchar2 delimiter, Varchar2 quote, Varchar2 page);
        void delete_criteria_print_column(Varchar2 criteria_id, Varchar2 print_name, Varchar2 alias);
        void edit_criteria_print_column(Varchar2 criteria_id, Varchar2 print_name, Varchar2 alias,
                                        ru.fentetec.platform.core.runtime.type.Number position, ru.fentetec.platform.core.runtime.type.Number width,
                                        Varchar2 oper, Varchar2 quote, Varchar2 align);
    }
}
