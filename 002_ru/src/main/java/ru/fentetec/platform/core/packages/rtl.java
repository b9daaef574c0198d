/*
 * Defines the runtime-library package: a family of exceptions, two record types, shared constants
 * and the Interface that a concrete implementation must supply. Each exception carries a message
 * key of the form "core.rtl.<name>", and most also carry a negative numeric error code. The
 * records users_info and debug_rec hold final typed fields, and their assign methods copy values
 * into those fields. Interface declares a few full-arity abstract methods, and many default
 * overloads fill the omitted trailing arguments with typed nulls before delegating to them. The
 * rtl class itself holds no instance state and only passes its provider up to CorePackage.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;

/**
 * Acts as a container for the nested exceptions, records, constants and Interface; callers reach
 * the members statically, and the constructor at the bottom is its only instance member.
 */
public class rtl extends CorePackage {

	private static final long serialVersionUID = 2626428770989239876L;

	/**
	 * This exception and the next two pass only a message key to CoreRuntimeException, so unlike
	 * the ones below they set no numeric error code.
	 */
	public static final class no_data_found extends CoreRuntimeException { private static final long serialVersionUID = 1L; public no_data_found() { super("core.rtl.no_data_found"); } }

	public static final class too_many_rows extends CoreRuntimeException { private static final long serialVersionUID = 1L; public too_many_rows() { super("core.rtl.too_many_rows"); } }

	public static final class reset_package_state extends CoreRuntimeException { private static final long serialVersionUID = 1L; public reset_package_state() { super("core.rtl.reset_package_state"); } }

	/**
	 * The second constructor keeps the caught exception as the cause while reusing the same key
	 * and code -24381, so both forms report identically.
	 */
	public static final class dml_errors extends CoreRuntimeException { private static final long serialVersionUID = 1L; public dml_errors() { super("core.rtl.dml_errors", -24381); } public dml_errors(Exception e) { super("core.rtl.dml_errors", -24381, e); } }

	/**
	 * Follows the same pattern as dml_errors: one constructor without a cause and one with it,
	 * both carrying the code -20400.
	 */
	public static final class check_object extends CoreRuntimeException { private static final long serialVersionUID = 1L; public check_object() { super("core.rtl.check_object", -20400); } public check_object(Exception e) { super("core.rtl.check_object", -20400, e); } }

	/**
	 * Uses the same two-constructor pattern with the code -20500.
	 */
	public static final class cannot_lock extends CoreRuntimeException { private static final long serialVersionUID = 1L; public cannot_lock() { super("core.rtl.cannot_lock", -20500); } public cannot_lock(Exception e) { super("core.rtl.cannot_lock", -20500, e); } }

	/**
	 * ERROR_CODE is public and static, so code can compare an error code against it without
	 * creating an exception; the constructor reuses the same constant, which keeps the two in
	 * step.
	 */
	public static final class resource_busy extends CoreRuntimeException { private static final long serialVersionUID = 1L; public final static int ERROR_CODE = -54; public resource_busy() { super("core.rtl.resource_busy", ERROR_CODE); } }
	/**
	 * Uses the same pattern as resource_busy with code -60.
	 */
	public static final class resource_lock extends CoreRuntimeException { private static final long serialVersionUID = 1L; public final static int ERROR_CODE = -60; public resource_lock() { super("core.rtl.resource_lock", ERROR_CODE); } }
	/**
	 * Uses the same pattern with code -30006.
	 */
	public static final class resource_wait extends CoreRuntimeException { private static final long serialVersionUID = 1L; public final static int ERROR_CODE = -30006; public resource_wait() { super("core.rtl.resource_wait", ERROR_CODE); } }

	/**
	 * Has a single constructor only; it carries code -6508 and never takes a cause.
	 */
	public static final class invalid_package_state extends CoreRuntimeException { private static final long serialVersionUID = 1L; public invalid_package_state() { super("core.rtl.invalid_package_state", -6508); } }

	/**
	 * Has a single constructor with code -20999 and no cause.
	 */
	public static final class class_processing extends CoreRuntimeException { private static final long serialVersionUID = 1L; public class_processing() { super("core.rtl.class_processing", -20999); } }

	/**
	 * Has a single constructor with code -1031 and no cause.
	 */
	public static final class no_privileges extends CoreRuntimeException { private static final long serialVersionUID = 1L; public no_privileges() { super("core.rtl.no_privileges", -1031); } }
	/******************************************************************************
	* Предопределенные типы записи
	******************************************************************************/
	public static final class users_info {
		/**
		 * The fields are final references, so the record can never be rebound to new value
		 * objects; assign changes their contents in place instead.
		 */
		public final Number					ID;
		public final Number					INSTANCE;
		public final Number					SID;
		public final Varchar2				SES_ID;
		public final Varchar2				OS_USER;
		public final Varchar2				ORA_USER;
		public final Varchar2				USERNAME;
		public final Varchar2				INFO;

		/**
		 * Delegates to the private constructor with a freshly constructed Number for ID and a
		 * Varchar2 for SES_ID; every other field is created inside that constructor.
		 */
		public users_info() {
			this(new Number(), new Varchar2());
		}

		/**
		 * Stores the id and ses_id objects passed in as they are, so the record and the caller
		 * hold the same objects for those two fields, while the other six get their own new
		 * instances.
		 */
		private users_info(Number id, Varchar2 ses_id) {
			super();

			this.ID						= id;
			this.INSTANCE				= new Number();
			this.SID					= new Number();
			this.SES_ID					= ses_id;
			this.OS_USER				= new Varchar2();
			this.ORA_USER				= new Varchar2();
			this.USERNAME				= new Varchar2();
			this.INFO					= new Varchar2();
		}

		/**
		 * When other is null, every field is set to a typed null of its own type instead of
		 * throwing. Otherwise each field copies its value from the matching field of other through
		 * assign, so the two records keep separate value objects after the call.
		 */
		public final void assign(users_info other) {
			if (other == null) {
				this.ID.assign(Null.toNumber());
				this.INSTANCE.assign(Null.toNumber());
				this.SID.assign(Null.toNumber());
				this.SES_ID.assign(Null.toVarchar2());
				this.OS_USER.assign(Null.toVarchar2());
				this.ORA_USER.assign(Null.toVarchar2());
				this.USERNAME.assign(Null.toVarchar2());
				this.INFO.assign(Null.toVarchar2());
			} else {
				// Copies field by field in declaration order; a field added to the record must
				// also be added to both branches, or it will keep a stale value.
				this.ID.assign(other.ID);
				this.INSTANCE.assign(other.INSTANCE);
				this.SID.assign(other.SID);
				this.SES_ID.assign(other.SES_ID);
				this.OS_USER.assign(other.OS_USER);
				this.ORA_USER.assign(other.ORA_USER);
				this.USERNAME.assign(other.USERNAME);
				this.INFO.assign(other.INFO);
			}
		}
	}
	/**
	 * Every field starts as a typed null from Null, and assign is the only way to change the
	 * values afterwards.
	 */
	public static final class debug_rec {
		public final Varchar2	DEBUG_DIR			= Null.toVarchar2();
		public final Varchar2	DEBUG_PIPE_NAME		= Null.toVarchar2();
		public final Varchar2	DEBUG_FILE_NAME		= Null.toVarchar2();
		public final Number		DEBUG_LEVEL			= Null.toNumber();
		public final Number		DEBUG_BUF_SIZE		= Null.toNumber();
		public final Number		DEBUG_PIPE_SIZE		= Null.toNumber();
		public final Number		DEBUG_FILE_HANDLE	= Null.toNumber();

		/**
		 * Unlike users_info.assign this checks nothing, so a null other throws
		 * NullPointerException at the first field access before any field has changed.
		 */
		public final void assign(debug_rec other) {
			this.DEBUG_DIR.assign(other.DEBUG_DIR);
			this.DEBUG_PIPE_NAME.assign(other.DEBUG_PIPE_NAME);
			this.DEBUG_FILE_NAME.assign(other.DEBUG_FILE_NAME);
			this.DEBUG_LEVEL.assign(other.DEBUG_LEVEL);
			this.DEBUG_BUF_SIZE.assign(other.DEBUG_BUF_SIZE);
			this.DEBUG_PIPE_SIZE.assign(other.DEBUG_PIPE_SIZE);
			this.DEBUG_FILE_HANDLE.assign(other.DEBUG_FILE_HANDLE);
		}
	}
	/******************************************************************************
	* Предопределенные типы данных
	******************************************************************************/
	public static final Varchar2						string_expr		= new Varchar2("S");
	/**
	 * Together with string_expr these single-letter codes select the expression type for
	 * calculate; the overload that takes only an expression passes string_expr.
	 */
	public static final Varchar2						number_expr		= new Varchar2("N");
	public static final Varchar2						date_expr		= new Varchar2("D");
	public static final Varchar2						boolean_expr	= new Varchar2("B");
	/**
	 * Константы
	 */
	@PackageImplFunction(name = "tb$", resbase="varchar2")	public static final Varchar2				tb$ = constant.tb;
	/**
	 * Each constant is exposed under its name with a trailing "$" and a varchar2 result base
	 * through PackageImplFunction; the value itself comes from the matching field of constant.
	 */
	@PackageImplFunction(name = "lf$", resbase="varchar2")	public static final Varchar2				lf$ = constant.lf;
	@PackageImplFunction(name = "cr$", resbase="varchar2")	public static final Varchar2				cr$ = constant.cr;
	@PackageImplFunction(name = "esc$", resbase="varchar2")	public static final Varchar2				esc$ = constant.esc;
	@PackageImplFunction(name = "nl$", resbase="varchar2")	public static final Varchar2				nl$ = constant.nl;
	/******************************************************************************
	* Значения для set_debug_pipe
	******************************************************************************/
	public static final String							DEBUG2NULL  = "N";
	/**
	 * Each output-mode letter is defined twice, as a Java String and as a Varchar2 with the same
	 * letter, so a change to one letter must be repeated in its pair.
	 */
	public static final String							DEBUG2BUF   = "B";
	public static final String							DEBUG2LOG   = "L";
	public static final String							DEBUG2PIPE  = "P";
	public static final String							DEBUG2FILE  = "F";
	public static final Varchar2						debug2null	= new Varchar2("N");
	public static final Varchar2						debug2buf	= new Varchar2("B");
	public static final Varchar2						debug2log	= new Varchar2("L");
	public static final Varchar2						debug2pipe	= new Varchar2("P");
	public static final Varchar2						debug2file	= new Varchar2("F");
	//
	//****************************** Размеры для set_debug_pipe
	public static final int								DEBUGPIPESIZE = 32764;
	/**
	 * Equals 100*1024 = 102400; like DEBUGPIPESIZE it is wrapped below as a Number for calls that
	 * take Number arguments.
	 */
	public static final int								DEBUGBUFFERSIZE = 100*1024;
	/**
	 * Wraps the int constant so that the int value and the Number value always agree.
	 */
	public static final Number							debugpipesize = new Number(DEBUGPIPESIZE);	/* размер pipe для режима DEBUG2PIPE */
	public static final Number							debugbuffersize = new Number(DEBUGBUFFERSIZE);	/* размер участка памяти для режима DEBUG2BUF */
	/******************************************************************************
	 *                                     Интерфейс                              *
	 ******************************************************************************/
	public interface Interface {
	
		/**
		 * - -  --------------------------------------------------------
		 * - -   Работа с настройками по их имени
		 * - -  --------------------------------------------------------
		 */
		Varchar2 setting(Varchar2 p_name);
		//***************************** Устанавливает/сбрасывает на сессию режим вывода
		void set_debug_pipe(Varchar2				p_pipe_name);

		//***************************** Установка параметров отладки
		void set_debug(Number p_level, Varchar2 p_dir);
		//***************************** Выдача параметров отладки
		void get_debug_info(Number p_level, Number p_buf_size, Varchar2 p_dir, Number p_pipe_size);
		//***************************** Вывод строки отладки
		void debug(Varchar2 p_text, Number p_level, Boolean p_newline, Varchar2 p_dest);
		/**
		 * - -  --------------------------------------------------------
		 * - -   Преобразование Boolean в строку и число
		 * - -  --------------------------------------------------------
		 */
		default Boolean char_bool(Varchar2 p_ok) { return TypeUtils.char_bool(p_ok); }
		/**
		 * Tests isNull_booleanValue before booleanValue, so a Boolean holding null returns p_null
		 * and never reaches the true or false test; for example, TRUE gives p_true and FALSE gives
		 * p_false. A Java null ok throws on the first call.
		 */
		default Number bool_num(Boolean ok, Number p_true, Number p_false, Number p_null) {
			if (ok.isNull_booleanValue()) return p_null;
			if (ok.booleanValue())        return p_true;
			return                               p_false;
		}
		/**
		 * Replaces each Java-null argument with a default of "1" for true, "0" for false or a
		 * typed null, then wraps all three in new Varchar2 objects before delegating to
		 * TypeUtils.bool_char; bool_char(ok, null, null, null) therefore passes "1", "0" and a
		 * typed null.
		 */
		default Varchar2 bool_char(Boolean ok, Varchar2 p_true, Varchar2 p_false, Varchar2 p_null) {
			Varchar2 v_true = new Varchar2(p_true == null ? new Varchar2("1") : p_true);
			Varchar2 v_false = new Varchar2(p_false == null ? new Varchar2("0") : p_false);
			Varchar2 v_null = new Varchar2(p_null == null ? Null.toVarchar2() : p_null);
			return TypeUtils.bool_char(ok, v_true, v_false, v_null);
		}
		/**
		 * These shorter overloads pass p_true and p_false through without the Java-null
		 * substitution above; omitted values become constant.no for false, constant.yes for true
		 * and a typed null for the null case.
		 */
		default Varchar2 bool_char(Boolean ok, Varchar2 p_true, Varchar2 p_false) { return TypeUtils.bool_char(ok, p_true, p_false, Null.toVarchar2()); }
		default Varchar2 bool_char(Boolean ok, Varchar2 p_true) { return TypeUtils.bool_char(ok, p_true, constant.no, Null.toVarchar2()); }
		default Varchar2 bool_char(Boolean ok) { return TypeUtils.bool_char(ok, constant.yes, constant.no, Null.toVarchar2()); }
		/**
		 * Omitted arguments default to 1 for true, 0 for false and a typed null for the null case;
		 * for example, bool_num(FALSE) returns a Number 0 through the four-argument method.
		 */
		default Number bool_num(Boolean ok, Number p_true, Number p_false) { return bool_num(ok, p_true, p_false, Null.toNumber()); }
		default Number bool_num(Boolean ok, Number p_true) { return bool_num(ok, p_true, new Number(0), Null.toNumber()); }
		default Number bool_num(Boolean ok) { return bool_num(ok, new Number(1), new Number(0), Null.toNumber()); }


		/**
		 * - -  --------------------------------------------------------------
		 * - -   Выполнение блока SQL с выходными переменными
		 * - -  --------------------------------------------------------------
		 */
		Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4);
		/**
		 * Each shorter overload keeps the arguments it was given and pads the rest with
		 * Null.toVarchar2() up to the eleven-parameter abstract method; the SQL block plus one
		 * variable name and value gives three parameters, for instance, and the remaining eight
		 * are typed nulls.
		 */
		default Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4) { return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, Null.toVarchar2()); }
		default Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3) { return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, Null.toVarchar2(), Null.toVarchar2()); }
		default Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3) { return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2) { return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2) { return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1, Varchar2 p_value1) { return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1) { return exec_sql_out(p_sql_block, p_var, p_value, p_var1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value) { return exec_sql_out(p_sql_block, p_var, p_value, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		/**
		 * Only this three-argument form is abstract; the shorter forms pass Boolean.FALSE for
		 * p_check, and the one-argument form also passes string_expr as the type.
		 */
		Varchar2 calculate(Varchar2 p_expression, Varchar2 p_type, Boolean p_check);
		default Varchar2 calculate(Varchar2 p_expression, Varchar2 p_type) { return calculate(p_expression, p_type, Boolean.FALSE); }
		default Varchar2 calculate(Varchar2 p_expression) { return calculate(p_expression, string_expr, Boolean.FALSE); }

		/**
		 * - -  --------------------------------------------------------
		 * - -   Утилиты для работы с пакетами
		 * - -  --------------------------------------------------------
		 */
		Varchar2 safe_replace(Varchar2 p_source, Varchar2 p_old, Varchar2 p_new);
		void sn2id(Varchar2 p_sn, Varchar2 p_id_type, Varchar2 p_owner, Varchar2 p_name);
		/**
		 * - -  --------------------------------------------------------------
		 * - -   Запись в лог
		 * - -  --------------------------------------------------------------
		 */
		Boolean info_open();
		/**
		 * Only this six-argument form is abstract, and every shorter write_log overload ends here.
		 */
		void write_log(Varchar2 p_topic, Varchar2 p_text, Number p_id, Varchar2 p_code, Varchar2 p_user, Number p_sid);
		/**
		 * This overload passes a Java null for p_sid, while the shorter overloads pass
		 * Null.toNumber(), so the six-argument implementation can receive either kind of null for
		 * p_sid.
		 */
		default void write_log(Varchar2 p_topic, Varchar2 p_text, Number p_id, Varchar2 p_code, Varchar2 p_user) { write_log(p_topic, p_text, p_id, p_code, p_user, null); }
		default void write_log(Varchar2 p_topic, Varchar2 p_text, Number p_id, Varchar2 p_code) { write_log(p_topic, p_text, p_id, p_code, Null.toVarchar2(), Null.toNumber()); }
		default void write_log(Varchar2 p_topic, Varchar2 p_text, Number p_id) { write_log(p_topic, p_text, p_id, Null.toVarchar2(), Null.toVarchar2(), Null.toNumber()); }
		default void write_log(Varchar2 p_topic, Varchar2 p_text) { write_log(p_topic, p_text, Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(), Null.toNumber()); }

		/**
		 * The writelog overloads mirror write_log, but every omitted argument here, p_sid
		 * included, becomes a typed null from Null.
		 */
		void writelog(Varchar2 p_topic, Varchar2 p_text, Number p_id, Varchar2 p_code, Varchar2 p_user, Number p_sid);
		default void writelog(Varchar2 p_topic, Varchar2 p_text, Number p_id, Varchar2 p_code, Varchar2 p_user) { writelog(p_topic, p_text, p_id, p_code, p_user, Null.toNumber()); }
		default void writelog(Varchar2 p_topic, Varchar2 p_text, Number p_id, Varchar2 p_code) { writelog(p_topic, p_text, p_id, p_code, Null.toVarchar2(), Null.toNumber()); }
		default void writelog(Varchar2 p_topic, Varchar2 p_text, Number p_id) { writelog(p_topic, p_text, p_id, Null.toVarchar2(), Null.toVarchar2(), Null.toNumber()); }
		default void writelog(Varchar2 p_topic, Varchar2 p_text) { writelog(p_topic, p_text, Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(), Null.toNumber()); }
		/**
		 * - -  --------------------------------------------------------------
		 * - -   Получение даты
		 * - -  --------------------------------------------------------------
		 */
		Date getdate();


		/**
		 * - -  --------------------------------------------------------------
		 * - -   Выполнение блока SQL
		 * - -  --------------------------------------------------------------
		 */
		Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4, Varchar2 p_var5, Varchar2 p_value5);
		/**
		 * These overloads follow the same padding scheme as exec_sql_out: the given variable and
		 * value arguments are kept in order, and the rest are filled with Null.toVarchar2() up to
		 * the eleven-parameter form.
		 */
		default Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4, Varchar2 p_var5) { return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, p_value4, p_var5, Null.toVarchar2()); }
		default Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4) { return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, p_value4, Null.toVarchar2(), Null.toVarchar2()); }
		default Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4) { return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3) { return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3) { return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2) { return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2) { return execute_sql(p_sql_block, p_var1, p_value1, p_var2, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1) { return execute_sql(p_sql_block, p_var1, p_value1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1) { return execute_sql(p_sql_block, p_var1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }
		default Number execute_sql(Varchar2 p_sql_block) { return execute_sql(p_sql_block, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2()); }

		/**
		 * - -  --------------------------------------------------------
		 * - -   Получение всех параметров режима отладки
		 * - -  --------------------------------------------------------
		 */
		default void get_debug_all(rtl.debug_rec p_info) { throw new NotImplemented(this.getClass().getName()); }

		/**
		 * - -  --------------------------------------------------------
		 * - -   Получение данных о пользователе
		 * - -  --------------------------------------------------------
		 */
		default Boolean get_user_info(rtl.users_info u_info, Number u_idx, Number u_sid, Boolean p_init) { throw new NotImplemented(this.getClass().getName()); }
		/**
		 * The shorter overloads default p_init to TRUE and the missing numbers to typed nulls;
		 * they all delegate to the four-argument default, so they throw NotImplemented unless an
		 * implementation overrides that method.
		 */
		default Boolean get_user_info(rtl.users_info u_info, Number u_idx, Number u_sid) { return get_user_info(u_info, u_idx, u_sid, Boolean.TRUE); }
		default Boolean get_user_info(rtl.users_info u_info, Number u_idx) { return get_user_info(u_info, u_idx, Null.toNumber(), Boolean.TRUE); }
		default Boolean get_user_info(rtl.users_info u_info) { return get_user_info(u_info, Null.toNumber(), Null.toNumber(), Boolean.TRUE); }

		/**
		 * - -  --------------------------------------------------------
		 * - -   Получение настроечного параметра
		 * - -  --------------------------------------------------------
		 */
		default Varchar2 get_setting(Varchar2 p_name) { throw new NotImplemented(this.getClass().getName()); }
	}
	/******************************************************************************
	 *                                     Реализация                             *
	 ******************************************************************************/
	public rtl(CorePackageProvider packageProvider) {
		// Passes the provider to CorePackage unchanged; rtl has no instance fields of its own to
		// set up.
		super(packageProvider);
	}

}
