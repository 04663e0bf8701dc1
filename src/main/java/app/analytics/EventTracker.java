/*
 * Receives errors and string-named events that CompositeAnalyticsTracker fans out to it.
 */
package app.analytics;

import android.os.Bundle;

public interface EventTracker {
    void trackError(Throwable throwable);

    void trackEvent(String event, Bundle bundle);
}
