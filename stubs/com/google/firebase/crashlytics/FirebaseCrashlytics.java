// Stand-in for Firebase Crashlytics, which no registry here serves: it writes each recorded
// exception to the Android log under the tag FirebaseCrashlytics instead of sending it.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "Non-fatal exception", throwable);
    }
}
