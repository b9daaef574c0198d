/*
 * When built with a non-null su, onChange writes that value into the "su" slot of the state array
 * being persisted and also onto the entity object, and it returns whether the state was changed.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.Arrays;
import java.util.List;

import ru.fentetec.platform.hibernate.SessionInterceptor;
import ru.fentetec.platform.hibernate.SpecialEntity;

/**
 * Описание: Аудит действий
 */
public class AuditTrailInterceptor implements SessionInterceptor {

    private static final String SU_COLUMN = "su";
    private Long su;

    public AuditTrailInterceptor(Long su) {
        this.su = su;
    }

    @Override
    public boolean onChange(Object entity, Object[] state, String[] propertyNames) {

        boolean res = false;

        // A null su turns the interceptor off: nothing is written and false is returned.
        if (su != null) {
            res = setValue(state, propertyNames, SU_COLUMN, su);
            // Once an su property is found, the entity must be a SpecialEntity or the cast fails.
            if (res) {
                ((SpecialEntity) entity).setSu(su);
            }
        }

        return res;
    }

    private boolean setValue(Object[] currentState, String[] propertyNames, String propertyToSet, Object value) {
        List<String> lst = Arrays.asList(propertyNames);
        // The lookup relies on state and propertyNames being parallel arrays, and only the first
        // match is set. For example, names [name, su] with su 7 turn state [a, 5] into [a, 7] and
        // return true.
        int index = lst.indexOf(propertyToSet);
        if (index >= 0) {
            currentState[index] = value;
            return true;
        }
        return false;
    }

}
