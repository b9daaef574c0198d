/*
 * Implementations build the session factories; the call takes and returns nothing.
 */
package ru.fentetec.platform.core.dao;

public interface SessionFactoryBuilder {

    /**
     * Построение SessionFactory'ёв.
     */
    void buildSessionFactory();

}
