/*
 * Static entry points that pass requests for a method name to a service implementation found
 * through ServiceUtils.lookup. The short overloads fill in the missing Boolean flags and call down
 * to the full three-argument or two-argument form. Only that form reaches the service. Before
 * delegating, each full form swaps a null method name for a new empty Varchar2. The flags are
 * passed through as given, so a null flag reaches the service unchanged.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class forms_mgr extends ru.fentetec.platform.core.runtime.type.Package {

    private static final long serialVersionUID = 619763555120379974L;

    public static interface Service {
	public void frm_touch(Varchar2 meth, ru.fentetec.platform.core.runtime.type.Boolean p_pack,
		ru.fentetec.platform.core.runtime.type.Boolean p_readonly); // Регистрация "особого" метода

	public void frm_drop(Varchar2 meth, ru.fentetec.platform.core.runtime.type.Boolean p_pack); // Сброс данных "особого" метода

	public void frm_auto(Varchar2 meth, ru.fentetec.platform.core.runtime.type.Boolean p_pack,
		ru.fentetec.platform.core.runtime.type.Boolean p_include_vars); // создание автоматических форм
    }

    /**
     * The service is looked up when this nested class is first initialised, which happens on the
     * first call that reaches the service. It then stays shared by every caller for the rest of
     * the class's life.
     */
    private static class ServiceHolder {
	static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    @Override
    public void initialize() {
    }

    /**
     * meth:исполняемый метод
     * @param meth
     */
    public static void frm_touch(Varchar2 meth) {
	// The defaults here are packing on and read-only off, so frm_touch(m) behaves like
	// frm_touch(m, TRUE, FALSE).
	frm_touch(meth, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    public static void frm_touch(Varchar2 meth, ru.fentetec.platform.core.runtime.type.Boolean p_pack) {
	frm_touch(meth, p_pack, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    /**
     * Регистрация "особого" метода
     * @param meth исполняемый метод
     * @param p_pack
     * @param p_readonly
     */
    public static void frm_touch(final Varchar2 meth, final ru.fentetec.platform.core.runtime.type.Boolean p_pack,
	    final ru.fentetec.platform.core.runtime.type.Boolean p_readonly) {

	// A fresh empty Varchar2 replaces a null name, so the service always receives a non-null
	// method object.
	Varchar2 method = meth;
	if (meth == null) {
	    method = new Varchar2();
	}
	ServiceHolder.INSTANCE.frm_touch(method, p_pack, p_readonly);
    }

    public static void frm_drop(Varchar2 meth) {
	// Here the default for p_pack is FALSE, while frm_touch and frm_auto default it to TRUE.
	frm_drop(meth, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    /**
     * Сброс данных "особого" метода
     * @param meth исполняемый метод
     * @param p_pack
     */
    public static void frm_drop(Varchar2 meth, ru.fentetec.platform.core.runtime.type.Boolean p_pack) {

	Varchar2 method = meth;
	if (meth == null) {
	    method = new Varchar2();
	}

	ServiceHolder.INSTANCE.frm_drop(method, p_pack);
    }

    public static void frm_auto(Varchar2 meth) {
	// A call of frm_auto(m) ends up as frm_auto(m, TRUE, FALSE) after passing through the
	// two-argument overload.
	frm_auto(meth, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    public static void frm_auto(Varchar2 meth, ru.fentetec.platform.core.runtime.type.Boolean p_pack) {
	frm_auto(meth, p_pack, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    /**
     * создание автоматических форм
     * @param meth исполняемый метод
     * @param p_pack
     * @param p_include_vars
     */
    public static void frm_auto(Varchar2 meth, ru.fentetec.platform.core.runtime.type.Boolean p_pack,
	    ru.fentetec.platform.core.runtime.type.Boolean p_include_vars) {

	Varchar2 method = meth;
	if (meth == null) {
	    method = new Varchar2();
	}

	ServiceHolder.INSTANCE.frm_auto(method, p_pack, p_include_vars);
    }

}
