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

/** CORE_EDOC: система электронного документооборота **/
public final class edoc_mgr extends Package {

	private static final long serialVersionUID = 1L;

	/**
	 * Действие, выполняются при переходе документа в другое состояние
	 **/
	public static final Number CDA_START           = new Number(0x0000000001);		/** Проверка возможности выполнения перехода */
	public static final Number CDA_CHECK_SIGNS     = new Number(0x0000000002);		/** Проверка разбора подписей */
	public static final Number CDA_ADD_AS_SIGN     = new Number(0x0000000003);		/** Добавление и архивирование подписей */
	public static final Number CDA_FINISH          = new Number(0x0000000004);		/** Завершение перехода */

	/** Версия пакета **/
	private static final Varchar2 VER_EDOC = new Varchar2("1.13.0.9");				/** Версия пакета */

	/** Минимальная версия пакета ядра, с которой совместим пакет **/
	private static final Varchar2 VER_KERN = new Varchar2("6.6.0.0");				/** Версия пакета ядра*/

	/** Состояние документа после подписи **/
	private static final Varchar2 SIGNED           = new Varchar2("SIGNED");		/** Документ подписан */
	/** Состояние документа после проверки **/
	private static final Varchar2 VERIFIED			= new Varchar2("VERIFIED");	/** Подписи проверены */
	/** Кодировка Windows-1251 **/
	private static final Varchar2 CL_CHARACTERSET = new Varchar2("CL8MSWIN1251");	/** Устанавливаемая кодировка */

	/**
	 * Настройки пакета
	 **/
	private final Boolean as_do_signs = new Boolean(false);					/** Добавлять электронные подписи к документам */

	/**
	 * Внутренние переменные общего назначения
	 **/
	private final Raw as_key_id = new Raw();								/** Идентификатор пользователя для глобального применения */
	private final Varchar2 block = new Varchar2();							/** Содержимое BLOB-поля */
	private final Number edo_enabled = new Number();							/** Опция Электронного документооборота включена */
	private final Number edo_installed = new Number();						/** Опция Электронного документооборота установлена */
	private final edoc_logger.loglevel_t loglevel = new edoc_logger.loglevel_t();					/** Уровни протоколирования событий */
	private final edoc_messages.reason_error_t reason = new edoc_messages.reason_error_t();				/** Причины ошибок */
	private final edoc_messages.error_params_t params = new edoc_messages.error_params_t();				/** Параметры ошибок */

	private final edoc_utils.cryptobox_t crypto = new edoc_utils.cryptobox_t();					/** Типы криптобоксов */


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
		public final void assign(final edoc_attr_t other) {
			type_id.assign(other.type_id);
			serial_number.assign(other.serial_number);
			qualifier.assign(other.qualifier);
			expression.assign(other.expression);
		}

	}
	public static class edoc_attrs_t extends IndexByTable<Number, edoc_attr_t>
	{
		private static final long serialVersionUID = 1L;

		public edoc_attrs_t() {
			// The table is keyed by Number, and createValue supplies a new empty element for a key
			// that does not exist yet.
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
			// copy goes through assign into a new table, so the copy does not share this table
			// instance.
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

		public edoc_sign_t(final edoc_sign_t other){
			this();
			assign(other);
		}

		/**
		 * A null argument clears every field to SQL null instead of throwing.
		 */
		public final void assign(final edoc_sign_t other) {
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
			edoc_sign_t cpy = new edoc_sign_t();
			cpy.assign(this);
			return cpy;
		}

	}
	public static class edoc_signs_t extends IndexByTable<Number, edoc_sign_t>
	{
		private static final long serialVersionUID = 1L;

		public edoc_signs_t() {
			super(new TableTraits<Number, edoc_sign_t>(Null.<Number>toNumber(), edoc_sign_t.class));
		}

		@Override
		protected edoc_sign_t createValue()
		{
			return new edoc_sign_t();
		}

		@Override
		public edoc_signs_t copy()
		{
			edoc_signs_t tbl = new edoc_signs_t();
			tbl.assign(this);
			return tbl;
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
		public final Boolean failed_signs_i = new Boolean(false);				/** Все проверяемые подписи не действительны */
		public final Varchar2 archive_check = new Varchar2();					/** Проверка подписей при архивации */
		public final Varchar2 archive_markers = new Varchar2();				/** Маркеры разрешения архивации документов по состояниям */
		public final Varchar2 archive_ability = new Varchar2();				/** Признак возможности архивации документа */
		public final Number required_signs_i = new Number();					/** Подписи, не наличие которых блокирует переход */
		public final Number required_signs_o = new Number();					/** Подписи, не наличие которых блокирует переход */
		public final Number existing_signs = new Number();					/** Подписи, не наличие которых блокирует переход */
		public final Varchar2 src_id = new Varchar2();						/** Ключ-источник для подписи документа */
		public final Varchar2 block = new Varchar2();							/** Интерфейс доступа к BLOB-полям */
		public final Varchar2 sign_dat = new Varchar2();						/** Данные для подписи */
		/**
		 * A new context starts at CDA_START, the first of the four transition actions, which are
		 * numbered 1 to 4 in order.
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
		// Lazy cache: the option manager is consulted only while edo_enabled is null. After the
		// first call the 0/1 result is kept for this package instance, so later changes to the
		// option are not seen here.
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
		// Lazy cache, as in is_enabled: the container setting is read once, and the flag then
		// stays 0 or 1.
		if ( edo_installed.isNull_booleanValue() ) {

			int result = 0;
			if(GlobalSettings.get().isContainerSettingEnabled("edoc.installed"))
				result = 1;

			edo_installed.assign(result);
		}

		return edo_installed;
	}

	
	public void logoff() {
		// The crypt manager is called only when the option is installed. Otherwise logoff does
		// nothing.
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
		// A null argument is replaced by an SQL-null Varchar2, so the null checks below work on
		// the value and never on a Java null reference.
		Varchar2 value = _value!=null?_value:new Varchar2(Null.<Varchar2>toVarchar2());

		if ( props.isNull_booleanValue() )
		{
			props.assign("|");
		}

		// Each "|" inside the name is doubled to "||", so a single "|" always marks a property
		// boundary. A null props is seeded with "|" first, so every property ends up framed as
		// "|name value|".
		props.assign(props.concat(standard.replace ( name , new Varchar2("|"), new Varchar2("||") )));

		// A null value adds only the name. Example: name "reason", value "a|b" on null props gives
		// "|reason a||b|".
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
		// Java nulls are turned into SQL-null values, and p_repeat defaults to false, so the
		// method also works with omitted arguments.
		final Varchar2 p_class_id = _p_class_id!=null?_p_class_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Varchar2 p_edt_id = _p_edt_id!=null?_p_edt_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Number p_obj_id = _p_obj_id!=null?_p_obj_id:new Number(Null.<Number>toNumber());
		final Boolean p_repeat = _p_repeat!=null?_p_repeat:new Boolean(false);

		/* протоколирование события */
		Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, reason.extproc_lib, p_err);

		// With p_repeat set, p_err is raised unchanged, as if it is already a final message.
		// Otherwise it is passed through localization under the "EDOC" group with the extproc_lib
		// reason.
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
		final Varchar2 p_class_id = _p_class_id!=null?_p_class_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Varchar2 p_edt_id = _p_edt_id!=null?_p_edt_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Number p_obj_id = _p_obj_id!=null?_p_obj_id:new Number(Null.<Number>toNumber());
		final Varchar2 p_reason = _p_reason!=null?_p_reason:new Varchar2(Null.<Varchar2>toVarchar2());
		final Boolean p_repeat = _p_repeat!=null?_p_repeat:new Boolean(false);

		/* определение состояния */
		final Varchar2 rsn = new Varchar2 ( standard.nvl ( p_reason, reason.extproc_lib ) );
		// err is a copy of p_err, so add_prop extends the copy and leaves the caller's value
		// unchanged.
		final Varchar2 err = new Varchar2 ( p_err );

		/* информация об ошибке */
		if ( standard.instr ( standard.nvl ( err, new Varchar2("|") ), new Varchar2("|").concat(params.reason) ).eq(0).booleanValue() ) {
			add_prop ( err, params.reason, rsn );
		}

		/* протоколирование события */
		Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, rsn, err);

		// With p_repeat set, err (including any added reason property) is raised without
		// localization. Otherwise the text is localized by rsn.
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
		final Varchar2 p_class_id = _p_class_id!=null?_p_class_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Varchar2 p_edt_id = _p_edt_id!=null?_p_edt_id:new Varchar2(Null.<Varchar2>toVarchar2());
		final Number p_obj_id = _p_obj_id!=null?_p_obj_id:new Number(Null.<Number>toNumber());
		final Varchar2 p_reason = _p_reason!=null?_p_reason:new Varchar2(Null.<Varchar2>toVarchar2());

		/* определение состояния */
		final Varchar2 rsn = new Varchar2 ( standard.nvl ( p_reason, reason.extproc_lib ) );

		/* протоколирование события */
		Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, rsn, p_err);

		// Unlike provider_error and signs_error, this always localizes the message; there is no
		// flag to raise it unchanged.
		throw new files_exception(Packages.message().get_text(new Varchar2("EDOC"), rsn,  p_err).getValue());

	}

	/**********************************************************************************************
	 * PUBLIC ROUTINES
	 **********************************************************************************************/

	/** Возвращает версию пакета **/
	public Varchar2 get_version () {

		// Returns null when the option is not installed, so callers can tell "not installed" apart
		// from a version string.
		if ( !(is_installed().eq(1)).booleanValue() ) {
			return Null.toVarchar2();
		}else {
			return VER_EDOC;
		}

	}

	/** Возвращает поддерживаемую версию пакета ядра **/
	public Varchar2 get_kernel_version () {

		if ( !(is_installed().eq(1)).booleanValue() ) {
			return Null.toVarchar2();
		}else {
			return VER_KERN;
		}

	}

	/** Поддержка PKI криптобоксов **/
	public Number pki_supported () {

		// Null means not installed; 1 or 0 tells whether the current crypto box id equals the PKI
		// type.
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

		// Null means not installed; 1 or 0 tells whether the current crypto box id equals the
		// AVEST type.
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
		Varchar2 err = new Varchar2();
		Number n = new Number();

		try {
			// Takes only the first line of p_err: text up to the first line feed (chr 10). When
			// there is no line feed, instr gives 0, so the substring length is -1 and substr
			// yields null; nvl then falls back to the whole p_err. Example: "ORA-20401:
			// bad\nstack" gives "ORA-20401: bad".
			err.assign(standard.nvl ( standard.substr ( p_err, new Number(1), standard.instr ( p_err, standard.chr(new Number(10)) ).subtract(new Number(1)) ), p_err ));

			n.assign(standard.instr ( err, new Varchar2("ORA-") ));

			// Strips a leading Oracle error code only when "ORA-" starts within the first 11
			// characters. Position 12 is where text begins after a 1-based "ORA-NNNNN: " prefix of
			// 11 characters. Example: "ORA-20401: bad" becomes "bad". A match at position 12 or
			// later is left as is.
			if ( ( n.ge(new Number(1)).and(n.le(new Number(11))) ).booleanValue() ) {
				return standard.substr ( err, new Number(12) );
			}else {
				return err;
			}

		}
		catch (CoreRuntimeException _e) {
			// The exception is pushed so it stays visible as the current exception while the
			// handler runs, and the finally block pops it again on every exit path.
			Context.pushException(_e);
			try {
				return p_err;
			}
			finally {
				Context.popException(_e);
			}
		}


	}
}
