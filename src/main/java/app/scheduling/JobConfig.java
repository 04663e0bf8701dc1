/*
 * An empty final class with no fields, methods or state.
 */
package app.scheduling;

public final class JobConfig {
}
