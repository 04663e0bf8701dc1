/*
 * Dagger factory that builds a FirebaseTrackerImpl around the FirebaseAnalytics instance its
 * Provider yields.
 */
package app.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class FirebaseTrackerImplFactory implements Factory<FirebaseTrackerImpl> {
    private final Provider<FirebaseAnalytics> analyticsProvider;

    public FirebaseTrackerImplFactory(Provider<FirebaseAnalytics> provider) {
        this.analyticsProvider = provider;
    }

    public static FirebaseTrackerImplFactory create(Provider<FirebaseAnalytics> provider) {
        return new FirebaseTrackerImplFactory(provider);
    }

    /**
     * Builds the tracker directly; the constructor rejects a null analytics argument.
     */
    public static FirebaseTrackerImpl newInstance(FirebaseAnalytics analytics) {
        return new FirebaseTrackerImpl(analytics);
    }

    @Override // javax.inject.Provider
    public FirebaseTrackerImpl get() {
        // Fetches from the provider and constructs a new tracker on each call; whether the
        // FirebaseAnalytics instance is shared depends on the provider.
        return newInstance(this.analyticsProvider.get());
    }
}
