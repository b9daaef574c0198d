/*
 * Implements the missing-entity callback by passing the entity name and id straight to
 * BaseObject.throwObjectNotFound, and does nothing else.
 */
package ru.fentetec.platform.business.runtime.hibernate;

import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.hibernate.proxy.EntityNotFoundDelegate;

public class EntityNotFoundDelegateImpl implements EntityNotFoundDelegate {

    @Override
    public void handleEntityNotFound(String entityName, Object id) {
        BaseObject.throwObjectNotFound(entityName, id);
    }
}
