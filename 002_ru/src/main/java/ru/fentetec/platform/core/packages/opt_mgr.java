/*
 * Exposes four Boolean queries that take Varchar2 identifiers, plus one Boolean flag on
 * is_api_denied. Each query throws NotImplemented carrying the runtime class name, so callers get
 * an answer only from a subclass that overrides the method.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class opt_mgr extends CorePackage {

    private static final long serialVersionUID = -3238496265136799676L;

    public opt_mgr(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    public Boolean option_enabled(Varchar2 p_id) {
        // getClass() is used rather than opt_mgr.class, so a subclass that does not override this
        // method reports its own name in the exception.
        throw new NotImplemented(this.getClass().getName());
    }

    public Boolean is_object_local_ext(Varchar2 p_type, Varchar2 p_class, Varchar2 p_short_name) {
        throw new NotImplemented(this.getClass().getName());
    }

    public Boolean is_api_denied(Boolean p_flag, Varchar2 p_type, Varchar2 p_object_id) {
        throw new NotImplemented(this.getClass().getName());
    }

    public Boolean is_check_obj_access(Varchar2 p_type, Varchar2 p_class, Varchar2 p_short_name) {
        throw new NotImplemented(this.getClass().getName());
    }

}
