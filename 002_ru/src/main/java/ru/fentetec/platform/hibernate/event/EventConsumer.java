/*
 * Callback contract that derives values of type T from an event and passes them to a consumer.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.function.Consumer;

public interface EventConsumer<T> {

    void accept(AbstractEvent event, Consumer<T> consumer);

}
