package ru.fentetec.platform.hibernate;

/**
 * Перехватчик изменений сущностей сессии
 */
public interface SessionInterceptor {

    /**
     * Receives the entity with parallel arrays of current values and property names, where index i
     * of one matches index i of the other.
     */
    boolean onChange(Object entity, Object[] currentState, String[] propertyNames);
}
