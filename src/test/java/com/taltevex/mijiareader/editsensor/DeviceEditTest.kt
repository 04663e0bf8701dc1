/*
 * Drives the sensor edit screen on Robolectric, reaching it either by clicking a list row that
 * Host has fed through a scan or a connection, or by navigating with a parcelled sensor. Renames
 * go through the rename helper and are checked on the list. Time syncs are checked through the
 * progress view, the latest toast and the bytes that Host's fake GATT records as written. Each
 * test starts from Host.ready, so connections from earlier tests are forgotten.
 */
package com.taltevex.mijiareader.editsensor

import android.bluetooth.BluetoothGatt
import android.os.Bundle
import android.view.View
import android.widget.EditText
import app.device.BleDevice
import app.device.DeviceType
import com.taltevex.mijiareader.MainActivity
import com.taltevex.mijiareader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.Host
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class DeviceEditTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An MJ_HT_V1 advertisement whose 0x100A record carries 80, the record kind the list shows as
     * a battery percentage; delivering it again re-announces the same address.
     */
    private val mjht = Host.advertisement("A4:C1:38:00:00:01", "MJ_HT_V1", Host.mjht(0x100A, 80))

    @Before
    fun hostReady() = Host.ready()

    /**
     * Clicks the row that shows from, checks that the name field starts with that text, replaces
     * it and saves, and returns only once navigation is back on the list; callers must pass the
     * name the list currently shows.
     */
    private fun rename(activity: MainActivity, from: String, to: String) {
        Host.click(activity.window.decorView, from)
        Host.await { Host.nav(activity).currentDestination?.id == R.id.deviceEditFragment }
        val name = activity.findViewById<EditText>(R.id.deviceName)
        assertEquals(from, name.text.toString())
        name.setText(to)
        Host.click(activity.window.decorView, app.getString(R.string.save))
        Host.await { Host.nav(activity).currentDestination?.id == R.id.deviceListFragment }
    }

    @Test
    fun aNewNameIsListedAndABlankNameBringsBackTheSensorsOwn() {
        val activity = Host.launch()
        Host.deliver(mjht)
        Host.await { Host.texts(activity).contains("MJ_HT_V1") }
        rename(activity, "MJ_HT_V1", "Kitchen")
        Host.await { Host.texts(activity).contains("Kitchen") }

        // A single space is saved as the name; the test then expects the advertised name MJ_HT_V1
        // back once the sensor advertises again.
        rename(activity, "Kitchen", " ")
        Host.deliver(mjht)
        Host.await { Host.texts(activity).contains("MJ_HT_V1") }
    }

    @Test
    fun syncingALywsd02WritesTheTimeAndOffsetThenShowsSuccess() {
        Host.connectable("E7:2E:00:00:00:02", "LYWSD02", mapOf(
            "ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6" to ByteArray(3),
            "ebe0ccc4-7a0a-4b0c-8a1a-6ff2997da3a6" to byteArrayOf(77),
            "ebe0ccb7-7a0a-4b0c-8a1a-6ff2997da3a6" to ByteArray(5)))
        val activity = Host.launch()
        // Advertising and notifying until the row shows 77 % confirms that the connection to this
        // address is set up before the row is clicked.
        Host.readConnected(activity, "E7:2E:00:00:00:02", "LYWSD02", "77 %")
        Host.click(activity.window.decorView, "LYWSD02")
        Host.await { Host.nav(activity).currentDestination?.id == R.id.deviceEditFragment }
        Host.click(activity.window.decorView, app.getString(R.string.sync_time))
        // Checked right after the click, before any looper idling, so the progress container must
        // be visible as soon as the sync starts.
        val progress = activity.findViewById<View>(R.id.timeSyncProgressContainer)
        assertEquals(View.VISIBLE, progress.visibility)

        Host.await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.time_sync_success) }
        assertEquals(View.GONE, progress.visibility)
        val written = shadowOf(Host.gatt("E7:2E:00:00:00:02")).latestWrittenBytes
        assertEquals(5, written.size)
        // The first four written bytes, read as a little-endian Unix time in seconds, must be
        // within a minute of the clock.
        val seconds = ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN).int
        assertTrue(abs(System.currentTimeMillis() / 1000 - seconds) < 60)
        // The fifth byte is the zone offset in whole hours: for a zone 5 h 30 min ahead, 19800000
        // ms / 3600000 gives 5.
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000, written[4].toInt())
    }

    @Test
    fun aSyncStartedWhileTheSensorIsConnectedTriesOnceWhenItRefusesTheWrite() {
        val mac = "E7:2E:00:00:00:03"
        // Every write on this sensor's connections is answered with GATT_WRITE_NOT_PERMITTED.
        Host.connectable(mac, "LYWSD02", mapOf(
            "ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6" to ByteArray(3),
            "ebe0ccc4-7a0a-4b0c-8a1a-6ff2997da3a6" to byteArrayOf(77),
            "ebe0ccb7-7a0a-4b0c-8a1a-6ff2997da3a6" to ByteArray(5)), BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
        val activity = Host.launch()
        Host.deliver(Host.advertisement(mac, "LYWSD02", ByteArray(5)))
        // Waiting for the connection made after the advertisement fixes the count at one before
        // the sync starts.
        Host.await { Host.gatt(mac) != null }
        val sensor = BleDevice(0, mac, "LYWSD02", 0, 0f, 0f, 0, 0, "", DeviceType.V3)
        // Opens the edit screen directly, with the sensor under the ble_device key, instead of
        // through a list row.
        Host.nav(activity).navigate(R.id.action_deviceListFragment_to_deviceEditFragment, Bundle().apply { putParcelable("ble_device", sensor) })
        Host.await { Host.nav(activity).currentDestination?.id == R.id.deviceEditFragment }
        Host.click(activity.window.decorView, app.getString(R.string.sync_time))

        Host.await {
            // Notifies on each poll; notify does nothing until the latest connection exists and
            // has its services.
            Host.notify(mac, "ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6", byteArrayOf(0x24, 0x09, 56))
            ShadowToast.getTextOfLatestToast() == app.getString(R.string.time_sync_failed_to_write_data_error)
        }
        // Keeps the looper running 1.5 s past the failure toast, so any later connection to this
        // address is counted too.
        val end = System.currentTimeMillis() + 1500
        Host.await { System.currentTimeMillis() > end }
        // Two connections in all: the one opened after the advertisement and the one for the sync.
        assertEquals(2, Host.gatts.count { it.device.address == mac })
    }

    @Test
    fun syncingASensorThatWasNotSeenFailsAsNotAvailable() {
        val activity = Host.launch()
        Host.await { Host.nav(activity).currentDestination?.id == R.id.deviceListFragment }
        // This address is never advertised or connected in this test.
        val unseen = BleDevice(0, "E7:2E:00:00:00:09", "LYWSD02", 0, 0f, 0f, 0, 0, "", DeviceType.V3)
        Host.nav(activity).navigate(R.id.action_deviceListFragment_to_deviceEditFragment, Bundle().apply { putParcelable("ble_device", unseen) })
        Host.await { Host.nav(activity).currentDestination?.id == R.id.deviceEditFragment }
        Host.click(activity.window.decorView, app.getString(R.string.sync_time))
        Host.await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.time_sync_device_not_available_error) }
    }
}
