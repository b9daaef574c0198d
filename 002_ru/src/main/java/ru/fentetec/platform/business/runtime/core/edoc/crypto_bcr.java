/*
 * Wraps a crypto-box client behind a package of bcr_* calls that sign, verify and hash data and
 * files and fetch error text. A nested factory picks the driver class from the container setting
 * crypto.box.client, falling back to a proxy driver. It builds that class by reflection and sets
 * its character sets from edoc_utils. Each package instance keeps one such client from
 * construction until deinitialize releases it. Every bcr_* call is wrapped in trace begin/end for
 * timing, and file names first pass through correct_path so that dot-prefixed names are placed
 * under the FIO_ROOT_DIR root.
 */
package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.stdio;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.crypto.api.CryptoDriver;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class crypto_bcr extends ru.fentetec.platform.core.runtime.type.Package {

	private static final long serialVersionUID = 1L;
	private static final ILogger log = Logger.getLogger(crypto_bcr.class);

	trace trace_time = new trace();
	/**
	 * Trace-level timer for the bcr_* wrappers. One instance is shared per package, so begin and
	 * end must bracket a single call, and both do nothing unless trace logging is on.
	 */
	class trace {
	    private Long started = null;
	    public void begin() {
	        if (log.isTraceEnabled()){
	            // Element 1 of a fresh stack trace is the method that called begin, such as
	            // bcr_sign_data, so the log names the wrapper rather than this helper.
	            log.trace(String.format("start %s",new Throwable().getStackTrace()[1].getMethodName()));
	            started = System.currentTimeMillis();
	        }
	    }
	    public void end() {
	        if (log.isTraceEnabled()){
	            // Elapsed time is now minus the value begin stored; setting started back to null
	            // marks the timer as idle.
	            log.trace(String.format("stop %s: %d ms",new Throwable().getStackTrace()[1].getMethodName(),System.currentTimeMillis() - started));
	            started = null;
	        }
	    }
	}

	// Фабрика, создающая клиента крипто-бокса 
	private static class Factory {
		private static final String DEFAULT = "ru.fentetec.platform.crypto.bcr.ProxyCryptoDriver";	
		private static final String SETTING = "crypto.box.client";	
		/**
		 * Resolved once, when Factory is first used: the value of crypto.box.client if the
		 * container defines it, otherwise DEFAULT.
		 */
		private static String CLASS = (GlobalSettings.get().hasContainerSetting(SETTING) ? 
				GlobalSettings.get().getContainerSetting(SETTING) : DEFAULT);
		
		private static final Varchar2 FIO_ROOT_DIR = new Varchar2("FIO_ROOT_DIR");
		/**
		 * Root directory for correct_path, also read once. With the default proxy driver it comes
		 * from stdio.get_proxy_env, with any other driver from the stdio package's get_env.
		 */
		public  static Varchar2 ROOT = (DEFAULT.equals(CLASS) ? 
				stdio.get_proxy_env(FIO_ROOT_DIR) : 
					Packages.stdio().get_env(FIO_ROOT_DIR));
		
		/**
		 * Loads CLASS by name and calls its no-argument constructor, so the class must be loadable
		 * and implement CryptoDriver. The driver's character set comes from the edoc setting named
		 * by cryptobox_t.characterset, and its database character set from edoc_utils.
		 */
		public static CryptoDriver create() {
			try {
				edoc_utils.cryptobox_t crypto = new edoc_utils.cryptobox_t();
				CryptoDriver instance = (CryptoDriver) Class.forName(CLASS).newInstance();
				instance.set_characterset(
					new Varchar2(Packages.edoc_utils().get_setting(crypto.characterset))
				);
				instance.set_db_characterset(
					new Varchar2(Packages.edoc_utils().get_db_characterset())
				);
				return instance;
			} catch (InstantiationException e) {
				// Reflection failures are rethrown unchecked; since create runs in a field
				// initializer, a bad class name fails the construction of the package itself.
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	// Клиент подключения крипто-бокса
	CryptoDriver client = Factory.create();

    /**
     * Same numeric code, -28576, that lost_connection carries, exposed so callers can compare an
     * error code against it.
     */
    public final static ru.fentetec.platform.core.runtime.type.Number lost_connection_number =
    		new ru.fentetec.platform.core.runtime.type.Number(-28576);

    /**
     * These get/set pairs forward straight to the client and keep no copy of the values in this
     * package.
     */
    public void set_bcr_logname(ru.fentetec.platform.core.runtime.type.Varchar2 p_bcr_logname) {
         client.set_logname(p_bcr_logname);
    }
    public ru.fentetec.platform.core.runtime.type.Varchar2 get_bcr_logname() {
        return this.client.get_logname();
   }
    public void set_bcr_loglevel(ru.fentetec.platform.core.runtime.type.Number p_bcr_loglevel) {
         client.set_loglevel(p_bcr_loglevel);
    }
    public ru.fentetec.platform.core.runtime.type.Number get_bcr_loglevel() {
        return this.client.get_loglevel();
   }
    public void set_bcr_host(ru.fentetec.platform.core.runtime.type.Varchar2 p_bcr_host) {
         client.set_host(p_bcr_host);
    }
    public ru.fentetec.platform.core.runtime.type.Varchar2 get_bcr_host() {
        return this.client.get_host();
   }
    public void set_bcr_port(ru.fentetec.platform.core.runtime.type.Varchar2 p_bcr_port) {
         client.set_port(p_bcr_port);
    }
    public ru.fentetec.platform.core.runtime.type.Varchar2 get_bcr_port() {
        return this.client.get_port();
   }
    
	/**
	 * Package exceptions carry negative error codes; the constructor taking an Exception also
	 * passes a message key and the cause.
	 */
	public final static class error_connecting extends ru.fentetec.platform.core.runtime.exception.CoreRuntimeException {
		private static final long serialVersionUID = 1L;
		public error_connecting() {super(-(28575));}
		public error_connecting(Exception e) {super("core.edoc_mgr.error_connecting", -(28575), e);}}

	public final static class lost_connection extends ru.fentetec.platform.core.runtime.exception.CoreRuntimeException {
		private static final long serialVersionUID = 1L;
		public lost_connection() {super(-(28576));}
		public lost_connection(Exception e) {super("core.edoc_mgr.lost_connection", -(28576), e);}}

	public final static class error_loading extends ru.fentetec.platform.core.runtime.exception.CoreRuntimeException {
		private static final long serialVersionUID = 1L;
		public error_loading() {super(-(3408));}
		public error_loading(Exception e) {super("core.edoc_mgr.error_loading", -(3408), e);}}

	public final static class error_mapping extends ru.fentetec.platform.core.runtime.exception.CoreRuntimeException {
		private static final long serialVersionUID = 1L;
		public error_mapping() {super(-(6521));}
		public error_mapping(Exception e) {super("core.edoc_mgr.error_mapping", -(3409), e);}}

	/**
	 * Forwards the log and connection settings to client.begin and returns the driver's numeric
	 * status as is. The other bcr_* calls follow the same pattern: time the call, forward it,
	 * return the result.
	 */
	public ru.fentetec.platform.core.runtime.type.Number bcr_begin(ru.fentetec.platform.core.runtime.type.Raw handle,
														ru.fentetec.platform.core.runtime.type.Varchar2 p_bcr_logname,
														ru.fentetec.platform.core.runtime.type.Number p_bcr_loglevel,
														ru.fentetec.platform.core.runtime.type.Varchar2 p_bcr_host,
														ru.fentetec.platform.core.runtime.type.Varchar2 p_bcr_port) {
		trace_time.begin();
		ru.fentetec.platform.core.runtime.type.Number retval = client.begin(
				p_bcr_logname, p_bcr_loglevel, p_bcr_host, p_bcr_port);
		trace_time.end();
		return retval;
	}

	public ru.fentetec.platform.core.runtime.type.Number bcr_sign_data(ru.fentetec.platform.core.runtime.type.Raw handle,
																ru.fentetec.platform.core.runtime.type.Varchar2 p_sign_dat,
																ru.fentetec.platform.core.runtime.type.Raw p_data,
																ru.fentetec.platform.core.runtime.type.Raw p_sign) {
		trace_time.begin();
		ru.fentetec.platform.core.runtime.type.Number retval = client.sign_data(
				p_sign_dat, p_data, p_sign);
		trace_time.end();
		return retval;
	}

	public ru.fentetec.platform.core.runtime.type.Number bcr_verify_data_sign(ru.fentetec.platform.core.runtime.type.Raw handle,
																		ru.fentetec.platform.core.runtime.type.Varchar2 p_sign_dat,
																		Object p_data,
																		ru.fentetec.platform.core.runtime.type.Raw p_sign,
																		ru.fentetec.platform.core.runtime.type.Varchar2 p_characterset,
																		ru.fentetec.platform.core.runtime.type.Raw p_sign_cert_hash){

		trace_time.begin();
		ru.fentetec.platform.core.runtime.type.Number retval = 
			client.verify_data_sign(p_sign_dat, p_data, p_sign, 
					p_characterset, p_sign_cert_hash);
		trace_time.end();
		return retval;
	}

	/**
	 * Only the file-based calls rewrite the name through correct_path before the driver sees it;
	 * data-based calls pass their buffers through untouched.
	 */
	public ru.fentetec.platform.core.runtime.type.Number bcr_sign_file(ru.fentetec.platform.core.runtime.type.Raw handle,
																	ru.fentetec.platform.core.runtime.type.Varchar2 p_sign_dat,
																	ru.fentetec.platform.core.runtime.type.Varchar2 p_file_name) {
		trace_time.begin();
		ru.fentetec.platform.core.runtime.type.Number retval = client.sign_file(
				p_sign_dat, correct_path(p_file_name));
		trace_time.end();
		return retval;
	}

	public ru.fentetec.platform.core.runtime.type.Number bcr_verify_file_sign(ru.fentetec.platform.core.runtime.type.Raw handle,
																		ru.fentetec.platform.core.runtime.type.Varchar2 p_sign_dat,
																		ru.fentetec.platform.core.runtime.type.Varchar2 p_file_name,
																		ru.fentetec.platform.core.runtime.type.Number p_rml_sign,
																		ru.fentetec.platform.core.runtime.type.Raw p_sign_cert_hash) {

		trace_time.begin();
		ru.fentetec.platform.core.runtime.type.Number retval = client.verify_file_sign(
				p_sign_dat, correct_path(p_file_name),
				p_rml_sign, p_sign_cert_hash);
		trace_time.end();
		return retval;
	}

	public ru.fentetec.platform.core.runtime.type.Number bcr_hash_file(ru.fentetec.platform.core.runtime.type.Raw handle,
																	ru.fentetec.platform.core.runtime.type.Varchar2 p_file_name,
																	ru.fentetec.platform.core.runtime.type.Raw p_file_hash) {
		trace_time.begin();
		ru.fentetec.platform.core.runtime.type.Number retval = client.hash_file(
				correct_path(p_file_name), p_file_hash);
		trace_time.end();
		return retval;
	}

	public ru.fentetec.platform.core.runtime.type.Number bcr_check_file_signs(ru.fentetec.platform.core.runtime.type.Raw handle,
																		ru.fentetec.platform.core.runtime.type.Varchar2 p_sign_dat,
																		ru.fentetec.platform.core.runtime.type.Varchar2 p_file_name,
																		ru.fentetec.platform.core.runtime.type.Number p_tech_sigr,
																		ru.fentetec.platform.core.runtime.type.Varchar2 p_sign_cert_hash_list,
																		ru.fentetec.platform.core.runtime.type.Raw p_file_sign_info) {
		trace_time.begin();
		ru.fentetec.platform.core.runtime.type.Number retval = client.check_file_signs(p_sign_dat,
				correct_path(p_file_name), p_tech_sigr,
				p_sign_cert_hash_list, p_file_sign_info);
		trace_time.end();
		return retval;
	}

	public ru.fentetec.platform.core.runtime.type.Number bcr_err_msg(ru.fentetec.platform.core.runtime.type.Raw handle,
																ru.fentetec.platform.core.runtime.type.Raw p_msg) {
		trace_time.begin();
		ru.fentetec.platform.core.runtime.type.Number retval = client.err_msg(p_msg);
		trace_time.end();
		return retval;
	}

	/**
	 * Calls client.end but keeps the client object; only deinitialize calls release on it.
	 */
	public void bcr_end(ru.fentetec.platform.core.runtime.type.Raw handle) {
		trace_time.begin();
		client.end();
		trace_time.end();
	}


	@Override
	public void initialize() {
	}

	@Override
	public void deinitialize() {
		client.release();
	}

	public ru.fentetec.platform.core.runtime.type.Boolean connected(){
		return client.connected();
	}
	
	// Относительный путь ("./...") дополняется корневым каталогом FIO_ROOT_DIR
	Varchar2 correct_path(Varchar2 filename)
	{
		// A Java null or an SQL-null Varchar2 is returned as given, so the driver receives the
		// null unchanged.
		if (filename == null || filename.isNull_booleanValue()) return filename;
		// Any name whose first character is a dot takes this branch, including names that start
		// with two dots.
		if (filename.getValue().startsWith("."))
		{
		       // substr(2) cuts off the leading prefix and the remainder is concatenated directly
		       // onto ROOT, with no separator added between them.
		       Varchar2 result = Factory.ROOT.concat(filename.substr(2)); 
		       if (log.isDebugEnabled()) {
		    	   log.debug(String.format("Filename '%s' replaced with full name: '%s'", 
			    	   filename, result));
		       }
		       return result;      
		} 
		else return filename;     
	}

}
