package app.device

/**
 * The named-argument forms that Kotlin callers use for the Java class BleDevice: a new device has
 * an empty time, and copy keeps each field that is not given.
 */
fun BleDevice(timeStamp: Long, deviceAddress: String, name: String, rssi: Int, temp: Float, humidity: Float, battery: Int, background: Int, type: DeviceType = DeviceType.V1) =
    BleDevice(timeStamp, deviceAddress, name, rssi, temp, humidity, battery, background, "", type)

fun BleDevice.copy(timeStamp: Long, rssi: Int, temp: Float = this.temp, humidity: Float = this.humidity, battery: Int = this.battery, time: String = this.time) =
    copy(timeStamp, deviceAddress, name, rssi, temp, humidity, battery, background, time, type)
