/*
 * Static entry point that forwards prepare_res_sequences to a Service implementation. The nested
 * holder delays the ServiceUtils lookup until the first call, and the same instance is reused
 * afterwards.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public final class num_mgr extends Package {

	private static final long serialVersionUID = 7402206932447583128L;

	public interface Service {
		void prepare_res_sequences();
	}

	private static class ServiceHolder  {
		static final Service INSTANCE = ServiceUtils.lookup(Service.class);
	}

	public static void prepare_res_sequences() {
		ServiceHolder.INSTANCE.prepare_res_sequences();
	}

	@Override
	public void initialize() {
		//do nothing
	}

}
