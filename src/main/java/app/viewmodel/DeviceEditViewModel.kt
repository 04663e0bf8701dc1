/*
 * Backs the sensor edit screen, and setDevice must run first. It loads the device and puts its
 * name into the editable name. Save stores that name as the device's alias, refreshes the store
 * and sends a one-shot Close event. The time-sync actions log to analytics and forward to the
 * controller, and they do nothing while no device is set.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.device.BleDevice
import app.device.BleManager
import app.device.DeviceController
import app.device.DeviceStore
import app.settings.UserSettings
import app.util.toEventStream

class DeviceEditViewModel(
    private val deviceController: DeviceController,
    private val deviceStore: DeviceStore,
    private val userSettings: UserSettings,
    private val analyticsTracker: AnalyticsTracker,
) : ViewModel() {

    var device: BleDevice? = null
        private set

    /**
     * The name being edited; it becomes the device's alias when saved.
     */
    val name = MutableLiveData<String>()

    val syncState: LiveData<BleManager.SyncState> = deviceController.syncState

    private val events = MutableLiveData<UiEvent>()
    /**
     * Wrapped in an EventStream, so a re-attached observer does not get Close a second time.
     */
    val uiEvents: LiveData<UiEvent> = events.toEventStream()

    fun setDevice(device: BleDevice?) {
        this.device = device
        name.value = device?.name
    }

    fun onSaveClicked() {
        device?.let {
            // A null name becomes empty, which setAlias treats as blank and uses to remove the
            // alias.
            userSettings.setAlias(it.deviceAddress, name.value.orEmpty())
            deviceStore.refreshDevices()
        }
        // Close is sent even when no device was set.
        events.value = UiEvent.Close
    }

    fun onSyncTimeClicked() {
        val device = device ?: return
        analyticsTracker.logEvent(AnalyticsEvent.EVENT_SYNC_TIME_CLICKED)
        deviceController.syncTime(device)
    }

    fun onSyncCompleted() {
        device?.let { deviceController.endSync(it) }
    }

    sealed class UiEvent {
        object Close : UiEvent()
    }
}
