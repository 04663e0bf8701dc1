/*
 * Scans for BLE advertisements, turns them into per-address temperature, humidity and battery
 * readings, and publishes a sorted list of those readings to the device store. V1 sensors are read
 * straight from their advertised service data. V2, V3 and V4 sensors are recorded as connectable
 * devices, and a background loop connects to each one no more than every ten seconds to take one
 * notification plus a battery read (and a clock read on V3). startScan must run first: it scans
 * while the adapter is READY and tears everything down otherwise. syncTime separately writes the
 * phone's clock to one connectable device, reporting through the SyncState LiveData, and all
 * shared state lives in four concurrent maps keyed by MAC address.
 */
package app.device

import android.os.ParcelUuid
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.analytics.AnalyticsTracker
import app.util.centisToFloat
import app.util.decisToFloat
import com.taltevex.mijiareader.R
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import io.reactivex.disposables.Disposable
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleScanException

/**
 * Implements DeviceController on top of the RxBleClient: the client supplies scans and
 * connections, the DeviceStore receives every rebuilt reading list, and the tracker receives
 * wrapped errors.
 */
class BleManager(
    private val rxBleClient: RxBleClient,
    private val bleDeviceKeeper: DeviceStore,
    private val analyticsManager: AnalyticsTracker,
) : DeviceController {
    /**
     * Holds the whole state-to-scan chain, so disposing it stops both scanning and adapter-state
     * observation.
     */
    private var scanSubscription: Disposable? = null
    /**
     * Holds only the wait-for-disconnect chain that syncTime builds; it is replaced on each new
     * wait and disposed by endSync.
     */
    private var connectSubscription: Disposable? = null
    /**
     * True while the polling loop from startReadingFromConnectable runs; only stopScan clears it.
     */
    private var reading = false
    /**
     * Latest BleDevice per address, from advertisements or connected reads; nothing here removes
     * entries, so the published list keeps every address once seen.
     */
    private val readings = ConcurrentHashMap<String, BleDevice>()
    /**
     * The establishConnection subscription per address, used by both polling and sync, so a sync
     * and a poll never hold separate links to one device.
     */
    private val connections = ConcurrentHashMap<String, Disposable>()
    /**
     * The notification subscription opened on a polling connection, disposed together with the
     * connection by disposeByAddress.
     */
    private val sensorConnections = ConcurrentHashMap<String, Disposable>()
    /**
     * V2, V3 and V4 devices found by scanning, with fetch status and RSSI; entries are replaced
     * with copies because ConnectableDevice is immutable.
     */
    private val connectables = ConcurrentHashMap<String, ConnectableDevice>()

    private val bleReadyData: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    override fun isBluetoothReady(): LiveData<Boolean> = bleReadyData

    private val syncStateData: MutableLiveData<SyncState> = MutableLiveData()
    override fun getSyncState(): LiveData<SyncState> = syncStateData

    /**
     * Observers get ready and Idle before any scan runs; startScan or handleStateError may later
     * set the flag to false.
     */
    init {
        bleReadyData.value = true
        syncStateData.value = SyncState.Idle
    }

    override fun startScan() {
        // startWith acts on the current adapter state at once instead of waiting for a change, and
        // switchMap drops the previous scan whenever the state changes, so at most one scan runs.
        scanSubscription = rxBleClient.observeStateChanges()
            .startWith(rxBleClient.state)
            .switchMap { state ->
                when (state) {
                    RxBleClient.State.READY -> scanDevices()
                    else -> {
                        // stopScan also stops the polling loop and disposes every connection, so a
                        // non-READY adapter leaves nothing open.
                        bleReadyData.value = false
                        stopScan()
                        Observable.empty<ScanResult>()
                    }
                }
            }.subscribe(
                this::handleScanResult,
                this::handleStateError)
    }

    /**
     * Low-latency mode with every match reported and no filter, so each advertisement reaches
     * handleScanResult and parsing alone decides which devices count.
     */
    private fun scanDevices(): Observable<ScanResult> {
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        return rxBleClient.scanBleDevices(scanSettings)
    }

    /**
     * Disposes both the sync connection and any pending wait for a disconnect, so no late
     * connectForSync can start after this.
     */
    override fun endSync(bleDevice: BleDevice) {
        connections[bleDevice.deviceAddress]?.dispose()
        connectSubscription?.dispose()
        // Going back to Idle lets a later syncTime get past its Syncing guard.
        syncStateData.value = SyncState.Idle
    }

    /**
     * Only resets the flag; it starts no scan.
     */
    override fun refresh() {
        bleReadyData.value = true
    }

    /**
     * Readings and connectables keep their entries, so a later startScan resumes with the known
     * devices and their lastFetched times.
     */
    override fun stopScan() {
        reading = false
        scanSubscription?.dispose()
        connections.forEach { it.value.dispose() }
        sensorConnections.forEach { it.value.dispose() }
        connections.clear()
        sensorConnections.clear()
    }

    override fun syncTime(bleDevice: BleDevice) {

        // A second request while one sync runs is ignored; the state leaves Syncing through
        // Completed, Failed or endSync.
        if (syncStateData.value == SyncState.Syncing) return

        syncStateData.value = SyncState.Syncing

        // The polling read goes first, so its error handler does not dispose the sync connection.
        sensorConnections[bleDevice.deviceAddress]?.dispose()
        connections[bleDevice.deviceAddress]?.dispose()

        // Only devices that handleScanResult registered as V2, V3 or V4 are in this map, so a V1
        // or not-yet-seen address fails here.
        val connectable = connectables[bleDevice.deviceAddress]
        if (connectable == null) {
            syncStateData.value = SyncState.Failed(R.string.time_sync_device_not_available_error)
            return
        }

        // Sync connects immediately only when connectionState reports DISCONNECTED. Otherwise it waits for the
        // first DISCONNECTED state from observeConnectionStateChanges(), or from connectionState read again once
        // those changes are watched, and connects once.
        if (connectable.rxBleDevice.connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED)
            connectForSync(connectable, bleDevice)
        else {
            // Only the newest wait survives, so at most one connectForSync can be pending.
            connectSubscription?.dispose()
            connectSubscription = connectable.rxBleDevice.observeConnectionStateChanges().mergeWith(Observable.fromCallable { connectable.rxBleDevice.connectionState }).takeUntil { it == RxBleConnection.RxBleConnectionState.DISCONNECTED }.subscribe(
                {
                    if (it == RxBleConnection.RxBleConnectionState.DISCONNECTED)
                        connectForSync(connectable, bleDevice)
                },
                {
                    // An error while watching the connection state is the only way this branch
                    // leaves Syncing besides connecting.
                    syncStateData.value = SyncState.Failed(R.string.time_sync_device_not_available_error)
                    analyticsManager.logError(it)
                }
            )
        }
    }

    /**
     * Called by the polling loop. doOnSubscribe marks the device as fetching before the link is
     * up, so the next pass of the loop skips it; the open link is passed to subscribeTempHumidity
     * and stays open until onReadingSuccess or an error handler disposes it.
     */
    private fun connectDevice(connectable: ConnectableDevice) {
        // Any earlier entry for this address has dispose() called before it is replaced, so the map
        // holds one connection per address.
        connections[connectable.rxBleDevice.macAddress]?.dispose()
        val connection = connectable.rxBleDevice.establishConnection(false)
            .doOnSubscribe {
                connectables[connectable.macAddress] =
                    connectable.copy(isFetchingData = true)
            }
            .subscribe(
                {
                    subscribeTempHumidity(it, connectable)
                },
                {
                    reportConnectError(it, connectable.rxBleDevice.macAddress)
                })
        connections[connectable.rxBleDevice.macAddress] = connection
    }

    private fun connectForSync(connectable: ConnectableDevice, bleDevice: BleDevice) {
        // The link is set up on the io scheduler, so doOnNext runs off the main thread and uses
        // postValue. Setting isFetchingData keeps the polling loop away during the sync, and
        // success stamps lastFetched, so polling waits its ten-second gap. Each emitted connection
        // writes currentTimeBytes once, and the link stays open until endSync, stopScan or
        // disposeByAddress disposes it.
        val connection = connectable.rxBleDevice.establishConnection(false).subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .doOnNext {
                syncStateData.postValue(SyncState.Syncing)
                connectables[bleDevice.deviceAddress] = connectable.copy(isFetchingData = true)
            }
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .flatMapSingle { rxBleConnection ->
                syncTime(rxBleConnection)
            }
            .subscribe(
                {
                    connectables[bleDevice.deviceAddress] =
                        connectable.copy(isFetchingData = false, lastFetched = Date().time)
                    syncStateData.postValue(SyncState.Completed)
                },
                {
                    connectables[bleDevice.deviceAddress] = connectable.copy(isFetchingData = false)
                    syncStateData.postValue(SyncState.Failed(R.string.time_sync_failed_to_write_data_error))
                    analyticsManager.logError(it)
                }
            )
        // Stored under the same key as polling links, so stopScan and disposeByAddress also end a
        // sync.
        connections[bleDevice.deviceAddress] = connection
    }

    private fun subscribeTempHumidity(sensor: RxBleConnection, connectable: ConnectableDevice) {
        sensorConnections[connectable.macAddress]?.dispose()
        // The first flatMap flattens the notification stream that setupNotification emits. Each
        // payload is then joined with a battery read (and on V3 a time read) by parseReading. The
        // first successful reading disposes both subscriptions through onReadingSuccess, so each
        // poll yields one reading.
        val connection = sensor.setupNotification(
            UUID.fromString("ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6")
        ).flatMap {
            it
        }.flatMap {
            fetchBatteryInfo(sensor, connectable).flatMap { info ->
                Single.fromCallable { parseReading(info, it, connectable) }
            }.toObservable()
        }.subscribe(
            {
                onReadingSuccess(it)
            },
            {
                reportReadError(it, connectable.macAddress)
            }
        )
        sensorConnections[connectable.macAddress] = connection
    }

    /**
     * Only a device whose name equals the V3 sensorId also gets the time read; other devices get a
     * BatteryReading with an empty timeData.
     */
    private fun fetchBatteryInfo(
        sensor: RxBleConnection,
        connectable: ConnectableDevice
    ): Single<BatteryReading> =
        readBattery(sensor, connectable).flatMap { bat ->
            if (connectable.rxBleDevice.name == SensorModel.V3_SENSOR.sensorId)
                readTime(sensor).flatMap { time ->
                    Single.just(BatteryReading(bat, time))
                }
            else
                Single.just(BatteryReading(bat))
        }

    /**
     * When readings already has an entry for the address, its stored battery value is reused as a
     * one-byte array and no characteristic is read. For example, a stored battery of 87 gives
     * byteArrayOf(87). V4 and V2 names read one characteristic; every other name reads the other.
     */
    private fun readBattery(
        sensor: RxBleConnection,
        connectable: ConnectableDevice
    ): Single<ByteArray> =
        readings[connectable.macAddress]?.let {
            Single.just(byteArrayOf(it.battery.toByte()))
        } ?: connectable.rxBleDevice.name.let {
            sensor.readCharacteristic(
                UUID.fromString(
                    if (it == SensorModel.V4_SENSOR.sensorId
                        || it == SensorModel.V2_SENSOR.sensorId
                    )
                        "00002a19-0000-1000-8000-00805f9b34fb"
                    else "EBE0CCC4-7A0A-4B0C-8A1A-6FF2997DA3A6"
                )
            )
        }

    /**
     * Takes the first four bytes as a little-endian count of seconds and formats it as HH:mm in
     * the default locale and time zone. For example, bytes 10 0E 00 00 give 0x0E10 = 3600 s, which
     * is 01:00 in UTC.
     */
    private fun readTime(
        sensor: RxBleConnection
    ): Single<String> =
        sensor.readCharacteristic(
            UUID.fromString("EBE0CCB7-7A0A-4B0C-8A1A-6FF2997DA3A6")
        ).flatMap { bytes ->

            val buffer = ByteBuffer.wrap(bytes, 0, bytes.size)
            buffer.order(ByteOrder.LITTLE_ENDIAN)

            Single.just(
                SimpleDateFormat(
                    "HH:mm",
                    Locale.getDefault()
                ).format(Date(buffer.int * 1000L))
            )
        }

    /**
     * Writes the five bytes from currentTimeBytes to the same characteristic that readTime reads.
     */
    private fun syncTime(
        connection: RxBleConnection
    ): SingleSource<ByteArray> =
        connection.writeCharacteristic(
            UUID.fromString("EBE0CCB7-7A0A-4B0C-8A1A-6FF2997DA3A6"),
            currentTimeBytes()
        )

    /**
     * The layout is four little-endian bytes of epoch seconds followed by one byte of whole-hour
     * offset. The integer division truncates, so UTC+2 in summer gives (3600000 + 3600000) /
     * 3600000 = 2, while +5:30 gives 19800000 / 3600000 = 5.
     */
    private fun currentTimeBytes(): ByteArray {
        val current = Calendar.getInstance()
        val time = (current.timeInMillis / 1000).toInt()
        val timeZone = (current[Calendar.ZONE_OFFSET] + current[Calendar.DST_OFFSET]) / 3600000
        return ByteBuffer
            .allocate(5)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(time)
            .put(timeZone.toByte())
            .array()
    }

    /**
     * Clearing isFetchingData lets the next loop pass retry this device; lastFetched is left as it
     * was, so the retry is not held back by a ten-second gap.
     */
    private fun reportConnectError(error: Throwable, macAddress: String) {
        connectables[macAddress]?.let { connectable ->
            connectables[macAddress] = connectable.copy(isFetchingData = false)
        }
        analyticsManager.logError(BleException.BleConnectionException(error))
        disposeByAddress(macAddress)
    }

    /**
     * Stamps lastFetched and closes the link, so the device is polled again only once shouldFetch
     * passes.
     */
    private fun onReadingSuccess(device: BleDevice) {
        storeReading(device)
        connectables[device.deviceAddress]?.let { connectable ->
            connectables[device.deviceAddress] =
                connectable.copy(isFetchingData = false, lastFetched = Date().time)
        }
        disposeByAddress(device.deviceAddress)
    }

    /**
     * Works like reportConnectError, but the error is wrapped as a notification failure.
     */
    private fun reportReadError(error: Throwable, macAddress: String) {
        connectables[macAddress]?.let { connectable ->
            connectables[macAddress] = connectable.copy(isFetchingData = false)
        }
        analyticsManager.logError(BleException.BleNotificationResultException(error))
        disposeByAddress(macAddress)
    }

    /**
     * Any error ends the chain from startScan, so scanning resumes only after another startScan
     * call.
     */
    private fun handleStateError(error: Throwable) {
        // Connections are cleared for every error. BleScanException errors for disabled Bluetooth, a
        // missing location permission or disabled location services only set the flag, other
        // BleScanException reasons do nothing more, and every other throwable is logged.
        stopScan()
        when (error) {
            is BleScanException -> {
                when (error.reason) {
                    BleScanException.BLUETOOTH_DISABLED,
                    BleScanException.LOCATION_PERMISSION_MISSING,
                    BleScanException.LOCATION_SERVICES_DISABLED -> {
                        bleReadyData.value = false
                    }
                }
            }
            else -> {
                analyticsManager.logError(BleException.BleScanException(error))
            }
        }
    }

    /**
     * Map entries are left in place; connectDevice and subscribeTempHumidity dispose them again
     * before replacing them, and disposing an already disposed Rx subscription does nothing.
     */
    private fun disposeByAddress(macAddress: String) {
        connections[macAddress]?.dispose()
        sensorConnections[macAddress]?.dispose()
    }

    private fun handleScanResult(result: ScanResult) {

        // Only service-data entries whose UUID has the given prefix, from a name that
        // SensorModel.find knows, are used. V1 records need at least 13 bytes so that offsets 11
        // and 12 hold the type code.
        result.scanRecord.serviceData.forEach { scanRec ->
            val sensorModel =
                SensorModel.Companion.find(result.bleDevice.name)

            if (scanRec.key.uuid.toString().startsWith("0000fe95") && sensorModel != null) {
                when (sensorModel) {
                    SensorModel.V1_SENSOR -> {
                        if (scanRec.value.size >= 13)
                            parseAdvertisement(result, scanRec)
                    }

                    SensorModel.V2_SENSOR,
                    SensorModel.V3_SENSOR,
                    SensorModel.V4_SENSOR -> {
                        // An existing entry keeps its fetch state and lastFetched; only the RSSI
                        // is refreshed.
                        connectables[result.bleDevice.macAddress]?.let { connectable ->
                            connectables[result.bleDevice.macAddress] = connectable.copy(rssi = result.rssi)
                        } ?: run {
                            connectables[result.bleDevice.macAddress] = ConnectableDevice(
                                result.bleDevice.macAddress,
                                result.bleDevice,
                                false,
                                rssi = result.rssi
                            )
                        }

                        if (!reading) startReadingFromConnectable()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Bytes 11 and 12, little-endian, form a code matched by DataType.fromCode. For example, 0D 10
     * gives 0x100D, TEMP_HUMIDITY. The branches update the stored reading, so values from
     * different advertisement types add up in one BleDevice; an unknown code still stores the
     * reading without changes.
     */
    private fun parseAdvertisement(
        result: ScanResult,
        scanRec: Map.Entry<ParcelUuid, ByteArray>
    ) {
        val buffer = ByteBuffer.wrap(scanRec.value, 11, 2)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        val dataTypePosition = buffer.short

        var updatedReading = readings[result.bleDevice.macAddress] ?: BleDevice(
            timeStamp = Date().time,
            deviceAddress = result.bleDevice.macAddress,
            name = result.bleDevice.name ?: "Unknown",
            rssi = result.rssi,
            temp = 0f,
            humidity = 0f,
            battery = 0,
            background = R.drawable.circle_background
        )

        when (DataType.fromCode(dataTypePosition.toInt())) {
            DataType.BATTERY -> {
                if (scanRec.value.size >= 15) {
                    val batteryLevel = scanRec.value[14]
                    updatedReading = updatedReading.copy(
                        timeStamp = Date().time,
                        rssi = result.rssi,
                        battery = batteryLevel.toInt(),
                    )
                }
            }
            DataType.TEMP_HUMIDITY -> {
                if (scanRec.value.size >= 18) {
                    // Temperature comes from offsets 14 and 15 and humidity from 16 and 17, each a
                    // little-endian short passed through decisToFloat.
                    val dataBuffer = ByteBuffer.wrap(scanRec.value, 14, 4)
                    dataBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    val temp = dataBuffer.short.decisToFloat()
                    val humidity = dataBuffer.short.decisToFloat()
                    updatedReading = updatedReading.copy(
                        timeStamp = Date().time,
                        rssi = result.rssi,
                        temp = temp,
                        humidity = humidity,
                    )
                }
            }
            DataType.HUMIDITY -> {
                // This case and TEMPERATURE take the last two bytes of the record, whatever its
                // length.
                val dataBuffer =
                    ByteBuffer.wrap(scanRec.value, scanRec.value.size - 2, 2)
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN)
                val humidity = dataBuffer.short.decisToFloat()
                updatedReading = updatedReading.copy(
                    timeStamp = Date().time,
                    rssi = result.rssi,
                    humidity = humidity,
                )
            }
            DataType.TEMPERATURE -> {
                val dataBuffer =
                    ByteBuffer.wrap(scanRec.value, scanRec.value.size - 2, 2)
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN)
                val temp = dataBuffer.short.decisToFloat()
                updatedReading = updatedReading.copy(
                    timeStamp = Date().time,
                    rssi = result.rssi,
                    temp = temp
                )
            }
            else -> {
            }
        }

        storeReading(updatedReading)
    }

    /**
     * The whole list is rebuilt and sorted by address on each update, so the store always gets
     * every reading in a stable order.
     */
    private fun storeReading(updatedReading: BleDevice) {
        readings[updatedReading.deviceAddress] = updatedReading
        val mutableBleDevices = mutableListOf<BleDevice>()
        readings.forEach { entry ->
            mutableBleDevices.add(entry.value)
        }
        mutableBleDevices.sortWith(AddressComparator())

        bleDeviceKeeper.setDevices(mutableBleDevices)
    }

    private fun startReadingFromConnectable() {
        // The flag is set before launching, so a scan result arriving right away does not start a
        // second loop. stopScan sets it to false, which ends the loop after its current delay.
        reading = true
        // Each pass walks all connectables and connects only those that pass shouldFetch, then
        // waits ten seconds.
        GlobalScope.launch {
            while (reading) {
                for (connectable in connectables) {
                    if (connectable.value.shouldFetch())
                        connectDevice(connectable.value)
                }
                delay(10 * 1000L)
            }
        }
    }

    /**
     * Bytes 0 and 1 form a little-endian short passed through centisToFloat, and byte 2 is used as
     * humidity as it stands. For example, 2A 09 37 gives 0x092A = 2346 for centisToFloat and
     * humidity 55. A new entry takes its type and background from the device name. Battery is byte
     * 0 of the battery data.
     */
    private fun parseReading(
        info: BatteryReading,
        data: ByteArray,
        connectable: ConnectableDevice
    ): BleDevice {
        val buffer = ByteBuffer.wrap(data, 0, 2)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        val temp = buffer.short.centisToFloat()
        val humidity = data[2].toFloat()
        var bleDevice = readings[connectable.macAddress]
        if (bleDevice == null) {
            val sensor = connectable.rxBleDevice.name
            val type = when (sensor) {
                SensorModel.V3_SENSOR.sensorId -> DeviceType.V3
                SensorModel.V2_SENSOR.sensorId -> DeviceType.V2
                SensorModel.V4_SENSOR.sensorId -> DeviceType.V4
                else -> DeviceType.V1
            }

            bleDevice = BleDevice(
                timeStamp = Date().time,
                deviceAddress = connectable.macAddress,
                name = sensor ?: "Unknown",
                rssi = connectable.rssi,
                temp = 0f,
                humidity = 0f,
                battery = 0,
                background = when (sensor) {
                    SensorModel.V4_SENSOR.sensorId -> R.drawable.double_square_background
                    else -> R.drawable.square_background
                },
                type = type
            )
        }
        return bleDevice.copy(
            timeStamp = Date().time,
            rssi = connectable.rssi,
            temp = temp,
            humidity = humidity,
            battery = info.batteryData[0].toInt(),
            time = info.timeData
        )
    }

    /**
     * Failed carries a string resource id for the message shown to the user.
     */
    sealed class SyncState {
        object Idle : SyncState()
        object Syncing : SyncState()
        object Completed : SyncState()
        data class Failed(val messageRes: Int) : SyncState()
    }

    data class ConnectableDevice(
        val macAddress: String,
        val rxBleDevice: RxBleDevice,
        val isFetchingData: Boolean,
        val lastFetched: Long = 0,
        val rssi: Int,
        ) {
        /**
         * A device is due when it is not fetching and ten seconds have passed since its last
         * success. With lastFetched = 0 it is due at once; after a fetch at time t it is due again
         * at t + 10000 ms.
         */
        fun shouldFetch(): Boolean {
            return (!isFetchingData && Date().time - lastFetched >= (10 * 1000))
        }
    }

    /**
     * Wraps the original throwable so logError receives a type naming the stage that failed.
     */
    sealed class BleException : Exception() {
        data class BleConnectionException(private val throwable: Throwable) : BleException()
        data class BleNotificationResultException(private val throwable: Throwable) : BleException()
        data class BleScanException(private val throwable: Throwable?) : BleException()
    }

    /**
     * batteryData is either the raw characteristic bytes or the single cached byte; parseReading
     * uses only index 0.
     */
    class BatteryReading(
        val batteryData: ByteArray,
        val timeData: String = ""
    ) {

    }

    enum class DataType(val code: Int) {
        BATTERY(0x100A),
        TEMP_HUMIDITY(0x100D),
        HUMIDITY(0x1006),
        TEMPERATURE(0x1004);

        companion object {

            private val ALL = DataType.values()

            /**
             * A linear search that returns null for an unknown code; parseAdvertisement then
             * leaves the reading unchanged.
             */
            fun fromCode(code: Int): DataType? {
                ALL.forEach {
                    if (it.code == code)
                        return it
                }
                return null
            }
        }
    }

    class AddressComparator : Comparator<BleDevice> {
        /**
         * Orders devices by address string, which keeps the published list in the same order
         * across updates; the lists built in storeReading hold no null elements.
         */
        override fun compare(first: BleDevice?, second: BleDevice?): Int =
            compareValues(first!!.deviceAddress, second!!.deviceAddress)
    }
}
