/*
 * Static facade for a single operation: process forwards its Varchar2 id to a Service
 * implementation resolved lazily through ServiceUtils.lookup on first use of ServiceHolder. It
 * returns the service's Number result unchanged.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class rc$comm extends ru.fentetec.platform.core.runtime.type.Package {
	
	private static final long serialVersionUID = 5597469495706481502L;

	public interface Service {
		
		public ru.fentetec.platform.core.runtime.type.Number process(Varchar2 p_agr_id);
	}

	private static class ServiceHolder {
		/**
		 * Resolved once, on the first call to process.
		 */
		final static Service INSTANCE = ServiceUtils.lookup(Service.class);
	}

	public static ru.fentetec.platform.core.runtime.type.Number process(Varchar2 p_agr_id) {
		return ServiceHolder.INSTANCE.process(p_agr_id);
	}
    /**
     * Implement this method for package initialization
     */
	@Override
	public void initialize() {
		// Implement this method for package initialization
	}
}
