package testing

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.taltevex.mijiareader.MainActivity
import com.taltevex.mijiareader.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part in the tests: Robolectric plays Android, and its Bluetooth shadows play the
 * sensors.
 */
object Host {
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)

    fun setAdapterOn(on: Boolean) {
        shadowOf(adapter).setEnabled(on)
        shadowOf(adapter).setState(if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
    }

    fun setLocationOn(on: Boolean) {
        val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(on)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
    }

    val gatts = CopyOnWriteArrayList<BluetoothGatt>()

    fun ready() {
        gatts.clear()
        grantPermissions()
        setAdapterOn(true)
        setLocationOn(true)
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun navHost(activity: FragmentActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment

    fun nav(activity: FragmentActivity): NavController = navHost(activity).navController

    fun screen(activity: FragmentActivity): Fragment = navHost(activity).childFragmentManager.primaryNavigationFragment!!

    /** Clicks the view that shows the text, or the row that holds it. */
    fun click(root: View, text: String) =
        generateSequence(find(root, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** An advertisement with the sensor's name and its service data for 0xFE95. */
    fun advertisement(mac: String, name: String, serviceData: ByteArray): ScanResult {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        val record = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray() +
                byteArrayOf((serviceData.size + 3).toByte(), 0x16, 0x95.toByte(), 0xFE.toByte()) + serviceData
        return ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos())
    }

    /** A sensor that takes connections; its GATT holds these characteristics with these values and answers writes with writeResult. */
    fun connectable(mac: String, name: String, values: Map<String, ByteArray>, writeResult: Int = BluetoothGatt.GATT_SUCCESS) {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            values.forEach { (uuid, value) ->
                val characteristic = BluetoothGattCharacteristic(UUID.fromString(uuid), 0x1A, 0x11)
                characteristic.value = value
                characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x11))
                service.addCharacteristic(characteristic)
                shadowOf(gatt).allowCharacteristicNotification(characteristic)
            }
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).setWriteCharacteristicResult(writeResult)
            shadowOf(gatt).notifyConnection(mac)
            gatts += gatt
        }
    }

    /** The sensor's latest connection. */
    fun gatt(mac: String) = gatts.lastOrNull { it.device.address == mac }

    /** Notifies a new value of the characteristic on the sensor's latest connection, once it is set up. */
    fun notify(mac: String, uuid: String, value: ByteArray) {
        val gatt = gatt(mac) ?: return
        val characteristic = gatt.services.flatMap { it.characteristics }.firstOrNull { it.uuid.toString() == uuid } ?: return
        characteristic.value = value
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
    }

    /** Advertises a sensor that takes connections, then notifies 23.4 °C and 56 % until the list shows the text. */
    fun readConnected(activity: Activity, mac: String, name: String, shown: String) {
        deliver(advertisement(mac, name, ByteArray(5)))
        await {
            notify(mac, "ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6", byteArrayOf(0x24, 0x09, 56))
            texts(activity).contains(shown)
        }
    }

    /** MJ_HT_V1 service data: 11 bytes of header, the little-endian type code, a length, the data. */
    fun mjht(type: Int, vararg data: Int) =
        ByteArray(11) + byteArrayOf(type.toByte(), (type shr 8).toByte(), data.size.toByte()) + data.map { it.toByte() }

    /** Hands the result to the running scan. */
    fun deliver(result: ScanResult) {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        await { scanner.scanCallbacks.isNotEmpty() }
        scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
    }

    /** Runs the main looper until the condition holds; RxAndroidBle works on its own threads. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "not reached in time" }
            Thread.sleep(10)
        }
    }

    /** The texts that the activity's screen shows. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
