/*
 * Declares the utils package, whose operations sit in the nested Interface: hash_value, which
 * takes a Varchar2 and two Number bounds, and get_time, which takes no arguments.
 * CorePackage.utils() returns this Interface from the provider.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class utils extends CorePackage {

    private static final long serialVersionUID = -2019986852315774287L;

    public utils(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    public interface Interface {

        Number hash_value(Varchar2 p_value, Number p_min, Number p_max);

        Number get_time();

    }

}
