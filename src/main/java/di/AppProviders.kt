/*
 * Supplies app-wide services: the application's context, the Bluetooth and location system
 * managers, a FirebaseAnalytics instance and an RxBleClient. Each function does one lookup, and
 * the two system-service casts throw if the lookup returns null.
 */
package di

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import com.taltevex.mijiareader.MijiaReaderApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.polidea.rxandroidble2.RxBleClient

fun provideAppContext(app: MijiaReaderApplication): Context {
    return app.applicationContext
}

fun provideBluetoothManager(context: Context): BluetoothManager {
    return context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
}

fun provideAnalytics(context: Context): FirebaseAnalytics {
    return FirebaseAnalytics.getInstance(context)
}

fun provideLocationManager(context: Context): LocationManager {
    return context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}

fun provideRxBleClient(context: Context): RxBleClient {
    // Obtained through RxBleClient.create with the provided context.
    return RxBleClient.create(context)
}
