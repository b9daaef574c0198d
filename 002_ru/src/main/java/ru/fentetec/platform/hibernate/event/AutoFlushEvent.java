/*
 * Flush event raised automatically, which carries the set of query spaces involved as well as the
 * session and the consumer of per-entity flush details.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.Set;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: Событие автоматического сброса
 */
public class AutoFlushEvent extends FlushEvent {

    private Set<?> querySpaces;

    public AutoFlushEvent(Session source, EventConsumer<FlushEventDetails> eventConsumer, Set<?> querySpaces) {
        super(source, eventConsumer);
        this.querySpaces = querySpaces;
    }

    public Set<?> getQuerySpaces() {
        return querySpaces;
    }
}
