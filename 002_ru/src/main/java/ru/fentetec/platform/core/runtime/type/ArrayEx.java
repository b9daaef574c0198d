/*
 * Fixes Array keys to Number and adds init from values, extend, trim and limit.
 */
package ru.fentetec.platform.core.runtime.type;

public interface ArrayEx<E, A> extends Array<Number, E, A> {

    A init(E... args);

    void extend();

    void extend(Number amount);

    void extend(Number amount, Number index);

    void trim();

    void trim(Number amount);

    Number limit();
}
