/*
 * Gets the analytics tracker from the running application's graph. It checks that an event name
 * reaches the log under the FirebaseAnalytics tag, and that a logged error reaches the
 * FirebaseCrashlytics tag as the very same Throwable.
 */
package app.analytics

import com.taltevex.mijiareader.MijiaReaderApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun eventsAndErrorsReachTheFirebaseStandIns() {
        val tracker = (RuntimeEnvironment.getApplication() as MijiaReaderApplication).appComponent().analyticsTracker()
        tracker.logEvent(AnalyticsEvent.EVENT_EDIT_DEVICE)
        // The event constant is expected to be logged as "edit_device_clicked".
        assertEquals(listOf("edit_device_clicked"), ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })

        val error = IllegalStateException("lost")
        tracker.logError(error)
        // Identity (===) is checked, not equality, so the error has to be passed through
        // unchanged.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").single().throwable === error)
    }
}
