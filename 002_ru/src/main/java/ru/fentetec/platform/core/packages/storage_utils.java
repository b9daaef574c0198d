/*
 * Provides get$ accessors for a Boolean verbose flag and a Varchar2 pipe name. Both throw
 * NotImplemented named after the runtime class, so working values come only from a subclass that
 * overrides them.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class storage_utils extends CorePackage {

    private static final long serialVersionUID = 4474723525596421871L;

    public storage_utils(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    public Boolean get$verbose() {
        throw new NotImplemented(this.getClass().getName());
    }

    public Varchar2 get$pipe_name() {
        throw new NotImplemented(this.getClass().getName());
    }

}
