package app.persistence;

import java.io.Closeable;

import app.transport.TransportEvent;
import app.transport.TransportTarget;

/**
 * Being Closeable, every store must be closed by its owner, for example with try-with-resources.
 */
public interface EventStore extends Closeable {
    int deleteExpired();

    void deleteEvents(Iterable<PersistedEvent> events);

    Iterable<PersistedEvent> loadBatch(TransportTarget loadBatch);

    PersistedEvent persist(TransportTarget persist, TransportEvent event);

    /**
     * Takes the PersistedEvent objects returned by loadBatch or persist.
     */
    void markFailed(Iterable<PersistedEvent> markFailed);

    boolean hasPendingEvents(TransportTarget hasPendingEvents);

    long getLastEventTime(TransportTarget getLastEventTime);

    void setNextCallTime(TransportTarget transportContext, long id);

    Iterable<TransportTarget> getTransportNames();
}
