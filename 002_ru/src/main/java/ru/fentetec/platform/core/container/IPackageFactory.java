/*
 * Contract for creating instances of a given Package subclass from its Class, with a deprecated
 * overload that lacks the AtomicBoolean argument; both may throw reflective instantiation
 * exceptions.
 */
package ru.fentetec.platform.core.container;

import java.util.concurrent.atomic.AtomicBoolean;

public interface IPackageFactory {
    <T extends ru.fentetec.platform.core.runtime.type.Package> T create(Class<T> packageClass, AtomicBoolean isLocal)
            throws InstantiationException, IllegalAccessException;

    /**
     * @deprecated необходимо использовать {@link #create(Class, AtomicBoolean)}
     */
    @Deprecated
    <T extends ru.fentetec.platform.core.runtime.type.Package> T create(Class<T> packageClass)
            throws InstantiationException, IllegalAccessException;
}
