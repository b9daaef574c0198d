/*
 * Flush-entity listener that still runs the default interception step for its effects but throws
 * away its result, so the rest of the default listener always sees that no interception happened.
 */
package ru.fentetec.platform.hibernate.event;

import org.hibernate.event.internal.DefaultFlushEntityEventListener;
import org.hibernate.event.spi.FlushEntityEvent;

/**
 * Собственный Listener сброса сущности
 */
public class CustomFlushEntityEventListener extends DefaultFlushEntityEventListener {

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean handleInterception(FlushEntityEvent event) {
        super.handleInterception(event);
        return false;
    }
}
