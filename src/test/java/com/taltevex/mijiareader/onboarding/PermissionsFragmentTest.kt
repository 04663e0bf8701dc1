/*
 * Checks the onboarding flow that launch opens when Bluetooth cannot be used yet: which
 * permissions are requested, how denials, a switched-off adapter and location are handled, and
 * where each path leads. No @Before resets Host here, so each test sets up the adapter, location
 * and permissions it needs before launching.
 */
package com.taltevex.mijiareader.onboarding

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import com.taltevex.mijiareader.R
import testing.Host

@RunWith(RobolectricTestRunner::class)
class PermissionsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun refusedBluetoothPermissionsShowASnackbarThatOpensTheAppSettings() {
        Host.setAdapterOn(true)
        val activity = Host.launch()
        // Launching with no granted permissions ends in a permission request; Robolectric keeps
        // the last one so the test can answer it.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())

        // Answers the request directly, denying both entries in the order they were requested.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        val root = activity.window.decorView
        Host.await { Host.find(root, app.getString(R.string.ble_scan_connect_permissions_alert_message)) != null }
        Host.click(root, app.getString(R.string.grant_permission_action))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app's own details page through its package URI.
        assertEquals("package:com.taltevex.mijiareader", settings.data.toString())
    }

    @Test
    fun aSwitchedOffAdapterIsAskedToBeEnabledAndThenTheListOpens() {
        Host.grantPermissions()
        val activity = Host.launch()
        // Permissions are granted but the adapter is left in its default state, so launch starts
        // the enable request for a result.
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)

        // The adapter is switched on before the OK result arrives, so any check made on that
        // result finds it on.
        Host.setAdapterOn(true)
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null)
        Host.await { Host.nav(activity).currentDestination?.id == R.id.deviceListFragment }
    }

    @Test
    fun belowApi31TheLocationPermissionAndTheGpsDialogComeFirst() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field shared by the whole test process, so it is faked to 30 here
        // and restored in finally even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            Host.setAdapterOn(true)
            Host.setLocationOn(false)
            val activity = Host.launch()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

            Host.grantPermissions()
            // Granting first keeps later permission checks consistent with the granted result
            // reported here.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(R.string.location_dialog_title), shadowOf(dialog).title)
            // Declining the location dialog leaves GPS off, and the location-disabled alert must
            // then appear.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            Host.await { Host.find(activity.window.decorView, app.getString(R.string.location_disabled_alert)) != null }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
