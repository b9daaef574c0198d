/*
 * Declares a key/value context setter. set_context raises NotImplemented with the runtime class
 * name, so this class stores no value.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class executor extends CorePackage {
    private static final long serialVersionUID = -6162742687155361365L;

    public executor(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    /**
     * Устанавливает значение контекста по ключу.
     */
    public void set_context(Varchar2 key, Varchar2 value) {
        throw new NotImplemented(getClass().getName());
    }
}
