/*
 * Offers drop_report_role in three arities. The shorter forms fill in defaults and chain into the
 * three-argument form, which throws NotImplemented named after the runtime class unless a subclass
 * overrides it.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class secadmin extends CorePackage {

    private static final long serialVersionUID = -6654039495289845217L;

    public secadmin(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    public void drop_report_role(Varchar2 p_name, Varchar2 p_role, Boolean p_grant_check) {
        throw new NotImplemented(this.getClass().getName());
    }

    public void drop_report_role(Varchar2 p_name, Varchar2 p_role) {
        // Leaving out the grant check defaults it to TRUE.
        drop_report_role(p_name, p_role, Boolean.TRUE);
    }

    public void drop_report_role(Varchar2 p_name) {
        // Leaving out the role passes a typed null Varchar2, and the two-argument form then adds
        // TRUE, so all three overloads end in the same call.
        drop_report_role(p_name, Null.toVarchar2());
    }

}
