package app.analytics;

/**
 * The EventTracker that sends to Firebase.
 */
public interface FirebaseTracker extends EventTracker {
}
