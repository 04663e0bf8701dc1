/*
 * Walks the user through what Bluetooth scanning needs, one requirement at a time, then moves on
 * to the device list. Each resume, granted permission or accepted Bluetooth-enable request calls
 * advanceOnboarding. That method handles the first unmet need in a fixed order: fine location and
 * GPS below API 31, then BLUETOOTH_SCAN/CONNECT from API 31, then an enabled adapter. A denied
 * permission sets permissionRequestDenied, which stops onResume from asking again and leaves a
 * snackbar that opens app settings. The managers are injected in onAttach, before any check reads
 * them.
 */
package com.taltevex.mijiareader.onboarding

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat.checkSelfPermission
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.taltevex.mijiareader.MijiaReaderApplication
import com.taltevex.mijiareader.R
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import android.view.View
import app.util.navigateSafely
import app.util.nullToFalse

class PermissionsFragment : Fragment(R.layout.fragment_permissions) {

    @Inject
    lateinit var locationManager: LocationManager

    @Inject
    lateinit var bluetoothManager: BluetoothManager

    /**
     * Lazy, so bluetoothManager is read only after onAttach has injected it. The adapter can be
     * null, and isBluetoothEnabled then reports false.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        bluetoothManager.adapter
    }

    private var locationDialog: AlertDialog? = null
    private var snackbar: Snackbar? = null
    /**
     * Stays true after a denied permission result, so the resume that follows the system dialog
     * does not re-issue the same request. Only a later grant or opening app settings clears it.
     */
    private var permissionRequestDenied = false

    /**
     * The order decides which prompt appears. For example, on API 30 with location granted but GPS
     * off, the GPS dialog shows and Bluetooth is not checked yet. On API 31 and later the first
     * two branches are always false.
     */
    private fun advanceOnboarding() {
        when {
            hasMissingLocationPermission() -> requestLocationPermission()
            isBelowApi31() && !isGpsEnabled() -> showLocationDialog()
            hasMissingBluetoothPermissions() -> requestBluetoothPermissions()
            !isBluetoothEnabled() -> requestBluetoothEnable()
            else -> {
                // Dismiss the GPS dialog before leaving so it does not remain over the next screen.
                locationDialog?.dismiss()
                findNavController().navigateSafely(
                    R.id.action_permissionsFragment_to_deviceListFragment
                )
            }
        }
    }

    /**
     * The answer comes back in onActivityResult. A refusal does not advance from there, but the
     * resume that follows calls advanceOnboarding and asks again.
     */
    private fun requestBluetoothEnable() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH)
    }

    private fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter?.isEnabled == true
    }

    private fun isGpsEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Decides which permission set applies: location below Android 12 (S), Bluetooth scan/connect
     * from S on.
     */
    private fun isBelowApi31(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    /**
     * Clears the denial flag so that onResume restarts the checks when the user comes back from
     * the settings screen.
     */
    private fun openAppPermissions() {
        permissionRequestDenied = false
        try {
            Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", requireContext().packageName, null)
            }.also { intent -> startActivity(intent) }
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                R.string.failed_to_open_app_settings_toast,
                Toast.LENGTH_LONG
            ).show()
            // If settings cannot be opened, the checks are retried after
            // PERMISSIONS_DENIED_TOAST_DLY ms. The view?. call does nothing once the view is gone.
            view?.postDelayed({ advanceOnboarding() }, PERMISSIONS_DENIED_TOAST_DLY)
        }
    }

    private fun openLocationSettings() {
        // A dialog or snackbar click can arrive after the fragment is detached, so this skips
        // startActivity in that case.
        if (!isAdded) return
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
            startActivity(this)
        }
    }

    private fun requestBluetoothPermissions() {
        requestPermissions(
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ),
            REQUEST_BLE_PERMISSIONS
        )
    }


    private fun requestLocationPermission() {
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
    }

    /**
     * Always false below API 31. From API 31 it is true if either permission is missing.
     */
    private fun hasMissingBluetoothPermissions(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (
                checkSelfPermission(
                    requireContext(),
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PERMISSION_GRANTED
                        || checkSelfPermission(
                    requireContext(),
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PERMISSION_GRANTED
                )
    }

    /**
     * Only required below API 31, matching the GPS check in advanceOnboarding.
     */
    private fun hasMissingLocationPermission(): Boolean {
        return isBelowApi31() && checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PERMISSION_GRANTED
    }

    private fun showLocationDialog() {
        // Dismiss any earlier dialog so repeated resumes do not stack copies.
        locationDialog?.dismiss()

        // Not cancelable, so the user must choose. Choosing "turn on" opens location settings, and
        // the return resume re-checks GPS. Choosing the other button leaves an indefinite snackbar
        // with the same action.
        locationDialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.location_dialog_title))
            .setMessage(getString(R.string.location_dialog_message))
            .setPositiveButton(getString(R.string.location_dialog_positive_button)) { _, _ ->
                openLocationSettings()
            }
            .setNegativeButton(getString(R.string.location_dialog_negative_button)) { di, _ ->
                di?.cancel()
                showSnackbar(R.string.location_disabled_alert, Action(
                    onClick = { openLocationSettings() },
                    actionTitle = R.string.location_turn_on_action
                ))
            }
            .setCancelable(false)
            .create()

        locationDialog?.show()
    }

    private fun showSnackbar(
        @StringRes messageResId: Int,
        action: Action,
    ) {
        // At most one snackbar at a time: while one is shown, a new message is dropped, even a
        // different one.
        if (snackbar?.isShown.nullToFalse()) return
        if (isAdded) {
            snackbar = Snackbar.make(
                requireView().findViewById<View>(R.id.permissionsLayout),
                messageResId,
                Snackbar.LENGTH_INDEFINITE
            ).setAction(action.actionTitle) { action.onClick() }
            snackbar?.show()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val activity = requireActivity()
        val application = activity.application
        val component = (application as MijiaReaderApplication).appComponent()

        val fragmentComponent = component
            .permissionsComponentFactory()
            .create()
        fragmentComponent.inject(this)
    }

    private fun startRotateAnimation() {
        val rotate = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate)
        requireView().findViewById<View>(R.id.logo).startAnimation(rotate)
    }

    override fun onResume() {
        super.onResume()
        if (!permissionRequestDenied) {
            advanceOnboarding()
        }
    }

    override fun onStart() {
        super.onStart()
        startRotateAnimation()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<View>(R.id.logo).clearAnimation()
    }

    /**
     * A grant re-runs advanceOnboarding, which re-checks everything. Only grantResults[0] is read,
     * and an empty array (an interrupted request) counts as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        var rationaleMessageRes: Int? = null
        when (requestCode) {
            REQUEST_LOCATION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                    permissionRequestDenied = false
                    advanceOnboarding()
                } else {
                    permissionRequestDenied = true
                    rationaleMessageRes = R.string.location_permissions_alert_message
                }
            }
            REQUEST_BLE_PERMISSIONS -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                    permissionRequestDenied = false
                    advanceOnboarding()
                } else {
                    permissionRequestDenied = true
                    rationaleMessageRes = R.string.ble_scan_connect_permissions_alert_message
                }
            }
        }
        // Unknown request codes leave this null, so no snackbar is shown.
        if (rationaleMessageRes != null) {
            showSnackbar(rationaleMessageRes, Action(
                onClick = ::openAppPermissions,
                actionTitle = R.string.grant_permission_action
            ))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                advanceOnboarding()
            }
        }
    }

    /**
     * Dismissed here so the GPS dialog does not outlive the fragment's view.
     */
    override fun onDestroyView() {
        locationDialog?.dismiss()
        super.onDestroyView()
    }

    /**
     * Pairs a snackbar button label with the code run when that button is tapped.
     */
    data class Action(
        val onClick: () -> Unit,
        @StringRes val actionTitle: Int,
    )

    companion object {
        /**
         * Delay in milliseconds before retrying after the "failed to open settings" toast.
         */
        const val PERMISSIONS_DENIED_TOAST_DLY = 300L
        const val REQUEST_LOCATION = 2
        const val REQUEST_BLE_PERMISSIONS = 3
        const val REQUEST_ENABLE_BLUETOOTH = 1
    }
}
