/*
 * Defines the logging contract the app calls. The one-argument logEvent goes through
 * AnalyticsTrackerDefaults, which clears the bundle and then calls the implementer's two-argument
 * logEvent.
 */
package app.analytics;

import android.os.Bundle;

public interface AnalyticsTracker {
    void logError(Throwable throwable);

    void logEvent(AnalyticsEvent event, Bundle bundle);

    default void logEvent(AnalyticsEvent event) {
        // Mask 2 is set, so the bundle argument here is discarded and null reaches logEvent(event,
        // bundle).
        AnalyticsTrackerDefaults.logEvent(this, event, null, 2, null);
    }

    final class AnalyticsTrackerDefaults {
        // Bit 2 of the mask marks the bundle argument as omitted
        public static void logEvent(AnalyticsTracker tracker, AnalyticsEvent event, Bundle bundle, int mask, Object handler) {
            // Any non-null handler throws instead of logging.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: logEvent");
            }
            if ((mask & 2) != 0) {
                bundle = null;
            }
            tracker.logEvent(event, bundle);
        }
    }
}
