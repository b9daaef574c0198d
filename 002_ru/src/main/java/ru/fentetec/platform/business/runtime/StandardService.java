/*
 * Declares the business-level standard service and a forwarding implementation of the core
 * interface. StandardServiceImpl passes each call unchanged to a proxy obtained from ServiceUtils
 * for this interface, so behaviour is whatever the looked-up implementation provides. The
 * interface's default sys_context routes to Context and picks the two- or three-argument form by
 * whether a length is given.
 */
package ru.fentetec.platform.business.runtime;

import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.NClob;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface StandardService extends ru.fentetec.platform.core.runtime.service.StandardService {

    class StandardServiceImpl implements ru.fentetec.platform.core.runtime.service.StandardService {

        /**
         * Resolved once when the nested class is initialized and shared by all its instances.
         */
        private static final StandardService PROXY = ServiceUtils.lookup(StandardService.class);

        @Override
        public Varchar2 dbtimezone() {
            return PROXY.dbtimezone();
        }

        @Override
        public Varchar2 sessiontimezone() {
            return PROXY.sessiontimezone();
        }

        @Override
        public Varchar2 tz_offset(Varchar2 time_zone) {
            return PROXY.tz_offset(time_zone);
        }

        @Override
        public Date to_timestamp_tz(Varchar2 left, Varchar2 format) {
            return PROXY.to_timestamp_tz(left, format);
        }

        @Override
        public Raw sys_guid() {
            return PROXY.sys_guid();
        }

        @Override
        public Blob empty_blob() {
            return PROXY.empty_blob();
        }

        @Override
        public Clob empty_clob() {
            return PROXY.empty_clob();
        }

        @Override
        public NClob empty_nclob() {
            return PROXY.empty_nclob();
        }

        @Override
        public Varchar2 sqlerrm(ru.fentetec.platform.core.runtime.type.Number error_code) {
            return PROXY.sqlerrm(error_code);
        }

        @Override
        public Varchar2 sys_context(Varchar2 namespace, Varchar2 parameter,
                ru.fentetec.platform.core.runtime.type.Number length) {
            // If the proxy does not override sys_context, this call reaches the default method
            // below.
            return PROXY.sys_context(namespace, parameter, length);
        }
    }

    @Override
    default Varchar2 sys_context(Varchar2 namespace, Varchar2 parameter,
            ru.fentetec.platform.core.runtime.type.Number length) {
        // A null length selects the two-argument Context call, so sys_context(namespace,
        // parameter, null) behaves like a call that gives no length.
        if (length == null) {
            return Context.sys_context(namespace, parameter);
        } else {
            return Context.sys_context(namespace, parameter, length);
        }
    }
}
