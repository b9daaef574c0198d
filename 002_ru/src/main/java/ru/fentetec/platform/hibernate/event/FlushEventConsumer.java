/*
 * Turns a flush event into one FlushEventDetails for each entity that is managed or being saved in
 * the session's persistence context, and hands each one to the given consumer. accept reads the
 * entries and decides whether query spaces are attached, then checkEmptyComponents filters the
 * entries by status and builds the details.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.hibernate.Session;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.spi.Status;
import org.hibernate.internal.SessionImpl;

import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.hibernate.impl.SessionWrapper;

public class FlushEventConsumer implements EventConsumer<FlushEventDetails> {

    @Override
    public void accept(AbstractEvent event, Consumer<FlushEventDetails> consumer) {
        // The session must be both a SessionImplementor and a SessionWrapper, or these casts fail.
        @SuppressWarnings("unchecked")
        Map.Entry<?, ?>[] list = ((SessionImplementor) event.getSession()).getPersistenceContext().reentrantSafeEntityEntries();
        Session sessionImpl = ((SessionWrapper) event.getSession()).unwrap(Session.class);

        // Query spaces are attached only on the auto-flush branch; a plain flush passes null, so
        // consumers must accept a null set.
        if (event instanceof AutoFlushEvent && !flushIsReallyNeeded((AutoFlushEvent) event, (SessionImpl) sessionImpl))
            checkEmptyComponents(list, ((AutoFlushEvent) event).getQuerySpaces(), consumer);
        else
            checkEmptyComponents(list, null, consumer);
    }

    private boolean flushIsReallyNeeded(AutoFlushEvent event, SessionImpl source) {
        throw new NotImplemented("flushIsReallyNeeded");
    }

    private void checkEmptyComponents(Map.Entry<?, ?>[] list, Set<?> querySpaces, Consumer<FlushEventDetails> detailsConsumer) {
        for (int i = 0, size = list.length; i < size; i++) {
            Map.Entry<?, ?> mapEntry = list[i];
            EntityEntry entry = (EntityEntry) mapEntry.getValue();
            Status status = entry.getStatus();
            // Entries in any other status yield no details, and isSaving is true only for SAVING.
            if ((status == Status.MANAGED || status == Status.SAVING)) {
                FlushEventDetails details = new FlushEventDetails(mapEntry.getKey(), querySpaces, status == Status.SAVING);
                detailsConsumer.accept(details);
            }
        }
    }

}
