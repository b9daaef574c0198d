/*
 * Gives access to concurrency limits through a service implementation found with
 * ServiceUtils.lookup on first use. Both methods hand their arguments straight to that service and
 * return its Varchar2 answer.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
  Пакет поддержки разнообразных ограничений параллельности.
*/
public class lic_mgr extends ru.fentetec.platform.core.runtime.type.Package {

    public static interface Service {
	public Varchar2 get_limit(Varchar2 p_owner, Varchar2 p_id);

	public Varchar2 get_status(Varchar2 p_owner, Varchar2 p_id, ru.fentetec.platform.core.runtime.type.Boolean p_check);
    }

    private static class ServiceHolder {
	public final static Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    private static final long serialVersionUID = 7360130868953060360L;

    @Override
    public void initialize() {
    }

    /**
      Получение текущей установки ограничения.
*/
    public Varchar2 get_limit(Varchar2 p_owner, Varchar2 p_id) {
	// No null replacement happens here, so a null owner or id goes to the service as null.
	return ServiceHolder.INSTANCE.get_limit(p_owner, p_id);
    }

    /**
    Получение текущего состояния ограничения.
*/
    public Varchar2 get_status(Varchar2 p_owner, Varchar2 p_id, ru.fentetec.platform.core.runtime.type.Boolean p_check) {
	// p_check is passed through as given, including null.
	return ServiceHolder.INSTANCE.get_status(p_owner, p_id, p_check);
    }

}
