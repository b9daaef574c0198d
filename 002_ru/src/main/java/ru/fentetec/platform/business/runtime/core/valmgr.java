/*
 * Keeps per-session value-management state for business-object classes and offers static helpers
 * that read and write object attributes by qualifier, guard inserts, updates and deletes, and
 * cache static-object ids. Instance state lives in the valmgr package object, which static entry
 * points reach through SessionContext or Packages.valmgr(). This state covers initialized classes,
 * initial states, updatable-column lists, read-only and priority settings, and the qual table.
 * Attribute access resolves a class id, loads the object through a generated ref class from
 * storage_mgr, normalizes the qualifier in get_qual_mod and then reads or writes the member
 * through MethodAdapter. Context, referencing, key and parent lookups are forwarded to a Service
 * found by ServiceUtils.lookup, and trigger flags go to the DatabaseTriggerService implementations
 * found by ServiceLoader.
 */
package ru.fentetec.platform.business.runtime.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Predicate;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.business.runtime.triggers.AttributeMappingService;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceRef;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.business.runtime.type.RefWithStringId;
import ru.fentetec.platform.core.container.FunctionBlock;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.dao.StaticObjectAccess;
import ru.fentetec.platform.core.container.orm.StaticObject;
import ru.fentetec.platform.core.container.orm.metamodel.BaseClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassAttribute;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassTabColumn;
import ru.fentetec.platform.core.container.util.QueryHelper;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.exception.StatementIgnoredException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.core.runtime.util.TypeUtils;

@PackageImplementation
public final class valmgr extends ru.fentetec.platform.core.runtime.type.Package {

	private static final long serialVersionUID = -2540645382805164720L;

	/**
	 * Backend for the operations this class forwards rather than performs: context items, key
	 * generation, referencing lookups, parent info and the log-trigger flag; one implementation is
	 * obtained through ServiceHolder.
	 */
	public interface Service {
		void set_context(Varchar2 p_name, Varchar2 p_value, Varchar2 p_username, Varchar2 p_client_id);

		void clear_context(Varchar2 p_client_id, Varchar2 p_name);

		Number get_key(Varchar2 p_class);

		void set_value(Varchar2 objId, Varchar2 qual, Varchar2 value, Varchar2 classId);

		void new_object(Varchar2 class_id, Number collection_id);

		Varchar2 first_referencing_on(Varchar2 p_object_id, Varchar2 p_class_id, Number p_chk, Varchar2 p_refcing);

		Varchar2 next_referencing(Varchar2 p_class_id, Varchar2 p_class_name, Varchar2 p_qual, Varchar2 p_qual_name,
				Varchar2 p_in_coll);

		void parentInfo(Class<? extends Instance> cls, Number coll_, Varchar2 classId, Varchar2 objId);

		boolean hasLogTriggerFlagDisabled();
	}

	/**
	 * Holder idiom: SERVICE is looked up only when ServiceHolder is first touched, on the first
	 * call that needs the backend, and JVM class initialization makes that lookup run once.
	 */
	private static class ServiceHolder {
		private static final Service SERVICE = ServiceUtils.lookup(Service.class);
	}

	public static Service getProxyService() {
		return ServiceHolder.SERVICE;
	}

	/**
	 * Extends Predicate<String>; setDatabaseTriggerFlag hands the collection of these services,
	 * the class id and a setFlag call to ServiceUtils.invoke.
	 */
	public static interface DatabaseTriggerService extends Predicate<String> {
		void setFlag(String classId, boolean value);
	}

	private static final Collection<DatabaseTriggerService> databaseTriggerServices = new ArrayList<>();
	static {
		// Filled once, during class initialization, with each implementation ServiceLoader finds;
		// the list stays empty when none is registered.
		ServiceLoader.load(DatabaseTriggerService.class).forEach(databaseTriggerServices::add);
	}

	/**
	 * Class id last initialized by init_class or set by setLastClass. reset_class and init_class
	 * replace the reference with a fresh null value instead of assigning, so a Varchar2 obtained
	 * earlier from getLastClass keeps its old value.
	 */
	private Varchar2 v_last_class = new Varchar2();
	/**
	 * Class ids whose init_class succeeded; class_inited and init_class test only the presence of
	 * the key, not the stored "1".
	 */
	private Map<String, String> classes_;
	/**
	 * Cache from class id to initial state id. Null values are stored too, so a class without an
	 * initial state is looked up only once; reset_class leaves this map untouched.
	 */
	private Map<String, String> class_states;
	/**
	 * Used by check_update: class id to a dot-delimited list of its column names with leading and
	 * trailing dots, for example ".A.B.".
	 */
	private Map<String, String> class_cols;

	/**
	 * Highest level check_priority accepts; filled from the CURRENT_PRIORITY setting, default
	 * 1000.
	 */
	private Number Cur_Priority = new Number();

	/**
	 * Null until set_cur_readonly runs; is_readonly computes it lazily on first use.
	 */
	private Boolean Cur_ReadOnly = new Boolean();
	/**
	 * Never changed within this class; is_readonly ORs it with Cur_ReadOnly.
	 */
	private Boolean bReadOnly = new Boolean(false);

	/**
	 * Only reset to null, by checkreadonly.
	 */
	private Number v_rownum = Null.toNumber();
	/**
	 * Set true by initsettings and by checkreadonly, so the delete, insert and update checks leave
	 * it true; check_readonly leaves it false.
	 */
	public Boolean trigger_flag = new Boolean(true);

	/**
	 * The session's qualifier table, replaced wholesale by set_quals and copied out by get_quals.
	 */
	private qual_table quals = new qual_table();

	public valmgr() {
		classes_ = new HashMap<>();
		class_states = new HashMap<>();
		class_cols = new HashMap<>();
	}

	/**
	 * One qualifier record holding the qualifier, its base and class, the referenced class, and
	 * old and new values as strings. copy creates new Varchar2 fields and assigns the values into
	 * them, so the copy does not share field objects with the source.
	 */
	public static final class qual_info implements Clonable<qual_info> {
		public Varchar2 QUAL = new Varchar2();
		public Varchar2 BASE = new Varchar2();
		public Varchar2 CLASS = new Varchar2();
		public Varchar2 REFCLASS = new Varchar2();
		public Varchar2 OLDV = new Varchar2();
		public Varchar2 NEWV = new Varchar2();

		public final void assign(qual_info other) {
			QUAL.assign(other.QUAL);
			BASE.assign(other.BASE);
			CLASS.assign(other.CLASS);
			REFCLASS.assign(other.REFCLASS);
			OLDV.assign(other.OLDV);
			NEWV.assign(other.NEWV);
		}

		@Override
		public qual_info copy() {
			qual_info cpy = new qual_info();
			cpy.assign(this);
			return cpy;
		}
	}

	/**
	 * Index-by table of qual_info rows keyed by Number. createValue returns a new empty qual_info,
	 * and copy builds a fresh table and assigns this one into it.
	 */
	public static class qual_table extends IndexByTable<Number, qual_info> {
		private static final long serialVersionUID = 1L;

		public qual_table() {
			super(new TableTraits<>(Null.toNumber(), qual_info.class));
		}

		@Override
		protected qual_info createValue() {
			return new qual_info();
		}

		@Override
		public qual_table copy() {
			qual_table tbl = new qual_table();
			tbl.assign(this);
			return tbl;
		}
	}

	public static boolean hasLogTriggerFlagDisabled() {
		return ServiceHolder.SERVICE.hasLogTriggerFlagDisabled();
	}

	/**
	 * Works on the session's package instance: the table is emptied first, then p_quals is
	 * assigned into it.
	 */
	public static void set_quals(qual_table p_quals) {
		SessionContext.get().getPackage(valmgr.class).quals.delete();
		SessionContext.get().getPackage(valmgr.class).quals.assign(p_quals);
	}

	/**
	 * Fills the caller's table instead of returning one; any earlier contents of p_quals are
	 * deleted first.
	 */
	public static void get_quals(qual_table p_quals) {
		p_quals.delete();
		p_quals.assign(SessionContext.get().getPackage(valmgr.class).quals);
	}

	/**
	 * Process-wide list of class names whose inserts and updates are logged as warnings; null
	 * means not yet loaded.
	 */
	private static ArrayList<String> checkTypes = null;

	/**
	 * Loads from the container setting valmgr.check.types on first use; a missing setting yields
	 * an empty list, which is then kept like any other.
	 */
	private static ArrayList<String> getCheckTypes_() {
		if (checkTypes != null)
			return checkTypes;
		String types = "";
		if (GlobalSettings.get().hasContainerSetting("valmgr.check.types"))
			types = GlobalSettings.get().getContainerSetting("valmgr.check.types");
		setCheckTypes(types);
		return checkTypes;
	}

	/**
	 * Splits on single spaces: "A B" gives [A, B], and "A  B" gives [A, "", B]. Empty input is
	 * special-cased because "".split(" ") returns one empty element rather than none.
	 */
	public static void setCheckTypes(String types) {
		String[] t = types.split(" ");
		ArrayList<String> ct = new ArrayList<String>();
		if (types.length() > 0) {
			for (int i = 0; i < t.length; i++) {
				ct.add(t[i]);
			}
		}

		checkTypes = ct;
	}

	/**
	 * Joins the list back with single spaces, so passing the result to setCheckTypes rebuilds the
	 * same list, empty entries included.
	 */
	public static String getCheckTypes() {
		String types = "";
		for (String t : getCheckTypes_()) {
			if (types.length() > 0)
				types += " ";
			types += t;
		}
		return types;
	}

	/**
	 * Part before the first dot: "CLS.COL1.COL2" gives "CLS", and a name without a dot is returned
	 * whole.
	 */
	private static String getCheckClass(String p_class) {
		return p_class.split("\\.")[0];
	}

	/**
	 * Read-only when the first character of the PLP_READ_ONLY setting, upper-cased, is 1 or Y, a
	 * missing setting counting as "0"; so "yes" gives "Y" and turns it on. Otherwise, for an
	 * authenticated session, the user property PLP_READ_ONLY_ON_START equal to "1" turns it on.
	 */
	private void set_cur_readonly() {
		Cur_ReadOnly.assign(standard
				.substr(standard.upper(standard.nvl(Packages.stdio().setting("PLP_READ_ONLY"), "0")), new Number(1),
						new Number(1))
				.in("1", "Y"));
		if (!Cur_ReadOnly.booleanValue() && SessionContext.get().isAuthenticated())
			Cur_ReadOnly.assign(standard.nvl(rtl.get_rtl_users_props(rtl.uid$, new Varchar2("PLP_READ_ONLY_ON_START")),
					"0").eq("1"));
	}

	/**
	 * Reloads read-only state and priority and sets trigger_flag back to true; init_settings is
	 * its public entry.
	 */
	private void initsettings() {
		set_cur_readonly();
		Cur_Priority.assign(standard.nvl(Packages.stdio().setting("CURRENT_PRIORITY"), "1000"));
		this.trigger_flag.assign(true);
	}

	public void init_settings() {
		initsettings();
	}

	/**
	 * Shared prologue of check_delete, check_insert and check_update: reports READ_ONLY through
	 * message().err when read-only, then sets trigger_flag true and clears v_rownum.
	 */
	private void checkreadonly() {
		if (is_readonly().booleanValue()) {
			Packages.message().err(-20999, "EXEC", "READ_ONLY");
		}
		this.trigger_flag.assign(true);
		this.v_rownum.assign(Null.toNumber());
	}

	/**
	 * Takes a class string that may carry a column list, such as "CLS.COL". When the class part is
	 * one of the check types, the update and the call stack are written to the log. The session
	 * instance then does the real check, and attribute mapping is enabled for classes with mapped
	 * columns.
	 */
	public static void check_update(String p_class) {
		String cls = getCheckClass(p_class);
		if (getCheckTypes_().contains(cls))
			rtl.writelog(new Varchar2("D"), new Varchar2("UPDATE " + p_class + "\n" + utils.call_stack().getValue()),
					Null.toNumber(), new Varchar2("C2.WARNING.UPDATE"));
		Packages.valmgr().check_update(new Varchar2(p_class));
		if (AttributeMappingService.hasMappedColumns(p_class))
			AttributeMappingService.enable();
	}

	public Varchar2 getLastClass() {
		return v_last_class;
	}

	/**
	 * A null argument stores a null Varchar2, so the field itself never becomes null here.
	 */
	public void setLastClass(Varchar2 lastClass) {
		this.v_last_class.assign(lastClass == null ? Null.toVarchar2() : lastClass);
	}

	public void reset_class() {
		reset_class(Null.toVarchar2());
	}

	/**
	 * With a null class both caches are emptied. Otherwise the class and the classes from
	 * getChildrenClasses are dropped, and an unknown class id changes nothing in the caches. The
	 * last class is cleared in every case.
	 */
	public void reset_class(Varchar2 p_class) {
		if (p_class.isNull_booleanValue()) {
			classes_.clear();
			class_cols.clear();
		} else {
			MetaClass cls = MetamodelDataAccess.getInstance().getClassById(p_class.getValue());
			if (cls != null) {
				classes_.remove(cls.getId());
				class_cols.remove(cls.getId());
				for (MetaClass c : cls.getChildrenClasses()) {
					classes_.remove(c.getId());
					class_cols.remove(c.getId());
				}
			}
		}
		v_last_class = Null.toVarchar2();
	}

	/**
	 * Answers with the strings "1" or "0", the same convention init_class returns.
	 */
	public Varchar2 class_inited(Varchar2 p_class) {
		if (classes_.containsKey(p_class.getValue()))
			return new Varchar2("1");
		else
			return new Varchar2("0");
	}

	/**
	 * Returns "1" once the class is initialized, null for a null id, and "0" when the class is
	 * unknown, its init method fails or an ancestor fails. A class with an init method runs it
	 * instead of walking to its parent; one without initializes its parent chain first,
	 * recursively. Only success is stored in classes_, so failed classes are tried again on every
	 * call.
	 */
	public Varchar2 init_class(Varchar2 p_class) {
		if (p_class == null || p_class.isNull_booleanValue()) {
			return Null.toVarchar2();
		}

		if (classes_.containsKey(p_class.getValue())) {
			v_last_class.assign(p_class);
			return new Varchar2("1");
		}
		// Cleared before the work, so a failed initialization leaves no last class.
		v_last_class = Null.toVarchar2();
		MetaClass cls = MetamodelDataAccess.getInstance().getClassById(p_class.getValue());
		if (cls == null)
			return new Varchar2("0");
		if (cls.getInitMethod() != null) {
			// Runs with the class's DAO. The block returns null on success and "0" when invoking
			// throws, so a non-null v means failure. The invoked name is the init method's short
			// name plus _EXECUTE, upper-cased, called with a fresh ref of the class and an empty
			// Varchar2.
			Varchar2 v = OperationContext.get().doWithDAO(new FunctionBlock<Varchar2>() {
				@Override
				public Varchar2 invoke() {
					Object obj = getObjectRef$(new Varchar2(cls.getId()));
					Class<?>[] argClasses = new Class<?>[] { obj.getClass(), Varchar2.class };
					Object[] argValues = new Object[] { obj, new Varchar2() };
					String fnc = MethodUtils.getMethodShortName(cls.getInitMethod().getShortName()) + "_EXECUTE";
					try {
						MethodAdapter.invokeMethod(cls.getInitMethod(), fnc.toUpperCase(), argClasses, argValues);
					} catch (Exception e) {
						return new Varchar2("0");
					}
					return null;
				}
			}, DataSourceService.getClassDAO(cls.getId()));
			if (v != null) {
				return v;
			}
		} else {
			if (cls.getParentClass() != null) {
				if (init_class(new Varchar2(cls.getParentClass().getId())).eq("0").booleanValue())
					return new Varchar2("0");
			}
		}

		classes_.put(p_class.getValue(), "1");
		v_last_class.assign(p_class);
		return new Varchar2("1");
	}

	/**
	 * Caches per class id, misses included: an unknown class or one without an initial state
	 * stores null and yields a null Varchar2 on later calls without another metamodel lookup.
	 */
	public Varchar2 class_state(Varchar2 p_class) {
		if (p_class.isNull_booleanValue())
			return Null.toVarchar2();

		String classID = p_class.getValue();
		String stateID = null;

		if (!class_states.containsKey(classID)) {
			MetaClass cls = MetamodelDataAccess.getInstance().getClassById(classID);
			if (cls != null && cls.getInitialState() != null) {
				stateID = cls.getInitialState().getStateId();
			}
			class_states.put(classID, stateID);
		}

		return class_states.get(classID) == null ? Null.toVarchar2() : new Varchar2(class_states.get(classID));
	}

	/**
	 * A null level is replaced by a new Number, and Cur_Priority is loaded on first use if still
	 * null, defaulting to 1000. BAD_PRIORITY is reported when the level is greater, for example
	 * 1500 against 1000.
	 */
	public void check_priority(Number p_level) {
		if (p_level == null)
			p_level = new Number();
		if (Cur_Priority.isNull_booleanValue()) {
			Cur_Priority.assign(standard.nvl(Packages.stdio().setting(new Varchar2("CURRENT_PRIORITY")), new Varchar2("1000")));
		}
		if (p_level.gt(Cur_Priority).booleanValue()) {
			Packages.message().err(-20999, "EXEC", "BAD_PRIORITY", p_level.toString(), Cur_Priority.toString());
		}
	}

	/**
	 * Every check_cached overload ends in the empty Varchar2 version, so calls have no effect; the
	 * String form ignores _p_obj.
	 */
	@Deprecated
	public static void check_cached(String p_list) {
		check_cached(p_list, (String) null);
	}

	@Deprecated
	public static void check_cached(String p_list, String _p_obj) {
		check_cached(new Varchar2(p_list), Null.toVarchar2());
	}

	@Deprecated
	public static void check_cached(Varchar2 p_list, Varchar2 _p_obj) {

	}

	/**
	 * Exposed through the annotations as package function char2bool with a varchar2 input and a
	 * boolean result; TypeUtils does the conversion.
	 */
	@PackageImplFunction(name = "char2bool", resbase = "boolean")
	public static Boolean char2bool(
			@PackageImplFunctionParam(name = "char_", dir = "in", base = "varchar2") Varchar2 char_) {
		return TypeUtils.char2bool(char_);
	}

	public static Varchar2 bool2char(Boolean bool_) {
		return TypeUtils.bool2char(bool_);
	}

	public static Varchar2 bool2char(boolean value) {
		return TypeUtils.bool2char(value);
	}

	/**
	 * Per-thread cache from static-object class to its object id, or "0" when none exists. Each
	 * thread keeps its own map, so put_static and del_static clear only the calling thread's
	 * entry.
	 */
	private static final ThreadLocal<HashMap<Varchar2, Varchar2>> statics = new ThreadLocal<>();

	/**
	 * Invalidates the calling thread's cache: a null class clears every entry, otherwise only that
	 * key is removed.
	 */
	private static void initstat(Varchar2 p_class) {
		HashMap<Varchar2, Varchar2> statics = valmgr.statics.get();
		// nothing has been cached on this thread yet
		if (statics == null) {
			return;
		}
		if (p_class == null || p_class.isNull_booleanValue()) {
			statics.clear();
		} else {
			statics.remove(p_class);
		}
	}

	public static Varchar2 _static(Varchar2 p_class) {
		return _static(p_class, Boolean.FALSE);
	}

	/**
	 * Resolves the id through the thread's cache, creating the map on first use. Misses are cached
	 * as "0" too, so a static object registered later stays invisible on this thread until
	 * initstat clears the key. With p_err true and a result of "0", NO_STATIC_OBJECT is reported.
	 */
	public static Varchar2 _static(Varchar2 p_class, Boolean _p_err) {
		Boolean p_err = _p_err != null ? _p_err : Boolean.FALSE;

		HashMap<Varchar2, Varchar2> statics = valmgr.statics.get();
		if (statics == null) {
			statics = new HashMap<Varchar2, Varchar2>();
			valmgr.statics.set(statics);
		}
		Varchar2 n = new Varchar2();
		if (statics.containsKey(p_class)) {
			n.assign(statics.get(p_class));
		} else {
			StaticObject so = StaticObjectAccess.getInstance().getStaticObject(p_class.getValue());
			if (so == null) {
				n.assign("0");
			} else {
				n.assign(so.getId());
			}
			statics.put(p_class, n);
		}

		if (p_err.and(n.eq("0")).booleanValue()) {
			Context.getPackage(message.class).err(new Number(-20999), new Varchar2("EXEC"), new Varchar2("NO_STATIC_OBJECT"),
					p_class, null, null, null, null, null, null, null, null);
		}
		return n;
	}

	/**
	 * Stores the mapping, drops this thread's cached entry, then sends event 0 for the class.
	 */
	public static void put_static(Varchar2 p_class, Varchar2 p_id) {
		StaticObjectAccess.getInstance().put_static(p_class.getValue(), p_id.getValue());
		initstat(p_class);
		rtl.send_events(new Number(0), p_class);
	}

	/**
	 * Removes the mapping, drops this thread's cached entry, then sends event 0 for the class.
	 */
	public static void del_static(Varchar2 p_class) {
		StaticObjectAccess.getInstance().del_static(p_class.getValue());
		initstat(p_class);
		rtl.send_events(new Number(0), p_class);
	}

	/**
	 * Same read-only test as checkreadonly, but it leaves trigger_flag false and does not touch
	 * v_rownum.
	 */
	public void check_readonly() {
		if (is_readonly().booleanValue()) {
			Packages.message().err(-20999, "EXEC", "READ_ONLY");
		}
		this.trigger_flag.assign(false);
	}

	/**
	 * Reads from an already loaded object and converts without a date format, unlike the id-based
	 * overload.
	 */
	public static Varchar2 get_value(Object obj, Varchar2 qual, Varchar2 classId) {
		return MethodAdapter.getVarchar2ValueFromObject(get_value2(obj, qual, classId));
	}

	public static Varchar2 get_value(Varchar2 obj_id, Varchar2 qual) {
		return get_value(obj_id, qual, Null.toVarchar2());
	}

	/**
	 * A null id returns null without any lookup. Otherwise the class is resolved with
	 * rtl.get_class under the GET$VALUE tag, and the object is loaded, falling back through parent
	 * classes in get$object. The attribute is then read, and a Date is formatted with
	 * constant.date_format.
	 */
	public static Varchar2 get_value(Varchar2 obj_id_, Varchar2 qual, Varchar2 class_) {
		if (obj_id_.isNull_booleanValue())
			return Null.toVarchar2();
		Varchar2 class_id_ = Null.toVarchar2();
		Varchar2 v_obj_id = Null.toVarchar2();

		v_obj_id.assign(obj_id_);
		class_id_.assign(rtl.get_class(v_obj_id, class_, new Varchar2("GET$VALUE")));
		Object obj = get$object(v_obj_id, class_id_);
		Object obj_ = get_value2(obj, qual, class_id_);

		if (obj_ instanceof Date)
			return MethodAdapter.getVarchar2ValueFromObject(obj_, constant.date_format.getValue());
		return MethodAdapter.getVarchar2ValueFromObject(obj_);
	}

	/**
	 * Loads the object as classId, then as each ancestor until one yields an object. Not-found
	 * errors (BusinessObjectNotFoundException or code -20100) are caught so the walk can go on;
	 * other ApplicationErrorExceptions propagate. OBJECT_NOT_FOUND is reported at once when the
	 * requested class has children, and also on reaching the root. An unknown class id throws
	 * StatementIgnoredException.
	 */
	private static Object get$object(Varchar2 objId, Varchar2 classId) {
		if (objId == null || objId.isNull_booleanValue()) {
			return null;
		}
		Object obj = null;
		MetaClass cls = MetamodelDataAccess.getInstance().getClassById(classId.getValue());
		if (cls != null) {
			while (true) {
				try {
					obj = getObject(objId, new Varchar2(cls.getId()));
				} catch (ApplicationErrorException e) {
					if (!(e instanceof BusinessObjectNotFoundException) && e.getErrorCode() != -20100) {
						throw e;
					} else {
						if (cls.hasChildren() && classId.eq(cls.getId()).booleanValue()) {
							Packages.message().err(-20999, "CLS", "OBJECT_NOT_FOUND", objId.getValue(),
									classId.getValue());
						}
					}
				}
				if (obj != null) {
					break;
				}
				if (cls.getParentClass() != null) {
					cls = cls.getParentClass();
				} else {
					Packages.message().err(-20999, "CLS", "OBJECT_NOT_FOUND", objId.getValue(), classId.getValue());
				}
			}
		} else
			throw new StatementIgnoredException();
		return obj;
	}

	/**
	 * Normalizes a qualifier. A null qualifier becomes the class default from get_def_qual, and a
	 * default of " " stays a space because it skips the space branch. %id, %class, %collection and
	 * %state map to ID, CLASS_ID, COLLECTION_ID and STATE_ID. Returns null only when the space
	 * case meets an unknown class.
	 */
	private static Varchar2 get_qual_mod(Object obj, Varchar2 qual_, Varchar2 classId) {
		Varchar2 qual = new Varchar2(qual_);
		if (qual == null || qual.isNull_booleanValue()) {
			qual.assign(get_def_qual(classId));
		} else {
			if (" ".equals(qual.getValue())) {
				MetaClass cls = MetamodelDataAccess.getInstance().getClassById(classId.getValue());
				if (cls == null) {
					return null;
				}
				// A single space on a class that is neither REFERENCE nor STRUCTURE and has no
				// attributes is replaced by the member name of the table column whose qual is a
				// space, resolved again recursively.
				if (cls.getAttributes().isEmpty() && !BaseClass.REFERENCE.equals(cls.getBaseClass())
						&& !BaseClass.STRUCTURE.equals(cls.getBaseClass())) {
					for (MetaClassTabColumn tc : cls.getTableColumns().values()) {
						if (" ".equals(tc.getQual())) {
							return get_qual_mod(obj, new Varchar2(StringLibrary.makeMemberName(tc.getColumnName())), classId);
						}
					}
				}
			}
		}
		if (qual.eq("%id").booleanValue()) {
			qual.assign("ID");
		} else if (qual.eq("%class").booleanValue()) {
			qual.assign("CLASS_ID");
		} else if (qual.eq("%collection").booleanValue()) {
			qual.assign("COLLECTION_ID");
		} else if (qual.eq("%state").booleanValue()) {
			qual.assign("STATE_ID");
		}
		return qual;
	}

	/**
	 * Reads the member named by the normalized qualifier. A lookup that returns the object itself
	 * is reported as BAD_QUALIFIER for the class, and a null value is returned as null.
	 */
	public static Object get_value2(Object obj, Varchar2 qual_, Varchar2 classId) {
		Varchar2 qual = get_qual_mod(obj, qual_, classId);
		Object value = getAttributeByQual(obj, qual);
		if (value != null) {
			if (value == obj) {
				Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_QUALIFIER"), qual, classId);
			}
			return value;
		}
		return null;
	}

	/**
	 * Checks in order that the class is accessible to the current user and that the column is
	 * editable for the qualifier, then delegates to rtl.set_value. A -20100 error from that call
	 * becomes OBJECT_NOT_FOUND; other errors propagate.
	 */
	public static void set_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 value_, Varchar2 class_) {
		Varchar2 class_id_ = new Varchar2();
		Varchar2 v_obj_id = new Varchar2();
		Varchar2 v_qual = new Varchar2();

		v_obj_id.assign(obj_id_);
		v_qual.assign(qual_);
		class_id_.assign(rtl.get_class(v_obj_id, class_, new Varchar2("SET_VALUE")));
		if (security.cls_accessible(class_id_, Packages.rtl().usr()).ne("1").booleanValue()) {
			Packages.message().err(-20999, "EXEC", "CLASS_NOT_ACCESSIBLE", class_id_.getValue(), Packages.rtl().usr().getValue(),
					"SET_VALUE");
		}
		if (!editable_column(class_id_, qual_).booleanValue()) {
			Packages.message().err(-20999, "EXEC", "NOT_EDITABLE", v_qual.getValue(), class_id_.getValue(), "SET_VALUE");
		}
		try {
			Packages.rtl().set_value(v_obj_id, v_qual, value_, class_id_);
		} catch (ApplicationErrorException e) {
			if (e.getErrorCode() != -20100)
				throw e;
			Packages.message().err(-20999, "EXEC", "OBJECT_NOT_FOUND", v_obj_id.getValue(), "SET_VALUE");
		}
	}

	public static void set_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 value_) {
		set_value(obj_id_, qual_, value_, Null.toVarchar2());
	}

	/**
	 * True when the metamodel reports at least one editable column for the class and qualifier; a
	 * null class id gives false without a lookup. An unknown id is passed on as a null ownerClass.
	 */
	public static Boolean editable_column(Varchar2 class_id_, Varchar2 qual_) {
		if (class_id_.isNull_booleanValue())
			return Boolean.FALSE;
		Varchar2 qual = new Varchar2(qual_);
		Varchar2 class_id = new Varchar2(class_id_);
		MetaClass ownerClass = MetamodelDataAccess.getInstance().getClassById(class_id.getValue());
		Collection<MetaClassTabColumn> col = MetamodelDataAccess.getInstance().getEditableColumns(ownerClass,
				qual.getValue());
		return Boolean.valueOf(col != null && col.size() > 0);
	}

	/**
	 * Loads with ArchiveCondition.ACTUAL.
	 */
	public static Object getObject(Varchar2 objId, Varchar2 classId) {
		return getObject(objId, classId, ArchiveCondition.ACTUAL);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object getObject(Varchar2 objId, Varchar2 classId, ArchiveCondition archiveCondition) {
		try {
			InstanceRef<?, ?> r = (InstanceRef<?, ?>) storage_mgr.getDbClassRef(classId == null ? null : classId.getValue())
					.newInstance();
			if (r instanceof RefWithStringId) {
				((RefWithStringId) r).setId(objId);
			} else {
				((Ref) r).setId(objId == null ? null : objId.toNumber());
			}
			r.setArchiveCondition(archiveCondition);
			return r.get$ExactInstance(true);
		} catch (CoreRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL, e);
		}
	}

	/**
	 * Unchecked cast: castClass only fixes the generic type and is never used to check the object.
	 */
	public static <T> T getRef$(Varchar2 classId, Class<T> castClass) {
		return (T) getObjectRef$(classId);
	}

	/**
	 * Returns a new ref of the class with no id set; each of the three reflection failures is
	 * wrapped in CoreRuntimeException.
	 */
	public static Object getObjectRef$(Varchar2 classId) {
		try {
			return storage_mgr.getDbClassRef(classId.getValue()).newInstance();
		} catch (InstantiationException e) {
			throw new CoreRuntimeException("valmgr_childrenRef$ call", e);
		} catch (IllegalAccessException e) {
			throw new CoreRuntimeException("valmgr_childrenRef$ call", e);
		} catch (ClassNotFoundException e) {
			throw new CoreRuntimeException("valmgr_childrenRef$ call", e);
		}
	}

	/**
	 * A non-zero collection id replaces the class with the collection's class before the access
	 * check. A null class, or one not accessible to the current user, is reported as
	 * CLASS_NOT_ACCESSIBLE. rtl.constructor receives the caller's class_id_ in both class
	 * positions.
	 */
	public static Varchar2 new_object(Varchar2 class_id_, Number collection_id_) {
		Varchar2 class_id = new Varchar2(class_id_);
		Number collection_id = new Number(collection_id_);

		if (collection_id.ne(0).booleanValue()) {
			class_id.assign(rtl.collection_class(collection_id, class_id));
		}
		if (class_id.isNull_booleanValue() || security.cls_accessible(class_id, Packages.rtl().usr()).ne("1")
				.booleanValue()) {
			Packages.message().err(-20999, "EXEC", "CLASS_NOT_ACCESSIBLE", class_id.getValue(),
					Packages.rtl().usr().getValue(), "NEW_OBJECT");
		}

		return rtl.constructor(class_id_, class_id_, collection_id);
	}

	public static Varchar2 new_object(Varchar2 class_id_) {
		return new_object(class_id_, Null.toNumber());
	}

	/**
	 * Creates the object first when objectId is null, using collectionId when given and an empty
	 * Number otherwise. It then sets the value through the checked set_value and returns the id;
	 * doCommit calls cache_commit(false, true).
	 */
	public static Varchar2 set_value(String classId, String qual, String data, String objectId, String collectionId,
			boolean doCommit) {

		Varchar2 objId = new Varchar2(objectId);

		if (objId.isNull_booleanValue()) {
			Number colId = new Number();
			if (collectionId != null) {
				colId.assign(new Varchar2(collectionId));
			}
			objId.assign(new_object(new Varchar2(classId), colId));
		}

		set_value(objId, new Varchar2(qual), new Varchar2(data), new Varchar2(classId));
		if (doCommit) {
			Context.getPackage(cache_mgr.class).cache_commit(false, true);
		}
		return objId;
	}

	/**
	 * Turns the qualifier into a member name with MethodAdapter.getParamName, or "" when there is
	 * no qualifier, and reads it. Failures go to message().app_error under "valmgr.get_value"; if
	 * that call returns, the result is null.
	 */
	private static Object getAttributeByQual(Object obj, Varchar2 qual) {
		Object value = null;
		String msg = "valmgr.get_value";
		try {
			String qualifier = qual != null && !qual.isNull_booleanValue()
					? MethodAdapter.getParamName(qual.getValue(), java.lang.Boolean.valueOf(true))
					: "";
			value = MethodAdapter.getObjectValue(obj, qualifier, false);
		} catch (Exception e) {
			Packages.message().app_error(msg, e.getMessage());
		}
		return value;
	}

	/**
	 * With no qualifier the class's default qualifier is used, which needs obj to be an Instance.
	 * Failures are rethrown as CoreRuntimeException; other exceptions are wrapped with
	 * INVALID_ARGVAL.
	 */
	public static void setAttributeByQual(Object obj, Varchar2 qual, Varchar2 value) {
		try {
			String qualifier = qual != null && !qual.isNull_booleanValue()
					? MethodAdapter.getParamName(qual.getValue(), java.lang.Boolean.valueOf(true))
					: get_def_qual(((Instance) obj).getClassId()).getValue();
			MethodAdapter.setObjectValue(obj, qualifier, value, 1, true);
		} catch (Exception e) {
			if (e instanceof CoreRuntimeException)
				throw ((CoreRuntimeException) e);
			else
				throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL, e);
		}
	}

	@Deprecated
	public static Varchar2 parent$(Class<? extends Instance> cls, Number coll_) {
		return parentInfo(cls, coll_, 0);
	}

	@Deprecated
	private static Varchar2 parentInfo(Class<? extends Instance> cls, Number coll_, int col) {

		Varchar2 res = new Varchar2();
		if (coll_ == null || coll_.isNull_booleanValue()) {
			return res;
		}
		Varchar2 objId = new Varchar2();
		Varchar2 classId = new Varchar2();
		parentInfo(cls, coll_, classId, objId);

		if (col == 0) {
			res.assign(objId);
		} else {
			res.assign(classId);
		}
		return res;
	}

	@Deprecated
	public static Varchar2 parentClass(Class<? extends Instance> cls, Number coll_) {
		return parentInfo(cls, coll_, 1);
	}

	/**
	 * Uses rtlobj.get_parent instead of the Service and returns only the object id.
	 */
	public static Varchar2 parent$(Number coll_) {

		Varchar2 objId = new Varchar2();
		Varchar2 classId = new Varchar2();
		rtlobj.get_parent(coll_, objId, classId);
		return objId;
	}

	@Deprecated
	private static void parentInfo(Class<? extends Instance> cls, Number coll_, Varchar2 classId, Varchar2 objId) {
		ServiceHolder.SERVICE.parentInfo(cls, coll_, classId, objId);
	}

	/**
	 * Delegates to the session's package instance.
	 */
	public static void check_delete(String p_class) {
		Packages.valmgr().check_delete(new Varchar2(p_class));
	}

	/**
	 * After the read-only test, reports NO_INSTANCES when the class has no table. It reports
	 * DELETING_NOT_ALLOWED when the class flags hold 1 at position nine: each _ in the LIKE
	 * pattern matches one character, so "________1%" tests the ninth.
	 */
	public void check_delete(Varchar2 p_class) {
		checkreadonly();
		if (Packages.lib().class_table(p_class, new Varchar2("1")).isNull_booleanValue()) {
			Packages.message().err(-20999, "CLS", "NO_INSTANCES", p_class.getValue());
		} else if (Packages.lib().class_flags(p_class).like("________1%").booleanValue()) {
			Packages.message().err(-20999, "EXEC", "DELETING_NOT_ALLOWED", p_class.getValue());
		}
	}

	/**
	 * Logs like check_update when the class part is a check type, then delegates; unlike
	 * check_update it enables no attribute mapping.
	 */
	public static void check_insert(String p_class) {
		String cls = getCheckClass(p_class);
		if (getCheckTypes_().contains(cls))
			rtl.writelog(new Varchar2("D"), new Varchar2("INSERT " + p_class + "\n" + utils.call_stack().getValue()),
					Null.toNumber(), new Varchar2("C2.WARNING.INSERT"));
		Packages.valmgr().check_insert(new Varchar2(p_class));
	}

	/**
	 * Flag 1 at position seven forbids inserts. When the Service reports the log trigger flag
	 * disabled and position eleven is 1, setDatabaseTriggerFlag is called for the class with true.
	 */
	public void check_insert(Varchar2 p_class) {
		checkreadonly();
		Varchar2 flags = Packages.lib().class_flags(p_class);
		if (flags.like("______1%").booleanValue()) {
			Packages.message().err(-20999, "EXEC", "INSERTING_NOT_ALLOWED", p_class.getValue());
		}
		if (hasLogTriggerFlagDisabled()) {
			if (flags.like("__________1%").booleanValue()) {
				setDatabaseTriggerFlag(p_class.getValue(), true);
			}
		}
	}

	/**
	 * p_class is either "CLS" or "CLS.COL1.COL2". When flag position eight is not 0, updates are
	 * restricted. Without a column list the update is refused outright. With one, a column from
	 * the class's list (cached in class_cols) whose ".NAME." occurs in the requested list refuses
	 * the update, naming that column.
	 */
	public void check_update(Varchar2 p_class) {
		checkreadonly();
		Varchar2 v_class = new Varchar2();
		Varchar2 v_list = new Varchar2();
		Varchar2 v_cols = new Varchar2();
		Number i = new Number();
		Number j = new Number();

		// instr gives the 1-based position of the first dot: for "CLS.A", i is 4, v_class is "CLS"
		// and v_list becomes ".A.".
		i.assign(p_class.instr("."));
		if (i.gt(0).booleanValue()) {
			v_class.assign(p_class.substr(new Number(1), i.subtract(1)));
			v_list.assign(p_class.substr(i).concat("."));
		} else {
			v_class.assign(p_class);
		}
		if (Packages.lib().class_table(v_class, new Varchar2("1")).isNull_booleanValue()) {
			Packages.message().err(-20999, "CLS", "NO_INSTANCES", v_class.getValue());
		}
		Varchar2 flags = Packages.lib().class_flags(v_class);
		if (!flags.like("_______0%").booleanValue()) {
			i.assign(0);
			// From here i holds the verdict: greater than 0 means refuse.
			if (v_list.isNull_booleanValue()) {
				i.assign(1);
			} else if (class_cols.containsKey(v_class.getValue())) {
				v_cols.assign(class_cols.get(v_class.getValue()));
				if (!v_cols.isNull_booleanValue()) {
					i.assign(1);
					// Walks the cached ".A.B." string dot to dot. i is a dot position and j the
					// next dot after it, so the slice from i to j inclusive, such as ".A.", is
					// tested against v_list. A hit keeps i above 0 and narrows v_list to that
					// column. With no further dot, j is 0, i becomes 0 and the loop ends without
					// refusal.
					while (i.gt(0).booleanValue()) {
						j.assign(v_cols.instr(new Varchar2("."), i.add(1)));
						if (j.gt(0).booleanValue()
								&& v_list.instr(v_cols.substr(i, j.subtract(i).add(1))).gt(0).booleanValue()) {
							v_list.assign(v_cols.substr(i, j.subtract(i).add(1)));
							break;
						}
						i.assign(j);
					}
				}
			} else {
				if (v_class.isNull_booleanValue()) {
					throw new ValueErrorException();
				}
				// On a cache miss, builds ".A.B" from columns with no map style whose isDef is
				// true and records the first one found in v_list. The list is stored with a
				// trailing dot, and j becomes the verdict through i. An empty list removes the
				// entry and leaves i at 0, so the update is allowed and the next call scans again.
				j.assign(0);
				for (MetaClassTabColumn c : MetamodelDataAccess.getInstance().getAllClassColumns(v_class.getValue(), null)) {
					if (c.getMapStyle() == null && c.isDef()) {
						v_cols.assign(v_cols.concat(".").concat(c.getColumnName()));
						if (j.eq(0).booleanValue()
								&& v_list.instr("." + c.getColumnName() + ".").gt(0).booleanValue()) {
							j.assign(1);
							v_list.assign("." + c.getColumnName() + ".");
						}
					}
				}
				if (v_cols.isNull_booleanValue()) {
					class_cols.remove(v_class.getValue());
				} else {
					if (!v_class.isNull_booleanValue()) {
						class_cols.put(v_class.getValue(), v_cols.getValue() + ".");
					}
					i.assign(j);
				}
			}
			// Names class plus column list, for example "CLS" and ".A." give "CLS.A.".
			if (i.gt(0).booleanValue()) {
				Packages.message().err(-20999, "EXEC", "UPDATING_NOT_ALLOWED", v_class.getValue() + v_list.getValue());
			}
		}
		// Flags come from v_class, but the trigger flag is set for the full p_class string,
		// including any column list.
		if (hasLogTriggerFlagDisabled()) {
			if (flags.like("__________1%").booleanValue()) {
				setDatabaseTriggerFlag(p_class.getValue(), true);
			}
		}
	}

	/**
	 * Only STRUCTURE classes have a default attribute, read from method_mgr.get_def_attr into
	 * v_qual; for other, unknown or null classes the result is a single space.
	 */
	public static Varchar2 get_def_qual(Varchar2 p_class_id) {
		Varchar2 v_qual = Null.toVarchar2();
		Varchar2 v_base = Null.toVarchar2();
		Varchar2 v_class = Null.toVarchar2();

		if (!p_class_id.isNull_booleanValue()) {
			MetaClass cls = MetamodelDataAccess.getInstance().getClassById(p_class_id.getValue());
			if (cls != null) {
				v_base.assign(cls.getBaseClass());
				if (v_base.eq("STRUCTURE").booleanValue()) {
					Packages.method_mgr().get_def_attr(p_class_id, v_qual, v_class, v_base);
				}
			}
		}
		return standard.nvl(v_qual, " ");
	}

	/**
	 * When the class is missing or equals constant.object, the real class is resolved from the
	 * object id first, and a null result returns null. The name is the value under the class's
	 * default qualifier; NoDataFoundException yields null.
	 */
	public static Varchar2 get_obj_name(Varchar2 p_obj_id, Varchar2 p_class_id) {
		Varchar2 v_qual = Null.toVarchar2();

		Varchar2 v_obj_id = new Varchar2(p_obj_id);

		Varchar2 v_class_id = p_class_id == null ? Null.toVarchar2() : new Varchar2(p_class_id);
		try {
			if (v_class_id.isNull_booleanValue() || constant.object.eq(v_class_id).booleanValue()) {
				v_class_id = rtl.get_class(v_obj_id, v_class_id);
				if (v_class_id.isNull_booleanValue())
					return Null.toVarchar2();
			}
			v_qual = get_def_qual(v_class_id);
			return rtl.get_value(v_obj_id, v_qual, v_class_id);
		} catch (NoDataFoundException e) {
			return Null.toVarchar2();
		}
	}

	public static Varchar2 get_obj_name(Varchar2 p_obj_id) {
		return get_obj_name(p_obj_id, null);
	}

	/**
	 * Count reported by QueryHelper, not v_rownum.
	 */
	public Number rowcount() {
		return new Number(QueryHelper.getRowCount());
	}

	/**
	 * The overloads fill a missing p_chk and p_refcing with nulls; the search itself, like
	 * next_referencing, is done by the Service.
	 */
	public static Varchar2 first_referencing_on(Varchar2 p_object_id, Varchar2 p_class_id) {
		return first_referencing_on(p_object_id, p_class_id, Null.toNumber(), Null.toVarchar2());
	}

	public static Varchar2 first_referencing_on(Varchar2 p_object_id, Varchar2 p_class_id, Number p_chk) {
		return first_referencing_on(p_object_id, p_class_id, p_chk, Null.toVarchar2());
	}

	public static Varchar2 first_referencing_on(Varchar2 p_object_id, Varchar2 p_class_id, Number p_chk, Varchar2 p_refcing) {
		return ServiceHolder.SERVICE.first_referencing_on(p_object_id, p_class_id, p_chk, p_refcing);
	}

	public Varchar2 next_referencing(Varchar2 p_class_id, Varchar2 p_class_name, Varchar2 p_qual, Varchar2 p_qual_name,
			Varchar2 p_in_coll) {
		return ServiceHolder.SERVICE.next_referencing(p_class_id, p_class_name, p_qual, p_qual_name, p_in_coll);
	}

	/**
	 * clsMethSN is "class.method": the part before the first dot picks the package class. The
	 * method named by the escaped short name plus _VALIDATE with three parameters runs on the
	 * session package instance, receiving the object, an empty Varchar2 and the value. Without a
	 * dot, substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	public static void funcMethodValidate(String clsMethSN, BaseObject refThis, Object value) {
		Object[] argValues = null;
		Method javaMethod = null;
		String[] methInfo = new String[2];
		int pos = clsMethSN.indexOf(".");
		methInfo[0] = clsMethSN.substring(0, pos);
		methInfo[1] = clsMethSN.substring(pos + 1);
		Class<? extends ru.fentetec.platform.core.runtime.type.Package> javaClass = null;
		try {
			javaClass = MethodUtils.getMethodClass(methInfo[0], methInfo[1]);
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
		javaMethod = MethodUtils.getMethodWithParameters(javaClass.getMethods(),
				MethodUtils.escapeMethodShortName(methInfo[1]) + "_VALIDATE", 3);
		argValues = new Object[] { refThis, new Varchar2(), value };
		try {
			javaMethod.invoke(Context.getPackage(javaClass), argValues);
		} catch (Exception e) {
			// Application and core runtime exceptions thrown inside the invoked method arrive as
			// the cause and are rethrown unchanged; anything else is wrapped in
			// CoreRuntimeException.
			Throwable ex = e.getCause();
			if (ex != null && ex instanceof ApplicationErrorException) {
				throw (ApplicationErrorException) ex;
			} else if (ex != null && ex instanceof CoreRuntimeException) {
				throw (CoreRuntimeException) ex;
			}
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * The _EXECUTE method receives null as its third argument.
	 */
	public static Object funcMethodExecute(String clsMethSN, BaseObject refThis) {
		return funcMethodExecute(clsMethSN, refThis, null);
	}

	/**
	 * Same lookup as funcMethodValidate but for _EXECUTE. The second argument is the object's
	 * class id, or an empty Varchar2 when refThis is null, and the method's result is returned.
	 */
	public static Object funcMethodExecute(String clsMethSN, BaseObject refThis, Object value) {
		Object[] argValues = null;
		Method javaMethod = null;
		String[] methInfo = new String[2];
		int pos = clsMethSN.indexOf(".");
		methInfo[0] = clsMethSN.substring(0, pos);
		methInfo[1] = clsMethSN.substring(pos + 1);
		Class<? extends ru.fentetec.platform.core.runtime.type.Package> javaClass = null;
		try {
			javaClass = MethodUtils.getMethodClass(methInfo[0], methInfo[1]);
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
		javaMethod = MethodUtils.getMethodWithParameters(javaClass.getMethods(),
				MethodUtils.escapeMethodShortName(methInfo[1]) + "_EXECUTE", 3);
		argValues = new Object[] { refThis, refThis == null ? new Varchar2() : refThis.getClassId(), value };
		try {
			return javaMethod.invoke(Context.getPackage(javaClass), argValues);
		} catch (Exception e) {
			Throwable ex = e.getCause();
			if (ex != null && ex instanceof ApplicationErrorException) {
				throw (ApplicationErrorException) ex;
			} else if (ex != null && ex instanceof CoreRuntimeException) {
				throw (CoreRuntimeException) ex;
			}
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Key generation is done entirely by the Service.
	 */
	public static Number get_key(Varchar2 p_class) {
		return ServiceHolder.SERVICE.get_key(p_class);
	}

	public static Number get_key(String p_class) {
		return get_key(new Varchar2(p_class));
	}

	/**
	 * A null name is ignored. When no user is given or the user is the current one, the item also
	 * goes into the session's global context; values for other users reach only the Service, which
	 * gets a copy of the value.
	 */
	public static void set_context(Varchar2 p_name, Varchar2 p_value, Varchar2 p_username, Varchar2 p_client_id) {
		if (p_name == null)
			return;
		if (p_username == null)
			p_username = Null.toVarchar2();
		if (p_client_id == null)
			p_client_id = Null.toVarchar2();
		Varchar2 value = new Varchar2(p_value);
		if (p_username == null || p_username.isNull_booleanValue() || Packages.rtl().usr().equals(p_username)) {
			SessionContext.get().putGlobalContextItem(p_name.getValue(), value.getValue());
		}

		ServiceHolder.SERVICE.set_context(p_name, value, p_username, p_client_id);
	}

	public static void set_context(Varchar2 p_name, Varchar2 p_value, Varchar2 p_username) {
		set_context(p_name, p_value, p_username, Null.toVarchar2());
	}

	public static void set_context(Varchar2 p_name, Varchar2 p_value) {
		set_context(p_name, p_value, Null.toVarchar2(), Null.toVarchar2());
	}

	/**
	 * Removes the name from the session context before calling the Service, even when a client id
	 * is given; null arguments become null Varchar2s.
	 */
	public static void clear_context(Varchar2 p_client_id, Varchar2 p_name) {
		if (p_client_id == null) {
			p_client_id = Null.toVarchar2();
		}
		if (p_name == null) {
			p_name = Null.toVarchar2();
		}
		SessionContext.get().removeGlobalContextItem(p_name.getValue());
		ServiceHolder.SERVICE.clear_context(p_client_id, p_name);
	}

	/**
	 * Unlike the two-argument form, these overloads leave the session's global context items
	 * untouched.
	 */
	public static void clear_context(Varchar2 p_client_id) {
		ServiceHolder.SERVICE.clear_context(p_client_id, Null.toVarchar2());
	}

	public static void clear_context() {
		ServiceHolder.SERVICE.clear_context(Null.toVarchar2(), Null.toVarchar2());
	}

	/**
	 * Exact, case-sensitive match against the ids from getAllAttributes.
	 */
	public static boolean hasAttr(MetaClass mcl, String qual) {
		List<MetaClassAttribute> lst = mcl.getAllAttributes();
		for (MetaClassAttribute t : lst) {
			if (t.getAttributeId().equals(qual))
				return true;
		}
		return false;
	}

	/**
	 * Validates qual used on class cl1 through a reference to cl2: class and qualifier must be
	 * upper case and the qualifier must exist as checked below. Returns the nearest class on cl1's
	 * parent chain, starting with cl1, for which mcl2.getDistanceToParent is non-negative, or cl1
	 * when none matches.
	 */
	public static String check_qual(Varchar2 num, Varchar2 cl1, Varchar2 qual, Varchar2 cl2, String clOfRef) { // returns result class
		if (qual == null || qual.isNull_booleanValue())
			qual.assign(get_def_qual(cl1));
		String cl2_;
		if (!(cl2_ = cl2.getValue()).toUpperCase().equals(cl2_))
			Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_CLASS"), new Varchar2(cl2),
					num);
		String qualValue;
		if (!(qualValue = qual.getValue()).toUpperCase().equals(qualValue))
			Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_QUALIFIER"), qual,
					new Varchar2(get_root(new Varchar2(cl2))));
		String name1, res;
		name1 = res = cl1.getValue();
		MetamodelDataAccess inst;
		MetaClass mcl1 = (inst = MetamodelDataAccess.getInstance()).getClassById(name1), mcl2 = inst.getClassById(cl2_);
		// Missing on both classes gives BAD_QUALIFIER when they share a root and BAD_CLASS
		// otherwise; present on cl1 but not cl2 gives BAD_QUALIFIER unless cl1 equals clOfRef.
		if (!hasAttr(mcl1, qualValue)) {
			if (!hasAttr(mcl2, qualValue))
				if (get_root(new Varchar2(cl1)).equals(get_root(new Varchar2(cl2)))) {
					Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_QUALIFIER"), qual,
							new Varchar2(get_root(new Varchar2(cl2))));
				} else {
					Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_CLASS"), new Varchar2(cl2),
							num);
				}
		} else {
			if (!hasAttr(mcl2, qualValue)) {
				if (!cl1.eq(clOfRef).booleanValue()) {
					Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_QUALIFIER"), qual,
							new Varchar2(get_root(new Varchar2(cl2))));
				}
			}
		}

		boolean find = false;
		while (true) {
			if (mcl2.getDistanceToParent(mcl1) >= 0) {
				find = true;
				break;
			}
			if ((name1 = mcl1.getParentClassId()) == null)
				break;
			MetamodelDataAccess instance = MetamodelDataAccess.getInstance();
			mcl1 = instance.getClassById(res = name1);
		}
		if (find)
			return res;
		return cl1.getValue();
	}

	/**
	 * True when getDistanceToParent of cl2 toward cl1 is zero or more, the same test check_qual
	 * uses.
	 */
	public static boolean isParent(String cl1, String cl2) {
		MetamodelDataAccess inst;
		MetaClass mcl1 = (inst = MetamodelDataAccess.getInstance()).getClassById(cl1), mcl2 = inst.getClassById(cl2);
		if (mcl2.getDistanceToParent(mcl1) < 0)
			return false;
		else
			return true;
	}

	/**
	 * Dates are formatted with constant.date_format; the qualifier is checked for upper case in
	 * get_value3.
	 */
	public static Varchar2 get$value(Object obj, Varchar2 qual, Varchar2 classId) {
		Object res = get_value3(obj, qual, classId);
		if (res instanceof Date) {
			return MethodAdapter.getVarchar2ValueFromObject(res, constant.date_format.getValue());
		}
		return MethodAdapter.getVarchar2ValueFromObject(res, null);
	}

	/**
	 * Rejects qualifiers containing lower-case letters ("name" is BAD_QUALIFIER, "NAME" passes)
	 * before normalizing and reading. Errors name the root class of classId.
	 */
	public static Object get_value3(Object obj, Varchar2 qual_, Varchar2 classId) {
		if (qual_ == null || qual_.isNull_booleanValue() || qual_.getValue().toUpperCase().equals(qual_.getValue())) {

		} else {
			Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_QUALIFIER"), qual_,
					new Varchar2(get_root(classId)));
		}

		Varchar2 qual = get_qual_mod(obj, qual_, classId);
		Object value = getAttributeByQual(obj, qual);
		if (value != null) {
			if (value == obj) {
				Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_QUALIFIER"), qual,
						new Varchar2(get_root(classId)));
			}
			return value;
		}
		return null;
	}

	/**
	 * Loads objId as objClId when that class has the attribute. Otherwise it loads as cl2 when
	 * check_qual returned objClId, and as the class check_qual returned in other cases, then reads
	 * through the three-argument get$value.
	 */
	public static Varchar2 get$value(Object obj, Varchar2 qual, Varchar2 objClId, Varchar2 objId, Varchar2 cl2,
			String clOfRef) {
		if (qual == null || qual.isNull_booleanValue())
			qual.assign(get_def_qual(cl2));
		Varchar2 res = new Varchar2(check_qual(objId, objClId, qual, cl2, clOfRef));

		MetaClass mc = MetamodelDataAccess.getInstance().getClassById(objClId.getValue());
		if (!hasAttr(mc, qual.getValue())) {
			if (res.equals(objClId)) {
				Object obj2 = getObject(objId, cl2);
				return get$value(obj2, qual, cl2);
			} else {
				Object obj2 = getObject(objId, res);
				return get$value(obj2, qual, res);
			}
		} else {
			Object obj2 = getObject(objId, objClId);
			return get$value(obj2, qual, objClId);
		}
	}

	/**
	 * Climbs getParentClassId until it is null and returns the topmost id; a class without a
	 * parent returns itself.
	 */
	public static String get_root(Varchar2 classId) {
		String root, name;
		MetaClass mcl = MetamodelDataAccess.getInstance().getClassById(root = name = classId.getValue());
		while (true) {
			if ((name = mcl.getParentClassId()) == null)
				break;
			MetamodelDataAccess instance = MetamodelDataAccess.getInstance();
			mcl = instance.getClassById(root = name);
		}
		return root;
	}

	/**
	 * The qualifier must be upper case and an attribute of the class, and is then turned into a
	 * member name. For func DATE from rtl.get_props, the string is parsed with
	 * constant.date_format. Any ApplicationErrorException inside, including from these checks,
	 * reports BAD_QUALIFIER for the root class, then the exception is rethrown as
	 * CoreRuntimeException or wrapped in one.
	 */
	public static void set$value(Object obj, Varchar2 qual, Varchar2 value, Varchar2 classId) {
		try {
			String name = classId.getValue();
			MetaClass mcl = MetamodelDataAccess.getInstance().getClassById(name);
			String qualifier;
			if (qual == null || qual.isNull_booleanValue()) {
				qualifier = get_def_qual(classId).getValue();
			} else {
				String qualValue;
				if (!(qualValue = qual.getValue()).toUpperCase().equals(qualValue))
					Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_QUALIFIER"), qual,
							new Varchar2(get_root(classId)));
				if (!hasAttr(mcl, qualValue))
					Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_QUALIFIER"), qual,
							new Varchar2(get_root(new Varchar2(name))));
				qualifier = MethodAdapter.getParamName(qualValue, java.lang.Boolean.valueOf(true));
			}

			Varchar2 value_ = new Varchar2();
			// v_obj_id is built from obj itself, and rtl.get_class resolves its class under the
			// SET_VALUE tag.
			Varchar2 v_obj_id = new Varchar2(obj);
			Varchar2 class_id_ = new Varchar2(rtl.get_class(v_obj_id, new Varchar2(mcl.getId()), new Varchar2("SET_VALUE")));
			Varchar2 v_qual = new Varchar2(qualifier);
			Varchar2 self_class = new Varchar2();
			Varchar2 base_id = new Varchar2();
			Varchar2 target_id = new Varchar2();
			Varchar2 func = new Varchar2();
			Varchar2 prefix = new Varchar2();
			Varchar2 suffix = new Varchar2();
			rtl.get_props(class_id_, v_qual, Boolean.TRUE, self_class, base_id, target_id, func, prefix, suffix, Boolean.FALSE);

			if ("DATE".equals(func.getValue()) && value != null) {
				value_.assign(new Date(value.getValue(), constant.date_format.getValue()));
			} else {
				value_.assign(value);
			}

			MethodAdapter.setObjectValue(obj, qualifier, value_, 1, true);
		} catch (Exception e) {
			if (e instanceof ApplicationErrorException)
				Packages.message().err(new Number(-20999), new Varchar2("CLS"), new Varchar2("BAD_QUALIFIER"), qual,
						new Varchar2(get_root(classId)));
			if (e instanceof CoreRuntimeException)
				throw ((CoreRuntimeException) e);
			else
				throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL, e);
		}
	}

	/**
	 * Hands the service collection, the class id and a setFlag(classId, value) action to
	 * ServiceUtils.invoke.
	 */
	public void setDatabaseTriggerFlag(String classId, boolean value) {
		ServiceUtils.invoke(databaseTriggerServices, classId, s -> s.setFlag(classId, value));
	}

	/**
	 * Computes Cur_ReadOnly on first use, then ORs it with bReadOnly.
	 */
	public Boolean is_readonly() {
		if (this.Cur_ReadOnly.isNull_booleanValue())
			this.set_cur_readonly();
		return this.Cur_ReadOnly.or(this.bReadOnly);
	}

	/**
	 * Empty: state is set up in the constructor and lazily by the methods that use it.
	 */
	@Override
	public void initialize() {

	}
}
