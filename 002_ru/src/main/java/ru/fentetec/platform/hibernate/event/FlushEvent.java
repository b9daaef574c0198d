/*
 * Event requesting a flush of the session; it carries the EventConsumer that turns the session's
 * entities into FlushEventDetails for a handler.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: Событие запроса сброса
 */
public class FlushEvent extends AbstractEvent {

    private final EventConsumer<FlushEventDetails> eventConsumer;

    public FlushEvent(Session source, EventConsumer<FlushEventDetails> eventConsumer) {
        super(source);
        this.eventConsumer = eventConsumer;
    }

    public EventConsumer<FlushEventDetails> getEventConsumer() {
        return this.eventConsumer;
    }
}
