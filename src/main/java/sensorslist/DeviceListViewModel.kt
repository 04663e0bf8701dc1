/*
 * Drives a device-list screen: it starts a Bluetooth scan when created, merges stored devices into
 * an immutable State exposed through state, and emits one-off UiEvents such as navigation, rating
 * prompts and Bluetooth-off notices through eventStream. stateLiveData holds the working State and
 * stateMediator republishes each change, and any device-list update ends the search. A scan that
 * finds nothing within one minute is stopped and marked failed. User actions log analytics events
 * and may update settings or emit events.
 */
package sensorslist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.device.BleDevice
import app.device.DeviceController
import app.device.DeviceStore
import app.settings.UserSettings
import app.util.EventStream
import app.util.nullToFalse
import app.util.toEventStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DeviceListViewModel(
    private val bleManager: DeviceController,
    private val userSettings: UserSettings,
    bleDeviceKeeper: DeviceStore,
    private val analyticsManager: AnalyticsTracker
) : ViewModel() {

    private val stateLiveData = MutableLiveData<State>().apply { value = State() }
    private val stateMediator = MediatorLiveData<State>()
    val state: LiveData<State> = stateMediator

    private val events = MutableLiveData<UiEvent>()
    /**
     * Each time Bluetooth stops being ready, the stream emits BluetoothOff and refreshes the
     * controller. The same events LiveData is returned every time.
     */
    val eventStream: EventStream<UiEvent> = Transformations.switchMap(bleManager.isBluetoothReady) { ready ->
        if (!ready) {
            events.value = UiEvent.BluetoothOff
            bleManager.refresh()
        }
        events
    }.toEventStream()

    init {
        // Mirrors every State change into the public state; the device source below writes to
        // stateLiveData rather than to the mediator, so both paths pass through this mirror.
        stateMediator.addSource(stateLiveData) {
            stateMediator.value = it
        }
        stateMediator.addSource(bleDeviceKeeper.devices) {
            // Any device-list emission, even an empty list, ends the search, so the one-minute
            // check then does nothing.
            stateLiveData.value = stateLiveData.value?.copy(deviceList = it,
                failedToFind = false,
                searching = false)
        }

        startScan()

        if (userSettings.shouldShowRating()) {
            // Set before any observer is attached; the events LiveData keeps this value until the
            // screen observes it.
            events.value = UiEvent.ShowRatingPrompt
        }
    }

    private fun startScan() {
        stateLiveData.value = stateLiveData.value?.copy(
            failedToFind = false,
            searching = true
        )
        bleManager.startScan()
        scheduleDeviceNotFoundCheck()
    }

    private fun scheduleDeviceNotFoundCheck() {
        viewModelScope.launch {
            // Waits sixty seconds (60 * 1000 ms); the coroutine is cancelled with viewModelScope
            // when the ViewModel is cleared.
            delay(60 * 1000)
            val state = stateLiveData.value
            // Acts only if the scan is still searching with an empty list; a device arriving, or
            // any earlier end of the search, leaves the state alone.
            if (state != null && state.searching && state.deviceList.isEmpty()) {
                analyticsManager.logEvent(AnalyticsEvent.EVENT_FAILED_TO_FIND_DEVICE)
                bleManager.stopScan()
                stateLiveData.value = stateLiveData.value?.copy(failedToFind = true, searching = false)
            }
        }
    }

    override fun onCleared() {
        // Scanning stops before the base teardown runs.
        bleManager.stopScan()
        super.onCleared()
    }

    fun isFailedToFind(deviceState: State?): Boolean {
        // A null state counts as not failed, and searching overrides a stale failedToFind.
        return !isSearching(deviceState) && (deviceState?.failedToFind).nullToFalse()
    }

    fun hasDiscoveredDevices(deviceState: State?): Boolean {
        // True only once searching has stopped with at least one device.
        return deviceState?.deviceList?.isNotEmpty().nullToFalse() && !isSearching(deviceState)
    }

    fun isSearching(deviceState: State?): Boolean {
        return (deviceState?.searching).nullToFalse()
    }

    fun onRatingAgreed() {
        analyticsManager.logEvent(AnalyticsEvent.EVENT_AGREE_TO_RATE)
        userSettings.setRatingDone(true)
        events.value = UiEvent.RatingAgreed
    }

    fun onRatingDeclined() {
        analyticsManager.logEvent(AnalyticsEvent.EVENT_DECLINE_TO_RATE)
    }

    fun onEditDevice(id: String) {
        // Does nothing when there is no state or no device whose address equals id.
        val deviceList = stateLiveData.value?.deviceList ?: return
        val device = deviceList.firstOrNull { it.deviceAddress == id } ?: return
        analyticsManager.logEvent(AnalyticsEvent.EVENT_EDIT_DEVICE)
        events.value = UiEvent.NavigateToEditMode(device = device)
    }

    fun onDeviceNotFound() {
        analyticsManager.logEvent(AnalyticsEvent.EVENT_FAILED_TO_FIND_DEVICE)
        events.value = UiEvent.DeviceNotFound
    }

    fun onRatingShown() {
        analyticsManager.logEvent(AnalyticsEvent.EVENT_RATING_SHOWN)
        userSettings.markRatingShown()
    }

    fun onRetryScan() {
        analyticsManager.logEvent(AnalyticsEvent.EVENT_RETRY_SCAN_CLICKED)
        startScan()
    }

    fun onRatingSendFeedback() {
        analyticsManager.logEvent(AnalyticsEvent.EVENT_RATING_SEND_FEEDBACK)
    }

    data class State(
        val failedToFind: Boolean = false,
        val searching: Boolean = false,
        val deviceList: List<BleDevice> = emptyList()
    )

    sealed class UiEvent {
        object BluetoothOff : UiEvent()
        object ShowRatingPrompt : UiEvent()
        object RatingAgreed : UiEvent()
        object DeviceNotFound : UiEvent()
        data class NavigateToEditMode(val device: BleDevice) : UiEvent()
    }
}
