/*
 * Declares three queries that return collections of ORM items for stored objects: value history,
 * state history and back-references. They are keyed by metamodel classes; only the value-history
 * query takes both a class code and an object id.
 */
package ru.fentetec.platform.business.runtime;

import java.util.Collection;

import ru.fentetec.platform.core.container.orm.Backreference;
import ru.fentetec.platform.core.container.orm.StateHistoryItem;
import ru.fentetec.platform.core.container.orm.ValueHistoryItem;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;

public interface IObjectService {
    Collection<ValueHistoryItem> getObjectValueHistory(String classCode, MetaClass clazz, String objectId);

    Collection<StateHistoryItem> getObjectStateHistory(String classCode, MetaClass clazz);

    Collection<Backreference> getObjectBackreferences(String objectId, MetaClass reference, MetaClass clazz);
}
