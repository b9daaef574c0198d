package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.core.container.dao.MessageDataAccess;
import ru.fentetec.platform.core.container.orm.Message;
import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Пакет работы с сообщениями
 * <p>
 * Предоставляет набор функций для работы с сообщениями и кодами ошибок
 */
@PackageImplementation
public final class message extends ru.fentetec.platform.core.packages.message {

	private static final long serialVersionUID = 1L;

	/**
	 * Application error codes. Values from -20100 to -20999 lie inside the -21000..-19999 range
	 * that error_repeat leaves unchanged.
	 */
	public static final Integer ERROR_NUMBER = -20100;
	public static final Integer SYS_ERROR_NUMBER = -20200;
	public static final Integer APP_ERROR_NUMBER = -20300;
	public static final Integer INFO_ERROR_NUMBER = -20400;
	public static final Integer LOCK_ERROR_NUMBER = -20500;
	public static final Integer OBJECT_NOT_FOUND_ERROR_NUMBER = -20999;
	/**
	 * MAX_LENGTH is 2000. It is separate from the 2048 fallback used by get_mes_length().
	 */
	public static final Integer MAX_LENGTH = 2000;

	/**
	 * Shared static Number objects. The error_number() style methods below return a new Number on
	 * every call, so callers that modify the result cannot alter these.
	 */
	public static final Number error_number = new Number(ERROR_NUMBER.intValue());
	public static final Number sys_error_number = new Number(SYS_ERROR_NUMBER.intValue());
	public static final Number app_error_number = new Number(APP_ERROR_NUMBER.intValue());
	public static final Number info_error_number = new Number(INFO_ERROR_NUMBER.intValue());
	public static final Number lock_error_number = new Number(LOCK_ERROR_NUMBER.intValue());
	public static final Number max_length = new Number(MAX_LENGTH.intValue());

	/**
	 * Each exception class pairs one fixed code with a text. The no-argument constructor uses the
	 * class name in upper case as its text.
	 */
	public static final class exec_exception extends ApplicationErrorException {
		private static final long serialVersionUID = 1L;

		public exec_exception() {
			super(ERROR_NUMBER, "EXEC_EXCEPTION");
		}

		public exec_exception(String message_text) {
			super(ERROR_NUMBER, message_text);
		}
	}

	public static final class sys_exception extends ApplicationErrorException {
		private static final long serialVersionUID = 1L;

		public sys_exception() {
			super(SYS_ERROR_NUMBER, "SYS_EXCEPTION");
		}

		public sys_exception(String message_text) {
			super(SYS_ERROR_NUMBER, message_text);
		}
	}

	public static final class app_exception extends ApplicationErrorException {
		private static final long serialVersionUID = 1L;

		public app_exception() {
			super(APP_ERROR_NUMBER, "APP_EXCEPTION");
		}

		public app_exception(String message_text) {
			super(APP_ERROR_NUMBER, message_text);
		}
	}

	public static final class lock_exception extends ApplicationErrorException {
		private static final long serialVersionUID = 1L;

		public lock_exception() {
			super(LOCK_ERROR_NUMBER, "LOCK_EXCEPTION");
		}

		public lock_exception(String message_text) {
			super(LOCK_ERROR_NUMBER, message_text);
		}
	}

	// vars
	private final Number last_errnum = new Number();
	/**
	 * The last-error fields are kept per instance and are overwritten by app_error and lock_error.
	 */
	private final Varchar2 last_topic = new Varchar2();
	private final Varchar2 last_code = new Varchar2();
	/**
	 * This field is public, so outside code can read and assign it, and error_repeat will then use
	 * that value.
	 */
	public final Varchar2 last_msg = new Varchar2();

	/**
	 * This is the per-instance cache filled by get_mes_length(). It starts null so that the first
	 * call reads the setting.
	 */
	private Number max_mes_length = new Number();

	public message() {
		super(new CorePackageProviderImpl());
	}

	// function "get_mes_length"

	/** Максимальная длина сообщения из настройки PLP_ERROR_MESSAGE_LENGTH (2048, если значение вне 11..2048) */
	public Number get_mes_length() {
		// The setting is read only on the first call, and only while the cache is still null.
		// After that the cached value is returned without looking at the setting again.
		if (max_mes_length.isNull_booleanValue()) {
			max_mes_length.assign(Packages.rtl().num_set(new Varchar2("PLP_ERROR_MESSAGE_LENGTH")));
			// A setting inside 11..2048 is kept as it is. For example, 500 stays 500.
			if (max_mes_length.between(11L, 2048L).booleanValue())
				return max_mes_length;
			// Any other result, such as 5000 or 3, is replaced by 2048. Because 2048 is non-null,
			// the setting is never consulted again on this instance.
			max_mes_length.assign(2048L);
		}
		return max_mes_length;
	}

	// --------------------------------------------------------------------------------------------------------Константы для различных кодов ошибок

	/** Общая ошибка */
	public final Number error_number() {
		// A new instance is returned each time, so callers may modify it without touching the
		// shared constant.
		return new Number(ERROR_NUMBER.intValue());
	}

	/** Системная ошибка */
	public final Number sys_error_number() {
		return new Number(SYS_ERROR_NUMBER.intValue());
	}

	/** Ошибка приложения */
	public final Number app_error_number() {
		return new Number(APP_ERROR_NUMBER.intValue());
	}

	/** Информационное уведомление */
	public final Number info_error_number() {
		return new Number(INFO_ERROR_NUMBER.intValue());
	}

	/** Ошибка блокировки */
	public final Number lock_error_number() {
		return new Number(LOCK_ERROR_NUMBER.intValue());
	}

	// ----------------------------------------------------Методы раздела / ошибки приложения
	/** Ошибка приложения (стандартная) */
	public final void app_error(String p_error, String p_text) {
		app_error(new Varchar2(p_error), new Varchar2(p_text));
	}

	/** Ошибка приложения (стандартная) */
	public final void app_error(Varchar2 p_error, Varchar2 p_text) throws CoreRuntimeException {

		// Pending exceptions in the context are cleared before the new application error is
		// recorded. Of the two recording methods, only app_error does this.
		Context.clearExceptions();
		last_errnum.assign(APP_ERROR_NUMBER.intValue());
		last_topic.assign(constant.app_error);
		// The code keeps at most its first 30 characters and is upper-cased. For example,
		// "bad_value" becomes "BAD_VALUE" in the text "<app_error constant>-BAD_VALUE: <p_text>".
		last_code.assign(standard.upper(standard.substr(p_error, new Number(1), new Number(30))));
		// last_msg is public and keeps this text after the throw. error_repeat and last_error read
		// it back later.
		last_msg.assign(constant.app_error.concat("-").concat(last_code).concat(": ").concat(p_text));
		// The method never returns normally; it always ends by throwing app_exception with code
		// -20300.
		throw new app_exception(last_msg.getValue());
	}

	// ----------------------------------------------------Методы раздела / ошибки блокировки
	/** Ошибка блокировки (стандартная) */
	public final void lock_error(Number p_error, Varchar2 p_text) {
		// The numeric code is converted to text so that both overloads share the same formatting
		// path.
		lock_error(p_error.toVarchar2(), p_text);
	}

	/** Ошибка блокировки (стандартная) */
	public final void lock_error(Varchar2 p_error, Varchar2 p_text) {

		last_errnum.assign(LOCK_ERROR_NUMBER.intValue());
		last_topic.assign(constant.lock_error);
		// The same 30-character upper-case truncation applies as in app_error.
		last_code.assign(standard.upper(standard.substr(p_error, new Number(1), new Number(30))));
		last_msg.assign(constant.lock_error.concat("-").concat(last_code).concat(": ").concat(p_text));
		// The method always ends by throwing lock_exception with code -20500. The previous
		// recorded error state is overwritten first.
		throw new lock_exception(last_msg.getValue());
	}

	// ----------------------------------------------------Методы раздела / системные ошибки

	/** Генерация системной ошибки по коду сообщения с 9 параметрами */
	@Override
	public final void sys_error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3, Varchar2 p4, Varchar2 p5, Varchar2 p6, Varchar2 p7,
			Varchar2 p8, Varchar2 p9) {
		// Each parameter slot must hold a Varchar2 object, even when the value is null.
		p1 = p1 != null ? p1 : Null.toVarchar2();
		p2 = p2 != null ? p2 : Null.toVarchar2();
		p3 = p3 != null ? p3 : Null.toVarchar2();
		p4 = p4 != null ? p4 : Null.toVarchar2();
		p5 = p5 != null ? p5 : Null.toVarchar2();
		p6 = p6 != null ? p6 : Null.toVarchar2();
		p7 = p7 != null ? p7 : Null.toVarchar2();
		p8 = p8 != null ? p8 : Null.toVarchar2();
		p9 = p9 != null ? p9 : Null.toVarchar2();
		// Null parameter objects are replaced with SQL-null Varchar2 values before the Varchar2
		// get_text overload reads them. The final text is cut to get_mes_length() characters, so
		// with the default limit a 3000-character text keeps its first 2048.
		standard.raise_application_error(sys_error_number, standard.substr(get_text(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, p8, p9), new Number(1), get_mes_length()));
	}

	/** Возбуждение ошибки с заданным кодом и текстом */
	public final void raise_(Number p_code, Varchar2 p_message) {
		// The code and text are passed through unchanged, with no range check and no length cut.
		standard.raise_application_error(p_code, p_message);
	}

	// ----------------------------------------------------Методы раздела / прикладные ошибки
	/**
	 * Возбуждение ошибки по коду сообщения с 9 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 9 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	@Override
	@PackageImplFunction(name = "error")
	public final void error(
			@PackageImplFunctionParam(name = "p_topic", dir = "in", base = "varchar2") Varchar2 p_topic,
			@PackageImplFunctionParam(name = "p_code", dir = "in", base = "varchar2") Varchar2 p_code,
			@PackageImplFunctionParam(name = "p1", dir = "in", base = "varchar2", def = "null") Varchar2 p1,
			@PackageImplFunctionParam(name = "p2", dir = "in", base = "varchar2", def = "null") Varchar2 p2,
			@PackageImplFunctionParam(name = "p3", dir = "in", base = "varchar2", def = "null") Varchar2 p3,
			@PackageImplFunctionParam(name = "p4", dir = "in", base = "varchar2", def = "null") Varchar2 p4,
			@PackageImplFunctionParam(name = "p5", dir = "in", base = "varchar2", def = "null") Varchar2 p5,
			@PackageImplFunctionParam(name = "p6", dir = "in", base = "varchar2", def = "null") Varchar2 p6,
			@PackageImplFunctionParam(name = "p7", dir = "in", base = "varchar2", def = "null") Varchar2 p7,
			@PackageImplFunctionParam(name = "p8", dir = "in", base = "varchar2", def = "null") Varchar2 p8,
			@PackageImplFunctionParam(name = "p9", dir = "in", base = "varchar2", def = "null") Varchar2 p9) {
		// A null Varchar2 object and an SQL-null value both arrive downstream as a missing value.
		// p_topic and p_code must not be null objects, because getValue() is called on them
		// directly.
		String v1 = p1 == null ? null : p1.getValue();
		String v2 = p2 == null ? null : p2.getValue();
		String v3 = p3 == null ? null : p3.getValue();
		String v4 = p4 == null ? null : p4.getValue();
		String v5 = p5 == null ? null : p5.getValue();
		String v6 = p6 == null ? null : p6.getValue();
		String v7 = p7 == null ? null : p7.getValue();
		String v8 = p8 == null ? null : p8.getValue();
		String v9 = p9 == null ? null : p9.getValue();
		// The Varchar2 entry points convert to String and end in err() with -20100.
		error(p_topic.getValue(), p_code.getValue(), v1, v2,
			v3, v4, v5, v6,
			v7, v8, v9);
	}

	public final void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3, Varchar2 p4, Varchar2 p5, Varchar2 p6, Varchar2 p7, Varchar2 p8, Varchar2 p9, CoreRuntimeException e) {
		String v1 = p1 == null ? null : p1.getValue();
		String v2 = p2 == null ? null : p2.getValue();
		String v3 = p3 == null ? null : p3.getValue();
		String v4 = p4 == null ? null : p4.getValue();
		String v5 = p5 == null ? null : p5.getValue();
		String v6 = p6 == null ? null : p6.getValue();
		String v7 = p7 == null ? null : p7.getValue();
		String v8 = p8 == null ? null : p8.getValue();
		String v9 = p9 == null ? null : p9.getValue();
		error(p_topic.getValue(), p_code.getValue(), v1, v2, v3, v4, v5, v6, v7, v8, v9, e);
	}

	public final void error(String p_topic, String p_code, String p1,
			String p2, String p3, String p4,
			String p5, String p6, String p7,
			String p8, String p9) {
		// Every error() variant raises with the general code -20100. Use err() to choose another
		// code.
		err(ERROR_NUMBER, p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, p8, p9);
	}

	public final void error(String p_topic, String p_code, String p1,
			String p2, String p3, String p4,
			String p5, String p6, String p7,
			String p8, String p9, CoreRuntimeException e) {
		err(ERROR_NUMBER, p_topic, p_code, p1, p2, p3, p4, p5,
			p6, p7, p8, p9, e);
	}

	/**
	 * Возбуждение ошибки по коду сообщения с 8 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 8 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void error(String p_topic, String p_code, String p1,
			String p2, String p3, String p4,
			String p5, String p6, String p7, String p8) {
		// The shorter overloads pad the missing parameters with null, which are substituted as
		// empty strings.
		error(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, p8, null);
	}

	/**
	 * Возбуждение ошибки по коду сообщения с 7 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 7 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void error(String p_topic, String p_code, String p1,
			String p2, String p3, String p4,
			String p5, String p6, String p7) {
		error(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, null, null);
	}

	/**
	 * Возбуждение ошибки по коду сообщения с 6 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 6 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void error(String p_topic, String p_code, String p1,
			String p2, String p3, String p4,
			String p5, String p6) {
		error(p_topic, p_code, p1, p2, p3, p4, p5, p6, null, null, null);
	}

	/**
	 * Возбуждение ошибки по коду сообщения с 5 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 5 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void error(String p_topic, String p_code, String p1,
			String p2, String p3, String p4,
			String p5) {
		error(p_topic, p_code, p1, p2, p3, p4, p5, null, null, null, null);
	}

	/**
	 * Возбуждение ошибки по коду сообщения с 4 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 4 параметра, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void error(String p_topic, String p_code, String p1,
			String p2, String p3, String p4) {
		error(p_topic, p_code, p1, p2, p3, p4, null, null, null, null, null);
	}

	/**
	 * Возбуждение ошибки по коду сообщения с 3 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 3 параметра, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void error(String p_topic, String p_code, String p1,
			String p2, String p3) {
		error(p_topic, p_code, p1, p2, p3, null, null, null, null, null, null);
	}

	/**
	 * Возбуждение ошибки по коду сообщения с 2 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 2 параметра, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void error(String p_topic, String p_code, String p1,
			String p2) {
		error(p_topic, p_code, p1, p2, null, null, null, null, null, null, null);
	}

	public final void error(String p_topic, String p_code, String p1,
			String p2, CoreRuntimeException e) {
		error(p_topic, p_code, p1, p2, null, null, null, null, null, null, null,
			e);
	}

	/**
	 * Возбуждение ошибки по коду сообщения с одним параметром
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все параметры, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void error(String p_topic, String p_code, String p1) {
		error(p_topic, p_code, p1, null, null, null, null, null, null, null,
			null);
	}

	/**
	 * Возбуждение ошибки по коду сообщения без параметров
	 */
	public final void error(String p_topic, String p_code) {
		error(p_topic, p_code, null, null, null, null, null, null, null, null,
			null);
	}

	// ----------------------------------------------------Методы раздела / cmn_err
	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 9 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 9 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Number p_error, Varchar2 p_topic, Varchar2 p_code,
			Varchar2 p1, Varchar2 p2, Varchar2 p3,
			Varchar2 p4, Varchar2 p5, Varchar2 p6,
			Varchar2 p7, Varchar2 p8, Varchar2 p9) {
		String v1 = p1 == null ? null : p1.getValue();
		String v2 = p2 == null ? null : p2.getValue();
		String v3 = p3 == null ? null : p3.getValue();
		String v4 = p4 == null ? null : p4.getValue();
		String v5 = p5 == null ? null : p5.getValue();
		String v6 = p6 == null ? null : p6.getValue();
		String v7 = p7 == null ? null : p7.getValue();
		String v8 = p8 == null ? null : p8.getValue();
		String v9 = p9 == null ? null : p9.getValue();
		// The Number code is reduced to its int value. p_error, p_topic and p_code must be
		// non-null objects here.
		err(Integer.valueOf(p_error.getIntValue()), p_topic.getValue(), p_code.getValue(), v1,
			v2, v3, v4, v5, v6, v7, v8, v9);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 8 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 8 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Number p_error, Varchar2 p_topic, Varchar2 p_code,
			Varchar2 p1, Varchar2 p2, Varchar2 p3,
			Varchar2 p4, Varchar2 p5, Varchar2 p6,
			Varchar2 p7, Varchar2 p8) {
		err(p_error, p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, p8, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 7 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 7 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Number p_error, Varchar2 p_topic, Varchar2 p_code,
			Varchar2 p1, Varchar2 p2, Varchar2 p3,
			Varchar2 p4, Varchar2 p5, Varchar2 p6,
			Varchar2 p7) {
		err(p_error, p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, null, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 6 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 6 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Number p_error, Varchar2 p_topic, Varchar2 p_code,
			Varchar2 p1, Varchar2 p2, Varchar2 p3,
			Varchar2 p4, Varchar2 p5, Varchar2 p6) {
		err(p_error, p_topic, p_code, p1, p2, p3, p4, p5, p6, null, null,
			null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 5 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 5 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Number p_error, Varchar2 p_topic, Varchar2 p_code,
			Varchar2 p1, Varchar2 p2, Varchar2 p3,
			Varchar2 p4, Varchar2 p5) {
		err(p_error, p_topic, p_code, p1, p2, p3, p4, p5, null, null, null,
			null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 4 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 4 параметра, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Number p_error, Varchar2 p_topic, Varchar2 p_code,
			Varchar2 p1, Varchar2 p2, Varchar2 p3,
			Varchar2 p4) {
		err(p_error, p_topic, p_code, p1, p2, p3, p4, null, null, null, null,
			null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 3 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 3 параметра, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Number p_error, Varchar2 p_topic, Varchar2 p_code,
			Varchar2 p1, Varchar2 p2, Varchar2 p3) {
		err(p_error, p_topic, p_code, p1, p2, p3, null, null, null, null, null,
			null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 2 параметрами
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 2 параметра, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Number p_error, Varchar2 p_topic, Varchar2 p_code,
			Varchar2 p1, Varchar2 p2) {
		err(p_error, p_topic, p_code, p1, p2, null, null, null, null, null,
			null, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 1 параметром
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все параметры, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Number p_error, Varchar2 p_topic, Varchar2 p_code,
			Varchar2 p1) {
		err(p_error, p_topic, p_code, p1, null, null, null, null, null, null,
			null, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной
	 * 9 параметрами, и заданным кодом ошибки
	 */
	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1, String val_p2, String val_p3, String val_p4,
			String val_p5, String val_p6, String val_p7,
			String val_p8, String val_p9) {
		// The text passes through get_text, so it always starts with "topic-code: ". Unlike
		// sys_error, it is not cut to get_mes_length().
		standard.raise_application_error(
			p_error.intValue(),
			get_text(p_topic, p_code, val_p1, val_p2, val_p3, val_p4, val_p5,
				val_p6, val_p7, val_p8, val_p9), true);
	}

	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1, String val_p2, String val_p3, String val_p4,
			String val_p5, String val_p6, String val_p7,
			String val_p8, String val_p9, CoreRuntimeException e) {
		// This variant passes e as the cause of the raised error.
		standard.raise_application_error(
			p_error.intValue(),
			get_text(p_topic, p_code, val_p1, val_p2, val_p3, val_p4, val_p5,
				val_p6, val_p7, val_p8, val_p9), e);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 8 параметрами, и заданным кодом ошибки
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 8 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1, String val_p2, String val_p3,
			String val_p4, String val_p5, String val_p6,
			String val_p7, String val_p8) {
		err(p_error, p_topic, p_code, val_p1, val_p2, val_p3, val_p4, val_p5,
			val_p6, val_p7, val_p8, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 7 параметрами, и заданным кодом ошибки
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 7 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1, String val_p2, String val_p3,
			String val_p4, String val_p5, String val_p6,
			String val_p7) {
		err(p_error, p_topic, p_code, val_p1, val_p2, val_p3, val_p4, val_p5,
			val_p6, val_p7, null, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 6 параметрами, и заданным кодом ошибки
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 6 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1, String val_p2, String val_p3,
			String val_p4, String val_p5, String val_p6) {
		err(p_error, p_topic, p_code, val_p1, val_p2, val_p3, val_p4, val_p5,
			val_p6, null, null, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 5 параметрами, и заданным кодом ошибки
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 5 параметров, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1, String val_p2, String val_p3,
			String val_p4, String val_p5) {
		err(p_error, p_topic, p_code, val_p1, val_p2, val_p3, val_p4, val_p5,
			null, null, null, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 4 параметрами, и заданным кодом ошибки
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 4 параметра, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1, String val_p2, String val_p3, String val_p4) {
		err(p_error, p_topic, p_code, val_p1, val_p2, val_p3, val_p4, null,
			null, null, null, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 3 параметрами, и заданным кодом ошибки
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 3 параметра, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1, String val_p2, String val_p3) {
		err(p_error, p_topic, p_code, val_p1, val_p2, val_p3, null, null, null,
			null, null, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 2 параметрами, и заданным кодом ошибки
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все 2 параметра, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1, String val_p2) {
		err(p_error, p_topic, p_code, val_p1, val_p2, null, null, null, null,
			null, null, null);
	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной с
	 * 1 параметром, и заданным кодом ошибки
	 * <p>
	 * Если необходимо возбудить ошибку, описанную с параметрами, а в теле
	 * ошибки не используются все параметры, то пустые параметры следует
	 * передавать как <code>null</code>. Если используются не все параметры, то
	 * лишние будут отброшены.
	 */
	public final void err(Integer p_error, String p_topic, String p_code,
			String val_p1) {
		err(p_error, p_topic, p_code, val_p1, null, null, null, null, null,
			null, null, null);

	}

	/**
	 * Возбуждение ошибки с текстом, формирующемся из текста ошибки, описанной
	 * без параметров, и заданным кодом ошибки
	 */
	public final void err(Integer p_error, String p_topic, String p_code) {
		err(p_error, p_topic, p_code, null, null, null, null, null, null, null,
			null, null);
	}

	// ----------------------------------------------------Forced-методы пакета / прочие методы расшифровки ошибок

	/**
	 * Получение текста сформированного сообщения для кода с 9 параметрами
	 * <p>
	 * Если необходимо сформировать текст сообщения, описанного с параметрами, а
	 * в теле сообщения не используются все 9 параметров, то пустые параметры
	 * следует передавать как <code>null</code>. Если используются не все
	 * параметры, то лишние будут отброшены.
	 */
	@Override
	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3, Varchar2 p4, Varchar2 p5, Varchar2 p6, Varchar2 p7,
			Varchar2 p8, Varchar2 p9) {
		String v1 = p1 == null ? null : p1.getValue();
		String v2 = p2 == null ? null : p2.getValue();
		String v3 = p3 == null ? null : p3.getValue();
		String v4 = p4 == null ? null : p4.getValue();
		String v5 = p5 == null ? null : p5.getValue();
		String v6 = p6 == null ? null : p6.getValue();
		String v7 = p7 == null ? null : p7.getValue();
		String v8 = p8 == null ? null : p8.getValue();
		String v9 = p9 == null ? null : p9.getValue();
		// The String result is wrapped back into a Varchar2 for package callers.
		return new Varchar2(get_text(p_topic.getValue(), p_code.getValue(), v1, v2, v3, v4, v5, v6, v7, v8, v9));
	}

	/**
	 * Получение текста сформированного сообщения для кода с 3 параметрами
	 * <p>
	 * Если необходимо сформировать текст сообщения, описанного с параметрами, а
	 * в теле сообщения не используются все 3 параметра, то пустые параметры
	 * следует передавать как <code>null</code>. Если используются не все
	 * параметры, то лишние будут отброшены.
	 */
	public final String get_text(String p_topic, String p_code, String p1,
			String p2, String p3) {
		return get_text(p_topic, p_code, p1, p2, p3, null, null, null, null,
			null, null);
	}

	/**
	 * Получение текста сформированного сообщения для кода с 2 параметрами
	 * <p>
	 * Если необходимо сформировать текст сообщения, описанного с параметрами, а
	 * в теле сообщения не используются все 2 параметра, то пустые параметры
	 * следует передавать как <code>null</code>. Если используются не все
	 * параметры, то лишние будут отброшены.
	 */
	public final String get_text(String p_topic, String p_code, String p1,
			String p2) {
		return get_text(p_topic, p_code, p1, p2, null, null, null, null, null,
			null, null);
	}

	/**
	 * Получение текста сформированного сообщения для кода с 1 параметром
	 * <p>
	 * Если необходимо сформировать текст сообщения, описанного с параметрами, а
	 * в теле сообщения не используются все параметры, то пустые параметры
	 * следует передавать как <code>null</code>. Если используются не все
	 * параметры, то лишние будут отброшены.
	 */
	public final String get_text(String p_topic, String p_code, String p1) {
		return get_text(p_topic, p_code, p1, null, null, null, null, null,
			null, null, null);
	}

	/**
	 * Получение текста сформированного сообщения для кода без параметров
	 */
	public final String get_text(String p_topic, String p_code) {
		return get_text(p_topic, p_code, null, null, null, null, null, null,
			null, null, null);
	}

	/**
	 * Получение текста сформированного сообщения для кода с 9 параметрами
	 * <p>
	 * Если необходимо сформировать текст сообщения, описанного с параметрами, а
	 * в теле сообщения не используются все 9 параметров, то пустые параметры
	 * следует передавать как <code>null</code>. Если используются не все
	 * параметры, то лишние будут отброшены.
	 */
	public final String get_text(String p_topic, String p_code, String p1,
			String p2, String p3, String p4, String p5, String p6, String p7,
			String p8, String p9) {
		// A null topic or code prints as empty. For example, a null topic with code "X1" gives
		// "-X1: ...".
		String v_topic = (p_topic == null ? "" : p_topic);
		String v_code = (p_code == null ? "" : p_code);
		// The prefix has the form "<topic>-<code>: ", followed by the formatted body.
		return v_topic + "-" + v_code + ": "
			+ gettext(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, p8, p9);
	}

	/** Получение текста сформированного сообщения по коду с 9 параметрами */
	@Override
	public final Varchar2 gettext(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3, Varchar2 p4, Varchar2 p5, Varchar2 p6, Varchar2 p7,
			Varchar2 p8, Varchar2 p9) {
		String v1 = p1 == null ? null : p1.getValue();
		String v2 = p2 == null ? null : p2.getValue();
		String v3 = p3 == null ? null : p3.getValue();
		String v4 = p4 == null ? null : p4.getValue();
		String v5 = p5 == null ? null : p5.getValue();
		String v6 = p6 == null ? null : p6.getValue();
		String v7 = p7 == null ? null : p7.getValue();
		String v8 = p8 == null ? null : p8.getValue();
		String v9 = p9 == null ? null : p9.getValue();
		// Unlike get_text, this returns only the formatted body, without the "topic-code: "
		// prefix.
		return new Varchar2(gettext(p_topic.getValue(), p_code.getValue(), v1, v2, v3, v4, v5, v6, v7, v8, v9));
	}

	/**
	 * Получение текста сформированного сообщения по коду с 9 параметрами
	 * <p>
	 * Если необходимо сформировать текст сообщения, описанного с параметрами, а
	 * в теле сообщения не используются все 9 параметров, то пустые параметры
	 * следует передавать как <code>null</code>. Если используются не все
	 * параметры, то лишние будут отброшены.
	 */
	public final String gettext(String p_topic, String p_code, String p1,
			String p2, String p3, String p4, String p5, String p6, String p7,
			String p8, String p9) {

		String clob;
		String s;
		MessageDataAccess messageDataAccess = MessageDataAccess.getInstance();
		// The message is looked up by the original topic and code, which may be null. The
		// empty-string substitution in get_text only affects the prefix.
		Message message_row = messageDataAccess.getMessage(p_topic, p_code);

		// Без описания сообщения выводятся только параметры
		if (message_row == null) {
			// With no stored message, the text is just the nine parameters separated by spaces.
			// Unused ones leave only trailing spaces, which the loop below strips. For example,
			// p1="A" and p2="B" give "A B".
			s = "%1 %2 %3 %4 %5 %6 %7 %8 %9";
		} else
			s = message_row.getText();

		if (s != null)
		{
			// Stored texts may hold the two-character sequence backslash-n. It is turned into a
			// real line break before parameters are inserted, so the same sequence inside a
			// parameter value is left untouched.
			clob = s.replace("\\n", "\n");
			// Заменяем
			clob = clob.replace("%1", p1 == null ? "" : p1);
			clob = clob.replace("%2", p2 == null ? "" : p2);
			clob = clob.replace("%3", p3 == null ? "" : p3);
			clob = clob.replace("%4", p4 == null ? "" : p4);
			clob = clob.replace("%5", p5 == null ? "" : p5);
			clob = clob.replace("%6", p6 == null ? "" : p6);
			clob = clob.replace("%7", p7 == null ? "" : p7);
			clob = clob.replace("%8", p8 == null ? "" : p8);
			clob = clob.replace("%9", p9 == null ? "" : p9);
			// убираем пробелы в конце
			while (clob.endsWith(" "))
				clob = clob.substring(0, clob.length() - 1);
		} else
			clob = "";
		// rtrim runs after the loop, so the result never ends in a blank. A null template yields
		// the result of rtrim on an empty string.
		return standard.rtrim(clob).getValue();
	}

	// ----------------------------------------------------Forced-методы пакета | очистка ошибки
	/**
	 * Повторное возбуждение текущей ошибки
	 * <p>
	 * Если есть текущая ошибка, к тексту <code>p_text</code> добавляются стек
	 * ошибок и трассировка вызовов. Иначе используется <code>p_text</code>,
	 * последнее сообщение пакета или SQLERRM.
	 */
	public void error_repeat(Varchar2 p_text, CoreRuntimeException e) {
		// A null reference is turned into an SQL-null Varchar2, so isNull_booleanValue() can be
		// called below.
		if (p_text == null)
			p_text = new Varchar2(Null.toVarchar2());
		Number v_error = new Number(Context.SQLCODE());
		Varchar2 v_msg = new Varchar2();
		// SQLCODE is non-zero only while an error is current. In that case the message is rebuilt
		// from the error stack rather than from the stored last_msg.
		if (!v_error.eq(0).booleanValue()) {
			// Строим заново
			v_msg.assign(standard.rtrim(new Varchar2(StackUtils.format_error_stack()), new Varchar2('\n')));
			// Добавляем свое
			if (!p_text.isNull_booleanValue())
				v_msg.assign(standard.rtrim(p_text, new Varchar2('\n')).concat(new Varchar2('\n')).concat(v_msg));

			// Добавляем трассировку вызовов
			v_msg.assign(v_msg.concat(new Varchar2('\n').concat(StackUtils.format_error_backtrace())));
			// Номер вне диапазона пользовательских ошибок заменяем на общий
			if (v_error.lt(Number.minus(21000)).booleanValue() || v_error.gt(Number.minus(19999)).booleanValue())
				v_error.assign(error_number());

		} else {
			// Text is chosen by priority: p_text first, then the stored last_msg, then SQLERRM.
			if (p_text.isNull_booleanValue()) {
				if (last_msg.isNull_booleanValue())
					v_msg.assign(Context.SQLERRM());
				else
					v_msg.assign(last_msg);
			} else
				v_msg.assign(p_text);
			// With no current error, the stored number is used, or -20100 when none was recorded.
			v_error.assign(standard.nvl(last_errnum, error_number()));
		}
		// Both branches end here, so error_repeat always throws, passing e on as the cause.
		standard.raise_application_error(v_error, v_msg, e);
	}

	/**
	 * Повторное возбуждение текущей ошибки без дополнительного текста
	 */
	public void error_repeat(CoreRuntimeException e) {
		// The SQL-null text lets the current error stack or the stored message supply the text.
		error_repeat(Null.toVarchar2(), e);
	}

	// ----------------------------------------------------Forced-методы пакета | информация об ошибке
	/** Получение последней переданной из message информации о диагностики ошибки */
	public Number last_error(Varchar2 p_last_topic, Varchar2 p_last_code, Varchar2 p_last_msg) {
		// This overload never clears the stored state.
		return last_error(p_last_topic, p_last_code, p_last_msg, Boolean.FALSE);
	}

	/**
	 * Получение информации о последней переданной ошибке
	 * <p>
	 * Если <code>p_clear</code> принимает значение <code>true</code>, текущая
	 * запись локальных переменных очищается
	 */
	public Number last_error(Varchar2 p_last_topic, Varchar2 p_last_code, Varchar2 p_last_msg, Boolean p_clear) {

		// A null flag is treated as false, so the stored state is kept.
		p_clear = (p_clear != null ? p_clear : new Boolean(false));

		if (p_last_topic != null)
			p_last_topic.assign(last_topic);
		if (p_last_code != null)
			p_last_code.assign(last_code);
		if (p_last_msg != null)
			p_last_msg.assign(last_msg);
		Number v_errnum = new Number();
		v_errnum.assign(last_errnum);

		// Clearing resets all four fields to SQL null. A later error_repeat without a current
		// error then falls back to SQLERRM and -20100.
		if ((p_clear.booleanValue() == true)) {
			last_errnum.assign(Null.toNumber());
			last_topic.assign(Null.toVarchar2());
			last_code.assign(Null.toVarchar2());
			last_msg.assign(Null.toVarchar2());
		}
		// The returned object is a copy taken before any clearing.
		return v_errnum;
	}

}
