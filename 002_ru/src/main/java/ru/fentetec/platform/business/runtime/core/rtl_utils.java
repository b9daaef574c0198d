/*
 * Forwards check_option_jgs to a Service found through ServiceUtils.lookup. The nested
 * ServiceHolder defers that lookup until the first call, because the JVM initialises the holder
 * only when INSTANCE is first read.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public final class rtl_utils extends Package {

    private static final long serialVersionUID = -4192167309171868712L;

    public interface Service {
        void check_option_jgs(Varchar2 job_id);
    }

    private static class ServiceHolder {
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    public static void check_option_jgs(Varchar2 job_id) {
        ServiceHolder.INSTANCE.check_option_jgs(job_id);
    }

    @Override
    public void initialize() {

    }
}
