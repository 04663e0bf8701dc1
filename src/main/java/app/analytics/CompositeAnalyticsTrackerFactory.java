/*
 * Dagger factory that builds a CompositeAnalyticsTracker from the FirebaseTracker its injected
 * Provider supplies.
 */
package app.analytics;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class CompositeAnalyticsTrackerFactory implements Factory<CompositeAnalyticsTracker> {
    private final Provider<FirebaseTracker> trackerProvider;

    public CompositeAnalyticsTrackerFactory(Provider<FirebaseTracker> provider) {
        this.trackerProvider = provider;
    }

    public static CompositeAnalyticsTrackerFactory create(Provider<FirebaseTracker> provider) {
        return new CompositeAnalyticsTrackerFactory(provider);
    }

    /**
     * Builds the tracker directly without a provider; the constructor rejects a null tracker.
     */
    public static CompositeAnalyticsTracker newInstance(FirebaseTracker tracker) {
        return new CompositeAnalyticsTracker(tracker);
    }

    /**
     * Reads the provider on every call and keeps no instance, so each get() returns a new
     * CompositeAnalyticsTracker.
     */
    @Override // javax.inject.Provider
    public CompositeAnalyticsTracker get() {
        return newInstance(this.trackerProvider.get());
    }
}
