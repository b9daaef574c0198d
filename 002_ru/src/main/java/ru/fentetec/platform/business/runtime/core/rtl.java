/*
 * Implements the rtl runtime package. Most calls turn missing arguments into platform nulls and
 * pass them to the lazily looked-up Service, the audit service or LockManager. Others resolve
 * business objects through get_class, valmgr and the metamodel. Instance state holds the session
 * user, loaded once (need_init_lock), the debug settings (init_debug), a settings cache, and a
 * state-change stack kept in change_state_stack, to_change_state and g_stack_idx. change_state
 * runs an optional edoc check and then pass_state, which pushes a frame and alternates call_check
 * with pass$state until act_finish, choosing transitions by position through loop_iter and
 * findTransition.
 */
package ru.fentetec.platform.business.runtime.core;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.business.runtime.type.RefWithStringId;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplType;
import ru.fentetec.platform.core.runtime.annotation.PackageImplTypeField;
import ru.fentetec.platform.core.runtime.annotation.PackageImplTypeFields;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import java.util.Random;
import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.business.runtime.type.BaseInstance;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.util.TypeUtils;
import ru.fentetec.platform.hibernate.LockMode;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaState;
import ru.fentetec.platform.core.container.orm.metamodel.MetaTransition;
import ru.fentetec.platform.core.dao.TransactionContext;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import ru.fentetec.platform.business.runtime.SqlPackage;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.core.container.dao.StaticObjectAccess;
import ru.fentetec.platform.core.container.orm.StaticObject;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.business.runtime.lock.LockManager;
import ru.fentetec.platform.business.runtime.core.edoc.edoc_mgr;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.business.runtime.EventManager;
import ru.fentetec.platform.core.container.dao.SettingsDataAccess;
import ru.fentetec.platform.core.container.orm.Setting;

/**
 * Static implementation of the rtl package. Shorter overloads fill omitted arguments with platform
 * nulls or with the package defaults.
 * <p>
 * Package implementation. Each instance keeps its own stack of state-change frames; the two tables
 * below and g_stack_idx must always move together.
 * <p>
 * Runtime implementation of the rtl package: dynamic SQL, sequence values, system settings,
 * expression evaluation and object creation and deletion.
 */
@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl {
	private static final long serialVersionUID = 7762859753748143720L;


	/**
	 * Lazy loaded proxy holder
	 */
	private static class ServiceHolder {
		/**
		 * Set when the JVM first initializes ServiceHolder, which happens on the first read of
		 * INSTANCE or AUDIT_SERVICE, so loading rtl does not look the service up. If
		 * ServiceUtils.lookup throws here, the JVM reports it as an ExceptionInInitializerError at
		 * that first read.
		 */
		private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
		/**
		 * Lives in the same holder as INSTANCE, so the first read of either field runs both
		 * lookups together.
		 */
		private static final IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
	}


	/**
	 * Returns the same lazily resolved Service that the static wrappers in this class delegate to,
	 * so other code can reach it without going through an rtl method.
	 */
	public static Service getProxyService() {
		return ServiceHolder.INSTANCE;
	}	
	

	//--------------------------------------------------------------------------------
	// Кэш настроек приложения String - идентификатор настройки, Varchar2 - значение записи кэша
	private final Map<String, Varchar2> settingsCache = new HashMap<>();

	
	// Код ошибки при неуспешной компиляции пакета
	public static final String ORA_04063_ERROR = "ORA-04063";

	/**
	 * Numeric form of ORA_04063_ERROR, for callers that compare error numbers rather than the text
	 * code.
	 */
	public static final int ORA_ERROR_NUM = 4063;	
	
	private static final String NOT_IMPLEMENTED = "Метод не реализован.";


	//--------------------------------------------------------------------------------
	public static class reference_table extends ru.fentetec.platform.core.packages.constant.NumberTable {
		private static final long serialVersionUID = 1L;
	}


	public static class refstring_table extends ru.fentetec.platform.core.packages.constant.refstring_table {
		private static final long serialVersionUID = 1L;
	}

	
	private static final ru.fentetec.platform.core.runtime.type.Number READ_TIME_OUT = new ru.fentetec.platform.core.runtime.type.Number(300L);


	/**
	 * Derived as READ_TIME_OUT times 100, so it holds 300 × 100 = 30000. get_time adds it to
	 * utils.get_time() to set test_time.
	 */
	private static final ru.fentetec.platform.core.runtime.type.Number READ_TIMEOUT = new ru.fentetec.platform.core.runtime.type.Number(READ_TIME_OUT.multiply(100.0));


	private final Varchar2 TEST_CMD = new Varchar2("t");


	@SuppressWarnings("unused")
	private static final Varchar2 GET_CMD = new Varchar2("g");


	/**
	 * Built when the instance is created, so Packages.inst_info() must already answer at
	 * construction. For an owner X it reads LOCKS$X$, and LOCKS_SERVER appends SERVER_INFO$ to
	 * give LOCKS$X$SERVER_INFO$.
	 */
	private final Varchar2 PREFIX = new Varchar2("LOCKS$".concat(Packages.inst_info().owner().toString().concat("$" )));


	private final Varchar2 LOCKS_SERVER = new Varchar2(PREFIX.concat("SERVER_INFO$" ));


	/**
	 * 64 × 1024 = 65536.
	 */
	private final ru.fentetec.platform.core.runtime.type.Number LOCKS_PIPE_SIZE = new ru.fentetec.platform.core.runtime.type.Number(64 * 1024L);


	@SuppressWarnings("unused")
	private final ru.fentetec.platform.core.runtime.type.Number WRITE_TIME_OUT = new ru.fentetec.platform.core.runtime.type.Number(1);


	// Хранит имя последней трубы ответа
	private Varchar2 locks_return_pipe = Null.toVarchar2();

	private ru.fentetec.platform.core.runtime.type.Number locks_psize = Null.toNumber();


	//-- Переменные для rtl.usr
	private User rtl_user;


	//-- Данные для rtl.uid$
	@PackageImplType(name = "uid$", base = "pls_integer")
	public static ru.fentetec.platform.core.runtime.type.Number uid$ = new ru.fentetec.platform.core.runtime.type.Number(1.1) {
		private static final long serialVersionUID = 1L;

		// The 1.1 passed to the constructor is only a placeholder. Each overridden accessor below
		// re-reads Packages.rtl().cur_user_ID() at call time, so uid$ follows the session id of
		// whatever OperationContext is current, and reports null when no session id is set.
		@Override public boolean isLong() {
			return Packages.rtl().cur_user_ID().isLong();
		}

		@Override public BigDecimal getValue() {
			return Packages.rtl().cur_user_ID().getValue();
		}

		@Override public int getIntValue() {
			return Packages.rtl().cur_user_ID().getIntValue();
		}

		@Override public long getLongValue() {
			return Packages.rtl().cur_user_ID().getLongValue();
		}

		@Override public boolean isNull_booleanValue() {
			return Packages.rtl().cur_user_ID().isNull_booleanValue();
		}

		@Override public ru.fentetec.platform.core.runtime.type.Boolean isNull() {
			return Packages.rtl().cur_user_ID().isNull();
		}

		@Override public String toString() {
			return Packages.rtl().cur_user_ID().toString();
		}

		// Both to_char overloads ignore the format and session arguments and return a new empty
		// Varchar2, not text built from the session id.
		@Override public Varchar2 to_char(Varchar2 fmt, String sessionNC, String sessionCur) {
			return new Varchar2();
		}

		@Override public Varchar2 to_char(Varchar2 fmt, Varchar2 params, String sessionNC, String sessionCur) {
			return new Varchar2();
		}
	};

	
	//-- Данные для rtl.session_id
	@PackageImplType(name = "session_id", base = "Varchar2")
	public static Varchar2 session_id = new Varchar2() {
			private static final long serialVersionUID = 1L;

			// The null check and the value come from cur_user_SES_ID() at call time, which is the
			// session id negated and turned into text. For session id 42 getValue() yields "-42";
			// with no session id the value is null.
			@Override public boolean isNull_booleanValue() {
				return Packages.rtl().cur_user_SES_ID().isNull_booleanValue();
			}

			@Override public ru.fentetec.platform.core.runtime.type.Boolean isNull() {
				return Packages.rtl().cur_user_SES_ID().isNull();
			}

			@Override public String getValue() {
				return Packages.rtl().cur_user_SES_ID().getValue();
			}
		};


	/**
	 * Holds the last answer of Service.info_open; info_open writes it and returns a copy.
	 */
	private ru.fentetec.platform.core.runtime.type.Boolean is_open = Null.toBoolean();

	private static ru.fentetec.platform.core.runtime.type.Boolean is_active = Null.toBoolean();

	private static ru.fentetec.platform.core.runtime.type.Boolean chk_get = Null.toBoolean();

	/**
	 * debug compares message levels with the absolute value of this field, so -3 and 3 both let
	 * levels up to 3 through. debug_init and a null dlevel in set_debug reset it to 0.
	 */
	private int debug_level = 0;

	/**
	 * Letters select outputs: B buffer, L diary log, P pipe, F file. debug tests each letter with
	 * indexOf, so a string such as "BF" writes to two outputs, while set_debug stores only one
	 * letter.
	 */
	private String debug_dir;

	private Varchar2 debug_pipe_name = Null.toVarchar2();

	private ru.fentetec.platform.core.runtime.type.Number debug_pipe_size = Null.toNumber();

	/**
	 * Size passed to stdio.enable_buf. debug_init sets it to 100 × 1024 = 102400, and set_debug
	 * replaces it only when given a non-null size.
	 */
	private long debug_buffer_size;

	/**
	 * Set when get_debug_text hits a ValueErrorException. The next get_debug_text then starts its
	 * result with the leftover debug_buf followed by lf$ and clears the flag.
	 */
	private boolean debug_err;

	/**
	 * Line buffer that get_debug_text fills from the debug file; it is emptied after a read that
	 * ends without ValueErrorException.
	 */
	private Varchar2 debug_buf = Null.toVarchar2();


	private String debug_file_name;

	/**
	 * States used by debug and get_debug_text. Null means no file yet, so a lazy open is allowed;
	 * a positive value is an open stdio handle; 0 follows an ApplicationErrorException; a negative
	 * value is the stdio error code. Only a positive handle is written to or read from.
	 */
	private ru.fentetec.platform.core.runtime.type.Number debug_file_handle = Null.toNumber();

	
	/**
	 * Offset where the text written since the file was opened begins. set_debugfile sets it to the
	 * end offset after opening, and get_debug_text rewinds debug_file_pos to it after each read.
	 */
	private int debug_file_start;


	/**
	 * Current read offset for get_debug_text. It advances by each read_str result while reading
	 * and is set back to debug_file_start afterwards.
	 */
	private ru.fentetec.platform.core.runtime.type.Number debug_file_pos = Null.toNumber();


	private ru.fentetec.platform.core.runtime.type.Number rtl_srv = Null.toNumber();


	/**
	 * Last date returned by getdate, updated on every call, including the timestamp prefix in
	 * debug.
	 */
	private Date curdate = Null.toDate();


	/**
	 * Static, so one value is shared by every rtl instance; get_time is the only writer in this
	 * class.
	 */
	private static ru.fentetec.platform.core.runtime.type.Number test_time = Null.toNumber();

	
	
	/**
	 * Record for one bulk error. copy builds a fresh record whose two Number fields are assigned
	 * from this one through assign, so the copy has its own Number objects.
	 */
	@SuppressWarnings("serial")
	public static final  class bulk_error_t implements Clonable<bulk_error_t> {
		public final ru.fentetec.platform.core.runtime.type.Number ERROR_CODE;
		public final ru.fentetec.platform.core.runtime.type.Number ERROR_INDEX;

		public bulk_error_t() {
			ERROR_CODE = new ru.fentetec.platform.core.runtime.type.Number();
			ERROR_INDEX = new ru.fentetec.platform.core.runtime.type.Number();
		}

		public final void assign(bulk_error_t other) {
			ERROR_CODE.assign(other.ERROR_CODE);
			ERROR_INDEX.assign(other.ERROR_INDEX);
		}

		@Override
		public bulk_error_t copy() {
			bulk_error_t rec = new bulk_error_t();
			rec.assign(this);
			return rec;
		}
	}


	/**
	 * Index-by table of bulk_error_t keyed by Number. createValue supplies a blank record whenever
	 * the base table needs a new element; copy and the copy constructor both build a new table and
	 * assign the contents into it.
	 */
	public static class bulk_error_tbl_t extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, bulk_error_t>
	{
		private static final long serialVersionUID = 1L;

		public bulk_error_tbl_t() {
			super(new TableTraits<ru.fentetec.platform.core.runtime.type.Number, bulk_error_t>(Null.toNumber(), bulk_error_t.class));
		}

		public bulk_error_tbl_t(bulk_error_tbl_t other) {
			this();
			this.assign(other);
		}

		@Override
		protected bulk_error_t createValue() {
			return new bulk_error_t();
		}

		@Override
		public bulk_error_tbl_t copy() {
			bulk_error_tbl_t tbl = new bulk_error_tbl_t();
			tbl.assign(this);
			return tbl;
		}
	}

	
	public final bulk_error_tbl_t bulk_exceptions = new bulk_error_tbl_t();



	//-- Переменные для set_state_debug
	private static ru.fentetec.platform.core.runtime.type.Boolean verbose;

	/**
	 * execute_sql copies verbose and this field into storage_utils right before delegating. Both
	 * are static, so every rtl instance and thread reading them sees the same values.
	 */
	private static Varchar2 pipe_name;


	/**
	 * Конструктор
	 */
	public rtl() {
		// The base package gets a new CorePackageProviderImpl. setts_context, which the settings
		// methods need, is filled later by initialize, not here.
		super(new CorePackageProviderImpl());
	}


	// Текущий ID пользователя
	private ru.fentetec.platform.core.runtime.type.Number cur_user_ID() {
		// Both the user id here and the session id in cur_user_SES_ID come from
		// OperationContext.getSessionId(). The user id is that number unchanged; with no session
		// id the result is a null Number.
		Integer id = OperationContext.get().getSessionId();
		return id == null? new ru.fentetec.platform.core.runtime.type.Number(): new ru.fentetec.platform.core.runtime.type.Number(id.intValue());
	}


	// Текущий ID сессии
	private Varchar2 cur_user_SES_ID() {
		Integer id = OperationContext.get().getSessionId();
		// Negating the id keeps the session text distinct from the user id built from the same
		// number: id 42 gives "-42". A missing id gives a null Varchar2.
		return id == null? new Varchar2(): new Varchar2(Integer.toString(-id.intValue()));
	}


	// Текущий Операционный пользователь
	private Varchar2 cur_user_OS_USER() {
		// rtl_user stays unset until lock_init_private runs, so every reader of rtl_user first
		// checks need_init_lock. The OS user, ORA user and display name below all come from the
		// same loaded User.
		if (need_init_lock) {
			lock_init_private();
		}
		return new Varchar2(rtl_user.getOsUser());
	}


	// Текущий Oracle пользователь
	private Varchar2 cur_user_ORA_USER() {
		if (need_init_lock) {
			lock_init_private();
		}
		return new Varchar2(rtl_user.getUserName());
	}


	// Имя текущего пользователя
	private Varchar2 cur_user_USERNAME() {
		if (need_init_lock) {
			lock_init_private();
		}
		return new Varchar2(rtl_user.getName());
	}


	/**
	 * Функция для исторического тяготения
	 */
	@PackageImplFunction(name = "userid", resbase = "number")
	public ru.fentetec.platform.core.runtime.type.Number userid() {
		// Reads through uid$, which itself asks cur_user_ID(). The result is therefore the current
		// session id as a long, or a null Number when OperationContext has no session id.
		if (uid$.isNull_booleanValue()) {
			return new ru.fentetec.platform.core.runtime.type.Number();
		}
		return new ru.fentetec.platform.core.runtime.type.Number(uid$.getLongValue());
	}

	//-------------------------------------------------------------------
	// класс для получения информации о переходе
	public class ChangeObjInfo {
		/**
		 * Holds either a Ref or a RefWithStringId. The id, class and state below are a snapshot
		 * taken at construction; setStateId writes both the snapshot and the wrapped reference, so
		 * pass_state can move the object to its new state.
		 */
		private BaseObject ref;

		private Varchar2 objId;
		private Varchar2 classId;
		private Varchar2 stateId;

		public ChangeObjInfo(Ref obj) {
			this.ref = obj;
			// Numeric ids are converted to text here, so init_pass_state_ctx and the messages see
			// objId as a Varchar2 whichever reference kind was wrapped.
			this.objId = obj.getId().toVarchar2();
			this.classId = obj.getClassId();
			this.stateId = obj.getStateId();
		}

		public ChangeObjInfo(RefWithStringId obj) {
			this.ref = obj;
			this.objId = obj.getId();
			this.classId = obj.getClassId();
			this.stateId = obj.getStateId();
		}

		public Varchar2 getObjId() {
			return this.objId;
		}

		public Varchar2 getClassId() {
			return this.classId;
		}

		public Varchar2 getStateId() {
			return this.stateId;
		}

		public Object getRef() {
			return this.ref;
		}

		public void setStateId(Varchar2 stateId) {
			// The reference is updated first and the cached copy second, so getStateId and the
			// reference agree after pass_state writes the final state.
			if (ref instanceof Ref) {
				((Ref) ref).setStateId(stateId);
			} else if (ref instanceof RefWithStringId) {
				((RefWithStringId) ref).setStateId(stateId);
			}
			this.stateId = stateId;
		}
	}	
	

	@PackageImplType(name = "object_rec", selfcase = "record")
	@PackageImplTypeFields({
			@PackageImplTypeField(name = "id", base = "varchar2", size = "32"),
			@PackageImplTypeField(name = "class_id", base = "varchar2", size = "16"),
			@PackageImplTypeField(name = "collection_id", base = "number"),
			@PackageImplTypeField(name = "state_id", base = "varchar2", size = "16") })
	public static final class object_rec {
		public final Varchar2 id;// varchar2(32) // идентификатор объекта
		public final Varchar2 class_id;// varchar2(16) // идентификатор класса объекта
		public final ru.fentetec.platform.core.runtime.type.Number collection_id;// ID коллекции
		public final Varchar2 state_id;// varchar2(16) // состояние объекта

		// All four fields start as null platform values. get_object returns such an empty record
		// for a null id and fills it otherwise.
		public object_rec() {
			id = new Varchar2();
			class_id = new Varchar2();
			collection_id = new ru.fentetec.platform.core.runtime.type.Number();
			state_id = new Varchar2();
		}

		public Varchar2 getId() {
			return id;
		}

		public Varchar2 getClassId() {
			return class_id;
		}
		
		public ru.fentetec.platform.core.runtime.type.Number getCollectionId() {
			return collection_id;
		}
		
		public Varchar2 getStateId() {
			return state_id;
		}

		// Copies field by field through each field's own assign, so the target keeps its own
		// Varchar2 and Number objects.
		public final void assign(object_rec other) {
			id.assign(other.id);
			class_id.assign(other.class_id);
			collection_id.assign(other.collection_id);
			state_id.assign(other.state_id);
		}
	}


	public static class string40_table extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, Varchar2> {
		private static final long serialVersionUID = 1L;

		public string40_table() {
			super(new TableTraits<ru.fentetec.platform.core.runtime.type.Number, Varchar2>(Null.toNumber(), Varchar2.class));
		}

		@Override
		public string40_table copy() {
			string40_table tbl = new string40_table();
			tbl.assign(this);
			return tbl;
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2();
		}
	}

	
	/**
	 * ACTIVITY codes for pass_state_context_t: act_chk_valid_sn (0) runs the state's validate
	 * method, act_call_trn_chk (1) a transition's check method, act_call_trn_mtd (2) the
	 * transition method, and act_finish (3) ends pass_state.
	 */
	public final static ru.fentetec.platform.core.runtime.type.Number act_call_trn_chk = new ru.fentetec.platform.core.runtime.type.Number(1);


	public final static ru.fentetec.platform.core.runtime.type.Number act_call_trn_mtd = new ru.fentetec.platform.core.runtime.type.Number(2);

	
	public final static ru.fentetec.platform.core.runtime.type.Number act_finish = new ru.fentetec.platform.core.runtime.type.Number(3);


	/**
	 * One frame of the state-change machine. pass$state changes it in place and copies it into
	 * change_state_stack at STACK_IDX each time it hands control back to pass_state to run a
	 * method.
	 */
	@SuppressWarnings("serial")
	public final static class pass_state_context_t  implements Clonable<pass_state_context_t>  {

		// код деятельности, определяющий последующие действия.
		public final ru.fentetec.platform.core.runtime.type.Number ACTIVITY;
		/**
		 * 1-based slot of this frame in change_state_stack and to_change_state, taken from
		 * g_stack_idx when the frame is pushed.
		 */
		public final ru.fentetec.platform.core.runtime.type.Number STACK_IDX;
		/**
		 * Set once by pass$state to loop_null, loop_s, loop_m or loop_sm, depending on whether
		 * METHOD and FSTATE_ID were given. loop_iter reads it to pick the transition filter.
		 */
		public final ru.fentetec.platform.core.runtime.type.Number LOOP_TYPE;
		// идентфкатор объекта
		public final Varchar2 OBJ_ID;
		// идентификтор класса объекта
		public final Varchar2 CLASS_ID;
		// идентфкатор состояния
		public final Varchar2 STATE_ID;
		// идентификтор начального
		public final Varchar2 FSTATE_ID;
		// методу который запускается
		public final Varchar2 METHOD;
		// имя состояния
		public final Varchar2 STATE_NAME;
		// системное имя метода
		public final Varchar2 METH_SNAME;
		// идентификатор перехода
		public final Varchar2 TRANS_ID;
		// 	формируемая позиция
		public final ru.fentetec.platform.core.runtime.type.Number POSITION;
		// признак проверки доступа для метода CHECK
		public final ru.fentetec.platform.core.runtime.type.Boolean CHK_ACCESS;
		// признак проверки доступа для TRANSITION
		public final ru.fentetec.platform.core.runtime.type.Boolean TRN_ACCESS;
		 // ошибка
		public CoreRuntimeException ERROR = null;
		// результат 
		public final ru.fentetec.platform.core.runtime.type.Boolean RESULT;
		public pass_state_context_t() {
			ACTIVITY = Null.toNumber();
			STACK_IDX = Null.toNumber();
			LOOP_TYPE = Null.toNumber();
			OBJ_ID = Null.toVarchar2();
			CLASS_ID = Null.toVarchar2();
			STATE_ID = Null.toVarchar2();
			FSTATE_ID = Null.toVarchar2();
			METHOD = Null.toVarchar2();
			STATE_NAME = Null.toVarchar2();
			METH_SNAME = Null.toVarchar2();
			TRANS_ID = Null.toVarchar2();
			POSITION = Null.toNumber();
			CHK_ACCESS = Null.toBoolean();
			TRN_ACCESS = Null.toBoolean();
			RESULT = Null.toBoolean();
		}
		
		/**
		 * ERROR is copied as a reference; every other field goes through its own assign.
		 */
		public final void assign(pass_state_context_t other) {
			ACTIVITY.assign(other.ACTIVITY);
			STACK_IDX.assign(other.STACK_IDX);
			LOOP_TYPE.assign(other.LOOP_TYPE);
			OBJ_ID.assign(other.OBJ_ID);
			CLASS_ID.assign(other.CLASS_ID);
			STATE_ID.assign(other.STATE_ID);
			FSTATE_ID.assign(other.FSTATE_ID);
			METHOD.assign(other.METHOD);
			STATE_NAME.assign(other.STATE_NAME);
			METH_SNAME.assign(other.METH_SNAME);
			TRANS_ID.assign(other.TRANS_ID);
			POSITION.assign(other.POSITION);
			CHK_ACCESS.assign(other.CHK_ACCESS);
			TRN_ACCESS.assign(other.TRN_ACCESS);
			this.ERROR = other.ERROR;
			RESULT.assign(other.RESULT);
		}

		@Override
		public pass_state_context_t copy() {
			pass_state_context_t cpy = new pass_state_context_t();
			cpy.assign(this);
			return cpy;
		}
	}


	public static class pass_state_context_tbl_t extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, pass_state_context_t> {
		private static final long serialVersionUID = 1L;

		public pass_state_context_tbl_t() {
			super(new TableTraits<ru.fentetec.platform.core.runtime.type.Number, pass_state_context_t>(Null.toNumber(), pass_state_context_t.class));
		}

		@Override
		protected pass_state_context_t createValue() {
			return new pass_state_context_t();
		}

		@Override
		public pass_state_context_tbl_t copy() {
			pass_state_context_tbl_t tbl = new pass_state_context_tbl_t();
			tbl.assign(this);
			return tbl;
		}
	}

	
	@PackageImplFunction(name = "sysdate", resbase = "date")
	public Date getdate() {
		// Keeps the returned date in curdate as a side effect; debug calls this method for its
		// HH24:MI:SS prefix.
		Date dt = standard.sysdate();
		curdate.assign(dt);
		return dt;
	}


	public static void get_time() {
			try {
				// test_time becomes utils.get_time() + 30000. If utils.get_time throws
				// CoreRuntimeException, test_time is set to -2147483647 instead.
				test_time.assign(utils.get_time().add(READ_TIMEOUT));
			} catch (CoreRuntimeException e) {
				test_time.assign(ru.fentetec.platform.core.runtime.type.Number.minus(new ru.fentetec.platform.core.runtime.type.Number(2147483647L)));
			}
	}

	
	/**
	 * Получить Oracle пользователя сессии
	 */
	@PackageImplFunction(name = "usr", resbase = "varchar2")
	public Varchar2 usr() {
		// Loads the authenticated user on first use and returns its user name. The same User
		// supplies the ORA user in log_vals and log_state and the default debug file name.
		if (need_init_lock) {
			lock_init_private();
		}
		return new Varchar2(rtl_user.getUserName());
	}


	/**
	 * Same lazy load as usr, but returns the User object itself.
	 */
	public User getUser() {
		if (need_init_lock) {
			lock_init_private();
		}
		return rtl_user;
	}

	
	/**
	 * Функция для исторического тяготения.
	 * Вместо нее нужно использовать GlobalSettings.get().getDbNode()
	 */
	public static ru.fentetec.platform.core.runtime.type.Number rtl0() {
		return new ru.fentetec.platform.core.runtime.type.Number(GlobalSettings.get().getDbNode());
	}


	/**
	 * Количество узлов, включенных в кластер
	 */
	@Deprecated
	public static ru.fentetec.platform.core.runtime.type.Number rtl_nodes() {
		return ServiceHolder.INSTANCE.rtl_nodes();
	}


	/**
	 * Включение отладки
	 * 
	 * @param dlevel   уровень отладки
	 * @param ddir     направление вывода (учитывается первый символ)
	 * @param buf_size размер буфера вывода
	 */
	public void set_debug(ru.fentetec.platform.core.runtime.type.Number dlevel, Varchar2 ddir, ru.fentetec.platform.core.runtime.type.Number buf_size) {
		// A Java null buf_size becomes a platform null, which leaves the buffer size as it was.
		ru.fentetec.platform.core.runtime.type.Number v_buf_size = new ru.fentetec.platform.core.runtime.type.Number((buf_size == null) ? Null.toNumber() : buf_size);
		// debug_init resets level, direction and buffer to defaults. It has to run before the new
		// values are applied, or on the first call it would overwrite them.
		if (init_debug) {
			debug_init();
		}
		debug_err = false;
		// A null level lowers the filter to 0.
		debug_level = dlevel.isNull_booleanValue() ? 0 : dlevel.getIntValue();
		// Only the first letter of ddir is kept, upper-cased, so "file" becomes F. A null ddir
		// falls back to debug2buf.
		debug_dir = standard.nvl(ddir.substr(1, 1).upper(), debug2buf).getValue();
		if (v_buf_size.isNull_booleanValue() == false) {
			// The buffer is resized only for a non-null size, and enable_buf is called again with
			// the new size.
			debug_buffer_size = v_buf_size.getLongValue();
			Packages.stdio().enable_buf(debug_buffer_size, false);
		}
	}


	public void set_debug(ru.fentetec.platform.core.runtime.type.Number dlevel, Varchar2 ddir) {
		set_debug(dlevel, ddir, Null.toNumber());
	}


	public void set_debug(ru.fentetec.platform.core.runtime.type.Number dlevel) {
		set_debug(dlevel, debug2buf, Null.toNumber());
	}


	/**
	 * Отладка с уровнем 0 и выводом в буфер
	 */
	public void set_debug() {
		set_debug(new ru.fentetec.platform.core.runtime.type.Number(0), debug2buf, Null.toNumber());
	}


	public void set_debug_pipe(Varchar2 pipe_name, ru.fentetec.platform.core.runtime.type.Number pipe_size) {
		if (init_debug) {
			debug_init();
		}
		// A null pipe name falls back to debug$ plus the session text, e.g. debug$-42 for session
		// id 42.
		debug_pipe_name.assign(standard.nvl(pipe_name, "debug$" + cur_user_SES_ID().toString()));
		// A null size keeps the current one, which is 32764 after debug_init.
		if (pipe_size.isNull_booleanValue() == false) {
			debug_pipe_size.assign(pipe_size);
		}
	}


	public void set_debug_pipe(Varchar2 pipe_name) {
		set_debug_pipe(pipe_name, Null.toNumber());
	}


	public void set_debug_file(Varchar2 file_name, ru.fentetec.platform.core.runtime.type.Boolean file_open) {
		if (init_debug) {
			debug_init();
		}
		// A null file name reaches set_debugfile as Java null, which keeps the previous
		// debug_file_name. The returned handle is negative on a stdio error.
		ru.fentetec.platform.core.runtime.type.Number idx = set_debugfile(file_name.getValue(), file_open.booleanValue());
		// A negative handle is reported through message().error with stdio's text for that code.
		if (idx.lt(0).booleanValue()) {
			message().error(new Varchar2("EXEC"), new Varchar2("EXTERNAL_ERROR"), new Varchar2("SET_DEBUG_FILE"), Packages.stdio().error_message(idx));
		}
	}

	public void set_debug_file(Varchar2 file_name) {
		set_debug_file(file_name, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
	}


	public void set_debug_file() {
		set_debug_file(Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
	}


	public void set_debug_all(debug_rec p_info) {
		set_debug(p_info.DEBUG_LEVEL, p_info.DEBUG_DIR, p_info.DEBUG_BUF_SIZE);
		set_debug_pipe(p_info.DEBUG_PIPE_NAME, p_info.DEBUG_PIPE_SIZE);
		// The file is reopened only when the record carries a non-null handle. The handle or error
		// code returned by set_debugfile stays in debug_file_handle.
		set_debugfile(p_info.DEBUG_FILE_NAME.getValue(), p_info.DEBUG_FILE_HANDLE.isNull_booleanValue() ? false : true);
	}


	public void get_debug_all(debug_rec p_info) {
		// Runs debug_init first, so a fresh instance reports its defaults instead of unset fields.
		if (init_debug) {
			debug_init();
		}
		p_info.DEBUG_DIR.assign(debug_dir);
		p_info.DEBUG_LEVEL.assign(debug_level);
		p_info.DEBUG_BUF_SIZE.assign(debug_buffer_size);
		p_info.DEBUG_PIPE_NAME.assign(debug_pipe_name);
		p_info.DEBUG_PIPE_SIZE.assign(debug_pipe_size);
		p_info.DEBUG_FILE_NAME.assign(debug_file_name);
		p_info.DEBUG_FILE_HANDLE.assign(debug_file_handle);		
	}


	/**
	 * Cleared by lock_init_private and set nowhere else, so the session user is read once per rtl
	 * instance.
	 */
	private boolean need_init_lock = true;

	
	/**
	 * Cleared by debug_init. Each public debug method checks it first, so the defaults exist
	 * before any setting is read.
	 */
	private boolean init_debug = true;

    
   
    @PackageImplFunction(name = "get_debug_info")
    public void get_debug_info( 
        @PackageImplFunctionParam(name = "dlevel", base = "pls_integer", dir = "out")
            ru.fentetec.platform.core.runtime.type.Number dlevel, 
        @PackageImplFunctionParam(name = "buf_size", base = "pls_integer", dir = "out")
            ru.fentetec.platform.core.runtime.type.Number buf_size, 
        @PackageImplFunctionParam(name = "pipe_name", base = "varchar2", dir = "out")
            Varchar2 pipe_name, 
        @PackageImplFunctionParam(name = "pipe_size", base = "pls_integer", dir = "out")
            ru.fentetec.platform.core.runtime.type.Number pipe_size
    ) {
        // Same lazy default setup as get_debug_all, done before the values are copied out.
        if(init_debug)
            debug_init();
      
        dlevel.assign( debug_level );
        buf_size.assign( debug_buffer_size );
        pipe_name.assign(debug_pipe_name);
        pipe_size.assign( debug_pipe_size );
    }

	
	public void get_debug_file( Varchar2 file_name, ru.fentetec.platform.core.runtime.type.Number file_handle) {
		if( init_debug )
			debug_init();
		file_name.assign(debug_file_name);
		file_handle.assign( debug_file_handle );
	}


	
	@PackageImplFunction(name = "debug")
    public void debug( 
        @PackageImplFunctionParam(name = "msg", base = "varchar2", dir = "in", def = "")
            Varchar2 msg, 
        @PackageImplFunctionParam(name = "dlevel", base = "pls_integer", dir="in", def="1")
            ru.fentetec.platform.core.runtime.type.Number dlevel, 
        @PackageImplFunctionParam(name = "p_put_time", base = "boolean", dir="in", def="false")
            ru.fentetec.platform.core.runtime.type.Boolean p_put_time, 
        @PackageImplFunctionParam(name = "p_dir", base = "varchar2", dir="in", def="null")
            Varchar2 p_dir, 
        @PackageImplFunctionParam(name = "p_code", base = "varchar2", dir="in", def="null")
            Varchar2 p_code) 
    {
		if( init_debug )
			debug_init();

		// A message passes when dlevel ≤ |debug_level|. With debug_level -3, levels 1 to 3 are
		// written and level 4 is dropped; with level 0, only messages of level 0 or below pass.
		if( dlevel.le( Math.abs(debug_level) ).booleanValue() ) {
			
            // p_dir may list several outputs. Up to ten letters are kept, upper-cased; a null
            // p_dir uses debug_dir. For example, "bf" writes to both buffer and file.
            String v_dir = standard.nvl( p_dir.substr( 1, 10 ).upper().getValue(), debug_dir );
			Varchar2 v_msg = Null.toVarchar2();
			ru.fentetec.platform.core.runtime.type.Number idx = Null.toNumber();
			
			if( p_put_time.booleanValue() ) {
			
				// take the caller from the second line of the call stack and prefix the message with time and caller
				v_msg.assign(StackUtils.format_call_stack());
				idx = v_msg.instr( "\n", 1, 2 );
				
				if( idx.gt( 0 ).booleanValue() ) {
					// i is the first character after the first newline and idx is the second
					// newline, so substr(i, idx - i) is the caller line without its line break.
					int i = v_msg.instr( "\n" ).getIntValue()+1;
					v_msg.assign(v_msg.substr( i, idx.subtract( i ).getIntValue() ));
					// Moves the part before the first space to the end: a line "A B" has its space
					// at 2 and becomes "B:A".
					i = v_msg.instr( " " ).getIntValue();
					v_msg.assign(v_msg.substr( i+1 )
					        .concat( ":" )
					        .concat( v_msg.substr( 1, i-1 ) ));
				} else
				    v_msg.assign( (String)null);
				
				// The final text is "HH24:MI:SS - caller - msg". If the stack had fewer than two
				// lines, the caller part is empty.
				v_msg.assign( getdate()
				        .to_char( "HH24:MI:SS - " )
				        .concat( v_msg )
				        .concat( " - " )
				        .concat( msg ));
			} else
				v_msg.assign(msg);

            // Each letter is tested on its own, so one call can reach buffer, log, pipe and file
            // together.
            if( v_dir.indexOf("B") >= 0 )
                Packages.stdio().put_buf(v_msg, ru.fentetec.platform.core.runtime.type.Boolean.TRUE,
                        ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
            // Log output goes to write_log with topic D and the caller's p_code, with
            // inAutonomousTransaction false. write_log drops it when the DAO is read-only.
            if( v_dir.indexOf("L") >= 0 )
                rtl.write_log(new Varchar2("D"), v_msg, Null.toNumber(), p_code);
            // Pipe output uses the pipe name and size set by debug_init or set_debug_pipe.
            if( v_dir.indexOf("P") >= 0 )
                stdio.put_pipe(v_msg, debug_pipe_name, Null.toNumber(), debug_pipe_size,
                        ru.fentetec.platform.core.runtime.type.Boolean.TRUE, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
            
            // The file is opened lazily: a null handle makes set_debugfile reopen the current name
            // in append mode before writing.
            if( v_dir.indexOf("F") >= 0 ) try {
                if( debug_file_handle.isNull_booleanValue() )
                    idx = set_debugfile((String)null, true );
                // Only a positive handle is written to. A handle of 0 or below, left by an earlier
                // failure, blocks file output until set_debug_file or set_debug_all resets it.
                if( debug_file_handle.gt( 0 ).booleanValue() ) {
                    idx = Packages.stdio().write_str(debug_file_handle, v_msg, Null.toNumber(), stdio.WINTEXT);
                    if( idx.gt( 0 ).booleanValue() )
                        idx = Packages.stdio().f_flush( debug_file_handle );
                }
                // A negative stdio result from the write or the flush replaces the handle, which
                // stops later file writes.
                if( idx.lt( 0 ).booleanValue() )
                    debug_file_handle.assign(idx);
            } catch(ApplicationErrorException e) {
                // On ApplicationErrorException the handle is set to 0 before the error is
                // rethrown, so later calls skip the file.
                debug_file_handle.assign( 0 );
                throw e;
            }
        } 
        
    }


	
	public void debug( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time, Varchar2 p_dir ) {
		debug( msg, dlevel, p_put_time, p_dir, Null.toVarchar2() );
	}


	public void debug( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time ) {
		debug( msg, dlevel, p_put_time, Null.toVarchar2(), Null.toVarchar2() );
	}

	
	public void debug( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toVarchar2(), Null.toVarchar2() );
	}

	
	public void debug( Varchar2 msg ) {
		debug( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE,
		        Null.toVarchar2(), Null.toVarchar2() );
	}

	

	@PackageImplFunction(name = "debug_pipe")
    public void debug_pipe(
        @PackageImplFunctionParam(name = "msg", base = "varchar2", dir = "in")
            Varchar2 msg, 
        @PackageImplFunctionParam(name = "dlevel", base = "pls_integer", dir = "in", def = "1")
            ru.fentetec.platform.core.runtime.type.Number dlevel, 
        @PackageImplFunctionParam(name = "p_put_time", base = "boolean", dir = "in", def = "false")
            ru.fentetec.platform.core.runtime.type.Boolean p_put_time)
    {
		// Forces pipe output whatever debug_dir holds, with the same level filter and time prefix
		// as debug.
		debug( msg, dlevel, p_put_time, debug2pipe );
	}

	
	
	public void debug_pipe( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug_pipe( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}


	public void debug_pipe( Varchar2 msg ) {
		debug_pipe( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}


	
	public void debug_file( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time ) {
		// Forces file output; the file is opened on first use, as in debug.
		debug( msg, dlevel, p_put_time, debug2file );
	}


	public void debug_file( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug_file( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}


	public void debug_file( Varchar2 msg ) {
		debug_file( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}


	
	@PackageImplFunction(name = "debug_log")
    public void debug_log(
        @PackageImplFunctionParam(name = "msg", base = "varchar2", dir = "in")
            Varchar2 msg, 
        @PackageImplFunctionParam(name = "dlevel", base = "number", dir = "def")
            ru.fentetec.platform.core.runtime.type.Number dlevel, 
        @PackageImplFunctionParam(name = "p_put_time", base = "boolean", dir = "def")
            ru.fentetec.platform.core.runtime.type.Boolean p_put_time, 
        @PackageImplFunctionParam(name = "p_code", base = "varchar2", dir = "def")
            Varchar2 p_code) 
    {
		// Forces log output; p_code becomes the code of the diary entry.
		debug( msg, dlevel, p_put_time, debug2log, p_code );
	}


	
	public void debug_log( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time ) {
		debug_log( msg, dlevel, p_put_time, Null.toVarchar2() );
	}


	public void debug_log( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug_log( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toVarchar2() );
	}


	public void debug_log( Varchar2 msg ) {
		debug_log( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE,
		        Null.toVarchar2() );
	}

	

	public void debug_buf( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time ) {
		// Forces buffer output regardless of debug_dir.
		debug( msg, dlevel, p_put_time, debug2buf );
	}


	public void debug_buf( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug_buf( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}


	public void debug_buf( Varchar2 msg ) {
		debug_buf( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}


	
	public Varchar2 get_debug_text( Varchar2 ddir, ru.fentetec.platform.core.runtime.type.Boolean p_clear ) {
		Varchar2 g_text = Null.toVarchar2();
        ru.fentetec.platform.core.runtime.type.Number pos;
        String v_dir = ddir.getValue();
        
		// Text left in debug_buf by a read that failed earlier is returned first. This check runs
		// before debug_init and before debug_err is cleared.
		if( debug_err )
			g_text.assign( debug_buf.concat(lf$) );
		if( init_debug )
			debug_init();
		debug_err = false;
		
		// Only the first letter counts, upper-cased, so "pipe" becomes P. A null or empty ddir
		// uses debug_dir.
		if(v_dir != null && v_dir.length()>0 )
			v_dir=v_dir.substring(0,1).toUpperCase();
		v_dir = standard.nvl( v_dir, debug_dir );
		
		try {
			// B reads the stdio buffer; L asks the Service's get_diary_rtl with the current user
			// id; P reads the debug pipe with a 0 argument; F re-reads the text this instance
			// appended to its file.
			if( v_dir.equals("B") )
				g_text.assign(Packages.stdio().get_buf_text());
			else if( v_dir.equals("L") )
				ServiceHolder.INSTANCE.get_diary_rtl(g_text, cur_user_ID().getIntValue());
			else if( v_dir.equals("P") )
				g_text.assign(stdio.get_pipe_text(debug_pipe_name, new ru.fentetec.platform.core.runtime.type.Number( 0 )));
			else if( v_dir.equals("F") ) try {
				if( debug_file_handle.gt( 0 ).booleanValue() ) {
					// Seeks to debug_file_pos from origin 0. If the resulting position is below
					// debug_file_start, the start moves back to it.
					pos = Packages.stdio().f_seek(debug_file_handle, debug_file_pos, new ru.fentetec.platform.core.runtime.type.Number( 0 ));
					if( pos.ge( 0 ).booleanValue() ) {
						if( pos.lt( debug_file_start ).booleanValue() )
							debug_file_start = pos.getIntValue();
						debug_file_pos.assign( pos );
						// Each read_str call fills debug_buf. A result of 0 or less ends the loop;
						// each positive result is added to debug_file_pos, and the line plus lf$
						// is appended to the output.
						while( (pos = Packages.stdio().read_str(debug_file_handle, debug_buf, stdio.WINTEXT )).le( 0 ).booleanValue() == false ) {
						    debug_file_pos.assign( debug_file_pos.add(pos) );
							g_text.assign(g_text.concat(debug_buf).concat(lf$));
						}
					}
				
					// A negative result marks the handle as failed. Otherwise the position goes
					// back to debug_file_start, so a later call returns the same text again plus
					// anything written since.
					if( pos.lt( 0 ).booleanValue() )
						debug_file_handle.assign( pos );
					else
						debug_file_pos.assign( debug_file_start );
				}
			} catch(ApplicationErrorException e) {
				debug_file_handle.assign( 0 );
				throw e;
			}
				
			// Cleared only when reading finished without ValueErrorException. After such an error,
			// debug_err keeps the partial buffer for the next call.
			debug_buf.assign( Null.toVarchar2() );
			
		} catch(ValueErrorException e) {
			debug_err = true;
		}
		
		return( g_text );
	}

	
	
	public Varchar2 get_debug_text( Varchar2 ddir ) {
		// Both shorter forms pass p_clear TRUE; the no-argument form also uses debug2buf as the
		// direction.
		return get_debug_text( ddir, ru.fentetec.platform.core.runtime.type.Boolean.TRUE );
	}



	public Varchar2 get_debug_text() {
		return get_debug_text( debug2buf, ru.fentetec.platform.core.runtime.type.Boolean.TRUE );
	}

	
	
	public static void write_log( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            Varchar2 p_code, Varchar2 p_user, ru.fentetec.platform.core.runtime.type.Number p_audsid ) {
        // Passes inAutonomousTransaction false; writelog makes the same call with true.
        write_log(p_topic, p_text, p_id, p_code, p_user, p_audsid, false);
	}

	
	public static void write_log( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            Varchar2 p_code, Varchar2 p_user ) {
		// Missing trailing arguments are passed as Java null, and the private write_log turns each
		// into a platform null.
		write_log( p_topic, p_text, p_id, p_code, p_user, null );
	}

	
	
	public static void write_log( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
	        Varchar2 p_code ) {
		write_log( p_topic, p_text, p_id, p_code, null, null );
	}


	
	public static void write_log( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id ) {
		write_log( p_topic, p_text, p_id, null, null, null );
	}


	
	public static void write_log( Varchar2 p_topic, Varchar2 p_text ) {
		write_log( p_topic, p_text, null, null, null, null );
	}


    public static void write_log( String p_topic, String p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            String p_code ) {
        // String arguments are wrapped as Varchar2, so a null string becomes a null Varchar2.
        write_log(new Varchar2(p_topic), new Varchar2(p_text), p_id, new Varchar2(p_code), null, null);
    }


    public static void writelog(Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            Varchar2 p_code, Varchar2 p_user, ru.fentetec.platform.core.runtime.type.Number p_audsid ) {
        // Same entry as write_log, sent with inAutonomousTransaction true.
        write_log(p_topic, p_text, p_id, p_code, p_user, p_audsid, true);
    }


	
	public static void writelog( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
	        Varchar2 p_code, Varchar2 p_user ) {
		writelog( p_topic, p_text, p_id, p_code, p_user, Null.toNumber() );
	}

	
	
	public static void writelog( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
	        Varchar2 p_code ) {
		writelog( p_topic, p_text, p_id, p_code, Null.toVarchar2(), Null.toNumber() );
	}



	public static void writelog( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id ) {
		writelog( p_topic, p_text, p_id, Null.toVarchar2(), Null.toVarchar2(), Null.toNumber() );
	}



	public static void writelog( Varchar2 p_topic, Varchar2 p_text ) {
		writelog( p_topic, p_text, Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(), Null.toNumber() );
	}


    private static void write_log(Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            Varchar2 p_code, Varchar2 p_user, ru.fentetec.platform.core.runtime.type.Number p_audsid,
            boolean inAutonomousTransaction
    ){
        if(p_topic==null)p_topic = Null.toVarchar2();
        if(p_text==null) p_text = Null.toVarchar2();
        if(p_id==null) p_id = Null.toNumber();
        if(p_code==null) p_code = Null.toVarchar2();
        if(p_user==null) p_user = Null.toVarchar2();
        if(p_audsid==null) p_audsid = Null.toNumber();
        // The read-only check comes after null replacement and before AUDIT_SERVICE is read, so a
        // read-only call neither writes an entry nor reaches the audit service.
        if(OperationContext.get().getDAO().isReadOnly()) {
            return;
        }
        // Platform values are unwrapped with getValue, so nulls reach the audit service as Java
        // nulls.
        ServiceHolder.AUDIT_SERVICE.writeLog(p_topic.getValue(), p_text.getValue(), p_id.getValue(), p_code.getValue(),
                p_user.getValue(), p_audsid.getValue(), inAutonomousTransaction);
    }

    
    public static long getDiaryIdSequenceNextValue(){
        return ServiceHolder.AUDIT_SERVICE.getDiaryIdSequenceNextValue();
    }

    
    public static void log_param(ru.fentetec.platform.core.runtime.type.Number p_id, Varchar2 p_qual, Varchar2 p_text,
            Varchar2 p_base){
        // Only p_base may be Java null; p_id, p_qual and p_text are unwrapped directly.
        if(p_base==null)p_base=Null.toVarchar2();
        ServiceHolder.AUDIT_SERVICE.log_param(p_id.getValue(), p_qual.getValue(), p_text.getValue(), p_base.getValue());
    }

    
    public static void log_param(ru.fentetec.platform.core.runtime.type.Number p_id, Varchar2 p_qual, Varchar2 p_text){
        log_param(p_id, p_qual, p_text, null);
    }

	
    
    public void log_vals(Varchar2 p_obj_id, Varchar2 p_qual, Varchar2 p_base, Varchar2 p_value, Varchar2 p_class_id){
        if(p_base==null)p_base=Null.toVarchar2();
        if(p_value==null)p_value=Null.toVarchar2();
        if(p_class_id==null)p_class_id=Null.toVarchar2();
        if(need_init_lock)
            lock_init_private();
        // The user column is sent as the ORA user, a dot and the OS user, e.g. "A.B" for user name
        // A and OS user B. It is sent next to the session-based user id.
        ServiceHolder.AUDIT_SERVICE.log_vals(p_obj_id.getValue(), p_qual.getValue(), p_base.getValue(),
                p_value.getValue(), cur_user_ID().getValue(), 
                cur_user_ORA_USER().concat(".").concat(cur_user_OS_USER()).getValue(), 
                p_class_id.getValue());
    }

    
    public void log_vals(Varchar2 p_obj_id, Varchar2 p_qual, Varchar2 p_base, Varchar2 p_value){
        log_vals(p_obj_id, p_qual, p_base, p_value, null);
    }

    
    public void log_vals(Varchar2 p_obj_id, Varchar2 p_qual, Varchar2 p_base){
        log_vals(p_obj_id, p_qual, p_base, null, null);
    }

    
    public void log_vals(Varchar2 p_obj_id, Varchar2 p_qual){
        log_vals(p_obj_id, p_qual, null, null, null);
    }



    public void log_state(Varchar2 p_obj_id, Varchar2 p_state, Varchar2 p_class_id){
        if(p_class_id==null)p_class_id=Null.toVarchar2();
        if(need_init_lock)
            lock_init_private();
        // Same user encoding as log_vals. change_state calls this when log triggers are disabled
        // and the class logs states.
        ServiceHolder.AUDIT_SERVICE.log_state(p_obj_id.getValue(), p_state.getValue(), cur_user_ID().getValue(), 
                cur_user_ORA_USER().concat(".").concat(cur_user_OS_USER()).getValue(), 
                p_class_id.getValue());
    }

    
    public void log_state(Varchar2 p_obj_id, Varchar2 p_state){
        log_state(p_obj_id, p_state, null);
    }




    @Deprecated
    public static void log_colls(Varchar2 p_obj_id, ru.fentetec.platform.core.runtime.type.Number p_collection,
            Varchar2 p_class_id, Varchar2 p_parent) {
        throw new RuntimeException("Метод не реализован.");
    }

    
    public static void log_colls(Varchar2 p_obj_id, ru.fentetec.platform.core.runtime.type.Number p_collection,
            Varchar2 p_class_id){
        log_colls(p_obj_id, p_collection, p_class_id, Null.toVarchar2());
    }

    
    public static void log_colls(Varchar2 p_obj_id, ru.fentetec.platform.core.runtime.type.Number p_collection){
        log_colls(p_obj_id, p_collection, Null.toVarchar2(), Null.toVarchar2());
    }



  // Набор методов для работы с объектами

  public static Varchar2 get_class(Varchar2 p_object_id, Varchar2 p_class, Varchar2 p_info) {
    // Проверка содержимого идентификатора объекта
    Varchar2 v_class = new Varchar2();
    // An id of the form CLASS:ID carries its class: "ACC:123" gives class ACC and rewrites
    // p_object_id in place to "123". Callers that must keep their own value pass a copy.
    Number i = p_object_id.instr(":");
    // The colon must be at position 2 or later; an id that starts with a colon, or has none, is
    // kept whole.
    if (i.gt(1).booleanValue()) {
      v_class.assign(p_object_id.substr(1, i.getIntValue() - 1));
      p_object_id.assign(p_object_id.substr(i.getIntValue() + 1));
    } else {
      // Without a prefix the class is p_class, or OBJECT when that is null.
      v_class.assign(standard.nvl(p_class.getValue(), "OBJECT"));
      // For class OBJECT the class is looked up by id. A null id skips the lookup, and such a call
      // returns OBJECT.
      if (v_class.eq("OBJECT").booleanValue() && !p_object_id.isNull_booleanValue()) {
        try {
          // rtlobj finds the stored class. When that class is METACLASS, the id itself is returned
          // as the class name.
          v_class.assign(rtlobj.get_class(p_object_id));
          if (!v_class.eq("METACLASS").booleanValue())
            return v_class;
          else
            return new Varchar2(p_object_id);
        } catch (NoDataFoundException e) {
          // A missing object yields null when p_info is null. Otherwise OBJECT_NOT_FOUND is
          // reported with p_info as the calling context.
          if (p_info.isNull_booleanValue())
            return Null.toVarchar2();
          Packages.message().error("EXEC", "OBJECT_NOT_FOUND", ns(p_object_id), p_info.getValue(), e);
        }
      }
    }

    // Проверка содержимого класса объекта
    if (p_info.isNull_booleanValue() && !v_class.eq("OBJECT").booleanValue() && !v_class.eq("METACLASS").booleanValue()) {
      // Refinement to a subclass runs only for a null p_info and a concrete class. A class with no
      // children is returned at once, without loading the object.
      MetaClass metaClass = MetamodelDataAccess.getInstance().getClassById(v_class.getValue());
      if (metaClass != null && (metaClass.getChildrenClasses() == null || metaClass.getChildrenClasses().isEmpty())) {
        // Для классов, не имеющих потомков, возвращаем имя сложнокомпонентного класса
        return v_class;
      }
      // Otherwise the object is loaded under the given class and its own class id wins, so a
      // parent class resolves to the instance's subclass. A missing object gives null, and any
      // other failure is wrapped in CoreRuntimeException.
      try {
        // Определяем реальный класс по идентификатору объекта
        v_class.assign(BaseInstance.class.cast(valmgr.getObject(p_object_id, v_class)).getClassId());
      } catch (BusinessObjectNotFoundException e) {
        // Если объект не найден, возвращаем null
        return Null.toVarchar2();
      }
      catch (Exception e) {
        throw new CoreRuntimeException(e);
      }
    }

    return v_class;
  }


  public static Varchar2 get_class(Varchar2 p_object_id, Varchar2 p_class) {
    // A null p_info keeps get_class quiet: a missing object yields null instead of an error.
    return get_class(p_object_id, p_class, Null.toVarchar2());
  }


  public static Varchar2 get_class(Varchar2 p_object_id) {
    return get_class(p_object_id, Null.toVarchar2(), Null.toVarchar2());
  }


  public static object_rec get_object(Varchar2 p_object_id, Varchar2 p_info, Boolean p_lock, Varchar2 p_class) {
    object_rec v_object = new object_rec();
    // A null id returns an empty record without any lookup.
    if (p_object_id.isNull_booleanValue()) return v_object;
    // Определяем класс объекта
    v_object.id.assign(p_object_id);
    // get_class receives v_object.id itself, so any CLASS: prefix is stripped from the stored id.
    // The non-null context GET_OBJECT makes a missing id an error and skips subclass refinement.
    Varchar2 v_class = get_class(v_object.id, p_class, new Varchar2("GET_OBJECT"));
    // Пробуем позиционироваться на объекте
    Object obj = valmgr.getObject(v_object.id, v_class);

    // Numeric and string-id instances expose the same getters. Any other result is reported as
    // OBJECT_NOT_FOUND with code -20999 and the caller's p_class.
    if (obj instanceof Instance) {
      Instance inst = (Instance)obj;
      v_object.class_id.assign(inst.getClassId());
      v_object.state_id.assign(inst.getStateId());
      v_object.collection_id.assign(inst.getCollectionId());
    } else if (obj instanceof InstanceWithStringId) {
      InstanceWithStringId inst = (InstanceWithStringId)obj;
      v_object.class_id.assign(inst.getClassId());
      v_object.state_id.assign(inst.getStateId());
      v_object.collection_id.assign(inst.getCollectionId());
    } else {
      // Иначе отключеный id
      Packages.message().err(-20999,"CLS","OBJECT_NOT_FOUND", p_object_id.getValue(), p_class.getValue());
    }

    return v_object;
  }


  public static object_rec get_object(Varchar2 p_object_id, Varchar2 p_info, Boolean p_lock) {
    return get_object(p_object_id, p_info, p_lock, Null.toVarchar2());
  }


  public static object_rec get_object(Varchar2 p_object_id, Varchar2 p_info) {
    return get_object(p_object_id, p_info, Boolean.FALSE, Null.toVarchar2());
  }


  public static object_rec get_object(Varchar2 p_object_id) {
    return get_object(p_object_id, Null.toVarchar2(), Boolean.FALSE, Null.toVarchar2());
  }


  public static void lock_object(Varchar2 p_object_id, Varchar2 p_info, Varchar2 p_class, Number p_wait) {
    if (p_info == null) p_info = Null.toVarchar2();
    if (p_class == null) p_class = Null.toVarchar2();
    if (p_wait == null) p_wait = Null.toNumber();
    Varchar2 v_object_id = Null.toVarchar2();
    Varchar2 v_class = Null.toVarchar2();
    // A null or null-valued id does nothing.
    if (p_object_id != null && !p_object_id.isNull_booleanValue()) {
      v_object_id.assign(p_object_id);
      // The LOCK_OBJECT context makes get_class report an unknown id instead of returning null;
      // the id copy loses any CLASS: prefix.
      v_class.assign(get_class(v_object_id, p_class, new Varchar2("LOCK_OBJECT")));
      // Пробуем позиционировать на объекте и наложить блокировку
        BaseObject obj = (BaseObject) valmgr.getObject(v_object_id, v_class);
        // Uses UPGRADE_NOWAIT; lock_object_wait differs only in using UPGRADE.
        obj.lock$(LockMode.UPGRADE_NOWAIT);
    }
  }


  public static void lock_object(Varchar2 p_object_id, Varchar2 p_info, Varchar2 p_class) {
    lock_object(p_object_id, p_info, p_class, null);
  }


  public static void lock_object(Varchar2 p_object_id, Varchar2 p_info) {
    lock_object(p_object_id, p_info, null, null);
  }


  public static void lock_object(Varchar2 p_object_id) {
    lock_object(p_object_id, null, null, null);
  }


  public static void lock_object_wait(Varchar2 p_object_id, Varchar2 p_info, Varchar2 p_class, Number p_wait) {
    if (p_info == null) p_info = Null.toVarchar2();
    if (p_class == null) p_class = Null.toVarchar2();
    if (p_wait == null) p_wait = Null.toNumber();
    Varchar2 v_object_id = Null.toVarchar2();
    Varchar2 v_class = Null.toVarchar2();
    if (p_object_id != null && !p_object_id.isNull_booleanValue()) {
      v_object_id.assign(p_object_id);
      v_class.assign(get_class(v_object_id, p_class, new Varchar2("LOCK_OBJECT_WAIT")));
      // Пробуем позиционировать на объекте и наложить блокировку
        BaseObject obj = (BaseObject) valmgr.getObject(v_object_id, v_class);
        // Uses UPGRADE, the waiting counterpart of lock_object's UPGRADE_NOWAIT.
        obj.lock$(LockMode.UPGRADE);
    }
  }


  public static void lock_object_wait(Varchar2 p_object_id, Varchar2 p_info, Varchar2 p_class) {
    lock_object_wait(p_object_id, p_info, p_class, null);
  }


  public static void lock_object_wait(Varchar2 p_object_id, Varchar2 p_info) {
    lock_object_wait(p_object_id, p_info, null, null);

  }


  public static void lock_object_wait(Varchar2 p_object_id) {
    lock_object_wait(p_object_id, null, null, null);
  }


  // Set the time to wait before retrying a failed attempt to obtain a lock
  public static void lock_params(Number p_retry, Number p_delay) {
    ServiceHolder.INSTANCE.lock_params(p_retry, p_delay);
  }


  @Deprecated
  public static void lock_params1(Number p_active, Number p_size) {
    throw new RuntimeException("Метод не реализован.");
  }


  // Display run-time library information
  @Deprecated
  public static void rtl_info(Number p_ulist, Number p_llist, Number p_refresh, Varchar2 p_lbc, Varchar2 p_lks,
                       ru.fentetec.platform.core.packages.constant.NumberTable p_list) {
    throw new RuntimeException("Метод не реализован.");
  }



  // Randomize
  @Deprecated
  public static void randomize() {
    // Ничего не делаем, в Java автоматически
  }



  // Random number to p_base
  public static Number random(Number p_base) {
    if (p_base.isNull_booleanValue()) return Null.toNumber();
    // Returns a value from 0 to p_base - 1, using a new Random on each call. A base of 0 or below
    // makes nextInt throw IllegalArgumentException.
    return new Number(new Random().nextInt(p_base.getIntValue()));
  }


  public static Number random() {
    // With base 1, nextInt can only return 0, so this form always yields 0.
    return random(new Number(1));
  }


  // Whether 'OK'
  @PackageImplFunction(name = "char_bool", resbase = "boolean")
  public static Boolean char_bool(@PackageImplFunctionParam(name = "p_ok", dir = "in", base = "varchar2") Varchar2 p_ok) {
    return TypeUtils.char_bool(p_ok);
  }


  // 'OK' if 'True'
  @PackageImplFunction(name = "bool_char", resbase = "varchar2")
  public static Varchar2 bool_char(@PackageImplFunctionParam(name = "ok", dir = "in", base = "boolean") Boolean ok,
    @PackageImplFunctionParam(name = "p_true", dir = "in", base = "varchar2", def = "'1'") Varchar2 p_true,
    @PackageImplFunctionParam(name = "p_false", dir = "in", base = "varchar2", def = "'0'") Varchar2 p_false,
    @PackageImplFunctionParam(name = "p_null", dir = "in", base = "varchar2", def = "null") Varchar2 p_null) {
    // Java nulls get '1', '0' and null, matching the declared defaults; TypeUtils.bool_char
    // chooses among the three according to ok.
    Varchar2 v_true = new Varchar2((p_true == null) ? new Varchar2("1") : p_true);
    Varchar2 v_false = new Varchar2((p_false == null) ? new Varchar2("0") : p_false);
    Varchar2 v_null = new Varchar2((p_null == null) ? Null.toVarchar2() : p_null);
    return TypeUtils.bool_char(ok, v_true, v_false, v_null);
  }


  public static Varchar2 bool_char(Boolean ok, Varchar2 p_true, Varchar2 p_false) {
    return TypeUtils.bool_char(ok, p_true, p_false, Null.toVarchar2());
  }


  public static Varchar2 bool_char(Boolean ok, Varchar2 p_true) {
    // The two-argument form uses constant.no for false. The one-argument form uses constant.yes
    // and constant.no, not the '1' and '0' of the annotated form.
    return TypeUtils.bool_char(ok, p_true, ru.fentetec.platform.core.packages.constant.no, Null.toVarchar2());
  }


  public static Varchar2 bool_char(Boolean ok) {
    return TypeUtils.bool_char(ok, ru.fentetec.platform.core.packages.constant.yes, ru.fentetec.platform.core.packages.constant.no, Null.toVarchar2());
  }


  @PackageImplFunction(name = "bool_num", resbase = "number")
  public static Number bool_num(@PackageImplFunctionParam(name = "ok", dir = "in", base = "boolean") Boolean ok,
                           @PackageImplFunctionParam(name = "p_true", dir = "in", base = "number", def = "1") Number p_true,
                           @PackageImplFunctionParam(name = "p_false", dir = "in", base = "number", def = "0") Number p_false,
                           @PackageImplFunctionParam(name = "p_null", dir = "in", base = "number", def = "null") Number p_null) {
    // A null ok returns p_null. bool_num(TRUE) gives 1 and bool_num(FALSE) gives 0.
    if (ok.isNull_booleanValue()) return p_null;
    if (ok.booleanValue()) return p_true;
    return p_false;
  }


  public static Number bool_num(Boolean ok, Number p_true, Number p_false) {
    return bool_num(ok, p_true, p_false, Null.toNumber());
  }


  public static Number bool_num(Boolean ok, Number p_true) {
    return bool_num(ok, p_true, new Number(0), Null.toNumber());
  }


  public static Number bool_num(Boolean ok) {
    return bool_num(ok, new Number(1), new Number(0), Null.toNumber());
  }


  public static Number bool_num(Boolean ok, Ref p_true, Number p_false) {
    // The Ref overloads pass the references' numeric ids as the true and false values.
    return bool_num(ok, p_true.getId(), p_false, Null.toNumber());
  }


  public static Number bool_num(Boolean ok, Number p_true, Ref p_false) {
    return bool_num(ok, p_true, p_false.getId(), Null.toNumber());
  }


  public static Number bool_num(Boolean ok, Ref p_true, Ref p_false) {
    return bool_num(ok, p_true.getId(), p_false.getId(), Null.toNumber());
  }


  // return name of entity class by name of particular class
  @PackageImplFunction(name = "class_entity", resbase = "varchar2")
  public static Varchar2 class_entity(@PackageImplFunctionParam(name = "p_class_id", dir = "in", base = "varchar2") Varchar2 p_class_id) {
    return Packages.lib().class_entity(p_class_id);
  }


  // return parent class by name of child class
  public static Varchar2 class_parent(Varchar2 p_class_id) {
    Varchar2 v_class = Packages.lib().class_parent(p_class_id);
    // OBJECT is the root class, so a class directly under it reports a null parent.
    if (v_class.eq("OBJECT").booleanValue()) return Null.toVarchar2();
    else return v_class;
  }


  // Get collection object
  @PackageImplFunction(name = "get_parent", rescase = "DBO", resbase = "object")
  public static object_rec get_parent(@PackageImplFunctionParam(name = "p_collect", dir = "in", selfcase = "DBO", base = "COLLECTION") Number p_collect,
                                      @PackageImplFunctionParam(name = "p_class", dir = "def", base = "varchar2", def = "null") Varchar2 p_class) {
    // The annotated form reads only actual rows, through ArchiveCondition.ACTUAL.
    return get_parent(p_collect, p_class, ArchiveCondition.ACTUAL);
  }


  public static object_rec get_parent(Number p_collect, Varchar2 p_class, ArchiveCondition archiveCondition) {
    Varchar2 v_object = new Varchar2();
    Varchar2 v_class = new Varchar2();
    object_rec v_obj = new object_rec();

    // With a class, the lookup goes through class_mgr with archiveCondition. Without one, rtlobj
    // fills only id and class, and collection and state stay null.
    if (!(p_class == null || p_class.isNull_booleanValue())) {
      v_obj = class_mgr.get_parent(p_collect, p_class, archiveCondition);
    } else {
      rtlobj.get_parent(p_collect, v_object, v_class);
      v_obj.class_id.assign(v_class);
      v_obj.id.assign(v_object);
    }

    return v_obj;
  }


  public static object_rec get_parent(Number p_collect) {
    return get_parent(p_collect, Null.toVarchar2(), ArchiveCondition.ACTUAL);
  }


  public static object_rec get_parent(Number p_collect, ArchiveCondition archiveCondition) {
    return get_parent(p_collect, Null.toVarchar2(), archiveCondition);
  }


  // Parent collection object by class
  public static Varchar2 collection_parent(Number p_collect, Varchar2 p_class) {
    // Returns a copy of the parent id, using actual rows only.
    return new Varchar2(get_parent(p_collect, p_class).id);
  }


  public static Varchar2 collection_parent(Number p_collect) {
    return collection_parent(p_collect, Null.toVarchar2());
  }


  // Class of collection object
  public static Varchar2 collection_class(Number p_collect, Varchar2 p_class) {
    // Returns the class field of a freshly built record, not a copy.
    return get_parent(p_collect, p_class).class_id;
  }


  public static Varchar2 collection_class(Number p_collect) {
    return collection_class(p_collect, Null.toVarchar2());
  }


  // Object type by parent
  @Deprecated
  public static Varchar2 object_class_parent(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }


  public static Varchar2 object_class_parent(Varchar2 p_object_id) {
    return object_class_parent(p_object_id, Null.toVarchar2());
  }


  // Object type by entity
  @Deprecated
  public static Varchar2 object_class_entity(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }


  public static Varchar2 object_class_entity(Varchar2 p_object_id) {
    return object_class_entity(p_object_id, Null.toVarchar2());
  }


  // Get object class
  @PackageImplFunction(name = "object_class", resbase = "varchar2")
  public static Varchar2 object_class(@PackageImplFunctionParam(name = "p_object_id", dir = "in", selfcase = "ref", base = "object") Varchar2 p_object_id,
  @PackageImplFunctionParam(name = "p_class", dir = "in", base = "varchar2", def = "null") Varchar2 p_class) {
    if (p_object_id.isNull_booleanValue()) {
      return Null.toVarchar2();
    }
    // get_class strips any CLASS: prefix in place, so working on a copy leaves the caller's id as
    // it was. The null context here makes a missing object return null.
    Varchar2 v_object_id = new Varchar2(p_object_id);
    return get_class(v_object_id, p_class);
  }


  public static Varchar2 object_class(Varchar2 p_object_id) {
    return object_class(p_object_id, Null.toVarchar2());
  }


  public static Varchar2 object_class(object_rec object_rec) {
    if (object_rec == null) {
      return new Varchar2();
    }
    // A Java null record gives an empty Varchar2.
    return object_rec.getClassId();
  }


  // Get collection of specified object
  @PackageImplFunction(name = "object_collection", rescase = "dbo", resbase = "collection")
  public static Number object_collection(@PackageImplFunctionParam(name = "p_object_id", dir = "in", selfcase = "ref", base = "object") Varchar2 p_object_id,
                                         @PackageImplFunctionParam(name = "p_class", dir = "def", base = "varchar2", def = "null") Varchar2 p_class) {
    if (p_object_id.isNull_booleanValue()) {
      return Null.toNumber();
    }
    // Goes through get_object, so an unknown id is reported as an error rather than returned as
    // null.
    return get_object(p_object_id, Null.toVarchar2(), Boolean.FALSE, p_class).collection_id;
  }


  public static Number object_collection(Varchar2 p_object_id) {
    return object_collection(p_object_id, Null.toVarchar2());
  }


  public static Number object_collection(Number p_object_id, Varchar2 p_class) {
    if (p_object_id.isNull_booleanValue()) {
      return Null.toNumber();
    }
    // Numeric ids are turned into text before the lookup.
    return get_object(p_object_id.toVarchar2(), Null.toVarchar2(), Boolean.FALSE, p_class).collection_id;
  }


  public static Number object_collection(Number p_object_id) {
    return object_collection(p_object_id, Null.toVarchar2());
  }


  // Get state of specified object
  @Deprecated
  public static Varchar2 object_state(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }


  public static Varchar2 object_state(Varchar2 p_object_id) {
    return object_state(p_object_id, Null.toVarchar2());
  }


  // Parent object by type
  @Deprecated
  public static Varchar2 object_parent(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }


  public static Varchar2 object_parent(Varchar2 p_object_id) {
    return object_parent(p_object_id, Null.toVarchar2());
  }


  // Object class by parent
  @Deprecated
  public static Varchar2 object_parent_class(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }


  public static Varchar2 object_parent_class(Varchar2 p_object_id) {
    return object_parent_class(p_object_id, Null.toVarchar2());
  }


    /**
     * Per-frame success flag at the same index as change_state_stack. init_pass_state_ctx sets it
     * TRUE, change_state_error may overwrite it, and the transition-method stage copies it into
     * RESULT.
     */
    private final ru.fentetec.platform.core.packages.constant.BooleanTable to_change_state = new ru.fentetec.platform.core.packages.constant.BooleanTable();

    /**
     * Frames of nested state changes: a change started while another is in progress pushes the
     * next index.
     */
    private final pass_state_context_tbl_t change_state_stack = new pass_state_context_tbl_t();

    /**
     * Index of the top frame, 0 when the stack is empty. init_pass_state_ctx adds 1 and
     * unwind_change_state_error lowers it.
     */
    private final ru.fentetec.platform.core.runtime.type.Number g_stack_idx = new ru.fentetec.platform.core.runtime.type.Number(0);

    public static final ru.fentetec.platform.core.runtime.type.Number act_chk_valid_sn = new ru.fentetec.platform.core.runtime.type.Number(0);

    /**
     * Loop types for loop_iter: loop_s matches by final state, loop_m by method, loop_sm by both,
     * and loop_null (value 0, declared further down) by neither.
     */
    public static final ru.fentetec.platform.core.runtime.type.Number loop_s = new ru.fentetec.platform.core.runtime.type.Number(1);

    public static final ru.fentetec.platform.core.runtime.type.Number loop_m = new ru.fentetec.platform.core.runtime.type.Number(2);

    public static final ru.fentetec.platform.core.runtime.type.Number loop_sm = new ru.fentetec.platform.core.runtime.type.Number(3);


    /**
     * Заменяет в str все вхождения str1 (без учёта регистра) на str2
     */
    public static Varchar2 safe_replace(Varchar2 str, Varchar2 str1, Varchar2 str2) {
        // pos1 is the 1-based start of the part of str not yet copied.
        ru.fentetec.platform.core.runtime.type.Number pos1 = new ru.fentetec.platform.core.runtime.type.Number(1);
        ru.fentetec.platform.core.runtime.type.Number len = str.length();
        ru.fentetec.platform.core.runtime.type.Number len1 = str1.length();
        Varchar2 ss = Null.toVarchar2();
        try {
            if (!len.isNull_booleanValue() && !len.eq(0).booleanValue()) {
                if (!len1.isNull_booleanValue() && !len1.eq(0).booleanValue()) {
                    // Matching runs on upper-cased copies while pieces are taken from the original
                    // str, so the case of text outside the matches is kept.
                    Varchar2 s = str.upper();
                    Varchar2 s1 = str1.upper();
                    do {
                        ru.fentetec.platform.core.runtime.type.Number pos = s.instr(s1, pos1);
                        // No further match: the remainder is appended and the result returned.
                        if (pos.eq(0).booleanValue()) {
                            ss = ss.concat(str.substr(pos1));
                            return ss;
                        }
                        // A match right at pos1 has nothing before it to copy.
                        if (pos.eq(pos1).booleanValue()) {
                            ss = ss.concat(str2);
                        } else {
                            ss = ss.concat(str.substr(pos1, pos.subtract(pos1))).concat(str2);
                        }
                        // Jumps past the match. Example: str "aXbx", str1 "x", str2 "-". The
                        // matches at 2 and 4 give "a-" and then "a-b-"; pos1 becomes 5, which is
                        // greater than 4, and the loop returns "a-b-".
                        pos1 = pos.add(len1);
                    } while (!pos1.gt(len).booleanValue());
                    return ss;
                }
                // An empty str1 leaves str unchanged, and a copy is returned.
                return new Varchar2(str);
            }
            // A null or empty str gives null.
            return Null.toVarchar2();
        } catch (ValueErrorException e) {
            // A ValueErrorException while building the result returns an unchanged copy of str.
            return new Varchar2(str);
        }
    }


    public static Varchar2 safe_replace(Varchar2 str, Varchar2 str1) {
        // A null str2 removes every match.
        return safe_replace(str, str1, Null.toVarchar2());
    }


    public static Varchar2 safe_replace(Varchar2 str) {
        return safe_replace(str, Null.toVarchar2(), Null.toVarchar2());
    }


    /**
     * Convert Method Short Name to ID
     */
    @Deprecated
    public static void sn2id(Varchar2 p_class_id, Varchar2 p_object_id, Varchar2 p_method_name, Varchar2 p_method_id) {
        Varchar2 v_class_id = new Varchar2(16);
        v_class_id.assign(p_class_id);
        Varchar2 v_sname = new Varchar2(16);
        // The short name is upper-cased into a 16-character buffer before the lookup.
        v_sname.assign(standard.upper(p_method_name));
        // A given object id replaces p_class_id with the object's resolved class.
        if (!p_object_id.isNull_booleanValue()) {
            v_class_id = object_class(p_object_id, p_class_id);
        }
        if (v_class_id.isNull_booleanValue()) {
            Packages.message().error("EXEC", "SN2ID", ns(p_class_id), ns(p_object_id), ns(p_method_name));
        }
        // The Service writes the method id into p_method_id.
        ServiceHolder.INSTANCE.sn2id(v_class_id, v_sname, p_method_id);
    }


    /**
     * Returns TRUE when the step failed and FALSE when the method ran; pass$state reads TRUE as
     * failure. Failure covers a name with no metamodel entry, an error from a check method, and a
     * group denial during a check. An error from a transition method, or a denied group there,
     * unwinds the frame and is reported instead.
     */
    public ru.fentetec.platform.core.runtime.type.Boolean call_check(ChangeObjInfo obj, pass_state_context_t ctx, ru.fentetec.platform.core.runtime.type.Boolean p_check) {
        Varchar2 meth_sn = new Varchar2();
        Varchar2 v_sname = new Varchar2();
        Varchar2 v_class_id = new Varchar2();
        Varchar2 belong_grp = new Varchar2();
        Varchar2 exec_str = new Varchar2();
        ru.fentetec.platform.core.runtime.type.Boolean chk_grp = new ru.fentetec.platform.core.runtime.type.Boolean(true);
        // p_check TRUE runs the check method named in METH_SNAME; FALSE runs the transition method
        // in METHOD.
        if (p_check.booleanValue()) {
            meth_sn.assign(ctx.METH_SNAME);
        } else {
            meth_sn.assign(ctx.METHOD);
        }
        // Local holder for sn2props output; the StringBuilders let one call return three values.
        class c_rowtype {

            public final StringBuilder class_id = new StringBuilder();
            public final StringBuilder belong_group = new StringBuilder();
            public final StringBuilder ext_id = new StringBuilder();
        }
        c_rowtype c = new c_rowtype();
        // A hit gives the owning class, the access group and an ext_id, and clears chk_grp.
        // Without a hit nothing runs, and the step counts as failed.
        if (MetamodelDataAccess.getInstance().sn2props(ctx.CLASS_ID.getValue(), meth_sn.getValue(), c.class_id, c.belong_group, c.ext_id)) {
            v_class_id.assign(c.class_id);
            belong_grp.assign(c.belong_group);
            v_sname.assign(c.ext_id);
            chk_grp.assign(false);
        }
  
        if (chk_grp.booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        // Without ext_id, the given name is used with the class from sn2props. Otherwise ext_id is
        // a method id, and its owner class and short name replace them.
        if (v_sname.isNull_booleanValue()) {
            v_sname.assign(meth_sn);
        } else {
            
            MetaMethod method = MetamodelDataAccess.getInstance().getMethodById(v_sname.getValue());
            v_class_id.assign(method.getOwnerClass().getId());
            v_sname.assign(method.getShortName());
           
        }
        // Used only in the ERROR_TRANSITION message, e.g. CLS.NAME.execute.
        exec_str.assign(v_class_id.concat(".").concat(v_sname).concat(".").concat("execute"));
        // The group check applies only when CHK_ACCESS is set and the group is not null; security
        // must answer "1".
        if (ctx.CHK_ACCESS.booleanValue() && !belong_grp.isNull_booleanValue()) {
            chk_grp.assign(security.check_belonggroup(belong_grp).eq("1"));
        } else {
            chk_grp.assign(true);
        }
        if (chk_grp.booleanValue()) {
            // A savepoint named SP plus the current millisecond count marks the point
            // cache_rollback returns to if the method fails.
            String savePointName = "SP" + System.currentTimeMillis();
            cache_mgr.cache_set_savepoint(savePointName);
            
            try {
                MetaMethod method = MetamodelDataAccess.getInstance().getMethodByShortName(v_sname.getValue(), v_class_id.getValue());
                try {
                    Object[] argValues = null;
                    Method javaMethod = null;
                    Class<? extends ru.fentetec.platform.core.runtime.type.Package> javaClass = MethodUtils.getMethodClass(method);
                    // Looks up a public method named after the escaped short name plus _EXECUTE,
                    // with two parameters. It is called on the package instance from Context, with
                    // the reference and its class id.
                    javaMethod = MethodUtils.getMethodWithParameters(javaClass.getMethods(), MethodUtils.escapeMethodShortName(v_sname.getValue()) + "_EXECUTE", 2);
                    if (javaMethod == null) {
                        throw new CoreRuntimeException("java method not found");
                    }
                    argValues = new Object[] {obj.getRef(), obj.getClassId()};
                    javaMethod.invoke(Context.getPackage(javaClass), argValues);
                } catch (Exception _e) {
                    // Unwraps reflection errors. ApplicationErrorException and
                    // CoreRuntimeException causes are rethrown unchanged; other causes of an
                    // InvocationTargetException are wrapped; an exception with no cause is wrapped
                    // itself.
                    Throwable ex = _e.getCause();
                    if (ex != null && ex instanceof ApplicationErrorException) {
                        throw (ApplicationErrorException) ex;
                    } else if (ex != null && ex instanceof CoreRuntimeException) {
                        throw (CoreRuntimeException) ex;
                    } else if (_e instanceof InvocationTargetException && ex != null) {
                        throw new CoreRuntimeException(ex);
                    } else {
                        throw new CoreRuntimeException(_e);
                    }
                }
            } catch (CoreRuntimeException _e) {
                // Kept in ctx.ERROR so that later messages such as CANT_LEAVE_STATE can attach it
                // as the cause.
                ctx.ERROR = _e;
                Context.pushException(_e);
                try {
                    // The cache is rolled back only if the savepoint still exists in the
                    // transaction.
                    if (TransactionContext.get().existsSavePoint(savePointName)){
                        Context.getPackage(cache_mgr.class).cache_rollback(savePointName);
                    }
                    // A failed check is not fatal: TRUE lets pass$state try the next transition or
                    // report the message for that state.
                    if (p_check.booleanValue()) {
                        return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
                    }
                    MetaClass objClass = MetamodelDataAccess.getInstance().getClassById(obj.getClassId().getValue());
                    // Classes flagged isStaticCallTransition get the original error. For other
                    // classes the frame is unwound and ERROR_TRANSITION is reported, with the
                    // error as the cause.
                    if (objClass != null && objClass.isStaticCallTransition()) {
                        throw _e;
                    }
                    unwind_change_state_error(ctx.STACK_IDX);
                    Packages.message().error_repeat(message().get_text(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("ERROR_TRANSITION"), ctx.METH_SNAME, ctx.OBJ_ID, ctx.CLASS_ID, exec_str, null, null, null, null, null), _e);
                } finally {
                    Context.popException(_e);
                }
            }
        } else {
            // Group denied: a check counts as failed, while a transition method unwinds its frame
            // and reports LOCKED_BELONG_GROUP.
            if (p_check.booleanValue()) {
                return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
            }
            unwind_change_state_error(ctx.STACK_IDX);
            message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("LOCKED_BELONG_GROUP"), belong_grp, null, null, null, null, null, null, null, null);
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }


    public ru.fentetec.platform.core.runtime.type.Number change_state_error_idx() {
        // Returns the live counter object, not a copy.
        return g_stack_idx;
    }


    /**
     * Pops the frame at p_stack_idx and all frames above it, leaving g_stack_idx one below. An
     * index of 1 or less, or null, empties both tables. With frames 1 to 3, unwinding 2 deletes
     * frames 2 and 3 and leaves g_stack_idx at 1.
     */
    public void unwind_change_state_error(ru.fentetec.platform.core.runtime.type.Number _p_stack_idx) {
        ru.fentetec.platform.core.runtime.type.Number p_stack_idx = (_p_stack_idx != null) ? _p_stack_idx : new ru.fentetec.platform.core.runtime.type.Number(0);
        g_stack_idx.assign(standard.nvl(p_stack_idx, new ru.fentetec.platform.core.runtime.type.Number(0)));
        if (g_stack_idx.gt(1).booleanValue()) {
            change_state_stack.delete(g_stack_idx, change_state_stack.last());
            to_change_state.delete(g_stack_idx, to_change_state.last());
            g_stack_idx.assign(g_stack_idx.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
        } else {
            change_state_stack.delete();
            to_change_state.delete();
            g_stack_idx.assign(0);
        }
    }


    public void unwind_change_state_error() {
        unwind_change_state_error(new ru.fentetec.platform.core.runtime.type.Number(0));
    }


    /**
     * Copies the frame at p_stack_idx (the top frame for a null index) into p_status and returns
     * its flag. A missing frame returns a null Boolean and leaves p_status alone.
     */
    public ru.fentetec.platform.core.runtime.type.Boolean change_state_error_status(pass_state_context_t p_status, ru.fentetec.platform.core.runtime.type.Number _p_stack_idx) {
        ru.fentetec.platform.core.runtime.type.Number p_stack_idx = (_p_stack_idx != null) ? _p_stack_idx : new ru.fentetec.platform.core.runtime.type.Number(Null.toNumber());
        ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number();
        idx.assign(standard.nvl(p_stack_idx, g_stack_idx));
        if (to_change_state.exists(idx).booleanValue()) {
            p_status.assign(change_state_stack.get(idx));
            return to_change_state.get(idx);
        }
        return Null.toBoolean();
    }


    public ru.fentetec.platform.core.runtime.type.Boolean change_state_error_status(pass_state_context_t p_status) {
        return change_state_error_status(p_status, Null.toNumber());
    }


    /**
     * Overwrites a frame's to_change_state flag, with null counting as FALSE, but only if the
     * frame exists. Because the flag becomes RESULT after the transition method, setting it FALSE
     * from inside that method makes pass_state return FALSE without an error.
     */
    @PackageImplFunction(name = "change_state_error")
    public void change_state_error(@PackageImplFunctionParam(name = "p_change", dir = "def", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean _p_change,
            @PackageImplFunctionParam(name = "p_stack_idx", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number _p_stack_idx) {
        ru.fentetec.platform.core.runtime.type.Boolean p_change = (_p_change != null) ? _p_change : new ru.fentetec.platform.core.runtime.type.Boolean(false);
        ru.fentetec.platform.core.runtime.type.Number p_stack_idx = (_p_stack_idx != null) ? _p_stack_idx : new ru.fentetec.platform.core.runtime.type.Number(Null.toNumber());
        ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number();
        idx.assign(standard.nvl(p_stack_idx, g_stack_idx));
        if (to_change_state.exists(idx).booleanValue()) {
            to_change_state.get(idx, true).assign(standard.nvl(p_change, ru.fentetec.platform.core.runtime.type.Boolean.FALSE));
        }
    }


    public void change_state_error(ru.fentetec.platform.core.runtime.type.Boolean p_change) {
        change_state_error(p_change, Null.toNumber());
    }


    public void change_state_error() {
        change_state_error(ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber());
    }


    private void init_pass_state_ctx(pass_state_context_t ctx, ChangeObjInfo obj, Varchar2 _p_new_state, 
            Varchar2 _p_method_name,ru.fentetec.platform.core.runtime.type.Boolean _p_access) {
        Varchar2 p_new_state = _p_new_state != null ? _p_new_state : new Varchar2(Null.toVarchar2());
        Varchar2 p_method_name = _p_method_name != null ? _p_method_name : new Varchar2(Null.toVarchar2());
        ru.fentetec.platform.core.runtime.type.Boolean p_access = _p_access != null ? _p_access : new ru.fentetec.platform.core.runtime.type.Boolean(false);
        MetaState state = null;

        // Reads the object's current state from its class. Any failure, including an unknown
        // class, is rethrown as CoreRuntimeException while registered with Context.
        try {
            MetaClass cls = MetamodelDataAccess.getInstance().getClassById(obj.getClassId().getValue());
            state = cls.getStates().get(obj.getStateId().getValue());
        } catch (Exception _ex) {
            CoreRuntimeException e = new CoreRuntimeException(_ex);
            Context.pushException(e);
            try {
                throw e;
            } finally {
                Context.popException(e);
            }
        }
        // The state's validate method becomes the first check; an unknown state id is reported as
        // NO_STATE_INFO.
        if (state != null) {
            ctx.METH_SNAME.assign(state.getValidateMethodShortName());
            ctx.STATE_NAME.assign(state.getName());
        } else {
            CoreRuntimeException e = new CoreRuntimeException(CoreRuntimeException.NO_DATA_FOUND);
            Context.pushException(e);
            try {
                Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("NO_STATE_INFO"), obj.getStateId(), obj.getObjId(), obj.getClassId(), null, null, null, null, null,
                        null, e);
            } finally {
                Context.popException(e);
            }
        }
        // The frame is pushed only after the state is resolved, so a failure above leaves the
        // stack as it was.
        g_stack_idx.assign(g_stack_idx.add(1));
        ctx.OBJ_ID.assign(obj.getObjId());
        ctx.CLASS_ID.assign(obj.getClassId());
        ctx.STATE_ID.assign(obj.getStateId());
        ctx.FSTATE_ID.assign(p_new_state);
        ctx.METHOD.assign(p_method_name);
        ctx.CHK_ACCESS.assign(p_access);
        ctx.ACTIVITY.assign(act_chk_valid_sn);
        // POSITION -1 lets findTransition start from any transition with a position above -1.
        ctx.POSITION.assign(ru.fentetec.platform.core.runtime.type.Number.minus(1));
        ctx.STACK_IDX.assign(g_stack_idx);
        ctx.TRN_ACCESS.assign(true);
        ctx.RESULT.assign(false);
        // Stores a copy of the frame and a TRUE flag at the new index.
        change_state_stack.get(g_stack_idx, true).assign(ctx);
        to_change_state.get(g_stack_idx, true).assign(true);
        // No validate method, so go straight to choosing a transition.
        if (ctx.METH_SNAME.isNull_booleanValue()) {
            pass$state(ctx);
        }
    }


    /**
     * Finds the next transition after ctx.POSITION for the loop type and copies its id, methods
     * and position into ctx. When none fits and TRN_ACCESS is still true, the frame is unwound and
     * a message specific to that loop type is reported.
     */
    private void loop_iter(pass_state_context_t ctx) {
        // Cleared first, so a failed search leaves TRANS_ID null for the checks that follow.
        ctx.TRANS_ID.assign(Null.toVarchar2());
        if (ctx.LOOP_TYPE.eq(loop_sm).booleanValue()) {
            // loop_sm: both the final state and the method must match; METH_SNAME becomes the
            // transition's check method.
            MetaTransition transition = findTransition(ctx.CLASS_ID, ctx.POSITION, ctx.STATE_ID, ctx.FSTATE_ID, ctx.METHOD);
            if (transition != null) {
                ctx.TRANS_ID.assign(transition.getId());
                ctx.METH_SNAME.assign(transition.getCheckMethodShortName());
                ctx.POSITION.assign(transition.getPosition());
            }
            if (ctx.TRANS_ID.isNull_booleanValue() && ctx.TRN_ACCESS.booleanValue()) {
                unwind_change_state_error(ctx.STACK_IDX);
                message msg = Packages.message();
                Packages.lib();
                msg.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CHANGE_STATE_MS"), ctx.OBJ_ID, ctx.STATE_NAME,
                        standard.nvl(lib.state_name(ctx.FSTATE_ID, ctx.CLASS_ID), ctx.FSTATE_ID), standard.nvl(ctx.METHOD, new Varchar2("<NULL>")), null, null, null, null, null, ctx.ERROR);
            }
        } else if (ctx.LOOP_TYPE.eq(loop_s).booleanValue()) {
            // loop_s: the final state must match, and the transition supplies the method to run.
            MetaTransition transition = findTransition(ctx.CLASS_ID, ctx.POSITION, ctx.STATE_ID, ctx.FSTATE_ID, null);
            if (transition != null) {
                ctx.TRANS_ID.assign(transition.getId());
                ctx.METHOD.assign(transition.getTransitionMethodShortName());
                ctx.METH_SNAME.assign(transition.getCheckMethodShortName());
                ctx.POSITION.assign(transition.getPosition());
            }
            if (ctx.TRANS_ID.isNull_booleanValue() && ctx.TRN_ACCESS.booleanValue()) {
                unwind_change_state_error(ctx.STACK_IDX);
                message msg = Packages.message();
                Packages.lib();
                msg.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("AUTO_CHANGE_STATE_S"), ctx.OBJ_ID, ctx.STATE_NAME,
                        standard.nvl(lib.state_name(ctx.FSTATE_ID, ctx.CLASS_ID), ctx.FSTATE_ID), null, null, null, null, null, null, ctx.ERROR);
            }
        } else if (ctx.LOOP_TYPE.eq(loop_m).booleanValue()) {
            // loop_m: the method must match, and the transition supplies the final state.
            MetaTransition transition = findTransition(ctx.CLASS_ID, ctx.POSITION, ctx.STATE_ID, null, ctx.METHOD);
            if (transition != null) {
                ctx.TRANS_ID.assign(transition.getId());
                if (transition.getFinalState() != null) {
                    ctx.FSTATE_ID.assign(transition.getFinalState().getStateId());
                }
                ctx.METH_SNAME.assign(transition.getCheckMethodShortName());
                ctx.POSITION.assign(transition.getPosition());
            }
            if (ctx.TRANS_ID.isNull_booleanValue() && ctx.TRN_ACCESS.booleanValue()) {
                unwind_change_state_error(ctx.STACK_IDX);
                Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CHANGE_STATE_M"), ctx.OBJ_ID, ctx.STATE_NAME,
                        standard.nvl(ctx.METHOD, new Varchar2("<NULL>")), null, null, null, null, null, null, ctx.ERROR);
            }
        } else if (ctx.LOOP_TYPE.eq(loop_null).booleanValue()) {
            // loop_null: any transition from the current state qualifies, and it supplies both the
            // final state and the method.
            MetaTransition transition = findTransition(ctx.CLASS_ID, ctx.POSITION, ctx.STATE_ID, null, null);
            if (transition != null) {
                ctx.TRANS_ID.assign(transition.getId());
                if (transition.getFinalState() != null) {
                    ctx.FSTATE_ID.assign(transition.getFinalState().getStateId());
                }
                ctx.METHOD.assign(transition.getTransitionMethodShortName());
                ctx.METH_SNAME.assign(transition.getCheckMethodShortName());
                ctx.POSITION.assign(transition.getPosition());
            }
            if (ctx.TRANS_ID.isNull_booleanValue() && ctx.TRN_ACCESS.booleanValue()) {
                unwind_change_state_error(ctx.STACK_IDX);
                Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("AUTO_CHANGE_STATE"), ctx.OBJ_ID, ctx.STATE_NAME, null, null, null, null, null, null,
                        null, ctx.ERROR);
            }
        } else {
            Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("ASSERT: ctx.loop_type"), null, null, null, null, null, null, null, null,
                    null, ctx.ERROR);
        }
        // Reached with no transition mainly when TRN_ACCESS was cleared by an access denial, in
        // which case none of the messages above fired. CHANGE_STATE_ACCESS names the user.
        if (ctx.TRANS_ID.isNull_booleanValue()) {
            unwind_change_state_error(ctx.STACK_IDX);
            message msg = Packages.message();
            Packages.lib();
            msg.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CHANGE_STATE_ACCESS"), ctx.OBJ_ID, ctx.STATE_NAME,
                    standard.nvl(lib.state_name(ctx.FSTATE_ID, ctx.CLASS_ID), ctx.FSTATE_ID), usr(), null, null, null, null, null, ctx.ERROR);
        }
    }



	/**
	 * Value 0, read by loop_iter and pass$state above. It equals act_chk_valid_sn, but it is
	 * compared against LOOP_TYPE, not ACTIVITY.
	 */
	@SuppressWarnings("unused")
	public static final ru.fentetec.platform.core.runtime.type.Number loop_null = new ru.fentetec.platform.core.runtime.type.Number(0);


	/**
	 * Among the class's transitions leaving initialStateId, picks the one with the smallest
	 * position greater than position. A Java null finalStateId or method name turns that filter
	 * off. Positions 10, 20 and 30 with position 10 give the transition at 20.
	 */
	private MetaTransition findTransition(Varchar2 classId, ru.fentetec.platform.core.runtime.type.Number position, Varchar2 initialStateId, Varchar2 finalStateId, Varchar2 transitionMethodShortName) {
		MetaTransition transition = null;
		final MetaClass cls = MetamodelDataAccess.getInstance().getClassById(classId.getValue());
		// An unknown class, or a class without transitions, gives null.
		if (cls != null) {
			final List<MetaTransition> transitions = cls.getTransitions();
			if (transitions != null) {
				// A Varchar2 holding a null value still filters: Objects.equals then matches only
				// a transition whose state or method is null.
				transition = transitions.stream()
						.filter(t -> t.getInitialState() != null && t.getInitialState().getStateId().equals(initialStateId.getValue()))
						.filter(t -> t.getPosition() > position.getIntValue())
						.filter(t -> (finalStateId == null) || (t.getFinalState() != null) && Objects.equals(finalStateId.getValue(), t.getFinalState().getStateId()))
						.filter(t -> (transitionMethodShortName == null) || Objects.equals(transitionMethodShortName.getValue(), t.getTransitionMethodShortName()))
						.sorted(Comparator.comparingInt(MetaTransition::getPosition))
						.findFirst()
						.orElse(null);
			}
		}
		return transition;
	}


	/**
	 * Advances one frame until a method must run, then stores the frame and returns, so pass_state
	 * can run the method through call_check and call back. When nothing needs running, the stages
	 * fall through 0, 1, 2 and 3 in one call.
	 */
	public void pass$state(final pass_state_context_t ctx) {
		{
			if (ctx.ACTIVITY.eq(act_chk_valid_sn).booleanValue()) {
				{
					// RESULT TRUE here means the validate method failed, so the object may not
					// leave its state.
					if (ctx.RESULT.booleanValue()) {
						unwind_change_state_error(ctx.STACK_IDX);
						Packages.message()
								.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CANT_LEAVE_STATE"), ctx.OBJ_ID, ctx.STATE_NAME, null, null, null, null, null,
										null, null, ctx.ERROR);
					}
					// The loop type follows the caller's input: neither given gives loop_null,
					// only a final state gives loop_s, only a method gives loop_m, and both give
					// loop_sm.
					if (ctx.METHOD.isNull_booleanValue()) {
						if (ctx.FSTATE_ID.isNull_booleanValue()) {
							ctx.LOOP_TYPE.assign(loop_null);
						} else {
							ctx.LOOP_TYPE.assign(loop_s);
						}
					} else {
						// The literal <NULL> asks for transitions without a method. METHOD keeps
						// its object but gets a null value, so loop_m and loop_sm still filter and
						// match only transitions whose method name is null.
						if (ctx.METHOD.eq("<NULL>").booleanValue()) {
							ctx.METHOD.assign(Null.toVarchar2());
						}
						if (ctx.FSTATE_ID.isNull_booleanValue()) {
							ctx.LOOP_TYPE.assign(loop_m);
						} else {
							ctx.LOOP_TYPE.assign(loop_sm);
						}
					}

					ctx.ACTIVITY.assign(act_call_trn_chk);
					loop_iter(ctx);

					// A transition with a check method hands control back to pass_state to run it.
					if (!ctx.METH_SNAME.isNull_booleanValue()) {
						change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
						return;
					}

					// No check method counts as a passed check.
					ctx.RESULT.assign(false);
				}
			}
			if (ctx.ACTIVITY.eq(act_call_trn_chk).booleanValue()) {
				{
					do {
						// A failed transition check moves on to the next candidate by position.
						if (ctx.RESULT.booleanValue()) {
							loop_iter(ctx);
							if (!ctx.METH_SNAME.isNull_booleanValue()) {
								change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
								return;
							}
							ctx.RESULT.assign(false);
						} else {
							if (ctx.CHK_ACCESS.booleanValue()) {// контроль перехода по правам
								// The user must be allowed this transition. Otherwise TRN_ACCESS
								// is cleared and the next candidate is tried; running out of
								// candidates reports CHANGE_STATE_ACCESS in loop_iter.
								if (security.trn_accessible(ctx.CLASS_ID, ctx.TRANS_ID, usr()).eq("1").booleanValue()) {
									ctx.ACTIVITY.assign(act_call_trn_mtd);
									// A transition method is run by pass_state. Without one, the
									// loop breaks and the method stage below runs in this same
									// call.
									if (!ctx.METHOD.isNull_booleanValue()) {
										change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
										return;
									}
									break;
								}

								ctx.TRN_ACCESS.assign(false);
								loop_iter(ctx);

								if (!ctx.METH_SNAME.isNull_booleanValue()) {
									change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
									return;
								}

							} else { // разрешаем вызов метода перехода без контроля прав
								ctx.ACTIVITY.assign(act_call_trn_mtd);
								if (!ctx.METHOD.isNull_booleanValue()) {
									change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
									return;
								}
								break;
							}
						}
					} while (true);

				}
			}
			if (ctx.ACTIVITY.eq(act_call_trn_mtd).booleanValue()) {
				{
					// RESULT TRUE means the transition method failed.
					if (ctx.RESULT.booleanValue()) {
						unwind_change_state_error(ctx.STACK_IDX);
						Packages.message()
								.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CANT_CHANGE_STATE"), ctx.OBJ_ID, ctx.STATE_NAME,
										standard.nvl(Packages.lib().state_name(ctx.FSTATE_ID, ctx.CLASS_ID), ctx.FSTATE_ID), null, null, null, null, null, null,
										ctx.ERROR);
					}
					// The outcome is the frame's flag, which is TRUE unless change_state_error
					// changed it; the frame is popped before finishing.
					ctx.RESULT.assign(to_change_state.get(ctx.STACK_IDX));
					unwind_change_state_error(ctx.STACK_IDX);
					ctx.ACTIVITY.assign(act_finish);
				}
			}
		}

	}


	/**
	 * Pushes a frame, then loops. At act_call_trn_mtd the transition method runs, at stages 0 and
	 * 1 a check method runs, and pass$state advances the frame; at act_finish the result decides
	 * whether the state is written.
	 */
	public ru.fentetec.platform.core.runtime.type.Boolean pass_state(final ChangeObjInfo obj, Varchar2 _p_new_state, Varchar2 _p_method_name, ru.fentetec.platform.core.runtime.type.Boolean _p_access) {

		final Varchar2 p_new_state = _p_new_state != null ? _p_new_state : new Varchar2(Null.toVarchar2());
		final Varchar2 p_method_name = _p_method_name != null ? _p_method_name : new Varchar2(Null.toVarchar2());
		final ru.fentetec.platform.core.runtime.type.Boolean p_access = _p_access != null ? _p_access : new ru.fentetec.platform.core.runtime.type.Boolean(false);

		final pass_state_context_t ctx = new pass_state_context_t();

		// Java nulls were turned into platform nulls above. The frame is pushed here and may
		// already have been advanced by pass$state.
		init_pass_state_ctx(ctx, obj, p_new_state, p_method_name, p_access);

		do {
			if (ctx.ACTIVITY.eq(act_call_trn_mtd).booleanValue()) {
				{
					ctx.RESULT.assign(call_check(obj, ctx, ru.fentetec.platform.core.runtime.type.Boolean.FALSE));
				}
			} else if (ctx.ACTIVITY.in(new ru.fentetec.platform.core.runtime.type.Number[]{act_chk_valid_sn, act_call_trn_chk}).booleanValue()) {
				{
					ctx.RESULT.assign(call_check(obj, ctx, ru.fentetec.platform.core.runtime.type.Boolean.TRUE));
				}
			} else {
				if (ctx.RESULT.booleanValue()) {
					// Before the state moves, valmgr checks read-only mode. With log triggers
					// disabled, the database trigger flag for the class is set to false.
					Packages.valmgr().check_readonly();
					if (valmgr.hasLogTriggerFlagDisabled()) {
						Packages.valmgr().setDatabaseTriggerFlag(obj.getClassId().getValue(), false);
					}
					// Writes the final state to the wrapped reference; for loop_null and loop_m
					// this is the final state of the chosen transition.
					obj.setStateId(ctx.FSTATE_ID);
					return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
				} else {
					return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
				}
			}
			pass$state(ctx);
		} while (true);
	}


	@Deprecated
	public static void set_object_state(Varchar2 p_object_id, Varchar2 p_state, Varchar2 p_class) {
		throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
	}


	public static void set_object_state(Varchar2 p_object_id, Varchar2 p_state) {
		set_object_state(p_object_id, p_state, Null.toVarchar2());
	}


	@Deprecated
	public static void set_object_collection(Varchar2 p_object_id, ru.fentetec.platform.core.runtime.type.Number p_collect, Varchar2 p_class) {
		throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
	}


	public static void set_object_collection(Varchar2 p_object_id, ru.fentetec.platform.core.runtime.type.Number p_collect) {
		set_object_collection(p_object_id, p_collect, Null.toVarchar2());
	}


	@Deprecated
	public static void write2log(Varchar2 p_object_id, Varchar2 p_class) {
		throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
	}


	public static void write2log(Varchar2 p_object_id) {
		write2log(p_object_id, Null.toVarchar2());
	}


	public static void write2log(Ref ref) {
		// A null id does nothing. Otherwise the class is resolved with WRITE2LOG as context, and
		// the storage class's static write2log(Ref) is called through reflection; any failure is
		// wrapped in CoreRuntimeException.
		if (!ref.getId().isNull_booleanValue()) {
			Varchar2 v_attr = new Varchar2("WRITE2LOG");
			Varchar2 v_object_id = new Varchar2(ref.getId());
			Varchar2 v_class = get_class(v_object_id, ref.getClassId(), v_attr);
			try {
				storage_mgr.getDbClass(v_class.getValue()).getMethod("write2log", Ref.class).invoke(null, ref);
			} catch (Exception e) {
				throw new CoreRuntimeException(e);
			}
		}
	}


	public static void write2log(RefWithStringId ref) {
		if (!ref.getId().isNull_booleanValue()) {
			Varchar2 v_attr = new Varchar2("WRITE2LOG");
			Varchar2 v_object_id = new Varchar2(ref.getId());
			Varchar2 v_class = get_class(v_object_id, ref.getClassId(), v_attr);
			try {
				// Same as the Ref form, but looks up write2log(RefWithStringId) instead.
				storage_mgr.getDbClass(v_class.getValue()).getMethod("write2log", RefWithStringId.class).invoke(null, ref);
			} catch (Exception e) {
				throw new CoreRuntimeException(e);
			}
		}
	}


	/**
	 * Builds "select a1.ID from" the table of p_qual1 and adds the tables of up to two more
	 * qualifiers, joined on ID. It binds the non-null values and passes p_exact to
	 * execute_and_fetch.
	 */
	public static Varchar2 locate_object(
            final Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2, Varchar2 p_value2,
            Varchar2 p_qual3, Varchar2 p_value3, final ru.fentetec.platform.core.runtime.type.Boolean p_exact) {
		ru.fentetec.platform.core.runtime.type.Number v_cursor = new ru.fentetec.platform.core.runtime.type.Number();
		Varchar2 v_object = new Varchar2();
		Varchar2 v_tab1 = new Varchar2();
		Varchar2 v_tab2 = new Varchar2();
		Varchar2 v_tab3 = new Varchar2();
		Varchar2 v_column = new Varchar2();
		Varchar2 v_str = new Varchar2();
		lib lib_pkg1 = Packages.lib();
		SqlPackage dbmsSql = Context.getPackage(SqlPackage.class);
		try {
			// attr_column fills the table and column for a qualifier; an unknown first qualifier
			// returns null.
			lib_pkg1.attr_column(p_class_id, p_qual1, v_tab1, v_column);
			if (v_tab1.isNull_booleanValue()) {
				return Null.toVarchar2();
			}
			// A null value becomes an IS NULL test, and its bind is skipped below.
			if (p_value1.isNull_booleanValue()) {
				v_str.assign(" is null");
			} else {
				v_str.assign("=:VAL1");
			}

			// Example: qualifiers in tables T1 and T2 give "select a1.ID from T1 a1, T2 a2" with
			// "where a1.C1=:VAL1 and a2.ID=a1.ID and a2.C2=:VAL2", each condition on its own line.
			Varchar2 v_select = new Varchar2("select a1.ID from ").concat(v_tab1).concat(" a1");
			Varchar2 v_where = new Varchar2(lf$).concat("where a1.").concat(v_column).concat(v_str);
			if (!p_qual2.isNull_booleanValue()) {
				lib_pkg1.attr_column(p_class_id, p_qual2, v_tab2, v_column);
				if (p_value2.isNull_booleanValue()) {
					v_str.assign(v_column.concat(" is null"));
				} else {
					v_str.assign(v_column.concat("=:VAL2"));
				}
				if (v_tab2.isNull_booleanValue()) {
					return Null.toVarchar2();
				}
				// A second qualifier in the first table is tested on a1, without another join.
				if (v_tab2.eq(v_tab1).booleanValue()) {
					v_where.assign(v_where.concat(lf$).concat(" and a1.").concat(v_str));
				} else {
					v_select.assign(v_select.concat(", ").concat(v_tab2).concat(" a2"));
					v_where.assign(v_where.concat(lf$).concat(" and a2.ID=a1.ID and a2.").concat(v_str));
				}
			}
			if (!p_qual3.isNull_booleanValue()) {
				lib_pkg1.attr_column(p_class_id, p_qual3, v_tab3, v_column);
				if (p_value3.isNull_booleanValue()) {
					v_str.assign(v_column.concat(" is null"));
				} else {
					v_str.assign(v_column.concat("=:VAL3"));
				}
				if (v_tab3.isNull_booleanValue()) {
					return Null.toVarchar2();
				}
				// The third qualifier reuses a1 or a2 when its table is already in the query.
				if (v_tab3.eq(v_tab1).booleanValue()) {
					v_where.assign(v_where.concat(lf$).concat(" and a1.").concat(v_str));
				} else if (v_tab3.eq(v_tab2).booleanValue()) {
					v_where.assign(v_where.concat(lf$).concat(" and a2.").concat(v_str));
				} else {
					v_select.assign(v_select.concat(", ").concat(v_tab3).concat(" a3"));
					v_where.assign(v_where.concat(lf$).concat(" and a3.ID=a1.ID and a3.").concat(v_str));
				}
			}
			v_cursor = dbmsSql.open_cursor();
			if (!dbmsSql.is_open(v_cursor).booleanValue()) {
				Packages.message()
						.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("BAD_CURSOR"), new Varchar2("locate_object"));
			}
			dbmsSql.parse(v_cursor, v_select.concat(v_where), SqlPackage.NATIVE);
			// The result column is defined with size 128.
			dbmsSql.define_column(v_cursor, new ru.fentetec.platform.core.runtime.type.Number(1), v_object, new ru.fentetec.platform.core.runtime.type.Number(128));
			if (!p_value1.isNull_booleanValue()) {
				dbmsSql.bind_variable(v_cursor, new Varchar2(":VAL1"), p_value1);
			}
			if (!p_value2.isNull_booleanValue()) {
				dbmsSql.bind_variable(v_cursor, new Varchar2(":VAL2"), p_value2);
			}
			if (!p_value3.isNull_booleanValue()) {
				dbmsSql.bind_variable(v_cursor, new Varchar2(":VAL3"), p_value3);
			}
			dbmsSql.execute_and_fetch(v_cursor, p_exact);
			dbmsSql.column_value(v_cursor, new ru.fentetec.platform.core.runtime.type.Number(1), v_object);
			dbmsSql.close_cursor(v_cursor);
			return v_object;
		} catch (CoreRuntimeException e) {
			// The cursor is closed on CoreRuntimeException. No-data and too-many-rows become the
			// package's exceptions, and other errors are wrapped.
			if (dbmsSql.is_open(v_cursor).booleanValue()) {
				dbmsSql.close_cursor(v_cursor);
			}
			if (e.getErrorCode() == CoreRuntimeException.NO_DATA_FOUND) {
				throw new ru.fentetec.platform.core.packages.rtl.no_data_found();
			} else if (e.getErrorCode() == CoreRuntimeException.TOO_MANY_ROWS) {
				throw new ru.fentetec.platform.core.packages.rtl.too_many_rows();
			} else {
				throw new CoreRuntimeException(e);
			}
		}
	}


	@SuppressWarnings("unused")
	public static Varchar2 locate_object(
            Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2,
            Varchar2 p_value2, Varchar2 p_qual3, Varchar2 p_value3) {
		// The shorter forms fill missing pairs with nulls and use p_exact TRUE.
		return locate_object(p_class_id, p_qual1, p_value1, p_qual2, p_value2, p_qual3, p_value3, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}


	@SuppressWarnings("unused")
	public static Varchar2 locate_object(Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2, Varchar2 p_value2, Varchar2 p_qual3) {
		return locate_object(p_class_id, p_qual1, p_value1, p_qual2, p_value2, p_qual3, Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}


	@SuppressWarnings("unused")
	public static Varchar2 locate_object(Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2, Varchar2 p_value2) {
		return locate_object(p_class_id, p_qual1, p_value1, p_qual2, p_value2, Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}


	@SuppressWarnings("unused")
	public static Varchar2 locate_object(Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2) {
		return locate_object(p_class_id, p_qual1, p_value1, p_qual2, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}


	public static Varchar2 locate_object(Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1) {
		return locate_object(p_class_id, p_qual1, p_value1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}


	public static void execute_sql(Varchar2 p_sql_block, Varchar2 comment, ru.fentetec.platform.core.runtime.type.Boolean silent) {
		// The copied fields are static, so every caller shares one verbose and pipe_name pair.
		storage_utils.verbose = verbose;
		storage_utils.pipe_name = pipe_name;
		storage_utils.execute_sql(p_sql_block, comment, silent);
	}


	/**
	 * Runs a statement with up to five named binds. Returns 0 after it ran, or 1 when the cursor
	 * did not open.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number execute_sql(
			Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2,
			Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4, Varchar2 p_var5, Varchar2 p_value5) {
		SqlPackage sql = Context.getPackage(SqlPackage.class);
		// The text goes through check_sql before any cursor is opened.
		sql.check_sql(p_sql_block);
		ru.fentetec.platform.core.runtime.type.Number v_cursor = sql.open_cursor();
		// When only p_var1 is named, its value binds by position 1, so the name need not match the
		// placeholder. With a second name, all binds go by name.
		final boolean bindByPosition = p_var2.isNull_booleanValue() && p_var3.isNull_booleanValue() && p_var4.isNull_booleanValue() && p_var5.isNull_booleanValue();
		try {
			if (!sql.is_open(v_cursor).booleanValue()) {
				// 1 signals that the cursor did not open; nothing is parsed or run.
				return new ru.fentetec.platform.core.runtime.type.Number(1);
			}
			sql.parse(v_cursor, p_sql_block, SqlPackage.NATIVE);

			if (!p_var1.isNull_booleanValue()) {
				if (bindByPosition) {
					sql.bind_variable(v_cursor, 1, p_value1);
				} else {
					sql.bind_variable(v_cursor, p_var1, p_value1);
				}
			}
			if (!p_var2.isNull_booleanValue()) {
				sql.bind_variable(v_cursor, p_var2, p_value2);
			}
			if (!p_var3.isNull_booleanValue()) {
				sql.bind_variable(v_cursor, p_var3, p_value3);
			}
			if (!p_var4.isNull_booleanValue()) {
				sql.bind_variable(v_cursor, p_var4, p_value4);
			}
			if (!p_var5.isNull_booleanValue()) {
				sql.bind_variable(v_cursor, p_var5, p_value5);
			}
			sql.execute(v_cursor);
			sql.close_cursor(v_cursor);
		} catch (CoreRuntimeException e) {
			// The cursor is closed only if it is still open, then the error is rethrown unchanged.
			if (sql.is_open(v_cursor).booleanValue()) {
				sql.close_cursor(v_cursor);
			}
			throw e;
		}
        return new ru.fentetec.platform.core.runtime.type.Number(0);
	}


	@SuppressWarnings("unused")
	public static ru.fentetec.platform.core.runtime.type.Number execute_sql(
            Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3,
            Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4, Varchar2 p_var5) {
		// The shorter forms pass null names, which skip those binds.
		return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, p_value4, p_var5, Null.toVarchar2());
	}


	public static ru.fentetec.platform.core.runtime.type.Number execute_sql(
			Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2,
			Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4) {
		return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, p_value4, Null.toVarchar2(), Null.toVarchar2());
	}


    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2,
            Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2,
            Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2,
            Varchar2 p_value2, Varchar2 p_var3)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2,
            Varchar2 p_value2)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1)
    {
        return execute_sql(p_sql_block, p_var1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2());
    }


    public static Number execute_sql(Varchar2 p_sql_block)
    {
        return execute_sql(p_sql_block, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2());
    }


    /**
     * Runs a statement with up to four input binds and one output: p_var receives p_value, and
     * after execution its value is read back into p_value. With a null p_var, p_value gets the
     * execute result as text.
     */
    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 _p_var1,
            Varchar2 _p_value1, Varchar2 _p_var2, Varchar2 _p_value2, Varchar2 _p_var3, Varchar2 _p_value3,
            Varchar2 _p_var4, Varchar2 _p_value4)
    {
        // Java nulls become platform nulls; the v_ values below are fresh Varchar2 objects built
        // from them.
        Varchar2 p_var1 = (((_p_var1) != (null)) ? (_p_var1) : (Null.toVarchar2()));
        Varchar2 p_value1 = (((_p_value1) != (null)) ? (_p_value1) : (Null.toVarchar2()));
        Varchar2 p_var2 = (((_p_var2) != (null)) ? (_p_var2) : (Null.toVarchar2()));
        Varchar2 p_value2 = (((_p_value2) != (null)) ? (_p_value2) : (Null.toVarchar2()));
        Varchar2 p_var3 = (((_p_var3) != (null)) ? (_p_var3) : (Null.toVarchar2()));
        Varchar2 p_value3 = (((_p_value3) != (null)) ? (_p_value3) : (Null.toVarchar2()));
        Varchar2 p_var4 = (((_p_var4) != (null)) ? (_p_var4) : (Null.toVarchar2()));
        Varchar2 p_value4 = (((_p_value4) != (null)) ? (_p_value4) : (Null.toVarchar2()));
        final Varchar2 v_var1 = new Varchar2((((p_var1) == (null)) ? (Null.toVarchar2()) : (p_var1)));
        final Varchar2 v_value1 = new Varchar2((((p_value1) == (null)) ? (Null.toVarchar2()) : (p_value1)));
        final Varchar2 v_var2 = new Varchar2((((p_var2) == (null)) ? (Null.toVarchar2()) : (p_var2)));
        final Varchar2 v_value2 = new Varchar2((((p_value2) == (null)) ? (Null.toVarchar2()) : (p_value2)));
        final Varchar2 v_var3 = new Varchar2((((p_var3) == (null)) ? (Null.toVarchar2()) : (p_var3)));
        final Varchar2 v_value3 = new Varchar2((((p_value3) == (null)) ? (Null.toVarchar2()) : (p_value3)));
        final Varchar2 v_var4 = new Varchar2((((p_var4) == (null)) ? (Null.toVarchar2()) : (p_var4)));
        final Varchar2 v_value4 = new Varchar2((((p_value4) == (null)) ? (Null.toVarchar2()) : (p_value4)));
        final SqlPackage sqlPackage = Context.getPackage(SqlPackage.class);
        final Number v_cursor = sqlPackage.open_cursor();
        final boolean v_var = !(p_var.isNull_booleanValue());
        // With no extra names, the output binds at position 1 and is read from position 1.
        final boolean bindByPosition = v_var1.isNull_booleanValue() && v_var2.isNull_booleanValue()
                && v_var3.isNull_booleanValue() && v_var4.isNull_booleanValue();
        try
        {
            if (!((sqlPackage.is_open(v_cursor)).booleanValue()))
                return new Number(1);
            sqlPackage.parse(v_cursor, p_sql_block, SqlPackage.NATIVE);
            if (!(v_var1.isNull_booleanValue()))
                sqlPackage.bind_variable(v_cursor, v_var1, v_value1);
            if (!(v_var2.isNull_booleanValue()))
                sqlPackage.bind_variable(v_cursor, v_var2, v_value2);
            if (!(v_var3.isNull_booleanValue()))
                sqlPackage.bind_variable(v_cursor, v_var3, v_value3);
            if (!(v_var4.isNull_booleanValue()))
                sqlPackage.bind_variable(v_cursor, v_var4, v_value4);
            // The output is bound after the inputs.
            if (v_var)
                if (bindByPosition)
                {
                    sqlPackage.bind_variable(v_cursor, 1, p_value);
                }
                else
                {
                    sqlPackage.bind_variable(v_cursor, p_var, p_value);
                }
            final Number v_status = sqlPackage.execute(v_cursor);
            if (v_var)
            {
                Varchar2 v_value = new Varchar2();
                if (bindByPosition)
                {
                    sqlPackage.variable_value(v_cursor, 1, v_value);
                }
                else
                {
                    sqlPackage.variable_value(v_cursor, p_var, v_value);
                }
                p_value.assign(v_value);
            }
            else
            {
                // No output variable: p_value gets to_char of execute's return value.
                p_value.assign(standard.to_char(v_status));
            }
            sqlPackage.close_cursor(v_cursor);
        }
        catch (CoreRuntimeException e)
        {
            if ((sqlPackage.is_open(v_cursor)).booleanValue())
                sqlPackage.close_cursor(v_cursor);
            throw e;
        }
        // 0 on success; 1 is returned above when the cursor did not open.
        return new Number(0);
    }


    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4,
                Null.toVarchar2());
    }


    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3,
                Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3,
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }


    @PackageImplFunction(name = "next_value", resbase = "number")
    public static Number next_value(@PackageImplFunctionParam(name = "p_seq_name", dir = "in", base = "varchar2") Varchar2 p_seq_name)
    {
        // Uses the DAO of the current OperationContext.
        return next_value(p_seq_name.getValue(), OperationContext.get().getDAO());
    }


    public static Number next_value(String sequenceName, DAO dao)
    {
        // A null name uses SEQ_ID. Names are upper-cased and cut before the first dot, so
        // "seq_acc.nextval" becomes SEQ_ACC.
        sequenceName = sequenceName == null ? "SEQ_ID" : sequenceName.toUpperCase();
        int i = sequenceName.indexOf(".");
        if (i >= 0)
            sequenceName = sequenceName.substring(0, i);

        // The SQL dialect of the current session supplies the next-value statement.
        String sql = dao.getCurrentSession().getSQLDialect().getSequenceNextValString(sequenceName);
        Number res = new Number();
        SqlCursor cursor = Context.SQL();
        try
        {
            cursor.prepare(sql);
            cursor.open(true);
            // Exactly one row is expected. A CoreRuntimeException is rewrapped with the SQL text,
            // and the cursor is closed in every case.
            cursor.fetchExactlyOne();
            cursor.getNumber(1, res);
        }
        catch (CoreRuntimeException e)
        {
            throw new CoreRuntimeException("rtl.next_value call (" + sql + ")", e);
        }
        finally
        {
            cursor.close();
        }
        return res;
    }


    public static Number next_value()
    {
        // A null name leads to SEQ_ID.
        return next_value(Null.toVarchar2());
    }


    public static Varchar2 system(Varchar2 p_qualifier)
    {
        Varchar2 system_name = new Varchar2("SYSTEM");
        Varchar2 system_id = Null.toVarchar2();
        // The static object named SYSTEM supplies the id; without one the id is "0".
        StaticObject so = StaticObjectAccess.getInstance().getStaticObject(system_name.getValue());
        if (so == null)
        {
            system_id.assign("0");
        }
        else
        {
            system_id.assign(so.getId());
        }

        // The value comes from get_value on that object. A missing SYSTEM object or any
        // CoreRuntimeException gives null.
        if (system_id.ne("0").booleanValue())
        {
            try
            {
                return get_value(system_id, p_qualifier, new Varchar2("SYSTEM"));
            }
            catch (CoreRuntimeException e)
            {
                return Null.toVarchar2();
            }
        }
        else
        {
            return Null.toVarchar2();
        }
    }


    public static Varchar2 system()
    {
        return system(new Varchar2(" "));
    }


    public static Varchar2 calculate(Varchar2 p_expression, Varchar2 p_type, Boolean p_transform)
    {
        // default values
        if (p_type == null) p_type = string_expr;

        // Java nulls become string_expr and FALSE; the Service does the evaluation.
        if (p_transform == null) p_transform = Boolean.FALSE;
        return ServiceHolder.INSTANCE.calculate(p_expression, p_type, p_transform);
    }


    public static Varchar2 calculate(Varchar2 p_expression, Varchar2 p_type)
    {
        return calculate(p_expression, p_type, Boolean.FALSE);
    }


    public static Varchar2 calculate(Varchar2 p_expression)
    {
        return calculate(p_expression, string_expr, Boolean.FALSE);
    }


    @PackageImplFunction(name = "constructor", rescase = "REF", resbase = "object")
    public static Varchar2 constructor(@PackageImplFunctionParam(name = "p_class_id", dir = "in", base = "varchar2") Varchar2 p_class_id,
            @PackageImplFunctionParam(name = "p_parent", dir = "def", base = "varchar2", def = "null") Varchar2 p_parent,
            @PackageImplFunctionParam(name = "p_collect", dir = "def", selfcase = "DBO", base = "collection", def = "null") Number p_collect)
    {
        Object obj;
        final Varchar2 v_parent = new Varchar2(p_parent);
        final Varchar2 v_class = new Varchar2(p_class_id);
        // The collection number is wrapped as text to pass to saveNewInstance.
        final Varchar2 v_collect = new Varchar2(p_collect);

        // With no parent, the class is its own parent. A different parent must be an ancestor of
        // the class, as check_child decides.
        if (p_parent == null || p_parent.isNull_booleanValue())
        {
            v_parent.assign(p_class_id);
        }
        if (v_parent.ne(p_class_id).booleanValue())
        {
            check_child(p_class_id, v_parent);
        }

        obj = null;

        try
        {
            // getObjectRef$ builds an empty reference for the class. A CoreRuntimeException is
            // reported as EXEC-BAD_CLASS_ID with code -20100.
            obj = (valmgr.getObjectRef$(v_class));
        }
        catch (CoreRuntimeException e)
        {
            Packages.message().err(-20100, "EXEC", "EXEC-BAD_CLASS_ID", v_class.getValue());
        }

        // Saves a new instance of the class in the given collection and returns its id as text.
        obj = MethodAdapter.saveNewInstance(obj, v_collect.getValue(), v_class.getValue(), true);

        return MethodAdapter.getVarchar2ValueFromObject(obj);
    }


    public static Varchar2 constructor(Varchar2 p_class_id, Varchar2 p_parent)
    {
        return constructor(p_class_id, p_parent, Null.toNumber());
    }


    public static Varchar2 constructor(Varchar2 p_class_id)
    {
        return constructor(p_class_id, Null.toVarchar2(), Null.toNumber());
    }


    public void destructor(Varchar2 p_obj_id, Varchar2 p_parent, Varchar2 p_class)
    {
        // Loads the session user first if needed.
        read(null);

        if (p_obj_id == null || (p_obj_id.isNull_booleanValue()))
        {
            return;
        }
        final Varchar2 v_obj_id = new Varchar2(p_obj_id);
        // With DESTRUCTOR as context an unknown id is reported, and the copy loses any CLASS:
        // prefix.
        final Varchar2 v_class_id = new Varchar2(get_class(v_obj_id, p_class, new Varchar2("DESTRUCTOR")));
        final Varchar2 v_parent = new Varchar2(standard.nvl(p_parent, v_class_id));

        // A given parent class must be the object's class or an ancestor of it.
        if (!v_parent.eq(v_class_id).booleanValue())
        {
            check_child(v_class_id, v_parent);
        }
        // The object is deleted only if the load returned one.
        final Object obj = (valmgr.getObject(v_obj_id, v_class_id));
        if (obj != null)
        {
            ((BaseObject) obj).delete();
        }
    }


    public void destructor(Varchar2 p_obj_id, Varchar2 p_parent)
    {
        destructor(p_obj_id, p_parent, Null.toVarchar2());
    }


    public void destructor(Varchar2 p_obj_id)
    {
        destructor(p_obj_id, Null.toVarchar2(), Null.toVarchar2());
    }


    /**
     * Passes when both classes exist and the child is the parent itself or among
     * parent.getAllChildren(). Null ids or unknown classes fall through to BAD_CLASS_ID.
     */
    public static void check_child(Varchar2 p_class_id, Varchar2 p_parent)
    {
        if (!p_class_id.isNull_booleanValue() && !p_parent.isNull_booleanValue())
        {
            MetaClass child = MetamodelDataAccess.getInstance().getClassById(p_class_id.getValue());
            MetaClass parent = MetamodelDataAccess.getInstance().getClassById(p_parent.getValue());
            if (child != null && parent != null &&
                    (parent == child || parent.getAllChildren().contains(child))
                    )
            {
                return;
            }
        }
        Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("BAD_CLASS_ID"), p_class_id, null, null, null, null, null, null, null, null);
    }



    /**
     * Возвращает строковое значение реквизита объекта по квалификатору.
     *
     * @param obj_id_ идентификатор объекта
     * @param qual_   квалификатор реквизита
     * @param class_  класс объекта
     * @param target_ добавить к значению ссылки класс, на который она указывает
     */
    public static Varchar2 get_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 class_,
            ru.fentetec.platform.core.runtime.type.Boolean target_) {
        if (obj_id_ != null && !obj_id_.isNull_booleanValue()) {
            Varchar2 class_id_ = new Varchar2(class_);
            // get_class may strip a CLASS: prefix from obj_id_ in place, so the caller's Varchar2
            // can change.
            class_id_.assign(get_class(obj_id_, class_id_, new Varchar2("GET_VALUE")));
            Varchar2 v_qual_ = new Varchar2(qual_);
            Varchar2 self_class = new Varchar2();
            Varchar2 base_id = new Varchar2();
            Varchar2 target_id = new Varchar2();
            Varchar2 func = new Varchar2();
            Varchar2 prefix = new Varchar2();
            Varchar2 suffix = new Varchar2();
            // With isClassReplace TRUE, a simple qualifier may replace class_id_ with the class
            // that attr_exist reports. get_props also strips a CLASS: prefix from v_qual_ and
            // fills func and target_id.
            get_props(class_id_, v_qual_, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, self_class, base_id,
                    target_id, func, prefix, suffix, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);

            Object obj_ = null;
            try {
                // Error -20100 on load is reported as OBJECT_NOT_FOUND (-20999); other errors are
                // rethrown.
                obj_ = valmgr.getObject(obj_id_, class_id_);
            } catch (ApplicationErrorException e) {
                if (e.getErrorCode() != -20100)
                    throw e;
                Packages.message().err(Integer.valueOf(-20999), "CLS", "OBJECT_NOT_FOUND", obj_id_.getValue(),
                        class_id_.getValue());
            }

            Object obj = null;
            // func OBJECT marks an empty qualifier and means the object itself. Otherwise the
            // attribute is read, and a -20999 from get_value2 also falls back to the object.
            if (!ru.fentetec.platform.core.packages.constant.object.eq(func).booleanValue()) {
                try {
                    obj = valmgr.get_value2(obj_, v_qual_, class_id_);
                } catch (ApplicationErrorException e) {
                    if (e.getErrorCode() != -20999)
                        throw e;
                    obj = obj_;
                }
            } else {
                obj = obj_;
            }

            if (obj == null)
                return Null.toVarchar2();

            // Converted to text by type: references and instances by id, booleans and numbers by
            // toVarchar2, dates with constant.date_format. Any other type gives null.
            Varchar2 res;
            if (obj instanceof Ref) {
                res = ((Ref) obj).getId().toVarchar2();
            } else if (obj instanceof RefWithStringId) {
                res = ((RefWithStringId) obj).getId();
            } else if (obj instanceof Varchar2) {
                res = new Varchar2((Varchar2) obj);
            } else if (obj instanceof ru.fentetec.platform.core.runtime.type.Boolean) {
                res = ((ru.fentetec.platform.core.runtime.type.Boolean) obj).toVarchar2();
            } else if (obj instanceof ru.fentetec.platform.core.runtime.type.Number) {
                res = ((ru.fentetec.platform.core.runtime.type.Number) obj).toVarchar2();
            } else if (obj instanceof Date) {
                res = standard.to_char((Date) obj, ru.fentetec.platform.core.packages.constant.date_format);
            } else if (obj instanceof Instance) {
                res = ((Instance) obj).getId().toVarchar2();
            } else {
                if (!(obj instanceof InstanceWithStringId))
                    return Null.toVarchar2();
                res = ((InstanceWithStringId) obj).getId();
            }

            // With target_ TRUE the referenced class is appended, e.g. "123.CLS".
            if (target_.booleanValue() && !target_id.isNull_booleanValue())
                res.assign(res.concat(".").concat(target_id));

            return res;
        }
        return Null.toVarchar2();
    }


    public static Varchar2 get_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 class_) {
        return get_value(obj_id_, qual_, class_, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }


    public static Varchar2 get_value(Varchar2 obj_id_, Varchar2 qual_) {
        return get_value(obj_id_, qual_, new Varchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }


    /**
     * Устанавливает значение реквизита объекта по квалификатору.
     *
     * @param obj_id_ идентификатор объекта
     * @param qual_   квалификатор реквизита
     * @param value   новое значение
     * @param class_  класс объекта
     */
    public void set_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 value, Varchar2 class_) {
        // Loads the session user first if needed.
        read(Null.toNumber());
        if (obj_id_ != null && !obj_id_.isNull_booleanValue()) {
            Varchar2 v_obj_id = new Varchar2(obj_id_);
            Varchar2 class_id_ = new Varchar2(get_class(v_obj_id, class_, new Varchar2("SET_VALUE")));
            Varchar2 v_qual = new Varchar2(qual_);
            Varchar2 self_class = new Varchar2();
            Varchar2 base_id = new Varchar2();
            Varchar2 target_id = new Varchar2();
            Varchar2 func = new Varchar2();
            Varchar2 prefix = new Varchar2();
            Varchar2 suffix = new Varchar2();
            // With p_set TRUE, get_props reports any unknown part and fills func for the final
            // attribute.
            get_props(class_id_, v_qual, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, self_class, base_id,
                    target_id, func, prefix, suffix, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);

            Varchar2 value_ = new Varchar2();
            // DATE values are parsed from text with constant.date_format. Every other type,
            // timestamps included, is passed as text.
            if ("DATE".equals(func.getValue()) && value != null)
                value_.assign(new Date(value.getValue(), ru.fentetec.platform.core.packages.constant.date_format.getValue()));
            else
                value_.assign(value);

            valmgr.setAttributeByQual(valmgr.getObject(v_obj_id, class_id_), v_qual, value_);
        }
    }


    public void set_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 value_) {
        set_value(obj_id_, qual_, value_, Null.toVarchar2());
    }


    @Deprecated
    public static void get_props(Varchar2 class_id_, Varchar2 qual_, ru.fentetec.platform.core.runtime.type.Boolean p_set,
            Varchar2 self_class, Varchar2 base_id, Varchar2 target_id, Varchar2 func, Varchar2 prefix, Varchar2 suffix) {
        // This form passes isClassReplace FALSE, so only a CLASS: prefix changes class_id_.
        get_props(class_id_, qual_, p_set, self_class, base_id, target_id, func, prefix, suffix,
                ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }


    /**
     * Разбирает квалификатор реквизита (вида "КЛАСС:А.Б.В") и возвращает свойства конечного реквизита:
     * класс, базовый класс, класс ссылки и функцию/префикс/суффикс преобразования значения.
     */
    public static void get_props(Varchar2 class_id_, Varchar2 qual_, ru.fentetec.platform.core.runtime.type.Boolean p_set,
            Varchar2 self_class, Varchar2 base_id, Varchar2 target_id, Varchar2 func, Varchar2 prefix, Varchar2 suffix,
            ru.fentetec.platform.core.runtime.type.Boolean isClassReplace) {
        Varchar2 v_class = new Varchar2();
        Varchar2 v_qual = new Varchar2();
        Varchar2 v_next = new Varchar2();
        ru.fentetec.platform.core.packages.lib.CLASS_INFO_T v_info = new ru.fentetec.platform.core.packages.lib.CLASS_INFO_T();
        ru.fentetec.platform.core.packages.lib.ATTR_INFO_T v_attr = new ru.fentetec.platform.core.packages.lib.ATTR_INFO_T();

        // класс может быть указан в квалификаторе перед двоеточием
        ru.fentetec.platform.core.runtime.type.Number i = qual_.instr(":");
        // A CLASS: prefix sets class_id_ and strips qual_ in place: "ACC:OWNER.NAME" gives class
        // ACC and qualifier OWNER.NAME.
        if (i.gt(0).booleanValue()) {
            class_id_.assign(qual_.substr(new ru.fentetec.platform.core.runtime.type.Number(1), i.subtract(1)));
            qual_.assign(qual_.substr(i.add(1)));
        }
        v_class.assign(class_id_);
        v_qual.assign(qual_);

        // проход по составному квалификатору через точку
        do {
            // Walks a dotted path one part at a time. Each step resolves the part in v_class and
            // moves v_class to that attribute's class; any dot turns isClassReplace off.
            i = v_qual.instr(".");
            if (i.gt(0).booleanValue()) {
                isClassReplace = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
                v_next.assign(v_qual.substr(i.add(1)));
                v_qual.assign(v_qual.substr(new ru.fentetec.platform.core.runtime.type.Number(1), i.subtract(1)));
            } else {
                i.assign(0);
            }
            // A part that attr_exist rejects is an error when setting, when no class was resolved,
            // or when the qualifier is not blank. Only a blank qualifier read from a resolved
            // class passes.
            if (!Context.getPackage(lib.class).attr_exist(v_qual, v_info, v_class, v_attr).booleanValue()
                    && (p_set.booleanValue() || v_info.CLASS_ID.isNull_booleanValue()
                    || "".equals(v_info.CLASS_ID.toString())
                    || !qual_.ltrim().isNull_booleanValue() && !"".equals(qual_.ltrim().toString()))) {
                Context.getPackage(message.class)
                        .error(ru.fentetec.platform.core.packages.constant.class_error, new Varchar2("BAD_QUALIFIER"), qual_,
                        class_id_);
            }
            if (i.ne(0).booleanValue()) {
                v_qual.assign(v_next);
                v_class.assign(v_info.CLASS_ID);
            }
        } while (i.ne(0).booleanValue());

        // The properties of the last part decide func, prefix and suffix.
        base_id.assign(v_info.BASE_CLASS_ID);
        self_class.assign(v_info.CLASS_ID);
        target_id.assign(v_info.CLASS_REF);

        if (base_id.eq(ru.fentetec.platform.core.packages.constant.generic_string).booleanValue()) {
            func.assign("STR");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.generic_number).booleanValue()) {
            // For a number read this gives NUM, TO_CHAR( and ); for a set the prefix is
            // TO_NUMBER(.
            func.assign("NUM");
            suffix.assign(")");
            if (p_set.booleanValue())
                prefix.assign("TO_NUMBER(");
            else
                prefix.assign("TO_CHAR(");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.generic_date).booleanValue()) {
            func.assign("DATE");
            suffix.assign(",CONSTANT.DATE_FORMAT)");
            if (p_set.booleanValue())
                prefix.assign("TO_DATE(");
            else
                prefix.assign("TO_CHAR(");
            // Kernel date subtypes refine this. TIMESTAMP classes use TIMESTAMP_FORMAT with TS,
            // TSTZ or TSLTZ; INTERVAL_YM gives YMI and other intervals give DSI. Reads keep
            // TO_CHAR( as the prefix.
            if (v_info.KERNEL.booleanValue()) {
                if (self_class.like("TIMESTAMP%").booleanValue()) {
                    suffix.assign(",CONSTANT.TIMESTAMP_FORMAT)");
                    if (p_set.booleanValue())
                        prefix.assign("TO_TIMESTAMP(");
                    if (self_class.eq("TIMESTAMP_TZ").booleanValue())
                        func.assign("TSTZ");
                    else if (self_class.eq("TIMESTAMP_LTZ").booleanValue())
                        func.assign("TSLTZ");
                    else
                        func.assign("TS");
                } else if (self_class.like("INTERVAL%").booleanValue()) {
                    suffix.assign(")");
                    if (self_class.eq("INTERVAL_YM").booleanValue()) {
                        func.assign("YMI");
                        if (p_set.booleanValue())
                            prefix.assign("TO_YMINTERVAL(");
                    } else {
                        func.assign("DSI");
                        if (p_set.booleanValue())
                            prefix.assign("TO_DSINTERVAL(");
                    }
                }
            }
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.generic_boolean).booleanValue()) {
            func.assign("BOOL_CHAR");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.memo).booleanValue()) {
            func.assign("MEMO");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.reference).booleanValue()) {
            func.assign("REF");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.collection).booleanValue()) {
            func.assign("COLL");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.ole).booleanValue()) {
            func.assign("OLE");
            // Kernel OLE types use their class id, with spaces removed, as func.
            if (v_info.KERNEL.booleanValue())
                func.assign(self_class.replace(new Varchar2(" "), new Varchar2("")));
        } else if (!p_set.booleanValue() && (qual_.ltrim().isNull_booleanValue() || "".equals(qual_.ltrim()))) {
            func.assign(ru.fentetec.platform.core.packages.constant.object);
            suffix.assign(".ID");
        } else {
            // Any other base class is reported as BAD_QUALIFIER.
            Context.getPackage(message.class)
                    .error(ru.fentetec.platform.core.packages.constant.class_error, new Varchar2("BAD_QUALIFIER"), qual_,
                    class_id_);
        }

        // For a simple qualifier, class_id_ becomes v_attr.CLASS_ID as filled by attr_exist.
        if (isClassReplace.booleanValue())
            class_id_.assign(v_attr.CLASS_ID);
    }


    public static final class locks_info implements Clonable<locks_info> {
        public final ru.fentetec.platform.core.runtime.type.Number
                ID = new ru.fentetec.platform.core.runtime.type.Number(),
                USER_ID = new ru.fentetec.platform.core.runtime.type.Number(),
                USER_SID = new ru.fentetec.platform.core.runtime.type.Number();

        public final Varchar2
                OBJECT = new Varchar2(),
                SUBJECT = new Varchar2(),
                INFO = new Varchar2(),
                EINFO = new Varchar2();

        public final Date
                TIME = new Date();

        /**
         * A Java null source clears every field to a platform null.
         */
        public final void assign(rtl.locks_info p_locks_info) {
            if (p_locks_info == null) {
                this.ID.assign(Null.toNumber());
                this.USER_ID.assign(Null.toNumber());
                this.USER_SID.assign(Null.toNumber());
                this.OBJECT.assign(Null.toVarchar2());
                this.SUBJECT.assign(Null.toVarchar2());
                this.INFO.assign(Null.toVarchar2());
                this.EINFO.assign(Null.toVarchar2());
                this.TIME.assign(Null.toDate());
            } else {
                this.ID.assign(p_locks_info.ID);
                this.USER_ID.assign(p_locks_info.USER_ID);
                this.USER_SID.assign(p_locks_info.USER_SID);
                this.OBJECT.assign(p_locks_info.OBJECT);
                this.SUBJECT.assign(p_locks_info.SUBJECT);
                this.INFO.assign(p_locks_info.INFO);
                this.EINFO.assign(p_locks_info.EINFO);
                this.TIME.assign(p_locks_info.TIME);
            }
        }

        /**
         * Renders the non-null fields as assignment statements to p_par, e.g. "l.ID:=5;
         * l.OBJECT:='X'; ". TIME goes through to_date with DD/MM/YYYY HH24:MI:SS.
         */
        public final java.lang.String toStringForParam(java.lang.String p_par) {
            return
                    (this.ID.isNull_booleanValue() ? "" : p_par + ".ID:=" + this.ID + "; ") +
                    (this.USER_ID.isNull_booleanValue() ? "" : p_par + ".USER_ID:=" + this.USER_ID + "; ") +
                    (this.USER_SID.isNull_booleanValue() ? "" : p_par + ".USER_SID:=" + this.USER_SID + "; ") +
                    (this.OBJECT.isNull_booleanValue() ? "" : p_par + ".OBJECT:='" + this.OBJECT.getValue() + "'; ") +
                    (this.SUBJECT.isNull_booleanValue() ? "" : p_par + ".SUBJECT:='" + this.SUBJECT.getValue() + "'; ") +
                    (this.INFO.isNull_booleanValue() ? "" : p_par + ".INFO:='" + this.INFO + "'; ") +
                    (this.EINFO.isNull_booleanValue() ? "" : p_par + ".EINFO:='" + this.EINFO + "'; ") +
                    (this.TIME.isNull_booleanValue() ? "" : p_par + ".TIME:= to_date('" + this.TIME.to_char("DD/MM/YYYY HH24:MI:SS") + "','DD/MM/YYYY HH24:MI:SS'); ");
        }

        @Override
        public locks_info copy() {
            rtl.locks_info res = new rtl.locks_info();

            res.ID.assign(this.ID);
            res.USER_ID.assign(this.USER_ID);
            res.USER_SID.assign(this.USER_SID);
            res.OBJECT.assign(this.OBJECT);
            res.SUBJECT.assign(this.SUBJECT);
            res.INFO.assign(this.INFO);
            res.EINFO.assign(this.EINFO);
            res.TIME.assign(this.TIME);

            return res;
        }
    }


    public static class locks_tbl extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, rtl.locks_info> {
        private static final long serialVersionUID = 1L;

        public locks_tbl() {
            super(new IndexByTable.TableTraits<>(Null.toNumber(), locks_info.class));
        }

        @Override
        protected locks_info createValue() {
            return new rtl.locks_info();
        }

        @Override
        public locks_tbl copy() {
            rtl.locks_tbl res = new rtl.locks_tbl();
            res.assign(this);
            return res;
        }
    }


    public static class users_tbl
            extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, ru.fentetec.platform.core.packages.rtl.users_info> {
        private static final long serialVersionUID = 1L;

        public users_tbl() {
            super(new IndexByTable.TableTraits<>(Null.toNumber(), ru.fentetec.platform.core.packages.rtl.users_info.class));
        }

        @Override
        protected ru.fentetec.platform.core.packages.rtl.users_info createValue() {
            return new ru.fentetec.platform.core.packages.rtl.users_info();
        }

        @Override
        public users_tbl copy() {
            rtl.users_tbl res = new rtl.users_tbl();
            res.assign(this);

            return res;
        }
    }


    /**
     * Returns TRUE on every call, without asking the Service.
     */
    public static ru.fentetec.platform.core.runtime.type.Boolean info_active() {
        return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
    }


    /**
     * Запрос блокировки объекта через сервис блокировок.
     *
     * @param p_object идентификатор блокируемого объекта
     * @param p_info   дополнительная информация в свободном формате
     * @param p_wait   время ожидания
     * @param p_class  класс блокировки
     */
    public static Varchar2 lock_request(Varchar2 p_object, Varchar2 p_info, ru.fentetec.platform.core.runtime.type.Number p_wait, Varchar2 p_class) {
        if (p_info == null)
            p_info = Null.toVarchar2();

        if (p_wait == null)
            p_wait = Null.toNumber();

        if (p_class == null)
            p_class = Null.toVarchar2();

        // LockManager takes the class before the info, the reverse of this method's parameter
        // order.
        return LockManager.getService().lock_request(p_object, p_class, p_info, p_wait);
    }


    public static Varchar2 lock_request(Varchar2 p_object, Varchar2 p_info, ru.fentetec.platform.core.runtime.type.Number p_wait) {
        return lock_request(p_object, p_info, p_wait, null);
    }


    public static Varchar2 lock_request(Varchar2 p_object, Varchar2 p_info) {
        return lock_request(p_object, p_info, null, null);
    }


    public static Varchar2 lock_request(Varchar2 p_object) {
        return lock_request(p_object, null, null, null);
    }


    private static ru.fentetec.platform.core.runtime.type.Boolean server_active(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node, ru.fentetec.platform.core.runtime.type.Boolean p_once) {
        throw new RuntimeException("Метод не реализован.");
    }


    private static ru.fentetec.platform.core.runtime.type.Boolean server_active(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node){
        return server_active(p_instance, p_node, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }


    private static ru.fentetec.platform.core.runtime.type.Boolean server_active(ru.fentetec.platform.core.runtime.type.Number p_instance){
        return server_active(p_instance, Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }


    private static ru.fentetec.platform.core.runtime.type.Boolean server_active(){
        return server_active(Null.toNumber(), Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }


    /**
     * Проверка объекта с идентификатором p_object через сервис.
     *
     * @param p_object идентификатор
     * @param p_get    флаг
     * @param p_class  класс
     */
    public static void check_obj(Varchar2 p_object, ru.fentetec.platform.core.runtime.type.Boolean p_get, Varchar2 p_class) {
        ServiceHolder.INSTANCE.check_obj(p_object, p_get, p_class);
    }


    public static void check_obj(Varchar2 p_object, ru.fentetec.platform.core.runtime.type.Boolean p_get) {
        check_obj(p_object, p_get, Null.toVarchar2());
    }


    public static void check_obj(Varchar2 p_object) {
        check_obj(p_object, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, Null.toVarchar2());
    }


    /**
     * Инициализирует блокировки при первом обращении.
     *
     * @param p_wait не используется
     */
    public void read(ru.fentetec.platform.core.runtime.type.Number p_wait) {
        // The only effect is loading the session user on the first call.
        if (this.need_init_lock) {
            lock_init_private();
        }
    }


    public void read() {
        read(new ru.fentetec.platform.core.runtime.type.Number(0));
    }


    /**
     * Завершает работу с блокировками через сервис.
     *
     * @param p_user_id идентификатор пользователя
     * @param p_stop    флаг остановки
     */
    public static void close(ru.fentetec.platform.core.runtime.type.Number p_user_id, ru.fentetec.platform.core.runtime.type.Boolean p_stop) {
        ServiceHolder.INSTANCE.close(p_user_id, p_stop);
    }


    public static void close(ru.fentetec.platform.core.runtime.type.Number p_user_id) {
        close(p_user_id, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }


    public static void close() {
        close(Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }


    public static ru.fentetec.platform.core.runtime.type.Boolean lock_info(rtl.locks_info l_info,
            ru.fentetec.platform.core.packages.rtl.users_info u_info) {
        return LockManager.getService().lock_info(l_info, u_info);
    }


    /**
     * Получить информацию по текущему пользователю.
     *
     * @param u_info   информация по пользователю.
     * @param u_idx    идентификатор пользователя.
     * @param u_sid    не используется.
     * @param p_init   не используется.
     * @return Истина, если u_idx пуст или совпадает с текущим пользователем. Иначе ложь.
     */
    public ru.fentetec.platform.core.runtime.type.Boolean get_user_info(ru.fentetec.platform.core.packages.rtl.users_info u_info
            , ru.fentetec.platform.core.runtime.type.Number u_idx, ru.fentetec.platform.core.runtime.type.Number u_sid
            , ru.fentetec.platform.core.runtime.type.Boolean p_init) {

        if (this.need_init_lock)
            lock_init_private();

        final ru.fentetec.platform.core.runtime.type.Number id = cur_user_ID();
        // A null u_idx means the current user.
        final ru.fentetec.platform.core.runtime.type.Number idx = standard.nvl(u_idx, id);

        // For another id, u_info is left untouched.
        if (idx.eq(id).booleanValue() || idx.isNull_booleanValue()) {
            ru.fentetec.platform.core.packages.rtl.users_info cur_user = new ru.fentetec.platform.core.packages.rtl.users_info();

            // ID and SES_ID both derive from the session id: 42 gives ID 42 and SES_ID "-42".
            cur_user.ID.assign(cur_user_ID());
            cur_user.SES_ID.assign(cur_user_SES_ID());
            cur_user.OS_USER.assign(cur_user_OS_USER());
            cur_user.ORA_USER.assign(cur_user_ORA_USER());
            cur_user.USERNAME.assign(cur_user_USERNAME());

            u_info.assign(cur_user);
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }

        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }


    public ru.fentetec.platform.core.runtime.type.Boolean get_user_info(ru.fentetec.platform.core.packages.rtl.users_info u_info
            , ru.fentetec.platform.core.runtime.type.Number u_idx, ru.fentetec.platform.core.runtime.type.Number u_sid) {

        return get_user_info(u_info, u_idx, u_sid, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }



  public ru.fentetec.platform.core.runtime.type.Boolean get_user_info(users_info u_info, ru.fentetec.platform.core.runtime.type.Number u_idx)
  {
    return get_user_info(u_info, u_idx, Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }


  public ru.fentetec.platform.core.runtime.type.Boolean get_user_info(users_info u_info)
  {
    return get_user_info(u_info, Null.toNumber(), Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }


  public ru.fentetec.platform.core.runtime.type.Boolean get_lock_info(locks_info l_info)
  {
    return get_lock_info(l_info, Null.toNumber());
  }


  public ru.fentetec.platform.core.runtime.type.Boolean get_lock_info(locks_info l_info, ru.fentetec.platform.core.runtime.type.Number l_idx)
  {
    return LockManager.getService().get_lock_info(l_info, l_idx);
  }


  public ru.fentetec.platform.core.runtime.type.Boolean init_user(users_info p_user)
  {
    // A record for another user is filled by the Service. For the current user, the fields come
    // from the session and TRUE is returned.
    if (p_user.ID != null && !p_user.ID.eq(cur_user_ID()).booleanValue())
    {
      return ServiceHolder.INSTANCE.init_user(p_user);
    }

    p_user.OS_USER.assign(cur_user_OS_USER());
    p_user.ORA_USER.assign(cur_user_ORA_USER());
    p_user.USERNAME.assign(cur_user_USERNAME());
    // SES_ID is filled only when the record has that field object.
    if (p_user.SES_ID != null)
    {
      p_user.SES_ID.assign(cur_user_SES_ID());
    }

    return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
  }


  public static Varchar2 submit_job(ru.fentetec.platform.core.runtime.type.Boolean p_submit, ru.fentetec.platform.core.runtime.type.Boolean p_commit)
  {
    return ServiceHolder.INSTANCE.submit_job(p_submit, p_commit);
  }


  public static Varchar2 submit_job(ru.fentetec.platform.core.runtime.type.Boolean p_submit)
  {
    return submit_job(p_submit, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }


  public static void send_event(ru.fentetec.platform.core.runtime.type.Number p_uid, ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event,
     ru.fentetec.platform.core.runtime.type.Number p_node, ru.fentetec.platform.core.runtime.type.Number p_sid)
  {
    // Only p_event, p_node and p_sid may be Java null; they become platform nulls.
    if (p_event == null) p_event = Null.toVarchar2();
    if (p_node == null) p_node = Null.toNumber();
    if (p_sid == null) p_sid = Null.toNumber();
    ServiceHolder.INSTANCE.send_event(p_uid, p_code, p_event, p_node, p_sid);
  }


  public static void send_event(ru.fentetec.platform.core.runtime.type.Number p_uid, ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event,
     ru.fentetec.platform.core.runtime.type.Number p_node)
  {
    send_event(p_uid, p_code, p_event, p_node, null);
  }


  public static void send_event(ru.fentetec.platform.core.runtime.type.Number p_uid, ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event)
  {
    send_event(p_uid, p_code, p_event, null, null);
  }


  public static void send_event(ru.fentetec.platform.core.runtime.type.Number p_uid, ru.fentetec.platform.core.runtime.type.Number p_code)
  {
    send_event(p_uid, p_code, null, null, null);
  }


  public static void send_events(ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event, Varchar2 p_user,
     ru.fentetec.platform.core.runtime.type.Number p_uid)
  {
    // Only p_event, p_user and p_uid may be Java null.
    if (p_event == null) p_event = Null.toVarchar2();
    if (p_user == null) p_user = Null.toVarchar2();
    if (p_uid == null) p_uid = Null.toNumber();
    ServiceHolder.INSTANCE.send_events(p_code, p_event, p_user, p_uid);
  }


  public static void send_events(ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event, Varchar2 p_user)
  {
    send_events(p_code, p_event, p_user, null);
  }


  public static void send_events(ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event)
  {
    send_events(p_code, p_event, null, null);
  }


  public static void send_events(ru.fentetec.platform.core.runtime.type.Number p_code)
  {
    send_events(p_code, null, null, null);
  }


  private void lock_init_private()
  {
    // Takes the authenticated user of the current SessionContext once. need_init_lock is then
    // cleared, so a later change of session user is not seen by this instance.
    rtl_user = SessionContext.get().getAuthenticatedUser();
    need_init_lock = false;
  }


  public static void lock_init()
  {
    throw new CoreRuntimeException("NOT IMPLEMENTED");
  }


  public ru.fentetec.platform.core.runtime.type.Boolean get_user_list(users_tbl tmp)
  {
    throw new CoreRuntimeException("NOT IMPLEMENTED");
  }


  public void counters(ru.fentetec.platform.core.runtime.type.Number p_refresh_period, ru.fentetec.platform.core.runtime.type.Number i)
  {
    throw new CoreRuntimeException("NOT IMPLEMENTED");
  }


  public ru.fentetec.platform.core.runtime.type.Number set_server(ru.fentetec.platform.core.runtime.type.Number POS_mod)
  {
    throw new CoreRuntimeException("NOT IMPLEMENTED");
  }


  static ru.fentetec.platform.core.runtime.type.Number bitand(ru.fentetec.platform.core.runtime.type.Number left, ru.fentetec.platform.core.runtime.type.Number right)
  {
    BigDecimal left_ = null;
    BigDecimal right_ = null;
    if (left != null) left_ = left.getValue();
    if (right != null) right_ = right.getValue();
    // Bitwise AND of the integer parts: 6 AND 3 gives 2. Both arguments must be non-null.
    return new ru.fentetec.platform.core.runtime.type.Number(left_.intValue() & right_.intValue());
  }


  public static ru.fentetec.platform.core.runtime.type.Number clear_locks(Varchar2 p_object)
  {
    return clear_locks(p_object, Null.toNumber());
  }


  public static ru.fentetec.platform.core.runtime.type.Number clear_locks(Varchar2 p_object, ru.fentetec.platform.core.runtime.type.Number p_user_id)
  {
    return clear_locks(p_object, p_user_id, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }


  public static ru.fentetec.platform.core.runtime.type.Number clear_locks(Varchar2 p_object, ru.fentetec.platform.core.runtime.type.Number p_user_id,
     ru.fentetec.platform.core.runtime.type.Boolean p_nowait)
  {
    // The shorter forms pass a null user and p_nowait FALSE.
    return LockManager.getService().clear_locks(p_object, p_user_id, p_nowait);
  }


  public static void lock_del(Varchar2 p_object, Varchar2 p_subject)
  {
    if (p_subject == null) p_subject = Null.toVarchar2();
    LockManager.getService().lock_del(p_object, p_subject);
  }


  public static void lock_del(Varchar2 p_object)
  {
    lock_del(p_object, null);
  }


  public static void lock_clear(ru.fentetec.platform.core.runtime.type.Boolean p_all, ru.fentetec.platform.core.runtime.type.Number p_user_id,
     ru.fentetec.platform.core.runtime.type.Boolean p_clear)
  {
    if (p_all == null) p_all = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    if (p_user_id == null) p_user_id = Null.toNumber();
    if (p_clear == null) p_clear = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    // Nothing is cleared when the current DAO is read-only.
    if (OperationContext.get().getDAO().isReadOnly())
    {
      return;
    }
    LockManager.getService().lock_clear(p_all, p_user_id, p_clear);
  }


  public static void lock_clear(ru.fentetec.platform.core.runtime.type.Boolean p_all, ru.fentetec.platform.core.runtime.type.Number p_user_id)
  {
    lock_clear(p_all, p_user_id, null);
  }


  public static void lock_clear(ru.fentetec.platform.core.runtime.type.Boolean p_all)
  {
    lock_clear(p_all, null, null);
  }


  public static void lock_clear()
  {
    lock_clear(null, null, null);
  }


  public static void lock_run(ru.fentetec.platform.core.runtime.type.Number p_job, ru.fentetec.platform.core.runtime.type.Number p_instance)
  {
    ServiceHolder.INSTANCE.lock_run(p_job, p_instance);
  }


  public static void lock_run(ru.fentetec.platform.core.runtime.type.Number p_job)
  {
    ServiceHolder.INSTANCE.lock_run(p_job, new ru.fentetec.platform.core.runtime.type.Number());
  }


  public static void lock_run()
  {
    ServiceHolder.INSTANCE.lock_run(new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number());
  }


  public static void lock_date(Date p_date, ru.fentetec.platform.core.runtime.type.Boolean p_broken)
  {
    ServiceHolder.INSTANCE.lock_date(p_date, p_broken);
  }


  public static void lock_stop(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node, ru.fentetec.platform.core.runtime.type.Number p_mode)
  {
    ServiceHolder.INSTANCE.lock_stop(p_instance, p_node, p_mode);
  }


  public static void lock_stop(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node)
  {
    lock_stop(p_instance, p_node, new ru.fentetec.platform.core.runtime.type.Number());
  }


  public static void lock_stop(ru.fentetec.platform.core.runtime.type.Number p_instance)
  {
    lock_stop(p_instance, new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number());
  }


  public static void lock_stop()
  {
    lock_stop(new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number());
  }


  public static void lock_refresh(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node)
  {
    ServiceHolder.INSTANCE.lock_refresh(p_instance, p_node);
  }


  public static void lock_refresh(ru.fentetec.platform.core.runtime.type.Number p_instance)
  {
    lock_refresh(p_instance, new ru.fentetec.platform.core.runtime.type.Number());
  }


  public static void lock_refresh()
  {
    lock_refresh(new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number());
  }


  public static void check_privs(ru.fentetec.platform.core.runtime.type.Number p_job)
  {
    ServiceHolder.INSTANCE.check_privs(p_job);
  }


  public static ru.fentetec.platform.core.runtime.type.Boolean read_answer(ru.fentetec.platform.core.runtime.type.Number p_wait, ru.fentetec.platform.core.runtime.type.Boolean p_get)
  {
    return ServiceHolder.INSTANCE.read_answer(p_wait, p_get);
  }


  public static ru.fentetec.platform.core.runtime.type.Boolean read_answer(ru.fentetec.platform.core.runtime.type.Number p_wait)
  {
    return read_answer(p_wait, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }


  public static ru.fentetec.platform.core.runtime.type.Boolean read_answer()
  {
    // Defaults to a wait of 1 and p_get TRUE.
    return read_answer(ru.fentetec.platform.core.runtime.type.Number.ONE(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }


  public static void lock_put(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info,
     ru.fentetec.platform.core.runtime.type.Number p_user_id)
  {
    // A missing subject, info or user becomes a platform null before LockManager is called.
    if (p_subject == null) p_subject = Null.toVarchar2();
    if (p_info == null) p_info = Null.toVarchar2();
    if (p_user_id == null) p_user_id = Null.toNumber();
    LockManager.getService().lock_put(p_object, p_subject, p_info, p_user_id);
  }


  public static void lock_put(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info)
  {
    lock_put(p_object, p_subject, p_info, null);
  }


  public static void lock_put(Varchar2 p_object, Varchar2 p_subject)
  {
    lock_put(p_object, p_subject, null, null);
  }


  public static void lock_put(Varchar2 p_object)
  {
    lock_put(p_object, null, null, null);
  }


  public static void lock_put_get(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info)
  {
    if (p_subject == null) p_subject = Null.toVarchar2();
    if (p_info == null) p_info = Null.toVarchar2();
    LockManager.getService().lock_put_get(p_object, p_subject, p_info);
  }


  public static void lock_put_get(String p_object, String p_subject, String p_info)
  {
    // String arguments are wrapped as Varchar2.
    lock_put_get(new Varchar2(p_object), new Varchar2(p_subject), new Varchar2(p_info));
  }

  public static void lock_get(Varchar2 p_object, Varchar2 p_subject)
  {
    if (p_subject == null) p_subject = Null.toVarchar2();
    LockManager.getService().lock_get(p_object, p_subject);
  }


  public static void lock_get(Varchar2 p_object)
  {
    lock_get(p_object, new Varchar2());
  }


  private edoc_mgr.transition_ctx_t edoc_check(Varchar2 p_state_id, Varchar2 p_fstate_id, Varchar2 objClassId, Varchar2 objId)
  {
    // Both state ids are upper-cased before they go into the edoc context.
    Varchar2 state_id = p_state_id != null ? p_state_id.upper() : Null.toVarchar2();
    Varchar2 fstate_id = p_fstate_id != null ? p_fstate_id.upper() : Null.toVarchar2();
    edoc_mgr.transition_ctx_t ctx = new edoc_mgr.transition_ctx_t();
    ctx.class_id.assign(objClassId);
    ctx.obj_id.assign(objId);
    ctx.ostate_id.assign(state_id);
    ctx.istate_id.assign(fstate_id);
    // The object's edoc source is fetched first; without PKI support it decides whether the rest
    // runs.
    ctx.src_id.assign(Packages.edoc_mgr().get_edoc_src(ctx.class_id, ctx.obj_id));
    ctx.state_changed.assign(false);
    ctx.is_edoc.assign(false);
    // Without PKI support, the object needs an edoc source listed in edoc_members; otherwise the
    // context returns with is_edoc FALSE.
    if (ru.fentetec.platform.core.runtime.type.Boolean.not(Packages.edoc_mgr().pki_supported().eq(1)).booleanValue())
    {
      if (ctx.src_id.isNull_booleanValue())
      {
        return ctx;
      }
      else
      {
        try
        {
          SqlCursor _sql = Context.SQL();
          _sql.prepare("select id from edoc_members where id = ?");
          _sql.setVarchar2(1, ctx.src_id);
          _sql.open(true);
          try
          {
            _sql.fetchExactlyOne();
            // The id read back replaces src_id with the stored value.
            _sql.getVarchar2(1, ctx.src_id);
          }
          finally
          {
            _sql.close();
          }
        }
        catch (CoreRuntimeException _e)
        {
          Context.pushException(_e);
          try
          {
            // anything but "no data found" is rethrown
            if (!_e.equalsTo(CoreRuntimeException.NO_DATA_FOUND))
            {
              throw _e;
            }
            return ctx;
          }
          finally
          {
            Context.popException(_e);
          }
        }
      }
    }

    // No edoc type means the object is not an edoc, and the context returns with is_edoc FALSE.
    ctx.edt_id.assign(Packages.edoc_mgr().get_edoc_type(ctx.class_id, ctx.obj_id));
    if (ctx.edt_id.isNull_booleanValue())
    {
      return ctx;
    }
    ctx.is_edoc.assign(true);

    // check_driver runs once. Unless it ends with CDA_FINISH, the block is loaded and check_driver
    // repeats until the action is CDA_FINISH.
    Packages.edoc_mgr().check_driver(ctx);
    if (ctx.action.ne(edoc_mgr.CDA_FINISH).booleanValue())
    {
      ctx.block.assign(Packages.edoc_mgr().get_edoc_block(ctx.class_id, ctx.edt_id, ctx.obj_id));
      do
      {
        Packages.edoc_mgr().check_driver(ctx);
      } while (!ctx.action.eq(edoc_mgr.CDA_FINISH).booleanValue());
    }


    return ctx;
  }


  public ru.fentetec.platform.core.runtime.type.Boolean change_state(RefWithStringId obj, Varchar2 newState, Varchar2 methodName, ru.fentetec.platform.core.runtime.type.Boolean checkAccess)
  {
    // Wraps the reference so pass_state can read its ids and write the new state back.
    return change_state(new ChangeObjInfo(obj), newState, methodName, checkAccess);
  }


  public ru.fentetec.platform.core.runtime.type.Boolean change_state(Ref obj, Varchar2 newState, Varchar2 methodName, ru.fentetec.platform.core.runtime.type.Boolean checkAccess)
  {
    return change_state(new ChangeObjInfo(obj), newState, methodName, checkAccess);
  }


  private ru.fentetec.platform.core.runtime.type.Boolean change_state(ChangeObjInfo obj, Varchar2 newState, Varchar2 methodName, ru.fentetec.platform.core.runtime.type.Boolean checkAccess)
  {
    MetaClass cls = MetamodelDataAccess.getInstance().getClassById(obj.getClassId().getValue());

    // Classes without states of their own are reported with NO_STATES (-20999).
    if (!cls.hasSelfState())
    {
      Packages.message().err(-20999, "CLS", "NO_STATES", cls.getId());
    }

    boolean needEdocCheck = false;
    // Edoc handling applies only when the edoc module is installed and the class has an edoc
    // class.
    if (Packages.edoc_mgr().is_installed().eq(1).booleanValue())
    {
      needEdocCheck = MetamodelDataAccess.getInstance().getEdocClass(obj.getClassId().getValue()) != null;
    }
    edoc_mgr.transition_ctx_t edoc = null;
    if (needEdocCheck)
    {
      // edoc_check runs before the transition, with the current and the target state.
      edoc = edoc_check(obj.getStateId(), newState, obj.getClassId(), obj.getObjId());
    }

    if (pass_state(obj, newState, methodName, checkAccess).booleanValue())
    {
      // State logging is explicit only when log triggers are disabled and the class logs states;
      // by this point obj holds the new state.
      if (valmgr.hasLogTriggerFlagDisabled() && cls.hasSelfState() && cls.hasStateLogging())
      {
        Packages.rtl().log_state(obj.getObjId(), obj.getStateId(), obj.getClassId());
      }
      if (needEdocCheck)
      {
        // Pending changes are flushed before finish_trans, and state_changed tells it that the
        // state moved.
        OperationContext.get().flush();
        edoc.state_changed.assign(true);
        Packages.edoc_mgr().finish_trans(edoc);
      }
      return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
    }
    else
    {
      // On failure finish_trans still runs, with state_changed left FALSE.
      if (needEdocCheck)
      {
        OperationContext.get().flush();
        Packages.edoc_mgr().finish_trans(edoc);
      }
      return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }
  }


  public void change_state(Varchar2 p_object_id, Varchar2 p_new_state, Varchar2 p_method_name, Varchar2 p_class_id, ru.fentetec.platform.core.runtime.type.Boolean p_async)
  {
    Varchar2 v_class_id = new Varchar2();
    Varchar2 v_object_id = new Varchar2(p_object_id);
    if (v_object_id.isNull_booleanValue()) return;

    // CHANGE_STATE as context reports an unknown id, and a CLASS: prefix is stripped from the
    // copy.
    v_class_id.assign(get_class(v_object_id, p_class_id, new Varchar2("CHANGE_STATE")));

    // The reference is cast to Ref and given a numeric id, so this path serves classes with
    // numeric ids.
    Ref ref = (Ref) valmgr.getObjectRef$(v_class_id);
    ref.setId(v_object_id.toNumber());
    // The fifth argument goes to change_state as checkAccess.
    change_state(ref, p_new_state, p_method_name, p_async);
  }


  public void change_state(Varchar2 p_object_id, Varchar2 p_new_state, Varchar2 p_method_name, Varchar2 p_class_id)
  {
    change_state(p_object_id, p_new_state, p_method_name, p_class_id, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }


  public void change_state(Varchar2 p_object_id, Varchar2 p_new_state, Varchar2 p_method_name)
  {
    change_state(p_object_id, p_new_state, p_method_name, Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }


  public void change_state(Varchar2 p_object_id, Varchar2 p_new_state)
  {
    change_state(p_object_id, p_new_state, Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }


  public void change_state(Varchar2 p_object_id)
  {
    change_state(p_object_id, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }


	/**
	 * Static, so shared by every instance. initialize sets it to the owner followed by _SETTS, and
	 * the settings methods use it as the session context namespace.
	 */
	private final static Varchar2 setts_context = new Varchar2();


	/**
	 * Sets level 0, direction B, a pipe named debug$ plus the session text with size 32764, and a
	 * buffer of 102400. It also sets the default file name without opening the file.
	 */
	private void debug_init() {
		// rtl_user must be loaded, because the default file name uses its user name.
		if (need_init_lock) {
			lock_init_private();
		}

		debug_level = 0;
		debug_dir = "B";

		debug_pipe_name.assign("debug$" + cur_user_SES_ID().toString());
		debug_pipe_size.assign(32764);

		debug_buffer_size = 100 * 1024;

		debug_file_start = 0;
		debug_file_pos.assign(0);

		Packages.stdio().enable_buf(debug_buffer_size, false);

		debug_err = false;
		init_debug = false;

		// set_debugfile with p_open false returns a null handle, so the file opens lazily on the
		// first F output.
		debug_file_handle.assign(set_debugfile("DEFAULT", false));
	}


	/**
	 * Closes any open file, resets the handle and offsets, and optionally sets the name. With
	 * p_open it opens the file in a+ mode and seeks to the end. Returns a copy of the handle: null
	 * when unopened, positive when open, negative on error.
	 */
	private Number set_debugfile(String filename, boolean p_open) {

		if (debug_file_handle.gt(0).booleanValue()) debug_file_handle.assign(Packages.stdio().f_close(debug_file_handle));

		debug_file_handle.assign(Null.toNumber());

		debug_file_start = 0;
		debug_file_pos.assign(0);

		// A null name keeps the previous debug_file_name. DEFAULT, in any case, becomes the user
		// name, $, the user id and .log, e.g. U1$42.log.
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
					debug_file_start = idx.getIntValue();
					debug_file_pos.assign(idx);
				}
			}

			// A negative result from the open or the seek is kept as the handle.
			if (idx.lt(0).booleanValue()) debug_file_handle.assign(idx);
		}

		return new Number(debug_file_handle);

	}


	private static String ns(Varchar2 str) {
		// Null values show as <NULL> in messages.
		return standard.nvl(str.getValue(), "<NULL>");
	}


	public static Boolean get_info(Varchar2 p_object, Varchar2 p_subject, Varchar2 l_info, Date l_time, Varchar2 l_user,
			Varchar2 u_ses, Varchar2 os_user, Varchar2 ora_user, Varchar2 username, Varchar2 u_info, Number p_wait) {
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
		// Java nulls become platform nulls, and p_wait defaults to 1.
		if (p_wait == null) p_wait = new Number(1);
		Boolean res = ServiceHolder.INSTANCE.get_info(p_object, p_subject, l_info, l_time, l_user, u_ses, os_user,
				ora_user, username, u_info, p_wait);
		// EventManager.processEvents(false) runs after the Service answers, before the result is
		// returned.
		new EventManager().processEvents(false);
		return res;
	}


	public Boolean info_open() {
		// Keeps the Service's answer in is_open and returns a new Boolean built from it.
		is_open.assign(ServiceHolder.INSTANCE.info_open());
		return new Boolean(is_open);
	}


	public static final class bulk_rowcount {
		/**
		 * Returns 0 for any index.
		 */
		public static Number get(Number idx) {
			return new Number(0);
		}
	}


	public Varchar2 interface_package(Varchar2 p_class_id) {
		return class_mgr().interface_package(p_class_id);
	}


	/**
	 * Operations delegated to the platform service resolved by ServiceUtils.lookup and reached
	 * through ServiceHolder.INSTANCE.
	 */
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
		// The users_info forms pass ID, and the four-argument form also passes SID.
		return get_lock_list(p_locks, p_user.ID, p_time, p_subject, p_user.SID);
	}


	public static Boolean get_lock_list(locks_tbl p_locks, users_info p_user, Date p_time) {
		return get_lock_list(p_locks, p_user.ID, p_time, Null.toVarchar2(), Null.toNumber());
	}


	public static Boolean get_lock_list(locks_tbl p_locks, users_info p_user) {
		return get_lock_list(p_locks, p_user.ID, Null.toDate(), Null.toVarchar2(), Null.toNumber());
	}


	public Varchar2 setting(Varchar2 p_name) {
		// A null or empty name returns null without any lookup. Names are trimmed and upper-cased,
		// so " acc_mode " and ACC_MODE share an entry.
		String v_name = (p_name == null || p_name.isEmptyString()) ? null : p_name.getValue().trim().toUpperCase();
		if (v_name == null) {
			return Null.toVarchar2();
		}

		// The first source is this instance's map.
		Varchar2 cached = settingsCache.get(v_name);
		if (cached != null) {
			return cached;
		}

		// The second source is the session context under setts_context; a null or empty value
		// there falls through to the settings table.
		Varchar2 value = new Varchar2(SessionContext.get().getContextItem(setts_context.getValue(), v_name));
		if (value.isNull_booleanValue() || value.isEmptyString()) {
			value.assign(get_setting(v_name));
		}
		// A found value is pushed into the session context, where other readers in the session
		// find it.
		if (!value.isNull_booleanValue()) {
			SessionContext.get().putContextItem(setts_context.getValue(), v_name, value.getValue());
		}
		// Misses are cached too, so a null result stays in this instance until put_setting or
		// clear_setting replaces it.
		settingsCache.put(v_name, value);

		return value;
	}


	public static String get_setting(String p_name) {
		// Trims and upper-cases the name; a missing setting gives Java null.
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



	public Number num_set(Varchar2 p_name) {
		Number n = new Number();
		try {
			// Any exception while reading or converting the setting returns a null Number.
			n.assign(setting(p_name));
			return n;
		} catch (Exception e) {
			return Null.toNumber();
		}
	}


	public void put_setting(Varchar2 p_name, Varchar2 p_value, Varchar2 p_description) {

		// Same normalization as in setting, so put and get address the same entry.
		String v_name = (p_name == null || p_name.isEmptyString()) ? null : p_name.rtrim().ltrim().upper().getValue();

		if (v_name == null) return;

		Setting setting = SettingsDataAccess.getInstance().getSetting(v_name);

		// A null value deletes an existing setting and drops it from both caches; if there is no
		// setting, nothing happens.
		if (p_value == null || p_value.isNull_booleanValue()) {
			if (setting != null) {
				SettingsDataAccess.getInstance().delete(setting);
				settingsCache.remove(v_name);
				SessionContext.get().removeContextItem(setts_context.getValue(), v_name);
			}
			return;
		}

		// A new setting is saved with its name before the value is set on it.
		if (setting == null) {
			setting = new Setting();
			setting.setName(v_name);
			SettingsDataAccess.getInstance().save(setting);
		}
		setting.setValue(p_value.getValue());
		// Both caches get the new value, so this instance and the session see it at once.
		settingsCache.put(v_name, p_value);

		if (p_description != null && !p_description.isNull_booleanValue()) setting.setDescription(p_description.getValue());
		SessionContext.get().putContextItem(setts_context.getValue(), v_name, p_value.getValue());
	}


	public void put_setting(Varchar2 p_name, Varchar2 p_value) {
		put_setting(p_name, p_value, Null.toVarchar2());
	}


	public void clear_setting(Varchar2 p_name) {
		// A null or empty name clears this instance's whole map but not the session context. A
		// name removes one entry, using the trimmed upper-case key for the map and the name as
		// given for the context.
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
		// Uses index 0.
		return stack_info(new Number(0));
	}


	public static Boolean get_user_locks(locks_tbl p_locks, Number p_user_id, Date p_time) {
		return LockManager.getService().get_user_locks(p_locks, p_user_id, p_time);
	}


	public static Boolean get_user_locks(locks_tbl p_locks, Number p_user_id) {
		// The time defaults to new Date(); in the shortest form the user also defaults to an empty
		// Number.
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
		// For owner X this gives X_SETTS, the key that setting and put_setting read.
		setts_context.assign(Packages.inst_info().owner().concat("_SETTS"));
	}

}
