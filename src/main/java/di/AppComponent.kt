/*
 * Built once by the application. A DoubleCheck-wrapped provider creates its object on the first
 * get and returns that same object afterwards. The unwrapped ones, the context and the Firebase
 * tracker, run their function on each get. UserSettings, the device store, analytics, the BLE
 * client and the BleManager are therefore shared, and both view models get the same ones.
 * Fragments receive their fields through FragmentComponent, and the three factory functions each
 * build an equal factory over this graph.
 */
package di

import android.content.Context
import androidx.lifecycle.ViewModel
import app.analytics.AnalyticsTracker
import app.analytics.CompositeAnalyticsTrackerFactory
import app.analytics.FirebaseTracker
import app.analytics.FirebaseTrackerImplFactory
import app.device.BleManager
import app.device.DeviceStore
import app.device.DeviceStoreFactory
import app.device.RepositoryFactory
import app.settings.UserSettings
import app.viewmodel.DeviceEditViewModel
import com.polidea.rxandroidble2.RxBleClient
import com.taltevex.mijiareader.MijiaReaderApplication
import com.taltevex.mijiareader.editsensor.DeviceEditFragment
import com.taltevex.mijiareader.onboarding.PermissionsFragment
import com.taltevex.mijiareader.sensorslist.DeviceListFragment
import dagger.internal.DoubleCheck
import javax.inject.Provider
import sensorslist.DeviceListViewModel

/**
 * The app's object graph, written the way a generated Dagger component is: each object comes from
 * its factory or provider function, and those held once for the app go through DoubleCheck.
 */
class AppComponent(application: MijiaReaderApplication) {
    /**
     * Not cached, because provideAppContext runs on every get.
     */
    private val contextProvider = Provider<Context> { provideAppContext(application) }
    private val userSettingsProvider: Provider<UserSettings> =
        DoubleCheck.provider(Provider { UserSettings(contextProvider.get()) })
    /**
     * Passed to the composite analytics factory below as its only tracker source.
     */
    private val firebaseTrackerProvider = Provider<FirebaseTracker>(
        FirebaseTrackerImplFactory.create { provideAnalytics(contextProvider.get()) }::get)
    private val analyticsTrackerProvider: Provider<AnalyticsTracker> =
        DoubleCheck.provider(Provider(CompositeAnalyticsTrackerFactory.create(firebaseTrackerProvider)::get))
    private val rxBleClientProvider: Provider<RxBleClient> =
        DoubleCheck.provider(Provider { provideRxBleClient(contextProvider.get()) })
    /**
     * The store depends on UserSettings, so aliases come from the same shared preferences object.
     */
    private val deviceStoreProvider: Provider<DeviceStore> =
        DoubleCheck.provider(Provider(DeviceStoreFactory.create(userSettingsProvider)::get))
    /**
     * The BLE manager is built from the client, the store and analytics, and all three are shared
     * singletons.
     */
    private val bleManagerProvider: Provider<BleManager> = DoubleCheck.provider(
        Provider(RepositoryFactory.create(rxBleClientProvider, deviceStoreProvider, analyticsTrackerProvider)::get))

    /**
     * A new view model is built on each get; the shared objects inside it are reused.
     */
    private val viewModelProviders = mapOf<Class<out ViewModel>, Provider<ViewModel>>(
        DeviceListViewModel::class.java to Provider {
            DeviceListViewModel(bleManagerProvider.get(), userSettingsProvider.get(), deviceStoreProvider.get(), analyticsTrackerProvider.get())
        },
        DeviceEditViewModel::class.java to Provider {
            // The BleManager fills the DeviceController parameter, so the edit screen drives the
            // same manager as the list.
            DeviceEditViewModel(bleManagerProvider.get(), deviceStoreProvider.get(), userSettingsProvider.get(), analyticsTrackerProvider.get())
        },
    )

    fun analyticsTracker(): AnalyticsTracker = analyticsTrackerProvider.get()

    fun fragmentComponent() = FragmentComponent.Factory(this)

    fun permissionsComponentFactory() = FragmentComponent.Factory(this)

    fun deviceListComponentFactory() = FragmentComponent.Factory(this)

    /**
     * Sets the injected fields of the app's fragments.
     */
    class FragmentComponent(private val app: AppComponent) {
        fun inject(fragment: PermissionsFragment) {
            val context = app.contextProvider.get()
            // Both system services come from the application context, not from the fragment.
            fragment.locationManager = provideLocationManager(context)
            fragment.bluetoothManager = provideBluetoothManager(context)
        }

        fun inject(fragment: DeviceListFragment) {
            // Each injection makes a new ViewModelFactory over the one shared provider map.
            fragment.viewModelFactory = ViewModelFactory(app.viewModelProviders)
        }

        fun inject(fragment: DeviceEditFragment) {
            fragment.viewModelFactory = ViewModelFactory(app.viewModelProviders)
        }

        class Factory(private val app: AppComponent) {
            fun create() = FragmentComponent(app)
        }
    }
}
