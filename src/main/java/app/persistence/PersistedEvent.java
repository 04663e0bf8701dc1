/*
 * An empty final class with no fields, methods or state.
 */
package app.persistence;

public final class PersistedEvent {
}
