/*
 * Counts rows for a metaclass; Instance loads implementations with ServiceLoader and passes them
 * to ServiceUtils with the class id.
 */
package ru.fentetec.platform.business.runtime.type;

import java.util.function.Predicate;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.runtime.type.Number;

public interface InstanceService extends Predicate<String> {
    /**
     * Instance passes a non-null class here and fills in ACTUAL and a cnt of 1 when callers omit
     * them.
     */
    Number count$(MetaClass cls, Number coll, Number cnt, ArchiveCondition archiveCondition);
}
