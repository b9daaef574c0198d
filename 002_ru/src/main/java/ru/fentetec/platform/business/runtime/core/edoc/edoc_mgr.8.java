package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

public final class edoc_mgr extends Package
{
	// Вспомогательный тип записи для хранения параметров в сообщении об ошибке
	private	final	edoc_messages.error_params_t	params	=	new edoc_messages.error_params_t();
	private	final	edoc_logger.loglevel_t	loglevel	=	new edoc_logger.loglevel_t();
	private	final	edoc_messages.reason_error_t	reason	=	new edoc_messages.reason_error_t();
	/**
	 * These are the action codes written to the system journal after a successful verify or sign.
	 */
	private static final	Varchar2	VERIFIED =	new Varchar2("VERIFIED");
	private static final	Varchar2	SIGNED =	new Varchar2("SIGNED");

	/*** Тип таблицы для хранения результатов подписи и проверки с помощью PCAN. ***/
	public static class edoc_signs_t
		extends IndexByTable<Number, edoc_sign_t>
	{
		private static final long serialVersionUID = 1;

		public edoc_signs_t()
		{
			super(new IndexByTable.TableTraits<Number, edoc_sign_t>(Null.toNumber(), edoc_sign_t.class));
		}

		@Override
		public edoc_signs_t copy()
		{
			// copy() returns a separate table filled through assign.
			edoc_signs_t tbl = new edoc_signs_t();
			tbl.assign(this);
			return tbl;
		}

		@Override
		protected edoc_sign_t createValue()
		{
			return new edoc_sign_t();
		}
	}
	private final Raw as_key_id = new Raw();
	/*** Подпись локального файла с помощью PCAN (сигнатура использования из Java). ***/
	public void sign_file(Varchar2 p_file_path)
	{
		sign_file(p_file_path, null);
	}
	/*** Подпись локального файла с помощью PCAN. ***/
	public void	sign_file(Varchar2	p_file_path, Raw _p_key_id)
	{
		// When the subsystem is not installed, the call returns silently with no log and no error.
		// The same check opens every public entry point.
		if (is_installed().eq(1).booleanValue() == false)
		{
			return;
		}
		// A missing key argument becomes an SQL-null Raw, so the null check below treats both
		// cases the same way.
		Raw p_key_id = _p_key_id != null ? _p_key_id : new Raw(Null.toRaw());
		final Raw key_id = new Raw(p_key_id);
		// The local class captures the file path and key for error and journal text. Passing null
		// to get_message yields only the standard properties.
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
				// In autoprocess mode the key fixed to the autoprocess replaces the one passed in.
				// The earlier log line still shows the key that was requested.
				key_id.assign(as_key_id);
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.SIGN_FILE] Используем ключ автопроцесса: \"").concat(Packages.crypt_mgr().hash2str(key_id)).concat("\""));
			}
			// A null key is reported as an error with the reason not_in_as_mode.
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
			// The exception is pushed so that Context.SQLERRM() in the handlers returns its text.
			// It is popped in finally, so the pop also happens when the exception is rethrown.
			Context.pushException(_e);
			try
			{
				
				// Only codes -20401 and -20403 are turned into edoc error messages. Any other
				// exception is rethrown unchanged.
				if (_e.equalsTo(-20401))
				{
					//считаем все ошибки провайдера, которые не возможно четко классифицировать, ошибками файла
					files_error(null, null, null, null, get_message.get_message (	Context.SQLERRM() //Формируем стандартное сообщение
													)
						); 	
				}
				else if (_e.equalsTo(-20403))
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
	
	
	private void verify_file_sign(Varchar2	p_file_path, crypt_mgr.edoc_signed_data_t	p_signed_data,
		Boolean	p_remove_sign)
	{
		if (is_installed().eq(1).booleanValue() == false)
		{
			return;
		}
		// The flag is passed to the provider as the number 1 or 0.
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
				if (_e.equalsTo(-20401))
				{
					//считаем все ошибки провайдера, которые не возможно четко классифицировать, ошибками файла
					files_error(null, null, null, null, get_message.get_message (	Context.SQLERRM() //Формируем стандартное сообщение
													)
						); 
				}
				else if (_e.equalsTo(-20403))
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
		if (is_installed().eq(1).booleanValue() == false)
		{ return; }
		// A missing date becomes an SQL-null Date, which turns archive checking off.
		Date p_arch_date = _p_arch_date != null ? _p_arch_date : new Date(Null.toDate());
		
		//вспомогательные переменные
		final crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
		
		//сохраняем во временную переменную полученные значения
		signed_data.edt_id.assign(p_edt_id);
		signed_data.src_id.assign(p_member_id);
		
		// Archive checking is requested only when an archive date is given. created then carries
		// that date, and carries null otherwise.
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
		if (is_installed().eq(1).booleanValue() == false)
		{ return; }
		// The provider works on local objects, and the result is then assigned to the caller's
		// p_hash_file.
		final Varchar2 file_path_copy = new Varchar2(p_file_path);
		final Raw hash_file_copy = new Raw();
		Packages.crypt_mgr().get_hash_file(file_path_copy, hash_file_copy);
		p_hash_file.assign(hash_file_copy);
	}
		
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
		// With an empty table the method only writes a debug line. It makes no crypt_mgr call and
		// writes no VERIFIED journal record.
		if (p_signs.count().eq(0).booleanValue())
		{
			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.CHECK_FILE_SIGNS] Массив подписей пуст!"));
		}
		else
		{	//формируем параметр p_signs
			// Builds one character per signature number, chr(1) through chr(n). With three entries
			// the string is chr(1)chr(2)chr(3).
			for (Number i = new Number(1); i.le(p_signs.count()).booleanValue(); i.inc())
			{
				//добавляем символ с номером очередной подписи
				signs.assign(signs.concat(standard.chr(i)));
			}
			
			try
			{
				Packages.crypt_mgr().check_file_signs(p_signed_data, p_file_path, remove_sign, signs);
				stats.assign(p_signed_data.signer.certificate.id);
				Packages.edoc_logger().log(null, null, null, VERIFIED, get_message.get_message(null));
			}
			catch (CoreRuntimeException _e)
			{
				Context.pushException(_e);
				try
				{
					if (_e.equalsTo(-20401))
					{
						//считаем все ошибки провайдера, которые не возможно четко классифицировать, ошибками файла
						files_error(null, null, null, null, get_message.get_message (	Context.SQLERRM() //Формируем стандартное сообщение
														)
							); 
					}
					else if (_e.equalsTo(-20403))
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
				// A result of 0 means the signature checked out. Only then is a key id read out of
				// the record.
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
			// This record is written once the results loop finishes, including after a -20401 or
			// -20403 error that was handled above.
			Packages.edoc_logger().log(null, null, null, VERIFIED, get_message.get_message(null));
		}		
	}
	
	private void check_file_signs(Varchar2	p_file_path, crypt_mgr.edoc_signed_data_t	p_signed_data,
		Boolean	p_remove_sign, edoc_signs_t	p_signs)
	{
		// This overload checks with a null archive date.
		check_file_signs(p_file_path, p_signed_data, p_remove_sign, p_signs, Null.toDate());
	}
	/*** Проверка массива подписей на локальных файлах с помощью PCAN. ***/
	public void	check_file_signs(Varchar2	p_file_path, Varchar2	p_signed_data,
		Boolean	p_remove_sign, edoc_signs_t	p_signs, Date _p_arch_date)
	{
		if (is_installed().eq(1).booleanValue() == false)
		{ return; }
		final Varchar2 file_path_copy = new Varchar2(p_file_path);
		final Varchar2 signed_data_copy = new Varchar2(p_signed_data);
		final Boolean remove_sign_copy = new Boolean(p_remove_sign);
		final Date p_arch_date = _p_arch_date != null ? _p_arch_date : new Date(Null.toDate());
		final crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
		
		signed_data.sign_dat.assign(signed_data_copy);
		// "1" turns on checking as of the archive date, and "0" turns it off.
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
}
