/*
 * Contract that tests an event against a predicate over values of type T derived from it.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.function.Predicate;

public interface EventPredicate<T> {

    boolean test(AbstractEvent event, Predicate<T> predicate);

}
