package ru.fentetec.platform.business.runtime;

import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.DefaultNlsParameters;
import ru.fentetec.platform.core.runtime.service.NlsService;

public class NlsServiceImpl implements NlsService {

    @Override
    public String getNlsParameter(String name) {
        String v = SessionContext.get().getNlsParameter(name);
        // A session value takes precedence. The default is used only when the session has none.
        return v == null ? DefaultNlsParameters.getInstance().getParams(name) : v;
    }

}
