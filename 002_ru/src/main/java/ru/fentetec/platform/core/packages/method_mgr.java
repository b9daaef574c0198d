package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Method manager. The runtime supplies the implementation; here every method throws
 * NotImplemented carrying the class name, like the other core packages.
 */
public class method_mgr extends CorePackage {

    private static final long serialVersionUID = -5226370985342177101L;

    public method_mgr(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    /**
     * Name of the interface package of the method method_id_.
     */
    public Varchar2 interface_package_name(Varchar2 method_id_) {
        // Every call throws, whatever the argument, including null. The text uses the runtime
        // class name, so a subclass reports its own name.
        throw new NotImplemented(this.getClass().getName());
    }

}
