/*
 * Closeable storage contract whose operations are keyed by TransportTarget. Persisting a
 * TransportEvent returns a PersistedEvent, and deleting or marking failures takes batches of
 * PersistedEvent.
 */
package app.persistence;

import java.io.Closeable;

import app.transport.TransportEvent;
import app.transport.TransportTarget;

public interface EventStore extends Closeable {
    int deleteExpired();

    void deleteEvents(Iterable<PersistedEvent> events);

    Iterable<PersistedEvent> loadBatch(TransportTarget target);

    PersistedEvent persist(TransportTarget target, TransportEvent event);

    void markFailed(Iterable<PersistedEvent> events);

    boolean hasPendingEvents(TransportTarget target);

    long getLastEventTime(TransportTarget target);

    void setNextCallTime(TransportTarget target, long time);

    Iterable<TransportTarget> getTransportNames();
}
