package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Пакет генерации хэшей.
 * 
 */
public class forhash_inet extends ru.fentetec.platform.core.runtime.type.Package {

    /**
     * Fixed serial version so serialized package state stays readable while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1385987784684902996L;

    public static interface Service {

	public void close();

	public void open();

	public ru.fentetec.platform.core.runtime.type.Number init(Varchar2 passwd, Varchar2 filename);

	public ru.fentetec.platform.core.runtime.type.Number initr(Raw passwd, Varchar2 filename);

	public ru.fentetec.platform.core.runtime.type.Number uninit();

	public ru.fentetec.platform.core.runtime.type.Number calc(Varchar2 client, Varchar2 indate, Varchar2 buf, Varchar2 res);

	public ru.fentetec.platform.core.runtime.type.Number calcr(Varchar2 client, Varchar2 indate, Raw buf, Raw res);

	public void err_msg(ru.fentetec.platform.core.runtime.type.Number errr, Varchar2 msg);

	public void add_port(Varchar2 filename, Varchar2 port);
    }

    /**
     * Lookup runs once, on first use of INSTANCE, through the holder-class idiom, so the service
     * is resolved lazily and without explicit locking.
     */
    private static class ServiceHolder {
	public final static Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    @Override
    public void initialize() {
    }

    /**
     * Закрытие порта
     * */
    public void close() {

	ServiceHolder.INSTANCE.close();

    }

    /**
     * Статическое открытие порта
     * */
    public static void open() {

	ServiceHolder.INSTANCE.open();
    }

    /**
     * Инициализация ключей для доступа через порты
     * filename - путь к файлу с инф.
     * */
    public ru.fentetec.platform.core.runtime.type.Number init(Varchar2 passwd, Varchar2 filename) {

	// Every argument is swapped for the platform Null value before delegation, so the service
	// never receives a Java null, only a typed empty value.
	if (passwd == null) {
	    passwd = Null.toVarchar2();
	}
	if (filename == null) {
	    filename = Null.toVarchar2();
	}

	return ServiceHolder.INSTANCE.init(passwd, filename);
    }

    /**
     * Инициализация с паролем в RAW-форме
     * passwd - пароль
     * filename - путь к файлу с инф.
     * */
    public ru.fentetec.platform.core.runtime.type.Number initr(Raw passwd, Varchar2 filename) {

	if (passwd == null) {
	    passwd = Null.toRaw();
	}
	if (filename == null) {
	    filename = Null.toVarchar2();
	}

	return ServiceHolder.INSTANCE.initr(passwd, filename);
    }

    /**
     * No arguments, so there is nothing to normalize before delegating.
     */
    public ru.fentetec.platform.core.runtime.type.Number uninit() {

	return ServiceHolder.INSTANCE.uninit();

    }

    /**
     * Генерация хэша
     * params: 
     * client - ключ клиента 
     * indate - дата ключа клиента 
     * buf    - данные, для которых следует рассчитать хэш
     * res    - хэш в HEX-форме
     * */
    public ru.fentetec.platform.core.runtime.type.Number calc(Varchar2 client, Varchar2 indate, Varchar2 buf, Varchar2 res) {

	if (client == null) {
	    client = Null.toVarchar2();
	}
	if (indate == null) {
	    indate = Null.toVarchar2();
	}
	if (buf == null) {
	    buf = Null.toVarchar2();
	}
	if (res == null) {
	    res = Null.toVarchar2();
	}
	return ServiceHolder.INSTANCE.calc(client, indate, buf, res);
    }

    /**
     * Генерация хэша
     * params: 
     * client - ключ клиента 
     * indate - дата ключа клиента 
     * buf    - данные, для которых следует рассчитать хэш
     * res    - хэш
     * */
    public ru.fentetec.platform.core.runtime.type.Number calcr(Varchar2 client, Varchar2 indate, Raw buf, Raw res) {

	if (client == null) {
	    client = Null.toVarchar2();
	}
	if (indate == null) {
	    indate = Null.toVarchar2();
	}
	if (buf == null) {
	    buf = Null.toRaw();
	}
	if (res == null) {
	    res = Null.toRaw();
	}

	return ServiceHolder.INSTANCE.calcr(client, indate, buf, res);
    }

    /**
     * Получение сообщения об ошибке по коду возврата
     * */
    public void err_msg(ru.fentetec.platform.core.runtime.type.Number errr, Varchar2 msg) {

	if (errr == null) {
	    errr = Null.toNumber();
	}
	if (msg == null) {
	    msg = Null.toVarchar2();
	}

	ServiceHolder.INSTANCE.err_msg(errr, msg);
    }

    /**
     * Установка параметров порта и его открытие 
     * */
    public void add_port(Varchar2 filename, Varchar2 port) {

	if (filename == null) {
	    filename = Null.toVarchar2();
	}
	if (port == null) {
	    port = Null.toVarchar2();
	}

	ServiceHolder.INSTANCE.add_port(filename, port);
    }

}
