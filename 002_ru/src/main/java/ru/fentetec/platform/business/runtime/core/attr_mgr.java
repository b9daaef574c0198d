/*
 * Static entry points for deleting a class attribute that forward every call to a Service
 * implementation found with ServiceUtils.lookup. The shorter overloads pass Null booleans for the
 * omitted wclear and p_compile flags.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public final class attr_mgr extends ru.fentetec.platform.core.runtime.type.Package {
	private static final long serialVersionUID = -2386721969695610272L;

	public interface Service {
		void del_class_attr(Varchar2 p_class_id, Varchar2 p_attr_id, ru.fentetec.platform.core.runtime.type.Boolean wclear, ru.fentetec.platform.core.runtime.type.Boolean p_compile);
	}

	/**
	 * The lookup runs when the holder class is first initialized, on the first del_class_attr
	 * call, not when attr_mgr loads.
	 */
	private static class ServiceHolder {
		static final Service INSTANCE = ServiceUtils.lookup(Service.class);
	}

	public static void del_class_attr(Varchar2 p_class_id, Varchar2 p_attr_id) {
		// Both optional flags are passed as Null booleans.
		ServiceHolder.INSTANCE.del_class_attr(p_class_id, p_attr_id, Null.toBoolean(), Null.toBoolean());
	}

	public static void del_class_attr(Varchar2 p_class_id, Varchar2 p_attr_id, ru.fentetec.platform.core.runtime.type.Boolean wclear) {
		// Only p_compile is passed as a Null boolean.
		ServiceHolder.INSTANCE.del_class_attr(p_class_id, p_attr_id, wclear, Null.toBoolean());
	}

	public static void del_class_attr(Varchar2 p_class_id, Varchar2 p_attr_id, ru.fentetec.platform.core.runtime.type.Boolean wclear, ru.fentetec.platform.core.runtime.type.Boolean p_compile) {
		ServiceHolder.INSTANCE.del_class_attr(p_class_id, p_attr_id, wclear, p_compile);
	}

	@Override
	public void initialize() {}
}
