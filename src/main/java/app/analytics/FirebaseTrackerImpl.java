/*
 * Sends events to an injected FirebaseAnalytics instance and errors to the Crashlytics singleton,
 * after a null check on each method's required argument.
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.internal.Intrinsics;

public final class FirebaseTrackerImpl implements FirebaseTracker {
    private final FirebaseAnalytics analytics;

    public FirebaseTrackerImpl(FirebaseAnalytics analytics) {
        Intrinsics.checkNotNullParameter(analytics, "firebaseAnalytics");
        this.analytics = analytics;
    }

    @Override // app.analytics.EventTracker
    public void trackError(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        // Looks up FirebaseCrashlytics.getInstance() on each call instead of using an injected
        // instance.
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    @Override // app.analytics.EventTracker
    public void trackEvent(String eventName, Bundle bundle) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        // The bundle is not checked and may be null, in which case the event is logged with no
        // parameters.
        this.analytics.logEvent(eventName, bundle);
    }
}
