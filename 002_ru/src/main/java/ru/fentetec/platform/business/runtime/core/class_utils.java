/*
 * Describes class metadata as mutable record and index-by table types, and implements the type,
 * column and compilation helpers that work on them. base2sql, get_props and check_type map a
 * class's base type to SQL or PL/SQL types and column sizes, while mapped and get_column_info read
 * column data from class_tab_columns. A package-level buffer, ctab, is keyed by utils.hash_value
 * of the class id. It is filled by add_class_id, add_class_list or add_class_cursor and then read
 * by process_classes, get_class_list and get_class_buf, so it must be loaded before processing.
 * process_classes builds each class's reference list, levels the classes with sort_scan, renumbers
 * the buffer with arrange_id_list and compiles each class in that order. It gathers compile errors
 * from dba_errors through class_errors and package_errors.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.type.Cursor;
import ru.fentetec.platform.business.runtime.type.RefCursor;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.QueryHelper;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Extends the core class_utils package and wires it to a CorePackageProviderImpl; the instance
 * fields below live as long as the package instance, so the class buffer survives between calls.
 */
public class class_utils extends ru.fentetec.platform.core.packages.class_utils {
	private static final long serialVersionUID = -6375545707860488418L;

	/**
	 * One row of get_class_cursor: the fields follow that query's select list in order, with
	 * position and distance as numbers and the rest as text.
	 */
	public static class attrs_rec_t implements Clonable<attrs_rec_t> {
		public final Number position = new Number();
		public final Varchar2 attr_id = new Varchar2();
		public final Varchar2 class_id = new Varchar2();
		public final Varchar2 required = new Varchar2();
		public final Varchar2 self_class_id = new Varchar2();
		public final Varchar2 sequenced = new Varchar2();
		public final Varchar2 name = new Varchar2();
		public final Number distance = new Number();

		public attrs_rec_t() {
		}

		public attrs_rec_t(attrs_rec_t other) {
			this();
			assign(other);
		}

		/**
		 * Copies each field value into this record's own final holders instead of replacing them;
		 * a null argument resets every field by copying from a freshly built record. Every record
		 * type below follows the same null-resets rule.
		 */
		public void assign(attrs_rec_t other) {
			if (other == null) {
				assign(new attrs_rec_t());
			} else {
				position.assign(other.position);
				attr_id.assign(other.attr_id);
				class_id.assign(other.class_id);
				required.assign(other.required);
				self_class_id.assign(other.self_class_id);
				sequenced.assign(other.sequenced);
				name.assign(other.name);
				distance.assign(other.distance);
			}
		}

		@Override
		public attrs_rec_t copy() {
			attrs_rec_t cpy = new attrs_rec_t();
			cpy.assign(this);
			return cpy;
		}
	}

	/**
	 * Cursor type that get_class_cursor binds to its attribute query.
	 */
	public static class attrs_cursor_t extends RefCursor {
	}
	/**
	 * Column definition
	 */
	public static class column_definition implements Clonable<column_definition> {
		/**
		 * get_column_info fills qual through not_null from class_tab_columns; check_type reads
		 * base, self, kernel, target, targ_kernel and prev_base and rewrites len and prec in
		 * place.
		 */
		public final Varchar2 qual = new Varchar2();
		public final Varchar2 name = new Varchar2();
		public final Varchar2 owner = new Varchar2();
		public final Varchar2 base = new Varchar2();
		public final Varchar2 self = new Varchar2();
		public final Varchar2 target = new Varchar2();
		public final Varchar2 sqltyp = new Varchar2();
		public final Varchar2 seq = new Varchar2();
		public final Varchar2 flags = new Varchar2();
		/**
		 * In check_type, len is the character length for string types and the precision for
		 * NUMBER, and prec is the NUMBER scale; both become null where the resulting type takes no
		 * size.
		 */
		public final Number len = new Number();
		public final Number prec = new Number();
		public final Number logging = new Number();
		public final Number mapped = new Number();
		public final Varchar2 mapped_from = new Varchar2();
		public final Varchar2 _static = new Varchar2();
		public final Varchar2 checked = new Varchar2();
		public final Varchar2 kernel = new Varchar2();
		public final Varchar2 indexed = new Varchar2();
		public final Varchar2 deleted = new Varchar2();
		public final Varchar2 table_name = new Varchar2();
		public final Varchar2 prev_base = new Varchar2();
		public final Varchar2 prev_self = new Varchar2();
		public final Varchar2 prev_target = new Varchar2();
		public final Varchar2 targ_kernel = new Varchar2();
		public final Varchar2 targ_temp = new Varchar2();
		public final Varchar2 not_cached = new Varchar2();
		public final Varchar2 nullable = new Varchar2();
		public final Varchar2 prev_kernel = new Varchar2();
		public final Varchar2 not_null = new Varchar2();
		public final Varchar2 func_id = new Varchar2();
		public final Varchar2 func_class = new Varchar2();
		public final Varchar2 qual_name = new Varchar2();
		public final Number distance = new Number();
		public final Number has_num = new Number();
		public final Boolean hard_coll = new Boolean();

		public column_definition() {
		}

		public column_definition(column_definition other) {
			this();
			assign(other);
		}

		public void assign(column_definition other) {
			if (other == null) {
				assign(new column_definition());
			} else {
				qual.assign(other.qual);
				name.assign(other.name);
				owner.assign(other.owner);
				base.assign(other.base);
				self.assign(other.self);
				target.assign(other.target);
				sqltyp.assign(other.sqltyp);
				seq.assign(other.seq);
				flags.assign(other.flags);
				len.assign(other.len);
				prec.assign(other.prec);
				logging.assign(other.logging);
				mapped.assign(other.mapped);
				mapped_from.assign(other.mapped_from);
				_static.assign(other._static);
				checked.assign(other.checked);
				kernel.assign(other.kernel);
				indexed.assign(other.indexed);
				deleted.assign(other.deleted);
				table_name.assign(other.table_name);
				prev_base.assign(other.prev_base);
				prev_self.assign(other.prev_self);
				prev_target.assign(other.prev_target);
				targ_kernel.assign(other.targ_kernel);
				targ_temp.assign(other.targ_temp);
				not_cached.assign(other.not_cached);
				nullable.assign(other.nullable);
				prev_kernel.assign(other.prev_kernel);
				not_null.assign(other.not_null);
				func_id.assign(other.func_id);
				func_class.assign(other.func_class);
				qual_name.assign(other.qual_name);
				distance.assign(other.distance);
				has_num.assign(other.has_num);
				hard_coll.assign(other.hard_coll);
			}
		}

		@Override
		public column_definition copy() {
			column_definition cpy = new column_definition();
			cpy.assign(this);
			return cpy;
		}
	}

	public static class struct_info implements Clonable<struct_info> {
		public final Varchar2 owner = new Varchar2();
		public final Varchar2 qual = new Varchar2();
		public final Varchar2 _class = new Varchar2();
		public final Varchar2 pref = new Varchar2();

		public struct_info() {
		}

		public struct_info(struct_info other) {
			this();
			assign(other);
		}

		public void assign(struct_info other) {
			if (other == null) {
				assign(new struct_info());
			} else {
				owner.assign(other.owner);
				qual.assign(other.qual);
				_class.assign(other._class);
				pref.assign(other.pref);
			}
		}

		@Override
		public struct_info copy() {
			struct_info cpy = new struct_info();
			cpy.assign(this);
			return cpy;
		}
	}

	public static class type_info implements Clonable<type_info> {
		public final Varchar2 _class = new Varchar2();
		public final Varchar2 stype = new Varchar2();
		public final Varchar2 prec = new Varchar2();
		public final Varchar2 suff = new Varchar2();

		public type_info() {
		}

		public type_info(type_info other) {
			this();
			assign(other);
		}

		public void assign(type_info other) {
			if (other == null) {
				assign(new type_info());
			} else {
				_class.assign(other._class);
				stype.assign(other.stype);
				prec.assign(other.prec);
				suff.assign(other.suff);
			}
		}

		@Override
		public type_info copy() {
			type_info cpy = new type_info();
			cpy.assign(this);
			return cpy;
		}
	}

	public static class owner_info implements Clonable<owner_info> {
		public final Varchar2 owner = new Varchar2();
		public final Varchar2 tname = new Varchar2();
		public final Varchar2 town = new Varchar2();
		public final Varchar2 tkey = new Varchar2();
		public final Boolean tprt = new Boolean();
		public final Boolean _class = new Boolean();
		public final Boolean state = new Boolean();
		public final Boolean coll = new Boolean();
		public final Boolean scn = new Boolean();

		public owner_info() {
		}

		public owner_info(owner_info other) {
			this();
			assign(other);
		}

		public void assign(owner_info other) {
			if (other == null) {
				assign(new owner_info());
			} else {
				owner.assign(other.owner);
				tname.assign(other.tname);
				town.assign(other.town);
				tkey.assign(other.tkey);
				tprt.assign(other.tprt);
				_class.assign(other._class);
				state.assign(other.state);
				coll.assign(other.coll);
				scn.assign(other.scn);
			}
		}

		@Override
		public owner_info copy() {
			owner_info cpy = new owner_info();
			cpy.assign(this);
			return cpy;
		}
	}
	/**
	 * Column slots of a class keyed by number; update_object_columns uses the slots just after
	 * class_definition.cnt for the system columns and creates them with get(i, true).
	 */
	public static class column_info_table extends IndexByTable<Number, column_definition> {
		private static final long serialVersionUID = 3319607498865796711L;

		public column_info_table() {
			super(new TableTraits<Number, column_definition>(Null.toNumber(), column_definition.class));
		}

		@Override
		public IndexByTable<Number, column_definition> copy() {
			column_info_table cpy = new column_info_table();
			cpy.assign(this);
			return cpy;
		}

		@Override
		protected column_definition createValue() {
			return new column_definition();
		}
	}
	public static class struct_info_table extends IndexByTable<Number, struct_info> {
		private static final long serialVersionUID = 8007358609941133245L;

		public struct_info_table() {
			super(new TableTraits<Number, struct_info>(Null.toNumber(), struct_info.class));
		}

		@Override
		public IndexByTable<Number, struct_info> copy() {
			struct_info_table cpy = new struct_info_table();
			cpy.assign(this);
			return cpy;
		}

		@Override
		protected struct_info createValue() {
			return new struct_info();
		}
	}
	public static class types_table extends IndexByTable<Number, type_info> {
		private static final long serialVersionUID = 4680141516061100223L;

		public types_table() {
			super(new TableTraits<Number, type_info>(Null.toNumber(), type_info.class));
		}

		@Override
		public IndexByTable<Number, type_info> copy() {
			types_table cpy = new types_table();
			cpy.assign(this);
			return cpy;
		}

		@Override
		protected type_info createValue() {
			return new type_info();
		}
	}
	/**
	 * Owner flags keyed by owner distance: update_object_columns sets state, coll or _class on
	 * entry j and clears it on entry 1 when a system column leaves the class's own table.
	 */
	public static class owners_table extends IndexByTable<Number, owner_info> {
		private static final long serialVersionUID = -4020640252125725737L;

		public owners_table() {
			super(new TableTraits<Number, owner_info>(Null.toNumber(), owner_info.class));
		}

		@Override
		public IndexByTable<Number, owner_info> copy() {
			owners_table cpy = new owners_table();
			cpy.assign(this);
			return cpy;
		}

		@Override
		protected owner_info createValue() {
			return new owner_info();
		}
	}
	public static class fields_info implements Clonable<fields_info> {
		public final ru.fentetec.platform.core.packages.constant.integer_table pos = new ru.fentetec.platform.core.packages.constant.integer_table();
		public final ru.fentetec.platform.core.packages.constant.varchar2_table qual = new ru.fentetec.platform.core.packages.constant.varchar2_table();
		public final rtl.string40_table name = new rtl.string40_table();
		public final rtl.string40_table self = new rtl.string40_table();
		public final rtl.string40_table base = new rtl.string40_table();
		public final rtl.string40_table targ = new rtl.string40_table();
		public final rtl.string40_table flags = new rtl.string40_table();

		public fields_info() {
		}

		public fields_info(fields_info other) {
			this();
			assign(other);
		}

		public void assign(fields_info other) {
			if (other == null) {
				assign(new fields_info());
			} else {
				pos.assign(other.pos);
				qual.assign(other.qual);
				name.assign(other.name);
				self.assign(other.self);
				base.assign(other.base);
				targ.assign(other.targ);
				flags.assign(other.flags);
			}
		}

		@Override
		public fields_info copy() {
			fields_info cpy = new fields_info();
			cpy.assign(this);
			return cpy;
		}
	}
	/**
	 * Class definition
	 */
	public static class class_definition implements Clonable<class_definition> {
		/**
		 * update_object_columns treats cnt as the count of ordinary columns and stores STATE_ID,
		 * COLLECTION_ID and the class column at cnt + 3, cnt + 2 and cnt + 1.
		 */
		public final Number cnt = new Number();
		public final Number self = new Number();
		public final Number struct = new Number();
		public final Number stypes = new Number();
		public final Number btypes = new Number();
		/**
		 * Distances written by update_object_columns: 1 when the system column sits in the class's
		 * own table, an ancestor's mapping distance + 1 when an ancestor maps it, and 0 when there
		 * is no column.
		 */
		public final Number coll_dst = new Number();
		public final Number state_dst = new Number();
		public final Number class_dst = new Number();
		public final Number id_dst = new Number();
		public final Number cached = new Number();
		public final Number key_idx = new Number();
		public final Number part_key = new Number();
		public final Number insert_dist = new Number();
		public final Number len = new Number();
		public final Number prec = new Number();
		public final Varchar2 class_id = new Varchar2();
		public final Varchar2 parent = new Varchar2();
		public final Varchar2 target = new Varchar2();
		public final Varchar2 base_type = new Varchar2();
		public final Varchar2 entity = new Varchar2();
		public final Varchar2 state = new Varchar2();
		public final Varchar2 name = new Varchar2();
		public final Varchar2 key_attr = new Varchar2();
		public final Varchar2 key_field = new Varchar2();
		public final Varchar2 host_type = new Varchar2();
		public final Varchar2 len_spec = new Varchar2();
		public final Varchar2 instances = new Varchar2();
		public final Varchar2 temp_type = new Varchar2();
		public final Varchar2 iface = new Varchar2();
		public final Varchar2 trig = new Varchar2();
		public final Varchar2 trig_event = new Varchar2();
		public final Varchar2 pass_state = new Varchar2();
		public final Varchar2 s_type_tbl = new Varchar2();
		public final Varchar2 s_tbl = new Varchar2();
		public final Varchar2 s_ref = new Varchar2();
		public final Varchar2 s_prec = new Varchar2();
		public final Varchar2 table_name = new Varchar2();
		public final Varchar2 log_table = new Varchar2();
		public final Varchar2 table_owner = new Varchar2();
		public final Varchar2 log_owner = new Varchar2();
		public final Varchar2 parent_iface = new Varchar2();
		public final Varchar2 storage_group = new Varchar2();
		public final Varchar2 lob_storage = new Varchar2();
		public final Varchar2 old_flags = new Varchar2();
		public final Varchar2 tbl_flags = new Varchar2();
		public final Varchar2 old_has_type = new Varchar2();
		public final Varchar2 old_key_attr = new Varchar2();
		public final Varchar2 old_iface = new Varchar2();
		public final Varchar2 class_rowname = new Varchar2();
		public final Varchar2 table_rowname = new Varchar2();
		public final Varchar2 record_tables = new Varchar2();
		public final Varchar2 plsql_table = new Varchar2();
		public final Boolean kernel = new Boolean();
		public final Boolean is_struct = new Boolean();
		public final Boolean has_type = new Boolean();
		public final Boolean no_table = new Boolean();
		public final Boolean notable = new Boolean();
		public final Boolean is_temp = new Boolean();
		public final Boolean has_check = new Boolean();
		public final Boolean has_self_ole = new Boolean();
		public final Boolean has_collect = new Boolean();
		public final Boolean has_self_colls = new Boolean();
		public final Boolean has_self_state = new Boolean();
		public final Boolean has_self_seq = new Boolean();
		public final Boolean has_rights = new Boolean();
		public final Boolean has_ref_rights = new Boolean();
		public final Boolean notobj = new Boolean();
		public final Boolean has_insert = new Boolean();
		public final Boolean has_update = new Boolean();
		public final Boolean has_delete = new Boolean();
		public final Boolean has_ins_all = new Boolean();
		public final Boolean has_del_all = new Boolean();
		public final Boolean has_parent = new Boolean();
		public final Boolean has_no_childs = new Boolean();
		public final Boolean has_logging = new Boolean();
		public final Boolean has_archiving = new Boolean();
		public final Boolean has_static = new Boolean();
		public final Boolean has_partitions = new Boolean();
		public final Boolean has_part_view = new Boolean();
		public final Boolean has_part_profile = new Boolean();
		public final Boolean has_plsql_table = new Boolean();
		public final Boolean has_obj_cache = new Boolean();
		public final Boolean has_cache = new Boolean();
		public final Boolean has_instances = new Boolean();
		public final Boolean has_func_attr = new Boolean();
		public final Boolean static_cached = new Boolean();
		public final Boolean object_cached = new Boolean();
		public final Boolean parents_cached = new Boolean();
		public final Boolean put_colls_logging = new Boolean();
		public final Boolean has_colls_logging = new Boolean();
		public final Boolean has_state_logging = new Boolean();
		public final Boolean has_self_static = new Boolean();
		public final Boolean has_delete_stmt = new Boolean();
		public final Boolean has_row_id = new Boolean();
		public final Varchar2 col_id = new Varchar2();
		public final Boolean plp_ignore_read_only = new Boolean();

		public class_definition() {
		}

		public class_definition(class_definition other) {
			this();
			assign(other);
		}

		public void assign(class_definition other) {
			if (other == null) {
				assign(new class_definition());
			} else {
				cnt.assign(other.cnt);
				self.assign(other.self);
				struct.assign(other.struct);
				stypes.assign(other.stypes);
				btypes.assign(other.btypes);
				coll_dst.assign(other.coll_dst);
				state_dst.assign(other.state_dst);
				class_dst.assign(other.class_dst);
				id_dst.assign(other.id_dst);
				cached.assign(other.cached);
				key_idx.assign(other.key_idx);
				part_key.assign(other.part_key);
				insert_dist.assign(other.insert_dist);
				len.assign(other.len);
				prec.assign(other.prec);
				class_id.assign(other.class_id);
				parent.assign(other.parent);
				target.assign(other.target);
				base_type.assign(other.base_type);
				entity.assign(other.entity);
				state.assign(other.state);
				name.assign(other.name);
				key_attr.assign(other.key_attr);
				key_field.assign(other.key_field);
				host_type.assign(other.host_type);
				len_spec.assign(other.len_spec);
				instances.assign(other.instances);
				temp_type.assign(other.temp_type);
				iface.assign(other.iface);
				trig.assign(other.trig);
				trig_event.assign(other.trig_event);
				pass_state.assign(other.pass_state);
				s_type_tbl.assign(other.s_type_tbl);
				s_tbl.assign(other.s_tbl);
				s_ref.assign(other.s_ref);
				s_prec.assign(other.s_prec);
				table_name.assign(other.table_name);
				log_table.assign(other.log_table);
				table_owner.assign(other.table_owner);
				log_owner.assign(other.log_owner);
				parent_iface.assign(other.parent_iface);
				storage_group.assign(other.storage_group);
				lob_storage.assign(other.lob_storage);
				old_flags.assign(other.old_flags);
				tbl_flags.assign(other.tbl_flags);
				old_has_type.assign(other.old_has_type);
				old_key_attr.assign(other.old_key_attr);
				old_iface.assign(other.old_iface);
				class_rowname.assign(other.class_rowname);
				table_rowname.assign(other.table_rowname);
				record_tables.assign(other.record_tables);
				plsql_table.assign(other.plsql_table);
				kernel.assign(other.kernel);
				is_struct.assign(other.is_struct);
				has_type.assign(other.has_type);
				no_table.assign(other.no_table);
				notable.assign(other.notable);
				is_temp.assign(other.is_temp);
				has_check.assign(other.has_check);
				has_self_ole.assign(other.has_self_ole);
				has_collect.assign(other.has_collect);
				has_self_colls.assign(other.has_self_colls);
				has_self_state.assign(other.has_self_state);
				has_self_seq.assign(other.has_self_seq);
				has_rights.assign(other.has_rights);
				has_ref_rights.assign(other.has_ref_rights);
				notobj.assign(other.notobj);
				has_insert.assign(other.has_insert);
				has_update.assign(other.has_update);
				has_delete.assign(other.has_delete);
				has_ins_all.assign(other.has_ins_all);
				has_del_all.assign(other.has_del_all);
				has_parent.assign(other.has_parent);
				has_no_childs.assign(other.has_no_childs);
				has_logging.assign(other.has_logging);
				has_archiving.assign(other.has_archiving);
				has_static.assign(other.has_static);
				has_partitions.assign(other.has_partitions);
				has_part_view.assign(other.has_part_view);
				has_part_profile.assign(other.has_part_profile);
				has_plsql_table.assign(other.has_plsql_table);
				has_obj_cache.assign(other.has_obj_cache);
				has_cache.assign(other.has_cache);
				has_instances.assign(other.has_instances);
				has_func_attr.assign(other.has_func_attr);
				static_cached.assign(other.static_cached);
				object_cached.assign(other.object_cached);
				parents_cached.assign(other.parents_cached);
				put_colls_logging.assign(other.put_colls_logging);
				has_colls_logging.assign(other.has_colls_logging);
				has_state_logging.assign(other.has_state_logging);
				has_self_static.assign(other.has_self_static);
				has_delete_stmt.assign(other.has_delete_stmt);
				has_row_id.assign(other.has_row_id);
				col_id.assign(other.col_id);
				plp_ignore_read_only.assign(other.plp_ignore_read_only);
			}
		}

		@Override
		public class_definition copy() {
			class_definition cpy = new class_definition();
			cpy.assign(this);
			return cpy;
		}
	}
	/**
	 * Row shape that add_class_cursor reads from a class cursor; only id and name reach the class
	 * buffer.
	 */
	public static class class_ref_t implements Clonable<class_ref_t> {
		public final Varchar2 id = new Varchar2();
		public final Varchar2 name = new Varchar2();
		public final Varchar2 base = new Varchar2();
		public final Varchar2 target = new Varchar2();
		public final Varchar2 parent = new Varchar2();

		public class_ref_t() {
		}

		public class_ref_t(class_ref_t other) {
			this();
			assign(other);
		}

		public void assign(class_ref_t other) {
			if (other == null) {
				assign(new class_ref_t());
			} else {
				id.assign(other.id);
				name.assign(other.name);
				base.assign(other.base);
				target.assign(other.target);
				parent.assign(other.parent);
			}
		}

		@Override
		public class_ref_t copy() {
			class_ref_t cpy = new class_ref_t();
			cpy.assign(this);
			return cpy;
		}
	}
	/**
	 * Cursor type whose rows add_class_cursor reads as id, name, base, target and parent, in that
	 * column order.
	 */
	public static class class_cursor_t extends RefCursor {
	}
	/**
	 * Maps a class buffer key to a text list of referenced keys, each followed by a comma, for
	 * example "17,42,"; process_classes builds it and sort_scan shrinks it.
	 */
	public static class ref_tab extends IndexByTable<Number, Varchar2> {
		private static final long serialVersionUID = 1L;

		public ref_tab() {
			super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
		}

		@Override
		public IndexByTable<Number, Varchar2> copy() {
			ref_tab tbl = new ref_tab();
			tbl.assign(this);
			return tbl;
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2();
		}
	}

	private final Boolean v_cache = new Boolean();
	private final ru.fentetec.platform.core.packages.constant.index_table_s idxs = new ru.fentetec.platform.core.packages.constant.index_table_s();
	/**
	 * The class buffer: each entry is keyed by utils.hash_value of the class id and holds id,
	 * name, clevel and refs. It is emptied by clear_class_list, by add_class_list and
	 * add_class_cursor when asked to clear, by process_classes before its compile loop, and by
	 * get_class_list after a complete read.
	 */
	private final id_tab ctab = new id_tab();

	public class_utils() {
		super(new CorePackageProviderImpl());
	}

	/**
	 * Binds attrs to a query returning every attribute of the class and its ancestors through
	 * class_relations, each with its relation distance, plus one synthetic row (position 1,
	 * attr_id a single blank, distance 0) for the class itself when its base is not STRUCTURE.
	 * Both bind variables take the same class id; rows are ordered by position, then attr_id.
	 */
	public void get_class_cursor(attrs_cursor_t attrs, Varchar2 p_class_id) {
		String sql = 
				"select ca.position position, ca.attr_id, ca.class_id, ca.required, ca.self_class_id, ca.sequenced, ca.name, cr.distance" +
				" from class_attributes ca, class_relations cr" +
				" where ca.class_id = cr.parent_id" +
				" and cr.child_id = :child_id" +
				" union" +
				" select 1 position, ' ' attr_id, id class_id, '' required, id self_class_id, '' sequenced, '' name, 0 distance" +
				" from classes" +
				" where base_class_id <> 'STRUCTURE'" +
				" and id = :class_id" +
				" order by 1, 2";
		// QueryHelper.scroll runs the query through the current OperationContext DAO and the
		// result is assigned to the caller's cursor, which the caller reads afterwards.
		attrs.assign(QueryHelper.scroll(
				OperationContext.get().getDAO().createSQLQuery(sql)
							.setString("child_id", p_class_id.getValue())
							.setString("class_id", p_class_id.getValue()))
		);
	}
	/**
	 * <pre>
	 * Translates the specified base type into the SQL type, data size and suffix.
	 * </pre>
	 */
	public void base2sql(Varchar2 base_type, Varchar2 sql_type, Varchar2 data_size, Varchar2 suffix, Varchar2 p_class, Varchar2 p_target, Boolean p_sql, Varchar2 p_kernel) {
		// Scratch value reused per branch. For DATE and OLE it holds the kernel flag, taken from
		// p_kernel or, when that is null, from storage_mgr.is_kernel(p_class). For TABLE it holds
		// the element class id.
		Varchar2 v_kernel = new Varchar2();

		// STRUCTURE maps to the class's generated type name only when p_class is given; a
		// STRUCTURE with a null p_class matches no branch below and ends in the varchar2(256)
		// default. The suffix is the lower-cased valid literal of the class.
		if (base_type.eq("STRUCTURE").booleanValue() && Boolean.not(p_class.isNull()).booleanValue()) {
			sql_type.assign(Context.getPackage(class_mgr.class).make_class_name(p_class));
			data_size.assign(Null.toVarchar2());
			suffix.assign(standard.lower(Context.getPackage(class_mgr.class).make_valid_literal(p_class)));
		} else if (base_type.eq("STRING").booleanValue()) {
			sql_type.assign("varchar2");
			suffix.assign("str");
			// data_size is parenthesised text built from the storage limit, so a max_string of
			// 4000 would give "(4000)"; NUMBER and most other branches leave it null.
			data_size.assign(new Varchar2("(").concat(Context.getPackage(storage_mgr.class).max_string.toVarchar2()).concat(")"));
		} else if (base_type.eq("NSTRING").booleanValue()) {
			sql_type.assign("nvarchar2");
			suffix.assign("nstr");
			data_size.assign(new Varchar2("(").concat(Context.getPackage(storage_mgr.class).max_nstring.toVarchar2()).concat(")"));
		} else if (base_type.eq("NUMBER").booleanValue()) {
			sql_type.assign("number");
			suffix.assign("num");
			data_size.assign(Null.toVarchar2());
		} else if (base_type.eq("DATE").booleanValue()) {
			v_kernel.assign(p_kernel);
			if (v_kernel.isNull().booleanValue()) {
				v_kernel.assign(Context.getPackage(storage_mgr.class).is_kernel(p_class));
			}
			// Only a kernel flag of exactly "1" selects the timestamp and interval types. p_sql
			// picks the SQL column syntax with precision 9; otherwise the unconstrained PL/SQL
			// type name is used. Any other kernel DATE class, and every non-kernel one, becomes
			// plain date.
			if (v_kernel.eq("1").booleanValue()) {
				if (p_class.eq("TIMESTAMP").booleanValue()) {
					if (p_sql.booleanValue()) {
						sql_type.assign("TIMESTAMP(9)");
					} else {
						sql_type.assign("TIMESTAMP_UNCONSTRAINED");
					}
					suffix.assign("ts");
					data_size.assign(Null.toVarchar2());
				} else if (p_class.eq("TIMESTAMP_TZ").booleanValue()) {
					if (p_sql.booleanValue()) {
						sql_type.assign("TIMESTAMP(9) WITH TIME ZONE");
					} else {
						sql_type.assign("TIMESTAMP_TZ_UNCONSTRAINED");
					}
					suffix.assign("tstz");
					data_size.assign(Null.toVarchar2());
				} else if (p_class.eq("TIMESTAMP_LTZ").booleanValue()) {
					if (p_sql.booleanValue()) {
						sql_type.assign("TIMESTAMP(9) WITH LOCAL TIME ZONE");
					} else {
						sql_type.assign("TIMESTAMP_LTZ_UNCONSTRAINED");
					}
					suffix.assign("tsltz");
					data_size.assign(Null.toVarchar2());
				} else if (p_class.eq("INTERVAL").booleanValue()) {
					if (p_sql.booleanValue()) {
						sql_type.assign("INTERVAL DAY(9) TO SECOND(9)");
					} else {
						sql_type.assign("DSINTERVAL_UNCONSTRAINED");
					}
					suffix.assign("dsi");
					data_size.assign(Null.toVarchar2());
				} else if (p_class.eq("INTERVAL_YM").booleanValue()) {
					if (p_sql.booleanValue()) {
						sql_type.assign("INTERVAL YEAR(9) TO MONTH");
					} else {
						sql_type.assign("YMINTERVAL_UNCONSTRAINED");
					}
					suffix.assign("ymi");
					data_size.assign(Null.toVarchar2());
				} else {
					sql_type.assign("date");
					suffix.assign("date");
					data_size.assign(Null.toVarchar2());
				}
			} else {
				sql_type.assign("date");
				suffix.assign("date");
				data_size.assign(Null.toVarchar2());
			}
		} else if (base_type.eq("MEMO").booleanValue()) {
			sql_type.assign("varchar2");
			suffix.assign("memo");
			data_size.assign(new Varchar2("(").concat(Context.getPackage(storage_mgr.class).max_string.toVarchar2()).concat(")"));
		} else if (base_type.eq("NMEMO").booleanValue()) {
			sql_type.assign("nvarchar2");
			suffix.assign("nmemo");
			data_size.assign(new Varchar2("(").concat(Context.getPackage(storage_mgr.class).max_nstring.toVarchar2()).concat(")"));
		} else if (base_type.eq("BOOLEAN").booleanValue()) {
			// In SQL a boolean is stored as varchar2 of constant.bool_prec characters with suffix
			// bool_char; in PL/SQL the native boolean type is used.
			if (p_sql.booleanValue()) {
				sql_type.assign("varchar2");
				suffix.assign("bool_char");
				data_size.assign(new Varchar2("(").concat(constant.bool_prec.toVarchar2()).concat(")"));
			} else {
				sql_type.assign("boolean");
				suffix.assign("bool");
				data_size.assign(Null.toVarchar2());
			}
		} else if (base_type.eq("REFERENCE").booleanValue()) {
			// A reference is typed ROWID when lib.pk_is_rowid(p_target) is true, otherwise number.
			sql_type.assign(rtl.bool_char(Context.getPackage(lib.class).pk_is_rowid(p_target), new Varchar2("ROWID"), new Varchar2("number"), null));
			suffix.assign("ref");
			data_size.assign(Null.toVarchar2());
		} else if (base_type.eq("COLLECTION").booleanValue()) {
			sql_type.assign("number");
			suffix.assign("coll");
			data_size.assign(Null.toVarchar2());
		} else if (base_type.eq("OLE").booleanValue()) {
			v_kernel.assign(p_kernel);
			if (v_kernel.isNull().booleanValue()) {
				v_kernel.assign(Context.getPackage(storage_mgr.class).is_kernel(p_class));
			}
			// Kernel OLE classes use the class id itself as the SQL type, and replace with two
			// arguments drops the spaces for the suffix, so "LONG RAW" gives "longraw". Only RAW
			// gets a size, while non-kernel OLE values are held as number.
			if (v_kernel.eq("1").booleanValue()) {
				sql_type.assign(p_class);
				suffix.assign(standard.lower(standard.replace(p_class, new Varchar2(" "))));
				if (p_class.eq("RAW").booleanValue()) {
					data_size.assign(new Varchar2("(").concat(Context.getPackage(storage_mgr.class).max_string.toVarchar2()).concat(")"));
				} else {
					data_size.assign(Null.toVarchar2());
				}
			} else {
				sql_type.assign("number");
				suffix.assign("ole");
				data_size.assign(Null.toVarchar2());
			}
		} else if (base_type.eq("TABLE").booleanValue()) {
			// A TABLE column's element class comes from p_target or, when that is null, from
			// classes.target_class_id of p_class. The type name is the global owner, a dot, and
			// class_mgr.make_otype_table of that element class.
			v_kernel.assign(p_target);
			if (v_kernel.isNull().booleanValue()) {
				Cursor _sql = new Cursor();
				_sql.prepare("select target_class_id from classes where id = ?");
				_sql.setVarchar2(1, p_class);
				_sql.open(true);
				try {
					_sql.fetchExactlyOne();
					_sql.getVarchar2(1, v_kernel);
				} finally {
					_sql.close();
				}
			}
			sql_type.assign(Packages.inst_info().gowner().concat(".").concat(Context.getPackage(class_mgr.class).make_otype_table(v_kernel)));
			suffix.assign(new Varchar2("tbl_").concat(standard.lower(Context.getPackage(class_mgr.class).make_valid_literal(v_kernel))));
			data_size.assign(Null.toVarchar2());
		} else {
			// Any base type not listed, including STRUCTURE without a class, falls back to
			// varchar2(256) with suffix str.
			sql_type.assign("varchar2");
			suffix.assign("str");
			data_size.assign("(256)");
		}
	}
	/**
	 * Converts a runtime Boolean to flag text: true gives "1", anything else gives "0".
	 */
	private Varchar2 bchar(Boolean bool_) {
		if (bool_.booleanValue()) {
			return new Varchar2("1");
		}
		return new Varchar2("0");
	}
	/**
	 * <pre>
	Returns the distance of the closest mapping of the attribute and fills its
	table, column and owner class (mappings are ordered by distance).
	* </pre>
	*/
	public Number mapped(Varchar2 p_table, Varchar2 p_column, Varchar2 p_owner, Varchar2 p_class_id, Varchar2 p_qual) {
		// Row holder for the mapping query; only the first row is ever read into it.
		class t_rowtype {
			public final Varchar2 table_name = new Varchar2();
			public final Varchar2 column_name = new Varchar2();
			public final Varchar2 parent_id = new Varchar2();
			public final Number distance = new Number();

			public t_rowtype() {
			}

			public void assign(t_rowtype other) {
				table_name.assign(other.table_name);
				column_name.assign(other.column_name);
				parent_id.assign(other.parent_id);
				distance.assign(other.distance);
			}
		}
		t_rowtype t = new t_rowtype();

		Cursor _sql = new Cursor();
		// Searches non-deleted columns that have a map_style and the given qualifier in every
		// class that is a parent of p_class_id. Rows come nearest first, so the first row is the
		// closest mapping.
		_sql.prepare(
				"select table_name, column_name, parent_id, distance" +
						" from class_tab_columns, class_relations" +
						" where class_id = parent_id" +
						" and qual = ?" +
						" and deleted = '0'" +
						" and map_style is not null " +
						" and child_id = ?" +
						" order by distance");
		_sql.setVarchar2(1, p_qual);
		_sql.setVarchar2(2, p_class_id);
		_sql.open(true);
		try {
			// When no row matches, the out parameters keep their previous values and null is
			// returned; update_object_columns turns that null into distance 0.
			if (_sql.fetch()) {
				_sql.getVarchar2(1, t.table_name);
				_sql.getVarchar2(2, t.column_name);
				_sql.getVarchar2(3, t.parent_id);
				_sql.getNumber(4, t.distance);
				p_table.assign(t.table_name);
				p_column.assign(t.column_name);
				p_owner.assign(t.parent_id);
				return t.distance;
			}
		} finally {
			_sql.close();
		}
		return Null.toNumber();
	}
	/**
	 * Loads one column definition of a class by qualifier into col and returns TRUE. When no row
	 * exists it returns FALSE and leaves col unchanged, and any other exception is rethrown.
	 * Fields outside the select list, such as kernel, len and prec, keep whatever the caller put
	 * there.
	 */
	public Boolean get_column_info(Varchar2 p_class_id, Varchar2 p_qual, column_definition col) {
		try {
			Cursor _sql = new Cursor();
			// The logging flag is stored as text and parsed with the 'FMXX' mask, that is, as a
			// hexadecimal number.
			_sql.prepare("select t.qual, t.column_name, t.base_class_id, t.self_class_id, t.target_class_id, t.sequenced, t.flags, to_number(t.logging, 'FMXX'),"
					+ " t.mapped_from, t.static, t.indexed, t.deleted, t.table_name, t.not_cached, t.nullable, t.not_null from class_tab_columns t where t.class_id = ?"
					+ " and t.qual = ?");
			_sql.setVarchar2(1, p_class_id);
			_sql.setVarchar2(2, p_qual);
			_sql.open(true);
			try {
				_sql.fetchExactlyOne();
				_sql.getVarchar2(1, col.qual);
				_sql.getVarchar2(2, col.name);
				_sql.getVarchar2(3, col.base);
				_sql.getVarchar2(4, col.self);
				_sql.getVarchar2(5, col.target);
				_sql.getVarchar2(6, col.seq);
				_sql.getVarchar2(7, col.flags);
				_sql.getNumber(8, col.logging);
				_sql.getVarchar2(9, col.mapped_from);
				_sql.getVarchar2(10, col._static);
				_sql.getVarchar2(11, col.indexed);
				_sql.getVarchar2(12, col.deleted);
				_sql.getVarchar2(13, col.table_name);
				_sql.getVarchar2(14, col.not_cached);
				_sql.getVarchar2(15, col.nullable);
				_sql.getVarchar2(16, col.not_null);
			} finally {
				_sql.close();
			}
			return Boolean.TRUE;
		} catch (CoreRuntimeException _e) {
			// pushException and popException bracket the handler so the runtime context sees the
			// current exception while it is examined; popException runs in finally whether the
			// method returns FALSE or rethrows.
			Context.pushException(_e);
			try {
				if (_e.equalsTo(CoreRuntimeException.NO_DATA_FOUND)) {
					return Boolean.FALSE;
				}
				throw _e;
			} finally {
				Context.popException(_e);
			}
		}
	}
	/**
	 * Places one system column into the class's column table and records where it lives: STATE_ID
	 * uses slot cnt + 3, COLLECTION_ID cnt + 2, and any other name cnt + 1. When adding, the
	 * column sits in the class's own table at distance 1. When removing, it is looked up among
	 * ancestors with mapped, and its distance is that value plus 1, or 0 when none exists.
	 * Example: cnt 10, STATE_ID and p_add true give slot 13, state_dst 1 and owners(1).state true.
	 */
	public void update_object_columns(Varchar2 p_col, Boolean p_add, class_definition cs, column_info_table col, owners_table owners) {
		Number i = new Number();
		Number j = new Number();
		Number c = new Number();
		Varchar2 v_owner = new Varchar2();
		Varchar2 v_table = new Varchar2();
		Varchar2 v_col = new Varchar2();

		if (p_col.eq("STATE_ID").booleanValue()) {
			c.assign(3);
		} else if (p_col.eq("COLLECTION_ID").booleanValue()) {
			c.assign(2);
		} else {
			c.assign(1);
		}
		if (p_add.booleanValue()) {
			v_owner.assign(cs.class_id);
			v_table.assign(cs.table_name);
			j.assign(1);
		} else {
			// mapped fills v_table, v_col and v_owner as outputs. A null distance stays null after
			// add(1), and nvl turns it into 0, meaning the column is gone; a mapping at distance 2
			// gives j = 3.
			j.assign(standard.nvl(mapped(v_table, v_col, v_owner, cs.class_id, p_col).add(1), new Number(0)));
		}
		i.assign(cs.cnt.add(c));
		// The slot is always cleared first so that, with j = 0, no stale definition from an
		// earlier call remains.
		col.delete(i);
		if (j.gt(0).booleanValue()) {
			col.get(i, true).distance.assign(j);
			col.get(i, true).owner.assign(v_owner);
			col.get(i, true).qual.assign(p_col);
			col.get(i, true).name.assign(p_col);
			col.get(i, true).table_name.assign(v_table);
			col.get(i, true).not_cached.assign("0");
		}
		if (c.eq(3).booleanValue()) {
			cs.state_dst.assign(j);
			if (j.gt(0).booleanValue()) {
				owners.get(j, true).state.assign(true);
			}
			// Removing a column from the class's own table clears owner 1's flag even when an
			// ancestor now carries it at j.
			if (Boolean.not(p_add).booleanValue()) {
				owners.get(new Number(1), true).state.assign(false);
			}
		} else if (c.eq(2).booleanValue()) {
			cs.coll_dst.assign(j);
			if (j.gt(0).booleanValue()) {
				owners.get(j, true).coll.assign(true);
			}
			if (Boolean.not(p_add).booleanValue()) {
				owners.get(new Number(1), true).coll.assign(false);
			}
		} else {
			cs.class_dst.assign(j);
			if (j.gt(0).booleanValue()) {
				owners.get(j, true)._class.assign(true);
			}
			if (Boolean.not(p_add).booleanValue()) {
				owners.get(new Number(1), true)._class.assign(false);
			}
		}
	}
	/**
	 * Chooses the conversion suffix and optional text wrapper for a column of base class base_id.
	 * All three outputs are reset to null first, so an unknown base, or a kernel OLE class, yields
	 * null for each of them.
	 */
	public void get_props(Varchar2 self_class, Varchar2 base_id, Varchar2 target_id, Boolean kernel,
			Varchar2 func, Varchar2 prefix, Varchar2 suffix) {
		func.assign(Null.toVarchar2());
		prefix.assign(Null.toVarchar2());
		suffix.assign(Null.toVarchar2());
		if (base_id.eq(constant.generic_string).booleanValue()) {
			func.assign("str");
		} else if (base_id.eq(constant2.generic_nstring).booleanValue()) {
			func.assign("nstr");
		} else if (base_id.eq(constant.generic_number).booleanValue()) {
			func.assign("num");
		} else if (base_id.eq(constant.generic_date).booleanValue()) {
			// Dates are wrapped as to_char(value,constant.DATE_FORMAT). Kernel timestamps switch
			// to TIMESTAMP_FORMAT, so TIMESTAMP_TZ gives func tstz with prefix "to_char(" and
			// suffix ",CONSTANT.TIMESTAMP_FORMAT)". Kernel intervals keep the prefix but close
			// with a bare ")", so to_char gets no format.
			func.assign("date");
			prefix.assign("to_char(");
			suffix.assign(",constant.DATE_FORMAT)");
			if (kernel.booleanValue()) {
				if (self_class.like("TIMESTAMP%").booleanValue()) {
					suffix.assign(",CONSTANT.TIMESTAMP_FORMAT)");
					if (self_class.eq("TIMESTAMP_TZ").booleanValue()) {
						func.assign("tstz");
					} else if (self_class.eq("TIMESTAMP_LTZ").booleanValue()) {
						func.assign("tsltz");
					} else {
						func.assign("ts");
					}
				} else if (self_class.like("INTERVAL%").booleanValue()) {
					suffix.assign(")");
					if (self_class.eq("INTERVAL_YM").booleanValue()) {
						func.assign("ymi");
					} else {
						func.assign("dsi");
					}
				}
			}
		} else if (base_id.eq(constant.generic_boolean).booleanValue()) {
			// Booleans are converted with valmgr.bool2char(...) before use as text.
			prefix.assign("valmgr.bool2char(");
			suffix.assign(")");
			func.assign("bool");
		} else if (base_id.eq(constant.memo).booleanValue()) {
			func.assign("memo");
		} else if (base_id.eq(constant2.nmemo).booleanValue()) {
			func.assign("nmemo");
		} else if (base_id.eq(constant.reference).booleanValue()) {
			func.assign("ref");
		} else if (base_id.eq(constant.collection).booleanValue()) {
			func.assign("coll");
		} else if (base_id.eq(constant.ole).booleanValue()) {
			if (Boolean.not(kernel).booleanValue()) {
				func.assign("ole");
			}
		}
	}
	/**
	 * Works out the column type a definition needs, stores it in new_type and normalises col.len
	 * and col.prec in place. It returns TRUE when the existing column, described by col_type,
	 * col_len, col_prec and col_scale, must change. A null col_type means there is no column yet
	 * and always gives TRUE.
	 */
	public Boolean check_type(column_definition col, Varchar2 new_type, Varchar2 col_type, Number col_len, Number col_prec, Number col_scale, Varchar2 p_target, Boolean p_num, Boolean p_chk_targ) {
		Number cnt = new Number();
		Number len = new Number();
		Number prc = new Number();

		// For numeric existing columns the comparison size is the precision, and prc keeps it so
		// the final test can spot an unconstrained result against a sized column. For other types
		// the size is the character length and prc stays null.
		if (col_type.eq("NUMBER").or(col_type.like("BINARY%")).booleanValue()) {
			len.assign(col_prec);
			prc.assign(len);
		} else {
			len.assign(col_len);
		}
		if (col.base.eq("DATE").booleanValue()) {
			if (col.kernel.eq("1").booleanValue()) {
				if (col.self.eq("TIMESTAMP").booleanValue()) {
					new_type.assign("TIMESTAMP(9)");
				} else if (col.self.eq("TIMESTAMP_TZ").booleanValue()) {
					new_type.assign("TIMESTAMP(9) WITH TIME ZONE");
				} else if (col.self.eq("TIMESTAMP_LTZ").booleanValue()) {
					new_type.assign("TIMESTAMP(9) WITH LOCAL TIME ZONE");
				} else if (col.self.eq("INTERVAL").booleanValue()) {
					new_type.assign("INTERVAL DAY(9) TO SECOND(9)");
				} else if (col.self.eq("INTERVAL_YM").booleanValue()) {
					new_type.assign("INTERVAL YEAR(9) TO MONTH");
				} else {
					new_type.assign("DATE");
				}
			} else {
				new_type.assign("DATE");
			}
			// Date, timestamp and interval columns carry no length or scale.
			col.len.assign(Null.toNumber());
			col.prec.assign(Null.toNumber());
		} else if (col.base.eq("MEMO").booleanValue()) {
			new_type.assign("VARCHAR2");
			col.prec.assign(Null.toNumber());
			// A zero or null length takes constant.memo_prec and a longer one is cut to
			// max_string. When the existing column already has this type and is longer, its length
			// is kept: an existing VARCHAR2(500) against a definition of 200 stays at 500, so the
			// column is never shrunk.
			if (col.len.eq(0).or(col.len.isNull()).booleanValue()) {
				col.len.assign(constant.memo_prec);
			} else if (col.len.gt(Context.getPackage(storage_mgr.class).max_string).booleanValue()) {
				col.len.assign(Context.getPackage(storage_mgr.class).max_string);
			}
			if (new_type.eq(col_type).and(col.len.lt(len)).booleanValue()) {
				col.len.assign(len);
			}
			// A STRING to MEMO switch only rewrites prev_base so that base and prev_base match and
			// the final test does not report a change for that reason alone; the other string and
			// memo pairs below do the same.
			if (col.prev_base.eq("STRING").booleanValue()) {
				col.prev_base.assign("MEMO");
			}
		} else if (col.base.eq("NMEMO").booleanValue()) {
			new_type.assign("NVARCHAR2");
			col.prec.assign(Null.toNumber());
			if (col.len.eq(0).or(col.len.isNull()).booleanValue()) {
				col.len.assign(constant2.nmemo_prec);
			} else if (col.len.gt(Context.getPackage(storage_mgr.class).max_nstring).booleanValue()) {
				col.len.assign(Context.getPackage(storage_mgr.class).max_nstring);
			}
			if (new_type.eq(col_type).and(col.len.lt(len)).booleanValue()) {
				col.len.assign(len);
			}
			if (col.prev_base.eq("NSTRING").booleanValue()) {
				col.prev_base.assign("NMEMO");
			}
		} else if (col.base.eq("NUMBER").booleanValue()) {
			new_type.assign("NUMBER");
			// A precision outside 1..38 becomes 38, and a scale outside -84..127 is dropped.
			if (col.len.lt(1).or(col.len.gt(38)).booleanValue()) {
				col.len.assign(38);
			}
			if (Boolean.not(col.prec.isNull()).and(Boolean.not(col.prec.gt(Number.minus(85)).and(col.prec.lt(128)))).booleanValue()) {
				col.prec.assign(Null.toNumber());
			}
			// Kernel numeric classes other than INTEGER are declared with their own class name as
			// the type and no size; INTEGER keeps NUMBER but also loses its size.
			if (col.kernel.eq("1").booleanValue()) {
				if (col.self.ne("INTEGER").booleanValue()) {
					new_type.assign(col.self);
				}
				col.len.assign(Null.toNumber());
				col.prec.assign(Null.toNumber());
			}
			// When the existing column already has this type it is only widened. Without a
			// precision it stays unconstrained; otherwise precision never drops and growth in
			// scale widens it. Example: existing NUMBER(10,2) and wanted len 8, prec 4 raise len
			// to 10, then cnt = 4 - 2 = 2 and 10 + 2 = 12 fits in 38, giving NUMBER(12,4). A
			// wanted prec of 1 gives cnt -1, so the existing scale 2 is kept. If precision plus
			// cnt would pass 38, the column becomes unconstrained.
			if (new_type.eq(col_type).booleanValue()) {
				if (col_prec.isNull().booleanValue()) {
					col.len.assign(Null.toNumber());
					col.prec.assign(Null.toNumber());
				} else if (Boolean.not(col.len.isNull()).booleanValue()) {
					if (col.len.lt(col_prec).booleanValue()) {
						col.len.assign(col_prec);
					}
					cnt.assign(col.prec.subtract(col_scale));
					if (cnt.lt(0).booleanValue()) {
						col.prec.assign(col_scale);
					} else if (cnt.gt(0).booleanValue()) {
						if (col_prec.add(cnt).le(38).booleanValue()) {
							col.len.assign(standard.greatest(col.len, col_prec.add(cnt)));
						} else {
							col.len.assign(Null.toNumber());
							col.prec.assign(Null.toNumber());
						}
					}
				}
			}
		} else if (col.base.eq("STRING").booleanValue()) {
			new_type.assign("VARCHAR2");
			col.prec.assign(Null.toNumber());
			if (col.len.eq(0).or(col.len.isNull()).booleanValue()) {
				col.len.assign(constant.str_prec);
			} else if (col.len.gt(Context.getPackage(storage_mgr.class).max_string).booleanValue()) {
				col.len.assign(Context.getPackage(storage_mgr.class).max_string);
			}
			if (new_type.eq(col_type).and(col.len.lt(len)).booleanValue()) {
				col.len.assign(len);
			}
			if (col.prev_base.eq("MEMO").booleanValue()) {
				col.prev_base.assign("STRING");
			}
		} else if (col.base.eq("NSTRING").booleanValue()) {
			new_type.assign("NVARCHAR2");
			col.prec.assign(Null.toNumber());
			if (col.len.eq(0).or(col.len.isNull()).booleanValue()) {
				col.len.assign(constant2.nstr_prec);
			} else if (col.len.gt(Context.getPackage(storage_mgr.class).max_nstring).booleanValue()) {
				col.len.assign(Context.getPackage(storage_mgr.class).max_nstring);
			}
			if (new_type.eq(col_type).and(col.len.lt(len)).booleanValue()) {
				col.len.assign(len);
			}
			if (col.prev_base.eq("NMEMO").booleanValue()) {
				col.prev_base.assign("NSTRING");
			}
		} else if (col.base.eq("BOOLEAN").booleanValue()) {
			// Booleans are always VARCHAR2 of constant.bool_prec with no scale, whatever the
			// definition says.
			new_type.assign("VARCHAR2");
			col.len.assign(constant.bool_prec);
			col.prec.assign(Null.toNumber());
		} else if (col.base.eq("TABLE").booleanValue()) {
			new_type.assign(Packages.inst_info().gowner().concat(".").concat(Context.getPackage(class_mgr.class).make_otype_table(col.target)));
			col.len.assign(Null.toNumber());
			col.prec.assign(Null.toNumber());
		} else {
			// When a reference points at p_target and its targ_kernel is not "1", p_num decides
			// whether it is retargeted as numeric ("0") or textual ("2") before the type is
			// chosen.
			if (p_chk_targ.booleanValue() && col.base.eq("REFERENCE").booleanValue() && col.target.eq(p_target).booleanValue() && col.targ_kernel.ne("1").booleanValue()) {
				if (p_num.booleanValue()) {
					col.targ_kernel.assign("0");
				} else {
					col.targ_kernel.assign("2");
				}
			}
			// A reference whose targ_kernel is not "0" is stored as VARCHAR2 of constant.ref_prec;
			// a "0" reference falls to the NUMBER branch.
			if (col.base.eq("REFERENCE").booleanValue() && col.targ_kernel.ne("0").booleanValue()) {
				new_type.assign("VARCHAR2");
				col.len.assign(constant.ref_prec);
			} else if (col.base.eq("OLE").booleanValue() && col.kernel.eq("1").booleanValue()) {
				new_type.assign(col.self);
				// RAW lengths under 1 or null take constant.raw_prec, and those above 2000 are cut
				// to 2000.
				if (new_type.eq("RAW").booleanValue()) {
					if (standard.nvl(col.len, new Number(0)).lt(1).booleanValue()) {
						col.len.assign(constant.raw_prec);
					} else if (col.len.gt(2000).booleanValue()) {
						col.len.assign(2000);
					}
				}
			} else {
				// Collections, non-kernel OLE values and numeric references all become
				// unconstrained NUMBER.
				new_type.assign("NUMBER");
				col.len.assign(Null.toNumber());
			}
			col.prec.assign(Null.toNumber());
		}
		// TRUE when any of these hold: there is no existing column, the base changed from
		// prev_base, the type name differs, the result is unconstrained while the column has a
		// precision, or the length or scale differs.
		if (col_type.isNull().or(col.base.ne(col.prev_base)).or(new_type.ne(col_type)).or(col.len.isNull().and(Boolean.not(prc.isNull()))).or(col.len.ne(len)).or(col.prec.ne(col_scale)).booleanValue()) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
	/**
	 * Turns the generic base of a kernel class into a more specific one. Kernel DATE classes whose
	 * self class starts with TIMESTAMP give generic_timestamp, other kernel DATE classes give
	 * generic_interval, and kernel OLE classes give their own self class. Everything else returns
	 * p_base unchanged.
	 */
	private Varchar2 correct_base(Varchar2 p_base, Varchar2 p_self, Varchar2 p_krn) {
		if (p_base.eq(constant.generic_date).booleanValue()) {
			if (p_krn.eq("1").booleanValue()) {
				if (p_self.like("TIMESTAMP%").booleanValue()) {
					return constant.generic_timestamp;
				} else {
					return constant.generic_interval;
				}
			}
		} else if (p_base.eq(constant.ole).booleanValue()) {
			if (p_krn.eq("1").booleanValue()) {
				return p_self;
			}
		}
		return p_base;
	}
	/**
	 * Trigger names are the prefix plus the table name, so table T gives LOG_T and UPD_T;
	 * class_errors uses them to look up those triggers' compile errors.
	 */
	private static final Varchar2 log_prefix = new Varchar2("LOG_");
	private static final Varchar2 upd_prefix = new Varchar2("UPD_");
	public Varchar2 log_trigger_name(Varchar2 p_table) {
		return log_prefix.concat(p_table);
	}
	public Varchar2 arc_trigger_name(Varchar2 p_table) {
		return upd_prefix.concat(p_table);
	}
	/***********************************************************************************************
	 * CLASS/METHOD EXECUTION
	 ***********************************************************************************************/
	private static final Varchar2 char1 = standard.chr(new Number(1));
	/**
	 * Line feed and tab characters for generated text; tb2 to tb4 are two to four tabs and lf2 is
	 * two line feeds. char1 above, chr(1), is the start value for the group-change tests in
	 * process_classes and package_errors.
	 */
	private static final Varchar2 lf = standard.chr(new Number(10));
	private static final Varchar2 tb = standard.chr(new Number(9));
	private static final Varchar2 tb2 = tb.concat(tb);
	private static final Varchar2 tb3 = tb2.concat(tb);
	private static final Varchar2 tb4 = tb3.concat(tb);
	private static final Varchar2 lf2 = lf.concat(lf);
	/**
	 * Appends p_ref after the highest index, or at 1 when the table is empty, so a table holding
	 * indexes 1 to 3 gets the new entry at 4. Duplicates are not filtered.
	 */
	private void add_ref(ru.fentetec.platform.core.packages.constant.refstring_table p_refs, Varchar2 p_ref) {
		if (p_refs.count().eq(0).booleanValue()) {
			p_refs.get(new Number(1), true).assign(p_ref);
		} else {
			p_refs.get(p_refs.last().add(1), true).assign(p_ref);
		}
	}
	/**
	 * Collects the check methods of a class's transitions and the validation methods of its states
	 * into p_refs, each name once because of the group by, most used first; the count only sets
	 * the order.
	 */
	private void get_checks(ru.fentetec.platform.core.packages.constant.refstring_table p_refs, Varchar2 p_class_id) {
		class c_rowtype {
			public final Varchar2 chk = new Varchar2();
			public final Number count = new Number();

			public c_rowtype() {
			}

			public void assign(c_rowtype other) {
				chk.assign(other.chk);
				count.assign(other.count);
			}
		}
		c_rowtype c = new c_rowtype();
		Cursor _sql = new Cursor();
		_sql.prepare(
				"select chk, count(1)" +
						" from (select check_method_sn chk from transitions" +
						" where class_id = ?" +
						" and check_method_sn is not null " +
						" union all" +
						" select validate_method_sn chk from states" +
						" where class_id = ?" +
						" and validate_method_sn is not null )" +
						" group by chk order by 2 desc");
		_sql.setVarchar2(1, p_class_id);
		_sql.setVarchar2(2, p_class_id);
		_sql.open(true);
		try {
			while (_sql.fetch()) {
				_sql.getVarchar2(1, c.chk);
				_sql.getNumber(2, c.count);
				add_ref(p_refs, c.chk);
			}
		} finally {
			_sql.close();
		}
	}
	/**
	 * Collects the distinct transition method short names of one class into p_refs, most used
	 * first.
	 */
	private void get_methods(ru.fentetec.platform.core.packages.constant.refstring_table p_refs, Varchar2 p_class_id) {
		class c_rowtype {
			public final Varchar2 trans_method_sn = new Varchar2();
			public final Number count = new Number();

			public c_rowtype() {
			}

			public void assign(c_rowtype other) {
				trans_method_sn.assign(other.trans_method_sn);
				count.assign(other.count);
			}
		}
		c_rowtype c = new c_rowtype();

		Cursor _sql = new Cursor();
		_sql.prepare("select trans_method_sn, count(1)"
				+ " from transitions"
				+ " where class_id = ?"
				+ " and trans_method_sn is not null "
				+ " group by trans_method_sn order by 2 desc");
		_sql.setVarchar2(1, p_class_id);
		_sql.open(true);
		try {
			while (_sql.fetch()) {
				_sql.getVarchar2(1, c.trans_method_sn);
				_sql.getNumber(2, c.count);
				add_ref(p_refs, c.trans_method_sn);
			}
		} finally {
			_sql.close();
		}
	}
	/**
	 * Generates PL/SQL text that dispatches on ctx.meth_sname in check mode or on ctx.method
	 * otherwise. Each name in p_refs that resolves adds a branch ending in tabs plus "els". The
	 * next branch starts with "if", giving "elsif", and a final "e" gives "else", whose body
	 * returns rtl.call_check(ctx,true) or (ctx,false). With refs A and B the text reads if A ...
	 * elsif B ... else return ... end if; with no resolved names it is only the return line. level
	 * is the indent width in tabs.
	 */
	private Varchar2 build_calls(Number level, Varchar2 p_class_id, ru.fentetec.platform.core.packages.constant.refstring_table p_refs, Boolean p_chk) {
		Varchar2 tabs = new Varchar2(standard.rpad(tb, level, tb));
		Varchar2 calls = new Varchar2();
		Varchar2 call = new Varchar2();
		Varchar2 v_chk = new Varchar2();
		Varchar2 v_nam = new Varchar2();

		// Finds the method with short name p_short_name on the class or its nearest ancestor and
		// sets call to the branch body. call is left null when no method or no package is found.
		// It writes to call, a local of the enclosing method.
		class build_static_class {
			public void build_static(Varchar2 p_short_name) {
				Varchar2 pack_name = new Varchar2();
				Varchar2 short_name = new Varchar2();

				// call is reset for every name so a failed lookup cannot reuse the previous name's
				// text.
				call.assign(Null.toVarchar2());
				class c_rowtype {
					public final Varchar2 id = new Varchar2();
					public final Varchar2 package_name = new Varchar2();
					public final Varchar2 ext_id = new Varchar2();
					public final Varchar2 belong_group = new Varchar2();

					public c_rowtype() {
					}

					public void assign(c_rowtype other) {
						id.assign(other.id);
						package_name.assign(other.package_name);
						ext_id.assign(other.ext_id);
						belong_group.assign(other.belong_group);
					}
				}
				c_rowtype c = new c_rowtype();
				Cursor _sql = new Cursor();

				_sql.prepare("select id, package_name, ext_id, belong_group"
						+ " from methods, class_relations"
						+ " where short_name = ?"
						+ " and class_id = parent_id"
						+ " and child_id = ?"
						+ " order by distance");
				_sql.setVarchar2(1, p_short_name);
				_sql.setVarchar2(2, p_class_id);
				_sql.open(true);
				try {
					if (_sql.fetch()) {
						_sql.getVarchar2(1, c.id);
						_sql.getVarchar2(2, c.package_name);
						_sql.getVarchar2(3, c.ext_id);
						_sql.getVarchar2(4, c.belong_group);
						// Records the resolved method in transition_methods. An exception matching
						// code -1 is swallowed so generation goes on; any other is rethrown.
						try {
							Cursor _sql2 = new Cursor();
							_sql2.prepare(
									"insert into transition_methods (class_id, method_short, method_id, ext_id, belong_group) values(?, ?, ?, ?, ?)");
							_sql2.setVarchar2(1, p_class_id);
							_sql2.setVarchar2(2, p_short_name);
							_sql2.setVarchar2(3, c.id);
							_sql2.setVarchar2(4, c.ext_id);
							_sql2.setVarchar2(5, c.belong_group);
							_sql2.open(false);
							_sql2.close();
						} catch (CoreRuntimeException _e) {
							Context.pushException(_e);
							try {
								if (!_e.equalsTo(-1)) {
									throw _e;
								}
							} finally {
								Context.popException(_e);
							}
						}
						pack_name.assign(c.package_name);
						// A method with ext_id runs another method's code: package and short name
						// come from that method's row, falling back to the original package when
						// that row has none.
						if (c.ext_id.isNull().booleanValue()) {
							short_name.assign(p_short_name);
						} else {
							Cursor _sql2 = new Cursor();
							_sql2.prepare("select package_name, short_name from methods where id = ?");
							_sql2.setVarchar2(1, c.ext_id);
							_sql2.open(true);
							try {
								_sql2.fetchExactlyOne();
								_sql2.getVarchar2(1, pack_name);
								_sql2.getVarchar2(2, short_name);
							} finally {
								_sql2.close();
							}
							if (pack_name.isNull().booleanValue()) {
								pack_name.assign(c.package_name);
							}
						}
						if (Boolean.not(pack_name.isNull()).booleanValue()) {
							// With a belong_group the branch first checks access. In check mode it
							// returns TRUE; otherwise it unwinds the state change and raises
							// LOCKED_BELONG_GROUP.
							if (Boolean.not(c.belong_group.isNull()).booleanValue()) {
								call.assign(
										tabs.concat(tb).concat("if ctx.chk_access and security.check_belonggroup('").concat(c.belong_group).concat("')='0' then").concat(lf).concat(tabs)
												.concat(tb2));
								if (p_chk.booleanValue()) {
									call.assign(call.concat("return TRUE;"));
								} else {
									call.assign(call.concat("rtl.unwind_change_state_error(ctx.stack_idx);").concat(lf).concat(tabs).concat(tb2)
											.concat("message.error('EXEC','LOCKED_BELONG_GROUP','").concat(c.belong_group).concat("');"));
								}
								call.assign(call.concat(lf).concat(tabs).concat(tb).concat("end if;").concat(lf));
							}
							// The generated call passes ctx.obj_id and ctx.class_id to
							// PACKAGE.SHORTNAME_EXECUTE.
							call.assign(call.concat(tabs).concat(tb).concat(pack_name).concat(".").concat(short_name).concat("_EXECUTE(ctx.obj_id,ctx.class_id);").concat(lf));
						}
					}
				} finally {
					_sql.close();
				}
			}
		}

		build_static_class build_static = new build_static_class();
		if (p_chk.booleanValue()) {
			v_chk.assign("true");
			v_nam.assign("meth_sname");
		} else {
			v_chk.assign("false");
			v_nam.assign("method");
		}
		if (p_refs.count().gt(0).booleanValue()) {
			// Walks indexes from first to last one by one, so p_refs is expected to be dense, as
			// add_ref builds it.
			Number i = new Number(p_refs.first());
			while (i.le(p_refs.last()).booleanValue()) {
				build_static.build_static(p_refs.get(i));
				// Names that resolved to nothing add no branch, so they are handled by the final
				// else.
				if (Boolean.not(call.isNull()).booleanValue()) {
					calls.assign(calls.concat("if ctx.").concat(v_nam).concat(" = '").concat(p_refs.get(i)).concat("' then").concat(lf).concat(call).concat(tabs).concat("els"));
				}
				i.inc();
			}
		}
		if (calls.isNull().booleanValue()) {
			return tabs.concat("return rtl.call_check(ctx,").concat(v_chk).concat(");").concat(lf);
		} else {
			return tabs.concat(calls).concat("e").concat(lf).concat(tabs).concat(tb).concat("return rtl.call_check(ctx,").concat(v_chk).concat(");").concat(lf).concat(tabs).concat("end if;")
					.concat(lf);
		}
	}
	/**
	 * Empties the class buffer.
	 */
	public void clear_class_list() {
		ctab.delete();
	}
	/**
	 * Renumbers p_tbl in place so its entries occupy keys 1..count ordered by clevel; empty and
	 * already dense tables are left alone. A null p_max_level counts as 0 and a negative one as 1.
	 * Level 0 first tries to use clevel + 1 directly as the new key. Any other value, or a failed
	 * try, sorts on clevel * count + traversal position, so level decides first and traversal
	 * position second.
	 */
	@Override
	public void arrange_id_list(id_tab p_tbl, Number _p_max_level) {
		Number p_max_level = _p_max_level != null ? _p_max_level : new Number(Null.toNumber());
		Number j = new Number();
		Number idx = new Number();
		Number cnt = new Number();
		Number lvl = new Number();
		id_rec rec = new id_rec();
		ru.fentetec.platform.core.packages.constant.integer_table ids = new ru.fentetec.platform.core.packages.constant.integer_table();
		ru.fentetec.platform.core.packages.constant.integer_table vls = new ru.fentetec.platform.core.packages.constant.integer_table();

		cnt.assign(p_tbl.count());
		if (cnt.eq(0).booleanValue()) {
			return;
		}
		// already densely indexed from 1
		if (p_tbl.first().eq(1).booleanValue() && p_tbl.last().eq(cnt).booleanValue()) {
			return;
		}
		lvl.assign(standard.nvl(p_max_level, new Number(0)));
		if (lvl.lt(0).booleanValue()) {
			lvl.assign(1);
		}
		// Direct placement puts clevel 0 at key 1, clevel 1 at key 2 and so on. It only counts
		// when every level is unique and within 1..count, for example levels 0, 1 and 2 for three
		// entries.
		if (lvl.eq(0).booleanValue()) {
			j.assign(p_tbl.first());
			while (Boolean.not(j.isNull()).booleanValue()) {
				lvl.assign(p_tbl.get(j).clevel.add(1));
				if (lvl.between(1L, cnt.getLongValue()).booleanValue() && Boolean.not(ids.exists(lvl)).booleanValue()) {
					ids.get(lvl, true).assign(j);
					vls.get(j, true).assign(lvl);
				}
				j.assign(p_tbl.next(j));
			}
			// When every entry got a distinct key no sort is needed; otherwise the partial maps
			// are dropped and the sort path runs.
			if (ids.count().eq(cnt).booleanValue()) {
				idx.assign(cnt);
				lvl.assign(0);
			} else {
				lvl.assign(1);
				ids.delete();
				vls.delete();
			}
		}
		// ids(idx) holds the old key at traversal position idx, and vls(old key) its sort key.
		// With count 3, an entry at position 2 with clevel 1 gets 1 * 3 + 2 = 5, below any clevel
		// 2 key, because positions never exceed count. After lib.sorting, ids(i) is read as the
		// old key for new position i.
		if (lvl.gt(0).booleanValue()) {
			idx.assign(0);
			j.assign(p_tbl.first());
			while (Boolean.not(j.isNull()).booleanValue()) {
				idx.assign(idx.add(1));
				ids.get(idx, true).assign(j);
				vls.get(j, true).assign(p_tbl.get(j).clevel.multiply(cnt).add(idx));
				j.assign(p_tbl.next(j));
			}
			Context.getPackage(lib.class).sorting(ids, vls, new Number(1), idx);
		}
		// vls now maps each old key to its new position.
		Number i = new Number(1);
		while (i.le(idx).booleanValue()) {
			vls.get(ids.get(i), true).assign(i);
			i.inc();
		}
		Number i1 = new Number(1);
		// Moves each record to its new key by following the permutation. The record at old key j
		// goes to i1, and whatever sat at i1 moves into j, with ids and vls updated so its own
		// turn later finds it there. When i1 was empty, j is simply deleted.
		while (i1.le(idx).booleanValue()) {
			j.assign(ids.get(i1));
			if (i1.ne(j).booleanValue()) {
				rec.assign(p_tbl.get(j));
				if (p_tbl.exists(i1).booleanValue()) {
					ids.get(vls.get(i1), true).assign(j);
					vls.get(j, true).assign(vls.get(i1));
					p_tbl.get(j, true).assign(p_tbl.get(i1));
				} else {
					p_tbl.delete(j);
				}
				p_tbl.get(i1, true).assign(rec);
			}
			i1.inc();
		}
	}
	/**
	 * Levels the classes in ctab by their references in rtab and returns the next free level. Each
	 * pass drops references to classes no longer in rtab, and a class left without references gets
	 * clevel = scan and leaves rtab. When a pass resolves nothing, the cycle is broken by forcing
	 * the most referenced remaining class. rtab is consumed, and ctab's clevel and refs are
	 * rewritten.
	 */
	public Number sort_scan(id_tab ctab, ref_tab rtab, Boolean _p_pipe) {
		Boolean p_pipe = _p_pipe != null ? _p_pipe : new Boolean(false);
		Number scan = new Number(1);
		Number cnt1 = new Number();
		Number idx = new Number();
		Number chk = new Number();
		Number i = new Number();
		Number j = new Number();
		Number ii = new Number();
		Number i1 = new Number();
		Number ij = new Number();
		Number jj = new Number();
		Boolean no_ref = new Boolean();
		Varchar2 s = new Varchar2();
		Varchar2 s1 = new Varchar2();
		Varchar2 ss = new Varchar2();

		// Writes a time-stamped progress line to the pipe only when p_pipe is true.
		class put_pipe_class {
			public void put_pipe(Varchar2 msg) {
				if (p_pipe.booleanValue()) {
					Packages.stdio();
					stdio.put_line_pipe(standard.to_char(standard.sysdate(), new Varchar2(" - HH24:MI:SS > ")).concat(msg), null, null, null, null);
				}
			}
		}

		put_pipe_class put_pipe = new put_pipe_class();
		i1.assign(Null.toNumber());
		ij.assign(0);
		ss.assign(",");
		cnt1.assign(rtab.count());
		no_ref.assign(true);
		// cnt1 is the rtab size at the start of a pass and chk its size after it; the loop ends
		// when rtab is empty.
		while (cnt1.gt(0).booleanValue()) {
			// A new level starts only after progress or an accepted forced break (ij = 0); retries
			// of a stalled level reuse the same scan.
			if (ij.eq(0).booleanValue()) {
				put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("REFERENCING_LEVEL"), scan.toVarchar2(), cnt1.toVarchar2(), null, null, null, null,
						null, null, null));
				scan.assign(scan.add(1));
			}
			jj.assign(rtab.first());
			while (Boolean.not(jj.isNull()).booleanValue()) {
				j.assign(jj);
				jj.assign(rtab.next(jj));
				i.assign(1);
				s.assign(rtab.get(j));
				// drop references to classes that are already resolved
				while (true) {
					ii.assign(standard.instr(s, new Varchar2(","), i));
					if (!ii.gt(i).booleanValue()) {
						break;
					}
					idx.assign(standard.substr(s, i, ii.subtract(i)).toNumber());
					if (rtab.exists(idx).booleanValue()) {
						i.assign(ii.add(1));
						if (no_ref.booleanValue()) {
							ctab.get(idx, true).refs.assign(ctab.get(idx).refs.add(1));
						}
						continue;
					}
					if (i.gt(1).booleanValue()) {
						s.assign(standard.substr(s, new Number(1), i.subtract(new Number(1))).concat(standard.substr(s, ii.add(1))));
						continue;
					}
					s.assign(standard.substr(s, ii.add(1)));
				}
				// An empty list means every referenced class is resolved, so this class gets the
				// current level.
				if (s.isNull().booleanValue()) {
					rtab.delete(j);
					ctab.get(j, true).clevel.assign(scan);
				} else {
					rtab.get(j, true).assign(s);
				}
			}
			// refs are counted only on the first pass and on the pass after a forced break, when
			// no_ref is true.
			no_ref.assign(false);
			chk.assign(rtab.count());
			// no progress: break the cycle at the most referenced class
			if (cnt1.eq(chk).booleanValue() && ij.lt(chk).booleanValue()) {
				j.assign(rtab.first());
				ii.assign(0);
				jj.assign(j);
				while (Boolean.not(j.isNull()).booleanValue()) {
					i.assign(ctab.get(j).refs);
					if (i.gt(ii).booleanValue() && standard.instr(ss, new Varchar2(",").concat(j.toVarchar2()).concat(",")).eq(0).booleanValue()) {
						ii.assign(i);
						jj.assign(j);
					}
					ctab.get(j, true).refs.assign(0);
					j.assign(rtab.next(j));
				}
				ctab.get(jj, true).clevel.assign(scan);
				// On the first forced pick (i1 null) the pick is accepted and the level advances.
				// Otherwise the previous pick unblocked nothing, so its saved list s1 goes back
				// into rtab and this pick is tried in its place.
				if (standard.nvl(i1, jj).eq(jj).booleanValue()) {
					ij.assign(0);
					ss.assign(",");
					chk.assign(chk.subtract(new Number(1)));
					scan.assign(scan.add(1));
				} else {
					rtab.get(i1, true).assign(s1);
				}
				ij.assign(ij.add(1));
				put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("TRYING_TO_RESOLVE"), ij.toVarchar2(), chk.add(1).toVarchar2(),
						scan.subtract(new Number(1)).toVarchar2(), null, null, null, null, null, null));
				// The pick's list is saved in s1 and its key appended to ss, so a later retry can
				// restore it and will not choose it again.
				i1.assign(jj);
				s1.assign(rtab.get(jj));
				ss.assign(ss.concat(jj.toVarchar2()).concat(","));
				rtab.delete(jj);
				no_ref.assign(true);
			} else {
				// Progress was made, so the last pick and its retry count are forgotten.
				i1.assign(Null.toNumber());
				ij.assign(0);
			}
			cnt1.assign(chk);
		}
		return scan;
	}
	/**
	 * Applies the same leveling as sort_scan, but each rtab entry is a refstring_table of
	 * referenced keys instead of comma-terminated text. Resolved keys are deleted from that table,
	 * and an empty table marks the class as resolved.
	 */
	@Override
	public Number sort_scan_ex(id_tab ctab, ref_tab_ex rtab, Boolean _p_pipe) {
		Boolean p_pipe = _p_pipe != null ? _p_pipe : new Boolean(false);
		Number scan = new Number(1);
		Number cnt1 = new Number();
		Number idx = new Number();
		Number chk = new Number();
		Number i = new Number();
		Number j = new Number();
		Number ii = new Number();
		Number i1 = new Number();
		Number ij = new Number();
		Number jj = new Number();
		Boolean no_ref = new Boolean();
		Varchar2 ss = new Varchar2();
		ru.fentetec.platform.core.packages.constant.refstring_table refs = new ru.fentetec.platform.core.packages.constant.refstring_table();
		ru.fentetec.platform.core.packages.constant.refstring_table refs1 = new ru.fentetec.platform.core.packages.constant.refstring_table();

		class put_pipe_class {
			public void put_pipe(Varchar2 msg) {
				if (p_pipe.booleanValue()) {
					Packages.stdio();
					stdio.put_line_pipe(standard.to_char(standard.sysdate(), new Varchar2(" - HH24:MI:SS > ")).concat(msg), null, null, null, null);
				}
			}
		}

		put_pipe_class put_pipe = new put_pipe_class();
		i1.assign(Null.toNumber());
		ij.assign(0);
		ss.assign(",");
		cnt1.assign(rtab.count());
		no_ref.assign(true);
		while (cnt1.gt(0).booleanValue()) {
			if (ij.eq(0).booleanValue()) {
				put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("REFERENCING_LEVEL"), scan.toVarchar2(), cnt1.toVarchar2(), null, null, null, null,
						null, null, null));
				scan.assign(scan.add(1));
			}
			jj.assign(rtab.first());
			while (Boolean.not(jj.isNull()).booleanValue()) {
				j.assign(jj);
				jj.assign(rtab.next(jj));
				i.assign(1);
				// refs receives the entry's list, is pruned and is written back; the entry is
				// removed when nothing is left.
				refs.assign((IndexByTable) rtab.get(j));
				idx.assign(refs.first());
				while (!idx.isNull().booleanValue()) {
					if (rtab.exists(refs.get(idx).toNumber()).booleanValue()) {
						if (no_ref.booleanValue()) {
							// The referenced key is held as text and converted to a Number to
							// address ctab.
							Number value = ctab.get(new Number(refs.get(idx).getValue())).refs.add(1);
							ctab.get(new Number(refs.get(idx).getValue()), true).refs.assign(value);
						}
					} else {
						refs.delete(idx);
					}
					idx.assign(refs.next(idx));
				}
				if (refs.count().eq(0).booleanValue()) {
					rtab.delete(j);
					ctab.get(j, true).clevel.assign(scan);
				} else {
					rtab.get(j, true).assign(refs);
				}
			}
			no_ref.assign(false);
			chk.assign(rtab.count());
			if (cnt1.eq(chk).booleanValue() && ij.lt(chk).booleanValue()) {
				j.assign(rtab.first());
				ii.assign(0);
				jj.assign(j);
				while (Boolean.not(j.isNull()).booleanValue()) {
					i.assign(ctab.get(j).refs);
					if (i.gt(ii).booleanValue() && standard.instr(ss, new Varchar2(",").concat(j.toVarchar2()).concat(",")).eq(0).booleanValue()) {
						ii.assign(i);
						jj.assign(j);
					}
					ctab.get(j, true).refs.assign(0);
					j.assign(rtab.next(j));
				}
				ctab.get(jj, true).clevel.assign(scan);
				if (standard.nvl(i1, jj).eq(jj).booleanValue()) {
					ij.assign(0);
					ss.assign(",");
					chk.assign(chk.subtract(new Number(1)));
					scan.assign(scan.add(1));
				} else {
					rtab.get(i1, true).assign(refs1);
				}
				ij.assign(ij.add(1));
				put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("TRYING_TO_RESOLVE"), ij.toVarchar2(), chk.add(1).toVarchar2(),
						scan.subtract(new Number(1)).toVarchar2(), null, null, null, null, null, null));
				i1.assign(jj);
				// The pick's list is saved in refs1 so a retry can put it back into rtab.
				refs1.assign((IndexByTable) rtab.get(jj));
				ss.assign(ss.concat(jj.toVarchar2()).concat(","));
				rtab.delete(jj);
				no_ref.assign(true);
			} else {
				i1.assign(Null.toNumber());
				ij.assign(0);
			}
			cnt1.assign(chk);
		}
		return scan;
	}
	/**
	 * Adds one class to the buffer by id and returns its key, utils.hash_value(p_id). When the id
	 * is not in classes, nothing is added and null is returned; other exceptions are rethrown. A
	 * new entry's clevel is count - 1, so entries get 0, 1, 2 in insertion order. An id whose key
	 * is already present is left as it is, but its key is still returned.
	 */
	public Number add_class_id(Varchar2 p_id) {
		Number j = new Number();
		Varchar2 v_name = new Varchar2();
		try {
			Cursor _sql = new Cursor();
			_sql.prepare("select name from classes where id = ?");
			_sql.setVarchar2(1, p_id);
			_sql.open(true);
			try {
				_sql.fetchExactlyOne();
				_sql.getVarchar2(1, v_name);
			} finally {
				_sql.close();
			}
			j.assign(utils.hash_value(p_id));
			if (Boolean.not(ctab.exists(j)).booleanValue()) {
				ctab.get(j, true).id.assign(p_id);
				ctab.get(j, true).name.assign(v_name);
				Number lvl = ctab.count().subtract(new Number(1));
				ctab.get(j, true).clevel.assign(lvl);
			}
			return j;
		} catch (CoreRuntimeException _e) {
			Context.pushException(_e);
			try {
				if (!_e.equalsTo(CoreRuntimeException.NO_DATA_FOUND)) {
					throw _e;
				}
				return Null.toNumber();
			} finally {
				Context.popException(_e);
			}
		}
	}
	/**
	 * Adds the ids of a delimited list to the buffer, first emptying it when p_clear is true,
	 * which is the default. The delimiter is the first character of p_char, or a line feed when
	 * that is null. Each item is trimmed and upper-cased, and empty items are skipped. Example
	 * with ",": "AB,CD" adds AB, then CD.
	 */
	public void add_class_list(Varchar2 p_list, Boolean _p_clear, Varchar2 _p_char) {
		Boolean p_clear = _p_clear != null ? _p_clear : new Boolean(true);
		Varchar2 p_char = _p_char != null ? _p_char : new Varchar2(Null.toVarchar2());
		Varchar2 v_char = new Varchar2(standard.nvl(standard.substr(p_char, new Number(1), new Number(1)), lf));
		Varchar2 v_id = new Varchar2();
		Number i = new Number();
		Number j = new Number();
		Number ii = new Number(1);
		Number l = new Number(standard.length(p_list));

		if (p_clear.booleanValue()) {
			ctab.delete();
		}
		// ii is the start of the current item and i the delimiter found after it; when no
		// delimiter remains, the rest of the list is the last item.
		while (ii.lt(l).booleanValue()) {
			i.assign(standard.instr(p_list, v_char, ii));
			if (i.gt(0).booleanValue()) {
				v_id.assign(standard.substr(p_list, ii, i.subtract(ii)));
			} else {
				i.assign(l);
				v_id.assign(standard.substr(p_list, ii));
			}
			v_id.assign(standard.upper(standard.ltrim(standard.rtrim(v_id))));
			if (Boolean.not(v_id.isNull()).booleanValue()) {
				j.assign(add_class_id(v_id));
			}
			ii.assign(i.add(1));
		}
	}
	/**
	 * Loads class ids and names from a class cursor into the buffer, emptying it first by default,
	 * and closes the cursor once it is exhausted. Keys and clevel follow the add_class_id rules,
	 * but no classes lookup is made.
	 */
	public void add_class_cursor(class_cursor_t p_cursor, Boolean _p_clear) {
		Boolean p_clear = _p_clear != null ? _p_clear : new Boolean(true);
		Number j = new Number();
		class_ref_t c = new class_ref_t();
		if (p_clear.booleanValue()) {
			ctab.delete();
		}
		while (true) {
			if (p_cursor.next()) {
				Object[] r = p_cursor.get();
				RefCursor.CastJavaDataTypeToRTDataType(r[0], c.id);
				RefCursor.CastJavaDataTypeToRTDataType(r[1], c.name);
				RefCursor.CastJavaDataTypeToRTDataType(r[2], c.base);
				RefCursor.CastJavaDataTypeToRTDataType(r[3], c.target);
				RefCursor.CastJavaDataTypeToRTDataType(r[4], c.parent);
			}
			// isNotFound is checked after each next, so a row from a failed fetch is never added.
			if (p_cursor.isNotFound().booleanValue()) {
				p_cursor.close();
				return;
			}
			j.assign(utils.hash_value(c.id));
			if (Boolean.not(ctab.exists(j)).booleanValue()) {
				ctab.get(j, true).id.assign(c.id);
				ctab.get(j, true).name.assign(c.name);
				Number lvl = ctab.count().subtract(new Number(1));
				ctab.get(j, true).clevel.assign(lvl);
			}
		}
	}
	/**
	 * Runs a compile pass over the class buffer. With p_sort it rebuilds dependency levels from
	 * the dictionary and sort_scan, then arrange_id_list renumbers the buffer by level. Unless
	 * p_compile holds null, each class is then processed in that order: storage is updated when
	 * p_compile is true, the interface is regenerated otherwise, and its compile errors go to the
	 * output buffer. In that case the buffer is empty afterwards. Progress goes to the pipe named
	 * by p_pipe.
	 */
	public void process_classes(Varchar2 _p_pipe, Boolean _p_compile, Boolean _p_sort, Boolean _p_mode, Boolean _p_delayed_actions_mode) {
		Varchar2 p_pipe = _p_pipe != null ? _p_pipe : new Varchar2(Null.toVarchar2());
		Boolean p_compile = _p_compile != null ? _p_compile : new Boolean(false);
		Boolean p_sort = _p_sort != null ? _p_sort : new Boolean(true);
		Boolean p_mode = _p_mode != null ? _p_mode : new Boolean(false);
		Boolean p_delayed_actions_mode = _p_delayed_actions_mode != null ? _p_delayed_actions_mode : new Boolean(false);
		ref_tab rtab = new ref_tab();
		id_tab ctbl = new id_tab();
		Number cnt = new Number(0);
		Number cnt1 = new Number(0);
		Number idx = new Number(0);
		Number scan = new Number();
		Number j = new Number();
		Number jj = new Number();
		Boolean no_ref = new Boolean();
		Boolean to_pipe = new Boolean(false);
		Varchar2 v_id = new Varchar2();
		Varchar2 s1 = new Varchar2();
		Varchar2 v_pipe = new Varchar2();
		Boolean v_delayed_actions_mode = new Boolean();

		class put_pipe_class {
			public void put_pipe(Varchar2 msg) {
				if (to_pipe.booleanValue()) {
					Packages.stdio();
					stdio.put_line_pipe(standard.to_char(standard.sysdate(), new Varchar2(" - HH24:MI:SS > ")).concat(msg), null, null, null, null);
				}
			}
		}

		put_pipe_class put_pipe = new put_pipe_class();
		// Sets i to the buffer key of p_id and tells whether the buffer holds it.
		class c_exists_class {
			public Boolean c_exists(Varchar2 p_id, Number i) {
				i.assign(utils.hash_value(p_id));
				if (ctab.exists(i).booleanValue()) {
					return Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			}
		}

		c_exists_class c_exists = new c_exists_class();
		v_delayed_actions_mode.assign(standard.nvl(p_delayed_actions_mode, Boolean.FALSE));
		// The stop pipe name comes from the session context, or defaults to owner.PROCESS_CLASSES;
		// check_stop_flag on it is polled before each class.
		v_pipe.assign(Context.sys_context(Packages.inst_info().owner().concat("_USER"), new Varchar2("PIPE.STOP_COMPILE")));
		if (v_pipe.isNull().booleanValue()) {
			v_pipe.assign(Packages.inst_info().owner().concat(".PROCESS_CLASSES"));
		}
		Packages.stdio();
		stdio.setup_pipes(v_pipe, p_pipe, Number.minus(1), new Number(100000));
		to_pipe.assign(Context.getPackage(method.class).check_stop_flag(v_pipe));
		// Progress is written only when a pipe name was passed.
		to_pipe.assign(Boolean.not(p_pipe.isNull()));
		put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("COMPILATION_STARTED"), null, null, null, null, null, null, null, null, null));
		cnt.assign(ctab.count());
		put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("CLASSES_WERE_FOUND"), cnt.toVarchar2(), null, null, null, null, null, null, null, null));
		if (p_sort.booleanValue()) {
			// Levels and reference counts are reset so only this run's dependencies count.
			j.assign(ctab.first());
			while (Boolean.not(j.isNull()).booleanValue()) {
				ctab.get(j, true).clevel.assign(0);
				ctab.get(j, true).refs.assign(0);
				j.assign(ctab.next(j));
			}
			j.assign(0);
			no_ref.assign(false);
			// Start values that make the first row open a group without closing a previous one:
			// v_id is chr(1), j is 0 and no_ref is false.
			v_id.assign(char1);
			class d_rowtype {
				public final Varchar2 referencing_id = new Varchar2();
				public final Varchar2 referenced_id = new Varchar2();

				public d_rowtype() {
				}

				public void assign(d_rowtype other) {
					referencing_id.assign(other.referencing_id);
					referenced_id.assign(other.referenced_id);
				}
			}
			d_rowtype d = new d_rowtype();
			Cursor _sql = new Cursor();
			// Yields referencing/referenced pairs from three sources. STRUCTURE attributes count,
			// and REFERENCE attributes count when the class or a descendant has instances, with a
			// reference taken to its target. All ancestors at distance > 0 count, as do the
			// targets of instantiable reference classes. Rows are ordered by referencing id, so
			// each class forms one group.
			_sql.prepare(
					"select distinct ca.class_id referencing_id," +
							" decode(cl.base_class_id, 'REFERENCE', cl.target_class_id, cl.id) referenced_id" +
							" from classes cl, class_attributes ca" +
							" where cl.id = ca.self_class_id" +
							" and (cl.base_class_id = 'STRUCTURE' or" +
							" cl.base_class_id = 'REFERENCE' and exists (select 1 from classes c1, class_relations cr" +
							" where cr.parent_id = ca.class_id and cr.child_id = c1.id and c1.has_instances = '1'))" +
							" union" +
							" select child_id referencing_id, parent_id referenced_id from class_relations" +
							" where distance > 0" +
							" union" +
							" select id referencing_id, target_class_id referenced_id" +
							" from classes c1 where base_class_id = 'REFERENCE' and has_instances = '1'" +
							" order by 1");
			_sql.open(true);
			try {
				while (_sql.fetch()) {
					_sql.getVarchar2(1, d.referencing_id);
					_sql.getVarchar2(2, d.referenced_id);
					// A new referencing class closes the previous group: a buffered class that got
					// no reference into the buffer is a leaf and gets level 1.
					if (v_id.ne(d.referencing_id).booleanValue()) {
						if (no_ref.booleanValue() && Boolean.not(rtab.exists(j)).booleanValue()) {
							ctab.get(j, true).clevel.assign(1);
						}
						v_id.assign(d.referencing_id);
						no_ref.assign(c_exists.c_exists(v_id, j));
					}
					// Only pairs where both classes are buffered are kept; cnt1 counts them and
					// idx counts the classes that got a list.
					if (no_ref.booleanValue()) {
						if (c_exists.c_exists(d.referenced_id, jj).booleanValue()) {
							cnt1.assign(cnt1.add(1));
							if (rtab.exists(j).booleanValue()) {
								rtab.get(j, true).assign(rtab.get(j).concat(jj.toVarchar2()).concat(","));
							} else {
								idx.assign(idx.add(1));
								rtab.get(j, true).assign(jj.toVarchar2().concat(","));
							}
						}
					}
				}
			} finally {
				_sql.close();
			}
			// Closes the last group after the loop.
			if (no_ref.booleanValue() && Boolean.not(rtab.exists(j)).booleanValue()) {
				ctab.get(j, true).clevel.assign(1);
			}
			put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("CLASS_CROSS_REFS_WERE_FOUND"), idx.toVarchar2(), cnt1.toVarchar2(), null, null, null, null, null, null, null));
			scan.assign(sort_scan(ctab, rtab, to_pipe));
			put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("REFERENCES_WERE_RESOLVED"), scan.toVarchar2(), null, null, null, null, null, null, null, null));
			rtab.delete();
		} else {
			// Without sorting, scan 0 makes arrange_id_list first try placing each entry at clevel
			// + 1.
			scan.assign(0);
		}
		// Renumbering happens even when no compile follows, so get_class_list and get_class_buf
		// see the arranged order.
		arrange_id_list(ctab, scan);
		if (Boolean.not(p_compile.isNull()).booleanValue()) {
			idx.assign(0);
			// The arranged list moves to ctbl and the buffer is emptied before any class is
			// processed.
			ctbl.assign(ctab);
			ctab.delete();
			j.assign(ctbl.first());
			while (Boolean.not(j.isNull()).booleanValue()) {
				idx.assign(idx.add(1));
				if (Context.getPackage(method.class).check_stop_flag(v_pipe).booleanValue()) {
					put_pipe.put_pipe(new Varchar2("*** ").concat(idx.toVarchar2()).concat(".").concat(Context.SQLERRM(Number.minus(1013))));
					break;
				}
				put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("PROCESSING"), idx.toVarchar2(), cnt.toVarchar2(), ctbl.get(j).clevel.toVarchar2(), ctbl.get(j).id, ctbl.get(j).name, null,
						null, null, null));
				try {
					if (p_compile.booleanValue()) {
						Context.getPackage(storage_mgr.class).update_class_storage(ctbl.get(j).id, to_pipe, p_pipe, Boolean.TRUE, p_mode, v_delayed_actions_mode, null);
					} else {
						Context.getPackage(class_mgr.class).create_class_interface(ctbl.get(j).id, p_mode);
					}
					// Compile errors are collected after each class and, when present, written to
					// the stdio buffer under a per-class header.
					s1.assign(class_errors(ctbl.get(j).id));
					if (Boolean.not(s1.isNull()).booleanValue()) {
						put_pipe.put_pipe(new Varchar2(">> ").concat(idx.toVarchar2()).concat(". ").concat(
								Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("ERRORS_WERE_DETECTED"), null, null, null, null, null, null, null, null, null)));
						Context.getPackage(stdio.class).put_line_buf(new Varchar2("----"), null);
						Context.getPackage(stdio.class).put_line_buf(new Varchar2("*** ").concat(
								Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("ERRORS_FOR_CLASS"), ctbl.get(j).id, ctbl.get(j).name, null, null, null, null, null, null, null)), null);
						Context.getPackage(stdio.class).put_line_buf(s1, null);
					}
				} catch (CoreRuntimeException _e) {
					Context.pushException(_e);
					try {
						// An exception with either listed SQLCODE is rethrown and ends the whole
						// run; any other is logged with the error stack and the loop moves to the
						// next class.
						if (!Context.SQLCODE().in(new Number[]{Number.minus(6508), Number.minus(4061)}).booleanValue()) {
							s1.assign(utils.error_stack());
							put_pipe.put_pipe(new Varchar2(">> ").concat(idx.toVarchar2()).concat(". ").concat(
									Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("EXCEPTION"), s1, null, null, null, null, null, null, null, null)));
							Context.getPackage(stdio.class).put_line_buf(new Varchar2("----"), null);
							Context.getPackage(stdio.class).put_line_buf(new Varchar2("*** ").concat(
									Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("ERROR_WHILE_PROCESSING"), ctbl.get(j).id, ctbl.get(j).name, null, null, null, null, null, null, null)),
									null);
							Context.getPackage(stdio.class).put_line_buf(
									Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("EXCEPTION"), s1, null, null, null, null, null, null, null, null), null);
						} else {
							throw _e;
						}
					} finally {
						Context.popException(_e);
					}
				}
				j.assign(ctbl.next(j));
			}
			put_pipe.put_pipe(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("COMPILATION_FINISHED"), null, null, null, null, null, null, null, null, null));
			ctbl.delete();
		}
	}
	/**
	 * Replaces the buffer with the cursor's classes and runs process_classes on them with the
	 * default delayed-actions mode.
	 */
	public void compile_classes(class_cursor_t p_cursor, Varchar2 _p_pipe, Boolean _p_compile, Boolean _p_sort, Boolean _p_mode) {
		Varchar2 p_pipe = _p_pipe != null ? _p_pipe : new Varchar2(Null.toVarchar2());
		Boolean p_compile = _p_compile != null ? _p_compile : new Boolean(false);
		Boolean p_sort = _p_sort != null ? _p_sort : new Boolean(true);
		Boolean p_mode = _p_mode != null ? _p_mode : new Boolean(false);
		add_class_cursor(p_cursor, null);
		process_classes(p_pipe, p_compile, p_sort, p_mode, null);
	}
	/**
	 * Returns buffered ids one per line in processing order, starting at position p_idx; null or a
	 * value below 1 means from the start. A dense table is read by key. Otherwise entries are
	 * listed by clevel from 0 up to 100000, stopping once count entries have been seen. p_idx is
	 * set to 0 when the list is complete.
	 */
	public Varchar2 get_id_list(Number p_idx, id_tab p_tbl) {
		Varchar2 str = new Varchar2();
		Number j = new Number();
		Number idx = new Number();
		Number cnt = new Number(p_tbl.count());
		try {
			p_idx.assign(standard.nvl(p_idx, new Number(0)));
			if (cnt.gt(0).booleanValue()) {
				if (p_tbl.first().eq(1).booleanValue() && p_tbl.last().eq(cnt).booleanValue()) {
					j.assign(p_idx);
					if (j.le(0).booleanValue()) {
						j.assign(1);
					}
					Number i = new Number(j);
					while (i.le(cnt).booleanValue()) {
						idx.assign(i);
						str.assign(str.concat(p_tbl.get(i).id).concat(lf));
						i.inc();
					}
				} else {
					idx.assign(0);
					Number i = new Number(0);
					// Entries whose clevel lies outside 0..100000 are not listed.
					l1: while (i.le(100000).booleanValue()) {
						j.assign(p_tbl.first());
						while (Boolean.not(j.isNull()).booleanValue()) {
							if (p_tbl.get(j).clevel.eq(i).booleanValue()) {
								idx.assign(idx.add(1));
								// idx counts entries in level order, and only those at or after
								// p_idx are appended.
								if (idx.ge(p_idx).booleanValue()) {
									str.assign(str.concat(p_tbl.get(j).id).concat(lf));
								}
								if (idx.ge(cnt).booleanValue()) {
									break l1;
								}
							}
							j.assign(p_tbl.next(j));
						}
						i.inc();
					}
				}
			}
			p_idx.assign(0);
			return str;
		} catch (CoreRuntimeException _e) {
			Context.pushException(_e);
			try {
				// the list got too long: return what fits and remember where to continue
				if (!_e.equalsTo(CoreRuntimeException.VALUE_ERROR)) {
					throw _e;
				}
				// idx is the position whose id did not fit, so passing it back resumes there. With
				// ten dense entries overflowing on the seventh, the call returns six ids and sets
				// p_idx to 7.
				p_idx.assign(idx);
				return str;
			} finally {
				Context.popException(_e);
			}
		}
	}
	/**
	 * Reads the buffer through get_id_list and clears it only when p_clear is true and the list
	 * came back complete (p_idx 0), so a partial read can be resumed.
	 */
	public Varchar2 get_class_list(Number p_idx, Boolean _p_clear) {
		Boolean p_clear = _p_clear != null ? _p_clear : new Boolean(true);
		Varchar2 v_list = new Varchar2();
		v_list.assign(get_id_list(p_idx, ctab));
		if (p_clear.booleanValue() && p_idx.eq(0).booleanValue()) {
			ctab.delete();
		}
		return v_list;
	}
	/**
	 * Replaces the caller's table contents with the buffer contents.
	 */
	public void get_class_buf(id_tab p_tbl) {
		p_tbl.delete();
		p_tbl.assign(ctab);
	}
	/**
	 * Tells whether achk_target leads back to achk_class through collection columns, or is tied to
	 * it by a partition reference or a collection. It does a depth-first walk over collection
	 * targets, starting from achk_target, with checked holding visited ids as "|A|B|".
	 */
	public Boolean check_hard_coll(Varchar2 achk_class, Varchar2 achk_target) {
		Varchar2 checked = new Varchar2();

		class has_part_ref_class {
			/**
			 * Whether aclass_id has a live REFERENCE column to a class whose table is in the
			 * PARTITION group and which is an ancestor or descendant of ar_class_id; rownum < 2
			 * stops at the first match.
			 */
			public Boolean has_part_ref(Varchar2 aclass_id, Varchar2 ar_class_id) {
				Number n = new Number();
				Cursor _sql = new Cursor();
				_sql.prepare("select count(1) from class_tables ct, class_tab_columns ctc"
						+ " where ctc.class_id = ? and ct.class_id = ctc.target_class_id and ctc.base_class_id = 'REFERENCE' and ctc.deleted = '0' and param_group = 'PARTITION'"
						+ " and (exists (select 1 from class_relations where parent_id = ? and child_id = ctc.target_class_id)"
						+ " or exists (select 1 from class_relations where child_id = ? and parent_id = ctc.target_class_id)) and rownum < 2");
				_sql.setVarchar2(1, aclass_id);
				_sql.setVarchar2(2, ar_class_id);
				_sql.setVarchar2(3, ar_class_id);
				_sql.open(true);
				try {
					_sql.fetchExactlyOne();
					_sql.getNumber(1, n);
				} finally {
					_sql.close();
				}
				return n.gt(0);
			}
		}

		has_part_ref_class has_part_ref = new has_part_ref_class();
		class has_colls_of_class {
			/**
			 * Whether a COLLECTION column of a class related to aclass_id has a target related to
			 * acoll_class_id, in either relation direction; rownum < 2 stops at the first match.
			 */
			public Boolean has_colls_of(Varchar2 aclass_id, Varchar2 acoll_class_id) {
				Number n = new Number();
				Cursor _sql = new Cursor();
				_sql.prepare("select count(1) from class_tab_columns, class_relations"
						+ " where (child_id = ? and parent_id = target_class_id or parent_id = ? and child_id = target_class_id)"
						+ " and (exists (select 1 from class_relations where child_id = ? and parent_id = class_id)"
						+ " or exists (select 1 from class_relations where parent_id = ? and child_id = class_id))"
						+ " and base_class_id = 'COLLECTION' and rownum < 2");
				_sql.setVarchar2(1, acoll_class_id);
				_sql.setVarchar2(2, acoll_class_id);
				_sql.setVarchar2(3, aclass_id);
				_sql.setVarchar2(4, aclass_id);
				_sql.open(true);
				try {
					_sql.fetchExactlyOne();
					_sql.getNumber(1, n);
				} finally {
					_sql.close();
				}
				return n.gt(0);
			}
		}

		has_colls_of_class has_colls_of = new has_colls_of_class();
		class check_class {
			public Boolean check(Varchar2 achk) {
				// already visited: a cycle back to the checked class means a hard collection
				if (standard.instr(checked, new Varchar2("|").concat(achk).concat("|")).gt(0).booleanValue()) {
					return achk.eq(achk_class);
				}
				// Marks achk as visited before recursing, so each class is expanded at most once.
				checked.assign(checked.concat(achk).concat("|"));
				// A direct partition reference or collection tie to achk_class ends the walk with
				// TRUE; otherwise each collection target of achk is checked. Example: checked
				// starts as "|A|", check(B) makes it "|A|B|", B collects A, and check(A) finds A
				// visited and returns TRUE.
				if (!has_part_ref.has_part_ref(achk_class, achk).booleanValue() && !has_colls_of.has_colls_of(achk, achk_class).booleanValue()) {
					class r_rowtype {
						public final Varchar2 target_class_id = new Varchar2();

						public r_rowtype() {
						}

						public void assign(r_rowtype other) {
							target_class_id.assign(other.target_class_id);
						}
					}
					r_rowtype r = new r_rowtype();
					Cursor _sql = new Cursor();
					_sql.prepare("select distinct target_class_id from class_tab_columns where class_id = ? and base_class_id = 'COLLECTION' and deleted = '0'");
					_sql.setVarchar2(1, achk);
					_sql.open(true);
					try {
						while (_sql.fetch()) {
							_sql.getVarchar2(1, r.target_class_id);
							check_class check = new check_class();
							if (check.check(r.target_class_id).booleanValue()) {
								return Boolean.TRUE;
							}
						}
					} finally {
						_sql.close();
					}
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
		}

		check_class check = new check_class();
		// The checked class is pre-marked so that reaching it again is caught by the visited test.
		checked.assign(new Varchar2("|").concat(achk_class).concat("|"));
		return check.check(achk_target);
	}
	/**
	 * Returns compile errors of objects whose name matches p_package, upper-cased, trimmed and
	 * used as a like pattern. The owner is p_owner, or the instance owner when that is null. Each
	 * error is one line, "P(line,position): text", and with p_title a header line is added
	 * whenever type or name changes. On a VALUE_ERROR while appending, the text built so far is
	 * returned.
	 */
	@Override
	public Varchar2 package_errors(Varchar2 p_package, Boolean _p_title, Varchar2 _p_owner) {
		Boolean p_title = _p_title != null ? _p_title : new Boolean(true);
		Varchar2 p_owner = _p_owner != null ? _p_owner : new Varchar2(Null.toVarchar2());
		Varchar2 v_text = new Varchar2();
		Varchar2 v_type = new Varchar2(char1);
		Varchar2 v_name = new Varchar2(char1);
		Varchar2 v_pack = new Varchar2(standard.upper(standard.rtrim(standard.ltrim(p_package))));
		Varchar2 v_owner = new Varchar2(standard.nvl(p_owner, Packages.inst_info().owner()));

		class c_rowtype {
			public final Varchar2 name = new Varchar2();
			public final Number line = new Number();
			public final Number position = new Number();
			public final Varchar2 text = new Varchar2();
			public final Varchar2 type = new Varchar2();

			public c_rowtype() {
			}

			public void assign(c_rowtype other) {
				name.assign(other.name);
				line.assign(other.line);
				position.assign(other.position);
				text.assign(other.text);
				type.assign(other.type);
			}
		}
		c_rowtype c = new c_rowtype();
		Cursor _sql = new Cursor();
		_sql.prepare("select name, line, position, text, type from dba_errors where name like ? and owner = ? order by name, type, sequence");
		_sql.setVarchar2(1, v_pack);
		_sql.setVarchar2(2, v_owner);
		_sql.open(true);
		try {
			while (_sql.fetch()) {
				_sql.getVarchar2(1, c.name);
				_sql.getNumber(2, c.line);
				_sql.getNumber(3, c.position);
				_sql.getVarchar2(4, c.text);
				_sql.getVarchar2(5, c.type);
				try {
					if (p_title.booleanValue() && (v_type.ne(c.type).booleanValue() || v_name.ne(c.name).booleanValue())) {
						v_type.assign(c.type);
						v_name.assign(c.name);
						v_text.assign(v_text.concat(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("ERRORS_FOR"), v_type, v_name, null, null, null, null, null, null, null))
								.concat(lf));
					}
					v_text.assign(v_text.concat("P(").concat(standard.to_char(c.line)).concat(",").concat(standard.to_char(c.position)).concat("): ").concat(c.text).concat(lf));
				} catch (CoreRuntimeException _e) {
					Context.pushException(_e);
					try {
						if (!_e.equalsTo(CoreRuntimeException.VALUE_ERROR)) {
							throw _e;
						}
					} finally {
						Context.popException(_e);
					}
					return v_text;
				}
			}
			return v_text;
		} finally {
			_sql.close();
		}
	}
	/**
	 * Collects compile errors of everything generated for a class: its interface package and the
	 * triggers and packages named after its table. These are LOG_, UPD_, the map trigger, DEL_,
	 * Z#REF_, Z#DEL_ and SDEL_, plus Z#SREF_ and Z#SDEL_ for a PARTITION group. When class_mgr
	 * says the class needs one, its object type and table type in the global owner are included
	 * too.
	 */
	public Varchar2 class_errors(Varchar2 p_class_id) {
		Varchar2 v_str = new Varchar2();
		Varchar2 v_tbl = new Varchar2();
		Varchar2 v_grp = new Varchar2();
		try {
			v_str.assign(package_errors(Context.getPackage(class_mgr.class).interface_package(p_class_id), null, null));
			// Any failure reading class_tables, including no row, only skips the table-based
			// names.
			try {
				Cursor _sql = new Cursor();
				_sql.prepare("select table_name, param_group from class_tables where class_id = ?");
				_sql.setVarchar2(1, p_class_id);
				_sql.open(true);
				try {
					_sql.fetchExactlyOne();
					_sql.getVarchar2(1, v_tbl);
					_sql.getVarchar2(2, v_grp);
				} finally {
					_sql.close();
				}
			} catch (CoreRuntimeException _e) {
				Context.pushException(_e);
				try {
					v_tbl.assign(Null.toVarchar2());
				} finally {
					Context.popException(_e);
				}
			}
			if (Boolean.not(v_tbl.isNull()).booleanValue()) {
				v_str.assign(v_str.concat(package_errors(log_trigger_name(v_tbl), null, null))
						.concat(package_errors(arc_trigger_name(v_tbl), null, null))
						.concat(package_errors(Packages.mapex_mgr().map_trigger_name(v_tbl), null, null))
						.concat(package_errors(new Varchar2("DEL_").concat(v_tbl), null, null))
						.concat(package_errors(new Varchar2("Z#REF_").concat(v_tbl), null, null))
						.concat(package_errors(new Varchar2("Z#DEL_").concat(v_tbl), null, null))
						.concat(package_errors(new Varchar2("SDEL_").concat(v_tbl), null, null)));
				if (v_grp.eq("PARTITION").booleanValue()) {
					v_str.assign(v_str.concat(package_errors(new Varchar2("Z#SREF_").concat(v_tbl), null, null))
							.concat(package_errors(new Varchar2("Z#SDEL_").concat(v_tbl), null, null)));
				}
			}
			if (Context.getPackage(class_mgr.class).needs_oracle_type(p_class_id).eq("1").booleanValue()) {
				v_str.assign(v_str.concat(package_errors(Context.getPackage(class_mgr.class).make_otype_name(p_class_id), Boolean.TRUE, Packages.inst_info().gowner()))
						.concat(package_errors(Context.getPackage(class_mgr.class).make_otype_table(p_class_id), Boolean.TRUE, Packages.inst_info().gowner())));
			}
			return v_str;
		} catch (CoreRuntimeException _e) {
			Context.pushException(_e);
			try {
				// On VALUE_ERROR the errors gathered so far are returned with a TOO_MANY_ERRORS
				// note appended.
				if (!_e.equalsTo(CoreRuntimeException.VALUE_ERROR)) {
					throw _e;
				}
				return v_str.concat(Context.getPackage(message.class).gettext(new Varchar2("EXEC"), new Varchar2("TOO_MANY_ERRORS"), null, null, null, null, null, null, null, null, null));
			} finally {
				Context.popException(_e);
			}
		}
	}
}
