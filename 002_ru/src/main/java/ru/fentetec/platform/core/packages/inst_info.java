/*
 * Declares queries for owner names and the database version and release numbers. Each method
 * raises NotImplemented with getClass().getName(), so the exception carries a subclass's name when
 * that subclass does not override the method.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class inst_info extends CorePackage {
    private static final long serialVersionUID = 6021553821370495062L;

    public inst_info(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    public Varchar2 owner() {
        throw new NotImplemented(getClass().getName());
    }

    public Varchar2 gowner() {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Version and release are returned as the runtime Number type, not as Java primitives.
     */
    public ru.fentetec.platform.core.runtime.type.Number dbVersion() {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Номер релиза БД
     */
    public ru.fentetec.platform.core.runtime.type.Number dbRelease() {
        throw new NotImplemented(getClass().getName());
    }
}
