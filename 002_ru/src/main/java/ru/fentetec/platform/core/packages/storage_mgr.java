package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Storage manager: names of the tables and views that store the classes. The runtime supplies
 * the implementation; here every method throws NotImplemented carrying the class name, like the
 * other core packages.
 */
public class storage_mgr extends CorePackage {

    private static final long serialVersionUID = 2093364458233960313L;

    public storage_mgr(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    /**
     * Whether the storage uses the session context (package variable use_context).
     */
    public Boolean get$use_context() {
        // Throws code -3001 on every call, so callers cannot read use_context from this class.
        throw new NotImplemented(this.getClass().getName());
    }

    /**
     * Name of the column-to-object view of the class; p_part "1" asks for the partition view.
     */
    public Varchar2 view_col2obj_name(Varchar2 p_class_id, Varchar2 p_part) {
        // Throws for any p_class_id and p_part, including null. No view name is ever built here.
        throw new NotImplemented(this.getClass().getName());
    }

    /**
     * Class stored in the table tableName.
     */
    public Varchar2 table2class(Varchar2 tableName) {
        // Throws for every table name. The text is getClass().getName() followed by ":
        // нереализованная функция".
        throw new NotImplemented(this.getClass().getName());
    }

}
