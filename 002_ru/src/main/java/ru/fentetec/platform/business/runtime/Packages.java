package ru.fentetec.platform.business.runtime;

import ru.fentetec.platform.business.runtime.core.app_security;
import ru.fentetec.platform.business.runtime.core.cache_mgr;
import ru.fentetec.platform.business.runtime.core.calendar_mgr;
import ru.fentetec.platform.business.runtime.core.calendar_rules;
import ru.fentetec.platform.business.runtime.core.class_mgr;
import ru.fentetec.platform.business.runtime.core.class_utils;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.core.constant2;
import ru.fentetec.platform.business.runtime.core.data_views;
import ru.fentetec.platform.business.runtime.core.dbf;
import ru.fentetec.platform.business.runtime.core.dict_mgr;
import ru.fentetec.platform.business.runtime.core.edoc.crypt_mgr;
import ru.fentetec.platform.business.runtime.core.edoc.crypto_bcr;
import ru.fentetec.platform.business.runtime.core.edoc.edoc_logger;
import ru.fentetec.platform.business.runtime.core.edoc.edoc_mgr;
import ru.fentetec.platform.business.runtime.core.edoc.edoc_utils;
import ru.fentetec.platform.business.runtime.core.executor;
import ru.fentetec.platform.business.runtime.core.forms_mgr;
import ru.fentetec.platform.business.runtime.core.inst_info;
import ru.fentetec.platform.business.runtime.core.lib;
import ru.fentetec.platform.business.runtime.core.lic_mgr;
import ru.fentetec.platform.business.runtime.core.lock_info;
import ru.fentetec.platform.business.runtime.core.mapex_mgr;
import ru.fentetec.platform.business.runtime.core.message;
import ru.fentetec.platform.business.runtime.core.method;
import ru.fentetec.platform.business.runtime.core.method_mgr;
import ru.fentetec.platform.business.runtime.core.nav;
import ru.fentetec.platform.business.runtime.core.num_interface;
import ru.fentetec.platform.business.runtime.core.opt_mgr;
import ru.fentetec.platform.business.runtime.core.report_mgr;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.core.rtlobj;
import ru.fentetec.platform.business.runtime.core.rules;
import ru.fentetec.platform.business.runtime.core.runproc_pkg;
import ru.fentetec.platform.business.runtime.core.secadmin;
import ru.fentetec.platform.business.runtime.core.security;
import ru.fentetec.platform.business.runtime.core.stdio;
import ru.fentetec.platform.business.runtime.core.storage_mgr;
import ru.fentetec.platform.business.runtime.core.types;
import ru.fentetec.platform.business.runtime.core.utils;
import ru.fentetec.platform.business.runtime.core.utl_file;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.core.runtime.standard;

/**
 * Данный класс используется для получения статического экземпляра пакета из
 * контекста.
 */
public class Packages {

	/**
	 * Возвращает экземпляр пакета APP_SECURITY
	 * @return {@link app_security}
	 */
	public static app_security app_security() {
		return Context.getPackage(app_security.class);
	}

	/**
	 * Возвращает экземпляр пакета CACHE_MGR
	 * @return {@link cache_mgr}
	 */
	public static cache_mgr cache_mgr() {
		return Context.getPackage(cache_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета CALENDAR_MGR
	 * @return {@link calendar_mgr}
	 */
	public static calendar_mgr calendar_mgr() {
		return Context.getPackage(calendar_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета CALENDAR_RULES
	 * @return {@link calendar_rules}
	 */
	public static calendar_rules calendar_rules() {
		return Context.getPackage(calendar_rules.class);
	}

	/**
	 * Возвращает экземпляр пакета CLASS_MGR
	 * @return {@link class_mgr}
	 */
	public static class_mgr class_mgr() {
		return Context.getPackage(class_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета constant
	 * @return {@link constant}
	 */
	public static constant constant() {
		return Context.getPackage(constant.class);
	}

	/**
	 * Возвращает экземпляр пакета constant2
	 * @return {@link constant2}
	 */
	public static constant2 constant2() {
		return Context.getPackage(constant2.class);
	}

	/**
	 * Возвращает экземпляр пакета DBF
	 * @return {@link dbf}
	 */
	public static dbf dbf() {
		return Context.getPackage(dbf.class);
	}

	/**
	 * Возвращает экземпляр пакета EDOC_MGR
	 * @return {@link edoc_mgr}
	 */
	public static edoc_mgr edoc_mgr() {
		return Context.getPackage(edoc_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета EDOC_LOGGER
	 * @return {@link edoc_logger}
	 */
	public static edoc_logger edoc_logger() {
		return Context.getPackage(edoc_logger.class);
	}

	/**
	 * Возвращает экземпляр пакета CRYPT_MGR
	 * @return {@link crypt_mgr}
	 */
	public static crypt_mgr crypt_mgr() {
		return Context.getPackage(crypt_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета EDOC_UTILS
	 * @return {@link edoc_utils}
	 */
	public static edoc_utils edoc_utils() {
		return Context.getPackage(edoc_utils.class);
	}

	/**
	 * Возвращает экземпляр пакета CRYPTO_BCR
	 * @return {@link crypto_bcr}
	 */
	public static crypto_bcr crypto_bcr() {
		return Context.getPackage(crypto_bcr.class);
	}
	
	/**
	 * Возвращает экземпляр пакета EXECUTOR
	 * @return {@link executor}
	 */
	public static executor executor() {
		return Context.getPackage(executor.class);
	}

	/**
	 * Возвращает экземпляр пакета NAV
	 * @return {@link nav}
	 */
	public static nav nav() {
		return Context.getPackage(nav.class);
	}

	/**
	 * Возвращает экземпляр пакета INST_INFO
	 * @return {@link inst_info}
	 */
	public static inst_info inst_info() {
		return Context.getPackage(inst_info.class);
	}

	/**
	 * Возвращает экземпляр пакета LIB
	 * @return {@link lib}
	 */
	public static lib lib() {
		return Context.getPackage(lib.class);
	}

	/**
	 * Возвращает экземпляр пакета LOCK_INFO
	 * @return {@link lock_info}
	 */
	public static lock_info lock_info() {
		return Context.getPackage(lock_info.class);
	}

	/**
	 * Возвращает экземпляр пакета MESSAGE
	 * @return {@link message}
	 */
	public static message message() {
		return Context.getPackage(message.class);
	}

	/**
	 * Возвращает экземпляр пакета METHOD_MGR
	 * @return {@link method_mgr}
	 */
	public static method_mgr method_mgr() {
		return Context.getPackage(method_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета METHOD
	 * @return {@link method}
	 */
	public static method method() {
		return Context.getPackage(method.class);
	}

	/**
	 * Возвращает экземпляр пакета OPT_MGR
	 * @return {@link opt_mgr}
	 */
	public static opt_mgr opt_mgr() {
		return Context.getPackage(opt_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета RTL
	 * @return {@link rtl}
	 */
	public static rtl rtl() {
		return Context.getPackage(rtl.class);
	}

	/**
	 * Возвращает экземпляр пакета RTLOBJ
	 * @return {@link rtlobj}
	 */
	public static rtlobj rtlobj() {
		return Context.getPackage(rtlobj.class);
	}

	/**
	 * Возвращает экземпляр пакета RULES
	 * @return {@link rules}
	 */
	public static rules rules() {
		return Context.getPackage(rules.class);
	}

	/**
	 * Возвращает экземпляр пакета SECADMIN
	 * @return {@link secadmin}
	 */
	public static secadmin secadmin() {
		return Context.getPackage(secadmin.class);
	}

	/**
	 * Возвращает экземпляр пакета SECURITY
	 * @return {@link security}
	 */
	public static security security() {
		return Context.getPackage(security.class);
	}

	/**
	 * Возвращает экземпляр пакета STANDARD
	 * @return {@link standard}
	 */
	public static standard standard() {
		return Context.getPackage(standard.class);
	}

	/**
	 * Возвращает экземпляр пакета STDIO
	 * @return {@link stdio}
	 */
	public static stdio stdio() {
		return Context.getPackage(stdio.class);
	}

	/**
	 * Возвращает экземпляр пакета STORAGE_MGR
	 * @return {@link storage_mgr}
	 */
	public static storage_mgr storage_mgr() {
		return Context.getPackage(storage_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета TYPES
	 * @return {@link types}
	 */
	public static types types() {
		return Context.getPackage(types.class);
	}

	/**
	 * Возвращает экземпляр пакета UTILS
	 * @return {@link utils}
	 */
	public static utils utils() {
		return Context.getPackage(utils.class);
	}

	/**
	 * Возвращает экземпляр пакета VALMGR
	 * @return {@link valmgr}
	 */
	public static valmgr valmgr() {
		return Context.getPackage(valmgr.class);
	}

	/**
	 * Возвращает экземпляр пакета UTL_FILE
	 * @return {@link utl_file}
	 */
	public static utl_file utl_file() {
		return Context.getPackage(utl_file.class);
	}

	/**
	 * Возвращает экземпляр пакета RUNPROC_PKG
	 * @return {@link runproc_pkg}
	 */
	public static runproc_pkg runproc_pkg() {
		return Context.getPackage(runproc_pkg.class);
	}

	/**
	 * Возвращает экземпляр пакета DATA_VIEWS
	 * @return {@link data_views}
	 */
	public static data_views data_views() {
		return Context.getPackage(data_views.class);
	}

	/**
	 * Возвращает экземпляр пакета NUM_INTERFACE
	 * @return {@link num_interface}
	 */
	public static num_interface num_interface() {
		return Context.getPackage(num_interface.class);
	}

	/**
	 * Возвращает экземпляр пакета REPORT_MGR
	 * @return {@link report_mgr}
	 */
	public static report_mgr report_mgr() {
		return Context.getPackage(report_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета FORMS_MGR
	 * @return {@link forms_mgr}
	 */
	public static forms_mgr forms_mgr() {
		return Context.getPackage(forms_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета LIC_MGR
	 * @return {@link lic_mgr}
	 */
	public static lic_mgr lic_mgr() {
		return Context.getPackage(lic_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета DICT_MGR
	 * @return {@link dict_mgr}
	 */
	public static dict_mgr dict_mgr() {
		return Context.getPackage(dict_mgr.class);
	}

	/**
	 * Возвращает экземпляр пакета class_utils
	 * @return {@link class_utils}
	 */
	public static class_utils class_utils() {
		return Context.getPackage(class_utils.class);
	}

	/**
	 * Returns the instance of package MAPEX_MGR.
	 */
	public static mapex_mgr mapex_mgr() {
		return Context.getPackage(mapex_mgr.class);
	} 
}
