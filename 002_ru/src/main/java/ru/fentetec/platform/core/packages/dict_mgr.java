package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Dictionary manager: metadata options as seen by the dictionary packages.
 */
public class dict_mgr extends CorePackage {

    private static final long serialVersionUID = 4455210716032380981L;

    /**
     * The provider goes to CorePackage, which is where opt_mgr() is resolved.
     */
    public dict_mgr(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    /**
     * Whether the option p_option is enabled; the answer comes from opt_mgr, without caching.
     */
    public Boolean option_enabled(Varchar2 p_option) {
        // The result of opt_mgr is returned unchanged, including a null. No check or conversion
        // happens here.
        return opt_mgr().option_enabled(p_option);
    }

}
