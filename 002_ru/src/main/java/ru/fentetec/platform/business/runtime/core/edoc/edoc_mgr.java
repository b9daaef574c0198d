package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import java.lang.reflect.Method;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.core.container.FunctionBlock;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.business.runtime.type.Cursor;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

/**
 * CORE_EDOC: система электронного документооборота
 * <p>
 * \ingroup edoc edoc
 * \~russian Управление подписью электронных документов и данных
 * \~
 * <p>
 * Electronic document manager: automatic signing mode (enter and leave process),
 * adding signatures to documents and reading back the stored signatures.
 * <p>
 * <p>
 * Работа с документами ЭДО
 * </p>
 */
public final class edoc_mgr extends Package {

	private static final long serialVersionUID = 1L;


	/**
	 * Действие, выполняются при переходе документа в другое состояние
	 **/
	public static final Number CDA_START           = new Number(0x0000000001);		/** Проверка возможности выполнения перехода */
		/** Проверка возможности выполнения перехода */
	public static final Number CDA_CHECK_SIGNS     = new Number(0x0000000002);		/** Проверка разбора подписей */
		/** Проверка разбора подписей */
	public static final Number CDA_ADD_AS_SIGN     = new Number(0x0000000003);		/** Добавление и архивирование подписей */
		/** Добавление и архивирование подписей */
	public static final Number CDA_FINISH          = new Number(0x0000000004);		/** Завершение перехода */
		/** Завершение перехода */

	/** Версия пакета **/
	private static final Varchar2 VER_EDOC = new Varchar2("1.13.0.9");				/** Версия пакета */
				/** Версия пакета */

	/** Минимальная версия пакета ядра, с которой совместим пакет **/
	private static final Varchar2 VER_KERN = new Varchar2("6.6.0.0");				/** Версия пакета ядра*/
				/** Версия пакета ядра*/

	/** Состояние документа после подписи **/
	private static final Varchar2 SIGNED           = new Varchar2("SIGNED");		/** Документ подписан */
	/** Подписи проверены */
	/** Кодировка Windows-1251 **/
	private static final Varchar2 CL_CHARACTERSET = new Varchar2("CL8MSWIN1251");	/** Устанавливаемая кодировка */
	/** Устанавливаемая кодировка */

	/**
	 * Настройки пакета
	 **/
	private final Boolean as_do_signs = new Boolean(false);					/** Добавлять электронные подписи к документам */
					/** Добавлять электронные подписи к документам */

	/**
	 * Внутренние переменные общего назначения
	 **/
	private final Raw as_key_id = new Raw();								/** Идентификатор пользователя для глобального применения */
								/** Идентификатор пользователя для глобального применения */
	private final Varchar2 block = new Varchar2();							/** Содержимое BLOB-поля */
							/** Содержимое BLOB-поля */
	private final Number edo_enabled = new Number();							/** Опция Электронного документооборота включена */
							/** Опция Электронного документооборота включена */
	private final Number edo_installed = new Number();						/** Опция Электронного документооборота установлена */
						/** Опция Электронного документооборота установлена */
	private final edoc_logger.loglevel_t loglevel = new edoc_logger.loglevel_t();					/** Уровни протоколирования событий */
					/** Уровни протоколирования событий */
	private final edoc_messages.reason_error_t reason = new edoc_messages.reason_error_t();				/** Причины ошибок */
				/** Параметры ошибок */

	private final edoc_utils.cryptobox_t crypto = new edoc_utils.cryptobox_t();					/** Типы криптобоксов */
					/** Типы криптобоксов */


	/**********************************************************************************************
	 * Custom Exceptions
	 **********************************************************************************************/

	/** Подписи не верны **/
	public static final int	SIGNS_EXCEPTION_NUMBER_INT = (-20401);

	/** Подписи не верны **/
	public static final Number signs_exception_number = new Number(SIGNS_EXCEPTION_NUMBER_INT);

	/** Подписи не верны **/
	public static final class signs_exception extends CoreRuntimeException {
		private static final long serialVersionUID = 1L;
		/**
		 * Every constructor carries SIGNS_EXCEPTION_NUMBER_INT, so handlers recognise this
		 * exception by number through equalsTo. signs_error raises it with either the raw message
		 * or the localised text.
		 */
		public signs_exception() {
			super(SIGNS_EXCEPTION_NUMBER_INT);
		}

		public signs_exception(Exception cause) {
			super("edoc_mgr.signs_exception", SIGNS_EXCEPTION_NUMBER_INT, cause);
		}

		public signs_exception(String message) {
			super("edoc_mgr.signs_exception", SIGNS_EXCEPTION_NUMBER_INT, message);
		}
	}


	/** Недостаточно прав или файлы не доступны **/
	public static final int	FILES_EXCEPTION_NUMBER_INT = (-20402);

	/** Недостаточно прав или файлы не доступны **/
	public static final Number files_exception_number = new Number(FILES_EXCEPTION_NUMBER_INT);

	/** Недостаточно прав или файлы не доступны **/
	public static final class files_exception extends CoreRuntimeException {
		private static final long serialVersionUID = 1L;
		/**
		 * In this class files_exception is thrown only from files_error, always with
		 * FILES_EXCEPTION_NUMBER_INT and the text localised by message().get_text.
		 */
		public files_exception() {
			super(FILES_EXCEPTION_NUMBER_INT);
		}

		public files_exception(Exception cause) {
			super("edoc_mgr.files_exception", FILES_EXCEPTION_NUMBER_INT, cause);
		}

		public files_exception(String message) {
			super("edoc_mgr.files_exception", FILES_EXCEPTION_NUMBER_INT, message);
		}
	}


	/**
	 * PUBLIC TYPES
	 **/
	/** Параметры атрибута **/
	public static final class edoc_attr_t {
		public final Varchar2 type_id = new Varchar2();						/** Идентификатор типа атрибута */
		public final Number serial_number = new Number();					/** Порядковый номер атрибута */
		public final Varchar2 qualifier = new Varchar2();						/** Спецификатор */
		public final Varchar2 expression = new Varchar2();						/** Выражение */
		/**
		 * Field-by-field assign through each value's own assign. Unlike edoc_sign_t.assign there
		 * is no null check, so other must not be null.
		 */
		public final void assign(final edoc_attr_t other) {
			type_id.assign(other.type_id);
			serial_number.assign(other.serial_number);
			qualifier.assign(other.qualifier);
			expression.assign(other.expression);
		}

	}

	/**
	 * Index-by table of key-attribute descriptions keyed by Number. createValue supplies blank
	 * edoc_attr_t entries, and copy builds a separate table filled through assign.
	 */
	public static class edoc_attrs_t extends IndexByTable<Number, edoc_attr_t>
	{
		private static final long serialVersionUID = 1L;

		public edoc_attrs_t() {
			super(new TableTraits<Number, edoc_attr_t>(Null.<Number>toNumber(), edoc_attr_t.class));
		}

		@Override
		protected edoc_attr_t createValue()
		{
			return new edoc_attr_t();
		}

		@Override
		public edoc_attrs_t copy()
		{
			// The copy is a new table object filled by assign, so later changes to the table
			// structure of one do not touch the other.
			edoc_attrs_t tbl = new edoc_attrs_t();
			tbl.assign(this);
			return tbl;
		}
	}


	/** Параметры класса **/
	public static final class edoc_class_t {
		public final Varchar2 class_id = new Varchar2();						/** Идентификатор класса */
		public final Varchar2 cls_edt_map_meth = new Varchar2();				/** Наименование новой процедуры рендеринга формы */
		public final Varchar2 obj_source = new Varchar2();					/** Объект, аттрибуты которого используются для создания документа */
		public final Varchar2 cls_frm_map_meth = new Varchar2();				/** Наименование процедуры рендеринга формы */
		public final void assign(final edoc_class_t other) {
			class_id.assign(other.class_id);
			cls_edt_map_meth.assign(other.cls_edt_map_meth);
			obj_source.assign(other.obj_source);
			cls_frm_map_meth.assign(other.cls_frm_map_meth);
		}

	}

	/** Подпись документа **/
	public static final class edoc_sign_t implements Clonable<edoc_sign_t> {
		public final Number RES = new Number();								/** Результат обработки подписи */
		public final Raw KEY_ID = new Raw();									/** Идентификатор подписи */
		public final Varchar2 TYPE_ID = new Varchar2();						/** Тип подписи документа */
		public final Varchar2 CHARSET = new Varchar2();		/** Набор символов */
		public final Raw SIGN = new Raw();									/** Подпись документа */

		public edoc_sign_t() {}

		/**
		 * Copy constructor built on assign, so a null source yields a signature with all fields
		 * null.
		 */
		public edoc_sign_t(final edoc_sign_t other){
			this();
			assign(other);
		}

		public final void assign(final edoc_sign_t other) {
			// A null source clears all five fields to null values instead of throwing, which lets
			// callers reset a signature slot with assign(null).
			if(other == null){
				RES.assign(Null.<Number>toNumber());
				KEY_ID.assign(Null.<Raw>toRaw());
				TYPE_ID.assign(Null.<Varchar2>toVarchar2());
				CHARSET.assign(Null.<Varchar2>toVarchar2());
				SIGN.assign(Null.<Raw>toRaw());
			}else{
				RES.assign(other.RES);
				KEY_ID.assign(other.KEY_ID);
				TYPE_ID.assign(other.TYPE_ID);
				CHARSET.assign(other.CHARSET);
				SIGN.assign(other.SIGN);
			}
		}

		@Override
		public edoc_sign_t copy()
		{
			// copy goes through assign, so it follows the same field-by-field rules as the copy
			// constructor.
			edoc_sign_t cpy = new edoc_sign_t();
			cpy.assign(this);
			return cpy;
		}

	}


	/** Контекст выполнения перехода документа **/
	public static final class transition_ctx_t {
		public final Varchar2 class_id = new Varchar2();						/** Идентификатор класса */
		public final Varchar2 edt_id = new Varchar2();						/** Тип документа */
		public final Varchar2 obj_id = new Varchar2();						/** Идентификатор документа */
		public final Boolean is_edoc = new Boolean(false);					/** Является электронным документом */
		public final Varchar2 ostate_id = new Varchar2();						/** Исходное состояние обрабатываемого документа */
		public final Varchar2 istate_id = new Varchar2();						/** Целевое состояние обрабатываемого документа */
		public final Boolean state_changed = new Boolean(false);				/** Переход в новое состояние был выполнен */
		/**
		 * Set by check_start when the target state's failed_signs_i column is '1'. While true,
		 * check_edoc_sign logs signature failures instead of raising them.
		 */
		public final Boolean failed_signs_i = new Boolean(false);				/** Все проверяемые подписи не действительны */
		/**
		 * Holds the source state's marker or '0'. When it is '0', check_start replaces it with the
		 * marker count for the document, and the result is passed to crypt_mgr as the archive
		 * flag.
		 */
		public final Varchar2 archive_check = new Varchar2();					/** Проверка подписей при архивации */
		/**
		 * Marker count for the document, '0' or '1' as text. It stays unset when the source state
		 * already allows archive checks, and commit_signs then treats it as '0' through nvl.
		 */
		public final Varchar2 archive_markers = new Varchar2();				/** Маркеры разрешения архивации документов по состояниям */
		/**
		 * Marker value of the target state. Any value other than '0' makes commit_signs insert a
		 * marker row once the state has changed.
		 */
		public final Varchar2 archive_ability = new Varchar2();				/** Признак возможности архивации документа */
		public final Number required_signs_i = new Number();					/** Подписи, не наличие которых блокирует переход */
		public final Number required_signs_o = new Number();					/** Подписи, не наличие которых блокирует переход */
		/**
		 * Number of stored signatures for type and object. It is reset to 0 after a source-state
		 * wipe and raised by one after each automatic signature in add_as_sign(ctx).
		 */
		public final Number existing_signs = new Number();					/** Подписи, не наличие которых блокирует переход */
		public final Varchar2 src_id = new Varchar2();						/** Ключ-источник для подписи документа */
		public final Varchar2 block = new Varchar2();							/** Интерфейс доступа к BLOB-полям */
		public final Varchar2 sign_dat = new Varchar2();						/** Данные для подписи */
		/**
		 * A new context starts at CDA_START, so the first check_driver call runs check_start.
		 * Every later step overwrites this field with the next action.
		 */
		public final Number action = new Number(CDA_START);					/** Выполняемое действие */
		public final void assign(final transition_ctx_t other) {
			class_id.assign(other.class_id);
			edt_id.assign(other.edt_id);
			obj_id.assign(other.obj_id);
			is_edoc.assign(other.is_edoc);
			ostate_id.assign(other.ostate_id);
			istate_id.assign(other.istate_id);
			state_changed.assign(other.state_changed);
			failed_signs_i.assign(other.failed_signs_i);
			archive_check.assign(other.archive_check);
			archive_markers.assign(other.archive_markers);
			archive_ability.assign(other.archive_ability);
			required_signs_i.assign(other.required_signs_i);
			required_signs_o.assign(other.required_signs_o);
			existing_signs.assign(other.existing_signs);
			src_id.assign(other.src_id);
			block.assign(other.block);
			sign_dat.assign(other.sign_dat);
			action.assign(other.action);
		}

	}


	/**********************************************************************************************
	 * PUBLIC ROUTINES
	 **********************************************************************************************/

	/** Проверка включения опции **/
	public Number is_enabled () {
		// The option is asked of opt_mgr once per package instance. After the first call the
		// cached 1 or 0 in edo_enabled is returned without asking again.
		if ( edo_enabled.isNull_booleanValue() ) {

			if (Packages.opt_mgr().option_enabled( new Varchar2("CORE_EDOC") ).booleanValue()){
				edo_enabled.assign(1);
			}else{
				edo_enabled.assign(0);
			}

		}

		return edo_enabled;
	}


	/** Проверка установки опции **/
	public Number is_installed () {
		if ( edo_installed.isNull_booleanValue() ) {

			int result = 0;
			// Cached from the container setting edoc.installed on first use. Almost every public
			// routine below returns early, or returns null or zero, unless this is 1.
			if(GlobalSettings.get().isContainerSettingEnabled("edoc.installed"))
				result = 1;

			edo_installed.assign(result);
		}

		return edo_installed;
	}


	
	public void logoff() {
		// The logoff is forwarded to crypt_mgr only when the option is installed; otherwise the
		// call does nothing.
		if ( ( ( this.is_installed().eq(1)) ).booleanValue() ) {
			Packages.crypt_mgr().logoff();
		}
	}


	/**********************************************************************************************
	 * PRIVATE ROUTINES
	 **********************************************************************************************/

	/** Добавляет описание свойства в ошибку **/
	private void add_prop (
			final Varchar2 props,
			final Varchar2 name,
			final Varchar2 _value
	)
	{
		// Appends one property to the pipe-delimited list in props, in place. Example: props null,
		// name A and value x|y give |A x||y|. A following call with name B and a null value gives
		// |A x||y|B|. Pipes inside a name or value are doubled, so single pipes stay separators.
		Varchar2 value = _value!=null?_value:new Varchar2(Null.<Varchar2>toVarchar2());

		if ( props.isNull_booleanValue() )
		{
			// An empty list is seeded with the opening pipe, so every entry is framed by pipes on
			// both sides.
			props.assign("|");
		}

		props.assign(props.concat(standard.replace ( name , new Varchar2("|"), new Varchar2("||") )));

		if ( !(value.isNull_booleanValue()) )
		{
			props.assign(props.concat(new Varchar2(" ")).concat(standard.replace ( value , new Varchar2("|"), new Varchar2("||") )));
		}

		props.assign(props.concat(new Varchar2("|")));
	}


	/** Протоколирует ошибку провайдера и поднимает исключение **/
	private void provider_error (
			final Varchar2 _p_class_id,
			final Varchar2 _p_edt_id,
			final Number _p_obj_id,
			final Varchar2 p_err,
			final Boolean _p_repeat
	)
	{
		// Logs the error under the extproc_lib reason and then always throws
		// edoc_utils.provider_error, so a call never returns normally. With p_repeat the message
		// is passed on as it is; otherwise it is localised through message().get_text.
		final Varchar2 p_class_id = _p_class_id!=null?_p_class_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Varchar2 p_edt_id = _p_edt_id!=null?_p_edt_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Number p_obj_id = _p_obj_id!=null?_p_obj_id:new Number(Null.<Number>toNumber());
		final Boolean p_repeat = _p_repeat!=null?_p_repeat:new Boolean(false);

		/* протоколирование события */
		Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, reason.extproc_lib, p_err);

		if ( p_repeat.booleanValue() ) {
			// повторное поднятие исключения о возникшей ошибке
			throw new edoc_utils.provider_error(p_err.getValue());
		}else {
			// поднятие исключения о возникшей ошибке с перехватом локализации в формате - [<PKG><ERR>]<ERR_TEXT>
			throw new edoc_utils.provider_error(Packages.message().get_text(new Varchar2("EDOC"), reason.extproc_lib,  p_err).getValue());
		}

	}


	/** Протоколирует ошибку в подписях и поднимает исключение **/
	private void signs_error (
			final Varchar2 _p_class_id,
			final Varchar2 _p_edt_id,
			final Number _p_obj_id,
			final Varchar2 _p_reason,
			final Varchar2 p_err,
			final Boolean _p_repeat
	)
	{
		// Logs the error and always ends in a signs_exception. Callers such as not_enough_signs,
		// check_signs and add_sign rely on this to stop. A null p_reason falls back to
		// reason.extproc_lib for both the log and the localised text.
		final Varchar2 p_class_id = _p_class_id!=null?_p_class_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Varchar2 p_edt_id = _p_edt_id!=null?_p_edt_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Number p_obj_id = _p_obj_id!=null?_p_obj_id:new Number(Null.<Number>toNumber());
		final Varchar2 p_reason = _p_reason!=null?_p_reason:new Varchar2(Null.<Varchar2>toVarchar2());
		final Boolean p_repeat = _p_repeat!=null?_p_repeat:new Boolean(false);

		/* определение состояния */
		final Varchar2 rsn = new Varchar2 ( standard.nvl ( p_reason, reason.extproc_lib ) );
		final Varchar2 err = new Varchar2 ( p_err );

		/* информация об ошибке */
		if ( standard.instr ( standard.nvl ( err, new Varchar2("|") ), new Varchar2("|").concat(params.reason) ).eq(0).booleanValue() ) {
			// The reason property is added only when err does not already contain '|' followed by
			// the reason property name, so an already tagged message is not tagged twice. A null
			// err is searched as '|' and therefore always gets the property.
			add_prop ( err, params.reason, rsn );
		}

		/* протоколирование события */
		Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, rsn, err);

		if ( p_repeat.booleanValue() ) {
			// repeat exception for unknown reason
			throw new signs_exception(err.getValue());
		}else {
			// raise exception for known reason with message localisation like [<PKG><ERR>]<ERR_TEXT>

			throw new signs_exception(Packages.message().get_text(new Varchar2("EDOC"), rsn,  err).getValue());
		}

	}


	/** Протоколирует ошибку в файлах и поднимает исключение **/
	private void files_error (
			final Varchar2 _p_class_id,
			final Varchar2 _p_edt_id,
			final Number _p_obj_id,
			final Varchar2 _p_reason,
			final Varchar2 p_err
	)
	{
		// Logs the error and always throws files_exception with the localised text. Unlike
		// signs_error it takes no repeat flag and adds no reason property to the message.
		final Varchar2 p_class_id = _p_class_id!=null?_p_class_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Varchar2 p_edt_id = _p_edt_id!=null?_p_edt_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Number p_obj_id = _p_obj_id!=null?_p_obj_id:new Number(Null.<Number>toNumber());
		final Varchar2 p_reason = _p_reason!=null?_p_reason:new Varchar2(Null.<Varchar2>toVarchar2());

		/* определение состояния */
		final Varchar2 rsn = new Varchar2 ( standard.nvl ( p_reason, reason.extproc_lib ) );

		/* протоколирование события */
		Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, rsn, p_err);

		throw new files_exception(Packages.message().get_text(new Varchar2("EDOC"), rsn,  p_err).getValue());

	}


	/**********************************************************************************************
	 * PUBLIC ROUTINES
	 **********************************************************************************************/

	/** Возвращает версию пакета **/
	public Varchar2 get_version () {

		// Returns null instead of VER_EDOC when the option is not installed, so a null result also
		// means "not installed".
		if ( !(is_installed().eq(1)).booleanValue() ) {
			return Null.toVarchar2();
		}else {
			return VER_EDOC;
		}

	}


	/** Возвращает поддерживаемую версию пакета ядра **/
	public Varchar2 get_kernel_version () {

		// Same rule as get_version: VER_KERN is reported only when the option is installed.
		if ( !(is_installed().eq(1)).booleanValue() ) {
			return Null.toVarchar2();
		}else {
			return VER_KERN;
		}

	}


	/** Поддержка PKI криптобоксов **/
	public Number pki_supported () {

		// Three-valued result: null when not installed, 1 when crypt_mgr reports a crypto box id
		// equal to crypto.pki, and 0 otherwise. check_start uses a result of 1 to decide whether
		// to count uncommitted signatures.
		if ( !(is_installed().eq(1)).booleanValue() ) {
			return Null.toNumber();
		}else {

			if ( Packages.crypt_mgr().get_crypt_info().id.eq(crypto.pki).booleanValue() ) {
				return new Number(1);
			}else {
				return new Number(0);
			}

		}

	}


	/** Поддержка AVEST криптобоксов **/
	public Number avest_supported () {

		// Same three-valued scheme as pki_supported, compared against crypto.avest.
		if ( !(is_installed().eq(1)).booleanValue() ) {
			return Null.toNumber();
		}else {

			if ( Packages.crypt_mgr().get_crypt_info().id.eq(crypto.avest).booleanValue() ) {
				return new Number(1);
			}else {
				return new Number(0);
			}

		}

	}


	/**********************************************************************************************
	 * PRIVATE ROUTINES
	 **********************************************************************************************/

	/** Возвращает описание ошибки **/
	private Varchar2 get_err_props (
			final Varchar2 p_err
	)
	{
		// Reduces an error text to its first line and strips a leading ORA- prefix. Example:
		// 'ORA-20401: bad sign' followed by a second line becomes 'bad sign'. ORA- starts at
		// position 1, so the first eleven characters 'ORA-20401: ' are cut.
		Varchar2 err = new Varchar2();
		Number n = new Number();

		try {
			// Without a line feed instr gives 0, substr is asked for length -1 and yields null,
			// and nvl then falls back to the whole text.
			err.assign(standard.nvl ( standard.substr ( p_err, new Number(1), standard.instr ( p_err, standard.chr(new Number(10)) ).subtract(new Number(1)) ), p_err ));

			n.assign(standard.instr ( err, new Varchar2("ORA-") ));

			// Only an ORA- found within the first eleven characters triggers the cut. The text is
			// then always taken from character 12.
			if ( ( n.ge(new Number(1)).and(n.le(new Number(11))) ).booleanValue() ) {
				return standard.substr ( err, new Number(12) );
			}else {
				return err;
			}

		}
		catch (CoreRuntimeException _e) {
			// A CoreRuntimeException while parsing returns the original text unchanged, so message
			// building goes on with the raw error.
			Context.pushException(_e);
			try {
				return p_err;
			}
			finally {
				Context.popException(_e);
			}
		}


	}



    /**
     * Always ends with a signs_exception and never returns normally. The reason is
     * reglament_is_absent when EDOC_CLASSES has no row for the class, empty_cls_frm_map_meth when
     * the form method name is null, and not_enough_signs otherwise. The message carries the state,
     * the required and existing counts and the short name that was read.
     */
    private void not_enough_signs(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Varchar2 p_obj_id, final Varchar2 p_state_id, final Number p_required_signs, final Number p_existing_signs) {
        final Varchar2 meth_short_name = new Varchar2();
        // The local class closes over meth_short_name. A message built before the query has
        // succeeded carries a null name; one built afterwards carries the value read.
        class get_message_class {
            public Varchar2 get_message(Varchar2 p_err) {
                if (p_err == null) {
                    p_err = new Varchar2(Null.toVarchar2());
                }

                final Varchar2 msg = new Varchar2(get_err_props(p_err));
                add_prop(msg, params.proc, new Varchar2("EDOC.NOT_ENOUGH_SIGNS"));
                add_prop(msg, params.class_id, p_class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id);
                add_prop(msg, params.state_id, p_state_id);
                add_prop(msg, params.cls_frm_map_meth, meth_short_name);
                add_prop(msg, params.required_signs, p_required_signs.toVarchar2());
                add_prop(msg, params.have_signs, p_existing_signs.toVarchar2());
                return msg;
            }
        };
        final get_message_class get_message = new get_message_class();
        // Определение короткого имени операции просмотра ЭД
        try {
            final SqlCursor sql = Context.SQL();
            sql.prepare("select CLS_FRM_MAP_METH from EDOC_CLASSES where class_id = ?");
            sql.setVarchar2(1, p_class_id);
            sql.open(true);
            try {
                // A class without a row makes fetchExactlyOne raise NO_DATA_FOUND. The handler
                // below maps that error to reglament_is_absent and rethrows any other error
                // unchanged.
                sql.fetchExactlyOne();
                sql.getVarchar2(1, meth_short_name);
            } finally {
                sql.close();
            }
        } catch (final CoreRuntimeException ex) {
            Context.pushException(ex);
            try {
                // 100 - запись не найдена
                if (!ex.equalsTo(CoreRuntimeException.NO_DATA_FOUND)) {
                    throw ex;
                }
                Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.NOT_ENOUGH_SIGNS] Не могу получить короткое имя операции просмотра"));
                signs_error(p_class_id, p_edt_id, p_obj_id.toNumber(), reason.reglament_is_absent, get_message.get_message(Packages.edoc_utils().format_err_msg(reason.reglament_is_absent_err, null, null)), null);
            } finally {
                Context.popException(ex);
            }
        }

        // Reached when the row exists but its CLS_FRM_MAP_METH column is null.
        if (meth_short_name.isNull_booleanValue()) {
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.NOT_ENOUGH_SIGNS] Пустое короткое имя операции просмотра"));
            signs_error(p_class_id, p_edt_id, p_obj_id.toNumber(), reason.empty_cls_frm_map_meth, get_message.get_message(Packages.edoc_utils().format_err_msg(reason.empty_cls_frm_map_meth_err, null, null)), null);
        }

        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.NOT_ENOUGH_SIGNS] Короткое имя операции просмотра: ").concat(meth_short_name));
        // End of the normal path: the exception is raised even when the short name was found, and
        // the name goes into the message.
        signs_error(p_class_id, p_edt_id, p_obj_id.toNumber(), reason.not_enough_signs, get_message.get_message(Packages.edoc_utils().format_err_msg(reason.not_enough_signs_err, null, null)), null);
    }


    /**
     * Asks the class's Agent package for the document type through its GET_EDOC_TYPE method.
     * get_edoc_src does the same with GET_EDOC_SRC.
     */
    public Varchar2 get_edoc_type(Varchar2 p_class_id, Varchar2 p_obj_id) {
        return get_edoc_(p_class_id, p_obj_id, "GET_EDOC_TYPE");
    }


    public Varchar2 get_edoc_src(Varchar2 p_class_id, Varchar2 p_obj_id) {
        return get_edoc_(p_class_id, p_obj_id, "GET_EDOC_SRC");
    }


    /**
     * Resolves the Agent class for p_class_id and picks its public method named method_name that
     * takes one parameter. It loads the object through valmgr and adapts it to that parameter's
     * type, then invokes the method and returns its Varchar2 result.
     */
    private Varchar2 get_edoc_(Varchar2 p_class_id, final Varchar2 p_obj_id, final String method_name) {
        try {
            Class<? extends Package> javaClass = getMethodClass(p_class_id);

            final Method javaMethod = MethodUtils.getMethodWithParameters(javaClass.getMethods(), method_name, 1);
            Class<?>[] argClasses = javaMethod.getParameterTypes();
            final BaseObject instance = (BaseObject) valmgr.getObject(p_obj_id, p_class_id);
            // MethodAdapter turns the instance into whatever reference type the agent method
            // declares for its single parameter.
            Object refObj = MethodAdapter.getRefForInstance(argClasses[0], instance);
            final Object[] argValues = {refObj};

            // The call runs inside doWithDAO. It uses the instance's DAO, or the class DAO from
            // DataSourceService when valmgr returned null, so the agent reads through the matching
            // data source.
            return OperationContext.get().doWithDAO(new FunctionBlock<Varchar2>() {
                @Override
                public Varchar2 invoke() {
                    try {
                        return (Varchar2) javaMethod.invoke(Context.getPackage(javaClass), argValues);
                    } catch (Exception e) {
                        // Reflection failures surface wrapped in a CoreRuntimeException, and so do
                        // exceptions thrown by the agent method, which Method.invoke reports
                        // wrapped.
                        throw new CoreRuntimeException(e);
                    }
                }
            }, (instance != null ? instance.getDAO() : DataSourceService.getClassDAO(p_class_id.getValue())));
        } catch (CoreRuntimeException e){
            // A CoreRuntimeException passes through unwrapped, so callers can still match its
            // error number. Any other exception is wrapped.
            throw e;
        } catch(Exception e) {
            throw new CoreRuntimeException(e);
        }
    }


    /**
     * Calls the Agent's two-argument GET_EDOC_BLOCK with the document type and the object id
     * converted to Number. Unlike get_edoc_, it does not load the instance and always runs under
     * the class DAO.
     */
    public Varchar2 get_edoc_block(Varchar2 p_class_id, final Varchar2 p_edt_id, final Varchar2 p_obj_id) {
        try {
            Class<? extends Package> javaClass = getMethodClass(p_class_id);

            final Method javaMethod = MethodUtils.getMethodWithParameters(javaClass.getMethods(), "GET_EDOC_BLOCK", 2);
            final Object[] argValues = {p_edt_id, p_obj_id.toNumber()};

            return OperationContext.get().doWithDAO(new FunctionBlock<Varchar2>() {
                @Override
                public Varchar2 invoke() {
                    try {
                        return (Varchar2) javaMethod.invoke(Context.getPackage(javaClass), argValues);
                    } catch (Exception e) {
                        throw new CoreRuntimeException(e);
                    }
                }
            }, DataSourceService.getClassDAO(p_class_id.getValue()));
        } catch (CoreRuntimeException e){
            throw e;
        } catch(Exception e) {
            throw new CoreRuntimeException(e);
        }
    }



    /**
     * Fills p_src_id and p_block in place through the class's Agent. The source is fetched before
     * the block, so a failing source call leaves p_block untouched.
     */
    public void get_block_and_src(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Varchar2 p_obj_id, final Varchar2 p_src_id, final Varchar2 p_block) {
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.GET_BLOCK_AND_SRC] Получение текущего блока и источника"));

        p_src_id.assign(get_edoc_src(p_class_id, p_obj_id));
        p_block.assign(get_edoc_block(p_class_id, p_edt_id, p_obj_id));

        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.GET_BLOCK_AND_SRC] Источник: ").concat(p_src_id));
        Packages.edoc_logger().ws(loglevel.block, new Varchar2("[EDOC.GET_BLOCK_AND_SRC] Блок: ").concat(p_block));
    }


    /**
     * Builds the Agent class name from the business package, the lower-cased class id and the
     * fixed edoc.Agent suffix. Example: class id ACCOUNT gives <business
     * package>.account.edoc.Agent.
     */
    private static Class<? extends ru.fentetec.platform.core.runtime.type.Package> getMethodClass(Varchar2 p_class_id) throws Exception {
        String javaClassName = new StringBuilder().append(GlobalSettings.get().getBusinessPackage()).append(".")
                .append(p_class_id.getValue().toLowerCase()).append(".").append("edoc").append(".").append("Agent")
                .toString();

        return MethodUtils.getMethodClass(javaClassName);
    }



    /**
     * Fills state, type, source and block for an object, all in place. p_edt_id is both input and
     * output: when it is null, the Agent's document type replaces it. The state is read from
     * Instance.stateId, so valmgr must return an Instance for the class.
     */
    private void get_edo_data(final Varchar2 p_class_id, final Varchar2 p_obj_id, final Varchar2 p_state_id, Varchar2 p_edt_id, final Varchar2 p_src_id, final Varchar2 p_block) {
        final Varchar2 edt_id = new Varchar2(standard.nvl(p_edt_id, get_edoc_type(p_class_id, p_obj_id)));

        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.GET_EDO_DATA] Получение текущего блока, источника и состояния"));
        p_state_id.assign(((Instance) valmgr.getObject(p_obj_id, p_class_id)).stateId);
        p_edt_id.assign(edt_id);

        // Without a document type nothing more is fetched, and p_src_id and p_block keep whatever
        // the caller passed in.
        if (!edt_id.isNull_booleanValue()) {
            get_block_and_src(p_class_id, edt_id, p_obj_id, p_src_id, p_block);
        }

        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.GET_EDO_DATA] Состояние: ").concat(p_state_id));
        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.GET_EDO_DATA] ТЭД: ").concat(p_edt_id));
        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.GET_EDO_DATA] Источник: ").concat(p_src_id));
        Packages.edoc_logger().ws(loglevel.block, new Varchar2("[EDOC.GET_EDO_DATA] Блок: ").concat(p_block));
    }



    /**
     * Verifies one signature against p_block through crypt_mgr.verify_data_sign and on success
     * returns the signer's certificate id in p_key_id. Signature errors are logged and swallowed
     * when p_failed_signs_i is true and raised through signs_error otherwise. Provider errors go
     * to provider_error, and any other error is rethrown unchanged.
     */
    private void check_edoc_sign(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Varchar2 p_src_id, final Varchar2 p_obj_id, final Object p_block,
                                 final Raw p_sign, final Varchar2 p_characterset, final Varchar2 p_archive_check, final Date p_created,
                                 final Boolean p_failed_signs_i, final Raw p_key_id, Boolean raise_expired) {

        // raise_expired defaults to false. add_sign and add_as_sign(ctx) pass TRUE when checking a
        // signature that is being added.
        final Boolean p_raise_expired = (raise_expired != null ? raise_expired : new Boolean(false));
        crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
        class get_message_class {
            public Varchar2 get_message(Varchar2 p_err) {
                if (p_err == null) {
                    p_err = new Varchar2(Null.toVarchar2());
                }
                final Varchar2 msg = new Varchar2(get_err_props(p_err));
                add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_EDOC_SIGN"));
                add_prop(msg, params.class_id, p_class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id);
                add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(p_key_id));
                return msg;
            }
        };
        get_message_class get_message = new get_message_class();

        try {
            signed_data.edt_id.assign(p_edt_id);
            signed_data.src_id.assign(p_src_id);
            signed_data.archive_check.assign(p_archive_check);
            signed_data.created.assign(p_created);

            // signed_data carries the document type, source, archive flag and creation time that
            // crypt_mgr checks together with the block, signature and character set.
            Packages.crypt_mgr().verify_data_sign(signed_data, p_block, p_sign, p_characterset, p_raise_expired);

            p_key_id.assign(signed_data.signer.certificate.id);

        } catch (final CoreRuntimeException ex) {
            Context.pushException(ex);
            try {
                if (ex.equalsTo(edoc_utils.SIGNS_ERROR_NUMBER_INT)) {
                    if (p_failed_signs_i.booleanValue()) {
                        // The logged reason is the reason property extracted from the SQLERRM
                        // text, so the log keeps the crypto layer's own classification while the
                        // transition goes on.
                        Packages.edoc_logger().log(p_obj_id.toNumber(), p_class_id, p_edt_id,
                                Packages.method().extract_property(Context.SQLERRM(), params.reason),
                                get_message.get_message(null));
                        Packages.edoc_logger().ws(loglevel.info,
                                new Varchar2("[EDOC.CHECK_EDOC_SIGN] Конечное состояние разрешает игнорировать ошибку."));
                    } else {
                        // p_repeat TRUE passes the formatted text on as it is instead of
                        // localising it a second time.
                        signs_error(p_class_id, p_edt_id, p_obj_id.toNumber(),
                                null, get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
                    }
                } else if (ex.equalsTo(edoc_utils.PROVIDER_ERROR_NUMBER_INT)) {
                    provider_error(p_class_id, p_edt_id, p_obj_id.toNumber(),
                            get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
                } else {
                    throw ex;
                }
            } finally {
                Context.popException(ex);
            }

        }
    }


    /**
     * Automatic mode needs both a loaded key and the as_do_signs flag. leave_process clears only
     * the flag, so enter_process can restore the mode without loading the key again.
     */
    private Boolean is_as_mode() {
        return Boolean.not(as_key_id.isNull()).and(as_do_signs);
    }



  /**
   * First transition step. It reads the signature rules of the source and target states from
   * edoc_type_states and counts the stored signatures. The next action is CDA_CHECK_SIGNS when
   * signatures exist or neither state is controlled, and CDA_FINISH after a wipe that leaves
   * nothing to check. Otherwise, with no signatures yet, it hands off to check_count.
   */
  private void check_start(transition_ctx_t ctx) {

    class get_message {
      public Varchar2 get_message( Varchar2 p_err_) {
        Varchar2 p_err = p_err_ != null ? p_err_ : new Varchar2(Null.toVarchar2());
        Varchar2 msg = new Varchar2(get_err_props(p_err));
        add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_START"));
        add_prop(msg, params.class_id, ctx.class_id);
        add_prop(msg, params.edoc_type_id, ctx.edt_id);
        add_prop(msg, params.object_id, ctx.obj_id);
        return msg;
      }

    }

    get_message get_message = new get_message();

    // Removes all signatures and markers of the document instance
    class delete_signs {
      /**
       * Removes every stored signature and every archive marker of the instance for this type.
       * There is no is_new filter, so signatures committed in earlier transitions are removed as
       * well.
       */
      public void delete_signs( Varchar2 p_edt_id, ru.fentetec.platform.core.runtime.type.Number p_obj_id) {
        SqlCursor _sql;
        _sql = Context.SQL();

        _sql.prepare(
                "delete from edoc_signs where type_id = ? and obj_id = ?"
        );
        _sql.setVarchar2(1, p_edt_id);
        _sql.setNumber(2, p_obj_id);
        _sql.open(false);
        _sql.close();
        _sql = Context.SQL();

        _sql.prepare(
                "delete from edoc_markers where type_id = ? and obj_id = ?"
        );
        _sql.setVarchar2(1, p_edt_id);
        _sql.setNumber(2, p_obj_id);
        _sql.open(false);
        _sql.close();
      }

    }

    delete_signs delete_signs = new delete_signs();

    Packages.edoc_logger(
    ).ws(loglevel.proc, new Varchar2("Сбор данных о переходе [CHECK_START]"
    ));
    Packages.edoc_logger(
    ).ws(loglevel.stack, new Varchar2("[EDOC.CHECK_START]"
    ));
    Packages.edoc_logger(
    ).ws(loglevel.proc, new Varchar2("[EDOC.CHECK_START] ТБП: \"").concat(ctx.class_id
    ).concat("\", ТЭД: \"").concat(ctx.edt_id
    ).concat("\", Экземпляр: \"").concat(ctx.obj_id
    ).concat("\", Переход из \"").concat(ctx.ostate_id
    ).concat("\" в \"").concat(ctx.istate_id
    ).concat("\""));

    try{
      // A missing source-state row is not an error. required_signs_o and archive_check keep their
      // earlier values, and the source state counts as uncontrolled.
      SqlCursor _sql = Context.SQL();

      _sql.prepare(
              "select required_signs_o, nvl(marker, '0') from edoc_type_states" +
                      " where type_id = ? and state_id = ?"
      );
      _sql.setVarchar2(1, ctx.edt_id);
      _sql.setVarchar2(2, ctx.ostate_id);
      _sql.open(true);
      try{
        _sql.fetchExactlyOne();
        _sql.getNumber(1, ctx.required_signs_o);
        _sql.getVarchar2(2, ctx.archive_check);
      }
      finally{
        _sql.close();
      }
    }
    catch(CoreRuntimeException _e){
      Context.pushException(_e);
      try{
        // 100: no data found
        if (_e.equalsTo(CoreRuntimeException.NO_DATA_FOUND)){
          Packages.edoc_logger(
          ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Исходное состояние не контролируется"
          ));
        }
        else throw _e;
      }
      finally{
        Context.popException(_e);
      }
    }

    // A source marker other than '0' allows archive checks by itself, so the document's own
    // markers are not consulted.
    if (ctx.archive_check.ne("0").booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Исходное состояние разрешает архивную проверку,"
      ));
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] пропускаем поиск маркера."
      ));
    }
    else{
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Проверяем наличие маркера разрешения архивной проверки."
      ));
      // rownum <= 1 caps the count at 1, so archive_markers becomes '0' or '1', and that same
      // value then becomes the archive flag.
      SqlCursor _sql = Context.SQL();
      _sql.prepare(
              "select count(*) from edoc_markers where type_id = ? and obj_id = ? and rownum <= 1"
      );
      _sql.setVarchar2(1, ctx.edt_id);
      _sql.setVarchar2(2, ctx.obj_id);
      _sql.open(true);
      try{
        _sql.fetchExactlyOne();
        _sql.getVarchar2(1, ctx.archive_markers);
      }
      finally{
        _sql.close();
      }
      ctx.archive_check.assign(ctx.archive_markers);
      if (ctx.archive_check.ne("0").booleanValue()){
        Packages.edoc_logger(
        ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Маркер найден, разрешаем архивную проверку."
        ));
      }
    }

    Varchar2 failed_signs_i = new Varchar2();

    try{
      // The target-state row supplies required_signs_i, archive_ability and the failed_signs_i
      // flag. A missing row leaves them unset and the target uncontrolled.
      SqlCursor _sql = Context.SQL();

      _sql.prepare(
              "select required_signs_i, nvl(marker, '0'), nvl(failed_signs_i, '0') from edoc_type_states" +
                      " where type_id = ? and state_id = ?"
      );
      _sql.setVarchar2(1, ctx.edt_id);
      _sql.setVarchar2(2, ctx.istate_id);
      _sql.open(true);
      try{
        _sql.fetchExactlyOne();
        _sql.getNumber(1, ctx.required_signs_i);
        _sql.getVarchar2(2, ctx.archive_ability);
        _sql.getVarchar2(3, failed_signs_i);
      }
      finally{
        _sql.close();
      }
      // Only the text '1' turns the flag on. Null is mapped to '0' first, so every other value
      // leaves it false.
      ctx.failed_signs_i.assign(standard.nvl(failed_signs_i, new ru.fentetec.platform.core.runtime.type.Number(0).toVarchar2()).eq("1"));
    }
    catch(CoreRuntimeException _e){
      Context.pushException(_e);
      try{
        // 100: no data found
        if (_e.equalsTo(CoreRuntimeException.NO_DATA_FOUND)){
          Packages.edoc_logger(
          ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Конечное состояние не контролируется"
          ));
        }
        else throw _e;
      }
      finally{
        Context.popException(_e);
      }
    }

    // Even with neither state controlled, stored signatures still go through check_signs, so a
    // broken signature can still stop the transition.
    if (ctx.required_signs_i.isNull_booleanValue() && ctx.required_signs_o.isNull_booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Оба состояния не контролируются"
      ));
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Далее необходимо проверить существующие подписи"
      ));
      ctx.action.assign(CDA_CHECK_SIGNS);
      return;
    }
    // existing_signs counts every stored signature for type and object, both committed rows and
    // rows still flagged is_new.
    SqlCursor _sql = Context.SQL();

    _sql.prepare(
            "select count(*) from edoc_signs where type_id = ? and obj_id = ?"
    );
    _sql.setVarchar2(1, ctx.edt_id);
    _sql.setVarchar2(2, ctx.obj_id);
    _sql.open(true);
    try{
      _sql.fetchExactlyOne();
      _sql.getNumber(1, ctx.existing_signs);
    }
    finally{
      _sql.close();
    }
    Packages.edoc_logger(
    ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Уже наложено подписей: ").concat(ctx.existing_signs.toVarchar2()));
    // With PKI crypto boxes, the number of uncommitted signatures is only logged. More than one
    // per transition writes a log line but does not change the action.
    if (pki_supported().eq(1).booleanValue()){
      ru.fentetec.platform.core.runtime.type.Number new_signs = new ru.fentetec.platform.core.runtime.type.Number();

      _sql = Context.SQL();

      _sql.prepare(
              "select count(*) from edoc_signs where type_id = ? and obj_id = ? and is_new is not null "
      );
      _sql.setVarchar2(1, ctx.edt_id);
      _sql.setVarchar2(2, ctx.obj_id);
      _sql.open(true);
      try{
        _sql.fetchExactlyOne();
        _sql.getNumber(1, new_signs);
      }
      finally{
        _sql.close();
      }
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Новых подписей: ").concat(new_signs.toVarchar2()));
      if (new_signs.gt(1).booleanValue()){
        Packages.edoc_logger(
        ).ws(loglevel.proc, new Varchar2("[EDOC.CHECK_START] Новых подписей > 1 за переход."
        ));
      }
    }
    // Zero on the target state means the state is entered without signatures. They are wiped
    // together with the markers, and the transition finishes without any signature check.
    if (ctx.required_signs_i.eq(0).booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] На входе в состояние нужно удалить все подписи"
      ));
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Проверка подписей не требуется"
      ));
      delete_signs.delete_signs(ctx.edt_id, ctx.obj_id.toNumber());
      ctx.action.assign(CDA_FINISH);
      return;
    }

    // Zero on the source state also wipes signatures and markers; the transition finishes only if
    // the target state is not controlled, otherwise it falls through with existing_signs reset to
    // zero.
    if (ctx.required_signs_o.eq(0).booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] На выходе из состояния нужно удалить все подписи"
      ));
      delete_signs.delete_signs(ctx.edt_id, ctx.obj_id.toNumber());
      ctx.existing_signs.assign(0);
      if (ctx.required_signs_i.isNull_booleanValue()){
        Packages.edoc_logger(
        ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Конечное состояние не контролируется"
        ));
        Packages.edoc_logger(
        ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Проверка подписей не требуется"
        ));
        ctx.action.assign(CDA_FINISH);
        return;
      }
    }

    // After a source-state wipe existing_signs is zero, so the decision is left to check_count.
    if (ctx.existing_signs.gt(0).booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Проверяем подписи"
      ));
      if (ctx.failed_signs_i.booleanValue()){
        Packages.edoc_logger(
        ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Конечное состояние разрешает игнорировать ошибки при проверке подписей."
        ));
      }
      // Stored signatures are verified first. check_signs then calls check_count itself, so the
      // counts are always evaluated after verification.
      ctx.action.assign(CDA_CHECK_SIGNS);
      return;
    }
    else{
      // No signature is stored yet, so counting starts directly. It may ask for one automatic
      // signature or raise through not_enough_signs.
      check_count(ctx);
    }

  }



	// Проверка кол-ва подписей на переход
	// ctx.action - результирующее действие:
	//      CDA_ADD_AS_SIGN - добавить автоматическую подпись
	//      CDA_FINISH - переводим в следующее состояние
	private void check_count(transition_ctx_t ctx) {
		class get_message_class {
			public Varchar2 get_message(Varchar2 _p_err) {
				Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
				Varchar2 msg;

				msg = new Varchar2(get_err_props(p_err));

				add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_COUNT"));
				add_prop(msg, params.class_id, ctx.class_id);
				add_prop(msg, params.edoc_type_id, ctx.edt_id);
				add_prop(msg, params.object_id, ctx.obj_id);

				return msg;
			}
		};
		new get_message_class();

		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Проверка кол-ва подписей во время перехода [CHECK_COUNT]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.CHECK_COUNT]"));
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.CHECK_COUNT] ТБП: \"").concat(ctx.class_id).concat("\", ТЭД: \"").concat(ctx.edt_id).concat("\", Экземпляр: \"").concat(ctx.obj_id).concat("\", Переход из \"").concat(ctx.ostate_id).concat("\" в \"").concat(ctx.istate_id).concat("\""));

		Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Уже наложено подписей: ").concat(ctx.existing_signs.toVarchar2()));

		if (ctx.required_signs_o.isNull_booleanValue()) {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Выход из исходного состояние не контролируется"));
		} else {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Для выхода необходимо подписей: ").concat(ctx.required_signs_o.toVarchar2()));				
		}

		// The source rule is checked first. With required_signs_o 2 and existing 1 in automatic
		// mode, one more signature reaches the count and the action becomes CDA_ADD_AS_SIGN. With
		// existing 0 a single automatic signature would not suffice, so not_enough_signs raises.
		if (ctx.existing_signs.lt(ctx.required_signs_o).booleanValue()) {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Подписей меньше чем необходимо для выхода из состояния"));

			// Only a shortfall of exactly one is covered automatically, because each pass through
			// add_as_sign(ctx) adds a single signature before counting again.
			if (
				is_as_mode().and(
					ctx.existing_signs.add(1).eq(ctx.required_signs_o)
				).booleanValue()
			) {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Накладываем подпись автоматического процесса"));

				ctx.action.assign(CDA_ADD_AS_SIGN);

				return;
			} else {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Генерируем исключение для АРМ Навигатор"));
				// not_enough_signs always throws, so the target-state check below runs only once
				// the source rule is met.
				not_enough_signs(
					ctx.class_id,
					ctx.edt_id,
					ctx.obj_id,
					ctx.ostate_id,
					ctx.required_signs_o,
					ctx.existing_signs
				);
			}
		}

		if (ctx.required_signs_i.isNull_booleanValue()) {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Вход в конечное состояние не контролируется"));
		} else {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Для входа необходимо подписей: ").concat(ctx.required_signs_i.toVarchar2()));
		}

		// Same rule for the target state, compared against the same existing count. The error
		// message names istate_id instead of ostate_id.
		if (ctx.existing_signs.lt(ctx.required_signs_i).booleanValue()) {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Подписей меньше чем необходимо для входа в состояние"));

			if (
				is_as_mode().and(
					ctx.existing_signs.add(1).eq(ctx.required_signs_i)
				).booleanValue()
			) {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Накладываем подпись автоматического процесса"));

				ctx.action.assign(CDA_ADD_AS_SIGN);

				return;
			} else {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Генерируем исключение для АРМ Навигатор"));
				not_enough_signs(
					ctx.class_id,
					ctx.edt_id,
					ctx.obj_id,
					ctx.istate_id,
					ctx.required_signs_i,
					ctx.existing_signs
				);
			}
		}

		Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Кол-во подписей достаточно для перехода"));

		ctx.action.assign(CDA_FINISH);
	}


	/**
	 * Verifies every stored signature of the document against ctx.block and requires each signer
	 * certificate to appear only once, then passes to check_count. A failing signature aborts the
	 * transition unless failed_signs_i lets check_edoc_sign ignore it.
	 */
	private void check_signs(transition_ctx_t ctx) {
		// key_ids collects the certificates seen so far. add_unique_cert returns false on a
		// repeat, and that raises signed_twice through signs_error.
		crypt_mgr.cert_ids_list key_ids = new crypt_mgr.cert_ids_list();
		Raw key_id = new Raw();

		class get_message_class {
			public Varchar2 get_message(Varchar2 _p_err) {
				Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
				Varchar2 msg;

				msg = new Varchar2(get_err_props(p_err));

				add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_SIGNS"));
				add_prop(msg, params.class_id, ctx.class_id);
				add_prop(msg, params.edoc_type_id, ctx.edt_id);
				add_prop(msg, params.object_id, ctx.obj_id);
				add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(key_id));

				return msg;
			}
		};
		get_message_class get_message = new get_message_class();

		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Проверка подписей для экземпляра [CHECK_SIGNS]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.CHECK_SIGNS]"));
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.CHECK_SIGNS] ТБП: \"").concat(ctx.class_id).concat("\", ТЭД: \"").concat(ctx.edt_id).concat("\", Участник: \"").concat(ctx.src_id).concat("\", Экземпляр: \"").concat(ctx.obj_id).concat("\""));
		Packages.edoc_logger().ws(loglevel.block, new Varchar2("[EDOC.CHECK_SIGNS] Блок текущего документа: ").concat(ctx.block));

		class s_rowtype {
			public final ru.fentetec.platform.core.runtime.type.Number id = new ru.fentetec.platform.core.runtime.type.Number();
			public final Date created = new Date();
			public final Raw data = new Raw();
			public final Raw sign = new Raw();
			public final Varchar2 characterset = new Varchar2();

			public s_rowtype() {}
		}
		s_rowtype s_row = new s_rowtype();
		SqlCursor s = new Cursor();
		s.prepare("select id, created, data, sign, characterset from edoc_signs where type_id = ? and obj_id = ?");

		s.setVarchar2(1, ctx.edt_id);
		s.setVarchar2(2, ctx.obj_id);

		// Rows are verified in fetch order. The first failure that is not ignored ends the loop
		// with an exception, and the finally block still closes the cursor.
		s.open(true); try {
			while (s.fetch()) {
				s.getNumber(1, s_row.id);
				s.getDate(2, s_row.created);
				s.getRaw(3, s_row.data);
				s.getRaw(4, s_row.sign);
				s.getVarchar2(5, s_row.characterset);

				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_SIGNS] Подпись. Ид: \"").concat(s_row.id.toVarchar2()).concat("\", Дата формирования: \"").concat(standard.to_char(s_row.created, new Varchar2("YYYY/MM/DD HH24:MI:SS"))).concat("\", Кодировка: \"").concat(s_row.characterset).concat("\""));

				// Проверка ЭЦП
				// В ходе проверки происходит разбор подписи
				check_edoc_sign(
					ctx.class_id,
					ctx.edt_id,
					ctx.src_id,
					ctx.obj_id,
					ctx.block,
					s_row.sign, // [sign]
					s_row.characterset, 
					ctx.archive_check,
					s_row.created, // время формирования подписи (может отсутствовать)
					ctx.failed_signs_i,
					key_id, // ключ, определённый в ходе разбора
					null
				);

				// Проверяем, что ключ ещё не встречался среди подписей экземпляра
				if (ru.fentetec.platform.core.runtime.type.Boolean.not(Packages.crypt_mgr().add_unique_cert(key_ids, key_id, s_row.created)).booleanValue()) {
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] Ключ не уникален."));
					signs_error(
						ctx.class_id,
						ctx.edt_id,
						ctx.obj_id.toNumber(),
						reason.signed_twice,
						get_message.get_message(Packages.edoc_utils().format_err_msg(reason.signed_twice_err, null, null)),
						null
					);
				}

				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_SIGNS] OK. Ключ: \"").concat(key2str(key_id)).concat("\""));
			}
		} finally { s.close(); }

		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.CHECK_SIGNS] Все подписи верны"));

		// Even when every signature is valid, the counts still decide between an automatic
		// signature, finishing, or a shortfall error.
		check_count(ctx);
	}


	/**
	 * Adds one automatic signature for the state whose rule is short, verifies it, counts it and
	 * runs check_count again. When both rules are short the source state is signed first, matching
	 * the order in check_count.
	 */
	private void add_as_sign(transition_ctx_t ctx) {
		if (!is_installed().eq(1).booleanValue()) {
			return;
		}

		Raw sign = new Raw();
		Raw key_id = new Raw();

		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Формирование автоматической подписи во время перехода [ADD_AS_SIGN]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ADD_AS_SIGN]"));
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_AS_SIGN] ТБП: \"").concat(ctx.class_id).concat("\", ТЭД: \"").concat(ctx.edt_id).concat("\", Участник: \"").concat(ctx.src_id).concat("\", Экземпляр: \"").concat(ctx.obj_id).concat("\""));
		Packages.edoc_logger().ws(loglevel.block, new Varchar2("[EDOC.ADD_AS_SIGN] Блок текущего документа: ").concat(ctx.block));

		// check_count sets CDA_ADD_AS_SIGN only when one signature is missing for the source or
		// the target rule, so one of these two branches applies.
		if (ctx.existing_signs.lt(ctx.required_signs_o).booleanValue()) {
			add_as_sign(
				ctx.class_id,
				ctx.edt_id,
				ctx.obj_id.toNumber(),
				ctx.ostate_id,
				ctx.src_id,
				ctx.block,
				sign
			);
		} else if (ctx.existing_signs.lt(ctx.required_signs_i).booleanValue()) {
			add_as_sign(
				ctx.class_id,
				ctx.edt_id,
				ctx.obj_id.toNumber(),
				ctx.istate_id,
				ctx.src_id,
				ctx.block,
				sign
			);
		}

		Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ADD_AS_SIGN] Проверка добавляемой подписи"));

		// The new signature is verified with the database character set, a null archive flag and
		// the current time, and raises on an expired certificate.
		check_edoc_sign(
			ctx.class_id,
			ctx.edt_id,
			ctx.src_id,
			ctx.obj_id,
			ctx.block,
			sign, // [sign]
			Packages.edoc_utils().get_db_characterset(),
			Null.toVarchar2(),
			standard.sysdate(),
			ctx.failed_signs_i,
			key_id, // [key_id]
			ru.fentetec.platform.core.runtime.type.Boolean.TRUE // Добавляемая подпись
		);

		// The count is raised in the context rather than re-read from edoc_signs, so check_count
		// sees the signature that was just inserted.
		ctx.existing_signs.assign(ctx.existing_signs.add(1));

		check_count(ctx);
	}



    /**
     * Makes the transition's signatures permanent by clearing is_new. It then records an archive
     * marker for the target state when that state allows archive checks and the document had no
     * marker.
     */
    private void commit_signs(
            final transition_ctx_t  ctx
    ) {
        Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.COMMIT_SIGNS] \u041f\u0440\u0438\u043d\u044f\u0442\u0438\u0435 \u043d\u043e\u0432\u044b\u0445 \u043f\u043e\u0434\u043f\u0438\u0441\u0435\u0439"));
        //подписи, отмеченные как новые, становятся неновыми и сохраняются в БД
        SqlCursor sql = Context.SQL();
        sql.prepare("update edoc_signs set is_new = null where type_id = ? and obj_id = ? and is_new is not null ");
        sql.setVarchar2(1, ctx.edt_id);
        sql.setVarchar2(2, ctx.obj_id);
        sql.open(false);
        sql.close();

        Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.COMMIT_SIGNS] \u041e\u0431\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439: ").concat(sql.rowCount()));

        //если после перехода в конечное состояние будет разрешена архивная проверка, вставляем маркер
        if (ctx.archive_ability.ne("0").and(standard.nvl(ctx.archive_markers, new Varchar2("0")).eq("0"))
                .booleanValue()) {

            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.COMMIT_SIGNS] \u041f\u043e\u0441\u043b\u0435 \u0432\u0445\u043e\u0434\u0430 \u0432 \u043a\u043e\u043d\u0435\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0431\u0443\u0434\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0430"));
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.COMMIT_SIGNS] \u0430\u0440\u0445\u0438\u0432\u043d\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430, \u0432\u0441\u0442\u0430\u0432\u043b\u044f\u0435\u043c \u043c\u0430\u0440\u043a\u0435\u0440."));

            sql = Context.SQL();
            // The marker stores the target state, but the marker counts in this class ignore the
            // state, so the row grants archive checks to every later transition of the document.
            sql.prepare("insert into edoc_markers (ID, CREATED, TYPE_ID, OBJ_ID, STATE_ID) values(edoc_id.nextval, sysdate, ?, ?, ?)");
            sql.setVarchar2(1, ctx.edt_id);
            sql.setVarchar2(2, ctx.obj_id);
            sql.setVarchar2(3, ctx.istate_id);
            sql.open(false);
            sql.close();
        }
    }


    /**
     * Deletes only rows still flagged is_new, so signatures committed by earlier transitions stay
     * in place.
     */
    private void rollback_signs(
            final transition_ctx_t  ctx
    ) {
        Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.ROLLBACK_SIGNS] \u041e\u0442\u043a\u0430\u0442 \u043d\u043e\u0432\u044b\u0445 \u043f\u043e\u0434\u043f\u0438\u0441\u0435\u0439"));
        //подписи, отмеченные как новые, удаляются из БД
        SqlCursor sql = Context.SQL();
        sql.prepare("delete from edoc_signs where type_id = ? and obj_id = ? and is_new is not null ");
        sql.setVarchar2(1, ctx.edt_id);
        sql.setVarchar2(2, ctx.obj_id);
        sql.open(false);
        sql.close();

        Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ROLLBACK_SIGNS] \u041e\u0431\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439: ").concat(sql.rowCount()));
    }


    /**
     * Closes a transition: a state change keeps the new signatures, and any other outcome removes
     * them. Nothing is done when the option is not installed or the document is not marked
     * is_edoc.
     */
    public void finish_trans(
            final transition_ctx_t  ctx
    ) {
        if (!this.is_installed().eq(1).booleanValue()) {
            return;
        }
        if( Boolean.not(ctx.is_edoc).booleanValue() ) {
            return ;
        }

        if( ctx.state_changed.booleanValue() ) {
            commit_signs(ctx);
        } else {
            rollback_signs(ctx);
        }
    }


    /*
     * Выполняет проверку, соответствующую действию ctx.action
     */
    public void check_driver(
            final transition_ctx_t  ctx
    ) {
        // One step per call. CDA_FINISH and any unknown action do nothing, so the action left in
        // ctx tells the caller where the transition stands.
        if (!this.is_installed().eq(1).booleanValue()) {
            return;
        }

        if (ctx.action.eq(edoc_mgr.CDA_START).booleanValue()) {
            check_start(ctx);
        }
        else if (ctx.action.eq(edoc_mgr.CDA_CHECK_SIGNS).booleanValue()) {
            check_signs(ctx);
        }
        else if (ctx.action.eq(edoc_mgr.CDA_ADD_AS_SIGN).booleanValue()) {
            add_as_sign(ctx);
        }
    }


    /**
     * Lists the key attributes of a document type, in serial_number order, as a pipe-delimited
     * string built by add_prop. Example: qualifier amount without expression, then date with one,
     * gives |%THIS%.AMOUNT|%PARAM%.DATE|.
     */
    public Varchar2 get_attrs(
            final Varchar2  p_edt_id
    ) {
        if (!this.is_installed().eq(1).booleanValue()) {
            return Null.toVarchar2();
        }

        class c_rowtype {
            public final Varchar2 qualifier = new Varchar2();
            public final Varchar2 expression = new Varchar2();
        }
        final c_rowtype c = new c_rowtype();
        final Varchar2 attrs_list = new Varchar2();

        SqlCursor sql = new Cursor();

        sql.prepare("select qualifier, expression from edoc_type_key_attrs where type_id = ? order by serial_number");
        sql.setVarchar2(1, p_edt_id);
        sql.open(true);
        try {
            while (true) {
                if (!sql.fetch()) {
                    break;
                }
                sql.getVarchar2(1, c.qualifier);
                sql.getVarchar2(2, c.expression);
                if( c.expression.isNull_booleanValue() ) {
                    this.add_prop(attrs_list, new Varchar2("%THIS%.").concat(standard.upper(c.qualifier)), null);
                } else {
                    //Параметры подстановки, задаваемые в виде выражения
                    //примет вид [%PARAM%.<alias параметра>]
                    this.add_prop(attrs_list, new Varchar2("%PARAM%.").concat(standard.upper(c.qualifier)), null);
                }
            }
        } finally {
            sql.close();
        }

        return attrs_list;

    }


    /**
     * Passes a null character set, which the full overload replaces with CL_CHARACTERSET, and
     * keeps the insert in the caller's transaction.
     */
    public void add_sign(
            final Varchar2  p_edt_id,
            final Number  p_obj_id,
            final Varchar2  p_state_id,
            final Raw  p_block,
            final Raw  p_sign
    ) {
        this.add_sign(p_edt_id,p_obj_id, p_state_id, p_block, p_sign, null);
    }


    /**
     * Non-autonomous form: the inserted signature belongs to the current transaction.
     */
    public void add_sign(
            final Varchar2  p_edt_id,
            final Number  p_obj_id,
            final Varchar2  p_state_id,
            final Raw  p_block,
            final Raw  p_sign,
            final Varchar2  _p_characterset
    ) {
        this.add_sign(p_edt_id, p_obj_id, p_state_id, p_block, p_sign, _p_characterset, false);
    }


    /**
     * Stores a signature supplied from outside. It resolves the class from edoc_types and gets the
     * source from the Agent, then verifies the signature over p_block at the current time. It
     * rejects a certificate that already signed this document and inserts the row flagged is_new =
     * 1 for finish_trans. Any CoreRuntimeException is logged and rethrown.
     */
    public void add_sign(
            final Varchar2  p_edt_id,
            final Number  p_obj_id,
            final Varchar2  p_state_id,
            final Raw  p_block,
            final Raw  p_sign,
            final Varchar2  _p_characterset,
            boolean _autonomous
    ) {
        if (!this.is_installed().eq(1).booleanValue()) {
            return;
        }

        final Varchar2 p_characterset = _p_characterset != null ? _p_characterset : new Varchar2(Null.toVarchar2());
        final Varchar2 src_id = new Varchar2();
        final Varchar2 class_id = new Varchar2();
        // The stored character set is the given one, or CL_CHARACTERSET when it is null.
        // Verification itself is called with a null character set.
        final Varchar2 characterset_ = new Varchar2(standard.nvl(p_characterset, CL_CHARACTERSET));
        final Raw key_id = new Raw();
        class get_message_class {
            public Varchar2 get_message(
                    final Varchar2  _p_err
            ) {
                final Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
                final Varchar2 msg = new Varchar2(get_err_props(p_err));

                add_prop(msg, params.proc, new Varchar2("EDOC.ADD_SIGN"));
                add_prop(msg, params.class_id, class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id.toVarchar2());
                add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(key_id));

                return msg;
            }
        }
        get_message_class get_message = new get_message_class();
        try {
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u0438 \u0438\u0437 \u0410\u0420\u041c \u041d\u0430\u0432\u0438\u0433\u0430\u0442\u043e\u0440 [ADD_SIGN]"));
            Packages.edoc_logger().ws(this.loglevel.stack, new Varchar2("[EDOC.ADD_SIGN]"));
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u0422\u042d\u0414: \"").concat(p_edt_id).concat("\", \u042d\u043a\u0437\u0435\u043c\u043f\u043b\u044f\u0440: \"").concat(p_obj_id.toVarchar2()).concat("\""));
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u0435 \u0422\u0411\u041f"));

            SqlCursor sql = Context.SQL();

            sql.prepare("select class_id from edoc_types where id = ?");
            sql.setVarchar2(1, p_edt_id);
            sql.open(true);
            try {
                // A type id missing from edoc_types fails here, before any crypto work is done.
                sql.fetchExactlyOne();
                sql.getVarchar2(1, class_id);
            } finally {
                sql.close();
            }

            Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] \u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0442\u0435\u043a\u0443\u0449\u0435\u0433\u043e \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0430"));

            src_id.assign(get_edoc_src(class_id, p_obj_id.toVarchar2()));

            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a: ").concat(src_id));
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0434\u043e\u0431\u0430\u0432\u043b\u044f\u0435\u043c\u043e\u0439 \u043f\u043e\u0434\u043f\u0438\u0441\u0438"));

            //в функции разбираем и проверяем подпись. дополнительно определяем key_id
            this.check_edoc_sign
            (
                    class_id,
                    p_edt_id,
                    src_id,
                    p_obj_id.toVarchar2(),
                    p_block,
                    p_sign,
                    Null.toVarchar2(),
                    Null.toVarchar2(),
                    standard.sysdate(), //проверка на момент поступления подписи
                    Boolean.FALSE,
                    key_id,             //поле ключа
                    Boolean.TRUE
            );                  //указатель на проверку добавляемой подписи

            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0443\u043d\u0438\u043a\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438 \u043a\u043b\u044e\u0447\u0430"));

            // Uniqueness is checked against stored rows through crypt_mgr.check_unique_signs,
            // while check_signs compares certificates in memory.
            if (Boolean.not(Packages.crypt_mgr().check_unique_signs
                    (
                            p_edt_id,
                            p_obj_id.toVarchar2(),
                            key_id
                    )).booleanValue()) {
                Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] \u041a\u043b\u044e\u0447 \u043d\u0435 \u0443\u043d\u0438\u043a\u0430\u043b\u0435\u043d."));
                this.signs_error
                (
                        class_id,
                        p_edt_id,
                        p_obj_id,
                        this.reason.signed_twice,
                        get_message.get_message(Packages.edoc_utils().format_err_msg(this.reason.signed_twice_err, null, null)),
                        null
                );
            }

            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u0438"));

            sql = Context.SQL();
            // With _autonomous, the insert runs as an autonomous PL/SQL transaction and commits at
            // once, so the row stays even if the caller's transaction rolls back. Without it, the
            // insert is part of that transaction. The state id is stored upper-cased.
            sql.prepare(
                    "declare\n" +
                            (_autonomous ? "pragma AUTONOMOUS_TRANSACTION;\n" : "") +
                            "begin\n" +
                            "insert into EDOC_SIGNS (ID, TYPE_ID, OBJ_ID, CHARACTERSET, DATA, SIGN, CREATED, STATE_ID, IS_NEW) values(edoc_id.nextval, ?, ?, ?, ?, ?, sysdate, upper(?), 1);\n" +
                            (_autonomous ? "commit;\n" : "") +
                            "end;\n"
            );

            sql.setVarchar2(1, p_edt_id);
            sql.setNumber(2,p_obj_id);
            sql.setVarchar2(3, characterset_);
            sql.setRaw(4, p_block);
            sql.setRaw(5, p_sign );
            sql.setVarchar2( 6, p_state_id );
            sql.open(false);
            sql.close();

            Packages.edoc_logger().ws(this.loglevel.info,
                    new Varchar2("[EDOC.ADD_SIGN] \u041f\u043e\u0434\u043f\u0438\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430").concat( (_autonomous ? " \u0432 \u0430\u0432\u0442\u043e\u043d\u043e\u043c\u043d\u043e\u0439 \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u0438" : "") ));
            return;
        }
        catch ( CoreRuntimeException _e ) {
            Context.pushException(_e);
            try {
                Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] \u041f\u043e\u0434\u043f\u0438\u0441\u044c \u043d\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430. \u041e\u0448\u0438\u0431\u043a\u0430: ").concat(Context.SQLERRM()));

                throw _e;
            }
            finally {
                Context.popException(_e);
            }
        }

    }


    /**
     * Re-verifies one stored signature by id and reports the outcome instead of raising. p_code is
     * 0 on success, or the error number extracted from the crypto error text. p_key_id gets the
     * certificate id, or the hash of the signature when that id is null. Other errors propagate.
     */
    public void check_sign(
            final Number  p_id,
            final Number  p_code,
            final Raw  p_key_id
    ) {
        if (!this.is_installed().eq(1).booleanValue()) {
            return;
        }

        final Number obj_id = new Number();
        final Varchar2 class_id = new Varchar2();
        final Varchar2 edt_id = new Varchar2();
        final Raw sign = new Raw();
        final Date created = new Date();
        final Varchar2 charset = new Varchar2();
        final Varchar2 src_id = new Varchar2();
        final Varchar2 vblock = new Varchar2();
        final crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
        final Varchar2 marker = new Varchar2();
        class get_message_class {
            public Varchar2 get_message(
                    final Varchar2  _p_err
            ) {
                final Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
                final Varchar2 msg = new Varchar2(get_err_props(p_err));

                add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_SIGN"));
                add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(signed_data.signer.certificate.id));

                return msg;
            }
        }
        get_message_class get_message = new get_message_class();

        Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u0438 \u043d\u0430\u0434 \u044d\u043a\u0437\u0435\u043c\u043f\u043b\u044f\u0440\u043e\u043c [CHECK_SIGN]"));
        Packages.edoc_logger().ws(this.loglevel.stack, new Varchar2("[EDOC.CHECK_SIGN]"));
        Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.CHECK_SIGN] ID: \"").concat(p_id.toVarchar2()).concat("\""));

        SqlCursor sql = Context.SQL();
        sql.prepare("select type_id, obj_id, characterset, sign, created from edoc_signs where id = ?");
        sql.setNumber(1, p_id);
        sql.open(true);
        try {
            // An unknown id fails here with the cursor's no-data error, not through p_code.
            sql.fetchExactlyOne();
            sql.getVarchar2(1, edt_id);
            sql.getNumber(2, obj_id);
            sql.getVarchar2(3, charset);
            sql.getRaw(4, sign);
            sql.getDate(5, created);
        } finally {
            sql.close();
        }

        sql = Context.SQL();
        // Marker presence, 0 or 1, becomes the archive flag used for verification.
        sql.prepare("select count(*) from edoc_markers where type_id = ? and obj_id = ? and rownum <= 1");
        sql.setVarchar2(1, edt_id);
        sql.setNumber(2, obj_id);
        sql.open(true);
        try {
            sql.fetchExactlyOne();
            sql.getVarchar2(1, marker);
        } finally {
            sql.close();
        }

        sql = Context.SQL();
        sql.prepare("select class_id from edoc_types where id = ?");
        sql.setVarchar2(1, edt_id);
        sql.open(true);
        try {
            sql.fetchExactlyOne();
            sql.getVarchar2(1, class_id);
        } finally {
            sql.close();
        }

        this.get_block_and_src(class_id, edt_id, obj_id.toVarchar2(), src_id, vblock);
        signed_data.edt_id.assign(edt_id);
        signed_data.src_id.assign(src_id);
        signed_data.archive_check.assign(marker);
        signed_data.created.assign(created);

        try {
            p_code.assign(0);
            Packages.crypt_mgr().verify_data_sign(signed_data, vblock, sign, charset, null);

            // p_key_id is set only on success. On a signature or provider error it keeps the
            // caller's value and only p_code changes.
            p_key_id.assign(standard.nvl(signed_data.signer.certificate.id, Packages.crypt_mgr().sign2hash(sign)));
        } catch ( CoreRuntimeException _e ) {
            Context.pushException(_e);
            try {
                if (!_e.equalsTo(edoc_utils.SIGNS_ERROR_NUMBER_INT) && !_e.equalsTo(edoc_utils.PROVIDER_ERROR_NUMBER_INT)) {
                    throw _e;
                }

                p_code.assign(Packages.edoc_utils().extract_err_num(Context.SQLERRM()));
                // A positive error number is logged as bad_signature; zero or a negative number is
                // logged as not_verified.
                Packages.edoc_logger().log
                (
                        null,
                        null,
                        null,
                        (p_code.gt(0)).booleanValue()
                                ? this.reason.bad_signature
                                : this.reason.not_verified,
                        get_message.get_message(Context.SQLERRM())
                );
            }
            finally {
                Context.popException(_e);
            }
        }
    }





	/**
	 * Reports whether the class's operation is listed in edoc_proc_meths. The error -942 from
	 * opening the query is mapped to FALSE instead of propagating.
	 */
	public ru.fentetec.platform.core.runtime.type.Boolean is_as_meth(
			Varchar2 p_class_id,
			Varchar2 p_short_name) {
		if (!is_installed().eq(1).booleanValue()) {
			return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		}
		if (!is_installed().eq(1).booleanValue()) {
			return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		}
		class s_rowtype {
			public final ru.fentetec.platform.core.runtime.type.Number fff = new ru.fentetec.platform.core.runtime.type.Number();

			s_rowtype() {
				super();
			}
		}
		s_rowtype s = new s_rowtype();
		SqlCursor sql = Context.SQL();
		sql.prepare(
			"select 1 fff" +
			" from edoc_proc_meths" +
			" where class_id = ?" +
			" and short_name = ?");
		sql.setVarchar2(1, p_class_id);
		sql.setVarchar2(2, p_short_name);
		try {
			sql.open(true);
		} catch (CoreRuntimeException ex) {
			// ORA-00942: таблица не существует
			if (ex.equalsTo(-942)) {
				return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
			}
			throw ex;
		}
		try {
			// The first matching row decides TRUE; no further rows are read.
			if (sql.fetch()) {
				sql.getNumber(1, s.fff);
				return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
			}
		} finally {
			sql.close();
		}
		return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
	}


	/**
	 * Returns the stack line that ends just before position pos and moves pos back to that line's
	 * preceding line feed, or to 1 at the top. A null pos starts from the end. Example: for 'ab',
	 * LF, 'cd' and a null pos, the first call returns 'cd' with pos 3, and the next returns 'ab'
	 * with pos 1.
	 */
	private Varchar2 prev_line(Varchar2 stack, ru.fentetec.platform.core.runtime.type.Number pos) {
		ru.fentetec.platform.core.runtime.type.Number ppos = new ru.fentetec.platform.core.runtime.type.Number(
				standard.nvl(pos, standard.length(stack).add(1)));
		do {
			ppos.assign(ppos.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
			// The negative start makes instr search backward from character ppos, following the
			// PL/SQL INSTR rule, so the nearest line feed at or before ppos is found.
			pos.assign(standard.instr(stack, constant.lf,
					ppos.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).subtract(standard.length(stack))));
			if (pos.le(0).booleanValue()) {
				pos.assign(1);
				return standard.substr(stack, new ru.fentetec.platform.core.runtime.type.Number(1), ppos);
			}
			if (pos.lt(ppos).booleanValue()) {//3.если найдена - закончил
				return standard.substr(stack, pos.add(1), ppos.subtract(pos));
			}
			// A line feed exactly at ppos means an empty line, so the scan steps past it and looks
			// again.
			ppos.assign(pos);
		} while (true);
	}


	/**
	 * Tests the line before pos against a LIKE pattern after dropping everything up to its first
	 * space. On a match pos moves to that line's start. On a miss it moves only when move_on_false
	 * is true, which lets callers walk the stack line by line.
	 */
	private ru.fentetec.platform.core.runtime.type.Boolean match_info(Varchar2 stack, Varchar2 pattern,
			ru.fentetec.platform.core.runtime.type.Number pos, ru.fentetec.platform.core.runtime.type.Boolean _move_on_false) {
		ru.fentetec.platform.core.runtime.type.Boolean move_on_false = _move_on_false != null ? _move_on_false
				: new ru.fentetec.platform.core.runtime.type.Boolean(false);
		// prev_line works on this copy, so the caller's pos changes only by the two rules below.
		ru.fentetec.platform.core.runtime.type.Number pos1 = new ru.fentetec.platform.core.runtime.type.Number(pos);
		Varchar2 line = new Varchar2();
		line.assign(prev_line(stack, pos1));//1.выделил строку
		if (standard.substr(line, line.instr(" ").add(1), standard.length(line)).like(pattern).booleanValue()) {//2.сравнил строку с шаблоном
			pos.assign(pos1);
			return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
		}
		if (move_on_false.booleanValue()) {
			pos.assign(pos1);
		}
		return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
	}


	/**
	 * \~russian
	 * Включить режим наложения подписи автоматическим процессом.
	 *
	 * @param p_class_id Код типа бизнес-процесса.
	 * @param p_short_name Краткое имя операции.
	 */
	public void enable_as_sign(
			Varchar2 p_class_id,
			Varchar2 p_short_name) {
		if (!is_installed().eq(1).booleanValue()) {
			return;
		}

		Varchar2 id = new Varchar2();
		Varchar2 stack = new Varchar2();
		ru.fentetec.platform.core.runtime.type.Number pos = new ru.fentetec.platform.core.runtime.type.Number();
		Varchar2 currentMethodId = new Varchar2();
		ru.fentetec.platform.core.runtime.type.Number adapterPos = new ru.fentetec.platform.core.runtime.type.Number(-1);

		try {
			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Включение режима наложения подписи автоматическим процессом [ENABLE_AS_SIGN]"));
			Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ENABLE_AS_SIGN]"));
			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] ТБП: \"").concat(p_class_id).concat("\", Короткое имя операции: \"").concat(p_short_name).concat("\""));
			// The mode is cleared first, so a call that fails or finds no match leaves automatic
			// signing off.
			as_key_id.assign(Null.toRaw());
			as_do_signs.assign(false);
			stack.assign(StackUtils.format_call_stack());
			// With a null pos only the line nearest the end of the formatted stack is tested, and
			// pos stays unchanged on a miss.
			if (match_info(stack, new Varchar2("ru.fentetec.platform.job.JobRunner.%"), pos,
					ru.fentetec.platform.core.runtime.type.Boolean.FALSE).booleanValue()) {
				Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] В стеке есть вызов \"Выполнение заданий по расписанию\","));
				Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] возможно это автоматическое задание по расписанию"));

				rtl.users_info u = new rtl.users_info();
				if (Packages.rtl().get_user_info(u).booleanValue()) {
					// A negative user id is taken as a scheduled-job session. The job table must
					// then list this class and operation; otherwise message().error is called with
					// meth_not_in_job.
					if (u.ID.lt(0).booleanValue()) {
						try {
							SqlCursor sql = Context.SQL();
							sql.prepare(
								"select 1 job" +
								" from z#system_jobs" +
								" where c_method_class = ?" +
								" and c_short_name = ?");
							sql.setVarchar2(1, p_class_id);
							sql.setVarchar2(2, p_short_name);
							sql.open(true);
							try {
								sql.fetchExactlyOne();
								sql.getNumber(1, pos);
								as_do_signs.assign(true);
							} finally {
								sql.close();
							}
						} catch (CoreRuntimeException ex) {
							Context.pushException(ex);
							try {
								// 100: нет данных
								if (!ex.equalsTo(CoreRuntimeException.NO_DATA_FOUND)) {
									throw ex;
								}
								Packages.message().error(new Varchar2("EDOC"), reason.meth_not_in_job, p_class_id, p_short_name, null, null, null, null, null, null, null);
							} finally {
								Context.popException(ex);
							}
						}
					} else {
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Текущая сессия не является заданием по расписанию: ").concat(u.ID));
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Режим не включен"));
					}
				} else {
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Невозможно получить информацию о текущей сессии из пакета rtl"));
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] для проверки того, что текущая сессия является заданием по расписанию"));
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Режим не включен"));
				}
			} else {
				// Interactive path: the mode is granted only when the method run by the current
				// form matches the requested operation's id.
				currentMethodId.assign(Packages.nav().current_form_method_id());
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ENABLE_AS_SIGN] Получение id указанной операции"));
				try {
					// When src_id is set it serves as the operation id in place of id, for
					// comparison with current_form_method_id.
					SqlCursor sql = Context.SQL();
					sql.prepare(
						"select nvl(src_id, id)" +
						" from methods" +
						" where class_id = ?" +
						" and short_name = ?");
					sql.setVarchar2(1, p_class_id);
					sql.setVarchar2(2, p_short_name);
					sql.open(true);
					try {
						sql.fetchExactlyOne();
						sql.getVarchar2(1, id);
					} finally {
						sql.close();
					}
				} catch (CoreRuntimeException ex) {
					Context.pushException(ex);
					try {
						// 100: нет данных
						if (!ex.equalsTo(CoreRuntimeException.NO_DATA_FOUND)) {
							throw ex;
						}
						Packages.message().error(new Varchar2("EDOC"), reason.meth_not_found, p_class_id, p_short_name, null, null, null, null, null, null, null);
					} finally {
						Context.popException(ex);
					}
				}
				// Walks backward from the end of the stack. Each MethodAdapter line moves pos, and
				// the first one found is remembered in adapterPos. When the line just before an
				// adapter belongs to edoc_mgr, the decision is made there: the mode is on if the
				// form's method id equals the requested id.
				pos.assign(stack.length());
				do {
					if (!(pos.gt(1).booleanValue())) {
						break;
					}
					if (!(match_info(stack, new Varchar2("ru.fentetec.platform.business.runtime.method.MethodAdapter.%"), pos,
							ru.fentetec.platform.core.runtime.type.Boolean.TRUE).booleanValue())) {
						continue;
					}
					if (adapterPos.lt(0).booleanValue()) {
						adapterPos.assign(pos);
					}
					if (match_info(stack, new Varchar2("ru.fentetec.platform.business.runtime.core.edoc.edoc_mgr.%"), pos,
							ru.fentetec.platform.core.runtime.type.Boolean.FALSE).booleanValue()) {
						as_do_signs.assign(currentMethodId.eq(id).booleanValue());
						break;
					}
				} while (true);
				if (ru.fentetec.platform.core.runtime.type.Boolean.not(as_do_signs).booleanValue()) {
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] В стеке отстутствует вызов адаптера метода"));
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] указанной операции: ").concat(id));
					Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ENABLE_AS_SIGN] Поиск short_name указанной операции"));

					// Поиск в стеке класса, реализующего указанную операцию
					String javaMethod = "";
					MetaMethod method = null;
					// Fallback: the operation's Java class is found through the metamodel, and its
					// canonical name is then searched for in the stack.
					method = MetamodelDataAccess.getInstance().getMethodByShortName(p_short_name.getValue(), p_class_id.getValue());
					if (method != null) {
						try {
							Class<? extends ru.fentetec.platform.core.runtime.type.Package> javaClass = MethodUtils.getMethodClass(method);
							if (javaClass != null) {
								javaMethod = javaClass.getCanonicalName();
							}
						} catch (Exception e) {
							throw new CoreRuntimeException(e);
						}
					}

					// In scripts mode the search covers the whole stack instead of starting at the
					// first adapter line.
					if (SessionContext.get().inScriptsMode()) {
						adapterPos.assign(stack.length());
					}

					// Without an adapter line, where adapterPos stays -1 outside scripts mode, or
					// without a class name, the fallback is skipped and the mode stays off.
					if (adapterPos.gt(0).booleanValue() && javaMethod != null && javaMethod.length() > 0) {
						pos.assign(adapterPos);
						do {
							if (!(pos.gt(1).booleanValue())) {
								break;
							}
							if (!(match_info(stack, new Varchar2(javaMethod).concat(".%"), pos,
									ru.fentetec.platform.core.runtime.type.Boolean.TRUE).booleanValue())) {
								continue;
							}
							this.as_do_signs.assign(true);
							break;
						} while (true);
					}

					if (ru.fentetec.platform.core.runtime.type.Boolean.not(this.as_do_signs).booleanValue()) {
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] В стеке отстутствует метода"));
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] указанной операции: ").concat(p_short_name));
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Режим не включен"));
					}
				}
			}
			if (as_do_signs.booleanValue()) {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ENABLE_AS_SIGN] Получение ключа автоматического процесса."));
				// A granted mode still needs the key that crypt_mgr assigns to the class and
				// operation. A null key leads to message().error with meth_not_in_proc.
				as_key_id.assign(Packages.crypt_mgr().get_as_key(p_class_id, p_short_name));
				if (!as_key_id.isNull_booleanValue()) {
					Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ENABLE_AS_SIGN] Режим включен. Ключ автоматического процесса: \"").concat(key2str(as_key_id)).concat("\""));
				} else {
					Packages.message().error(new Varchar2("EDOC"), reason.meth_not_in_proc, p_class_id, p_short_name, null, null, null, null, null, null, null);
				}
			}
		} catch (CoreRuntimeException ex) {
			Context.pushException(ex);
			try {
				Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Ошибка: ").concat(Context.SQLERRM()));
				// Any runtime error clears the mode again through disable_as_sign before it
				// propagates.
				disable_as_sign();
				throw ex;
			} finally {
				Context.popException(ex);
			}
		}
	}


	/**
	 * \~russian
	 * Выключить режим наложения подписи автоматическим процессом.
	 */
	public void disable_as_sign() {
		// Clears both the key and the flag, so enter_process cannot resume the mode afterwards;
		// only enable_as_sign can.
		if (!is_installed().eq(1).booleanValue()) {
			return;
		}
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Отключение режима наложения подписи автоматическим процессом [DISABLE_AS_SIGN]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.DISABLE_AS_SIGN]"));
		as_key_id.assign(Null.toRaw());
		as_do_signs.assign(false);
	}



    /**
     * Pauses automatic signing by clearing only as_do_signs. The key is kept for enter_process.
     */
    public void leave_process() {
        if (!is_installed().eq(1).booleanValue()) {
            return;
        }

        //-----------------------------------------------------//
        // Выход из автоматического режима наложения подписи    --
        //-----------------------------------------------------//
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Временное отключение режим автоматического наложения подписи [LEAVE_PROCESS]"));
        Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.LEAVE_PROCESS]"));
        as_do_signs.assign(false);
    }


    public void enter_process() {
        if (!is_installed().eq(1).booleanValue()) {
            return;
        }

        //-----------------------------------------------------//
        // Вход в автоматический режим наложения подписи        --
        //-----------------------------------------------------//
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Повторное включение режима автоматического наложения подписи [ENTER_PROCESS]"));
        Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ENTER_PROCESS]"));
        // Resuming needs the key loaded by enable_as_sign; after disable_as_sign the mode stays
        // off and only log lines are written.
        if (!as_key_id.isNull_booleanValue()) {
            as_do_signs.assign(true);
        } else {
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENTER_PROCESS] Не загружен ключ автоматического процесса."));
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENTER_PROCESS] Режим не включен."));
        }
    }


    /**
     * Signs with the automatic-process key and inserts the signature flagged is_new = 1. The data
     * signed and stored is the package field block filled by ress, puts and put, cast to raw.
     * Outside automatic mode, signs_error raises not_in_as_mode before anything is signed.
     */
    private void add_as_sign(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Number p_obj_id,
        final Varchar2 p_state_id, final Varchar2 p_src_id, final Varchar2 p_block, Raw p_sign) {

        //----------------------------------------------------//
        //          Добавить подпись на автоматическом        --
        //          процессе                                  --
        //----------------------------------------------------//
        class get_message_class {
            public Varchar2 get_message(Varchar2 err) {
                Varchar2 p_err = (err != null ? err : new Varchar2(Null.toVarchar2()));
                Varchar2 msg = new Varchar2(get_err_props(p_err));
                add_prop(msg, params.proc, new Varchar2("EDOC.ADD_AS_SIGN"));
                add_prop(msg, params.class_id, p_class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id.toVarchar2());
                add_prop(msg, params.state_id, p_state_id);
                add_prop(msg, params.key_id, key2str(as_key_id));
                return msg;
            }
        };
        get_message_class get_message = new get_message_class();

        // The stored character set is the database one, the same set that add_as_sign(ctx) uses
        // when it verifies the new signature.
        Varchar2 db_characterset = new Varchar2(Packages.edoc_utils().get_db_characterset());
        try {
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Добавление подписи автоматическим процессом [ADD_AS_SIGN]"));
            Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ADD_AS_SIGN]"));
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_AS_SIGN] ТБП: \"").concat(p_class_id).concat("\", ТЭД: \"")
                .concat(p_edt_id).concat("\", Экземпляр: \"").concat(p_obj_id.toVarchar2()).concat("\", Состояние: \"")
                .concat(p_state_id).concat("\", Участник: \"").concat(p_src_id).concat("\""));
            if (Boolean.not(is_as_mode()).booleanValue()) {
                Packages.edoc_logger().ws(loglevel.proc, new Varchar2(
                    "[EDOC.ADD_AS_SIGN] Не включен режим наложения подписи автоматическим процессом"));
                signs_error(p_class_id, p_edt_id, p_obj_id, reason.not_in_as_mode,
                    get_message.get_message(Packages.edoc_utils().format_err_msg(reason.not_in_as_mode_err,
                        null, null)),
                    null);
            } else {
                Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ADD_AS_SIGN] Ключ автоматического процесса: \"")
                    .concat(key2str(as_key_id)).concat("\""));
            }

            // crypt_mgr signs the raw form of the block field with as_key_id. The same raw value
            // goes into the DATA column below.
            p_sign.assign(Packages.crypt_mgr().sign_data(as_key_id, crypt_mgr.cast_to_raw(block)));

            //------------------------------------------------------------//
            // Сохранение подписи в базе                                   --
            //------------------------------------------------------------//
            Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ADD_AS_SIGN] Сохранение подписи"));

            SqlCursor sql = Context.SQL();
            // IS_NEW = 1 keeps the row provisional until finish_trans commits or deletes it.
            // Unlike add_sign, the state id is stored as given, without upper-casing.
            sql.prepare("insert into EDOC_SIGNS (ID, TYPE_ID, OBJ_ID, CHARACTERSET, DATA, SIGN, CREATED, STATE_ID, IS_NEW)"
                + " values(edoc_id.nextval, ?, ?, ?, ?, ?, sysdate, ?, 1)");
            sql.setVarchar2(1, p_edt_id);
            sql.setNumber(2, p_obj_id);
            sql.setVarchar2(3, db_characterset);
            sql.setRaw(4, crypt_mgr.cast_to_raw(block));
            sql.setRaw(5, p_sign);
            sql.setVarchar2(6, p_state_id);
            sql.open(false);
            sql.close();

            // A successful signature is logged with the SIGNED state code and the usual property
            // list.
            Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, SIGNED, get_message.get_message(null));
        } catch (CoreRuntimeException e) {
            Context.pushException(e);
            try {
                if (e.equalsTo(edoc_utils.SIGNS_ERROR_NUMBER_INT)) {
                    signs_error(p_class_id, p_edt_id, p_obj_id, null,
                        get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
                } else if (e.equalsTo(edoc_utils.PROVIDER_ERROR_NUMBER_INT)) {
                    provider_error(p_class_id, p_edt_id, p_obj_id,
                        get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
                } else throw e;
            } finally {
                Context.popException(e);
            }
        }
    }


    /**
     * Signs an object outside a transition. It requires automatic mode, resolves state, type,
     * source and block through get_edo_data, then delegates to the private add_as_sign. A null
     * p_edt_id is resolved through the Agent.
     */
    public void add_as_sign(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Number p_obj_id) {
        if (!is_installed().eq(1).booleanValue()) {
            return;
        }

        Varchar2 state_id = new Varchar2();      //-- ИД состояния экземпляра,  --      -- чья подпись добавляется               --
        final Varchar2 edt_id = new Varchar2(p_edt_id);      //-- ИД тэд для подписи,       --
        Varchar2 src_id = new Varchar2();        //-- ИД участника для подписи, --
        Varchar2 edo_block = new Varchar2();     /*-- ЭД                        --*/
        Raw sign = new Raw();     /*-- ЭП                        --*/

        //----------------------------------------------------//
        //          Добавить подпись                           --
        //          по ИД ЭД и ИД ТБП                         --
        //----------------------------------------------------//
        class get_message_class {
            public Varchar2 get_message(Varchar2 err) {
                Varchar2 p_err = (err != null ? err : new Varchar2(Null.toVarchar2()));
                Varchar2 msg = new Varchar2(get_err_props(p_err));
                add_prop(msg, params.proc, new Varchar2("EDOC.ADD_AS_SIGN"));
                add_prop(msg, params.class_id, p_class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id.toVarchar2());
                return msg;
            }
        };
        get_message_class get_message = new get_message_class();

        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Добавление подписи автоматическим процессом [ADD_AS_SIGN]"));
        Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ADD_AS_SIGN]"));
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_AS_SIGN] ТБП: \"").concat(p_class_id)
            .concat("\", ТЭД: \"").concat(p_edt_id).concat("\", Экземпляр: \"")
            .concat(p_obj_id.toVarchar2()).concat("\""));

        // signs_error throws, so nothing below runs outside automatic mode.
        if (Boolean.not(is_as_mode()).booleanValue()) {
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2(
                "[EDOC.ADD_AS_SIGN] Не включен режим наложения подписи автоматическим процессом"));
            signs_error(p_class_id, p_edt_id, p_obj_id, reason.not_in_as_mode,
                get_message.get_message(Packages.edoc_utils().format_err_msg(reason.not_in_as_mode_err,
                    null, null)),
                null);
        }
        get_edo_data(p_class_id, p_obj_id.toVarchar2(), state_id, edt_id, src_id, edo_block);

        add_as_sign(p_class_id, edt_id, p_obj_id, state_id, src_id, edo_block, sign);
    }


    /**
     * In automatic mode this signs like add_as_sign. Otherwise it resolves type and state and
     * always raises through not_enough_signs with one signature required and none present.
     */
    public void add_sign(final Varchar2 p_class_id, final Number p_obj_id) {
        if (!is_installed().eq(1).booleanValue()) {
            return;
        }

        Varchar2 state_id = new Varchar2();    //-- ИД состояния экземпляра,              --   -- чья подпись добавляется               --
        Varchar2 edt_id = new Varchar2();      //-- ИД тэд для подписи,                   --
        Varchar2 src_id, edo_block;    //-- ЭД                                --;
        Raw sign;     //-- ЭП                                --;

        //----------------------------------------------------//
        //    Добавить подпись                                 --
        //    по ИД ЭД и ИД ТБП                               --
        //----------------------------------------------------//
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Добавление подписи [ADD_SIGN]"));
        Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ADD_SIGN]"));
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] ТБП: \"").concat(p_class_id)
            .concat("\", Экземпляр: \"").concat(p_obj_id.toVarchar2()).concat("\""));

        if (is_as_mode().booleanValue()) {
            src_id = new Varchar2();
            edo_block = new Varchar2();
            sign = new Raw();
            // get ID EDT, Instance State ID, Block
            get_edo_data(p_class_id, p_obj_id.toVarchar2(), state_id, edt_id, src_id, edo_block);
            // save sign
            add_as_sign(p_class_id, edt_id, p_obj_id, state_id, src_id, edo_block, sign);
        } else {
            // get ID EDT
            edt_id.assign(get_edoc_type(p_class_id, p_obj_id.toVarchar2()));
            //get state
            state_id.assign(((Instance) valmgr.getObject(
                p_obj_id.toVarchar2(), p_class_id)).stateId);
            //generating exception
            Packages.edoc_logger().ws(loglevel.info,
                new Varchar2("[EDOC.ADD_SIGN] Генерируем исключение для АРМ Навигатор"));
            not_enough_signs(p_class_id, edt_id, p_obj_id.toVarchar2(), state_id,
                new Number(1), new Number(0));
        }
    }


    /**
     * Получение подписей.
     * @return Код ошибки.
     */
    public Number get_signs(final Varchar2 p_class_id, final Number p_obj_id, final edoc_signs_t signs) {
        // Verifies every signature of the object and fills signs from index 0 with key, result
        // code, character set, signature and type. Returns 0, or -1 as soon as a verification
        // error yields a negative code; entries filled before that point stay in signs.
        if (!is_installed().eq(1).booleanValue()) {
            return Number.ZERO();
        }

        Varchar2 edt_id = new Varchar2();
        Varchar2 src_id = new Varchar2();
        Varchar2 vblock = new Varchar2();
        Varchar2 marker = new Varchar2();
        Number res = new Number(); // Признак корректности подписи
        Number idx = new Number(0);
        crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();

        class s_rowtype { // Запись с информацией о подписи
            public final Varchar2 type_id = new Varchar2();           // ИД типа ЭД
            public final Varchar2 characterset = new Varchar2();      // Кодировка документа при подписании
            public final Raw sign = new Raw();                        // Подпись
            public final Date created = new Date();                     // Дата/время создания подписи
        };
        s_rowtype row = new s_rowtype();
        // Выборка подписей экземпляра
        SqlCursor sql = new Cursor();
        // Rows are ordered by type, so the block, source and marker are fetched once per document
        // type. Example: types A, A, B call the Agent twice.
        sql.prepare("select type_id, characterset, sign, created from edoc_signs where obj_id = ? order by type_id");
        sql.setNumber(1, p_obj_id);
        sql.open(true);
        try {
            while (sql.fetch()) {
                sql.getVarchar2(1, row.type_id);
                sql.getVarchar2(2, row.characterset);
                sql.getRaw(3, row.sign);
                sql.getDate(4, row.created);

                if (edt_id.isNull_booleanValue() || edt_id.ne(row.type_id).booleanValue()) {
                    edt_id.assign(row.type_id);
                    // Получение блока для ИД типа ЭД
                    get_block_and_src(p_class_id, edt_id, p_obj_id.toVarchar2(), src_id, vblock);

                    SqlCursor marker_sql = new Cursor();
                    marker_sql.prepare("select count(*) from edoc_markers where type_id = ? and obj_id = ? and rownum <= 1");
                    marker_sql.setVarchar2(1, row.type_id);
                    marker_sql.setNumber(2, p_obj_id);
                    marker_sql.open(true);
                    try {
                        marker_sql.fetchExactlyOne();
                        marker_sql.getVarchar2(1, marker);
                    } finally {
                        marker_sql.close();
                    }
                }

                try {
                    res.assign(0);
                    signed_data.edt_id.assign(edt_id);
                    signed_data.src_id.assign(src_id);
                    signed_data.archive_check.assign(marker);
                    signed_data.created.assign(row.created);
                    Packages.crypt_mgr().verify_data_sign(signed_data, vblock, row.sign, row.characterset,
                        null);
                } catch (CoreRuntimeException e) {
                    Context.pushException(e);
                    try {
                        // A positive code records a failed signature in RES and the loop goes on
                        // with the next row.
                        if (e.equalsTo(edoc_utils.SIGNS_ERROR_NUMBER_INT) || e.equalsTo(edoc_utils.PROVIDER_ERROR_NUMBER_INT)) {
                            res.assign(Packages.edoc_utils().extract_err_num(
                                Context.SQLERRM()));
                            if (res.lt(0).booleanValue()) {
                                return Number.minus(1);
                            }
                        } else throw e;
                    } finally {
                        Context.popException(e);
                    }
                }

                // idx counts fetched rows, so entries land at 0, 1, 2 and so on in fetch order.
                signs.get(idx, true).KEY_ID.assign(signed_data.signer.certificate.id);
                signs.get(idx, true).RES.assign(res);
                signs.get(idx, true).CHARSET.assign(row.characterset);
                signs.get(idx, true).SIGN.assign(row.sign);
                signs.get(idx, true).TYPE_ID.assign(row.type_id);
                idx.assign(idx.add(1));
            }
        } finally {
            sql.close();
        }
        return new Number(0);
    }


	// Вспомогательный тип записи для хранения параметров в сообщении об ошибке
	private	final	edoc_messages.error_params_t	params	=	new edoc_messages.error_params_t();

	/**
	 * State code logged after a successful verification of a file or a file's signature array,
	 * next to SIGNED for signing.
	 */
	private static final	Varchar2	VERIFIED =	new Varchar2("VERIFIED");

	/*** Подпись локального файла с помощью PCAN (сигнатура использования из Java). ***/
	public void sign_file(Varchar2 p_file_path)
	{
		// Java entry point without a key. The file is signed only in automatic mode; otherwise
		// files_error raises.
		sign_file(p_file_path, null);
	}

	/*** Подпись локального файла с помощью PCAN. ***/
	public void	sign_file(Varchar2	p_file_path, Raw _p_key_id)
	{
		// Signs a local file through crypt_mgr. The key is p_key_id, replaced by the
		// automatic-process key in automatic mode, and with no key the call fails through
		// files_error with the not_in_as_mode reason. Signature errors surface as files_exception
		// and provider errors go through provider_error.
		if (is_installed().eq(1).booleanValue() == false)
		{
			return;
		}
		Raw p_key_id = _p_key_id != null ? _p_key_id : new Raw(Null.toRaw());
		final Raw key_id = new Raw(p_key_id);
		class get_message_class
		{
			public get_message_class()
			{
			}
			public Varchar2 get_message(Varchar2 _p_err)
			{
				Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
				Varchar2 msg =	new Varchar2(get_err_props(p_err));
				
				add_prop(msg,	params.proc,	new	Varchar2("EDOC.SIGN_FILE"));
				add_prop(msg,	params.file_path,	p_file_path);
				add_prop(msg,	params.key_id,	Packages.crypt_mgr().hash2str(key_id));
		
				return msg;
			}
		}
		get_message_class get_message = new get_message_class();
		try
		{
			//логируем параметры. Отладочная распечатка, пользователю не нужна.
			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Формирование подписи файла [SIGN_FILE]"));
			Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.SIGN_FILE]"));					
			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.SIGN_FILE] Файл: \"").concat(p_file_path).concat("\", Ключ: \"").concat(Packages.crypt_mgr().hash2str(key_id)).concat("\""));
			//В режиме работы автопроцесса следует использовать закрепленный за ним ключ.
			if (is_as_mode().booleanValue())
			{
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.SIGN_FILE] Включен режим подписи ключом автопроцесса."));
				key_id.assign(as_key_id);
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.SIGN_FILE] Используем ключ автопроцесса: \"").concat(Packages.crypt_mgr().hash2str(key_id)).concat("\""));
			}
			if (key_id.isNull_booleanValue())
			{
				Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.SIGN_FILE] Ошибка. Не задан ключ."));
				//отправляем сообщение пользователю
				files_error(null, null, null, reason.not_in_as_mode, get_message.get_message(Packages.edoc_utils().format_err_msg(reason.not_in_as_mode_err, null, null)));
			}
			Packages.crypt_mgr().sign_file(key_id, p_file_path);
			
			//Пишем обобщенную запись в системный журнал действий, и ничего никуда не высылаем:
			Packages.edoc_logger().log(null, null, null, SIGNED, get_message.get_message(null));
		}
		catch (CoreRuntimeException _e)
		{
			Context.pushException(_e);
			try
			{
				
				if (_e.equalsTo(edoc_utils.SIGNS_ERROR_NUMBER_INT))
				{
					//считаем все ошибки провайдера, которые не возможно четко классифицировать, ошибками файла
					files_error(null, null, null, null, get_message.get_message (	Context.SQLERRM() //Формируем стандартное сообщение
													)
						); 	
				}
				else if (_e.equalsTo(edoc_utils.PROVIDER_ERROR_NUMBER_INT))
				{
					//логируем в системный журнал ошибки пакета, если требуется.
					provider_error(null, null, null, get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
				}
				else
				throw _e;
			}
			finally
			{
				Context.popException(_e);
			}
		}
	}

	
	
	/**
	 * Verifies a local file's signature with the prepared signed_data. The public overloads read
	 * the signer's certificate id from it afterwards. remove_sign is passed on as 1 or 0.
	 */
	private void verify_file_sign(Varchar2	p_file_path, crypt_mgr.edoc_signed_data_t	p_signed_data,
		Boolean	p_remove_sign)
	{
		if (is_installed().eq(1).booleanValue() == false)
		{
			return;
		}
		final Number remove_sign = new Number(p_remove_sign.booleanValue() ? 1 : 0);
		class get_message_class
		{
			public get_message_class()
			{
			}
			public Varchar2 get_message(Varchar2 _p_err)
			{
				Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
				Varchar2 msg =	new Varchar2(get_err_props(p_err));
				add_prop(msg,	params.proc,	new	Varchar2("EDOC.VERIFY_FILE_SIGN"));
				add_prop(msg,	params.file_path,	p_file_path);
				add_prop(msg,	params.remove_sign,      remove_sign.toVarchar2());
				
				return msg;
			}
		}
		get_message_class get_message = new get_message_class();
		try
		{

			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Проверка подписи файла [VERIFY_FILE_SIGN]"));
			Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.VERIFY_FILE_SIGN]"));				
			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.VERIFY_FILE_SIGN] Файл: \"").concat(p_file_path).concat("\", Удалять подпись: \"").concat(remove_sign.toVarchar2()).concat("\""));

			Packages.crypt_mgr().verify_file_sign(p_signed_data, p_file_path, remove_sign);
			
			Packages.edoc_logger().log(null, null, null, VERIFIED, get_message.get_message(null));
		}
		catch (CoreRuntimeException _e)
		{
			Context.pushException(_e);
			try
			{
				if (_e.equalsTo(edoc_utils.SIGNS_ERROR_NUMBER_INT))
				{
					//считаем все ошибки провайдера, которые не возможно четко классифицировать, ошибками файла
					files_error(null, null, null, null, get_message.get_message (	Context.SQLERRM() //Формируем стандартное сообщение
													)
						); 
				}
				else if (_e.equalsTo(edoc_utils.PROVIDER_ERROR_NUMBER_INT))
				{
					//логируем в системный журнал ошибки пакета, если требуется.
					provider_error(null, null, null, get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
				}
				else
					throw _e;
			}
			finally
			{
				Context.popException(_e);
			}
		}
	}

	
	/*** Проверка подписи локального файла с помощью PCAN (сигнатура использования из Java). ***/
	public void verify_file_sign(Varchar2 p_file_path, Varchar2 p_edt_id, Varchar2 p_member_id,
			Boolean p_remove_sign, Raw p_key_id)
	{
		verify_file_sign(p_file_path, p_edt_id, p_member_id, p_remove_sign, p_key_id, null);
	}

	
	/*** Проверка подписи локального файла с помощью PCAN. ***/
	public void verify_file_sign(Varchar2 p_file_path, Varchar2 p_edt_id, Varchar2 p_member_id,
			Boolean p_remove_sign, Raw p_key_id, Date _p_arch_date)
	{
		// Builds signed_data from the document type and member. The archive flag is '1' only when
		// an archive date is given, and that date is used as the creation time. The signer's
		// certificate id is returned in p_key_id.
		if (is_installed().eq(1).booleanValue() == false)
		{ return; }
		Date p_arch_date = _p_arch_date != null ? _p_arch_date : new Date(Null.toDate());
		
		//вспомогательные переменные
		final crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
		
		//сохраняем во временную переменную полученные значения
		signed_data.edt_id.assign(p_edt_id);
		signed_data.src_id.assign(p_member_id);
		
		signed_data.archive_check.assign((!p_arch_date.isNull_booleanValue()) ? "1" : "0");
		signed_data.created.assign(p_arch_date);
		//вызываем версию для PCAN
		verify_file_sign(p_file_path, signed_data, p_remove_sign);
		//сохраняем данные, полученные в результате проверки.
		p_key_id.assign(signed_data.signer.certificate.id);
	}

	
	/*** Проверка подписи локального файла с помощью PCAN (сигнатура использования из Java). ***/
	public void verify_file_sign(Varchar2 p_file_path, Varchar2 p_sign_dat, Boolean p_remove_sign, Raw p_key_id)
	{
		verify_file_sign(p_file_path, p_sign_dat, p_remove_sign, p_key_id, null);
	}

	
	/*** Проверка подписи локального файла с помощью PCAN. ***/
	public void verify_file_sign(Varchar2 p_file_path, Varchar2 p_sign_dat, Boolean p_remove_sign, Raw p_key_id,
			Date _p_arch_date)
	{
		// Variant keyed by a signing-data descriptor instead of type and member, with the same
		// archive-date rules.
		if (is_installed().eq(1).booleanValue() == false)
		{ return; }
		final Date p_arch_date = _p_arch_date != null ? _p_arch_date : new Date(Null.toDate());
		
		//вспомогательные переменные
		final crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
		
		//сохраняем во временную переменную полученные значения
		signed_data.sign_dat.assign(p_sign_dat);
		
		signed_data.archive_check.assign((!p_arch_date.isNull_booleanValue()) ? "1" : "0");
		signed_data.created.assign(p_arch_date);
		
		//вызываем версию для PCAN
		verify_file_sign(p_file_path, signed_data, p_remove_sign);
		//сохраняем данные, полученные в результате проверки.
		p_key_id.assign(signed_data.signer.certificate.id);
	}

	/*** Получение хэша файла. ***/
	public void get_hash_file(Varchar2 p_file_path, Raw p_hash_file)
	{
		// Hashes the file through crypt_mgr and copies the result into p_hash_file. Nothing is
		// written when the option is not installed.
		if (is_installed().eq(1).booleanValue() == false)
		{ return; }
		final Varchar2 file_path_copy = new Varchar2(p_file_path);
		final Raw hash_file_copy = new Raw();
		Packages.crypt_mgr().get_hash_file(file_path_copy, hash_file_copy);
		p_hash_file.assign(hash_file_copy);
	}

		
	/**
	 * Checks several signatures on one file in a single crypt_mgr call and spreads the packed
	 * result over p_signs. The request names signatures 1 to n with one character each, so three
	 * entries give chr(1)chr(2)chr(3).
	 */
	private void check_file_signs(Varchar2 p_file_path, crypt_mgr.edoc_signed_data_t p_signed_data,
		Boolean p_remove_sign, edoc_signs_t p_signs, Date _p_arch_date)
	{
		if (is_installed().eq(1).booleanValue() == false)
		{
			return;
		}
		Date p_arch_date = _p_arch_date != null ? _p_arch_date : Null.toDate();
		//версии  для PCAN
		final Number remove_sign =new Number( p_remove_sign.booleanValue() ? 1 : 0);
		
		//переменные для обработки и переформирования указаний на подпись
		Number res = Null.toNumber();
		Varchar2 signs = Null.toVarchar2();
		final Number key_len = Null.toNumber();
		final Raw stats = Null.toRaw();
		final Raw cert_id = Null.toRaw();
		
		// фиксированная длина отдельной записи в stats_
		final Number dat_len = new Number(34);
		class get_message_class
		{
			public get_message_class()
			{
			}
			public Varchar2 get_message(Varchar2 _p_err)
			{
				Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
				Varchar2 msg =	new Varchar2(get_err_props(p_err));
				add_prop(msg,	params.proc,	new	Varchar2("EDOC.CHECK_FILE_SIGNS"));
				add_prop(msg,	params.file_path,	p_file_path);
				add_prop(msg,	params.remove_sign,	remove_sign.toVarchar2());
				
				return msg;
			}
		}
		get_message_class get_message = new get_message_class();
		//логируем параметры. Отладочная распечатка, пользователю не нужна.
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Проверка массива подписей файла [CHECK_FILE_SIGNS]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.CHECK_FILE_SIGNS]"));					
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.CHECK_FILE_SIGNS] Файл: \"" + p_file_path + "\", Удалять подпись: \"" + remove_sign + "\""));
		// An empty p_signs only logs and returns; nothing is sent to crypt_mgr.
		if (p_signs.count().eq(0).booleanValue())
		{
			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.CHECK_FILE_SIGNS] Массив подписей пуст!"));
		}
		else
		{	//формируем параметр p_signs
			// i runs from 1 to count, appending one character per signature number.
			for (Number i = new Number(1); i.le(p_signs.count()).booleanValue(); i.inc())
			{
				//добавляем символ с номером очередной подписи
				signs.assign(signs.concat(standard.chr(i)));
			}
			
			try
			{
				Packages.crypt_mgr().check_file_signs(p_signed_data, p_file_path, remove_sign, signs);
				// The packed results come back in the signer certificate id of p_signed_data and
				// are read below as raw bytes.
				stats.assign(p_signed_data.signer.certificate.id);
				Packages.edoc_logger().log(null, null, null, VERIFIED, get_message.get_message(null));
			}
			catch (CoreRuntimeException _e)
			{
				Context.pushException(_e);
				try
				{
					if (_e.equalsTo(edoc_utils.SIGNS_ERROR_NUMBER_INT))
					{
						//считаем все ошибки провайдера, которые не возможно четко классифицировать, ошибками файла
						files_error(null, null, null, null, get_message.get_message (	Context.SQLERRM() //Формируем стандартное сообщение
														)
							); 
					}
					else if (_e.equalsTo(edoc_utils.PROVIDER_ERROR_NUMBER_INT))
					{
						//логируем в системный журнал ошибки пакета, если требуется.
						provider_error(null, null, null, get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
					}
					else
						throw _e;
				}
				finally
				{
					Context.popException(_e);
				}				
			}
			
			//обрабатываем полученные результаты
			for (Number i = new Number(0); i.le((new Number(standard.nvl(UtlRaw.length(stats), new Number(0)).divide( dat_len))).subtract( 1)).booleanValue(); i.inc())
			{
				//выделяем первый байт - результат выполнения проверки
				res.assign(UtlRaw.cast_to_binary_integer(UtlRaw.substr(stats, dat_len.multiply( i).add( 1), new Number(1))));
				//выделяем результат подготовки данных
				(p_signs.get( i)).RES.assign(res);
				// Records are read from index 0, and record i starts at byte 34*i+1. Example: with
				// 68 bytes, i 0 reads bytes 1, 2 and then 3 onward, and i 1 reads 35, 36 and then
				// 37 onward. Result 0 keeps a key whose length is given by the record's second
				// byte; any other result stores a null key.
				if (res.eq(0).booleanValue())
				{
					//выделяем второй байт - длина хэш-идентификатора пользователя
					key_len.assign(UtlRaw.cast_to_binary_integer(UtlRaw.substr(stats, dat_len.multiply( i).add( 2), new Number(1))));
					//выделяем хэш-идентификатор пользователя без учета резервных байт
					cert_id.assign(UtlRaw.substr(stats, dat_len.multiply( i).add( 3), key_len));
					Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_FILE_SIGNS] Подпись #" + (i.getIntValue() + 1) + " верна, ключ: \"" + key2str(cert_id) + "\""));
				}
				else
				{
					//ключ из cert_id_ не сохраняем, так как он не подтверждена
					cert_id.assign(Null.toRaw());
					Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_FILE_SIGNS] Ошибка при валидации подписи #" + (i.getIntValue() + 1) + ". Код возврата: \"" + res + "\""));
				}
				(p_signs.get( i)).KEY_ID.assign(cert_id);
			}
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_FILE_SIGNS] Проверка массива подписей на файле успешно завершена"));
			Packages.edoc_logger().log(null, null, null, VERIFIED, get_message.get_message(null));
		}		
	}

	
	private void check_file_signs(Varchar2	p_file_path, crypt_mgr.edoc_signed_data_t	p_signed_data,
		Boolean	p_remove_sign, edoc_signs_t	p_signs)
	{
		// Same check without an archive date.
		check_file_signs(p_file_path, p_signed_data, p_remove_sign, p_signs, Null.toDate());
	}

	/*** Проверка массива подписей на локальных файлах с помощью PCAN. ***/
	public void	check_file_signs(Varchar2	p_file_path, Varchar2	p_signed_data,
		Boolean	p_remove_sign, edoc_signs_t	p_signs, Date _p_arch_date)
	{
		// Wraps a signing-data descriptor into signed_data, with archive flag '1' when an archive
		// date is given and '0' otherwise, then delegates to the packed-result routine.
		if (is_installed().eq(1).booleanValue() == false)
		{ return; }
		final Varchar2 file_path_copy = new Varchar2(p_file_path);
		final Varchar2 signed_data_copy = new Varchar2(p_signed_data);
		final Boolean remove_sign_copy = new Boolean(p_remove_sign);
		final Date p_arch_date = _p_arch_date != null ? _p_arch_date : new Date(Null.toDate());
		final crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
		
		signed_data.sign_dat.assign(signed_data_copy);
		if (!p_arch_date.isNull_booleanValue())
		{
			signed_data.archive_check.assign("1");
		}
		else
		{
			signed_data.archive_check.assign("0");
		}
		signed_data.created.assign(p_arch_date);
			
		//вызываем версию для PCAN
		check_file_signs(file_path_copy, signed_data, remove_sign_copy, p_signs);
	}	



	/**
	 * Index-by table of edoc_sign_t keyed by Number. It is filled from 0 by get_signs and used as
	 * the in/out array of check_file_signs.
	 */
	public static class edoc_signs_t extends
			IndexByTable<ru.fentetec.platform.core.runtime.type.Number, edoc_mgr.edoc_sign_t> {
		private static final long serialVersionUID = 1L;

		public edoc_signs_t() {
			super(new IndexByTable.TableTraits<ru.fentetec.platform.core.runtime.type.Number, edoc_mgr.edoc_sign_t>(
					Null.toNumber(), edoc_mgr.edoc_sign_t.class));
		}

		@Override
		protected edoc_mgr.edoc_sign_t createValue() {
			return (new edoc_mgr.edoc_sign_t());
		}

		@Override
		public edoc_mgr.edoc_signs_t copy() {
			edoc_mgr.edoc_signs_t tbl = new edoc_mgr.edoc_signs_t();
			tbl.assign(this);
			return (tbl);
		}
	}


	public void check_file_signs(Varchar2 p_file_path, Varchar2 p_signed_data,
			ru.fentetec.platform.core.runtime.type.Boolean p_remove_sign, edoc_signs_t p_signs) {
		// Same check without an archive date.
		this.check_file_signs(p_file_path, p_signed_data, p_remove_sign, p_signs, Null.toDate());
	}


	/**
	 * <p>
	 * Проверка подписей файла и принадлежность подписей участнику
	 * </p>
	 * 
	 * @param p_file_path
	 * @param p_edt_id
	 * @param p_member_id
	 * @param p_remove_sign
	 * @param p_signs
	 * @param _p_arch_date
	 */
	public void check_file_signs(Varchar2 p_file_path, Varchar2 p_edt_id, Varchar2 p_member_id,
			ru.fentetec.platform.core.runtime.type.Boolean p_remove_sign, edoc_signs_t p_signs, Date _p_arch_date) {
		// Same as the descriptor variant, but identifies the document by type and member id so
		// crypt_mgr can check that the signers belong to that member.
		if (!this.is_installed().eq(1).booleanValue()) {
			return;
		}
		Varchar2 file_path = new Varchar2(p_file_path);
		Varchar2 edt_id = new Varchar2(p_edt_id);
		Varchar2 member_id = new Varchar2(p_member_id);
		ru.fentetec.platform.core.runtime.type.Boolean remove_sign = new ru.fentetec.platform.core.runtime.type.Boolean(
				p_remove_sign);
		Date p_arch_date = _p_arch_date == null ? Null.toDate() : _p_arch_date;
		crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
		signed_data.edt_id.assign(edt_id);
		signed_data.src_id.assign(member_id);

		if (p_arch_date.isNull_booleanValue()) {
			signed_data.archive_check.assign("0");
		} else {
			signed_data.archive_check.assign("1");
		}
		signed_data.created.assign(p_arch_date);
		this.check_file_signs(file_path, signed_data, remove_sign, p_signs);
	}


	public void check_file_signs(Varchar2 p_file_path, Varchar2 p_edt_id, Varchar2 p_member_id,
			ru.fentetec.platform.core.runtime.type.Boolean p_remove_sign, edoc_signs_t p_signs) {
		this.check_file_signs(p_file_path, p_edt_id, p_member_id, p_remove_sign, p_signs,
				Null.toDate());
	}


	/**
	 * <p>
	 * Формирование подписи блока
	 * </p>
	 * 
	 * @param p_data
	 * @param p_sign
	 */
	public ru.fentetec.platform.core.runtime.type.Number sign_data(Raw p_data, Raw p_sign) {
		// No key is given, so a signature is produced only in automatic mode; otherwise the
		// not_in_as_mode_err code comes back.
		return this.sign_data(null, p_data, p_sign);
	}


	/**
	 * <p>
	 * Формирование подписи блока
	 * </p>
	 * 
	 * @param _p_key_id
	 * @param p_data
	 * @param p_sign
	 */
	public ru.fentetec.platform.core.runtime.type.Number sign_data(Raw _p_key_id, Raw p_data, Raw p_sign) {
		// Returns a code instead of raising: 0 on success with p_sign filled,
		// reason.not_in_as_mode_err when no key is available, or the number extracted from the
		// crypto error text. Other errors are rethrown.
		if (!this.is_installed().eq(1).booleanValue()) {
			return (ru.fentetec.platform.core.runtime.type.Number.ZERO());
		}
		Raw p_key_id = _p_key_id == null ? new Raw(Null.toRaw()) : _p_key_id;
		Raw key_id = new Raw(p_key_id);
		class get_message_class {
			public Varchar2 get_message(Varchar2 _p_err) {
				Varchar2 p_err = _p_err == null ? new Varchar2(Null.toVarchar2()) : _p_err;
				Varchar2 msg = new Varchar2(edoc_mgr.this.get_err_props(p_err));
				edoc_mgr.this.add_prop(msg, params.proc, new Varchar2("EDOC.SIGN_DATA"));
				edoc_mgr.this.add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(key_id));
				return (msg);
			}
		}
		get_message_class get_message = new get_message_class();
		Packages.edoc_logger().ws(loglevel.proc,
				new Varchar2("Формирование подписи блока [SIGN_DATA]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.SIGN_DATA]"));
		Packages.edoc_logger().ws(
				loglevel.proc,
				new Varchar2("[EDOC.SIGN_DATA] Ключ: \"").concat(
						Packages.crypt_mgr().hash2str(key_id)).concat(new Varchar2("\"")));
		Packages.edoc_logger().ws(
				loglevel.block,
				new Varchar2("[EDOC.SIGN_DATA] Блок: ").concat(crypt_mgr.cast_to_varchar2(p_data)));

		// В режиме автопроцесса используем собственный ключ
		if (this.is_as_mode().booleanValue()) {
			Packages.edoc_logger().ws(
					loglevel.info,
					new Varchar2(
							"[EDOC.SIGN_DATA] Включен режим подписи ключом автопроцесса."));
			// The automatic key overrides any key passed in.
			key_id.assign(this.as_key_id);
			Packages.edoc_logger().ws(
					loglevel.info,
					new Varchar2("[EDOC.SIGN_DATA] Используем ключ автопроцесса: \"").concat(
							Packages.crypt_mgr().hash2str(key_id)).concat(new Varchar2("\"")));
		}

		// Нет ключа для формирования подписи
		if (key_id.isNull_booleanValue()) {
			Packages.edoc_logger().ws(loglevel.proc,
					new Varchar2("[EDOC.SIGN_DATA] Ошибка. Не задан ключ."));
			Packages.edoc_logger().log(
					null,
					null,
					null,
					this.reason.not_in_as_mode,
					get_message.get_message(Packages.edoc_utils().format_err_msg(
							this.reason.not_in_as_mode_err, null, null)));
			return (this.reason.not_in_as_mode_err);
		}
		try {
			p_sign.assign(Packages.crypt_mgr().sign_data(key_id, p_data));
		} catch (CoreRuntimeException _e) {
			Context.pushException(_e);
			try {
				// Ошибки крипто-операций возвращаются кодом, остальные пробрасываются
				if (!_e.equalsTo(edoc_utils.SIGNS_ERROR_NUMBER_INT) && !_e.equalsTo(edoc_utils.PROVIDER_ERROR_NUMBER_INT)) {
					throw _e;
				}
				ru.fentetec.platform.core.runtime.type.Number err = Packages.edoc_utils().extract_err_num(
						Context.SQLERRM());
				return (err);
			} finally {
				Context.popException(_e);
			}
		}
		return (new ru.fentetec.platform.core.runtime.type.Number(0));
	}


	/**
	 * <p>
	 * Процедура проверки подписи переданного блока
	 * </p>
	 * 
	 * @param p_sign_dat
	 * @param p_data
	 * @param p_sign
	 * @param p_key_id
	 */
	public ru.fentetec.platform.core.runtime.type.Number verify_data_sign(Varchar2 p_sign_dat, Raw p_data,
			Raw p_sign, Raw p_key_id) {
		// Same check without an archive date.
		return this.verify_data_sign(p_sign_dat, p_data, p_sign, p_key_id, null);
	}


	/**
	 * <p>
	 * Процедура проверки подписи переданного блока
	 * </p>
	 * 
	 * @param p_sign_dat
	 * @param p_data
	 * @param p_sign
	 * @param p_key_id
	 * @param _p_arch_date
	 */
	public ru.fentetec.platform.core.runtime.type.Number verify_data_sign(Varchar2 p_sign_dat, Raw p_data,
			Raw p_sign, Raw p_key_id, Date _p_arch_date) {
		// Verifies a raw block against a signature with no document type or source, only the
		// signing-data descriptor and an optional archive date. Returns 0 and sets p_key_id on
		// success. Otherwise it returns the error number from the crypto text, logged as
		// bad_signature when positive and not_verified otherwise.
		if (!this.is_installed().eq(1).booleanValue()) {
			return (ru.fentetec.platform.core.runtime.type.Number.ZERO());
		}
		Date p_arch_date = _p_arch_date == null ? new Date(Null.toDate()) : _p_arch_date;
		crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
		class get_message_class {
			public Varchar2 get_message(Varchar2 _p_err) {
				Varchar2 p_err = _p_err == null ? new Varchar2(Null.toVarchar2()) : _p_err;
				Varchar2 msg = new Varchar2(edoc_mgr.this.get_err_props(p_err));
				edoc_mgr.this.add_prop(msg, params.proc, new Varchar2("EDOC.VERIFY_DATA_SIGN"));
				edoc_mgr.this.add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(p_key_id));
				return (msg);
			}
		}
		get_message_class get_message = new get_message_class();
		Packages.edoc_logger().ws(
				loglevel.proc,
				new Varchar2("Проверка подписи блока [VERIFY_DATA_SIGN]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.VERIFY_DATA_SIGN]"));
		Packages.edoc_logger().ws(
				loglevel.block,
				new Varchar2("[EDOC.VERIFY_DATA_SIGN] Блок: ").concat(crypt_mgr.cast_to_varchar2(p_data)));
		signed_data.edt_id.assign(Null.toVarchar2());
		signed_data.src_id.assign(Null.toVarchar2());
		signed_data.archive_check.assign(p_arch_date.isNull_booleanValue() ? new Varchar2("0")
				: new Varchar2("1"));
		signed_data.sign_dat.assign(p_sign_dat);
		signed_data.created.assign(p_arch_date);

		try {
			Packages.crypt_mgr().verify_data_sign(signed_data, p_data, p_sign,
					Null.toVarchar2(), null);
		} catch (CoreRuntimeException _e) {
			Context.pushException(_e);
			try {
				if (!_e.equalsTo(edoc_utils.SIGNS_ERROR_NUMBER_INT) && !_e.equalsTo(edoc_utils.PROVIDER_ERROR_NUMBER_INT)) {
					throw _e;
				}
				ru.fentetec.platform.core.runtime.type.Number res = new ru.fentetec.platform.core.runtime.type.Number();
				res.assign(Packages.edoc_utils().extract_err_num(Context.SQLERRM()));
				Packages.edoc_logger().log(null, null, null,
						res.gt(0).booleanValue() ? this.reason.bad_signature :
									this.reason.not_verified,
								get_message.get_message(Context.SQLERRM()));
				return (res);
			} finally {
				Context.popException(_e);
			}
		}
		p_key_id.assign(signed_data.signer.certificate.id);
		return (new ru.fentetec.platform.core.runtime.type.Number(0));
	}


	/**
	 * <p>
	 * Устанавливает содержимое блока
	 * </p>
	 * 
	 * @param s
	 */
	public void ress(Varchar2 s) {
		// Replaces the accumulated block. The put routines append to it, getall returns it, and
		// the private add_as_sign signs it.
		if (this.is_installed().eq(1).booleanValue()) {
			this.block.assign(s);
		}
	}


	/**
	 * 
	 * <pre>
	 * Добавляет строку к блоку:
	 * 
	 * пустая строка добавляется как "0",
	 * иначе как C[длина длины строки][длина строки][текст строки]
	 * </pre>
	 * 
	 * @param s
	 */
	public void puts(Varchar2 s) {
		// Appends one length-prefixed field. Example: 'hello' has length 5, whose text '5' has
		// length 1, so the result is C15hello; a 12-character string gives C212 followed by the
		// text. A null string appends a bare 0.
		if (!this.is_installed().eq(1).booleanValue()) {
			return;
		}
		Varchar2 ss = new Varchar2();
		if (s.isNull_booleanValue()) {
			this.block.assign(this.block.concat(new Varchar2("0")));
		} else {
			ss.assign(standard.to_char(standard.length(s)));
			this.block.assign(this.block.concat(new Varchar2("C")).concat(
					standard.to_char(standard.length(ss))).concat(ss)
					.concat(s));
		}
	}


	public void put(Varchar2 s) {
		this.puts(s);
	}


	/**
	 * Formats the number without padding and drops a trailing decimal point before puts. Example:
	 * 7 becomes '7.' then '7', stored as C117, while 12.5 stays '12.5' and is stored as C1412.5.
	 */
	public void put(ru.fentetec.platform.core.runtime.type.Number n) {
		if (this.is_installed().eq(1).booleanValue()) {
			this.puts(standard.rtrim(
					standard.to_char(n, new Varchar2("FM99999999999999999999999999999999999990.999999999999999999999999")), new Varchar2(".")));
		}
	}


	public void put(ru.fentetec.platform.core.runtime.type.Boolean b) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return;
		}
		// A null Boolean appends a bare 0, while false goes through puts and appends C110, so null
		// and false remain distinguishable. True appends C111.
		if (b.isNull_booleanValue()) {
			this.block.assign(this.block.concat(new Varchar2("0")));
		} else if (b.booleanValue()) {
			this.puts(new Varchar2("1"));
		} else {
			this.puts(new Varchar2("0"));
		}
	}


	public void put(Date d) {
		if (this.is_installed().eq(1).booleanValue()) {
			// Dates become fixed 14-digit yyyymmddhh24miss text, so each one appends C214 followed
			// by the digits.
			this.puts(standard.to_char(d, new Varchar2("yyyymmddhh24miss")));
		}
	}


	/**
	 * <p>
	 * Функция возвращает накопленный блок
	 * </p>
	 * 
	 * <pre>
	 * <b>Пример:</b>
	 * p_block := edoc_mgr.getall();
	 * </pre>
	 * 
	 * @return
	 */
	public Varchar2 getall() {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		// Returns the block field itself, so later ress or put calls change the value the caller
		// holds.
		return (this.block);
	}


	public void set_debug_pipe(Varchar2 p_pipe_name) {
		if (this.is_installed().eq(1).booleanValue()) {
			Packages.edoc_logger().set_debug_pipe(p_pipe_name);
		}
	}


	public void set_debug_level(ru.fentetec.platform.core.runtime.type.Number p_level) {
		if (this.is_installed().eq(1).booleanValue()) {
			Packages.edoc_logger().set_debug_level(p_level);
		}
	}


	public void log_edoc(ru.fentetec.platform.core.runtime.type.Number p_obj_id, Varchar2 p_class_id,
			Varchar2 p_edt_id, Varchar2 p_code) {
		this.log_edoc(p_obj_id, p_class_id, p_edt_id, p_code, null);
	}


	public void log_edoc(ru.fentetec.platform.core.runtime.type.Number p_obj_id, Varchar2 p_class_id,
			Varchar2 p_edt_id, Varchar2 p_code, Varchar2 _p_text) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return;
		}
		Varchar2 p_text = _p_text == null ? new Varchar2(Null.toVarchar2()) : _p_text;
		Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, p_code, p_text);
	}


	public Varchar2 key2str(Raw k) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		// Converts a key with crypt_mgr.hash2str. This class uses it for readable key ids in log
		// lines and error messages.
		return (Packages.crypt_mgr().hash2str(k));
	}


	public Raw str2key(Varchar2 s) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toRaw());
		}
		return (Packages.crypt_mgr().str2hash(s));
	}


	public Varchar2 bcrraw2str(Raw r) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		// Delegates to crypt_mgr.prraw2str and returns null when the option is not installed.
		return (Packages.crypt_mgr().prraw2str(r));
	}


	public Varchar2 str2bcrstr(Varchar2 str) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		return (Packages.crypt_mgr().str2prstr(str));
	}


	/**
	 * <p>
	 * Получение сообщения об ошибке выполнения крипто-операции.
	 * </p>
	 * 
	 * <pre>
	 *     <b>Пример:</b>
	 *    p_msg := edoc_mgr.get_err_msg();
	 * </pre>
	 * 
	 * @return
	 */
	public Varchar2 get_err_msg() {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		// Returns crypt_mgr's message for the last crypto operation, or null when the option is
		// not installed.
		return (Packages.crypt_mgr().get_err_msg());
	}


	/**
	 * Nothing to prepare: the option flags are cached lazily by is_enabled and is_installed.
	 */
	@Override
	public void initialize() {
	}

}
