package ru.fentetec.platform.business.runtime;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.DefaultNlsParameters;
import ru.fentetec.platform.core.runtime.service.NlsService;

public class NlsServiceImpl implements NlsService {

    @Override
    public String getNlsParameter(String name) {
        SessionContext session = OperationContext.isEstablished() ? SessionContext.get() : null;
        String v = session == null ? null : session.getNlsParameter(name);
        // A session value takes precedence. The default is used when there is no session or the
        // session has none.
        return v == null ? DefaultNlsParameters.getInstance().getParams(name) : v;
    }

}
