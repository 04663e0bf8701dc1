/*
 * An empty final class whose only member is an empty nested class.
 */
package app.scheduling;

public final class JobRequest {
    public static final class Extras {
    }
}
