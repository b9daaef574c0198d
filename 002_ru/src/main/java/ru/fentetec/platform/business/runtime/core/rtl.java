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

@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl {
	private static final long serialVersionUID = 7762859753748143720L;

	/**
	 * Lazy loaded proxy holder
	 */
	private static class ServiceHolder {
		/**
		 * Both lookups run when ServiceHolder is first touched, which is the first call to
		 * getProxyService or rtl_nodes. JVM class initialisation runs them only once.
		 */
		private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
		private static final IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
	}

	public static Service getProxyService() {
		return ServiceHolder.INSTANCE;
	}	

	//--------------------------------------------------------------------------------
	// Кэш настроек приложения String - идентификатор настройки, Varchar2 - значение записи кэша
	private final Map<String, Varchar2> settingsCache = new HashMap<>();
	
	// Контекст получения текущей настройки
	private final static Varchar2 setts_context = new Varchar2();
	
	// Код ошибки при неуспешной компиляции пакета
	public static final String ORA_04063_ERROR = "ORA-04063";
	/**
	 * The numeric form of ORA_04063_ERROR.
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
	 * Derived from READ_TIME_OUT: 300 * 100.0 = 30000.
	 */
	private static final ru.fentetec.platform.core.runtime.type.Number READ_TIMEOUT = new ru.fentetec.platform.core.runtime.type.Number(READ_TIME_OUT.multiply(100.0));

	private final Varchar2 TEST_CMD = new Varchar2("t");

	@SuppressWarnings("unused")
	private static final Varchar2 GET_CMD = new Varchar2("g");

	/**
	 * Built from the instance owner when an rtl is constructed, so Packages.inst_info() must be
	 * usable at that point. Owner X gives "LOCKS$X$", and LOCKS_SERVER then becomes
	 * "LOCKS$X$SERVER_INFO$".
	 */
	private final Varchar2 PREFIX = new Varchar2("LOCKS$".concat(Packages.inst_info().owner().toString().concat("$" )));

	private final Varchar2 LOCKS_SERVER = new Varchar2(PREFIX.concat("SERVER_INFO$" ));

	/**
	 * 64 * 1024 = 65536.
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

	//-- Данные для инициализации пакета
	private boolean need_init_lock = true;

	private ru.fentetec.platform.core.runtime.type.Boolean is_open = Null.toBoolean();
	/**
	 * is_active and chk_get are static and shared across instances, while is_open belongs to each
	 * instance.
	 */
	private static ru.fentetec.platform.core.runtime.type.Boolean is_active = Null.toBoolean();
	private static ru.fentetec.platform.core.runtime.type.Boolean chk_get = Null.toBoolean();

	private boolean init_debug = true;
	private int debug_level = 0;
	private String debug_dir;
	private Varchar2 debug_pipe_name = Null.toVarchar2();
	private ru.fentetec.platform.core.runtime.type.Number debug_pipe_size = Null.toNumber();
	private long debug_buffer_size;
	private boolean debug_err;
	private Varchar2 debug_buf = Null.toVarchar2();

	private String debug_file_name;
	private ru.fentetec.platform.core.runtime.type.Number debug_file_handle = Null.toNumber();
	
	private int debug_file_start;

	private ru.fentetec.platform.core.runtime.type.Number debug_file_pos = Null.toNumber();

	private ru.fentetec.platform.core.runtime.type.Number rtl_srv = Null.toNumber();

	private Date curdate = Null.toDate();

	/**
	 * Static, so it is shared by all instances and rewritten by get_time.
	 */
	private static ru.fentetec.platform.core.runtime.type.Number test_time = Null.toNumber();
	
	private final ru.fentetec.platform.core.packages.constant.BooleanTable to_change_state = new ru.fentetec.platform.core.packages.constant.BooleanTable();
	
	
	@SuppressWarnings("serial")
	public static final  class bulk_error_t implements Clonable<bulk_error_t> {
		public final ru.fentetec.platform.core.runtime.type.Number ERROR_CODE;
		public final ru.fentetec.platform.core.runtime.type.Number ERROR_INDEX;

		public bulk_error_t() {
			ERROR_CODE = new ru.fentetec.platform.core.runtime.type.Number();
			ERROR_INDEX = new ru.fentetec.platform.core.runtime.type.Number();
		}

		/**
		 * Copies values into this record's own field objects, so the source stays independent.
		 * copy() builds on this.
		 */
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

	public static class bulk_error_tbl_t extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, bulk_error_t>
	{
		private static final long serialVersionUID = 1L;

		public bulk_error_tbl_t() {
			super(new TableTraits<ru.fentetec.platform.core.runtime.type.Number, bulk_error_t>(Null.toNumber(), bulk_error_t.class));
		}

		/**
		 * Starts as an empty table, then takes the contents of other.
		 */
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
	private static Varchar2 pipe_name;

	/**
	 * Конструктор
	 */
	public rtl() {
		super(new CorePackageProviderImpl());
	}

	// Текущий ID пользователя
	private ru.fentetec.platform.core.runtime.type.Number cur_user_ID() {
		// The user ID and session_id both come from the same getSessionId value. This one keeps
		// the sign, so session 42 gives user ID 42.
		Integer id = OperationContext.get().getSessionId();
		return id == null? new ru.fentetec.platform.core.runtime.type.Number(): new ru.fentetec.platform.core.runtime.type.Number(id.intValue());
	}

	// Текущий ID сессии
	private Varchar2 cur_user_SES_ID() {
		Integer id = OperationContext.get().getSessionId();
		// The session value is the negated session id as decimal text, so 42 gives "-42". With no
		// session it is a null Varchar2. Negating Integer.MIN_VALUE overflows back to itself, so
		// that id gives "-2147483648".
		return id == null? new Varchar2(): new Varchar2(Integer.toString(-id.intValue()));
	}

	// Текущий Операционный пользователь
	private Varchar2 cur_user_OS_USER() {
		// lock_init_private must run before rtl_user is dereferenced. The same guard precedes
		// every read of rtl_user in this class.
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
		// With no current session the result is a null Number. Otherwise it is a new Number
		// holding the current id, separate from uid$.
		if (uid$.isNull_booleanValue()) {
			return new ru.fentetec.platform.core.runtime.type.Number();
		}
		return new ru.fentetec.platform.core.runtime.type.Number(uid$.getLongValue());
	}
	//-------------------------------------------------------------------
	// класс для получения информации о переходе
	public class ChangeObjInfo {
		private BaseObject ref;

		private Varchar2 objId;
		private Varchar2 classId;
		private Varchar2 stateId;

		/**
		 * Id, class and state are read once here. Later changes made directly on obj are not seen
		 * by the getters.
		 */
		public ChangeObjInfo(Ref obj) {
			this.ref = obj;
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

		/**
		 * Writes the state through to the wrapped reference and to the cached copy, so getStateId
		 * and the object stay in step.
		 */
		public void setStateId(Varchar2 stateId) {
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

	public final static ru.fentetec.platform.core.runtime.type.Number act_chk_valid_sn = new ru.fentetec.platform.core.runtime.type.Number(0);
	
	public final static ru.fentetec.platform.core.runtime.type.Number act_call_trn_chk = new ru.fentetec.platform.core.runtime.type.Number(1);

	public final static ru.fentetec.platform.core.runtime.type.Number act_call_trn_mtd = new ru.fentetec.platform.core.runtime.type.Number(2);
	
	public final static ru.fentetec.platform.core.runtime.type.Number act_finish = new ru.fentetec.platform.core.runtime.type.Number(3);
	
	public final static ru.fentetec.platform.core.runtime.type.Number loop_null = new ru.fentetec.platform.core.runtime.type.Number(0);
	
	public final static ru.fentetec.platform.core.runtime.type.Number loop_s = new ru.fentetec.platform.core.runtime.type.Number(1);
	
	public final static ru.fentetec.platform.core.runtime.type.Number loop_m = new ru.fentetec.platform.core.runtime.type.Number(2);
	
	public final static ru.fentetec.platform.core.runtime.type.Number loop_sm = new ru.fentetec.platform.core.runtime.type.Number(3);

	@SuppressWarnings("serial")
	public final static class pass_state_context_t  implements Clonable<pass_state_context_t>  {

		// код деятельности, определяющий последующие действия.
		public final ru.fentetec.platform.core.runtime.type.Number ACTIVITY;
		public final ru.fentetec.platform.core.runtime.type.Number STACK_IDX;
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
		 * The fields are final, so assign copies values into the existing objects instead of
		 * replacing them.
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
			// ERROR is shared by reference between the two records. The other fields have their
			// values copied into this record's own instances.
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

	private final pass_state_context_tbl_t change_state_stack = new pass_state_context_tbl_t();
	
	/**
	 * The stack index starts at 0 for each instance.
	 */
	private final ru.fentetec.platform.core.runtime.type.Number g_stack_idx = new ru.fentetec.platform.core.runtime.type.Number(0);
	
	@PackageImplFunction(name = "sysdate", resbase = "date")
	public Date getdate() {
		Date dt = standard.sysdate();
		curdate.assign(dt);
		return dt;
	}

	public static void get_time() {
			try {
				// test_time is static, so every rtl instance shares this result: the time from
				// utils.get_time plus 30000.
				test_time.assign(utils.get_time().add(READ_TIMEOUT));
			} catch (CoreRuntimeException e) {
				// When utils.get_time fails, test_time becomes -2147483647, the negation of the
				// largest int value.
				test_time.assign(ru.fentetec.platform.core.runtime.type.Number.minus(new ru.fentetec.platform.core.runtime.type.Number(2147483647L)));
			}
	}
	
	/**
	 * Получить Oracle пользователя сессии
	 */
	@PackageImplFunction(name = "usr", resbase = "varchar2")
	public Varchar2 usr() {
		if (need_init_lock) {
			lock_init_private();
		}
		return new Varchar2(rtl_user.getUserName());
	}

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
		// Reads the node from GlobalSettings on every call and wraps it in a new Number.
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
		// A Java null buffer size is handled like a null Number. Either one leaves the current
		// buffer settings as they are.
		ru.fentetec.platform.core.runtime.type.Number v_buf_size = new ru.fentetec.platform.core.runtime.type.Number((buf_size == null) ? Null.toNumber() : buf_size);
		// debug_init runs before any debug field is written, while init_debug is still true.
		if (init_debug) {
			debug_init();
		}
		debug_err = false;
		// A null level means level 0.
		debug_level = dlevel.isNull_booleanValue() ? 0 : dlevel.getIntValue();
		// Only the first character is kept, upper-cased, so "pipe" and "p" both give "P". A null
		// or empty direction falls back to debug2buf.
		debug_dir = standard.nvl(ddir.substr(1, 1).upper(), debug2buf).getValue();
		// The stdio buffer is re-enabled with a new size only when a size is supplied.
		if (v_buf_size.isNull_booleanValue() == false) {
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
		// With no name given, the pipe is named after the session, so session 42 gives
		// "debug$-42".
		debug_pipe_name.assign(standard.nvl(pipe_name, "debug$" + cur_user_SES_ID().toString()));
		// A null size keeps the previously stored pipe size.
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
		// Only a negative result from set_debugfile counts as failure. It is reported as an
		// EXEC/EXTERNAL_ERROR message carrying the stdio text for that code.
		ru.fentetec.platform.core.runtime.type.Number idx = set_debugfile(file_name.getValue(), file_open.booleanValue());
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
		// A non-null handle in p_info means the file was open, so true is passed to open it again.
		set_debugfile(p_info.DEBUG_FILE_NAME.getValue(), p_info.DEBUG_FILE_HANDLE.isNull_booleanValue() ? false : true);
	}

	/**
	 * Fills p_info with the current settings in the shape set_debug_all reads back, so the two
	 * together save and restore the debug state.
	 */
	public void get_debug_all(debug_rec p_info) {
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
}
