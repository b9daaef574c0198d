/*
 * Forwards hash-related calls to a Service implementation found by ServiceUtils.lookup. Before
 * forwarding, each method that takes arguments replaces any Java null with the matching typed null
 * from Null. The implementation therefore receives a non-null Varchar2, Raw or Number object for
 * every parameter. open() is static, while all other operations are instance methods.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class forhash extends Package {

	private static final long serialVersionUID = -3061840101673832513L;
	
	public interface Service {
		void close();

		void open();

		Number init(Varchar2 passwd, Varchar2 filename);

		Number initr(Raw passwd, Varchar2 filename);

		Number uninit();

		Number calc(Varchar2 client, Varchar2 indate, Varchar2 buf, Varchar2 res);

		Number calcr(Varchar2 client, Varchar2 indate, Raw buf, Raw res);

		void err_msg(Number errr, Varchar2 msg);

		void add_port(Varchar2 filename, Varchar2 port);
		
	}
	
	/**
	 * The lookup happens on the first read of INSTANCE and is shared by every forhash instance.
	 */
	private static class ServiceHolder {
		static final Service INSTANCE = ServiceUtils.lookup(Service.class);		
	}

	@Override
	public void initialize() {
        // empty
	}

	public void close() {
		ServiceHolder.INSTANCE.close();
	}

	public static void open() {
		ServiceHolder.INSTANCE.open();
	}

	public Number init(Varchar2 passwd, Varchar2 filename) {
		if (passwd == null)
			passwd = Null.toVarchar2();
		if (filename == null)
			filename = Null.toVarchar2();
		return ServiceHolder.INSTANCE.init(passwd, filename);
	}
	
	/**
	 * The Raw form of init: a null password becomes Null.toRaw() rather than a Varchar2 null.
	 */
	public Number initr(Raw passwd, Varchar2 filename) {
		if (passwd == null)
			passwd = Null.toRaw();
		if (filename == null)
			filename = Null.toVarchar2();
		return ServiceHolder.INSTANCE.initr(passwd, filename);		
	}
	
	public  Number uninit() {
		return ServiceHolder.INSTANCE.uninit();
	}
	
	/**
	 * All four arguments, including res, are null-substituted before forwarding, so calc never
	 * passes a Java null to the service.
	 */
	public Number calc(Varchar2 client, Varchar2 indate, Varchar2 buf, Varchar2 res) {
		if (client == null)
			client = Null.toVarchar2();
		if (indate == null)
			indate = Null.toVarchar2();
		if (buf == null)
			buf = Null.toVarchar2();
		if (res == null)
			res = Null.toVarchar2();
		return ServiceHolder.INSTANCE.calc(client, indate, buf, res);
	}
	
	/**
	 * Same as calc, but buf and res are Raw, so their null substitutes come from Null.toRaw().
	 */
	public Number calcr(Varchar2 client, Varchar2 indate, Raw buf, Raw res) {
		if (client == null)
			client = Null.toVarchar2();
		if (indate == null)
			indate = Null.toVarchar2();
		if (buf == null)
			buf = Null.toRaw();
		if (res == null)
			res = Null.toRaw();
		return ServiceHolder.INSTANCE.calcr(client, indate, buf, res);
	}

	public void err_msg(Number errr, Varchar2 msg) {
		if (errr == null)
			errr = Null.toNumber();
		if (msg == null)
			msg = Null.toVarchar2();
		ServiceHolder.INSTANCE.err_msg(errr, msg);
	}
	
	public void add_port(Varchar2 filename, Varchar2 port) {
		if (filename == null)
			filename = Null.toVarchar2();
		if (port == null)
			port = Null.toVarchar2();
		ServiceHolder.INSTANCE.add_port(filename, port);
	}
}
