/*
 * Sends each error or event to a list of EventTrackers and turns an AnalyticsEvent into its string
 * name on the way. The list is built once in the constructor from a single FirebaseTracker.
 */
package app.analytics;

import android.os.Bundle;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CompositeAnalyticsTracker implements AnalyticsTracker {
    /**
     * Fixed at construction with exactly one element, so each loop below makes one call.
     */
    private final List<EventTracker> trackers;

    public CompositeAnalyticsTracker(FirebaseTracker tracker) {
        Intrinsics.checkNotNullParameter(tracker, "firebaseTracker");
        this.trackers = CollectionsKt.listOf(tracker);
    }

    @Override // app.analytics.AnalyticsTracker
    public void logError(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        for (EventTracker eventTracker : this.trackers) {
            eventTracker.trackError(throwable);
        }
    }

    @Override // app.analytics.AnalyticsTracker
    public void logEvent(AnalyticsEvent event, Bundle bundle) {
        Intrinsics.checkNotNullParameter(event, "event");
        for (EventTracker eventTracker : this.trackers) {
            // The bundle may be null, for example when it comes from the one-argument logEvent,
            // and is forwarded unchanged.
            eventTracker.trackEvent(event.getEventName(), bundle);
        }
    }
}
