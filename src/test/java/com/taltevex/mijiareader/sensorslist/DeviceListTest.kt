/*
 * Covers the device list screen: rows built from MJ_HT_V1 advertisements and from connected
 * sensors, their order and aliases, the search timeout with its retry and not-listed paths, the
 * return to onboarding when Bluetooth goes off, and the rating prompt shown at launch. Data
 * arrives through Host's fake scan callbacks and GATT connections. The timed cases advance the
 * main looper's clock instead of waiting in real time.
 */
package com.taltevex.mijiareader.sensorslist

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import app.settings.UserSettings
import com.taltevex.mijiareader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.Host
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The user_settings preferences; rate clears them before each launch, and the rating flag is
     * read back from them.
     */
    private val preferences = app.getSharedPreferences("user_settings", 0)

    @Before
    fun hostReady() = Host.ready()

    @Test
    fun mjHtV1AdvertisementsOfReadingAndBatteryEndInOneRow() {
        val activity = Host.launch()
        // Record type 0x100D with bytes EA 00 C8 01, which are little-endian 234 and 456; the row
        // must show them as 23.4 °C and 45.6 %.
        Host.deliver(Host.advertisement("A4:C1:38:00:00:01", "MJ_HT_V1", Host.mjht(0x100D, 0xEA, 0x00, 0xC8, 0x01)))
        // A battery record for the same address, which must merge into the existing row instead of
        // adding a second one.
        Host.deliver(Host.advertisement("A4:C1:38:00:00:01", "MJ_HT_V1", Host.mjht(0x100A, 87)))
        Host.await { Host.texts(activity).contains("87 %") }
        val texts = Host.texts(activity)
        assertEquals(1, texts.count { it == "MJ_HT_V1" })
        assertTrue(texts.containsAll(listOf("23.4 °C", "45.6 %")))
    }

    @Test
    fun aConnectedLywsd03mmcGivesARowFromItsNotificationAndBatteryRead() {
        Host.connectable("A4:C1:38:00:00:03", "LYWSD03MMC", mapOf(
            "ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6" to ByteArray(3),
            "00002a19-0000-1000-8000-00805f9b34fb" to byteArrayOf(91)))
        val activity = Host.launch()
        Host.readConnected(activity, "A4:C1:38:00:00:03", "LYWSD03MMC", "91 %")
        assertTrue(Host.texts(activity).containsAll(listOf("LYWSD03MMC", "23.4 °C", "56.0 %")))
    }

    @Test
    fun rowsAreSortedByAddressAndAStoredAliasReplacesTheName() {
        // Stored before launch, so the alias is already known when the first advertisement for
        // that address arrives.
        UserSettings(app).setAlias("A4:C1:38:00:00:01", "Kitchen")
        val activity = Host.launch()
        Host.deliver(Host.advertisement("A4:C1:38:00:00:02", "MJ_HT_V1", Host.mjht(0x100A, 50)))
        // Delivered after the ...:02 advertisement, yet its row, named Kitchen and showing 60 %,
        // must come first because rows follow address order.
        Host.deliver(Host.advertisement("A4:C1:38:00:00:01", "MJ_HT_V1", Host.mjht(0x100A, 60)))
        Host.await { Host.texts(activity).contains("Kitchen") && Host.texts(activity).contains("MJ_HT_V1") }
        val texts = Host.texts(activity)
        assertTrue(texts.indexOf("Kitchen") < texts.indexOf("MJ_HT_V1"))
        assertTrue(texts.indexOf("60 %") < texts.indexOf("50 %"))
    }

    @Test
    fun nothingFoundIn60sShowsTheFailedStateWithRetryAndNotListed() {
        val activity = Host.launch()
        val root = activity.window.decorView
        // Moves the main looper's clock 60 s ahead so the search timeout fires without a real
        // wait.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(60))
        assertTrue(Host.texts(activity).contains(app.getString(R.string.failed_to_find)))

        Host.click(root, app.getString(R.string.retry))
        // Retry must restart the search at once, since no looper idling happens before this check.
        assertTrue(Host.texts(activity).contains(app.getString(R.string.searching)))
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(60))
        Host.click(root, app.getString(R.string.not_listed))
        Host.await { Host.nav(activity).currentDestination?.id == R.id.supportedDevicesFragment }
        assertTrue(Host.texts(activity).any { it.contains("LYWSD03MMC") })
    }

    @Test
    fun switchingTheAdapterOffGoesBackToOnboarding() {
        val activity = Host.launch()
        Host.await { Host.nav(activity).currentDestination?.id == R.id.deviceListFragment }
        Host.setAdapterOn(false)
        // Sends the broadcast the system sends when the adapter turns off, after the shadow
        // adapter already reports it off.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        Host.await { Host.nav(activity).currentDestination?.id == R.id.permissionsFragment }
    }

    /** Clicks a button of the rating prompt; with onlyWeb, only the store's web page has a handler. */
    private fun rate(button: Int, onlyWeb: Boolean = false): Intent? {
        // Cleared on each call, so the prompt shows again and nothing from an earlier call carries
        // over.
        preferences.edit().clear().commit()
        if (onlyWeb) {
            // With checkActivities on, starting an intent that nothing resolves fails; only the
            // store's web URL gets a resolver below, so the market link and mail intents have
            // none.
            shadowOf(app).checkActivities(true)
            val web = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.playstore_web_url, app.packageName)))
            shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
            })
        }
        val activity = Host.launch()
        // The prompt is expected to be the latest dialog right after launch.
        Host.click(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(button))
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun agreeingToRateOpensTheStoreOrItsWebPage() {
        assertEquals("market://details?id=com.taltevex.mijiareader", rate(R.string.rate_app_confirm)!!.data.toString())
        // In the second call the market link cannot be resolved, so the app must fall back to the
        // web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.taltevex.mijiareader", rate(R.string.rate_app_confirm, onlyWeb = true)!!.data.toString())
        // The preferences were cleared at the start of the second call, so this flag was set on
        // the web fallback path.
        assertTrue(preferences.getBoolean("rating_done", false))
    }

    @Test
    fun sendingFeedbackOpensTheMailChooserOrShowsAToast() {
        val chooser = rate(R.string.rate_app_send_feedback)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Mijia Reader 1.0 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // With no mail handler nothing is started, and a toast says so instead.
        assertEquals(null, rate(R.string.rate_app_send_feedback, onlyWeb = true))
        assertEquals(app.getString(R.string.no_mail_app), ShadowToast.getTextOfLatestToast())
    }
}
