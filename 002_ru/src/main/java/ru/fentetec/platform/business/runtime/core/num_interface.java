/*
 * Forwards get_num_sequence to a single Service implementation found through ServiceUtils.lookup.
 * The nested holder delays that lookup until the first call, and the result is shared from then
 * on; initialize does nothing.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class num_interface extends Package {

	private static final long serialVersionUID = 9024384163179755639L;

	public interface Service {
		Varchar2 get_num_sequence(Varchar2 p_id);
	}

	private static class ServiceHolder  {
		static final Service INSTANCE = ServiceUtils.lookup(Service.class);
	}

	public final Varchar2 get_num_sequence(Varchar2 p_id) {
		return ServiceHolder.INSTANCE.get_num_sequence(p_id);
	}

	@Override
	public void initialize() {
		//do nothing
	}

}
