/*
 * An empty final class with no fields, methods or state.
 */
package app.transport;

public final class TransportEvent {
}
