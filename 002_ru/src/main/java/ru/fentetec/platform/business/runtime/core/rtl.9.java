package ru.fentetec.platform.business.runtime.core;

import java.util.HashMap;
import java.util.Map;
import ru.fentetec.platform.business.runtime.EventManager;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.lock.LockManager;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.dao.SettingsDataAccess;
import ru.fentetec.platform.core.container.orm.Setting;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl {

	private static class ServiceHolder {
		/**
		 * Holder idiom: these lookups run on first use of ServiceHolder, not when rtl loads, so
		 * rtl can load before the services are registered.
		 */
		private final static Service INSTANCE = ServiceUtils.lookup(Service.class);
		private final static IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
	}

	/**
	 * Lock rows indexed by Number. createValue supplies empty rows for new keys.
	 */
	public static class locks_tbl extends IndexByTable<Number, locks_info> {
		private static final long serialVersionUID = 1L;

		public locks_tbl() {
			super(new TableTraits<Number, locks_info>(Null.toNumber(), locks_info.class));
		}

		@Override
		protected locks_info createValue() {
			return new locks_info();
		}

		@Override
		public locks_tbl copy() {
			// copy() builds a new table and assigns this one into it.
			locks_tbl tbl = new locks_tbl();
			tbl.assign(this);
			return tbl;
		}
	}

	/**
	 * Per-instance cache keyed by the trimmed upper-case name. It also holds null values, so a
	 * missing setting is not looked up again until it is cleared.
	 */
	private final Map<String, Varchar2> settingsCache = new HashMap<>();
	/**
	 * Static, so all rtl instances share one context namespace, filled in by initialize().
	 */
	private final static Varchar2 setts_context = new Varchar2();


	private User rtl_user;
	private boolean need_init_lock = true;

	private Boolean is_open = Null.toBoolean();

	private boolean init_debug = true;

	private int debug_level = 0;
	private String debug_dir;

	private Varchar2 debug_pipe_name = Null.toVarchar2();
	private Number debug_pipe_size = Null.toNumber();
	private long debug_buffer_size;
	private boolean debug_err;

	private String debug_file_name;

	private Number debug_file_handle = Null.toNumber();
	private int debug_file_start;
	private Number debug_file_pos = Null.toNumber();

	/**
	 * Initializes the lock subsystem first if still needed, then resets debug state. It sets the
	 * default log name without opening the file, so the handle ends up null.
	 */
	private void debug_init() {
		if (need_init_lock) {
			lock_init_private();
		}

		debug_level = 0;
		debug_dir = "B";

		// The pipe name is per session, for example debug$123 for session 123.
		debug_pipe_name.assign("debug$" + cur_user_SES_ID().toString());
		debug_pipe_size.assign(32764);

		// 100 * 1024 = 102400 bytes of stdio buffer.
		debug_buffer_size = 100 * 1024;

		debug_file_start = 0;
		debug_file_pos.assign(0);

		Packages.stdio().enable_buf(debug_buffer_size, false);

		debug_err = false;
		init_debug = false;

		debug_file_handle.assign(set_debugfile("DEFAULT", false));
	}

	/**
	 * Closes any open handle and resets positions before anything else. A null filename keeps the
	 * previous name. "DEFAULT" matches in any case and maps to user$id.log. Returns a copy, so the
	 * caller cannot change the field.
	 */
	private Number set_debugfile(String filename, boolean p_open) {

		if (debug_file_handle.gt(0).booleanValue()) debug_file_handle.assign(Packages.stdio().f_close(debug_file_handle));

		debug_file_handle.assign(Null.toNumber());

		debug_file_start = 0;
		debug_file_pos.assign(0);

		if (filename != null) {
			if (filename.toUpperCase().equals("DEFAULT")) {
				debug_file_name = rtl_user.getUserName() + "$" + cur_user_ID().toString() + ".log";
			} else {
				debug_file_name = filename;
			}
		}

		if (p_open) {

			Number idx = Packages.stdio().f_open(new Varchar2(debug_file_name), new Varchar2("a+"));
			if (idx.gt(0).booleanValue()) {
				debug_file_handle.assign(idx);
				// move to the end of the file to append
				idx = Packages.stdio().f_seek(debug_file_handle, new Number(0), new Number(2));
				if (idx.ge(0).booleanValue()) {
					// The start offset is the length found at open, so later output can be
					// measured from it.
					debug_file_start = idx.getIntValue();
					debug_file_pos.assign(idx);
				}
			}

			// A negative result from open or seek is left in the handle as the error code. A zero
			// from open leaves the handle null.
			if (idx.lt(0).booleanValue()) debug_file_handle.assign(idx);
		}

		return new Number(debug_file_handle);

	}

	/**
	 * Shows a null string as "<NULL>" for messages.
	 */
	private static String ns(Varchar2 str) {
		return standard.nvl(str.getValue(), "<NULL>");
	}

	public static Boolean get_info(Varchar2 p_object, Varchar2 p_subject, Varchar2 l_info, Date l_time, Varchar2 l_user,
			Varchar2 u_ses, Varchar2 os_user, Varchar2 ora_user, Varchar2 username, Varchar2 u_info, Number p_wait) {
		// Java nulls are replaced with null-valued objects so the service always gets instances.
		// p_wait defaults to 1.
		if (p_object == null) p_object = Null.toVarchar2();
		if (p_subject == null) p_subject = Null.toVarchar2();
		if (l_info == null) l_info = Null.toVarchar2();
		if (l_time == null) l_time = Null.toDate();
		if (l_user == null) l_user = Null.toVarchar2();
		if (u_ses == null) u_ses = Null.toVarchar2();
		if (os_user == null) os_user = Null.toVarchar2();
		if (ora_user == null) ora_user = Null.toVarchar2();
		if (username == null) username = Null.toVarchar2();
		if (u_info == null) u_info = Null.toVarchar2();
		if (p_wait == null) p_wait = new Number(1);
		Boolean res = ServiceHolder.INSTANCE.get_info(p_object, p_subject, l_info, l_time, l_user, u_ses, os_user,
				ora_user, username, u_info, p_wait);
		// Pending events are processed after the query, and the result is returned either way.
		new EventManager().processEvents(false);
		return res;
	}

	public Boolean info_open() {
		// Keeps the service result in is_open and returns a copy.
		is_open.assign(ServiceHolder.INSTANCE.info_open());
		return new Boolean(is_open);
	}

	public static final class bulk_rowcount {
		/**
		 * Always 0, whatever the index.
		 */
		public static Number get(Number idx) {
			return new Number(0);
		}
	}

	public Varchar2 interface_package(Varchar2 p_class_id) {
		return class_mgr().interface_package(p_class_id);
	}

	public interface Service {

		public Varchar2 get_rtl_users_props(Number p_user_id, Varchar2 p_def_name);
		public Number rtl_nodes();

		public Varchar2 calculate(Varchar2 p_obj_id, Varchar2 p_class_id, Boolean p_vals);

		public void check_obj(Varchar2 p_obj_sid, Boolean p_add_obj_log, Varchar2 p_info);

		public void close(Number p_error_code, Boolean p_writelog);

		public Boolean init_user(users_info p_self);

		public Varchar2 submit_job(Boolean p_no_events, Boolean p_autocommit);

		public void send_event(Number p_event_id, Number p_user_id, Varchar2 p_name, Number p_mode,
				Number p_startup_id);

		public void send_events(Number p_session_id, Varchar2 p_default_recipients, Varchar2 p_interface, Number p_flags);

		public void check_privs(Number p_privilege);

		public Boolean read_answer(Number p_mess_number, Boolean p_write_to_lobs);

		public Boolean get_info(Varchar2 p_object, Varchar2 p_subject, Varchar2 l_info, Date l_time, Varchar2 l_user,
				Varchar2 u_ses, Varchar2 os_user, Varchar2 ora_user, Varchar2 username, Varchar2 u_info, Number p_wait);

		public Boolean info_open();

		public void get_diary_rtl(Varchar2 p_file, int p_level);

		public Boolean info_active();

		public void lock_params(Number p_error_timeout, Number p_spin);

		public void lock_object(Varchar2 p_obj_id, Varchar2 p_class_id, Varchar2 p_obj_sid, Number p_mode);

		public void lock_object_wait(Varchar2 p_obj_id, Varchar2 p_class_id, Varchar2 p_obj_sid, Number p_timeout);

		public void lock_stop(Number p_er_cnt, Number p_wn_cnt, Number p_type);

		public void lock_refresh(Number p_obj_id, Number p_class_id);

		public void read();

		public void lock_run(Number p_mode, Number p_time);

		public void lock_date(Date p_time, Boolean p_immed);

		public void sn2id(Varchar2 p_class_id, Varchar2 p_obj_id, Varchar2 p_obj_sid);

	}

	public static Number init_session(Varchar2 p_os_user, Varchar2 p_os_domain, Boolean p_clear) {
		throw new RuntimeException("Метод не реализован.");
	}

	public static Number init_session(Varchar2 p_os_user, Varchar2 p_os_domain) {
		return init_session(p_os_user, p_os_domain, Boolean.FALSE);
	}

	public static Number open(Varchar2 p_name, Varchar2 p_info, Number p_user_id, Boolean p_commit) {
		throw new RuntimeException("Метод не реализован.");
	}

	public static Number open(Varchar2 p_name, Varchar2 p_info, Number p_user_id) {
		return open(p_name, p_info, p_user_id, Boolean.TRUE);
	}

	public static Number open(Varchar2 p_name, Varchar2 p_info) {
		return open(p_name, p_info, Null.toNumber(), Boolean.TRUE);
	}

	public static Number open(Varchar2 p_name) {
		return open(p_name, Null.toVarchar2(), Null.toNumber(), Boolean.TRUE);
	}

	public static Number open() {
		return open(Null.toVarchar2(), Null.toVarchar2(), Null.toNumber(), Boolean.TRUE);
	}

	public static Boolean get_lock_list(locks_tbl p_locks, Number p_user_id, Date p_time, Varchar2 p_subject,
			Number p_user_sid) {
		return LockManager.getService().get_lock_list(p_locks, p_user_id, p_time, p_subject, p_user_sid);
	}

	public static Boolean get_lock_list(locks_tbl p_locks, Number p_user_id, Date p_time, Varchar2 p_subject) {
		return get_lock_list(p_locks, p_user_id, p_time, p_subject, Null.toNumber());
	}

	public static Boolean get_lock_list(locks_tbl p_locks, Number p_user_id, Date p_time) {
		return get_lock_list(p_locks, p_user_id, p_time, Null.toVarchar2(), Null.toNumber());
	}

	public static Boolean get_lock_list(locks_tbl p_locks, Number p_user_id) {
		return get_lock_list(p_locks, p_user_id, Null.toDate(), Null.toVarchar2(), Null.toNumber());
	}

	public static Boolean get_lock_list(locks_tbl p_locks) {
		return get_lock_list(p_locks, Null.toNumber(), Null.toDate(), Null.toVarchar2(), Null.toNumber());
	}

	public static Boolean get_lock_list(locks_tbl p_locks, users_info p_user, Date p_time, Varchar2 p_subject) {
		// Only this users_info overload passes the user's SID; the shorter ones pass null.
		return get_lock_list(p_locks, p_user.ID, p_time, p_subject, p_user.SID);
	}

	public static Boolean get_lock_list(locks_tbl p_locks, users_info p_user, Date p_time) {
		return get_lock_list(p_locks, p_user.ID, p_time, Null.toVarchar2(), Null.toNumber());
	}

	public static Boolean get_lock_list(locks_tbl p_locks, users_info p_user) {
		return get_lock_list(p_locks, p_user.ID, Null.toDate(), Null.toVarchar2(), Null.toNumber());
	}

	/**
	 * Lookup order is instance cache, then session context, then the settings table. A null or
	 * empty name returns null without any lookup.
	 */
	public Varchar2 setting(Varchar2 p_name) {
		String v_name = (p_name == null || p_name.isEmptyString()) ? null : p_name.getValue().trim().toUpperCase();
		if (v_name == null) {
			return Null.toVarchar2();
		}

		Varchar2 cached = settingsCache.get(v_name);
		if (cached != null) {
			return cached;
		}

		Varchar2 value = new Varchar2(SessionContext.get().getContextItem(setts_context.getValue(), v_name));
		// An empty string in the context counts as missing, so the table is read.
		if (value.isNull_booleanValue() || value.isEmptyString()) {
			value.assign(get_setting(v_name));
		}
		// Null results go only into the instance cache, never into the session context.
		if (!value.isNull_booleanValue()) {
			SessionContext.get().putContextItem(setts_context.getValue(), v_name, value.getValue());
		}
		settingsCache.put(v_name, value);

		return value;
	}

	/**
	 * Not cached. Every call reads the settings table with the trimmed upper-case name.
	 */
	public static String get_setting(String p_name) {
		String v_name = p_name == null ? null : p_name.trim().toUpperCase();
		Setting setting = SettingsDataAccess.getInstance().getSetting(v_name);
		if (setting == null) {
			return null;
		}
		return setting.getValue();
	}

	public static Varchar2 get_setting(Varchar2 p_name) {
		return new Varchar2(get_setting(p_name.getValue()));
	}


	/**
	 * Any failure to convert the setting to a number yields null rather than an exception.
	 */
	public Number num_set(Varchar2 p_name) {
		Number n = new Number();
		try {
			n.assign(setting(p_name));
			return n;
		} catch (Exception e) {
			return Null.toNumber();
		}
	}

	/**
	 * A null value deletes the stored setting and drops it from both caches. Otherwise the setting
	 * is created if absent and its value replaced.
	 */
	public void put_setting(Varchar2 p_name, Varchar2 p_value, Varchar2 p_description) {

		String v_name = (p_name == null || p_name.isEmptyString()) ? null : p_name.rtrim().ltrim().upper().getValue();

		if (v_name == null) return;

		Setting setting = SettingsDataAccess.getInstance().getSetting(v_name);

		if (p_value == null || p_value.isNull_booleanValue()) {
			if (setting != null) {
				SettingsDataAccess.getInstance().delete(setting);
				settingsCache.remove(v_name);
				SessionContext.get().removeContextItem(setts_context.getValue(), v_name);
			}
			return;
		}

		if (setting == null) {
			setting = new Setting();
			setting.setName(v_name);
			SettingsDataAccess.getInstance().save(setting);
		}
		setting.setValue(p_value.getValue());
		settingsCache.put(v_name, p_value);

		// A null description keeps the existing one.
		if (p_description != null && !p_description.isNull_booleanValue()) setting.setDescription(p_description.getValue());
		SessionContext.get().putContextItem(setts_context.getValue(), v_name, p_value.getValue());
	}

	public void put_setting(Varchar2 p_name, Varchar2 p_value) {
		put_setting(p_name, p_value, Null.toVarchar2());
	}

	/**
	 * A null or empty name clears only the instance cache. Session-context entries stay, so the
	 * next setting() call repopulates the cache from the context.
	 */
	public void clear_setting(Varchar2 p_name) {
		if (p_name == null || p_name.isNull_booleanValue() || p_name.isEmptyString()) {
			settingsCache.clear();
		} else {
			settingsCache.remove(p_name.getValue().trim().toUpperCase());
			SessionContext.get().removeContextItem(setts_context.getValue(), p_name.getValue());
		}
	}

	public static Varchar2 get_rtl_users_props(Number p_user_id, Varchar2 p_def_name) {
		return ServiceHolder.INSTANCE.get_rtl_users_props(p_user_id, p_def_name);
	}

	public static void lock_put_push(Varchar2 p_object) {
		lock_put_push(p_object, new Varchar2(), new Varchar2());
	}

	public static void lock_put_push(Varchar2 p_object, Varchar2 p_subject) {
		lock_put_push(p_object, p_subject, new Varchar2());
	}

	public static void lock_put_push(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info) {
		LockManager.getService().lock_put_push(p_object, p_subject, p_info);
	}

	public static void lock_get_push(Varchar2 p_object) {
		lock_get_push(p_object, new Varchar2());
	}

	public static void lock_get_push(Varchar2 p_object, Varchar2 p_subject) {
		LockManager.getService().lock_get_push(p_object, p_subject);
	}

	public static void push_info() {
		LockManager.getService().push_info();
	}

	public static Boolean pop_info() {
		return LockManager.getService().pop_info();
	}

	public static Boolean stack_info(Number p_idx) {
		return LockManager.getService().stack_info(p_idx);
	}

	public static Boolean stack_info() {
		// Defaults to index 0.
		return stack_info(new Number(0));
	}

	public static Boolean get_user_locks(locks_tbl p_locks, Number p_user_id, Date p_time) {
		return LockManager.getService().get_user_locks(p_locks, p_user_id, p_time);
	}

	public static Boolean get_user_locks(locks_tbl p_locks, Number p_user_id) {
		return get_user_locks(p_locks, p_user_id, new Date());
	}

	public static Boolean get_user_locks(locks_tbl p_locks) {
		return get_user_locks(p_locks, new Number(), new Date());
	}

	public static void clear_stack() {
		LockManager.getService().clear_stack();
	}

	@Override
	public void initialize() {
		// Every setting is stored in the session context under the namespace owner + "_SETTS";
		// setting() and put_setting() depend on this running first.
		setts_context.assign(Packages.inst_info().owner().concat("_SETTS"));
	}
}
